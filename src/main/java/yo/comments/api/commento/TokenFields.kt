package yo.comments.api.commento

import kotlinx.serialization.Serializable

/**
 * The claims of an id token's payload that name the signed-in user.
 */
@Serializable
class TokenFields(
  val iss: String? = null,
  val sub: String? = null,
  val email: String? = null,
  val name: String? = null,
  val picture: String? = null
)
