/*
 * Checks the permission flow of the list screen at start. It asks for fine location, and a denial
 * leads to a snackbar whose Try again asks again. This also holds after the activity is recreated,
 * where the snackbar shows the general text. With location already granted, the start goes on to
 * the settings screen that allows installs from this app as a source.
 */
package com.dorderix.mobileinstaller.activities.applist

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.host.AppHost
import com.google.android.material.R as MaterialR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PermissionsTest : AppTestBase() {
    private val location = listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Waits for the snackbar's text; its Try again asks for location again. */
    private fun assertTryAgainAsksAgain(activity: AppListActivity, text: String) {
        val snackbarText = { activity.findViewById<TextView>(MaterialR.id.snackbar_text) }
        assertTrue(AppHost.idleUntil { snackbarText()?.isShown == true })
        val action = activity.findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals(text to "Try again", snackbarText().text.toString() to action.text.toString())
        // Keeping the previous request lets the check after the click prove that a new request was
        // made, not that the old one was read again.
        val before = shadowOf(activity).lastRequestedPermission
        action.performClick()
        assertNotSame(before, shadowOf(activity).lastRequestedPermission)
        assertEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun deniedLocationShowsTryAgainThatAsksAgainAlsoAfterRecreation() {
        val controller = Robolectric.buildActivity(AppListActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        // Request code and permissions are compared as pairs, so one assertion reports both.
        assertEquals(4 to location, request.requestCode to request.requestedPermissions.toList())

        // The denial is delivered by hand, as the system would deliver it after the user refuses.
        controller.get().onRequestPermissionsResult(4, location.toTypedArray(), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTryAgainAsksAgain(controller.get(), "The app needs the location permission to work.")

        // After recreation the snackbar carries the general permissions text rather than the
        // location one.
        controller.recreate()
        assertTryAgainAsksAgain(controller.get(), "The app needs the requested permissions to work.")
    }

    @Test
    fun withLocationGrantedItAsksToAllowInstallsFromThisSource() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // The first activity started for a result must be the unknown-sources settings screen for
        // this package.
        val started = shadowOf(startApp()).nextStartedActivityForResult

        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.action)
        assertEquals("package:com.dorderix.mobileinstaller" to 3, started.intent.dataString to started.requestCode)
    }
}
