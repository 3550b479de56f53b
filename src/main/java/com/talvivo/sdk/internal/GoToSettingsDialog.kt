/*
 * An AlertDialog fragment with two buttons: the positive one opens this package's app-details page
 * in the system settings, then runs onSettings if given; the negative one runs onClose.
 */
package com.talvivo.sdk.internal

import android.app.AlertDialog
import android.content.DialogInterface.OnClickListener
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import com.talvivo.sdk.R

/** Asks for a missing permission: one button opens this app's system settings, then calls [onSettings]. */
class GoToSettingsDialog(
    private val title: Int,
    private val message: Int,
    private val onSettings: OnClickListener?,
    private val onClose: OnClickListener
) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.wprv_settings) { dialog, which ->
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().packageName, null)))
            // Runs after the settings activity is started, so the callback sees the user already
            // sent away.
            onSettings?.onClick(dialog, which)
        }
        .setNegativeButton(R.string.wprv_close, onClose)
        .create()
}
