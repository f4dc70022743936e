package com.dorderix.mobileinstaller.host

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.util.FileReaderHelper
import java.io.File
import java.util.Properties
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * What the host does for the app beside starting it: the settings file, the user's typing, and
 * time passing.
 */
object AppHost {
    /**
     * Writes the app's settings file, mobileinstaller.properties, in the folder where the app
     * resolved it on first use (a device keeps one such folder; the host gives each run its own).
     */
    fun writeSettings(settings: Map<String, String>) {
        val folder = FileReaderHelper::class.java.getDeclaredField("FILE_PATH")
            .apply { isAccessible = true }.get(FileReaderHelper) as File
        folder.mkdirs()
        val properties = Properties().apply { putAll(settings) }
        File(folder, "mobileinstaller.properties").writer().use { properties.store(it, null) }
    }

    /** Types the ID into the showing device-ID dialog and presses Save, as a user does. */
    fun enterDeviceId(deviceId: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.device_id_input).setText(deviceId)
        dialog.findViewById<Button>(R.id.save_btn).performClick()
    }

    /**
     * Lets the main looper run until condition holds, for at most timeoutMillis.
     *
     * @return whether the condition held
     */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
