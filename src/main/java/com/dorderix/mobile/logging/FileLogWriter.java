/*
 * Appends formatted log lines to a size-capped file in a Logs folder and packs the current and
 * rolled files into a zip in the external cache. FileLogWriter filters each message by level and
 * hands it to LogHandler, which runs on its own HandlerThread, so all opening, writing, rolling
 * and zipping happen one at a time on that thread. Non-urgent messages are queued as handler
 * messages and the caller returns at once. Error messages and archive requests are posted as
 * FutureTasks, and the caller blocks on get() until the handler thread has run them behind
 * everything queued earlier.
 */
package com.dorderix.mobile.logging;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes logs to a file.
 *
 */

public class FileLogWriter implements ILogWriter {
    private static final String TAG = FileLogWriter.class.getSimpleName();
    /**
     * Used only when the constructor receives a maxLogFileSize of exactly 0.
     */
    private static final long DEFAULT_MAX_LOG_FILE_SIZE = 4194304; // 4 MB
    /**
     * Fallback when maximumLogFiles is zero or negative; with 1, rollLogFiles renames nothing
     * because its loop starts at -1.
     */
    private static final int DEFAULT_MAX_LOG_FILES = 1;
    public static final String LOG_FILE_DIR = "Logs";

    public static final String DEFAULT_LOG_FILE_EXTENSION = ".log";
    /**
     * Tab-separated fields: timestamp, thread id, level letter, tag with caller method in
     * parentheses, then the text, ended by CRLF; for example "<time>\t1234\tI
     * MainActivity(onCreate)\tStarted\r\n".
     */
    private static final String MESSAGE_FORMAT = "%s\t%d\t%s %s(%s)\t%s\r\n";
    private static final String DATE_FORMAT = "yyyyMMdd HH:mm:ss.SSSZ";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance from this
     * ThreadLocal.
     */
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        }
    };

    /**
     * This field is static, so the last constructed writer's count is shared. Each writer's
     * handler keeps its own count, and getLogFilesToArchive reads that.
     */
    private static int mMaxLogFiles = DEFAULT_MAX_LOG_FILES + 3;

    /**
     * Minimum level written, compared by enum ordinal in log, so Verbose admits every level and
     * Error admits only errors.
     */
    private LogMessage.LogLevel mLogLevel;

    /**
     * Owns the background looper; every file operation goes through it.
     */
    private final LogHandler mHandler;

    /**
     * Blocks until the handler thread has zipped every existing log file; returns null on failure
     * or when no file exists.
     */
    public File getZippedLogsFile(Context context) {
        return mHandler.createZipArchive(context);
    }

    /**
     * The synchronous Debug write makes this call wait until that line and everything queued
     * before it are on disk; files last modified before the date are then left out of the zip.
     */
    public File getZippedLogsFile(Context context, Date modifiedAfterDate) {
        mHandler.writeMessage(true, new LogMessage(TAG, LogMessage.LogLevel.Debug, "getZippedLogsFile flushing message buffer"));
        return mHandler.createZipArchive(context, modifiedAfterDate);
    }

    public FileLogWriter(Context context, String logFileName,
                         LogMessage.LogLevel minimumLogLevel, int maximumLogFiles,
                         Long maxLogFileSize)
    {
        // External app storage is used when mounted, otherwise internal storage; see
        // createApplicationFolder.
        File logDir = createApplicationFolder(context);
        mLogLevel = minimumLogLevel;

        // ensure that we set the manager and enum to something valid in case the app settings are not valid
        if (mLogLevel == null)
            mLogLevel = LogMessage.LogLevel.Info;

        // ensure the provided log level is set for file writer
        LogManager.updateFileLoggingLevel(mLogLevel);

        mMaxLogFiles = maximumLogFiles;
        if (mMaxLogFiles == 0 || mMaxLogFiles < 0)
            mMaxLogFiles = DEFAULT_MAX_LOG_FILES;

        // Only zero selects the 4 MB default; any other value passes through unchanged.
        if (maxLogFileSize == 0) {
            maxLogFileSize = DEFAULT_MAX_LOG_FILE_SIZE;
        }

        // Active file is <name>.log; rolled copies become <name>1.log, <name>2.log and so on.
        File logFile = new File(logDir, logFileName +
                FileLogWriter.DEFAULT_LOG_FILE_EXTENSION);
        try {
            // Creates an empty file only if none exists, keeping earlier content; a failure is
            // just printed, and tryGetWriter tries to open the file again on each write.
            logFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // getLooper blocks until the started thread has prepared its looper, so the handler can be
        // built right after.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        Looper looper = thread.getLooper();

        mHandler = new LogHandler(looper, logFile, mMaxLogFiles, maxLogFileSize);
    }

    @Override
    public void log(LogMessage.LogLevel level, String tag, String str) {
        // With mLogLevel Info (ordinal 2), Warn (3) and Error (4) pass while Debug (1) is dropped.
        if (mLogLevel.ordinal() <= level.ordinal()) {
            // Only Error is urgent, so only errors make the caller wait until the line is written.
            mHandler.writeMessage(level.isUrgent(), LogMessage.obtain(tag, level, str));
        }
    }

    /**
     * Package-private; LogManager.updateFileLoggingLevel calls it for each registered
     * FileLogWriter.
     */
    void setLogLevel(LogMessage.LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * Static nested class, so it holds no reference to the outer writer; mWriter is read and
     * changed only by code running on this handler's looper.
     */
    private static class LogHandler extends Handler {
        private static final int MESSAGE_WRITE = 100;

        private final File mLogFile;
        private final File mLogDir;
        private final int mMaxFileCount;
        private final long mMaxFileSize;

        /**
         * Opened lazily by tryGetWriter and set to null by closeWriter after a roll or write
         * error, so the next write reopens the file.
         */
        private BufferedWriter mWriter;

        LogHandler(Looper looper, File logFile, int maxLogFiles, long maxLogFileSize) {
            super(looper);
            mLogFile = logFile;
            mLogDir = logFile.getParentFile();
            mMaxFileCount = maxLogFiles;
            mMaxFileSize = maxLogFileSize;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_WRITE:
                    // The cast holds because writeMessage(boolean, ...) sends MESSAGE_WRITE only
                    // with a LogMessage; posted Runnables bypass this switch.
                    LogMessage message = (LogMessage) msg.obj;
                    writeMessage(message);
                    break;
            }
        }

        void writeMessage(boolean synchronous, LogMessage message) {
            if (!synchronous) {
                obtainMessage(MESSAGE_WRITE, message).sendToTarget();
            } else {
                WriteMessageTask task = new WriteMessageTask(this, message);
                task.postAndWait();
            }
        }

        File createZipArchive(Context context) {
            CreateArchiveTask task = new CreateArchiveTask(context, this, null);
            return task.postAndGet();
        }

        File createZipArchive(Context context, Date modifiedAfterDate) {
            CreateArchiveTask task = new CreateArchiveTask(context, this, modifiedAfterDate);
            return task.postAndGet();
        }

        private void writeMessage(LogMessage message) {
            // Checked before writing, so a file may pass the limit by one line; with a 4194304
            // cap, a 4194300-byte file takes the next line whole and rolls on the following write.
            if (mLogFile.length() > mMaxFileSize) {
                // Switch to next file
                rollLogFiles();
            }

            BufferedWriter writer = tryGetWriter();
            // When no writer can be opened the message is dropped without being returned to the
            // pool.
            if (writer == null) return;

            try {
                String timestamp = SIMPLE_DATE_FORMAT.get().format(message.getTime());
                String msg = String.format(Locale.getDefault(),
                        MESSAGE_FORMAT,
                        timestamp, message.getThreadId(),
                        message.getLevel(), message.getTag(), message.getCallerName(), message.getText());
                writer.append(msg);
                // Flushing each line keeps the length check above and any zip read from disk up to
                // date.
                writer.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Dropping the writer makes the next message reopen the file.
                closeWriter();
            } finally {
                // Returns the message to the pool on every path past the writer check; it must not
                // be used afterwards.
                message.recycle();
            }
        }

        /**
         * The writer is closed first so the active file can be renamed; the next write's
         * tryGetWriter then creates a fresh active file.
         */
        private void rollLogFiles() {
            closeWriter();

            String fileName = mLogFile.getName();
            int suffixIndex = fileName.lastIndexOf(".");
            // Splits at the last dot, so "app.log" gives "app" and ".log"; a name with no dot gets
            // an empty extension.
            String prefix = suffixIndex >= 0 ? fileName.substring(0, suffixIndex) : fileName;
            String extension = suffixIndex >= 0 ? fileName.substring(suffixIndex) : "";
            // Runs from the oldest slot down so each file moves before its target is reused; with
            // mMaxFileCount 3, app1.log becomes app2.log, then app.log becomes app1.log.
            for (int i = mMaxFileCount - 2; i >= 0; --i) {
                File srcFile = new File(mLogDir, prefix + (i == 0 ? "" : String.valueOf(i)) + extension);
                File destFile = new File(mLogDir, prefix + (i + 1) + extension);
                srcFile.renameTo(destFile);
            }
        }

        private void closeWriter() {
            if (mWriter == null) return;

            try {
                mWriter.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Nulled even when close throws, so tryGetWriter opens a new writer next time.
                mWriter = null;
            }
        }

        private BufferedWriter tryGetWriter() {
            // Open the writer if it is null
            if (mWriter != null) return mWriter;

            File appLogDir = mLogFile.getParentFile();
            // A null parent counts as an existing folder.
            boolean logDirExists = appLogDir == null || appLogDir.exists();
            boolean logFileCreated = logDirExists;

            // Recreates the folder if it was removed after construction; mkdirs also builds
            // missing parents.
            if (appLogDir != null && !appLogDir.exists())
                logFileCreated = appLogDir.mkdir() || appLogDir.mkdirs();

            if (logFileCreated) {
                try {
                    // Append mode keeps existing content across restarts, while after a roll the
                    // renamed file leaves a new empty one.
                    mWriter = new BufferedWriter(new FileWriter(mLogFile, true));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    mWriter = null;
                }
            }

            return mWriter;
        }

        /**
         * Lets an urgent write run on the handler thread while the calling thread waits on get().
         */
        private class WriteMessageTask extends FutureTask<Void> {
            private final WeakReference<LogHandler> mHandlerRef;

            WriteMessageTask(LogHandler handler, LogMessage message) {
                super(new WriteMessageRunnable(handler, message), null);

                mHandlerRef = new WeakReference<>(handler);
            }

            void postAndWait() {
                LogHandler handler = mHandlerRef.get();
                if (handler == null) return;

                // Queued behind anything already posted or sent, so earlier asynchronous messages
                // are written first.
                handler.post(this);
                // Interruption of the waiting thread or an exception from the write is only
                // printed, and the caller continues.
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    ex.printStackTrace();
                }
            }
        }

        private class WriteMessageRunnable implements Runnable {
            private final WeakReference<LogHandler> mHandlerRef;
            private final LogMessage mMessage;

            WriteMessageRunnable(LogHandler handler, LogMessage message) {
                mHandlerRef = new WeakReference<>(handler);

                mMessage = message;
            }

            @Override
            public void run() {
                LogHandler handler = mHandlerRef.get();
                if (handler == null) return;

                handler.writeMessage(mMessage);
            }
        }

        /**
         * Carries the archive File built by CreateArchiveCallable on the handler thread back to
         * the calling thread.
         */
        private class CreateArchiveTask extends FutureTask<File> {
            private final WeakReference<LogHandler> mHandlerRef;

            CreateArchiveTask(Context context, LogHandler handler, Date modifiedAfterDate) {
                // The callable is an inner class of the handler, so it reads mLogFile and
                // mMaxFileCount directly.
                super(new CreateArchiveCallable(context, modifiedAfterDate));

                mHandlerRef = new WeakReference<>(handler);
            }

            File postAndGet() {
                LogHandler handler = mHandlerRef.get();
                if (handler == null) return null;

                handler.post(this);
                try {
                    return get();
                } catch (InterruptedException | ExecutionException ex) {
                    ex.printStackTrace();
                }

                // Null both when the wait was interrupted and when the callable threw.
                return null;
            }
        }

        private final class CreateArchiveCallable implements Callable<File> {
            private static final String ZIP_SUFFIX = "zip";
            private Context mContext;
            private Date mModifiedAfterDate;

            CreateArchiveCallable(Context context, Date modifiedAfterDate) {
                mContext = context;

                mModifiedAfterDate = modifiedAfterDate;
            }

            @Override
            public File call() {
                String fileName = mLogFile.getName();
                int suffixIndex = fileName.lastIndexOf(".");
                String prefix = suffixIndex >= 0 ? fileName.substring(0, suffixIndex) : fileName;

                // Named from the log file prefix, so app.log gives app.zip; an earlier archive is
                // deleted first, and null is returned if it can't be.
                File zipFile = new File(mContext.getExternalCacheDir(), prefix + "." + ZIP_SUFFIX);
                if (zipFile.exists() && !zipFile.delete())
                    return null;

                List<File> logFiles = getLogFilesToArchive();
                // Null rather than an empty zip, for example when every file is older than the
                // given date.
                if (logFiles.size() == 0)
                    return null;

                try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile, false)))) {
                    // One 2 KB buffer is reused for every entry.
                    int bufferSize = 2 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead;

                    for (File file : logFiles) {
                        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                            // Entries carry bare file names, so the zip has no folders.
                            ZipEntry entry = new ZipEntry(file.getName());
                            out.putNextEntry(entry);
                            // Copies until read returns -1 at end of stream.
                            while ((bytesRead = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, bytesRead);
                            }
                            out.closeEntry();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // An archive that an IOException ended early is not returned.
                    return null;
                }

                return zipFile;
            }

            private List<File> getLogFilesToArchive() {
                List<File> files = new ArrayList<>(mMaxFileCount);

                File logDir = mLogFile.getParentFile();
                String fileName = mLogFile.getName();
                int suffixIndex = fileName.lastIndexOf(".");
                String prefix = suffixIndex >= 0 ? fileName.substring(0, suffixIndex) : fileName;
                String extension = suffixIndex >= 0 ? fileName.substring(suffixIndex) : "";

                // Walks from the oldest slot to the active file, so with count 3 the entries are
                // app2.log, app1.log, then app.log.
                for (int i = mMaxFileCount - 1; i >= 0; --i) {
                    File destFile = new File(logDir, prefix + (i == 0 ? "" : String.valueOf(i)) + extension);

                    // lastModified returns 0 for a missing file, so with a date set, missing files
                    // are skipped here before the exists check.
                    if (mModifiedAfterDate != null && destFile.lastModified() < mModifiedAfterDate.getTime())
                        continue;   // we don't want an archive that goes back further than the given date

                    if (destFile.exists())
                        files.add(destFile);
                }

                return files;
            }
        }
    }

    /**
     * Uses getExternalFilesDir(null) when external storage is mounted, otherwise getFilesDir;
     * mkdirs returns false when the folder already exists, and its result is not checked.
     */
    public static File createApplicationFolder(Context context) {
        File baseFolder = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? context.getExternalFilesDir(null)
                : context.getFilesDir();

        File folder = new File(baseFolder, LOG_FILE_DIR);
        folder.mkdirs();

        return folder;
    }
}
