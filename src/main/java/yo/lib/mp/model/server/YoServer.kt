package yo.lib.mp.model.server

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's weather server: its address ([url], a setting pointing at this machine unless
 * changed), the client id and extra query parameters sent with each request.
 */
object YoServer {
    @JvmStatic var url = "http://127.0.0.1:8080/"
    @JvmStatic var cid = "android"
    /**
     * A concurrent map, so one thread can change the parameters while another reads them.
     */
    @JvmField val params = ConcurrentHashMap<String, String>()

    fun getServerUrl() = url
    fun getClientId() = cid
}
