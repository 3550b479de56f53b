// Stands in for the class that data binding generates from wprv_activity_damage_additional_photo.
package com.talvivo.sdk.databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talvivo.sdk.R
import com.talvivo.sdk.internal.BrightnessBar
import com.talvivo.sdk.internal.CameraPreviewSurface
import com.talvivo.sdk.internal.FocusView

/**
 * Built only through bind: the constructor looks up every view at once, in declaration order, so a
 * layout lacking any of these ids fails while binding rather than on first use.
 */
class WprvActivityDamageAdditionalPhotoBinding private constructor(val root: View) {
    /**
     * findViewById gives null for an id absent under root, and the !! then throws a
     * NullPointerException.
     */
    private fun <T : View> find(id: Int): T = root.findViewById(id)!!

    val activityDamageAdditionnalCalqueImg: ImageView = find(R.id.activity_damage_additionnal_calque_img)
    val background: View = find(R.id.background)
    val blackCover: View = find(R.id.black_cover)
    /**
     * The generic find is unchecked, so a view whose class differs from the declared type (a plain
     * SeekBar here, say) throws ClassCastException when the field is assigned.
     */
    val brightnessBar: BrightnessBar = find(R.id.brightness_bar)
    val brightnessBarContainer: LinearLayout = find(R.id.brightness_bar_container)
    val butBack: Button = find(R.id.but_back)
    val butBrightnessMinus: Button = find(R.id.but_brightness_minus)
    val butBrightnessPlus: Button = find(R.id.but_brightness_plus)
    val butFinish: Button = find(R.id.but_finish)
    val butFlash: ImageView = find(R.id.but_flash)
    val butTakePhoto: Button = find(R.id.but_take_photo)
    val cameraPreview: CameraPreviewSurface = find(R.id.camera_preview)
    val containerFinish: FrameLayout = find(R.id.container_finish)
    val containerRetake: FrameLayout = find(R.id.container_retake)
    val focusView: FocusView = find(R.id.focus_view)
    val imgOther1: ImageView = find(R.id.img_other1)
    val imgOther2: ImageView = find(R.id.img_other2)
    val imgResult: ImageView = find(R.id.img_result)
    val otherImageContainer: LinearLayout = find(R.id.other_image_container)
    val tvIndexTotal: TextView = find(R.id.tv_index_total)

    companion object {
        // @JvmStatic gives the class a static bind(View); DataBindingUtil's stub calls it by
        // reflection with a null receiver, which works only on a static method.
        @JvmStatic
        fun bind(view: View) = WprvActivityDamageAdditionalPhotoBinding(view)
    }
}
