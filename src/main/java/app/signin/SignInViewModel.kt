/*
 * Drives a sign-in round trip through a SignInClient and reports the outcome through settable
 * callbacks. startSignIn gets an intent from the client and passes it, with a private request
 * code, to signInLauncher. The host must forward activity results to onActivityResult, which
 * either delivers an ID token at once or exchanges a server auth code for a token in a coroutine.
 * signInClient must be set before startSignIn or onActivityResult, because both fail in
 * checkNotNull otherwise. onCleared drops every callback and the client.
 */
package app.signin

import android.content.Intent
import androidx.lifecycle.ViewModel
import core.auth.signin.SignInClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yo.comments.log.Logger

class SignInViewModel(): ViewModel() {

    /**
     * Called with the client's intent and the request code that onActivityResult later matches.
     */
    var signInLauncher: ((Intent, Int) -> Unit)? = null
    var loadingListener: ((isLoading: Boolean) -> Unit)? = null
    var tokenListener: ((token: String?) -> Unit)? = null
    var signOutListener: (() -> Unit)? = null
    var errorListener: ((text: String, code: Int) -> Unit)? = null
    var signInClient: SignInClient? = null

    /**
     * Holds the most recent token fetch so cancelSignIn can stop it.
     */
    private var signInJob: Job? = null


    companion object {
        private const val SIGN_IN_REQUEST_CODE = 111
    }

    private fun requestAccessToken(serverAuthCode: String) {
        Logger.log("SignInViewModel", "requestAccessToken:")
        val handler = SignInExceptionHandler()
        // GlobalScope keeps this job outside the ViewModel's lifecycle, so onCleared does not
        // cancel it. Callbacks run on Main and only the fetch moves to IO. Any exception skips the
        // remaining lines and goes to the handler.
        signInJob = GlobalScope.launch(handler + Dispatchers.Main) {
            loadingListener?.invoke(true)
            val client = checkNotNull(signInClient)
            val token = withContext(Dispatchers.IO) {
                client.fetchAccessToken(serverAuthCode)
            }
            loadingListener?.invoke(false)
            tokenListener?.invoke(token)
        }
    }

    /**
     * Returns true for the sign-in request code even when data is null, and in that case reports
     * nothing. Other codes return false. An ID token is used first; a server auth code is
     * exchanged only when there is no token, and with neither the error listener fires.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Logger.log("SignInViewModel", "onActivityResult: resultCode=${resultCode}")
        when (requestCode) {
            SIGN_IN_REQUEST_CODE -> {
                if (data != null) {
                    val signInResult = checkNotNull(signInClient).getSignInResultFromIntent(data)
                    val idToken = signInResult?.idToken()
                    Logger.log("SignInViewModel", "onActivityResult: received idToken ${idToken != null}")
                    if (idToken != null) {
                        tokenListener?.invoke(idToken)
                    } else {
                        val serverAuthCode = signInResult?.serverAuthCode()
                        if (serverAuthCode != null) {
                            requestAccessToken(serverAuthCode)
                        } else {
                            errorListener?.invoke("Sign In Error!", 1)
                        }
                    }
                }
                return true
            }
            else -> return false
        }
    }

    fun startSignIn() {
        Logger.log("SignInViewModel", "onSignIn:")
        val intent = checkNotNull(signInClient).getSignInIntent()
        signInLauncher?.invoke(intent, SIGN_IN_REQUEST_CODE)
    }

    fun signOut() {
        Logger.log("SignInViewModel", "onSignOut:")
        loadingListener?.invoke(true)
        // Loading is turned off and sign-out reported only from the client's completion callback.
        signInClient?.signOut {
            loadingListener?.invoke(false)
            signOutListener?.invoke()
        }
    }

    fun cancelSignIn() {
        // Only the token fetch job is cancelled; a sign-in intent already launched still reports
        // back through onActivityResult. A fetch still running turns loading off here, as its own
        // loading-off is skipped and the exception handler does not see a cancellation.
        if (signInJob?.isActive == true) loadingListener?.invoke(false)
        signInJob?.cancel()
        signInJob = null
    }

    /**
     * After this, ?. calls from a fetch or sign-out completion that is still running do nothing.
     */
    override fun onCleared() {
        signInLauncher = null
        loadingListener = null
        tokenListener = null
        signOutListener = null
        errorListener = null
        signInClient = null
    }

    /**
     * Reports any failure in the fetch, whether from the client or from checkNotNull, as loading
     * off plus a null token, not through errorListener.
     */
    private inner class SignInExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            loadingListener?.invoke(false)
            tokenListener?.invoke(null)
        }
    }


}
