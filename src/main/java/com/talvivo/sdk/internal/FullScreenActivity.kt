package com.talvivo.sdk.internal

import android.view.View
import androidx.fragment.app.FragmentActivity

/** Base of the SDK's screens: hides the status and navigation bars while the screen is shown. */
open class FullScreenActivity : FragmentActivity() {
    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
