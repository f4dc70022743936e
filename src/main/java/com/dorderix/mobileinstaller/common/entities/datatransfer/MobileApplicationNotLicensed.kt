/*
 * Gson-mapped server entry for an application this device is not licensed for, identified by its
 * Android package name, with internal and display names.
 */
package com.dorderix.mobileinstaller.common.entities.datatransfer

import com.google.gson.annotations.SerializedName

class MobileApplicationNotLicensed(@SerializedName("androidPackageName")
                                   val packageName: String,
                                   @SerializedName("applicationName")
                                   val applicationName: String,
                                   @SerializedName("displayName")
                                   val displayName: String) {
}
