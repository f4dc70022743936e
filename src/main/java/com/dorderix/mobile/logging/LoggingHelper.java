package com.dorderix.mobile.logging;

/**
 * Sets up the app's log writers and keeps the file writer for the issue report's zipped logs.
 */
public class LoggingHelper {
    private static FileLogWriter mFileLogWriter;

    /**
     * Set once addLogWriters has added a {@link FileLogWriter}.
     */
    public static volatile boolean isFileLogWriterInitialized;

    /**
     * Adds the writers to {@link LogManager}.
     *
     * @return true if every writer is now held by LogManager
     */
    public static synchronized boolean addLogWriters(ILogWriter... logWriters) {
        LogManager.addWriters(logWriters);
        for (ILogWriter writer : logWriters) {
            if (!LogManager.getWriters().contains(writer))
                return false;
            if (writer instanceof FileLogWriter) {
                mFileLogWriter = (FileLogWriter) writer;
                isFileLogWriterInitialized = true;
            }
        }
        return true;
    }

    public static FileLogWriter getFileLogWriter() {
        return mFileLogWriter;
    }
}
