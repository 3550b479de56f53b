package com.talvivo.sdk.internal

import android.view.animation.AlphaAnimation

/** Fades a view out, slowly or quickly; the view is opaque again once it ends. */
class AlphaOutAnimation(slow: Boolean) : AlphaAnimation(1f, 0f) {
    init {
        duration = if (slow) 1000 else 300
    }
}
