/*
 * Holds the process-wide state for the installer. The constructor stores the instance in the
 * companion so that static helpers such as `getSharedPreferences` can reach a context, which means
 * none of them may run before the `Application` object exists. `onCreate` registers for process
 * lifecycle events, whose `ON_START` and `ON_STOP` callbacks flip `inForeground`, and
 * `bringToFront` reads that flag. Web calls share one lazily built `Retrofit` instance, and the
 * remaining methods read the app label and version from the package manager.
 */
package com.dorderix.mobileinstaller

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorderix.mobile.logging.ILog
import com.dorderix.mobile.logging.LogManager
import com.dorderix.mobileinstaller.util.FileReaderHelper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Extension of the base Android [Application] class.
 */
class MobileInstallerApplication : Application(), LifecycleObserver {

    companion object {
        const val APP_PREFERENCES_NAME = "APP_PREFS"

        const val CUSTOMER_KEY_PREF = "CUSTOMER_KEY"
        const val CUSTOMER_ID_PREF = "CUSTOMER_ID"
        const val DEVICE_ID_PREF = "DEVICE_ID"

        const val INVALID_CUSTOMER_ID = 0L
        const val SWITCH_CUSTOMER_ID = "55555"
        const val SWITCH_VALID_CUSTOMER_ID = 5555L
        const val SWITCH_DEVICE_ID = "SWITCH_CLIENT"

        const val IS_INSTALLER_APP_DOWNLOADED = "IS_INSTALLER_APP_DOWNLOADED"
        const val IS_APP_UPDATED = "IS_APP_UPDATED"
        const val CUSTOMER_IS_SWITCH = "CUSTOMER_IS_OT1"
        const val IS_DOWNLOAD_OVER_METERED_ALLOWED = "IS_DOWNLOAD_OVER_METERED_ALLOWED"

        const val ISSUE_REPORT_EMAIL_ADDRESSES_PREF = "ISSUE_REPORT_EMAIL_ADDRESSES"
        const val APP_UPDATE_TIMESTAMP = "APP_UPDATE_TIMESTAMP"
        const val APP_UPDATE_TIMEOUT: Long = 180000 // Three minutes

        const val HTTP_CLIENT_ERROR_RANGE_START = 400
        const val HTTP_CLIENT_ERROR_RANGE_END = 499

        const val ONE_KB = 1024
        private const val MAX_LOG_FILE_MB_SIZE = 4
        /**
         * The value is computed in `Long` from the first factor onward: 4 * 1024 * 1024 =
         * 4,194,304 bytes.
         */
        const val MAX_LOG_FILE_SIZE: Long = (MAX_LOG_FILE_MB_SIZE.toLong()
                * ONE_KB // KBs
                * ONE_KB) // Bytes
        const val MAX_LOG_FILE_COUNT = 4
        const val LOG_FILE_NAME = "Installer"

        const val AMGC_SSID_PREFIX = "OT_BB"
        const val AMGC_IP_MIN = -1062720768
        const val AMGC_IP_MAX = -1062720513

        /**
         * @return a [SharedPreferences] object that allows clients to get and set ID values.
         */
        fun getSharedPreferences(mode: Int): SharedPreferences {
            // The `mode` argument is passed straight through. All callers share the one
            // `APP_PREFS` file, read through the stored instance.
            return applicationInstance.getSharedPreferences(APP_PREFERENCES_NAME, mode)
        }

        /**
         * Renaming the JVM getter avoids a clash with the explicit `getApplicationInstance()`
         * below. Without it, both would compile to the same JVM signature.
         */
        @get:JvmName("applicationInstance")
        lateinit var applicationInstance: MobileInstallerApplication
            /**
             * Only the `init` block assigns it. Reading it before the `Application` is constructed
             * throws `UninitializedPropertyAccessException`.
             */
            private set

        fun getApplicationInstance(): MobileInstallerApplication = applicationInstance

        /**
         * Created once, when the companion is first initialized, and shared by every instance
         * method.
         */
        val mLogger: ILog = LogManager.getLogger("MobileInstallerApplication")
    }

    init {
        // Runs during construction, before `onCreate`, so everything from `onCreate` onward can
        // use `applicationInstance`.
        applicationInstance = this
    }

    /**
     * [Retrofit] instance for making web calls.
     */
    val retrofit: Retrofit by lazy {
        // Built on first access. The base URL comes from the `installerServiceUrl` property, with
        // a fixed default used when the lookup yields null. Retrofit rejects a base URL that lacks
        // a trailing slash, so `build()` throws if the configured value has none.
        Retrofit.Builder()
            .baseUrl(FileReaderHelper.getValue("installerServiceUrl", FileReaderHelper.properties)
                ?: "https://installer-service.example/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Flag that lets us know if the application is in the foreground or background.
     */
    var inForeground: Boolean = true

    override fun onCreate() {
        super.onCreate()

        // Observe app lifecycle events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Event that triggers when the app moves to the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        inForeground = false
    }

    /**
     * Event that triggers when the app moves to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        inForeground = true
    }

    /**
     * Brings this app to the front monitor.
     */
    fun bringToFront() {
        // Relaunches only when the process is backgrounded. A foreground app is left alone, so its
        // current screen is not disturbed.
        if (!inForeground) {
            startActivity(packageManager.getLaunchIntentForPackage(packageName))
        }
    }

    // region Application Properties

    /**
     * Friendly app name used for display purposes.
     */
    fun getAppName(): String {
        val resId = applicationInstance.applicationInfo.labelRes
        // `labelRes` is 0 when the label is not a resource, so the literal label is used.
        // Otherwise the resource is resolved in the current locale.
        return if (resId == 0)
            applicationInstance.applicationInfo.nonLocalizedLabel.toString()
        else
            applicationInstance.getString(resId)
    }

    /**
     * Installer software version string.
     */
    fun getSoftwareVersion(): String {
        return try {
            val pInfo: PackageInfo = applicationInstance.packageManager.getPackageInfo(
                applicationInstance.packageName,
                0
            )
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            mLogger.error("error reading software version", e)
            "9.9.9.9"
        }
    }

    // endregion
}
