/*
 * Shows a camera's preview on this SurfaceView and turns taps into focus requests. Assigning
 * camera starts the preview at once, and surfaceCreated attaches the display once the surface is
 * valid. On a tap's lift it builds a 160-pixel square around the finger, reports it, sets it as
 * the focus area where the camera accepts areas, and runs autofocus. The listener then hears the
 * result and, 1.5 seconds later, a cue to fade.
 */
package com.talvivo.sdk.internal

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

/** Shows the preview of the camera handed in, and focuses it where the user taps. */
@Suppress("DEPRECATION")
class CameraPreviewSurface(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs),
    SurfaceHolder.Callback {
    interface CameraPreviewListener {
        fun touchOnRect(touchOnRect: RectF)
        fun focusResult(touchOnRect: RectF, success: Boolean)
        fun timeToFade()
    }

    private var listener: CameraPreviewListener? = null
    var camera: Camera? = null
        set(value) {
            field = value
            showPreview()
        }

    init {
        holder.addCallback(this)
    }

    fun setListener(listener: CameraPreviewListener) {
        this.listener = listener
    }

    // The preview starts at once, and reaches the screen once the surface exists.
    private fun showPreview() {
        val camera = camera ?: return
        if (holder.surface?.isValid == true) camera.setPreviewDisplay(holder)
        camera.startPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) = showPreview()

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a camera the touch is not consumed and passes on.
        val camera = camera ?: return false
        // Returning true for the down event keeps the rest of the gesture, up included, coming to
        // this view.
        if (event.action != MotionEvent.ACTION_UP) return true
        val rect = RectF(event.x - 80, event.y - 80, event.x + 80, event.y + 80)
        listener?.touchOnRect(rect)
        val params = camera.parameters
        if (params.maxNumFocusAreas > 0) {
            // Camera areas run from -1000 to 1000 across the preview.
            fun area(value: Float, size: Int) = (value * 2000 / size - 1000).toInt().coerceIn(-1000, 1000)
            params.focusAreas = listOf(Camera.Area(Rect(area(rect.left, width), area(rect.top, height),
                area(rect.right, width), area(rect.bottom, height)), 1000))
            camera.parameters = params
        }
        // Cancels a focus still running so that each tap starts a fresh one.
        camera.cancelAutoFocus()
        camera.autoFocus { success, _ ->
            listener?.focusResult(rect, success)
            postDelayed({ listener?.timeToFade() }, 1500)
        }
        return true
    }
}
