package yo.comments.api.commento.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** JSON form of the models: unknown keys are skipped and defaults are written. */
internal val modelJson = Json {
  // Answers may hold more keys than the models; those are skipped instead of failing.
  ignoreUnknownKeys = true
  // Without this, fields left at their default, such as page 0 or an empty path, would be left out
  // of bodies.
  encodeDefaults = true
}

/** Body of comment/delete. */
@Serializable
class DeleteCommentBody {
  /**
   * Written under the key commenterToken, as are the other token fields.
   */
  @SerialName("commenterToken") var token = ""
  var commentHex = ""

  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}

/** Body of comment/new: the comment's markdown under parentHex ("root" for a new thread) at path. */
@Serializable
class CommentRequestBody {
  var lang = ""
  @SerialName("commenterToken") var token = ""
  var path = ""
  /**
   * Sent under the key markdown, not comment.
   */
  @SerialName("markdown") var comment = ""
  var parentHex = ""

  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}

/** Body of comment/context. */
@Serializable
class ContextRequestBody {
  var commentHex = ""

  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}

/** Body of comment/list: one page of the root comments at path. */
@Serializable
class RootCommentsRequestBody {
  @SerialName("commenterToken") var token = ""
  var path = ""
  var page = 0
  var perPage = 0
  var sort = ""

  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}

/** Body of comment/subtree: the replies under parentHex. */
@Serializable
class SubTreeCommentsRequestBody {
  @SerialName("commenterToken") var token = ""
  var path = ""
  var parentHex = ""

  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}

/** Body of commenter/name/update. */
@Serializable
class UpdateNameRequest {
  var commenterToken = ""
  var name = ""

  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}

/** Body of commenter/self. */
@Serializable
class CommenterTokenInfo(val commenterToken: String) {
  fun toJson(): JsonElement = modelJson.encodeToJsonElement(serializer(), this)
}
