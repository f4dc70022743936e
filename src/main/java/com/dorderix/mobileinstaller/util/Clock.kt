package com.dorderix.mobileinstaller.util

import java.util.Date

/**
 * Provides access to timestamps.
 */
object Clock {

    /**
     * Provides the current date and time.
     *
     * @return The current date and time.
     * */
    fun currentGMT(): Date = Date()
}
