/*
 * Drives the app list screen against the installer service that AppTestBase points the app at.
 * Each test saves a registration, starts the activity and waits with AppHost.idleUntil for the
 * screen to settle. It checks how rows are labelled from the installed packages, the empty state,
 * and the error snackbar with its retry. It also checks that pull to refresh issues a new list
 * request, counted by installer.requestCount. pullToRefresh calls the SwipeRefreshLayout's
 * listener directly, so a refresh runs without a touch gesture.
 */
package com.dorderix.mobileinstaller.activities.applist

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppListTest : AppTestBase() {
    @Test
    fun rowsShowUpdateInstallUpToDateAndNotLicensed() {
        // Installed versions decide the rows: driverlog at 3.1.9 reads Update available,
        // inspection at 2.0.0 Up to date, and messenger Not enabled. Route Planner, with no
        // package installed, reads Not installed.
        installPackage("com.example.fleet.driverlog", "3.1.9")
        installPackage("com.example.fleet.inspection", "2.0.0")
        installPackage("com.example.fleet.messenger", "1.0")
        saveRegistration(1001, "ACME-1001", "TRUCK-0001")

        val activity = startApp()
        val list = awaitRows(activity, 4)

        assertEquals(listOf(
            "Driver Log: Update available",
            "Route Planner: Not installed",
            "Vehicle Check: Up to date",
            "Old Messenger: Not enabled"
        ), rows(list))
        // The not-enabled row's status text is expected in red.
        assertEquals(Color.RED, rowViews(list)[3].findViewById<TextView>(R.id.action_status_txt).currentTextColor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.install_btn).visibility)
        // For this customer, downloads over metered networks are turned on; the empty customer in
        // the next test leaves them off.
        assertTrue(prefs.getBoolean("IS_DOWNLOAD_OVER_METERED_ALLOWED", false))
    }

    @Test
    fun emptyListShowsTheEmptyText() {
        saveRegistration(1002, "EMPTY-1002", "TRUCK-0002")

        val activity = startApp()
        val emptyText = activity.findViewById<View>(R.id.app_info_list_empty_text)
        assertTrue(AppHost.idleUntil { emptyText.visibility == View.VISIBLE })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.install_btn).visibility)
        assertFalse(prefs.getBoolean("IS_DOWNLOAD_OVER_METERED_ALLOWED", true)) // Wi-Fi only

        // pull to refresh loads the list again (after the list's and the update check's requests)
        assertTrue(AppHost.idleUntil { installer.requestCount == 2 })
        // Taken only after the two start-up requests have arrived, so the refresh must add exactly
        // one more.
        val requestsBefore = installer.requestCount
        val swipe = pullToRefresh(activity)
        assertTrue(AppHost.idleUntil { installer.requestCount == requestsBefore + 1 })
        // The refresh indicator must be off again once the reload is done.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun failedLoadShowsTheErrorSnackbarWhoseTryAgainReloads() {
        saveRegistration(4040, "GONE-4040", "TRUCK-0404") // a customer the service does not know

        val activity = startApp()
        fun snackbarText() = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertTrue(AppHost.idleUntil { snackbarText()?.isShown == true })
        assertEquals("The list of apps could not be retrieved.", snackbarText().text.toString())
        assertTrue(AppHost.idleUntil { installer.requestCount == 2 }) // the list's and the update check's
        val requestsBefore = installer.requestCount

        // Clicking the snackbar's Try again must send exactly one new list request.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(AppHost.idleUntil { installer.requestCount == requestsBefore + 1 })

        // once the service knows the customer, a pull to refresh loads the list and takes the error away
        assertTrue(AppHost.idleUntil { snackbarText()?.isShown == true })
        // Switching the saved registration to a customer the service knows makes the next load
        // succeed.
        saveRegistration(1002, "EMPTY-1002", "TRUCK-0002")
        pullToRefresh(activity)
        assertTrue(AppHost.idleUntil { activity.findViewById<View>(R.id.app_info_list_empty_text).visibility == View.VISIBLE })
        assertTrue(AppHost.idleUntil { snackbarText()?.isShown != true })
    }

    /**
     * Reads the listener the activity registered from SwipeRefreshLayout's private mListener field
     * by reflection and calls it, as a pull gesture would; a rename of that field in the library
     * breaks this helper.
     */
    private fun pullToRefresh(activity: AppListActivity): SwipeRefreshLayout {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }
}
