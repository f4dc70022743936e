/*
 * Plays the system's side of installs for the list screen. completeDownload finishes each
 * DownloadManager request by fetching its URI into the destination and broadcasting completion.
 * The answer helpers reply to each install or removal activity that the screen starts for a
 * result. Calls must follow the order in which the screen issues them, because requests are taken
 * by increasing ID and awaitStarted takes the next started activity. The tests cover install all,
 * not-licensed removals, failures that do not stop the queue, reinstalls, the self-update and the
 * receiver's removal.
 */
package com.dorderix.mobileinstaller.activities.applist

import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.host.AppHost
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog

class InstallTest : AppTestBase() {
    /**
     * Used as the ID of the next download request to answer, so requests are taken as numbered
     * from 0 in the order they were enqueued.
     */
    private var downloadsAnswered = 0L

    /** The system's part of a download: fetches the request's URI into its destination and reports it. */
    private fun completeDownload(succeeded: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Waits until the screen has enqueued more requests than have been answered, so a call
        // made before the download starts does not fail.
        assertTrue(AppHost.idleUntil { downloads.requestCount > downloadsAnswered })
        val id = downloadsAnswered++
        val request = shadowOf(downloads.getRequest(id))
        if (succeeded) {
            // The APK body is fetched from the request's URL and written where the system would
            // put it; both sizes are set so the download reads as complete.
            val apk = URL(request.uri.toString()).readBytes()
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(apk)
            request.totalSize = apk.size.toLong()
            request.bytesSoFar = apk.size.toLong()
        }
        request.status = if (succeeded) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        // The screen acts on this broadcast carrying the request ID; a failed download sends it
        // too, only with STATUS_FAILED and no file.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    private fun awaitStarted(activity: Activity, action: String): IntentForResult {
        var started: IntentForResult? = null
        // The started intent is kept as soon as it appears, because nextStartedActivityForResult
        // hands out each start only once.
        assertTrue(AppHost.idleUntil { shadowOf(activity).nextStartedActivityForResult?.also { started = it } != null })
        assertEquals(action, started!!.intent.action)
        return started!!
    }

    /** The package installer's part: installs the package that the APK names, or is cancelled. */
    private fun answerInstall(activity: Activity, succeeded: Boolean = true) {
        val started = awaitStarted(activity, Intent.ACTION_INSTALL_PACKAGE)
        if (succeeded) {
            // The APK is read as text, and its last two space-separated words give the package and
            // version; a body ending "com.example.fleet.driverlog 3.2.0" installs that package at
            // 3.2.0.
            val apk = activity.contentResolver.openInputStream(started.intent.data!!)!!.use { it.reader().readText() }
            val (packageName, versionName) = apk.trim().split(" ").takeLast(2)
            installPackage(packageName, versionName)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intent.EXTRA_INSTALL_RESULT, 1))
        } else {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        }
    }

    /** The package installer's part in a removal: removes the package, or is cancelled. */
    private fun answerUninstall(
        activity: Activity,
        succeeded: Boolean = true,
        started: IntentForResult = awaitStarted(activity, Intent.ACTION_UNINSTALL_PACKAGE)
    ) {
        // The package name is the scheme-specific part of the package: URI the screen passed.
        if (succeeded) shadowOf(activity.packageManager).removePackage(started.intent.data!!.schemeSpecificPart)
        shadowOf(activity).receiveResult(started.intent, if (succeeded) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun statuses(list: RecyclerView) = rowViews(list).map { it.findViewById<TextView>(R.id.install_status_txt).text.toString() }

    /**
     * The install button being enabled again is taken as the end of the install queue.
     */
    private fun awaitInstalled(activity: Activity) =
        assertTrue(AppHost.idleUntil { activity.findViewById<Button>(R.id.install_btn).isEnabled })

    private fun chooseFromList(item: Int) {
        // The first idle lets the action dialog show before its list is read.
        AppHost.idleUntil { true }
        val listView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The click goes through the AlertDialog's ListView, so its item listener runs as it would
        // for a tap.
        listView.performItemClick(listView.adapter.getView(item, null, listView), item, 0)
    }

    /** Starts the app registered to customer 1001 with these packages installed, and waits for its rows. */
    private fun startAcme(rowCount: Int, vararg installed: Pair<String, String>): Pair<AppListActivity, RecyclerView> {
        // Short names get the common prefix, so driverlog becomes com.example.fleet.driverlog.
        for ((packageName, versionName) in installed) installPackage("com.example.fleet.$packageName", versionName)
        saveRegistration(1001, "ACME-1001", "TRUCK-0001")
        val activity = startApp()
        return activity to awaitRows(activity, rowCount)
    }

    private fun installAll(activity: Activity) {
        activity.findViewById<Button>(R.id.install_btn).performClick()
        // Install all only starts after its confirmation dialog is accepted.
        confirm()
    }

    private fun confirm() {
        AppHost.idleUntil { true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun installAllDownloadsAndInstallsEachAppInTurn() {
        // Driver Log at 3.1.9 needs an update and Route Planner is missing, so two
        // download-and-install rounds follow in that order; Vehicle Check at 2.0.0 is left alone,
        // so its status stays empty.
        val (activity, list) = startAcme(3, "driverlog" to "3.1.9", "inspection" to "2.0.0")

        installAll(activity)
        completeDownload()
        answerInstall(activity)
        completeDownload()
        answerInstall(activity)

        awaitInstalled(activity)
        assertEquals(listOf("Driver Log: Up to date", "Route Planner: Up to date", "Vehicle Check: Up to date"), rows(list))
        assertEquals(listOf("Installed successfully", "Installed successfully", ""), statuses(list))
    }

    @Test
    fun finishedListScreenNoLongerListensForDownloads() {
        saveRegistration(1002, "EMPTY-1002", "TRUCK-0002")
        // Built by hand rather than through startApp, so the controller can destroy it.
        val screen = Robolectric.buildActivity(AppListActivity::class.java).setup()
        AppHost.idleUntil { true }

        screen.get().finish()
        screen.destroy()
        val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        // After destroy, no registered receiver may still handle download completion.
        assertTrue(receivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }

    @Test
    fun notLicensedAppIsRemovedFirst() {
        val (activity, list) = startAcme(4, "driverlog" to "3.2.0", "inspection" to "2.0.0", "messenger" to "1.0")

        installAll(activity)
        val removal = awaitStarted(activity, Intent.ACTION_UNINSTALL_PACKAGE)
        assertEquals("com.example.fleet.messenger", removal.intent.data!!.schemeSpecificPart)
        // The not-licensed messenger is removed before any download is enqueued.
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        answerUninstall(activity, started = removal)
        // Driver Log at 3.2.0 counts as current, so the only download is Route Planner's.
        completeDownload()
        answerInstall(activity)

        awaitInstalled(activity)
        assertEquals(listOf("Driver Log: Up to date", "Route Planner: Up to date", "Vehicle Check: Up to date"), rows(list))
    }

    @Test
    fun failedRemovalDownloadAndInstallAreMarkedAndTheQueueGoesOn() {
        // Here the messenger's removal opens the queue, and each later step fails or succeeds in
        // turn; the statuses show that every failure stays on its own row while the queue goes on.
        val (activity, list) = startAcme(4, "driverlog" to "3.1.9", "messenger" to "1.0")

        installAll(activity)
        answerUninstall(activity, succeeded = false)
        completeDownload(succeeded = false) // Driver Log
        completeDownload() // Route Planner
        answerInstall(activity, succeeded = false)
        completeDownload() // Vehicle Check
        answerInstall(activity)

        awaitInstalled(activity)
        assertEquals(listOf("Download failed", "Installation failed or canceled", "Installed successfully",
            "Removal failed or canceled"), statuses(list))
    }

    @Test
    fun reinstallOfOneAppDownloadsRemovesAndInstallsIt() {
        val (activity, list) = startAcme(3, "driverlog" to "3.2.0")

        // A long click opens the row's actions; a reinstall downloads first, then removes the
        // installed package, then installs the download.
        assertTrue(list.getChildAt(0).performLongClick())
        chooseFromList(0) // Reinstall
        completeDownload()
        answerUninstall(activity)
        answerInstall(activity)
        awaitInstalled(activity)
        assertEquals("Driver Log: Up to date", rows(list)[0])

        // a cancelled removal asks to install over the current version; its OK goes on
        assertTrue(list.getChildAt(0).performLongClick())
        chooseFromList(0)
        completeDownload()
        answerUninstall(activity, succeeded = false)
        // The idle lets the question dialog appear; pressing OK installs over the current version
        // with no removal.
        AppHost.idleUntil { true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("The removal of Driver Log was canceled. Press OK to install it over the current version.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answerInstall(activity)
        awaitInstalled(activity)
        assertEquals("Installed successfully", statuses(list)[0])
    }

    @Test
    fun reinstallAllRemovesNotLicensedAppsAndInstallsEveryOtherAppAgain() {
        val (activity, list) = startAcme(4, "driverlog" to "3.2.0", "inspection" to "2.0.0", "messenger" to "1.0")

        shadowOf(activity).clickMenuItem(R.id.menu_reinstall_all)
        // Reinstall all asks once; the later menu click during the run must not open a new dialog,
        // so the latest dialog stays the one already confirmed.
        confirm()
        val removal = awaitStarted(activity, Intent.ACTION_UNINSTALL_PACKAGE)
        val confirmation = ShadowDialog.getLatestDialog()
        shadowOf(activity).clickMenuItem(R.id.menu_reinstall_all) // while installing: no second confirmation
        assertSame(confirmation, ShadowDialog.getLatestDialog())
        assertEquals("com.example.fleet.messenger", removal.intent.data!!.schemeSpecificPart)
        answerUninstall(activity, started = removal)
        completeDownload() // Driver Log: installed, so removed first
        answerUninstall(activity)
        answerInstall(activity)
        completeDownload() // Route Planner: not installed
        answerInstall(activity)
        completeDownload() // Vehicle Check
        // Vehicle Check was installed at 2.0.0, so it too is removed before its install.
        answerUninstall(activity)
        answerInstall(activity)

        awaitInstalled(activity)
        // The list ends with three rows, so the removed not-licensed app no longer has one.
        assertEquals(List(3) { "Installed successfully" }, statuses(list))
    }

    @Test
    fun selfUpdateIsOpenedFromItsSnackbarAndTheRestFollowsAfterTheUpdate() {
        saveRegistration(1003, "SELF-1003", "TRUCK-0003")
        val activity = startApp()
        awaitRows(activity, 2)

        // Install all downloads the installer's own update first; instead of installing it, the
        // screen records IS_INSTALLER_APP_DOWNLOADED and offers it in a snackbar.
        installAll(activity)
        completeDownload()
        assertTrue(AppHost.idleUntil { prefs.getBoolean("IS_INSTALLER_APP_DOWNLOADED", false) })
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("A new version of the installer was downloaded. Press OK to install it.", snackbarText.text.toString())
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val opened = awaitStarted(activity, Intent.ACTION_VIEW)
        assertEquals("content", opened.intent.data!!.scheme)

        // the system installs the new version and tells the app
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = "6.6.3.0"
        activity.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(activity.packageName))
        assertTrue(AppHost.idleUntil { prefs.getBoolean("IS_APP_UPDATED", false) })

        // started again within three minutes, it installs the rest by itself, once
        val restarted = startApp()
        completeDownload() // Route Planner
        // Both markers are gone once the automatic install has started, so a later start does not
        // repeat it.
        assertEquals(false, prefs.contains("IS_APP_UPDATED") || prefs.contains("APP_UPDATE_TIMESTAMP"))
        answerInstall(restarted)
    }

    @Test
    fun updateOlderThanThreeMinutesInstallsNothingByItself() {
        saveRegistration(1003, "SELF-1003", "TRUCK-0003")
        // The update marker is four minutes old, past the three-minute window.
        prefs.edit().putBoolean("IS_APP_UPDATED", true)
            .putLong("APP_UPDATE_TIMESTAMP", System.currentTimeMillis() - 4 * 60 * 1000).commit()

        val activity = startApp()
        awaitRows(activity, 2)
        // Idles for a bounded time with a condition that never holds, giving any automatic
        // download time to be enqueued.
        AppHost.idleUntil(500) { false }
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        // The stale markers are cleared even though nothing was installed.
        assertEquals(false, prefs.contains("IS_APP_UPDATED") || prefs.contains("APP_UPDATE_TIMESTAMP"))
    }
}
