package lib.core.landscape.server.util

import yo.lib.mp.model.server.YoServer

/** Landscape ids and file addresses of the server's landscapes ("server/<serverId>"). */
object LandscapeServerIds {
    @JvmStatic
    fun toLandscapeId(serverId: String) = "server/$serverId"

    /**
     * Example: serverId "42" gives YoServer.url + "landscape/42/thumbnail.jpg"; no separator is
     * added between them.
     */
    @JvmStatic
    fun toThumbnailUrl(serverId: String) = YoServer.url + "landscape/" + serverId + "/thumbnail.jpg"
}
