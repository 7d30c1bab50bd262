/*
 * The sign-in button asks the view model to start sign-in, which launches another screen through
 * signInLauncher; its result comes back through onActivityResult to the view model, which reports
 * an id token to tokenListener. A non-null token then goes to signInToComments, which talks to the
 * comments server off the main thread and updates the progress view and status text.
 * commenterToken is the only state kept here: it is set by a complete comments sign-in and cleared
 * by failure or sign-out.
 */
package app.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import core.auth.signin.SignInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.android.coroutines.AppCoroutines
import yo.app.R
import yo.comments.api.commento.CommentoWebClient

/**
 * The host of [SignInViewModel]: an id token from the sign-in service signs in to the comments
 * server, and the screen shows the commenter's name the server gives. Signing out drops the
 * commenter token too.
 */
class SignInActivity : AppCompatActivity() {
    private lateinit var viewModel: SignInViewModel
    private lateinit var status: TextView
    private lateinit var progress: View
    /**
     * Non-null only after the comments server gave a token, accepted the id token and named the
     * commenter.
     */
    private var commenterToken: String? = null

    companion object {
        fun open(activity: Activity) = activity.startActivity(Intent(activity, SignInActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_in_activity)
        status = findViewById<TextView>(R.id.sign_in_status)!!
        progress = findViewById<View>(R.id.sign_in_progress)!!
        // The listeners below are assigned on every creation, so the view model's callbacks always
        // reach this activity's current views.
        viewModel = ViewModelProvider(this).get(SignInViewModel::class.java)
        viewModel.signInClient = SignInClient()
        // The sign-in screen is started for a result, so its answer returns in onActivityResult
        // below.
        viewModel.signInLauncher = { intent, requestCode -> startActivityForResult(intent, requestCode) }
        viewModel.loadingListener = { progress.visibility = if (it) View.VISIBLE else View.GONE }
        viewModel.errorListener = { text, _ -> status.text = text }
        // A null token means the sign-in service gave nothing, so the comments server is not
        // contacted.
        viewModel.tokenListener = { token -> if (token == null) status.setText(R.string.sign_in_failed) else signInToComments(token) }
        viewModel.signOutListener = {
            commenterToken = null
            status.setText(R.string.signed_out)
        }
        findViewById<View>(R.id.sign_in_button)!!.setOnClickListener { viewModel.startSignIn() }
        findViewById<View>(R.id.sign_out_button)!!.setOnClickListener { viewModel.signOut() }
    }

    private fun signInToComments(idToken: String) {
        progress.visibility = View.VISIBLE
        // The Main dispatcher lets the block touch the views once the IO work returns, and
        // AppCoroutines.context reports an uncaught failure instead of throwing it.
        GlobalScope.launch(AppCoroutines.context + Dispatchers.Main) {
            // The comments server gives a commenter token, signs it in with the id token, then
            // names its commenter; an unreachable server counts as a failed sign-in.
            val signedIn = withContext(Dispatchers.IO) {
                // getOrNull turns any exception from the calls below into a null result.
                runCatching {
                    val client = CommentoWebClient()
                    val token = client.newToken()?.commenterToken
                    // A success flag that is null counts as failure; only when self also returns a
                    // name is the result the pair of commenter token and name.
                    if (token == null || client.huaweiCallback(token, idToken)?.success != true) null
                    else client.self(token)?.commenter?.name?.let { token to it }
                }.getOrNull()
            }
            progress.visibility = View.GONE
            // On failure this also clears a token left from an earlier sign-in.
            commenterToken = signedIn?.first
            status.text = signedIn?.let { getString(R.string.signed_in_as, it.second) } ?: getString(R.string.sign_in_failed)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The view model gets the result first; only results it does not claim reach the default
        // handling.
        if (!viewModel.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }
}
