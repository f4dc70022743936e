package com.dorderix.mobileinstaller

import android.app.Dialog
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        AppHost.idleUntil { list.adapter?.itemCount == count }
        return list
    }

    /** Registers a package with the host's package manager, as an install on a device does. */
    fun installPackage(packageName: String, versionName: String) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            this.versionName = versionName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** Saves a registration, as an earlier start of the app did. */
    fun saveRegistration(customerKey: Long, customerId: String, deviceId: String) {
        prefs.edit().putLong("CUSTOMER_KEY", customerKey).putString("CUSTOMER_ID", customerId)
            .putString("DEVICE_ID", deviceId).commit()
    }

    /** Each row, as the list's adapter binds it, as "name: status text". */
    fun rows(list: RecyclerView): List<String> = rowViews(list).map {
        it.findViewById<TextView>(R.id.client_app_name).text.toString() + ": " +
            it.findViewById<TextView>(R.id.action_status_txt).text
    }

    fun rowViews(list: RecyclerView): List<View> {
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    fun enterDeviceId(deviceId: String) = AppHost.enterDeviceId(deviceId)

    /** Waits for the device-ID dialog to show again after the one just closed. */
    fun awaitDeviceIdDialogAgain(closed: Dialog): Dialog {
        AppHost.idleUntil { ShadowDialog.getLatestDialog().let { it !== closed && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }
}
