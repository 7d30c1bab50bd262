/*
 * Drives the full own-landscape flow through real activities under Robolectric: main screen,
 * landscape organizer, picture result, PhotoEditorActivity and back. The editor always opens on
 * CropFragmentLite, and Done moves it to CropFragment, where the blur radius SeekBar changes the
 * preview. The first test also re-creates the editor from saved state, checks the mask.png and
 * manifest.json it writes, and reopens the landscape by id. The second shows an own landscape on
 * the main GL stage, edits it from the organizer and waits until the stage loads a new instance
 * with the new blur. Because the steps run asynchronously, every transition is awaited with
 * waitFor or waitForValue.
 */
package m.d.editor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import m.d.crop.CropFragment
import m.d.crop.CropFragmentLite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.task.forgetLoadsOfEndedTests
import rs.lib.mp.task.waitFor
import rs.lib.mp.task.waitForValue
import yo.app.R
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.host.Host
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.openOrganizer
import yo.host.ui.landscape.ownLandscape
import yo.host.ui.landscape.startShowcaseServer
import yo.lib.gl.stage.EglStandIn
import yo.lib.mp.model.location.LocationInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import java.io.File

/**
 * Native graphics mode makes JPEG compression, decoding and the blurred preview real pixel work,
 * and the EglStandIn shadow lets the main screen's GL view start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [EglStandIn::class])
class PhotoEditorActivityTest {
    /**
     * Only a resumed fragment counts, so waitFor keeps polling until the next step is actually
     * active and does not stop on one that is still leaving.
     */
    private fun step(editor: ActivityController<PhotoEditorActivity>): Fragment? =
        editor.get().supportFragmentManager.findFragmentById(android.R.id.content)?.takeIf { it.isResumed }

    private fun preview(fragment: Fragment) =
        (fragment.requireView().requireViewById<ImageView>(R.id.preview).drawable as BitmapDrawable).bitmap

    private fun done(fragment: Fragment) = fragment.requireView().requireViewById<View>(R.id.done).performClick()

    private fun radius(fragment: Fragment) = fragment.requireView().requireViewById<SeekBar>(R.id.blur_radius)

    @Test
    fun pictureBecomesOwnLandscapeWithItsBlur() {
        // A 64x48 solid-colour JPEG plays the picture returned by the system picker.
        val picture = File.createTempFile("picture", ".jpg")
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 60)) }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Shut down at the end of the test.
        val showcase = startShowcaseServer()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu opens the organizer, whose new-photo item asks for a picture; the picker's
        // result is then delivered by hand with the file URI.
        shadowOf(main).clickMenuItem(R.id.menu_organizer)
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(organizer).clickMenuItem(R.id.new_photo_landscape)
        shadowOf(organizer).receiveResult(shadowOf(organizer).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // This intent both builds the editor and is used later to send the editor's result back to
        // the organizer.
        val opened = shadowOf(organizer).nextStartedActivityForResult.intent
        var editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, Intent(opened)).setup()
        waitFor { step(editor) is CropFragmentLite }
        done(step(editor)!!)
        waitFor { step(editor) is CropFragment }

        // An editor made again after a stop shows the step again, with the mask from the backup.
        val state = Bundle()
        // Tears the editor down with saved state and builds a new one from it, which must come
        // back on the blur step with the mask from the backup.
        editor.pause().saveInstanceState(state).stop().destroy()
        editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, Intent(opened)).setup(state)
        waitFor { step(editor) is CropFragment }
        val before = preview(step(editor)!!)
        // Setting the progress must redraw the preview, so its bitmap must differ from the one
        // taken before.
        radius(step(editor)!!).progress = 80
        assertFalse(before.sameAs(preview(step(editor)!!)))
        done(step(editor)!!)
        waitFor { editor.get().isFinishing }

        // Done makes an own landscape that My lists.
        val result = shadowOf(editor.get())
        // Robolectric does not return the result by itself, so the editor's result code and intent
        // are passed to the organizer here.
        shadowOf(organizer).receiveResult(opened, result.resultCode, result.resultIntent)
        val id = result.resultIntent.getStringExtra(PhotoEditorActivity.EXTRA_LANDSCAPE_ID)!!
        val list = organizer.requireViewById<ViewGroup>(R.id.list)
        waitFor { (0 until list.childCount).any { (list.getChildAt(it) as TextView).text == id } }
        val saved = File(id.removePrefix("file://"))
        assertNotNull(android.graphics.BitmapFactory.decodeFile(File(saved, "mask.png").path))
        val view = File(saved, "manifest.json").inputStream().use { LandscapeManifest.loadJson(it) }.defaultView
        // Progress 80 is saved as a blur radius of 0.8.
        assertEquals(0.8f, view.blurRadius, 0.001f)
        assertEquals(23, view.horizonLevel)

        // Opened again, the blur step shows the saved values.
        editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, Intent().putExtra(PhotoEditorActivity.EXTRA_LANDSCAPE_ID, id)).setup()
        waitFor { step(editor) is CropFragmentLite }
        done(step(editor)!!)
        waitFor { step(editor) is CropFragment }
        assertEquals(80, radius(step(editor)!!).progress)
        showcase.shutdown()
    }

    @Test
    fun ownLandscapeOnTheMainScreenEditedFromTheOrganizerShowsItsNewBlur() {
        forgetLoadsOfEndedTests()
        val id = "file://" + ownLandscape().path
        // The committed location points at the own landscape, so the main screen loads it on
        // start.
        Host.geti().getModel().getLocationManager().apply { applyLocation(LocationInfo("home", 48.85, 2.35, 1f, "FR").apply { setLandscapeId(id) }); commit() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val glView = (main.get().supportFragmentManager.findFragmentByTag(MainFragment.TAG) as MainFragment).glView!!
        // The stage loads a landscape only once a surface is shown.
        EglStandIn.showSurface(glView, glView.width, glView.height)
        // Each call waits until the stage shows a landscape with this id and returns that object,
        // so later calls can be compared by identity.
        val shown = { waitForValue { glView.starter.yostage?.landscapeOrNull?.takeIf { it.info?.id == id } } }
        val before = shown()
        val organizer = openOrganizer(main.get())
        val list = organizer.requireViewById<ViewGroup>(R.id.list)
        // The row is looked up again on every call because the list may rebuild its children after
        // results arrive.
        val row = { waitForValue { (0 until list.childCount).map { list.getChildAt(it) as TextView }.firstOrNull { it.text == id } } }
        row().performClick() // its card reads its manifest
        row().performLongClick()
        // The neutral button of the row's long-click dialog starts the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val opened = waitForValue { shadowOf(organizer).nextStartedActivity }
        val editor = Robolectric.buildActivity(PhotoEditorActivity::class.java, opened).setup()
        waitFor { step(editor) is CropFragmentLite }
        done(step(editor)!!)
        waitFor { step(editor) is CropFragment }
        radius(step(editor)!!).progress = 80
        done(step(editor)!!)
        waitFor { editor.get().isFinishing }
        shadowOf(organizer).receiveResult(opened, shadowOf(editor.get()).resultCode, shadowOf(editor.get()).resultIntent)

        // chosen again on its card, the main screen loads it anew, with the new blur
        row().performClick()
        organizer.requireViewById<View>(R.id.select).performClick()
        // The organizer's selection result is handed to the main activity by hand, as with the
        // editor result above.
        shadowOf(main.get()).receiveResult(Intent(main.get(), LandscapeOrganizerActivity::class.java), Activity.RESULT_OK, shadowOf(organizer).resultIntent)
        // A new landscape object is required, so a cached one still showing the old blur does not
        // pass.
        val landscape = waitForValue { shown().takeIf { it !== before } }
        assertEquals(0.8f, landscape.info!!.manifest!!.defaultView.blurRadius, 0.001f)
    }
}
