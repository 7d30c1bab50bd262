/*
 * Declares the comments server's calls for Retrofit. Three GETs carry tokens as query parameters,
 * and seven POSTs send JSON text built by the request models' toJson. Each call yields raw answer
 * text, which the caller parses into the response models.
 */
package yo.comments.api.commento

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The comments server's web API (Retrofit): bodies and answers are JSON text.
 */
interface WebService {
  /**
   * Joins the commenter token to the provider's sign-in token; the Huawei call below does the
   * same.
   */
  @GET("oauth/google/token")
  fun callback(@Query("commenterToken") commenterToken: String, @Query("token") googleToken: String): Call<String>

  @GET("oauth/huawei/token")
  fun huaweiCallback(@Query("commenterToken") commenterToken: String, @Query("token") idToken: String): Call<String>

  @GET("commenter/token/new")
  fun newToken(): Call<String>

  @POST("comment/delete")
  fun deleteComment(@Body body: String): Call<String>

  @POST("comment/new")
  fun newComment(@Body body: String): Call<String>

  @POST("comment/context")
  fun context(@Body body: String): Call<String>

  @POST("comment/list")
  fun rootCommentList(@Body body: String): Call<String>

  @POST("commenter/self")
  fun self(@Body body: String): Call<String>

  @POST("comment/subtree")
  fun subTreeCommentList(@Body body: String): Call<String>

  @POST("commenter/name/update")
  fun updateName(@Body body: String): Call<String>
}
