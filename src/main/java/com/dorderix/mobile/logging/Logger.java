package com.dorderix.mobile.logging;

import android.util.Log;

/**
 * Writes each message to logcat and to every writer that {@link LogManager} holds.
 * {@link LogMessage#getCallerName()} looks for this class's frames to name the caller.
 */
class Logger implements ILog {
    private final String mTag;

    Logger(String tag) {
        mTag = tag;
    }

    @Override
    public void info(String text) {
        Log.i(mTag, text);
        log(LogMessage.LogLevel.Info, text);
    }

    @Override
    public void warn(String text) {
        Log.w(mTag, text);
        log(LogMessage.LogLevel.Warn, text);
    }

    @Override
    public void error(String text) {
        Log.e(mTag, text);
        log(LogMessage.LogLevel.Error, text);
    }

    @Override
    public void error(String text, Throwable throwable) {
        Log.e(mTag, text, throwable);
        log(LogMessage.LogLevel.Error, text + "\r\n" + Log.getStackTraceString(throwable));
    }

    private void log(LogMessage.LogLevel level, String text) {
        for (ILogWriter writer : LogManager.getWriters()) {
            writer.log(level, mTag, text);
        }
    }
}
