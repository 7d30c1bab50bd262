package yo.comments.api.commento.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A comment as the server sends it; parentHex is "root" for a thread's first comment. */
@Serializable
class Comment(
  val commentHex: String = "",
  val commenterHex: String = "",
  val parentHex: String = "",
  val html: String = "",
  val creationDate: String = "",
  val deleted: Boolean = false
)

/** A commenter's public face. */
@Serializable
class Commenter(val commenterHex: String = "", val name: String = "", val photo: String = "")

/** Answer with only success and an error message. */
@Serializable
class CommonResponse(val success: Boolean = false, val message: String? = null) {
  companion object {
    /**
     * Missing keys take their defaults: an answer of just {} reads as success false.
     */
    fun fromJson(json: JsonObject): CommonResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}

/** Answer of comment/delete. */
@Serializable
class DeleteCommentResponse(val success: Boolean = false, val message: String? = null) {
  companion object {
    /**
     * The same shape as CommonResponse, kept as its own type.
     */
    fun fromJson(json: JsonObject): DeleteCommentResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}

/** Answer of commenter/token/new: a fresh commenter token. */
@Serializable
class NewTokenResponse(val success: Boolean = false, val commenterToken: String? = null) {
  companion object {
    /**
     * commenterToken stays null when the answer lacks it, even with success true.
     */
    fun fromJson(json: JsonObject): NewTokenResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}

/** Answer of comment/new: the new comment's hex and its state ("approved" or "unapproved"). */
@Serializable
class NewCommentResponse(val success: Boolean = false, val commentHex: String? = null, val state: String? = null) {
  companion object {
    /**
     * commentHex and state are null when absent; check success first.
     */
    fun fromJson(json: JsonObject): NewCommentResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}

/** Answer of comment/context: the comments around one comment. */
@Serializable
class ContextResponse(val success: Boolean = false, val comments: List<Comment> = emptyList()) {
  companion object {
    /**
     * comments is empty, not null, when the key is absent.
     */
    fun fromJson(json: JsonObject): ContextResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}

/** Answer of comment/list and comment/subtree: comments and their commenters by hex. */
@Serializable
class CommentListResponse(
  val success: Boolean = false,
  val comments: List<Comment> = emptyList(),
  val commenters: Map<String, Commenter> = emptyMap()
) {
  companion object {
    /**
     * Commenters are keyed by hex, so Comment.commenterHex looks up its author here.
     */
    fun fromJson(json: JsonObject): CommentListResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}

/** Answer of commenter/self: the signed-in commenter, absent when the token is not signed in. */
@Serializable
class SelfResponse(val success: Boolean = false, val commenter: Commenter? = null) {
  companion object {
    /**
     * commenter stays null when the token is not signed in; success alone does not tell.
     */
    fun fromJson(json: JsonObject): SelfResponse = modelJson.decodeFromJsonElement(serializer(), json)
  }
}
