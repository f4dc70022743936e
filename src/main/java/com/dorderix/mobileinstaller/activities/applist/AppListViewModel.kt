package com.dorderix.mobileinstaller.activities.applist

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorderix.mobile.logging.FileLogWriter
import com.dorderix.mobile.logging.ILog
import com.dorderix.mobile.logging.LogManager
import com.dorderix.mobile.logging.LogMessage
import com.dorderix.mobile.logging.LoggingHelper
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.MobileInstallerFileProvider
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.common.entities.AppInfo
import com.dorderix.mobileinstaller.common.entities.AppInfo.Action
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status.DownloadFailed
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status.Downloading
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status.Installing
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status.None
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status.Pending
import com.dorderix.mobileinstaller.common.entities.AppInfo.Status.Uninstalling
import com.dorderix.mobileinstaller.common.entities.NetworkDownloadAllowedType
import com.dorderix.mobileinstaller.common.livedata.ClientApplicationLiveData
import com.dorderix.mobileinstaller.common.livedata.CustomerIdentifierLiveData
import com.dorderix.mobileinstaller.util.NetworkHelper
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppListViewModel : ViewModel() {
    companion object {
        val mLogger: ILog = LogManager.getLogger("AppListViewModel")
        private const val TEMP_APK_FILENAME = "temp.apk"
    }

    val deviceIdRequiredLiveData = MediatorLiveData<Boolean>()
    val clientApplicationLiveData = ClientApplicationLiveData()
    val isLoadingLiveData = MediatorLiveData<Boolean>()
    val isInstallingLiveData = MutableLiveData<Boolean>()
    val installerAppReplacementRequiredLiveData = MutableLiveData<AppInfo>()
    val installerAppRequestInstallLiveData = MutableLiveData<AppInfo?>()
    val installerAppRequestUninstallLiveData = MutableLiveData<Intent?>()
    val installerAppUninstallFailedMessageLiveData = MutableLiveData<String?>()
    val networkTypeDownloadFailureLiveData = MutableLiveData<String?>()
    val installerAppRequestUninstallNotLicensedLiveData = MutableLiveData<Intent?>()
    private val customerIdentifierLiveData = CustomerIdentifierLiveData()

    /**
     * Application ready for install/re-install/update; after downloading is complete, [AppListViewModel]
     * will determine the [Intent] to start that launches the install dialog
     */
    var currentlyActive: AppInfo? = null

    /**
     * If an app is not licensed, it needs to be uninstalled.
     */
    var currentlyUninstalling: AppInfo? = null

    private var isForceReinstall = false

    /**
     * True while a download is in progress. Used to keep polling the download progress
     * and to detect whether a cancel needs to stop a download in progress.
     */
    private var downloadInProgress = false
    private var started = false
    private var downloadRequestId: Long = 0
    private var updateDownloadProgressJob: Job? = null
    private val installQueue = ArrayList<AppInfo>()

    /**
     * Callback to tell us when the network has become available. Used only with Android versions N and higher
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            val networkAllowedType = NetworkHelper.networkIsAllowedForDownloads
            if(networkAllowedType != NetworkDownloadAllowedType.Allowed) {
                onNetworkDisallowed(networkAllowedType == NetworkDownloadAllowedType.DisallowedAmgc)
            }
        }
    }

    /**
     * Intent filter watching for notifications our device network state has changed
     */
    private val connectivityIntentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

    /**
     * Broadcast Receiver to watch for device network becoming available, used for Android Marshmallow and lower
     */
    private val connectivityBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val networkAllowedType = NetworkHelper.networkIsAllowedForDownloads
            if(networkAllowedType != NetworkDownloadAllowedType.Allowed) {
                onNetworkDisallowed(networkAllowedType == NetworkDownloadAllowedType.DisallowedAmgc)
            }
        }
    }

    init {
        deviceIdRequiredLiveData.addSource(customerIdentifierLiveData) {
            val customerKey = customerIdentifierLiveData.value
            val deviceId: String? = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE).getString(
                MobileInstallerApplication.DEVICE_ID_PREF,
                null
            )
            val isOt1 = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE).getBoolean(
                MobileInstallerApplication.CUSTOMER_IS_SWITCH,
                false
            )
            if (customerKey == null || customerKey == MobileInstallerApplication.INVALID_CUSTOMER_ID || deviceId == null) {
                //null - error moving forward
                //0 - customer key or device ID not registered
                deviceIdRequiredLiveData.setValue(true)
                isLoadingLiveData.setValue(false)
            } else {
                //We've determined customer id has been properly registered
                //Now move forward to load down list of apps that we can install
                deviceIdRequiredLiveData.setValue(false)
                clientApplicationLiveData.load(customerKey, deviceId, isOt1)
                isLoadingLiveData.setValue(true)
            }
        }
        isLoadingLiveData.addSource(clientApplicationLiveData) { isLoadingLiveData.setValue(false) }
    }

    /**
     * Receiver to simply bring app forward when download notification clicked
     */
    private val downloadNotificationClickedIntentFilter =
        IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED)
    private val downloadNotificationClickedBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            MobileInstallerApplication.getApplicationInstance().bringToFront()
        }
    }

    /**
     * Receiver for download complete action
     */
    private val downloadBroadcastIntentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    private val downloadBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val applicationInstance = MobileInstallerApplication.getApplicationInstance()
            val downloadManager = applicationInstance
                .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            when (intent.action) {
                DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                    // Look up the status of the finished download; anything but success marks the app as failed
                    val query = DownloadManager.Query()
                    query.setFilterById(downloadRequestId)
                    val cursor = downloadManager.query(query)
                    cursor.use {
                        if (cursor.moveToFirst()) {
                            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                            val status = cursor.getInt(columnIndex)
                            applicationInstance.bringToFront()
                            when (status) {
                                DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING -> return
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    val clientApp = currentlyActive
                                    mLogger.info("Download STATUS_SUCCESSFUL for " +
                                            clientApp!!.name +
                                            " " +
                                            clientApp.serverVersion +
                                            "; status code: " +
                                            status
                                    )
                                    downloadInProgress = false
                                    val destinationFile =
                                        File(applicationInstance.getExternalFilesDir(null), TEMP_APK_FILENAME)
                                    if (destinationFile.exists()) {
                                        val apkUri = MobileInstallerFileProvider.getUriForFile(
                                            destinationFile
                                        )
                                        currentlyActive?.installationUri = apkUri

                                        //Check if app that was just downloaded is for installer
                                        if (currentlyActive != null &&
                                            currentlyActive!!.packageName == context!!.packageName
                                        ) {
                                            val preferences = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE)
                                            val editor = preferences.edit()
                                            editor.putBoolean(
                                                MobileInstallerApplication.IS_INSTALLER_APP_DOWNLOADED,
                                                true
                                            )
                                            editor.apply()
                                        }
                                        if (isForceReinstall) {
                                            beginUninstallation()
                                        } else {
                                            beginInstallation()
                                        }
                                    }
                                    return
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    val clientApp = currentlyActive
                                    mLogger.warn("Download STATUS_FAILED for " +
                                            clientApp!!.name +
                                            " " +
                                            clientApp.serverVersion +
                                            "; status code: " +
                                            status
                                    )
                                }
                                DownloadManager.ERROR_CANNOT_RESUME -> {
                                    val clientApp = currentlyActive
                                    mLogger.warn("Download ERROR_CANNOT_RESUME for " +
                                            clientApp!!.name +
                                            " " +
                                            clientApp.serverVersion +
                                            "; status code: " +
                                            status
                                    )
                                }
                            }
                        }
                    }
                    if (currentlyActive != null) {
                        clientApplicationLiveData.updateStatus(currentlyActive!!.packageName, DownloadFailed)
                    }
                    updateNextApp()
                }
            }
        }
    }

    val deviceRegistrationError: String?
        get() = customerIdentifierLiveData.errorText
    val currentlyActiveCancelMessage: String
        get() = MobileInstallerApplication.getApplicationInstance().getString(
            R.string.app_uninstall_canceled_format,
            currentlyActive?.name
        )
    val currentlyUninstallingCancelMessage: String
        get() = MobileInstallerApplication.getApplicationInstance().getString(
            R.string.app_uninstall_canceled_format,
            currentlyUninstalling?.name
        )

    @Synchronized
    fun setupLogging() {
        if (!LoggingHelper.isFileLogWriterInitialized) {
            val logWriter = FileLogWriter(
                MobileInstallerApplication.getApplicationInstance().applicationContext,
                MobileInstallerApplication.LOG_FILE_NAME,
                LogMessage.LogLevel.Info,
                MobileInstallerApplication.MAX_LOG_FILE_COUNT,
                MobileInstallerApplication.MAX_LOG_FILE_SIZE
            )
            if (LoggingHelper.addLogWriters(logWriter)) {
                mLogger.info("setupLogging() file and logcat logging setup completed.")
            } else {
                mLogger.warn("setupLogging() logcat logging setup completed. file logging setup did not complete.")
            }
        } else {
            mLogger.info("setupLogging() file and logcat logging setup already completed.")
        }
    }

    /**
     * Start the view model loading up data after the activity creates us
     */
    fun start() {
        //If we've already called start, no need to call it again
        if (started) return
        started = true

        //Register any broadcast receivers
        MobileInstallerApplication.getApplicationInstance().registerReceiver(downloadBroadcastReceiver, downloadBroadcastIntentFilter)
        MobileInstallerApplication.getApplicationInstance().registerReceiver(downloadNotificationClickedBroadcastReceiver, downloadNotificationClickedIntentFilter)

        //Begin loading applications
        loadClientApplications()
    }

    /**
     * The activity is finished for good: unregister the receivers that start registered
     */
    override fun onCleared() {
        if (!started) return
        MobileInstallerApplication.getApplicationInstance().unregisterReceiver(downloadBroadcastReceiver)
        MobileInstallerApplication.getApplicationInstance().unregisterReceiver(downloadNotificationClickedBroadcastReceiver)
    }

    /**
     * Kick off loading of client applications
     */
    fun loadClientApplications() {
        if (isLoadingLiveData.value != true && isInstallingLiveData.value != true) {
            isLoadingLiveData.value = true
            customerIdentifierLiveData.loadCachedCustomerIdentifier()
        }
    }

    /**
     * Set a new device ID to check status with and kick off loading customer identifiers and other content for it
     *
     * @param deviceId the Device ID of the fleet device that the user is currently registered under
     */
    fun setDeviceId(deviceId: String) {
        mLogger.info("setDeviceId() Device ID entered as $deviceId")
        isLoadingLiveData.setValue(true)
        customerIdentifierLiveData.loadCustomerIdentifierForDevice(deviceId)
    }

    /**
     * Kick off a force re-installation of an app the device already has installed
     *
     * @param appInfo the application to reinstall
     */
    fun reinstallApp(appInfo: AppInfo) {
        if (!appInfo.installedVersion.isNullOrBlank()) {
            isForceReinstall = true
            appInfo.action = Action.ReInstall
            beginDownloadAndInstallProcess(listOf(appInfo))
        }
    }

    /**
     * Install / update all applications listed as needing those actions with currently active network
     *
     * @param forceReinstall if true, also install apps that are already on device and same version
     */
    fun installAllAvailable(forceReinstall: Boolean) {
        val clients = clientApplicationLiveData.value
        isForceReinstall = forceReinstall
        val installList = ArrayList<AppInfo>()
        if (clients != null && clients.isNotEmpty()) {
            for (client in clients) {
                //When forcing a reinstall, install every app except the installer itself and those not licensed
                if (forceReinstall && client.action !== Action.NotLicensed &&
                    client.packageName != MobileInstallerApplication.getApplicationInstance().packageName
                ) {
                    client.action = Action.Install
                }

                if (client.action !== Action.None) {
                    //For any applications that need to be uninstalled,
                    //Put it first in our install list to make the process more obvious to the user
                    if (client.action === Action.NotLicensed) {
                        installList.add(0, client)
                    } else {
                        installList.add(client)
                    }
                    clientApplicationLiveData.updateStatus(
                        client.packageName,
                        Pending
                    )
                }
            }
        }
        beginDownloadAndInstallProcess(installList)
    }

    /**
     * Update app status, then continue license check or downloading of next app that needs updated
     *
     * @param appInfoStatus which must be managed before another app can be downloaded
     */
    fun continueUpdateAfterInstallation(appInfoStatus: Status) {
        currentlyActive?.let {
            clientApplicationLiveData.updateStatus(it.packageName, appInfoStatus)
            clientApplicationLiveData.refreshList(it.packageName)
        }
        updateNextApp()
    }

    /**
     * Just update the indicated app's status. Used when something interrupts the process,
     * like a user cancel or the install of Installer itself.
     */
    fun setAppInfoStatus(appInfoStatus: Status) {
        currentlyActive?.let {
            clientApplicationLiveData.updateStatus(it.packageName, appInfoStatus)
        }
    }

    /**
     * Update app status, then continue uninstall or downloading of next app that needs updated
     *
     * @param appInfoStatus which must be managed before another app can be downloaded
     */
    fun continueUpdateAfterUninstall(appInfoStatus: Status) {
        currentlyUninstalling?.let {
            it.action = Action.None
            if (appInfoStatus === Status.Uninstalled) {
                clientApplicationLiveData.removeUninstalled(it.packageName)
            } else {
                clientApplicationLiveData.updateStatus(it.packageName, appInfoStatus)
            }
        }

        updateNextApp()
    }

    /**
     * Update app status, then continue the downloading of next app that needs updated
     *
     * @param appInfoAction type of action needed for this app
     */
    fun setAppInfoAction(appInfoAction: Action) {
        currentlyActive?.let {
            it.action = appInfoAction
            clientApplicationLiveData.refreshList(it.packageName)
        }
    }

    /**
     * Begin download of all updates/new installations that are needed and keep installing until queue is empty
     */
    private fun beginDownloadAndInstallProcess(appsToInstall: List<AppInfo>) {
        CoroutineScope(Dispatchers.IO + Job()).launch {
            val networkAllowedType = NetworkHelper.networkIsAllowedForDownloads
            if(networkAllowedType != NetworkDownloadAllowedType.Allowed) {
                onNetworkDisallowed(networkAllowedType == NetworkDownloadAllowedType.DisallowedAmgc)
                return@launch
            }
            installQueue.clear()
            installQueue.addAll(appsToInstall)
            val apkList = installQueue.joinToString { appInfo -> appInfo.packageName }
            mLogger.info("beginDownloadAndInstallProcess() Active network is allowed to download updates. Beginning download and install of apps $apkList")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val connectivityManager = MobileInstallerApplication.getApplicationInstance().getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.registerDefaultNetworkCallback(connectivityCallback)
            } else {
                //For Marshmallow or lower
                MobileInstallerApplication.getApplicationInstance().registerReceiver(connectivityBroadcastReceiver, connectivityIntentFilter)
            }
            CoroutineScope(Dispatchers.Main).launch {
                updateNextApp()

            }
        }
    }

    private fun onNetworkDisallowed(dueToAmgc: Boolean) {
        mLogger.info("onNetworkDisallowed() Network disallowed from downloading updates. Due to AMGC: $dueToAmgc")
        if(dueToAmgc) {
            networkTypeDownloadFailureLiveData.postValue(MobileInstallerApplication.getApplicationInstance().getString(R.string.cannot_download_on_current_network_amgc))
        } else {
            networkTypeDownloadFailureLiveData.postValue(MobileInstallerApplication.getApplicationInstance().getString(R.string.cannot_download_on_current_network_metered))
        }
        cancelDownloadsAndInstallations()
    }

    /**
     * Update progress for next download/install or update currently running
     */
    @Synchronized
    private fun updateNextApp() {
        if (installQueue.size > 0) {
            isInstallingLiveData.value = true
            currentlyActive = installQueue.removeAt(0)

            //If we need to uninstall an app after this point
            //Circumnavigate the standard download, uninstall, install process and instead go for it
            if (currentlyActive!!.action === Action.NotLicensed) {
                uninstallNotLicensedProcess(currentlyActive)
            } else {
                startDownload(currentlyActive!!)
            }
        } else {
            //Nothing left to download, finish the process
            finishDownloadAndInstallProcess()
        }
    }

    /**
     * Mark Download and Install process complete by resetting everything needed
     */
    private fun finishDownloadAndInstallProcess() {
        try {
            currentlyActive = null
            isInstallingLiveData.postValue(false)
            downloadInProgress = false
            updateDownloadProgressJob?.cancel()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val connectivityManager = MobileInstallerApplication.getApplicationInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(connectivityCallback)
            } else {
                //Unregister for lower versions
                MobileInstallerApplication.getApplicationInstance().unregisterReceiver(connectivityBroadcastReceiver)
            }
        } catch (exception: Exception) {
            mLogger.info("finishDownloadAndInstallProcess() Error unregistering from connectivity callback")
        }
    }

    /**
     * Start downloading an application we need to install / update
     */
    private fun startDownload(appInfo: AppInfo) {
        clientApplicationLiveData.updateStatus(appInfo.packageName, Downloading)
        CoroutineScope(Dispatchers.IO + Job()).launch {
            val applicationInstance = MobileInstallerApplication.getApplicationInstance()
            // Start download using the download manager.
            val downloadManager = applicationInstance
                .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(appInfo.installationUrl)
            val downloadRequest = DownloadManager.Request(uri)
            downloadRequest.setDestinationInExternalFilesDir(applicationInstance, null, TEMP_APK_FILENAME)
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            downloadRequest.setTitle(applicationInstance.getString(R.string.app_name))
            if (appInfo.action === Action.Update) {
                downloadRequest.setDescription(applicationInstance.getString(R.string.download_notification_update_format, appInfo.name))
            } else {
                downloadRequest.setDescription(applicationInstance.getString(R.string.download_notification_newinstall_format, appInfo.name))
            }

            //Make sure to remove any previously downloaded temp APK before downloading a new one
            val apkDestinationFile =
                File(MobileInstallerApplication.getApplicationInstance().getExternalFilesDir(null), TEMP_APK_FILENAME)
            if (apkDestinationFile.exists()) {
                apkDestinationFile.delete()
            }
            downloadInProgress = true
            downloadRequestId = downloadManager.enqueue(downloadRequest)

            //Cancel any current progress that might be running
            updateDownloadProgressJob?.cancel()
            mLogger.info("startDownload() download " + appInfo.name)
            updateDownloadProgressJob = CoroutineScope(Dispatchers.IO).launch {
                while (downloadInProgress && isActive) {
                    updateDownloadProgress()
                }
            }
        }
    }

    /**
     * Get download progress percentage for currently downloading application (if it is downloading)
     *
     * This should always be called on a background thread
     */
    private fun updateDownloadProgress() {
        val currentlyActive = currentlyActive
        if (currentlyActive == null) {
            //Always make sure that if we don't have a currently active app and this function is called,
            //Set the boolean saying we're not downloading to false
            downloadInProgress = false
            return
        }
        val downloadManager = MobileInstallerApplication.getApplicationInstance()
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Query download status for progress updates.
        val query = DownloadManager.Query()
        query.setFilterById(downloadRequestId)
        val cursor = downloadManager.query(query)
        cursor.use {
            if (cursor.moveToFirst()) {
                val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val percentDownloaded = (bytesDownloaded / totalSize.toFloat() * 100).roundToInt()
                clientApplicationLiveData.updateProgress(currentlyActive.packageName, percentDownloaded)
            }
        }
    }

    /**
     * Request uninstall of the installed version of the current app before it is installed again
     */
    private fun beginUninstallation() {
        val currentlyActive = currentlyActive
        if (currentlyActive != null) {
            val applicationInstance = MobileInstallerApplication.getApplicationInstance()
            if (currentlyActive.packageName == applicationInstance.packageName ||
                currentlyActive.installedVersion.isNullOrBlank()) {
                //Updating Installer or app not installed - just start install of this clientApp
                //and below we will differentiate what 'install' actually means
                beginInstallation()
            } else {
                clientApplicationLiveData.updateStatus(currentlyActive.packageName, Uninstalling)

                //Initiate Uninstallation
                val uninstallAppIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
                uninstallAppIntent.data = Uri.parse("package:" + currentlyActive.packageName)
                uninstallAppIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                installerAppRequestUninstallLiveData.setValue(uninstallAppIntent)
            }
        }
    }

    private fun uninstallNotLicensedProcess(appInfo: AppInfo?) {

        currentlyUninstalling = appInfo
        if(appInfo != null) {
            clientApplicationLiveData.updateStatus(appInfo.packageName, Uninstalling)

            //Initiate Uninstallation
            val uninstallAppIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
            uninstallAppIntent.data = Uri.parse("package:" + appInfo.packageName)
            uninstallAppIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            installerAppRequestUninstallNotLicensedLiveData.setValue(uninstallAppIntent)
        }
    }

    /**
     * Cancel a download/installation in progress. Get everything into a reasonable ending state.
     */
    @Synchronized
    private fun cancelDownloadsAndInstallations() {
        //We need to note this now, since finishDownloadAndInstallProcess
        //resets the boolean
        val wasDownloading = downloadInProgress
        if (wasDownloading) {
            mLogger.info("cancelDownloadsAndInstallations() Cancelling downloads and installations while download in progress")

            //Mark the app being downloaded as failed
            setAppInfoStatus(DownloadFailed)
        } else {
            mLogger.info("cancelDownloadsAndInstallations() Cancelling downloads and installations with no download in progress")
        }

        //Mark any that were pending install without even having started
        //downloading as being not installed
        for (clientApp in installQueue) {
            clientApplicationLiveData.updateStatus(clientApp.packageName, None)
            clientApplicationLiveData.refreshList(clientApp.packageName)
        }
        installQueue.clear()
        finishDownloadAndInstallProcess()

        //If we were downloading - remove the download request
        if (wasDownloading) {
            //This stops the download as well as removing the entry from the system
            val downloadManager = MobileInstallerApplication.getApplicationInstance()
                    .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            try {
                downloadManager.remove(downloadRequestId)
            } catch (ex: Exception) {
                // If the catch block is executed, just continue; the app info has already been removed from both the install queue and the UI.
                mLogger.info("cancelDownloadsAndInstallations() Exception while removing download during cancel")
            }
        }
    }

    /**
     * Publish event to UI to ask the user to perform the install of the current app
     */
    fun beginInstallation() {
        currentlyActive?.let {
            clientApplicationLiveData.updateStatus(it.packageName, Installing)
            if (it.packageName != MobileInstallerApplication.getApplicationInstance().packageName) {
                installerAppRequestInstallLiveData.setValue(it)
            } else {
                installerAppReplacementRequiredLiveData.setValue(it)
            }
        }
    }
}
