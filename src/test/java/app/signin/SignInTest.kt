/*
 * Walks the sign-in flow from the main menu through SignInActivity and the account screen it
 * launches, against a mock comments server. The dispatcher keeps the commenter name between
 * requests. It parses the name from the id token sent to the OAuth endpoint and echoes it back on
 * any other request, so the final status proves the name made a round trip. A helper lambda clicks
 * sign-in, runs the account screen and feeds its result back to the host, covering cancel, an
 * empty account and a real one.
 */
package app.signin

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import core.auth.signin.SignInClientActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.waitFor
import yo.activity.MainActivity
import yo.app.R
import yo.comments.api.commento.CommentoWebClient
import yo.comments.api.commento.IdTokenParser

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun signInFromTheMainMenuShowsTheCommenterTheCommentsServerNames() {
        // The comments server: one commenter token, signed in by an id token, named by its payload.
        var name: String? = null
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Answers by path: a new commenter token, the OAuth check, and anything else as
                // the commenter lookup.
                return MockResponse().setBody(when (url.encodedPath()) {
                    "/api/commenter/token/new" -> """{"success":true,"commenterToken":"t1"}"""
                    "/api/oauth/huawei/token" -> {
                        // The OAuth check succeeds only when it carries the token t1 that
                        // token/new handed out.
                        name = IdTokenParser().parse(url.queryParameter("token")!!)!!.name
                        """{"success":${url.queryParameter("commenterToken") == "t1"}}"""
                    }
                    else -> """{"success":true,"commenter":{"name":"$name"}}"""
                })
            }
        }
        server.start()
        // Set before the activity is built, so every client call goes to the mock server.
        CommentoWebClient.baseUrl = server.url("/api/").toString()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_sign_in)
        // The menu item only starts an activity; building SignInActivity from the started intent
        // lets the test drive it.
        val host = Robolectric.buildActivity(SignInActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val status = host.requireViewById<TextView>(R.id.sign_in_status)
        // Cancels when account is null, otherwise types the account and signs in. It then passes
        // the screen's result code and intent back to the host as if the system had returned them.
        val signIn = { account: String? ->
            host.requireViewById<View>(R.id.sign_in_button).performClick()
            val request = shadowOf(host).nextStartedActivityForResult
            assertNotNull(host.packageManager.resolveActivity(request.intent, 0))
            val screen = Robolectric.buildActivity(SignInClientActivity::class.java, Intent(request.intent)).setup().get()
            if (account == null) screen.requireViewById<View>(R.id.account_cancel).performClick()
            else {
                screen.requireViewById<EditText>(R.id.account_name).setText(account)
                screen.requireViewById<View>(R.id.account_sign_in).performClick()
            }
            shadowOf(host).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }

        signIn(null)
        assertEquals("Signed out", status.text.toString())
        signIn("")
        assertEquals("Sign In Error!", status.text.toString())
        // Neither the cancel nor the empty account reached the server.
        assertEquals(0, server.requestCount)

        signIn("Ann Lee")
        // Waits while the status still starts with "Sign In", which the earlier error text also
        // does.
        waitFor { !status.text.startsWith("Sign In") }
        assertEquals("Signed in as Ann Lee", status.text.toString())
        // Requests are taken in arrival order, so the token request came first.
        assertTrue(server.takeRequest().path!!.endsWith("token/new"))

        host.requireViewById<View>(R.id.sign_out_button).performClick()
        assertEquals("Signed out", status.text.toString())
    }
}
