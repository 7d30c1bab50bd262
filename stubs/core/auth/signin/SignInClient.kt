package core.auth.signin

import android.content.Intent

/**
 * Stand-in for the sign-in service (Google/Huawei account sign-in, not rebuilt here): its sign-in
 * intent opens [SignInClientActivity], a plain screen of its own, and the result carries the id
 * token that screen made. It issues no server auth codes.
 */
class SignInClient {
  /** What a finished sign-in gives: an id token, or a server auth code to exchange. */
  class Result(private val idToken: String?, private val serverAuthCode: String?) {
    fun idToken(): String? = idToken
    fun serverAuthCode(): String? = serverAuthCode
  }

  fun getSignInIntent(): Intent = Intent(SignInClientActivity.ACTION)

  fun getSignInResultFromIntent(data: Intent): Result? =
    Result(data.getStringExtra(SignInClientActivity.EXTRA_ID_TOKEN), null)

  /** No server auth code is ever issued here, so there is nothing to exchange. */
  fun fetchAccessToken(serverAuthCode: String): String? = null

  /** The stand-in keeps no account between sign-ins, so signing out only reports back. */
  fun signOut(callback: () -> Unit) {
    callback()
  }
}
