package com.dorderix.mobileinstaller.util

import com.dorderix.mobileinstaller.common.entities.NetworkDownloadAllowedType

/**
 * Provides network utility methods for various network checks.
 */
object NetworkHelper {

    /**
     * Access the network download preference which governs how downloads are allowed on this device.
     *
     * @return The [NetworkDownloadAllowedType] for this device, always [NetworkDownloadAllowedType.Allowed].
     */
    val networkIsAllowedForDownloads: NetworkDownloadAllowedType
        get() {
            // Always Allowed; no network state is checked, so callers never receive a restricted
            // type.
            return NetworkDownloadAllowedType.Allowed
        }
}
