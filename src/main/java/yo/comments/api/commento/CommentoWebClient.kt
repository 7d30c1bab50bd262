/*
 * Wraps the comments server's HTTP API in blocking calls, with one public method per endpoint.
 * Each method fills a request-body model, turns it into a JSON string, sends it through the
 * Retrofit WebService built in init, logs the status code and decodes the string reply into a
 * response model. A non-2xx status logs the error body and gives null (false for callback), and an
 * empty or undecodable reply also gives null.
 */
package yo.comments.api.commento

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.Log
import rs.lib.mp.Debug
import rs.lib.mp.http.HttpClientProvider
import rs.lib.mp.locale.LocaleUtil
import rs.lib.mp.json.JsonUtil
import yo.comments.log.Logger
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommentRequestBody
import yo.comments.api.commento.model.CommenterTokenInfo
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.ContextRequestBody
import yo.comments.api.commento.model.ContextResponse
import yo.comments.api.commento.model.DeleteCommentBody
import yo.comments.api.commento.model.DeleteCommentResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.NewTokenResponse
import yo.comments.api.commento.model.RootCommentsRequestBody
import yo.comments.api.commento.model.SelfResponse
import yo.comments.api.commento.model.SubTreeCommentsRequestBody
import yo.comments.api.commento.model.UpdateNameRequest

class CommentoWebClient {
  companion object {
    /** The comments server's API address: a setting, pointing at this machine. */
    @JvmField
    var baseUrl = "http://localhost:8080/api/"
  }

  /**
   * Retrofit-generated implementation of WebService, built once in init and used by every method.
   */
  private val webService: WebService

  init {
    // Used only by the JSON converter: unknown keys in replies are ignored, and lenient parsing
    // accepts loosely formatted JSON such as unquoted strings.
    val json = Json {
      ignoreUnknownKeys = true
      isLenient = true
    }
    val mediaType = MediaType.get("application/json")
    // baseUrl is read only here, so assigning it later affects only clients constructed
    // afterwards. Retrofit asks converter factories in the order they were added, so the scalars
    // factory takes String request bodies as raw text, which is why each method stringifies its
    // own body before the call.
    val retrofit = Retrofit.Builder()
        .client(HttpClientProvider.getClient())
        .baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(json.asConverterFactory(mediaType))
        .build()
    webService = retrofit.create(WebService::class.java)
  }

  /**
   * Sends the commenter token together with a Google token and reports only success: true for a
   * 2xx status, false for any other status or for an IOException, which is logged with its stack
   * trace. execute() blocks, so this should not run on the main thread.
   */
  fun callback(commenterToken: String, googleToken: String): Boolean {
    val result = this.webService.callback(commenterToken, googleToken)
    try {
      val response = result.execute()
      Logger.log("CommentoWebClient", "callback: response code=" + response.code())
      if (!response.isSuccessful) {
        // errorBody() may be null; when present, string() reads it fully, and it can be read only
        // once.
        val errorBody = response.errorBody()
        if (errorBody != null) {
          Logger.log("CommentoWebClient", "callback: error " + errorBody.string())
        }
      }
      return response.isSuccessful
    } catch (t: IOException) {
      Logger.log("CommentoWebClient", "callback: $t")
      t.printStackTrace()
    }
    return false
  }

  /**
   * Asks the server to delete the comment commentHex on behalf of token. A non-2xx status, an
   * empty body or a reply that fails to decode gives null. An IOException from execute() is not
   * caught here and reaches the caller.
   */
  fun deleteComment(token: String, commentHex: String): DeleteCommentResponse? {
    val body = DeleteCommentBody()
    body.token = token
    body.commentHex = commentHex
    val jsonBody = JsonUtil.stringify(body.toJson())
    val result = this.webService.deleteComment(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "deleteComment: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "deleteComment: error " + errorBody.string())
      }
      return null
    }
    try {
      // A null body returns null before any parsing.
      val json = response.body() ?: return null
      // The reply must be a JSON object; only SerializationException from parsing or fromJson is
      // caught.
      return DeleteCommentResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "deleteComment: error parsing response")
    }
    return null
  }

  /**
   * Same shape as deleteComment, but execute() sits inside the try, so both an IOException and a
   * decode error end in a logged null instead of an exception.
   */
  fun huaweiCallback(commenterToken: String, idToken: String): CommonResponse? {
    val result = this.webService.huaweiCallback(commenterToken, idToken)
    try {
      val response = result.execute()
      Logger.log("CommentoWebClient", "huaweiCallback: response code=" + response.code())
      if (!response.isSuccessful) {
        val errorBody = response.errorBody()
        if (errorBody != null) {
          Logger.log("CommentoWebClient", "huaweiCallback: error " + errorBody.string())
        }
        return null
      }
      val json = response.body() ?: return null
      return CommonResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "huaweiCallback: error parsing response")
    } catch (t: IOException) {
      Logger.log("CommentoWebClient", "huaweiCallback: $t")
      t.printStackTrace()
    }
    return null
  }

  /**
   * Requests a new token with no arguments; unlike callback, network errors from execute()
   * propagate to the caller.
   */
  fun newToken(): NewTokenResponse? {
    val result = this.webService.newToken()
    val response = result.execute()
    Logger.log("CommentoWebClient", "newToken: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "newToken: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return NewTokenResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "newToken: error parsing response")
    }
    return null
  }

  fun postComment(
    token: String,
    path: String,
    comment: String,
    parentCommentHex: String
  ): NewCommentResponse? {
    val body = CommentRequestBody()
    // The language is taken from the current locale at the moment of each call, so a locale change
    // applies to the next post.
    body.lang = LocaleUtil.languageOf(LocaleUtil.current())
    body.token = token
    body.path = path
    body.comment = comment
    body.parentHex = parentCommentHex
    val jsonBody = JsonUtil.stringify(body.toJson())
    val result = this.webService.newComment(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "postComment: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "postComment: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return NewCommentResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "postComment: error parsing response")
    }
    return null
  }

  /**
   * Sends commentHex to the context endpoint and decodes a ContextResponse; network errors are not
   * caught.
   */
  fun requestContext(commentHex: String): ContextResponse? {
    val body = ContextRequestBody()
    body.commentHex = commentHex
    val jsonBody = JsonUtil.stringify(body.toJson())
    val result = this.webService.context(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "requestContext: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "requestContext: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return ContextResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "requestContext: error parsing response")
    }
    return null
  }

  /**
   * Requests page pageNumber, of size pageSize, of the root comment list for path, with sort
   * defaulting to "newest".
   */
  fun rootCommentList(
    token: String,
    path: String,
    pageNumber: Int,
    pageSize: Int,
    sort: String = "newest"
  ): CommentListResponse? {
    // Negative paging values throw IllegalStateException when Debug.isDebug is true; otherwise
    // they are only logged and the request is still sent. Example: pageNumber = -1 with debug off
    // logs "Negative page number - -1" and asks for page -1. Zero passes both checks.
    if (pageNumber < 0) {
      val message = "Negative page number - $pageNumber"
      if (Debug.isDebug) {
        throw IllegalStateException(message)
      }
      Log.error(IllegalArgumentException(message))
    }
    if (pageSize < 0) {
      val message = "Negative page size - $pageSize"
      if (Debug.isDebug) {
        throw IllegalStateException(message)
      }
      Log.error(IllegalArgumentException(message))
    }
    val body = RootCommentsRequestBody()
    body.token = token
    body.path = path
    body.page = pageNumber
    body.perPage = pageSize
    body.sort = sort
    val jsonBody = JsonUtil.stringify(body.toJson())
    val result = this.webService.rootCommentList(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "rootCommentList: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "rootCommentList: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return CommentListResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "rootCommentList: error parsing response")
    }
    return null
  }

  /**
   * Sends only the token, wrapped in CommenterTokenInfo, and decodes a SelfResponse.
   */
  fun self(token: String): SelfResponse? {
    val jsonBody = JsonUtil.stringify(CommenterTokenInfo(token).toJson())
    val result = this.webService.self(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "self: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "self: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return SelfResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "self: error parsing response")
    }
    return null
  }

  /**
   * Requests the comments under parentHex for path, with the same error handling as
   * rootCommentList but no paging or sort.
   */
  fun subTreeCommentList(
    token: String,
    path: String,
    parentHex: String
  ): CommentListResponse? {
    val body = SubTreeCommentsRequestBody()
    body.token = token
    body.path = path
    body.parentHex = parentHex
    val jsonBody = JsonUtil.stringify(body.toJson())
    val result = this.webService.subTreeCommentList(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "subTreeCommentList: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "subTreeCommentList: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return CommentListResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "subTreeCommentList: error parsing response")
    }
    return null
  }

  /**
   * Sends the new name with the commenter token and returns the generic CommonResponse, or null.
   */
  fun updateName(commenterToken: String, name: String): CommonResponse? {
    val body = UpdateNameRequest()
    body.commenterToken = commenterToken
    body.name = name
    val jsonBody = JsonUtil.stringify(body.toJson())
    val result = this.webService.updateName(body = jsonBody)
    val response = result.execute()
    Logger.log("CommentoWebClient", "updateName: response code=" + response.code())
    if (!response.isSuccessful) {
      val errorBody = response.errorBody()
      if (errorBody != null) {
        Logger.log("CommentoWebClient", "updateName: error " + errorBody.string())
      }
      return null
    }
    try {
      val json = response.body() ?: return null
      return CommonResponse.fromJson(JsonUtil.parse(json) as JsonObject)
    } catch (e: SerializationException) {
      Logger.error("CommentoWebClient", "updateName: error parsing response")
    }
    return null
  }
}
