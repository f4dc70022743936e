package com.dorderix.mobileinstaller

import android.app.Dialog
import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorderix.mobileinstaller.activities.applist.AppListActivity
import com.dorderix.mobileinstaller.host.AndroidHostRunner
import com.dorderix.mobileinstaller.host.AppHost
import com.dorderix.mobileinstaller.stubs.CollectorStandIn
import com.dorderix.mobileinstaller.stubs.InstallerServiceStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * The app started as its host starts it, against the stand-ins in stubs/.
 */
@RunWith(AndroidHostRunner::class)
abstract class AppTestBase {
    val installer = InstallerServiceStandIn()
    val collector = CollectorStandIn()

    val prefs: SharedPreferences get() = MobileInstallerApplication.getSharedPreferences(0)

    @Before
    fun pointAppAtStandIns() {
        AppHost.writeSettings(mapOf("installerServiceUrl" to installer.url, "collectorServerUrl" to collector.url))
    }

    @After
    fun stopStandIns() {
        installer.close()
        collector.close()
    }

    fun startApp(): AppListActivity =
        Robolectric.buildActivity(AppListActivity::class.java).setup().get().also { AppHost.idleUntil { true } }

    /** Waits for the list to show the given number of rows. */
    fun awaitRows(activity: AppListActivity, count: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.app_info_list)
        AppHost.idleUntil { list.adapter?.itemCount == count && list.childCount == count }
        return list
    }

    /** Types the ID into the showing device-ID dialog and presses Save. */
    fun enterDeviceId(deviceId: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.device_id_input).setText(deviceId)
        dialog.findViewById<Button>(R.id.save_btn).performClick()
    }

    /** Waits for the device-ID dialog to show again after the one just closed. */
    fun awaitDeviceIdDialogAgain(closed: Dialog): Dialog {
        AppHost.idleUntil { ShadowDialog.getLatestDialog().let { it !== closed && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }
}
