package core.auth.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject
import yo.app.R

/**
 * Stand-in for the sign-in service's account screen (not rebuilt here): a typed account name
 * gives an unsigned id token made for it (header.payload.signature, the payload base64url JSON
 * with the name); an empty name gives a result with no token; Cancel gives no result.
 */
class SignInClientActivity : Activity() {
  companion object {
    const val ACTION = "core.auth.signin.SIGN_IN"
    const val EXTRA_ID_TOKEN = "idToken"

    private fun encode(s: String) =
      Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun makeIdToken(name: String): String {
      val payload = JSONObject().put("iss", ACTION).put("sub", name).put("name", name)
      return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + "."
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val name = EditText(this).apply { id = R.id.account_name; setHint(R.string.sign_in_account_name) }
    val signIn = Button(this).apply { id = R.id.account_sign_in; setText(R.string.sign_in) }
    val cancel = Button(this).apply { id = R.id.account_cancel; setText(android.R.string.cancel) }
    signIn.setOnClickListener {
      val account = name.text.toString().trim()
      val data = Intent()
      if (account.isNotEmpty()) data.putExtra(EXTRA_ID_TOKEN, makeIdToken(account))
      setResult(RESULT_OK, data)
      finish()
    }
    cancel.setOnClickListener { finish() }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(name)
      addView(signIn)
      addView(cancel)
    })
  }
}
