package com.dorderix.mobileinstaller.common.entities

/**
 * For version comparisons.
 */
object Version {
    private const val VERSION_SEPARATOR = "."
    private const val PREFIX_SEPARATOR = "_"

    /**
     * Compares two version strings.
     *
     * @return negative if [version1] is older than [version2]; zero if equal; positive if
     * [version1] is newer than [version2].
     */
    fun compare(version1: String, version2: String): Int {
        // Both '.' and '_' split segments, e.g. "1.2_3" becomes [1, 2, 3].
        val vals1 = version1.split(VERSION_SEPARATOR, PREFIX_SEPARATOR)
        val vals2 = version2.split(VERSION_SEPARATOR, PREFIX_SEPARATOR)

        // Pick a largest to set number of segments.
        val maxLength = Math.max(vals1.size, vals2.size)

        for (i in 0 until maxLength) {
            // A missing segment counts as "0", so "1.2" equals "1.2.0".
            val prefix1 = if (vals1.size > i) vals1[i] else "0"
            val prefix2 = if (vals2.size > i) vals2[i] else "0"

            var value1: Int
            var value2: Int
            try {
                // If either segment is not an Int, that pair is compared as case-insensitive
                // strings. For example, "10" vs "9a" is negative, because '1' sorts before '9'.
                // Equal strings move on to the next segment.
                value1 = Integer.parseInt(prefix1)
            } catch (e: Exception) {
                // Could not process, do a string comparison.
                val compare = prefix1.compareTo(prefix2, ignoreCase = true)
                if (compare != 0) {
                    return compare
                } else {
                    continue
                }
            }

            try {
                value2 = Integer.parseInt(prefix2)
            } catch (e: Exception) {
                // Could not process, do a string comparison.
                val compare = prefix1.compareTo(prefix2, ignoreCase = true)
                if (compare != 0) {
                    return compare
                } else {
                    continue
                }
            }

            // Numeric pairs compare by value, so "10" > "9" and "01" equals "1".
            val compare = compareValues(value1, value2)
            if (compare != 0) {
                return compare
            }
        }

        return 0
    }
}
