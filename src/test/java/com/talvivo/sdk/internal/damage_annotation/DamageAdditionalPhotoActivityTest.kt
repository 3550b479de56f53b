/*
 * Robolectric tests that open DamageAdditionalPhotoActivity on a report held in ReportProvider and
 * drive it through its views. The file-level open grants the camera permission unless told not to,
 * stores the report, builds and sets up the activity, and keeps its controller in a shared field
 * for tests that step the lifecycle. Each test has its own damage with three slots, two required
 * and one overlay, as the only drop-in damage of one process. ExampleHostRun plays a host app end
 * to end and prints its results.
 */
package com.talvivo.sdk.internal.damage_annotation

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.talvivo.sdk.R
import com.talvivo.sdk.internal.ReportProvider
import com.talvivo.sdk.internal.models.Damage
import com.talvivo.sdk.internal.models.Process
import com.talvivo.sdk.internal.models.Report
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

private val app get() = RuntimeEnvironment.getApplication()
/**
 * Replaced on each open, so it always drives the activity opened last.
 */
private lateinit var controller: ActivityController<DamageAdditionalPhotoActivity>

private fun open(report: Report?, index: Int = 0, granted: Boolean = true, isInitial: Boolean = false) = run {
    if (granted) shadowOf(app).grantPermissions(CAMERA)
    ReportProvider.setReport(report)
    controller = Robolectric.buildActivity(DamageAdditionalPhotoActivity::class.java,
        DamageAdditionalPhotoActivity.getIntent(app, 0, 0, index, isInitial)).setup()
    controller.get()
}

/**
 * One process whose drop-in list holds only this damage; the drop-off list is empty.
 */
private fun dropin(damage: Damage) = Report(true, false, listOf(Process(listOf(damage), listOf())))

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class DamageAdditionalPhotoActivityTest {
    // JUnit makes a new test instance per test, so photos set in one test never leak into another.
    private val damage = Damage(3, 2, listOf("calque0.png"))

    private fun open(index: Int = 0, granted: Boolean = true) = open(dropin(damage), index, granted)

    // Throws if the activity has bound no camera to its preview.
    private val DamageAdditionalPhotoActivity.camera get() = layout.cameraPreview.camera!!

    // Advances the main looper's clock and runs posted tasks due by then, such as the focus fade
    // 1.5 seconds after autofocus.
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // A single event at (9, 9) with zero down and event times.
    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9f, 9f, 0))

    @Test
    fun opensInShootOrViewerMode() {
        val shoot = open()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shoot.requestedOrientation)
        // Index 0 of 3 slots, shown one-based.
        assertEquals("1/3", shoot.layout.tvIndexTotal.text.toString())
        assertTrue(shadowOf(shoot.camera).isPreviewing)
        val initial = Damage(3, 2)
        initial.setPicturePathAt(1, "b.jpg")
        damage.setPicturePathAt(1, "b.jpg")
        // Opened at index 1, where the drop-off damage already has a photo, so the viewer shows
        // it.
        with(open(Report(false, true, listOf(Process(listOf(initial), listOf(damage)))), 1).layout) {
            assertEquals(View.VISIBLE, imgResult.visibility)
            // A drop-off's initial photo is not offered for retake.
            assertEquals(View.GONE, containerRetake.visibility)
        }
    }

    @Test
    fun closesWithoutReport() = assertTrue(open(null).isFinishing)

    @Test
    fun refusedCameraClosesThroughTheDialog() {
        val activity = open(granted = false)
        assertEquals(4584, shadowOf(activity).lastRequestedPermission.requestCode)
        // An interrupted request gives empty results, read as a refusal.
        activity.onRequestPermissionsResult(4584, arrayOf(), IntArray(0))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rationaleShowsTheDialogAndRestartChecksAgain() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val activity = open(granted = false)
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(""))
        shadowOf(app).grantPermissions(CAMERA)
        // Restarting after the permission was granted makes the activity open the camera.
        controller.stop().restart()
        val camera = activity.camera
        controller.stop().restart()
        // A second restart keeps the same camera, which is still previewing.
        assertSame(camera, activity.camera)
        assertTrue(shadowOf(camera).isPreviewing)
    }

    @Test
    fun takesPhotosUntilNoneIsMissingThenReleasesTheCamera() {
        val activity = open()
        val cover = mutableListOf<Boolean?>()
        // observeForever records every value posted, in order.
        activity.viewModel.blackCoverVisibility.observeForever { cover += it }
        with(activity.layout) {
            butTakePhoto.performClick()
            // The cover was raised before the shutter and lowered in the picture callback, which
            // has run by the time performClick returns.
            assertEquals(listOf(true, false), cover)
            assertTrue(damage.getPicturePathAt(0)!!.endsWith(".jpg"))
            // Slot 0 is filled, so the next empty index is 1.
            assertEquals("2/3", tvIndexTotal.text.toString())
            // One photo of the two required: finishing is not yet offered.
            assertEquals(View.GONE, butFinish.visibility)
            butTakePhoto.performClick()
            assertEquals(View.VISIBLE, butFinish.visibility)
            // The third photo fills the last slot, no empty index remains, and the screen finishes
            // with RESULT_OK.
            butTakePhoto.performClick()
        }
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
        val camera = activity.camera
        // Destroying the activity releases its camera.
        controller.destroy()
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun retakesAViewedPhoto() {
        damage.setPicturePathAt(0, "a.jpg")
        with(open().layout) {
            assertEquals(View.VISIBLE, containerRetake.visibility)
            // With slot 0 filled the screen opens in the viewer, and retake returns it to shooting
            // the same index.
            containerRetake.performClick()
            butTakePhoto.performClick()
        }
        // The new photo is written to a fresh temp file, so its path differs.
        assertNotEquals("a.jpg", damage.getPicturePathAt(0))
    }

    @Test
    fun flashCyclesAutoOnOff() {
        val activity = open()
        val flash = activity.layout.butFlash
        for (icon in listOf(R.drawable.wprv_ic_flash_auto, R.drawable.wprv_ic_flash_on, R.drawable.wprv_ic_flash_off)) {
            assertEquals(icon, shadowOf(flash.drawable).createdFromResId)
            flash.performClick()
        }
        // Three clicks wrap the cycle back to auto.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, activity.camera.parameters.flashMode)
        // Robolectric's camera keeps the parameters of camera 0 for the next opens.
        shadowOf(activity.camera.parameters).setSupportedFlashModes()
        // No supported modes means no flash support, so the button is hidden.
        assertEquals(View.GONE, open().layout.butFlash.visibility)
    }

    @Test
    fun tapFocusesThenFadesOnceTheBarIsLeft() {
        val activity = open()
        with(activity.layout) {
            touch(cameraPreview, MotionEvent.ACTION_UP)
            assertNotNull(focusView.rect)
            touch(brightnessBar, MotionEvent.ACTION_DOWN)
            // Runs the autofocus callback, which shows the result and schedules the fade.
            shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera)
            // Three seconds pass the 1.5-second delay, so the rectangle is cleared.
            idle(3)
            assertNull(focusView.rect)
            // The bar stays visible while it is held, and hides only on release.
            assertEquals(View.VISIBLE, brightnessBarContainer.visibility)
            touch(brightnessBar, MotionEvent.ACTION_UP)
            assertEquals(View.INVISIBLE, brightnessBarContainer.visibility)
        }
    }

    @Test
    fun brightnessButtonsSetTheExposure() {
        val activity = open()
        val params = activity.camera.parameters
        with(activity.layout) {
            butBrightnessPlus.performClick()
            assertEquals(1, params.exposureCompensation)
            butBrightnessMinus.performClick()
            butBrightnessMinus.performClick()
        }
        assertEquals(-2, params.exposureCompensation)
    }

    @Test
    fun thumbnailsAndOverlayFollowTheIndex() = with(open().layout) {
        // Index 0 has an overlay (calque0.png), but index 1, shown after the photo, has none.
        assertEquals(View.VISIBLE, activityDamageAdditionnalCalqueImg.visibility)
        butTakePhoto.performClick()
        assertEquals(View.INVISIBLE, activityDamageAdditionnalCalqueImg.visibility)
        // At index 1 the thumbnails are slot 2, still empty and never loaded, and slot 0, just
        // taken, which Glide gets a target for.
        assertNull(imgOther1.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
        assertNotNull(imgOther2.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
    }

    @Test
    fun resultIsOkOnlyWithEnoughPhotos() {
        val few = open()
        // Going back with no photos gives RESULT_CANCELED.
        few.onBackPressed()
        assertEquals(RESULT_CANCELED, shadowOf(few).resultCode)
        damage.setPicturePathAt(0, "a.jpg")
        damage.setPicturePathAt(1, "b.jpg")
        // Two of three photos meet the minimum, so finishing gives RESULT_OK.
        val enough = open(2)
        enough.layout.butFinish.performClick()
        assertEquals(RESULT_OK, shadowOf(enough).resultCode)
    }

    // Replaces Camera.open with one that always throws, as when another app holds the camera.
    @Implements(Camera::class)
    class BrokenCamera {
        companion object {
            @JvmStatic
            @Implementation
            fun open(): Camera = throw RuntimeException("Camera in use")
        }
    }

    @Test
    @Config(shadows = [BrokenCamera::class])
    fun cameraErrorsReachTheUser() {
        open()
        // The exception raised in startPreview reaches the user as a toast with its message, as
        // ErrorDisplayer shows it.
        assertEquals("Camera in use", ShadowToast.getTextOfLatestToast())
    }
}

/** The start: plays the host app, shooting until the screen closes. `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun run() {
        // All three slots are required, so the screen finishes only when every one is filled.
        val damage = Damage(3, 3)
        val screen = open(dropin(damage), isInitial = true)
        // Each click fills the next empty slot, and the last one finishes the screen and ends the
        // loop.
        while (!screen.isFinishing) {
            println("label ${screen.layout.tvIndexTotal.text}: take photo")
            screen.layout.butTakePhoto.performClick()
        }
        for (i in 0..2) println("photo $i: ${damage.getPicturePathAt(i)}")
        println("result code ${shadowOf(screen).resultCode} (RESULT_OK is -1)")
    }
}
