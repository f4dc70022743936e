/*
 * Checks the list screen's first start without a saved registration. The activity is built through
 * setup and the main looper is drained. Then the toolbar must carry its title, the app list view
 * must exist, and the most recent dialog must be a showing DeviceIdDialog.
 */
package com.dorderix.mobileinstaller

import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorderix.mobileinstaller.activities.applist.AppListActivity
import com.dorderix.mobileinstaller.common.views.DeviceIdDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.dorderix.mobileinstaller.host.AndroidHostRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidHostRunner::class)
class AppStartTest {
    @Test
    fun firstStartShowsToolbarListAndDeviceIdDialog() {
        val activity = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        // Draining the main looper lets posted work, such as showing the dialog, run before the
        // assertions read the views.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Company Apps", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertNotNull(activity.findViewById<RecyclerView>(R.id.app_info_list))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is DeviceIdDialog && dialog.isShowing)
    }
}
