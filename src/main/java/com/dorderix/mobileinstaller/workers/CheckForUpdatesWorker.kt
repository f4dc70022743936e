/*
 * Periodically checks the server for newer versions of the client applications and posts a
 * notification when any of them needs an update. The companion schedules a unique periodic run.
 * Each doWork reads the stored customer key and device ID, then checks whether the active network
 * may be used for downloads. On a network that is not allowed, it queues one extra run that waits
 * for an unmetered connection and stops. Otherwise it sends an asynchronous version request, and
 * the callback evaluates installation state and calls showNotification.
 */
package com.dorderix.mobileinstaller.workers

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dorderix.mobile.logging.LogManager
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.activities.applist.AppListActivity
import com.dorderix.mobileinstaller.common.data.IClientApplicationDataService
import com.dorderix.mobileinstaller.common.entities.AppInfo
import com.dorderix.mobileinstaller.common.entities.NetworkDownloadAllowedType
import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileApplicationVersionsResponse
import com.dorderix.mobileinstaller.common.livedata.ClientApplicationLiveData
import com.dorderix.mobileinstaller.util.FileReaderHelper
import com.dorderix.mobileinstaller.util.NetworkHelper
import com.dorderix.mobileinstaller.util.NotificationHelper

import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckForUpdatesWorker constructor(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        val TAG = "CheckForUpdatesWorker"

        val WORK_NAME_PERIODIC = "CheckForUpdatesWorkerPeriodic"
        val WORK_NAME_UNMETERED_CONN_AVAILABLE = "CheckForUpdatesWorkerOnUnmeteredConnectionAvailable"

        /**
         * Returns the polling interval in minutes: 240 unless the pollServerTimer property is set,
         * so a value of 60 gives hourly checks. A non-numeric value makes toLong throw, and the
         * exception reaches enqueueWork's caller. WorkManager raises periodic intervals below 15
         * minutes to that minimum.
         */
        private fun overrideUpdateCheckTime(): Long {
            var pollingTimeInMinutes: Long = 240
            val properties = FileReaderHelper.properties
            val propertyString = FileReaderHelper.getValue("pollServerTimer", properties)
            if (!propertyString.isNullOrEmpty()) {
                pollingTimeInMinutes = propertyString.toLong()
            }
            return pollingTimeInMinutes
        }

        /**
         * REPLACE cancels any existing schedule under WORK_NAME_PERIODIC, so calling this again
         * applies a changed interval rather than adding a second periodic job.
         */
        fun enqueueWork(context: Context) {
            val checkForUpdatesRequest = PeriodicWorkRequestBuilder<CheckForUpdatesWorker>(
                    overrideUpdateCheckTime(), TimeUnit.MINUTES
            ).build()

            WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork(WORK_NAME_PERIODIC, ExistingPeriodicWorkPolicy.REPLACE, checkForUpdatesRequest)
        }
    }

    /**
     * Any exception thrown by checkForAppUpdates becomes failure. Success only means the check was
     * skipped or the request was queued. The server's answer arrives later in the Retrofit
     * callback and does not affect this result.
     */
    override fun doWork(): Result = kotlin.runCatching {
        checkForAppUpdates()
        Result.success()
    }
        .getOrElse {
            Result.failure()
        }

    /**
     * Tapping the notification opens AppListActivity in a fresh task, and the notification then
     * dismisses itself. The fixed ID DOWNLOAD_UPDATE_ID means each new alert replaces the previous
     * one instead of stacking.
     */
    fun showNotification() {
        val applicationContext = MobileInstallerApplication.getApplicationInstance().applicationContext
        @SuppressLint("MissingPermission") val notificationIntent = Intent(applicationContext, AppListActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val intent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(applicationContext, NotificationHelper.UPDATE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_dorderix)
                .setContentTitle(applicationContext.getString(R.string.update_available_notification_title))
                .setContentText(applicationContext.getString(R.string.update_available_notification_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(intent)
                .setAutoCancel(true)

        with(NotificationManagerCompat.from(applicationContext)) {
            notify(NotificationHelper.DOWNLOAD_UPDATE_ID, builder.build())
        }
    }

    private fun checkForAppUpdates() {
        val mLog = LogManager.getLogger(TAG)
        val sharedPreferences = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE)
        val deviceId = sharedPreferences.getString(MobileInstallerApplication.DEVICE_ID_PREF, null)
        val customerKey = sharedPreferences.getLong(MobileInstallerApplication.CUSTOMER_KEY_PREF, MobileInstallerApplication.INVALID_CUSTOMER_ID)

        // Without a registered customer key and device ID no request can be built. Returning
        // normally lets doWork report success, so the periodic schedule keeps running.
        if (customerKey == MobileInstallerApplication.INVALID_CUSTOMER_ID || deviceId == null) {
            mLog.warn("checkForAppUpdates() Unable to make request due to invalid ID")
            return
        }

        val activeNetworkIsAllowedType = NetworkHelper.networkIsAllowedForDownloads
        // On a network that is not allowed, a one-time run is queued to fire once an unmetered
        // connection exists. KEEP leaves an already pending run in place, so several periodic runs
        // on a disallowed network still queue only one follow-up, which repeats all these checks.
        if (activeNetworkIsAllowedType != NetworkDownloadAllowedType.Allowed) {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
            val onUnmeteredConnectionAvailable: OneTimeWorkRequest = OneTimeWorkRequestBuilder<CheckForUpdatesWorker>()
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(MobileInstallerApplication.getApplicationInstance())
                .enqueueUniqueWork(WORK_NAME_UNMETERED_CONN_AVAILABLE, ExistingWorkPolicy.KEEP, onUnmeteredConnectionAvailable)
            mLog.info("checkForAppUpdates() Active network is not allowed to download apps with reason $activeNetworkIsAllowedType. Enqueued worker to run when unmetered network is available.")
            return
        }
        mLog.info("checkForAppUpdates() Active network is allowed to download apps. Checking for updates.")

        val retrofit = MobileInstallerApplication.getApplicationInstance().retrofit
        val mClientApplicationService = retrofit.create(IClientApplicationDataService::class.java)
        val mobileApplicationVersionsResponseCall: Call<MobileApplicationVersionsResponse> =
            mClientApplicationService.getClientApplicationVersions(customerKey, deviceId, true, "00000000-0000-0000-0000-000000000000")

        // Retrofit calls onResponse or onFailure later, on the main thread on Android, after
        // doWork has already returned.
        mobileApplicationVersionsResponseCall.enqueue(object : Callback<MobileApplicationVersionsResponse> {
            override fun onResponse(call: Call<MobileApplicationVersionsResponse>, response: Response<MobileApplicationVersionsResponse>) {
                val mobileApplicationVersionsResponse = response.body()
                // An unsuccessful status or a missing body is ignored without logging.
                if (response.isSuccessful && mobileApplicationVersionsResponse != null) {
                    val notLicensedApps = mobileApplicationVersionsResponse.notLicensedApps
                    val applicationVersions = mobileApplicationVersionsResponse.applicationVersions
                    val appInfos = ClientApplicationLiveData.evaluateApplicationInstallationState(
                        applicationVersions, notLicensedApps
                    )

                    for (appInfo in appInfos) {
                        if (appInfo.action == AppInfo.Action.Update) {
                            mLog.info("checkForAppUpdates() onResponse() One of the client applications for device ID $deviceId and customer key $customerKey needs an update")
                            showNotification()
                            // Stops at the first app needing an update, so one response posts at
                            // most one notification.
                            break
                        }
                    }
                }
            }

            override fun onFailure(call: Call<MobileApplicationVersionsResponse>, t: Throwable) {
                // Failures are only logged; the next periodic run acts as the retry.
                mLog.error("onFailure() Error retrieving client application info", t)
            }
        })
    }
}
