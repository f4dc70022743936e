/*
 * Shows a dialog that asks for a device ID and passes the entered text to IDeviceIdListener when
 * save is pressed. A non-empty error is shown above the prompt. dismiss is overridden so that the
 * dialog closes only after save has been pressed.
 */
package com.dorderix.mobileinstaller.common.views

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorderix.mobileinstaller.R

class DeviceIdDialog(context: Context, themeId: Int,
                     private val deviceIdListener: IDeviceIdListener,
                     private val error: String?
) : Dialog(context, themeId) {
    private var canDismiss = false

    interface IDeviceIdListener {
        fun onDeviceIdEntered(deviceId: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.dialog_enter_device_id, null)
        setContentView(view)
        // A null or empty error hides the error view with GONE, so it takes no space.
        if (error != null && error.isNotEmpty()) {
            view.findViewById<TextView>(R.id.error_text).setVisibility(View.VISIBLE)
            view.findViewById<TextView>(R.id.error_text).text = error
        } else {
            view.findViewById<TextView>(R.id.error_text).setVisibility(View.GONE)
        }

        view.findViewById<TextView>(R.id.device_id_prompt_text).text = context.getString(R.string.enter_device_id_format)
        view.findViewById<Button>(R.id.save_btn).setOnClickListener {
            // The raw input is passed as entered, which may be empty.
            deviceIdListener.onDeviceIdEntered(view.findViewById<EditText>(R.id.device_id_input).text.toString()
            )
            // The flag must be set before dismiss, or the override would ignore the call.
            canDismiss = true
            dismiss()
        }
    }

    override fun dismiss() {
        // Until save is pressed, any dismiss request is ignored and the dialog stays open.
        if (canDismiss) {
            super.dismiss()
        }
    }
}
