/*
 * Tests the landscape showcase repository against a mock server. The first load parses the
 * showcase and stores it and its groups in the app database. When the version check is due, a
 * second load asks only for the version, then fetches the new showcase and marks the added group
 * as new. Another test checks that `AppdataRepository` keeps one entry per file path, holding the
 * later expiry. Database writes are asynchronous, so results are polled with `waitFor`.
 */
package yo.lib.model.landscape

import data.common.shared.app.database.AppHolder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.ContextHolder
import rs.lib.mp.task.forgetLoadsOfEndedTests
import rs.lib.mp.task.waitFor
import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.appdata.LoadAppdataFileEntities
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel
import yo.lib.model.repository.YoRepository

@RunWith(RobolectricTestRunner::class)
class ShowcaseTest {
    /**
     * Each group id gives a group "g<id>" with one landscape "l<id>" that has a "night" view.
     */
    private fun showcase(version: String, vararg groups: Int) = """{"id":7,"versionTimestamp":"$version","groups":[""" +
        groups.joinToString(",") { """{"id":$it,"name":"g$it","landscapes":[{"id":"l$it","views":["night"]}]}""" } + "]}"

    @Test
    fun loadsShowcaseStoresItAndRefreshesOnNewVersion() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val server = MockWebServer()
        // The server answers in queue order: the full v1 showcase, then a version-only reply of
        // v2, then the full v2 showcase with a second group.
        server.enqueue(MockResponse().setBody(showcase("v1", 1)))
        server.enqueue(MockResponse().setBody("""{"versionTimestamp":"v2"}"""))
        server.enqueue(MockResponse().setBody(showcase("v2", 1, 2)))
        server.start()
        LandscapeShowcaseRepository.SHOWCASE_URL = server.url("/api/showcase").toString()
        val repository = YoRepository.showcaseRepository
        val db = AppHolder.database
        // What another test left: a load running, a model, stored copies
        forgetLoadsOfEndedTests()
        LandscapeShowcaseRepository::class.java.getDeclaredField("showcaseModel").apply { isAccessible = true }.set(repository, ShowcaseModel())
        db.showcaseDao.deleteAll()
        db.groupDao.deleteAll()

        val task = repository.requestLoadShowcaseTask()
        waitFor { task.isFinished }
        assertTrue(task.isSuccess)
        val model = repository.showcaseModel
        assertEquals(listOf(1L), model.groups.map { it.groupId })
        // Groups from the first load are not marked new.
        assertFalse(model.groups[0].localModel.isNew)
        assertTrue(model.groups[0].serverModel.landscapes[0].hasView("night"))
        waitFor { db.showcaseDao.selectAll().executeAsList().isNotEmpty() }
        assertEquals(1, db.groupDao.selectAll().executeAsList().size)

        // a stored showcase past its version check asks the server for the version, then for the new showcase
        model.versionCheckTimestamp = 0
        repository.writeAsync()
        waitFor { db.showcaseDao.selectAll().executeAsList()[0].versionCheckTimestamp == 0L }
        val task2 = repository.requestLoadShowcaseTask()
        waitFor { task2.isFinished }
        // Three requests in all: the first load, the version check and the new showcase.
        assertEquals(3, server.requestCount)
        server.takeRequest()
        assertEquals("/api/showcase?version_only=true", server.takeRequest().path)
        val groups = repository.showcaseModel.groups
        // Group 1 was already known, and only group 2 is marked new.
        assertEquals(listOf(false, true), groups.map { it.localModel.isNew })
        waitFor { db.groupDao.selectAll().executeAsList().size == 2 }
        server.shutdown()
    }

    @Test
    fun fileUsageKeepsTheLatestExpiryPerPath() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication())
        val appdata = AppdataRepository()
        appdata.setFileExpirationGmt("a.png", 1000000000000L)
        waitFor { AppHolder.database.appdataDao.selectAll().executeAsList().isNotEmpty() }
        // The second, later expiry for the same path must replace the first rather than add a row.
        appdata.setFileExpirationGmt("a.png", 2000000000000L)
        waitFor { AppHolder.database.appdataDao.selectAll().executeAsList().firstOrNull()?.expirationGmt?.startsWith("2033") == true }
        val load = LoadAppdataFileEntities()
        load.start()
        waitFor { load.isFinished }
        // Exactly one entity remains, for "a.png".
        assertEquals(listOf("a.png"), load.entities.map { it.path })
    }
}
