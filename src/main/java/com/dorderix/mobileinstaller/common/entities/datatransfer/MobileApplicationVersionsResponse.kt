/*
 * Gson-mapped server reply listing licensed application versions and not-licensed applications,
 * plus a flag saying whether the installer may download only over Wi-Fi.
 */
package com.dorderix.mobileinstaller.common.entities.datatransfer

import com.google.gson.annotations.SerializedName

class MobileApplicationVersionsResponse(
        @SerializedName("applicationVersions")
        val applicationVersions: MutableList<MobileApplicationVersionInfo>,
        @SerializedName("installerWifiOnly")
        val downloadsAllowedOnWifiOnly: Boolean,
        @SerializedName("notLicensed")
        val notLicensedApps: MutableList<MobileApplicationNotLicensed>
) {
}
