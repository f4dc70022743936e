/*
 * Gson-mapped server entry for one installable application: its server version, download URL,
 * Android package name, and internal and display names; the JSON keys mix capitalization.
 */
package com.dorderix.mobileinstaller.common.entities.datatransfer

import com.google.gson.annotations.SerializedName

class MobileApplicationVersionInfo(
    @SerializedName("applicationName")
    val applicationName: String,
    @SerializedName("ApplicationVersion")
    val applicationVersion: String,
    @SerializedName("InstallationUrl")
    val installationUrl: String,
    @SerializedName("androidPackageName")
    val packageName: String,
    @SerializedName("displayName")
    val displayName: String
) {
}
