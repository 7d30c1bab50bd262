package yo.host.ui.landscape

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import rs.lib.mp.task.runTasks
import yo.lib.model.landscape.LandscapeShowcaseRepository
import yo.lib.model.repository.YoRepository

/**
 * A showcase server with three groups (102 premium: its first and its unflagged landscapes differ) whose
 * showcase is loaded into the program's repository (a fresh version, so a model left by another test is replaced).
 */
fun startShowcaseServer(): MockWebServer {
    val version = "v" + System.nanoTime()
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
            if (request.path!!.contains("version_only")) """{"versionTimestamp":"$version"}"""
            else """{"id":7,"versionTimestamp":"$version","groups":[{"id":101,"name":"hills","landscapes":[{"id":"h1"}]},
                {"id":102,"name":"seas","premium":true,"landscapes":[{"id":"s1"},{"id":"s2"},{"id":"s3","premium":false}]},
                {"id":103,"name":"towns","landscapes":[{"id":"t1","views":["night"]}]}]}""")
    }
    server.start()
    LandscapeShowcaseRepository.SHOWCASE_URL = server.url("/api/showcase").toString()
    val repository = YoRepository.showcaseRepository
    repository.showcaseModel.versionCheckTimestamp = 0
    runTasks(repository.requestLoadShowcaseTask())
    return server
}
