/*
 * Checks CommentoWebClient against a MockWebServer: the path and JSON body of each call, the
 * parsed reply, and a null result on an HTTP error or a stopped server. It also checks
 * IdTokenParser reading name and email from the base64url middle part of a dot-separated token.
 */
package yo.comments.api.commento

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CommentsApiTest {
    @Test
    fun webClientTalksToTheCommentsServer() {
        val server = MockWebServer()
        server.start()
        // baseUrl is global and ends in /api/, so every recorded path starts with /api/.
        CommentoWebClient.baseUrl = server.url("/api/").toString()
        val client = CommentoWebClient()

        server.enqueue(MockResponse().setBody("""{"success":true,"commenterToken":"t1"}"""))
        assertEquals("t1", client.newToken()!!.commenterToken)
        // takeRequest returns requests in arrival order, so each check matches the call just made.
        assertEquals("/api/commenter/token/new", server.takeRequest().path)

        // The unknown "extra" key shows that reply fields the client does not know are ignored.
        server.enqueue(MockResponse().setBody("""{"success":true,"commentHex":"c1","state":"approved","extra":1}"""))
        assertEquals("c1", client.postComment("t1", "/page", "Hi", "root")!!.commentHex)
        val request = server.takeRequest()
        assertEquals("/api/comment/new", request.path)
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"commenterToken\":\"t1\"") && body.contains("\"markdown\":\"Hi\""))

        // An HTTP error and an unreachable server both give nothing.
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        assertNull(client.rootCommentList("t1", "/page", 0, 10))
        server.shutdown()
        // After shutdown the connection fails, and this call also returns null.
        assertNull(client.huaweiCallback("t1", "id"))
    }

    @Test
    fun idTokenPayloadIsDecoded() {
        // This payload's base64url form has '-' or '_' in it.
        val payload = """{"sub":"1?>","email":"a@b.c","name":"Ann ~~~"}"""
        // URL-safe base64 without padding, the form a token's parts use.
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())
        assertTrue(encoded.contains('-') || encoded.contains('_'))
        // The payload is the middle of three dot-separated parts.
        val fields = IdTokenParser().parse("h.$encoded.s")!!
        assertEquals("Ann ~~~", fields.name)
        assertEquals("a@b.c", fields.email)
        // A token with only two parts gives null.
        assertNull(IdTokenParser().parse("h.$encoded"))
    }
}
