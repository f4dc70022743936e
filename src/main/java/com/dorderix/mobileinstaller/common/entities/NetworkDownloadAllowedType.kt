package com.dorderix.mobileinstaller.common.entities

/**
 * Enum that signifies whether a file can be downloaded on a metered connection.
 */
enum class NetworkDownloadAllowedType { Allowed, DisallowedMetered, DisallowedAmgc }
