/*
 * Checks the periodic update check from app start to its result. Each test sets up installed
 * packages, a saved registration or settings, and then calls `startApp`. It then waits on the
 * looper for a notification, a request count or a log line. `enqueuedPeriodMinutes` reads the
 * interval straight from WorkManager's database, so the period the app asked for can be compared
 * as a number.
 */
package com.dorderix.mobileinstaller.workers

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.dorderix.mobileinstaller.AppTestBase
import com.dorderix.mobileinstaller.activities.applist.AppListActivity
import com.dorderix.mobileinstaller.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class CheckForUpdatesTest : AppTestBase() {
    private val context get() = RuntimeEnvironment.getApplication()
    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(notificationManager).allNotifications

    /** The period of the app's update check, as WorkManager keeps it. */
    private fun enqueuedPeriodMinutes(): Long {
        // `single()` fails unless exactly one work item is kept under this unique name, so a
        // second enqueue of the periodic check would break these tests.
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork("CheckForUpdatesWorkerPeriodic").get().single().id
        val workManager = WorkManagerImpl.getInstance(context) // Room refuses the main thread
        // The DAO call runs on WorkManager's background executor, and `get()` blocks the test
        // until it returns the interval in milliseconds.
        val interval = FutureTask { workManager.workDatabase.workSpecDao().getWorkSpec(id.toString()).intervalDuration }
            .also { workManager.workTaskExecutor.backgroundExecutor.execute(it) }.get()
        // For example, 14,400,000 ms becomes 240 minutes.
        return TimeUnit.MILLISECONDS.toMinutes(interval)
    }

    @Test
    fun anAppNeedingAnUpdatePostsTheNotificationThatOpensTheAppList() {
        installPackage("com.example.fleet.driverlog", "3.1.9")
        saveRegistration(1001, "ACME-1001", "TRUCK-0001")

        startApp()

        // If `idleUntil` returns false, no notification appeared before it gave up.
        assertTrue(AppHost.idleUntil { notifications.isNotEmpty() })
        val notification = notifications.single()
        assertEquals("update_available_id", notification.channelId)
        assertNotNull(notificationManager.getNotificationChannel("update_available_id"))
        val opened = shadowOf(notification.contentIntent)
        // Both checks are paired so that one failure message shows both the intent kind and the
        // target class.
        assertEquals(true to AppListActivity::class.java.name, opened.isActivity to opened.savedIntent.component!!.className)
        // With no `pollServerTimer` setting written, the test expects a period of 240 minutes.
        assertEquals(240L, enqueuedPeriodMinutes())
    }

    @Test
    fun anUpToDateListPostsNone() {
        installPackage("com.example.fleet.driverlog", "3.2.0")
        installPackage("com.example.fleet.routes", "1.4.1")
        installPackage("com.example.fleet.inspection", "2.0.0")
        saveRegistration(1001, "ACME-1001", "TRUCK-0001")

        startApp()

        assertTrue(AppHost.idleUntil { installer.requestCount == 2 }) // the list's and the worker's
        // The condition is never true, so this runs the full 500 limit and gives any late
        // notification time to be posted.
        AppHost.idleUntil(500) { false }
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun withoutSavedIdsNoRequestIsMade() {
        startApp()

        assertTrue(AppHost.idleUntil { ShadowLog.getLogsForTag("CheckForUpdatesWorker").any { "invalid ID" in it.msg } })
        assertEquals(0, installer.requestCount)
    }

    @Test
    fun pollServerTimerSetsThePeriod() {
        // `pollServerTimer` is written as the string "30", and the test expects the enqueued
        // period to be exactly 30 minutes.
        AppHost.writeSettings(mapOf("installerServiceUrl" to installer.url, "collectorServerUrl" to collector.url, "pollServerTimer" to "30"))

        startApp()

        assertEquals(30L, enqueuedPeriodMinutes())
    }
}
