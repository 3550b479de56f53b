/*
 * Drives the photo screen of one damage. init binds the damage and a start index, and each index
 * shows its existing photo (VIEWER) or the camera (SHOOT). startPreview opens a fresh camera after
 * releasing any previous one, and flash and brightness live in fields so each new camera gets them
 * again. takePicture writes the JPEG to app storage, stores its path in the damage and moves to
 * the next empty index, or posts finish when none is left. The screen learns everything through
 * the LiveData fields.
 */
package com.talvivo.sdk.internal.damage_annotation

import android.content.Context
import android.hardware.Camera
import android.util.Pair
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talvivo.sdk.internal.CameraPreviewSurface
import com.talvivo.sdk.internal.models.IProcessInfos
import java.io.File
import java.io.IOException

@Suppress("DEPRECATION")
class DamageAdditionalPhotoViewModel : ViewModel() {
    enum class State { SHOOT, VIEWER }

    val state = MutableLiveData<State>()
    val curIndex = MutableLiveData<Int>()
    val finish = MutableLiveData<Unit>()
    val finishable = MutableLiveData<Boolean>()
    val exceptions = MutableLiveData<Exception>()
    val otherPhoto1 = MutableLiveData<String?>()
    val otherPhoto2 = MutableLiveData<String?>()
    val imageResultPath = MutableLiveData<String?>()
    val blackCoverVisibility = MutableLiveData<Boolean?>()
    /** Flash mode (0 auto, 1 on, 2 off), and whether the camera has a flash. */
    val flashMode = MutableLiveData<Pair<Int, Boolean>>()
    val flashButtonVisibility = MutableLiveData<Boolean>()
    var isFlashSupported = false
        private set

    /**
     * Reading it before init throws; hasEnoughPicture checks isInitialized first.
     */
    private lateinit var damage: IProcessInfos
    private lateinit var picturesDir: File
    private var camera: Camera? = null
    private var flash = 0
    private var brightness = 50

    fun init(context: Context, damage: IProcessInfos, photoIndex: Int) {
        this.damage = damage
        picturesDir = context.filesDir
        showIndex(photoIndex)
    }

    private fun showIndex(index: Int) {
        val path = damage.getPicturePathAt(index)
        imageResultPath.value = path
        // Thumbnails wrap around: with 3 slots and index 2, the others are indices 0 and 1.
        otherPhoto1.value = damage.getPicturePathAt((index + 1) % damage.maxPictureCount)
        otherPhoto2.value = damage.getPicturePathAt((index + 2) % damage.maxPictureCount)
        finishable.value = hasEnoughPicture()
        curIndex.value = index
        setState(if (path == null) State.SHOOT else State.VIEWER)
    }

    private fun setState(state: State) {
        flashButtonVisibility.value = state == State.SHOOT
        this.state.value = state
    }

    fun startPreview(surface: CameraPreviewSurface) {
        stopPreview()
        try {
            val camera = Camera.open()
            this.camera = camera
            // Flash counts as supported only if the camera lists FLASH_MODE_ON; a null list means
            // no flash.
            isFlashSupported = camera.parameters.supportedFlashModes?.contains(FLASH_MODES[1]) == true
            surface.camera = camera
            // Runs after camera is stored, since both setters only remember the value while no
            // camera is set.
            setFlash(flash)
            setBrightness(brightness)
        } catch (e: RuntimeException) {
            exceptions.value = e
        }
    }

    fun stopPreview() {
        camera?.release()
        camera = null
    }

    fun takePicture() {
        val camera = camera ?: return
        // curIndex is set by init, so this needs init to have run.
        val index = curIndex.value!!
        blackCoverVisibility.value = true
        // index is captured before the callback because showIndex changes curIndex inside it.
        camera.takePicture(null, null) { data, _ ->
            try {
                val file = File.createTempFile("damage", ".jpg", picturesDir)
                file.writeBytes(data)
                damage.setPicturePathAt(index, file.absolutePath)
            } catch (e: IOException) {
                exceptions.value = e
            }
            blackCoverVisibility.value = false
            // The preview stops once a picture is taken, so it is restarted here.
            camera.startPreview()
            // The next index without a photo; this one comes last.
            val next = (1..damage.maxPictureCount).map { (index + it) % damage.maxPictureCount }
                .firstOrNull { damage.getPicturePathAt(it) == null }
            // Example: 3 slots, index 1 just filled, slot 2 full, slot 0 empty: candidates 2, 0, 1
            // give 0. If the write failed, slot 1 stays empty and comes last.
            if (next == null) finish.value = Unit else showIndex(next)
        }
    }

    fun retake() {
        setState(State.SHOOT)
        // Emitted again so that the screen shows the overlay of the index again.
        curIndex.value = curIndex.value
    }

    /**
     * Cycles 0, 1, 2, 0: auto, on, off, auto.
     */
    fun switchFlash() = setFlash((flash + 1) % FLASH_MODES.size)

    private fun setFlash(mode: Int) {
        flash = mode
        val camera = camera ?: return
        // The mode is posted even without flash support, with the flag false, so the screen can
        // hide the button.
        if (isFlashSupported) camera.parameters = camera.parameters.apply { flashMode = FLASH_MODES[mode] }
        flashMode.value = Pair(mode, isFlashSupported)
    }

    /** Maps the bar's progress, 0 to 100, onto the camera's exposure compensation range. */
    fun setBrightness(progress: Int) {
        brightness = progress
        val camera = camera ?: return
        camera.parameters = camera.parameters.apply {
            // Integer arithmetic, for example range -3..3 at progress 50 gives -3 + 6 * 50 / 100 =
            // 0, and progress 0 gives -3.
            exposureCompensation = minExposureCompensation + (maxExposureCompensation - minExposureCompensation) * progress / 100
        }
    }

    fun getBrightness() = brightness

    /**
     * An empty string stands for a slot without an overlay.
     */
    fun getCalquePath(index: Int) = damage.getCalquePathAt(index) ?: ""

    // False before init, as when the screen is left while the camera permission is asked.
    fun hasEnoughPicture() = ::damage.isInitialized &&
        (0 until damage.maxPictureCount).count { damage.getPicturePathAt(it) != null } >= damage.minPictureCount

    companion object {
        /**
         * The order is the flash mode index (0 auto, 1 on, 2 off), and entry 1 is the one probed
         * for flash support.
         */
        val FLASH_MODES = arrayOf(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_OFF)
    }
}
