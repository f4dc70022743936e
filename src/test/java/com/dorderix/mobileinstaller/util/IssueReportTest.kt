/*
 * Tests the Report issue menu. Picking an issue type builds a chooser around a mailto send intent
 * with the saved addresses, a subject, a body of registration and device lines, and a zipped log
 * file served through the app's FileProvider. UriGrants records grant and revoke calls in a shared
 * list. From it the test checks that the app picked in the chooser may read the log URI. It also
 * checks that the grant is revoked and IssueReport's fields are cleared once the chooser's result
 * returns.
 */
package com.dorderix.mobileinstaller.util

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.appcompat.app.AlertDialog
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.activities.applist.AppListActivity
import com.dorderix.mobileinstaller.host.AppHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@Config(shadows = [IssueReportTest.UriGrants::class])
class IssueReportTest : AppTestBase() {
    /**
     * The read-only grant flag that both the grant and the revoke entries are expected to carry.
     */
    private val read = Intent.FLAG_GRANT_READ_URI_PERMISSION

    /** The system's URI grants, which the host otherwise drops: each call as "grant|revoke package uri flags". */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class UriGrants : ShadowContextImpl() {
        @Implementation
        fun grantUriPermission(toPackage: String?, uri: Uri?, modeFlags: Int) { calls += "grant $toPackage $uri $modeFlags" }

        @Implementation
        fun revokeUriPermission(targetPackage: String?, uri: Uri?, modeFlags: Int) { calls += "revoke $targetPackage $uri $modeFlags" }

        /**
         * Kept in the companion so the Before method and the assertions reach the same list;
         * startLikeADevice clears it before each test.
         */
        companion object { val calls = mutableListOf<String>() }
    }

    @Before
    fun startLikeADevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        UriGrants.calls.clear()
        saveRegistration(1001, "ACME-1001", "TRUCK-0001")
    }

    /** Picks the issue type at the given row of the menu item's dialog; returns the chooser it starts. */
    private fun reportIssue(activity: AppListActivity, row: Int): Intent {
        // The menu item is passed straight to onOptionsItemSelected rather than clicked in a menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.report_issue_menu_item))
        AppHost.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, row, it.getItemIdAtPosition(row)) }
        AppHost.idleUntil { true }
        // The chooser is started for a result, which is how the app learns that the report has
        // returned.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun choosingATypeStartsTheChooserForAMailToTheSavedAddressWithTheZippedLogs() {
        prefs.edit().putString("ISSUE_REPORT_EMAIL_ADDRESSES", "fleet-it@example.com").commit()
        val activity = startApp()

        // Row 1 is the Update type, as the body's Issue type line confirms.
        val chooser = reportIssue(activity, 1)

        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:"), mail.data)
        assertArrayEquals(arrayOf("fleet-it@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Mobile Installer issue report", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        for (line in listOf("Customer ID: ACME-1001", "Device ID: TRUCK-0001", "Issue type: Update", "Software version: 6.6.2.6"))
            // Each expected line must appear whole among the body's lines, and the body is shown
            // if it does not.
            assertTrue(body, body.lines().contains(line))
        // The Time line must carry a value, so it is longer than its six-character label.
        assertTrue(body, body.lines().any { it.startsWith("Time: ") && it.length > 6 })
        assertTrue(body, body.lines().any { it.startsWith("OS API level: ") })

        val logs = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", logs.scheme)
        assertEquals("com.dorderix.mobileinstaller.fileprovider", logs.authority)
        // Querying the content URI gives the zip's display name and a size above zero, which shows
        // the archive was written.
        activity.contentResolver.query(logs, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Installer.zip", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertTrue(it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0)
        }
    }

    @Test
    fun theChosenMailAppMayReadTheLogsUntilTheReportReturns() {
        val activity = startApp()
        val chooser = reportIssue(activity, 0)
        val logs = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

        // The chooser reports the picked app as the system does: through the IntentSender, which
        // Android 15 keeps under EXTRA_CHOOSER_RESULT_INTENT_SENDER, with EXTRA_CHOSEN_COMPONENT filled in.
        val picked = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose"))
        chooser.getParcelableExtra<IntentSender>(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)!!
            .sendIntent(activity, 0, picked, null, null)
        // Waits until the chosen component has led the app to grant access.
        AppHost.idleUntil { UriGrants.calls.isNotEmpty() }

        // Exactly one grant, to the chosen package, for the log URI with read access.
        assertEquals(listOf("grant com.example.mail $logs $read"), UriGrants.calls)
        assertEquals("com.example.mail", IssueReport.mAppClientPackageName)
        // IssueReport keeps the package and the URI until the result, so it can revoke the grant
        // then.
        assertEquals(logs, IssueReport.mAttachment)

        // Handing back the chooser's result makes the app revoke the grant and clear both fields.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)

        assertEquals("revoke com.example.mail $logs $read", UriGrants.calls.last())
        assertNull(IssueReport.mAppClientPackageName)
        assertNull(IssueReport.mAttachment)
    }
}
