/*
 * Checks the file log writer end to end. The app's own logging setup writes lines tagged with the
 * calling method, and a Warn-level writer drops lower levels. Size-based rolling keeps a fixed
 * number of files, which the zipped-logs file gathers oldest first. Files land under the app's
 * external files folder, so external storage is mounted before each test.
 */
package com.dorderix.mobile.logging

import android.os.Environment
import android.os.Looper
import com.dorderix.mobile.logging.LogMessage.LogLevel
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.activities.applist.AppListViewModel
import com.dorderix.mobileinstaller.host.AndroidHostRunner
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidHostRunner::class)
class LoggingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the folder is looked up on each use, after mountExternalStorage has run.
     */
    private val logDir get() = File(app.getExternalFilesDir(null), FileLogWriter.LOG_FILE_DIR)

    @Before
    fun mountExternalStorage() {
        // As on a device; Robolectric reports external storage as removed by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @Test
    fun appSetupWritesTaggedLinesWithCallerToInstallerLog() {
        // Confirms the runner started the manifest's Application class.
        assertTrue(app is MobileInstallerApplication)
        // A new process starts without writers; earlier tests in this JVM may have left the app's.
        LogManager.removeWriters(*LogManager.getWriters().toTypedArray())
        // The flag is static as well, so it is cleared along with the writers before setup runs
        // again.
        LoggingHelper.isFileLogWriterInitialized = false

        AppListViewModel().setupLogging()
        // Runs whatever setupLogging posted to the main looper before logging starts.
        shadowOf(Looper.getMainLooper()).idle()
        val logger = LogManager.getLogger("LoggingTest")
        logger.info("queued info line")
        logger.error("urgent error line") // synchronous: also flushes the queued info line

        val lines = File(logDir, "Installer.log").readLines()
        // Each check matches the end of a line, from the tab before the level letter, so whatever
        // comes before it does not matter; the file's lines serve as the failure message.
        assertTrue(lines.toString(), lines.any {
            it.endsWith("\tI AppListViewModel(setupLogging)\tsetupLogging() file and logcat logging setup completed.")
        })
        assertTrue(lines.toString(), lines.any {
            it.endsWith("\tI LoggingTest(appSetupWritesTaggedLinesWithCallerToInstallerLog)\tqueued info line")
        })
        assertTrue(lines.toString(), lines.any {
            it.endsWith("\tE LoggingTest(appSetupWritesTaggedLinesWithCallerToInstallerLog)\turgent error line")
        })
    }

    @Test
    fun writerAtWarnDropsLowerLevelsAndKeepsWarnAndError() {
        val writer = FileLogWriter(app, "LevelTest", LogLevel.Warn, 1, 0L)
        writer.log(LogLevel.Debug, "Level", "debug dropped")
        writer.log(LogLevel.Info, "Level", "info dropped")
        writer.log(LogLevel.Warn, "Level", "warn kept")
        writer.log(LogLevel.Error, "Level", "error kept")

        val text = File(logDir, "LevelTest.log").readText()
        assertFalse(text, text.contains("dropped"))
        // Called on the writer directly, so no logger frame is found and the caller shows as
        // <unknown>; each line ends in CR LF.
        assertTrue(text, text.contains("\tW Level(<unknown>)\twarn kept\r\n"))
        assertTrue(text, text.contains("\tE Level(<unknown>)\terror kept\r\n"))
    }

    @Test
    fun rollingKeepsAtMostTheFileCountAndTheZipHoldsThemOldestFirst() {
        // Each line is longer than 10 bytes, so every write after the first rolls the files.
        val writer = FileLogWriter(app, "RollTest", LogLevel.Info, 3, 10L)
        for (i in 1..4) writer.log(LogLevel.Error, "Roll", "line $i")

        fun linesOf(name: String) = File(logDir, name).readLines().map { it.substringAfterLast('\t') }
        assertEquals(listOf("line 4"), linesOf("RollTest.log"))
        assertEquals(listOf("line 3"), linesOf("RollTest1.log"))
        assertEquals(listOf("line 2"), linesOf("RollTest2.log"))
        assertFalse(File(logDir, "RollTest3.log").exists())

        val zip = writer.getZippedLogsFile(app)
        // The zip goes to the external cache folder, named after the writer.
        assertEquals(File(app.externalCacheDir, "RollTest.zip"), zip)
        ZipFile(zip).use { zipFile ->
            val entries = zipFile.entries().toList()
            assertEquals(listOf("RollTest2.log", "RollTest1.log", "RollTest.log"), entries.map { it.name })
            assertEquals(listOf("line 2", "line 3", "line 4"), entries.map {
                // trimEnd removes the trailing CR LF before the text after the last tab is taken.
                zipFile.getInputStream(it).reader().readText().trimEnd().substringAfterLast('\t')
            })
        }
    }
}
