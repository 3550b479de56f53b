/*
 * Runs a landscape camera screen for taking the extra photos of one damage in a report process.
 * The intent extras pick an IProcessInfos from the report held by ReportProvider, and that object
 * is handed to DamageAdditionalPhotoViewModel. The view model's LiveData (state, current index,
 * photo paths, flash mode, finish flags, errors) drives the views, and button clicks call back
 * into the view model. Setup in start runs only once CAMERA permission is granted, whether it was
 * already granted, granted at the prompt, or granted on returning to the screen. Leaving through
 * finishNicely returns RESULT_OK or RESULT_CANCELED depending on whether enough pictures were
 * taken.
 */
package com.talvivo.sdk.internal.damage_annotation

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.RectF
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.view.animation.Animation
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.Rotate
import com.talvivo.sdk.R
import com.talvivo.sdk.databinding.WprvActivityDamageAdditionalPhotoBinding
import com.talvivo.sdk.internal.AlphaOutAnimation
import com.talvivo.sdk.internal.CameraPreviewSurface
import com.talvivo.sdk.internal.ErrorDisplayer
import com.talvivo.sdk.internal.FullScreenActivity
import com.talvivo.sdk.internal.GoToSettingsDialog
import com.talvivo.sdk.internal.ReportProvider
import com.talvivo.sdk.internal.models.IProcessInfos

/**
 * Must be opened with an intent from Factory.getIntent, because start reads PROCESS, DAMAGE and
 * DAMAGE_PHOTO and uses -1 for any missing extra.
 */
class DamageAdditionalPhotoActivity : FullScreenActivity() {
    companion object Factory {
        const val PROCESS = "PROCESS"
        const val DAMAGE = "DAMAGE"
        const val DAMAGE_PHOTO = "DAMAGE_PHOTO"
        const val IS_INITIAL = "IS_INITIAL"

        /**
         * Builds the intent opening the photo screen for the given damage picture.
         * @param isInitial treats the damage as a drop-in one
         */
        fun getIntent(
            ctx: Context,
            process: Int,
            damage: Int,
            photoIndex: Int,
            isInitial: Boolean
        ): Intent {
            val intent = Intent(ctx, DamageAdditionalPhotoActivity::class.java)
            intent.putExtra(IS_INITIAL, isInitial)
            intent.putExtra(PROCESS, process)
            intent.putExtra(DAMAGE, damage)
            intent.putExtra(DAMAGE_PHOTO,photoIndex)
            // Together with overridePendingTransition(0, 0) when closing, this makes the screen
            // open and close without a transition animation.
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_ANIMATION
            return intent
        }

        /**
         * Builds the intent opening the photo screen for the given damage picture.
         */
        fun getIntent(ctx: Context , process: Int , damage: Int, photoIndex: Int): Intent {
            // IS_INITIAL is left unset, so start reads it as false and the drop-in choice depends
            // only on the report's isDropin flag.
            val intent = Intent(ctx, DamageAdditionalPhotoActivity::class.java)
            intent.putExtra(PROCESS, process)
            intent.putExtra(DAMAGE, damage)
            intent.putExtra(DAMAGE_PHOTO , photoIndex)
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NO_ANIMATION
            return intent
        }

        /**
         * Step applied by the minus and plus brightness buttons, so a progress of 50 becomes 40 or
         * 60.
         */
        const val BRIGHTNESS_VALUE = 10
    }

    lateinit var layout: WprvActivityDamageAdditionalPhotoBinding
    lateinit var viewModel: DamageAdditionalPhotoViewModel
    lateinit var dialog: GoToSettingsDialog
    /**
     * Set when the fade timer fires while the user is holding the brightness bar, so the bar is
     * hidden on release instead of mid-drag.
     */
    private var mHideBrightnessOnStopTracking = false
    /**
     * True from the brightness bar's press event until its release event.
     */
    private var mIsTrackingTouch = false
    /**
     * Decided in start; selects the drop-in or drop-off damage list and is read again in viewer
     * mode.
     */
    private var mIsDropin = false

    // Flash modes: 0 = auto, 1 = on, 2 = off
    private val mFlashStateObserver = Observer<Pair<Int, Boolean>> { pair ->
        when (pair.first) {
            0 -> layout.butFlash.setImageResource(R.drawable.wprv_ic_flash_auto)
            1 -> layout.butFlash.setImageResource(R.drawable.wprv_ic_flash_on)
            2 -> layout.butFlash.setImageResource(R.drawable.wprv_ic_flash_off)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The orientation is locked to landscape before anything else is set up.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Without a report the screen closes before the layout and view model are created, which
        // leaves the lateinit viewModel unset.
        if (!ReportProvider.hasReport()) {
            finish()
            overridePendingTransition(0, 0)
            return
        }

        layout = DataBindingUtil.setContentView(
            this,
            R.layout.wprv_activity_damage_additional_photo
        )
        viewModel = ViewModelProviders.of(this).get(DamageAdditionalPhotoViewModel::class.java)
        // Closing this dialog in any way finishes the activity, so a refused camera permission
        // always ends the screen.
        dialog = GoToSettingsDialog(
            R.string.wprv_alert_camera_permissions_title,
            R.string.wprv_alert_camera_message, null
        ) { _, _ -> finish() }
        // Until the screen has started, permission is checked again in onRestart, so returning
        // from system settings with the camera allowed starts the screen.
        checkPermissionAndStart()
    }

    private fun checkPermissionAndStart() {
        when {
            // Granted permission goes straight to start, a case needing a rationale shows the
            // settings dialog, and otherwise the system prompt is shown, with its answer arriving
            // in onRequestPermissionsResult.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> start()
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            ) -> {
                // If showing the dialog throws, the screen closes instead of staying open with no
                // camera.
                try {
                    dialog.show(supportFragmentManager, "")
                } catch (e: Exception) {
                    finish()
                }
            }
            else -> ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                4584
            )
        }
    }


    private fun start() {
        val report = ReportProvider.getReport() ?: return
        // For example, a drop-off report opened with IS_INITIAL true reads the damage from the
        // drop-in list.
        mIsDropin = report.isDropin || intent.getBooleanExtra(IS_INITIAL, false)
        val damageInfos: IProcessInfos = if (mIsDropin) {
            report.getProcess(intent.getIntExtra(PROCESS, -1))
                .getDropinDamage(intent.getIntExtra(DAMAGE, -1))
        } else {
            report.getProcess(intent.getIntExtra(PROCESS, -1))
                .getDropoffDamage(intent.getIntExtra(DAMAGE, -1))
        }
        // The view model gets the chosen damage and the starting photo index, which is -1 when
        // DAMAGE_PHOTO was not passed.
        viewModel.init(this , damageInfos  , intent.getIntExtra(DAMAGE_PHOTO,-1))
        viewModel.startPreview(layout.cameraPreview)

        layout.butTakePhoto.setOnClickListener {
            viewModel.takePicture()
        }

        layout.butBack.setOnClickListener {
            finishNicely()
        }

        layout.butFlash.setOnClickListener {
            viewModel.switchFlash()
        }
        layout.butFlash.rotation = 0f
        // The flash visibility LiveData is observed only on devices with flash; otherwise the
        // button is removed from the layout.
        if (viewModel.isFlashSupported) {
            viewModel.flashButtonVisibility.observe(this) {
                layout.butFlash.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }
        } else {
            layout.butFlash.visibility = View.GONE
        }
        viewModel.flashMode.observe(this, mFlashStateObserver)
        layout.butFinish.setOnClickListener {
            finishNicely()
        }

        // The retake listener is attached only for a drop-in report, or for a drop-off report on a
        // damage that is not drop-in; setUIToViewerMode uses the same condition to show the retake
        // container.
        if (report.isDropin || (report.isDropoff && !mIsDropin)) {
            layout.containerRetake.setOnClickListener {
                viewModel.retake()
            }
        }

        viewModel.curIndex.observe(this) {
            // The index is zero-based, so index 0 with a maxPictureCount of 3 shows "1/3".
            layout.tvIndexTotal.text = "${it + 1}/${damageInfos.maxPictureCount}"
            updateCalque(it)
        }

        viewModel.finish.observe(this) {
            finishNicely()
        }

        viewModel.finishable.observe(this) {
            layout.butFinish.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel.exceptions.observe(this) {
            ErrorDisplayer.displayError(this, it)
        }

        viewModel.otherPhoto1.observe(this) {
            // A null path is ignored, so the thumbnail keeps its previous image.
            if (it == null) return@observe
            // Disk and memory caching are off, so each load reads the file again rather than a
            // cached copy.
            Glide.with(this)
                .load(it)
                .transform(CircleCrop())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(layout.imgOther1)
        }

        viewModel.otherPhoto2.observe(this) {
            if (it == null) return@observe
            Glide.with(this)
                .load(it)
                .transform(CircleCrop())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(layout.imgOther2)
        }

        viewModel.imageResultPath.observe(this) {
            Glide.with(this)
                .load(it)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(layout.imgResult)
        }

        // Any state other than SHOOT or VIEWER leaves the views as they are.
        viewModel.state.observe(this) {
            when (it) {
                DamageAdditionalPhotoViewModel.State.SHOOT -> setUIToShootMode()
                DamageAdditionalPhotoViewModel.State.VIEWER -> setUIToViewerMode()
                else -> {
                }
            }
        }

        viewModel.blackCoverVisibility.observe(this) {
            // A null value is ignored, so the cover keeps its current visibility.
            it ?: return@observe
            layout.blackCover.visibility = if (it) View.VISIBLE else View.GONE
        }

        initBrightness()
        // A touch on the preview shows the focus rectangle and the brightness bar. A failed focus
        // fades the bar out. The fade timer also fades it, unless the user is dragging it, in
        // which case hiding waits for the release.
        layout.cameraPreview.setListener(object : CameraPreviewSurface.CameraPreviewListener {
            override fun touchOnRect(touchOnRect: RectF) {
                layout.focusView.setFocusRect(touchOnRect)
                layout.brightnessBarContainer.visibility = View.VISIBLE
            }

            override fun focusResult(touchOnRect: RectF, success: Boolean) {
                layout.focusView.setFocusResult(touchOnRect, success)
                if (success) {
                    layout.brightnessBarContainer.visibility = View.VISIBLE
                } else {
                    // The bar is set INVISIBLE only when the fade animation ends, so it stays
                    // drawn while fading.
                    val animation = AlphaOutAnimation(true)
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            layout.brightnessBarContainer.visibility = View.INVISIBLE
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                    layout.brightnessBarContainer.startAnimation(animation)
                }
            }

            override fun timeToFade() {
                layout.focusView.fade()
                if (!mIsTrackingTouch) {
                    val animation = AlphaOutAnimation(true)
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}

                        override fun onAnimationEnd(animation: Animation?) {
                            layout.brightnessBarContainer.visibility = View.INVISIBLE
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                    layout.brightnessBarContainer.startAnimation(animation)
                } else {
                    // Hiding is deferred to the release listener set up in initBrightness.
                    mHideBrightnessOnStopTracking = true
                }
            }
        })
    }

    private fun initBrightness() {
        // Each progress change is sent to the view model as the new brightness.
        layout.brightnessBar.setOnProgressChangeListener { i ->
            viewModel.setBrightness(i)
        }
        layout.brightnessBar.setOnPressListener {
            mIsTrackingTouch = true
        }
        layout.brightnessBar.setOnReleaseListener {
            mIsTrackingTouch = false
            if (mHideBrightnessOnStopTracking) {
                layout.brightnessBarContainer.visibility = View.INVISIBLE
                mHideBrightnessOnStopTracking = false
            }
        }
        // The bar container stays hidden until the first touch on the preview.
        layout.brightnessBarContainer.visibility = View.INVISIBLE
        layout.butBrightnessMinus.setOnClickListener {
            layout.brightnessBar.progress = layout.brightnessBar.progress - BRIGHTNESS_VALUE
        }
        layout.butBrightnessPlus.setOnClickListener {
            layout.brightnessBar.progress = layout.brightnessBar.progress + BRIGHTNESS_VALUE
        }
        // The bar starts at the brightness the view model currently holds.
        layout.brightnessBar.progress = viewModel.getBrightness()
        layout.brightnessBar.visibility = View.VISIBLE
    }

    private fun setUIToViewerMode() {
        layout.butBack.visibility = View.VISIBLE
        layout.butFlash.visibility = View.INVISIBLE
        layout.otherImageContainer.visibility = View.GONE
        val report = ReportProvider.getReport() ?: return
        // By default the retake container is shown for a drop-in report, or for a drop-off report
        // whose damage is not drop-in.
        var isThisDamageAdditionalPhoto =
            report.isDropin || (report.isDropoff && !mIsDropin)
        // Outside drop-in mode, if the displayed result is the same file as the drop-in damage's
        // picture at the current index, the photo counts as not belonging to this damage and the
        // retake container is not made visible.
        if (!mIsDropin && viewModel.imageResultPath.value != null && viewModel.curIndex.value != null) {
            val damageInfos = report.getProcess(intent.getIntExtra(PROCESS, -1))
                .getDropinDamage(intent.getIntExtra(DAMAGE, -1))
            // curIndex.value was checked for null in the condition just above.
            val path = damageInfos.getPicturePathAt(viewModel.curIndex.value!!)
            if (path != null && path == viewModel.imageResultPath.value) {
                isThisDamageAdditionalPhoto = false
            }
        }

        if (isThisDamageAdditionalPhoto) {
            layout.containerRetake.visibility = View.VISIBLE
            layout.activityDamageAdditionnalCalqueImg.visibility = View.INVISIBLE
        } else {
            layout.activityDamageAdditionnalCalqueImg.visibility = View.INVISIBLE
        }
        layout.butTakePhoto.visibility = View.INVISIBLE
        layout.containerFinish.visibility = View.INVISIBLE
        layout.background.visibility = View.GONE
        layout.cameraPreview.visibility = View.GONE
        layout.imgResult.visibility = View.VISIBLE
    }

    private fun setUIToShootMode() {
        layout.butBack.visibility = View.GONE
        layout.otherImageContainer.visibility = View.VISIBLE
        layout.containerRetake.visibility = View.GONE
        layout.butTakePhoto.visibility = View.VISIBLE
        layout.containerFinish.visibility = View.VISIBLE
        layout.background.visibility = View.VISIBLE
        layout.cameraPreview.visibility = View.VISIBLE
        layout.imgResult.visibility = View.GONE
        // Flash visibility is restored from isFlashSupported, because viewer mode made the button
        // invisible.
        layout.butFlash.visibility = if (viewModel.isFlashSupported) View.VISIBLE else View.GONE
    }

    /**
     * An empty path from the view model hides the overlay image; otherwise it is loaded fresh with
     * caching off and a zero-degree Rotate.
     */
    private fun updateCalque(index: Int) {
        val calquePath = viewModel.getCalquePath(index)
        if (calquePath != "") {
            layout.activityDamageAdditionnalCalqueImg.visibility = View.VISIBLE
            Glide.with(this)
                .load(calquePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .transform(Rotate(0))
                .into(layout.activityDamageAdditionnalCalqueImg)
        } else {
            layout.activityDamageAdditionnalCalqueImg.visibility =
                View.INVISIBLE
        }
    }

    private fun finishNicely() {
        // The back button, the finish button, the system back press and the view model's finish
        // event all end here, so the caller always receives a result code.
        if (viewModel.hasEnoughPicture()) {
            setResult(Activity.RESULT_OK)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        finishNicely()
    }

    override fun onDestroy() {
        // The view model is not set when the activity finished early for lack of a report
        if (::viewModel.isInitialized) {
            viewModel.stopPreview()
        }

        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        // The state observer is registered only in start, so having no observers means setup has
        // not run yet and permission is checked again.
        if (!viewModel.state.hasObservers()) checkPermissionAndStart()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code must match the one passed to requestPermissions; an empty grantResults
        // array, as when the request is interrupted, also leads to the settings dialog.
        if (requestCode == 4584
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start()
        } else {
            dialog.show(supportFragmentManager, "")
        }
    }
}
