/*
 * Keeps one rectangle and its stroke color; setFocusRect, setFocusResult and fade all go through
 * show, and fade clears the rectangle so onDraw draws nothing.
 */
package com.talvivo.sdk.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Draws the rectangle of a tap-to-focus: white while focusing, then green or red by its result. */
class FocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Readable from outside (the tests check it); null means nothing is drawn.
     */
    var rect: RectF? = null
        private set
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    fun setFocusRect(rect: RectF) = show(rect, Color.WHITE)

    fun setFocusResult(rect: RectF, success: Boolean) = show(rect, if (success) Color.GREEN else Color.RED)

    fun fade() = show(null, Color.WHITE)

    private fun show(rect: RectF?, color: Int) {
        this.rect = rect
        paint.color = color
        // invalidate schedules onDraw; without it the old rectangle would stay until something
        // else redraws.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        rect?.let { canvas.drawRect(it, paint) }
    }
}
