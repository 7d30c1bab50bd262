package rs.lib.mp.http

import okhttp3.OkHttpClient

/**
 * The program's one OkHttp client, so that connections and threads are shared.
 */
object HttpClientProvider {
    /**
     * Built on first use. The lazy default lock gives every thread the same client.
     */
    private val shared by lazy { OkHttpClient() }

    @JvmStatic fun getClient(): OkHttpClient = shared
}
