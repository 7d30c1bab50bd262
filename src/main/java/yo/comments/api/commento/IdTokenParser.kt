/*
 * Reads the claims of a dot-separated ID token: the second segment is Base64url-decoded and its
 * JSON decoded into TokenFields, with failures logged and turned into null.
 */
package yo.comments.api.commento

import android.util.Base64
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import yo.comments.log.Logger

class IdTokenParser {
  fun parse(idToken: String): TokenFields? {
    val parts = idToken.split(".")
    // "a.b" splits into two parts and returns null.
    if (parts.size < 3) return null
    val payload: String
    val bytes: ByteArray
    try {
      // The payload is base64url without padding; bad Base64 is logged and null is returned.
      bytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING)
      payload = String(bytes)
    } catch (e: Exception) {
      Logger.log("IdTokenParser", "parse error $e")
      return null
    }
    Logger.log("IdTokenParser", "parse decoded fields $payload")
    val json = Json {
      isLenient = true
      ignoreUnknownKeys = true
    }
    var result: TokenFields? = null
    // Unknown claims are ignored; a malformed payload is logged and leaves result null.
    try {
      result = json.decodeFromString<TokenFields>(payload)
    } catch (e: Exception) {
      Logger.log("IdTokenParser", "parse error $e")
    }
    return result
  }
}
