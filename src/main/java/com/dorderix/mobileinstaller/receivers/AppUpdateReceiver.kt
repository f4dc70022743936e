package com.dorderix.mobileinstaller.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorderix.mobileinstaller.MobileInstallerApplication

/**
 * Handles returned broadcasts when a package was installed or removed or the application was updated.
 */
class AppUpdateReceiver : BroadcastReceiver() {

    /**
     * Handles incoming broadcast messages.
     *
     * @param context The [Context] in which the receiver is running.
     * @param intent The [Intent] being received.
     * */
    override fun onReceive(context: Context, intent: Intent) {
        // A null action matches none of the three actions, so nothing is written.
        if (intent.action.equals(Intent.ACTION_PACKAGE_ADDED) || intent.action.equals(Intent.ACTION_PACKAGE_REMOVED) ||
            intent.action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            val sharedPreferences = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE)
            val isInstallerAppDownloaded = sharedPreferences.getBoolean(
                MobileInstallerApplication.IS_INSTALLER_APP_DOWNLOADED,
                false
            )
            // The update flag and timestamp are recorded only after the installer app was
            // downloaded; otherwise preferences stay untouched.
            if (isInstallerAppDownloaded) {
                sharedPreferences.edit().apply {
                    putBoolean(MobileInstallerApplication.IS_APP_UPDATED, true)
                    putLong(
                        MobileInstallerApplication.APP_UPDATE_TIMESTAMP,
                        System.currentTimeMillis()
                    )
                    // commit() writes synchronously, so both values are stored before onReceive
                    // returns.
                    commit()
                }
            }
        }
    }
}
