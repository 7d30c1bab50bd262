package core.auth.signin

import android.content.Intent

/**
 * Stand-in for the sign-in service (Google/Huawei account sign-in, not rebuilt here): it answers
 * signed-out, with no tokens, unless [result] and [accessToken] are set by the caller.
 */
class SignInClient {
  /** What a finished sign-in gives: an id token, or a server auth code to exchange. */
  class Result(private val idToken: String?, private val serverAuthCode: String?) {
    fun idToken(): String? = idToken
    fun serverAuthCode(): String? = serverAuthCode
  }

  var result: Result? = null
  var accessToken: String? = null

  fun getSignInIntent(): Intent = Intent("core.auth.signin.SIGN_IN")

  fun getSignInResultFromIntent(data: Intent): Result? = result

  fun fetchAccessToken(serverAuthCode: String): String? = accessToken

  fun signOut(callback: () -> Unit) {
    result = null
    callback()
  }
}
