package com.dorderix.mobileinstaller.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.R

/**
 * Contains constants and helpers for notifications.
 */
object NotificationHelper {

    /**
     * Channel ID for update notifications.
     * */
    const val UPDATE_NOTIFICATION_CHANNEL_ID = "update_available_id"

    /**
     * ID for the update notification fired while downloading updates.
     * */
    const val DOWNLOAD_UPDATE_ID = 1

    /**
     * Current Application Context.
     * */
    private val context = MobileInstallerApplication.getApplicationInstance()

    /**
     * Creates the update notification channel for devices with API 26 and higher. This method can be called even if
     * the notification channels have already been created.
     * */
    fun createUpdateNotificationChannel() {
        // Only run the code if we are on a device with API 26 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Strings are read on every call, so a later call picks up the current locale's name
            // and description.
            val name = context.getString(R.string.update_notification_channel_name)
            val description = context.getString(R.string.update_notification_channel_description)

            // IMPORTANCE_HIGH lets update notifications appear as heads-up alerts. The user can
            // change importance later, but the app cannot after the channel exists.
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(UPDATE_NOTIFICATION_CHANNEL_ID, name, importance)
            channel.description = description

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager: NotificationManager =
                MobileInstallerApplication.getApplicationInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creating a channel whose ID already exists adds no duplicate; only its name and
            // description are updated, so repeat calls are harmless.
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Cancel an already presently visible notification.
     *
     * @param id ID at which the notification was created.
     * */
    fun cancelNotification(id: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }
}
