package com.dorderix.mobileinstaller.workers

import android.widget.TextView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationResponseDto
import com.dorderix.mobile.dataservice.xrs.serializer.Serializer
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.activities.applist.AppListActivity
import com.dorderix.mobileinstaller.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

class SwitchRegistrationTest : AppTestBase() {
    /** The switch customer is saved and its one app listed. */
    private fun assertSwitchCustomerSaved(activity: AppListActivity) {
        // Saving happens asynchronously, so the test waits on `CUSTOMER_KEY` first and reads the
        // other keys only after it has been written.
        assertTrue(AppHost.idleUntil { prefs.getLong("CUSTOMER_KEY", 0) == 5555L })
        assertEquals("55555", prefs.getString("CUSTOMER_ID", null))
        assertEquals("SWITCH_CLIENT", prefs.getString("DEVICE_ID", null))
        assertTrue(prefs.getBoolean("CUSTOMER_IS_OT1", false))
        // `awaitRows` is given 1, and the adapter must then hold exactly one item.
        assertEquals(1, awaitRows(activity, 1).adapter!!.itemCount)
    }

    @Test
    fun deviceUnknownToTheInstallerServiceRegistersWithTheCollector() {
        val activity = startApp()
        enterDeviceId("SW-2001") // registered at the collector: status 0

        assertSwitchCustomerSaved(activity)
    }

    @Test
    fun deviceKnownButNewToTheCollectorIsRegisteredToo() {
        val activity = startApp()
        enterDeviceId("SW-2002") // known but new at the collector: status 38

        assertSwitchCustomerSaved(activity)
    }

    @Test
    fun collectorRefusalShowsTheRegistrationErrorNamingTheId() {
        startApp()
        // The first dialog is kept so that `awaitDeviceIdDialogAgain` can tell a newly shown
        // dialog from it.
        val first = ShadowDialog.getLatestDialog()
        enterDeviceId("SW-9999") // unknown at the collector: status 3

        val again = awaitDeviceIdDialogAgain(first)
        assertEquals("The device ID SW-9999 could not be registered.", again.findViewById<TextView>(R.id.error_text).text.toString())
        // A result of 0, the default, means no customer key was saved.
        assertEquals(0L, prefs.getLong("CUSTOMER_KEY", 0))
    }

    @Test
    fun requestRunAgainInANewProcessBeforeAnyEnqueueReportsToNoHandler() {
        // a new process: no handler set yet, while WorkManager runs the pending request again
        SwitchRegistrationWorker.switchRegistrationResponseHandler = null
        // The request is enqueued straight to WorkManager, bypassing the dialog, with only the
        // mobile ID as input.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(OneTimeWorkRequestBuilder<SwitchRegistrationWorker>()
            .setInputData(workDataOf(SwitchRegistrationWorker.KEY_MOBILEID to "SW-2001")).build())

        assertTrue(AppHost.idleUntil { collector.requestCount == 1 })
        AppHost.idleUntil(500) { false } // the response arrives on the main looper
        // With the handler null, the collector's answer is dropped, so no customer key is stored.
        assertEquals(0L, prefs.getLong("CUSTOMER_KEY", 0))
    }

    @Test
    fun responseBodiesAreReadByTheirStatusLayout() {
        // Each body starts with the status as a short, followed by that status's fields, and is
        // parsed back through `fromBytes` exactly as a response would be.
        fun read(status: Int, body: TransactionStream.() -> Unit) = MobileRegistrationResponseDto().apply {
            fromBytes(TransactionStream(Serializer()).apply { appendShort(status); body() }.toByteArray())
        }
        // Status 0 reads four company strings, three booleans, the secondary company ID and then
        // three more strings, of which only the tenant is checked here.
        val registered = read(0) {
            appendStrings("Co", "C1", "Org", "O1"); appendBoolean(true); appendBoolean(false); appendBoolean(true)
            appendString("SEC"); appendStrings("tenant", "https://sso.invalid", "secret")
        }
        assertEquals(listOf("Co", "C1", "Org", "O1", "SEC", "tenant"), with(registered) {
            listOf(companyName, companyId, organizationName, organizationId, secondaryCompanyId, tenantId)
        })
        // Status 42 puts the other device's ID first, before the four company strings.
        val otherDevice = read(42) { appendString("DEV-7"); appendStrings("Co", "C1", "Org", "O1") }
        assertEquals("DEV-7" to "Co", otherDevice.deviceId to otherDevice.companyName)
        // Status 40 follows the four company strings directly with Bluetooth address, OS info and
        // contact number, with no booleans.
        val invalid = read(40) { appendStrings("Co", "C1", "Org", "O1", "AA:BB", "os 1", "555-0100") }
        assertEquals(listOf("AA:BB", "os 1", "555-0100"), listOf(invalid.bluetoothAddress, invalid.osInfo, invalid.contactNumber))
        // Status 69 has three booleans and then six strings, and Bluetooth address and OS info are
        // the last two.
        val ivga = read(69) { appendStrings("Co", "C1", "Org", "O1"); repeat(3) { appendBoolean(false) }; appendStrings("S", "T", "F", "X", "BT", "os 2") }
        assertEquals("BT" to "os 2", ivga.bluetoothAddress to ivga.osInfo)
    }
}
