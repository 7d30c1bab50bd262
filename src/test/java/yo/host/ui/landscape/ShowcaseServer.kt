package yo.host.ui.landscape

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import data.common.shared.app.database.AppHolder
import okio.Buffer
import rs.lib.mp.task.forgetLoadsOfEndedTests
import rs.lib.mp.task.runTasks
import java.io.File
import yo.lib.model.landscape.LandscapeShowcaseRepository
import yo.lib.model.repository.YoRepository
import yo.lib.mp.model.server.YoServer

/**
 * A showcase and landscape file server (each landscape's manifest names "Ann Lee" its photo's author) with three groups (102 premium: its first and its unflagged landscapes differ) whose
 * showcase is loaded into the program's repository (stored copies dropped, a fresh version: a model or a load left by another test is replaced).
 */
fun startShowcaseServer(): MockWebServer {
    // A fresh version on every call makes the repository take the showcase as new, so a model left
    // by an earlier test is replaced.
    val version = "v" + System.nanoTime()
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().apply {
            val path = request.path!!
            // Every photo request gets the same stub file, read relative to the working directory.
            if (path.endsWith(".jpg")) setBody(Buffer().write(File("stubs/server/data/landscape/1001/photo.jpg").readBytes()))
            else if (path.endsWith("manifest.json")) setBody("""{"type":"picture","name":"S","width":480,"height":240,"photoAuthor":"Ann Lee"}""")
            else if (path.contains("version_only")) setBody("""{"versionTimestamp":"$version"}""")
            else setBody("""{"id":7,"versionTimestamp":"$version","groups":[{"id":101,"name":"hills","landscapes":[{"id":"h1"}]},
                {"id":102,"name":"seas","premium":true,"landscapes":[{"id":"s1"},{"id":"s2"},{"id":"s3","premium":false}]},
                {"id":103,"name":"towns","landscapes":[{"id":"t1","views":["night"]}]}]}""")
        }
    }
    server.start()
    // Both the general server and the showcase address point here, so no request leaves the test.
    YoServer.url = server.url("/").toString()
    LandscapeShowcaseRepository.SHOWCASE_URL = server.url("/api/showcase").toString()
    // Drops stored copies and resets the version check so the load below fetches from this server
    // instead of returning early.
    forgetLoadsOfEndedTests()
    val repository = YoRepository.showcaseRepository
    AppHolder.database.showcaseDao.deleteAll()
    AppHolder.database.groupDao.deleteAll()
    repository.showcaseModel.versionCheckTimestamp = 0
    // Runs the load to its end before the server is handed back.
    runTasks(repository.requestLoadShowcaseTask())
    return server
}
