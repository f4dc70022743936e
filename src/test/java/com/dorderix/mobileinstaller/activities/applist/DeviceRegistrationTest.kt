/*
 * Tests where entering a device ID in the start-up dialog leads, one case per ID the installer
 * service answers. A known ID saves the customer key, customer ID and device ID, and lists the
 * apps. A client error saves nothing and sets the view model's network error text. A server error
 * sends one request to the collector and reopens the dialog with the ID in its error. An
 * unreachable service reopens the dialog with the network error.
 */
package com.dorderix.mobileinstaller.activities.applist

import android.widget.TextView
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class DeviceRegistrationTest : AppTestBase() {
    private val networkError =
        "The device could not be registered. Check the network connection and try again."

    @Test
    fun knownDeviceIdIsSavedAndItsAppsListed() {
        val activity = startApp()
        enterDeviceId("TRUCK-0001")

        // awaitRows only returns once three rows are bound, so this also proves the list loaded
        // right after registration.
        assertEquals(3, awaitRows(activity, 3).adapter!!.itemCount)
        assertEquals(1001L, prefs.getLong("CUSTOMER_KEY", 0))
        assertEquals("ACME-1001", prefs.getString("CUSTOMER_ID", null))
        assertEquals("TRUCK-0001", prefs.getString("DEVICE_ID", null))
        // CUSTOMER_IS_OT1 must have been written as false; the default of true would fail the
        // check.
        assertFalse(prefs.getBoolean("CUSTOMER_IS_OT1", true))
        // A successful registration sends nothing to the collector.
        assertEquals(0, collector.requestCount)
    }

    @Test
    fun clientErrorOtherThanDeviceNotFoundGivesTheNetworkErrorText() {
        val activity = startApp()
        enterDeviceId("TRUCK-0004") // disabled: 403 with ErrorCode 12

        assertTrue(AppHost.idleUntil { activity.vm.deviceRegistrationError != null })
        assertEquals(networkError, activity.vm.deviceRegistrationError)
        assertEquals(0, collector.requestCount)
        assertEquals(0L, prefs.getLong("CUSTOMER_KEY", 0))
    }

    @Test
    fun serverErrorGoesToSwitchRegistration() {
        startApp()
        val first = ShadowDialog.getLatestDialog()
        enterDeviceId("TRUCK-0005") // its customer is missing: 500

        val again = awaitDeviceIdDialogAgain(first)
        // The server error reaches the collector exactly once before the dialog reopens.
        assertEquals(1, collector.requestCount)
        assertEquals("The device ID TRUCK-0005 could not be registered.",
            again.findViewById<TextView>(R.id.error_text).text.toString())
    }

    @Test
    fun failedCallShowsTheDialogAgainWithTheNetworkError() {
        startApp()
        val first = ShadowDialog.getLatestDialog()
        // Closing the service first makes the registration call fail.
        installer.close()
        enterDeviceId("TRUCK-0001")

        val again = awaitDeviceIdDialogAgain(first)
        assertTrue(again.isShowing)
        assertEquals(networkError, again.findViewById<TextView>(R.id.error_text).text.toString())
        assertNull(prefs.getString("DEVICE_ID", null))
    }
}
