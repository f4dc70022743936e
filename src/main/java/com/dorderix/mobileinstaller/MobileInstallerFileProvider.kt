package com.dorderix.mobileinstaller

import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * Custom file provider class exclusive to the application.
 */
class MobileInstallerFileProvider : FileProvider() {

    companion object {
        private const val FILE_PROVIDER = "fileprovider"

        /**
         * Gets the URI to a file. If the Android version is recent. The content is secured with the
         * built-in file provider. If it's old, then the standard [Uri.fromFile] method is used
         * instead.
         */
        fun getUriForFile(file: File): Uri {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val appContext = MobileInstallerApplication.applicationInstance.applicationContext
                // Builds "<packageName>.fileprovider". FileProvider throws
                // IllegalArgumentException if no provider declares this authority or the file is
                // outside its configured paths.
                val authority = String.format(Locale.US, "%s.%s", appContext.packageName, FILE_PROVIDER)
                FileProvider.getUriForFile(appContext, authority, file)
            } else {
                Uri.fromFile(file)
            }
        }
    }
}
