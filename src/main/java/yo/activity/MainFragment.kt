package yo.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The main screen.
 */
class MainFragment : Fragment() {
    val app: MainApp
        get() = requireActivity().application as MainApp

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(inflater.context)
    }

    companion object {
        const val TAG = "main"
    }
}
