package yo.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher activity: it shows [MainFragment].
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MainFragment(), MainFragment.TAG)
                .commitNow()
        }
    }
}
