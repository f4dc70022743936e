package com.dorderix.mobileinstaller.util

import android.text.TextUtils
import com.dorderix.mobileinstaller.MobileInstallerApplication
import java.io.File
import java.io.FileReader
import java.util.Properties

/**
 * The FileReaderHelper class is used to access values from the mobileinstaller.properties file.
 */
object FileReaderHelper {

    /**
     * Resolved once, when this object is first used.
     */
    private val FILE_PATH = MobileInstallerApplication.getApplicationInstance().getExternalFilesDir(null)

    /**
     * The Java Properties object for the mobileinstaller.properties file. The file is created if it does not exist.
     * @return [Properties]
     */
    val properties: Properties
        get() {
            // Each read loads a fresh Properties from disk, so changes to one returned instance
            // are not seen by later reads.
            val properties = Properties()
            val absFilePath = File(FILE_PATH, PROPERTIES_FILE)
            if (absFilePath.exists()) {
                FileReader(absFilePath).use { properties.load(it) }
            } else {
                // When the file is missing, an empty file is created and an empty Properties is
                // returned, so every lookup yields null.
                absFilePath.createNewFile()
            }
            return properties
        }

    private const val PROPERTIES_FILE = "mobileinstaller.properties"

    /**
     * Returns the value from the given properties if it exists.
     *
     * @param key The *[String]* representing the key in the properties file.
     * @param properties The [Properties] to read the value from.
     * @return *[String]* containing the value for the provided key, or **null** if the key is empty or cannot be found.
     */
    fun getValue(key: String, properties: Properties): String? {
        // An empty key returns null without consulting the properties.
        return if (TextUtils.isEmpty(key)) null else properties.getProperty(key)
    }
}
