/*
 * Launches the app under AndroidHostRunner, with its settings file pointing at the installer and
 * collector services opened here. It then prints the visible view tree of the activity and of each
 * showing dialog as text lines. Both services close when the test returns, including the early
 * return when no device.id is given.
 */
package com.dorderix.mobileinstaller.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.stubs.CollectorStandIn
import com.dorderix.mobileinstaller.stubs.InstallerServiceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host: the manifest's launcher activity, through the real Application,
 * against the stand-ins in stubs/, and prints what the screen shows. With -Ddevice.id=ID it then
 * types that ID into the device-ID dialog and presses Save, as a user would, and prints the
 * screen again.
 *
 *     mvn -q test -Dtest=AppLauncher [-Ddevice.id=TRUCK-0001]
 */
@RunWith(AndroidHostRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        InstallerServiceStandIn().use { installer ->
            CollectorStandIn().use { collector ->
                AppHost.writeSettings(mapOf("installerServiceUrl" to installer.url, "collectorServerUrl" to collector.url))
                val app = RuntimeEnvironment.getApplication()
                val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                @Suppress("UNCHECKED_CAST")
                val launcherClass = Class.forName(launchIntent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(launcherClass, launchIntent).setup().get()
                // The condition is never true, so this always idles the main looper for the full
                // second, letting work started by the launch settle before the screen is read.
                AppHost.idleUntil(1_000) { false }
                printScreen(activity)

                val deviceId = System.getProperty("device.id") ?: return
                AppHost.enterDeviceId(deviceId)
                // Waits, up to the default ten seconds, for the loading indicator to stop being
                // visible, which the test takes as the work after Save having finished.
                AppHost.idleUntil { activity.findViewById<View>(R.id.loading_indicator).visibility != View.VISIBLE }
                AppHost.idleUntil(1_000) { false }
                printScreen(activity)
            }
        }
    }

    private fun printScreen(activity: Activity) {
        println("========== screen ==========")
        printViews(activity.window.decorView)
        // Dialogs that were shown and have since closed are passed over.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("---------- dialog ----------")
            printViews(dialog.window!!.decorView)
        }
        println("============================")
    }

    private fun printViews(view: View) {
        // Returning here skips the hidden view's whole subtree, not just its own line.
        if (view.visibility != View.VISIBLE) return
        // Order matters: EditText and Button extend TextView, so they must be tested first; the
        // Toolbar branch returns, leaving its child views unprinted.
        when (view) {
            is Toolbar -> return println("[${view.title}]")
            is EditText -> println("[ ${view.text.ifEmpty { view.hint }} ]")
            is Button -> println("( ${view.text}${if (view.isEnabled) "" else ", disabled"} )")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ProgressBar -> println("(loading)")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
