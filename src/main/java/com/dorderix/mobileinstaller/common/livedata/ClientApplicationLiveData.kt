/*
 * Holds the list of client applications for this device and publishes copies of it to observers.
 * load asks the server through Retrofit for version and licensing data and saves the
 * metered-download preference. On an IO coroutine it then compares that data with the packages
 * installed on the device, using the companion's evaluateApplicationInstallationState. The results
 * live in appsByPackageName, keyed by package name. updateStatus, updateProgress,
 * removeUninstalled and refreshList each edit one entry under the same object lock that the reload
 * uses, and post a fresh ArrayList after the change.
 */
package com.dorderix.mobileinstaller.common.livedata

import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable

import androidx.lifecycle.LiveData

import com.dorderix.mobile.logging.ILog
import com.dorderix.mobile.logging.LogManager
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.common.data.IClientApplicationDataService
import com.dorderix.mobileinstaller.common.entities.AppInfo
import com.dorderix.mobileinstaller.common.entities.Version
import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileApplicationNotLicensed
import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileApplicationVersionInfo
import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileApplicationVersionsResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ClientApplicationLiveData : LiveData<List<AppInfo>>() {
    /**
     * mutableMapOf keeps insertion order, so posted lists follow server order, with licensed
     * entries first and then not-licensed ones; every access is guarded by this instance's
     * monitor.
     */
    private val appsByPackageName = mutableMapOf<String, AppInfo>() // package name, AppInfo

    companion object {
        val mLogger: ILog = LogManager.getLogger("ClientApplicationLiveData")

        // Builds AppInfo entries by matching the server lists against installed packages by exact
        // package name; it queries the package manager and loads icons, and load calls it on an IO
        // coroutine.
        fun evaluateApplicationInstallationState(
            mobileApplicationVersionInfos: MutableList<MobileApplicationVersionInfo>,
            mobileApplicationsNotLicensed: MutableList<MobileApplicationNotLicensed>
        ): List<AppInfo> {
            val appInfos = mutableListOf<AppInfo>()
            val installedApps = mutableMapOf<String, PackageInfo>()

            val packageManager =
                MobileInstallerApplication.getApplicationInstance().packageManager
            // Flags 0 asks for basic PackageInfo fields only; the map turns each lookup below into
            // one hash access instead of a scan.
            val installedPackages = packageManager.getInstalledPackages(0)
            for (packageInfo in installedPackages) {
                installedApps[packageInfo.packageName] = packageInfo
            }

            for (versionInfo in mobileApplicationVersionInfos) {
                val appName = versionInfo.displayName
                val appServerVersion = versionInfo.applicationVersion
                val packageName = versionInfo.packageName

                var installVersion: String? = null
                var image: Drawable? = null
                val action: AppInfo.Action

                val installedApp = installedApps[packageName]
                if (installedApp != null) {
                    installVersion = installedApp.versionName
                    mLogger.info("evaluateApplicationInstallationState() ${installedApp.packageName} ${installVersion} is installed.")

                    // A negative result means the installed version ranks below the server's,
                    // which gives Update; equal or higher gives None.
                    if (Version.compare(installedApp.versionName, appServerVersion) < 0) {
                        action = AppInfo.Action.Update
                        mLogger.info("evaluateApplicationInstallationState() ${installedApp.packageName} ${appServerVersion} update is available.")
                    } else {
                        action = AppInfo.Action.None
                    }

                    // Only installed packages get an icon; entries that are not installed keep a
                    // null image.
                    image = installedApp.applicationInfo.loadIcon(packageManager)
                } else {
                    action = AppInfo.Action.Install
                    mLogger.info("evaluateApplicationInstallationState() ${appName} ${appServerVersion} not installed.")
                }

                val appInfo = AppInfo(
                    appName,
                    installVersion,
                    appServerVersion,
                    action,
                    AppInfo.Status.None,
                    versionInfo.installationUrl,
                    packageName,
                    null,
                    image
                )
                appInfos.add(appInfo)
            }

            // Not-licensed apps are listed only when installed, with action NotLicensed, an empty
            // installation URL and a fixed server version string that does not come from the
            // response. A package present in both lists yields two entries, and load's map keeps
            // the later NotLicensed one in the earlier one's position.
            for (notLicensed in mobileApplicationsNotLicensed) {
                val packageName = notLicensed.packageName
                val appName = notLicensed.displayName
                if (installedApps.containsKey(packageName)) {
                    installedApps[packageName]?.also { installedApp ->
                        val installVersion = installedApp.versionName
                        val action = AppInfo.Action.NotLicensed
                        val image = installedApp.applicationInfo.loadIcon(packageManager)
                        val version = "9.9.9"
                        val notLicensedAppInfo = AppInfo(
                            appName,
                            installVersion,
                            version,
                            action,
                            AppInfo.Status.None,
                            "",
                            packageName,
                            null,
                            image
                        )
                        appInfos.add(notLicensedAppInfo)
                    }
                }
            }

            return appInfos
        }
    }

    /**
     * Returns at once; results arrive later through postValue on success, or as a null value on
     * failure.
     */
    fun load(customerKey: Long, deviceId: String, isSwitchDevice: Boolean) {
        mLogger.info("load() Attempting to retrieve client applications for device ID ${deviceId} and customer key ${customerKey}")
        val service: IClientApplicationDataService =
            MobileInstallerApplication.getApplicationInstance().retrofit.create(
                IClientApplicationDataService::class.java
            )

        val call = service.getClientApplicationVersions(
            customerKey,
            deviceId,
            isSwitchDevice,
            "API_KEY_PLACEHOLDER"
        )
        call.enqueue(object : Callback<MobileApplicationVersionsResponse> {
            override fun onResponse(
                call: Call<MobileApplicationVersionsResponse>,
                response: Response<MobileApplicationVersionsResponse>
            ) {
                val mobileApplications = response.body()
                // A response that is not 2xx or has no body publishes null, not an empty list, and
                // leaves appsByPackageName as it was, so the next per-entry update posts the
                // previous entries again.
                if (response.isSuccessful && null != mobileApplications) {
                    val sharedPrefs = MobileInstallerApplication.getSharedPreferences(MODE_PRIVATE)
                    // The stored flag is the negation of the server's wifi-only value, so
                    // installerWifiOnly true saves IS_DOWNLOAD_OVER_METERED_ALLOWED as false;
                    // apply() writes asynchronously.
                    sharedPrefs.edit()
                        .also {
                            it.putBoolean(
                                MobileInstallerApplication.IS_DOWNLOAD_OVER_METERED_ALLOWED,
                                mobileApplications.downloadsAllowedOnWifiOnly.not()
                            )
                            it.apply()
                        }

                    // Scanning installed packages and loading icons happen in a separate scope on
                    // the IO dispatcher, off the callback thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val appInfos = evaluateApplicationInstallationState(
                            mobileApplications.applicationVersions,
                            mobileApplications.notLicensedApps
                        )

                        // This is the same monitor the @Synchronized methods use, so per-entry
                        // updates cannot interleave with the clear-and-refill. Any earlier status
                        // or progress is replaced, because new entries start at Status.None.
                        synchronized(this@ClientApplicationLiveData) {
                            appsByPackageName.clear()
                            for (appInfo in appInfos) {
                                appsByPackageName[appInfo.packageName] = appInfo
                                mLogger.info("load() Successfully retrieved ${appInfo.name} ${appInfo.serverVersion}")
                            }

                            // postValue is needed on this background thread; if several posts
                            // happen before the main thread runs, observers see only the latest.
                            postValue(ArrayList(appsByPackageName.values))
                        }
                    }
                } else {
                    // Setting value directly requires this callback to run on the main thread.
                    value = null
                }
            }

            override fun onFailure(call: Call<MobileApplicationVersionsResponse>, t: Throwable) {
                mLogger.error("load() Error retrieving client application info", t)
                // A network or conversion failure is logged and also publishes null.
                value = null
            }
        })
    }

    /**
     * Replaces the entry with a copy that carries the new status, then posts; an untracked package
     * name is ignored and nothing is posted.
     */
    @Synchronized
    fun updateStatus(packageName: String, status: AppInfo.Status) {
        appsByPackageName[packageName]?.also {
            val updated = it.copy()
            updated.status = status

            appsByPackageName[packageName] = updated
            postValue(ArrayList(appsByPackageName.values))
        }
    }

    /**
     * Drops the entry if it is present; unlike the update methods, this posts a list even when the
     * package was not tracked.
     */
    @Synchronized
    fun removeUninstalled(packageName: String) {
        if (appsByPackageName.containsKey(packageName)) {
            appsByPackageName.remove(packageName)
        }

        postValue(ArrayList(appsByPackageName.values))
    }

    /**
     * Uses the same copy-and-replace as updateStatus but sets progressPct; percentComplete is
     * stored as given, with no range check.
     */
    @Synchronized
    fun updateProgress(packageName: String, percentComplete: Int) {
        appsByPackageName[packageName]?.also {
            val updated = it.copy()
            updated.progressPct = percentComplete

            appsByPackageName[packageName] = updated
            postValue(ArrayList(appsByPackageName.values))
        }
    }

    /**
     * Rebuilds one entry after an install, update or uninstall by reading the package manager
     * again, and keeps the name, server version, URL and status of the existing entry. The package
     * scan and icon load run while the lock is held.
     */
    @Synchronized
    fun refreshList(packageName: String) {
        var installedApp: PackageInfo? = null
        val packageManager =
            MobileInstallerApplication.getApplicationInstance().packageManager
        for (installed in packageManager.getInstalledPackages(0)) {
            // The match ignores case, but the map lookup and the stored key use the exact
            // packageName passed in.
            if (installed.packageName.equals(packageName, true)) {
                installedApp = installed
                break
            }
        }

        // An untracked package falls back to an empty name, server version and URL with
        // Status.None, and its new entry is appended at the end of the list.
        var appName: String = ""
        var appServerVersion = ""
        var installationUrl = ""
        var status = AppInfo.Status.None
        appsByPackageName[packageName]?.also {
            appName = it.name
            appServerVersion = it.serverVersion
            installationUrl = it.installationUrl
            status = it.status
        }

        val installVersion: String?
        val action: AppInfo.Action
        val image: Drawable?

        if (null != installedApp) {
            installVersion = installedApp.versionName
            // This is the same rule as in evaluateApplicationInstallationState; a refreshed
            // NotLicensed entry becomes Update, None or Install, because its previous action is
            // not kept.
            action = if (Version.compare(installedApp.versionName, appServerVersion) < 0)
                AppInfo.Action.Update
            else
                AppInfo.Action.None

            image = installedApp.applicationInfo.loadIcon(packageManager)
        } else {
            installVersion = null
            // An uninstalled package stays in the list with action Install; removeUninstalled is
            // what drops it.
            action = AppInfo.Action.Install
            image = null;
            mLogger.info("refreshList() ${appName} ${appServerVersion} not installed.");
        }

        val appInfo = AppInfo(
            appName,
            installVersion,
            appServerVersion,
            action,
            status,
            installationUrl,
            packageName,
            null,
            image
        )

        // Overwriting an existing key keeps that entry's position in the posted list.
        appsByPackageName[packageName] = appInfo
        postValue(ArrayList(appsByPackageName.values))
    }
}
