/*
 * Splits SeekBar's one change listener into three lambdas: the bar listens to itself and forwards
 * progress, touch start and touch stop to whichever lambda was set last, each doing nothing until
 * set.
 */
package com.talvivo.sdk.internal

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/** A 0..100 bar whose progress, press and release go to plain listeners. */
class BrightnessBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs), SeekBar.OnSeekBarChangeListener {
    private var onProgressChange: (Int) -> Unit = {}
    private var onPress = {}
    private var onRelease = {}

    init {
        // Calling setOnSeekBarChangeListener from outside would replace this and silence all three
        // lambdas.
        setOnSeekBarChangeListener(this)
    }

    fun setOnProgressChangeListener(listener: (Int) -> Unit) {
        onProgressChange = listener
    }

    fun setOnPressListener(listener: () -> Unit) {
        onPress = listener
    }

    fun setOnReleaseListener(listener: () -> Unit) {
        onRelease = listener
    }

    /**
     * fromUser is ignored, so progress set from code reaches the listener too.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onProgressChange(progress)

    override fun onStartTrackingTouch(seekBar: SeekBar) = onPress()

    override fun onStopTrackingTouch(seekBar: SeekBar) = onRelease()
}
