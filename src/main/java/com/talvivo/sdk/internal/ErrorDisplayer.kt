/*
 * Shows an error as a long toast, using toString when it has no message.
 */
package com.talvivo.sdk.internal

import android.app.Activity
import android.widget.Toast

object ErrorDisplayer {
    fun displayError(activity: Activity, error: Throwable) {
        Toast.makeText(activity, error.message ?: error.toString(), Toast.LENGTH_LONG).show()
    }
}
