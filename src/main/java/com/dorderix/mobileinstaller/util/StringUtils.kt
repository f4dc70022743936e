package com.dorderix.mobileinstaller.util

/**
 * This class contains basic utilities to work strings
 */
object StringUtils {

    /**
     * Constant string that represents an empty string.
     */
    const val STRING_EMPTY: String = ""
}
