package app.dorbevio

import android.os.Looper
import app.android.core.resource.AndroidResourceLocator
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.fb.FbLoaderFactory
import rs.lib.mp.fb.MpFbTextureAtlas
import rs.lib.mp.resource.PathLocator
import rs.lib.mp.task.Task
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class FbObjectLoadTaskTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Turns the loaded bytes into a Scene root table.
     */
    private val parser = object : FbObjectLoadTask.Parser<Scene> {
        override fun parse(bb: java.nio.ByteBuffer): Scene = Scene.getRootAs(bb)
    }

    /**
     * Runs one task to its end and returns it with its own type, so its result and error can be
     * read.
     */
    private fun <T : Task> run(task: T): T = rs.lib.mp.task.runTasks(task)[0]

    /** A file holding a Scene named [uid] with one child named [child]. */
    private fun sceneFile(uid: String, child: String): String {
        val b = FlatBufferBuilder(64)
        // Builds one table: slot 0 takes the name, read back as uid, and slot 8 takes the children
        // vector. The string and the vector are made before startTable because FlatBuffers can't
        // build them inside an open table.
        fun scene(name: String, children: Int): Int {
            val n = b.createString(name)
            b.startTable(12)
            b.addOffset(0, n, 0)
            b.addOffset(8, children, 0)
            return b.endTable()
        }
        // The leaf passes offset 0, which equals the default, so addOffset writes no children
        // field for it.
        val leaf = scene(child, 0)
        b.finish(scene(uid, b.createVectorOfTables(intArrayOf(leaf))))
        // sizedByteArray copies only the finished bytes, not the builder's spare room.
        return folder.newFile("$uid.bin").apply { writeBytes(b.sizedByteArray()) }.path
    }

    @Test
    fun readsSceneFromFileAssetAndRawResource() {
        val file = run(FbObjectLoadTask(sceneFile("root", "leaf"), parser)).result as Scene
        assertEquals("root", file.uid)
        assertEquals("leaf", file.getChild(0).uid)

        val asset = run(FbObjectLoadTask("assets://landscape/share/aircrafts.bin", parser)).result as Scene
        assertEquals("aircrafts", asset.uid)

        val locator = AndroidResourceLocator(RuntimeEnvironment.getApplication(), R.raw.sample_scene)
        val raw = run(FbObjectLoadTask(locator, parser)).result as Scene
        assertEquals(1, raw.childCount)
        assertEquals("leaf", raw.getChild(0).uid)

        // A missing file ends the task with an error instead of throwing, and leaves no result.
        val missing = run(FbObjectLoadTask(folder.root.path + "/none.bin", parser))
        assertEquals("FBObject load error", missing.error!!.message)
        assertNull(missing.result)
    }

    @Test
    fun binLoadTaskReadsTheRegisteredResource() {
        val b = FlatBufferBuilder(16)
        b.startTable(0)
        // An empty table is enough, since only the atlas type is checked.
        b.finish(b.endTable())
        val path = folder.newFile("atlas.bin").apply { writeBytes(b.sizedByteArray()) }.path
        val task = run(FbLoaderFactory.createLoadTask(PathLocator(path), "FbTextureAtlas"))
        assertTrue(task.isSuccess && task.atlas is MpFbTextureAtlas)

        // A type name with no registered loader fails the same way as a missing file.
        val unknown = run(FbLoaderFactory.createLoadTask(PathLocator(path), "NoSuchResource"))
        assertEquals("FBObject load error", unknown.error!!.message)
    }
}
