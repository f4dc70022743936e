package com.dorderix.mobileinstaller.common.entities

import android.graphics.drawable.Drawable
import android.net.Uri

/**
 * Installer app data.
 */
data class AppInfo(
    val name: String,
    val installedVersion: String?,
    val serverVersion: String,
    var action: Action,
    var status: Status,
    val installationUrl: String,
    val packageName: String,
    var installationUri: Uri? = null,
    val icon: Drawable?
) {
    enum class Action {
        None, // A clean slate value.
        Update, // The app update is really a new app install as far as the user is concerned.
        Install, // The app is not installed.
        ReInstall, // The app is already installed but is the wrong version.
        NotLicensed // The user is not licensed for the app.
    }

    enum class Status {
        None, // A clean slate value.
        Pending, // The app is waiting to be downloaded and processed.
        Downloading, // The app download is in progress.
        Installing, // The app install is in progress.
        Uninstalling, // An older version of the app is being uninstalled.
        Uninstalled, // The older version of the app is uninstalled.
        Succeeded, // The download and install was successful.
        DownloadFailed, // The download attempt failed.
        InstallFailedOrCanceled, // The previous install attempt failed or was canceled.
        UninstallFailedOrCanceled // The previous uninstall attempt failed or was canceled.
    }

    /**
     * Declared in the body, so it is left out of equals, hashCode, toString and copy; copy()
     * resets it to 0.
     */
    var progressPct: Int = 0
}
