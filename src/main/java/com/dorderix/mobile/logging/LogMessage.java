/*
 * Carries one log entry and pools instances to cut allocation: obtain reuses a pooled object when
 * one is free, and recycle clears the text and trace and offers it back, where it is dropped once
 * the pool holds 100. Each fill records time, thread id and a stack trace taken on the logging
 * thread, from which getCallerName later finds the first frame after Logger's own. LogLevel orders
 * levels by declaration for filtering and prints each as one letter.
 */
package com.dorderix.mobile.logging;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Represents the structure of a log message
 *
 */

public class LogMessage {
    private static final int MAX_MESSAGE_POOL_SIZE = 100;
    private static final String UNKNOWN_METHOD = "<unknown>";
    private static final ArrayBlockingQueue<LogMessage> mMessagePool = new ArrayBlockingQueue<>(MAX_MESSAGE_POOL_SIZE);

    private String mTag;
    private String mText;
    private Date mTimestamp;
    private LogLevel mLevel;
    private int mThreadId;
    private StackTraceElement[] mTrace;

    public static LogMessage obtain(String tag, LogLevel level, String msg) {
        // poll returns null at once when the pool is empty, so callers never block, and the queue
        // lets a message recycled on one thread be reused on another.
        LogMessage value = mMessagePool.poll();
        if (value != null) {
            value.setMessageData(tag, level, msg);
            return value;
        }

        return new LogMessage(tag, level, msg);
    }

    public LogMessage(String tag, LogLevel level, String msg) {
        setMessageData(tag, level, msg);
    }

    private void setMessageData(String tag, LogLevel level, String msg) {
        mTag = tag;
        mLevel = level;
        mText = msg;
        mTimestamp = new Date();
        // Kernel thread id of the logging thread, widened to long by getThreadId.
        mThreadId = android.os.Process.myTid();
        // Captured now because getCallerName may run later on another thread, where the caller's
        // frames are gone.
        mTrace = (new Throwable()).getStackTrace();
    }

    public String getTag() {
        return mTag;
    }

    public String getText() {
        return mText;
    }

    public Date getTime() {
        return mTimestamp;
    }

    public LogLevel getLevel() {
        return mLevel;
    }

    public long getThreadId() {
        return mThreadId;
    }

    /**
     * Tag, level and time stay until the next fill; getCallerName needs mTrace, so the message
     * must not be read after this.
     */
    public void recycle() {
        mText = null;
        mTrace = null;
        mMessagePool.offer(this);
    }

    // Returns the method that called into Logger, prefixed with its simple class name when that differs from the tag
    public String getCallerName() {
        // Frames run innermost first, so the flag turns on at Logger's frames and the next frame
        // whose class name holds a '.' or '$' wins; with tag "MainActivity",
        // com.app.MainActivity.onCreate gives "onCreate" and com.app.Helper.run gives
        // "Helper#run".
        boolean getCaller = false;
        for (StackTraceElement trace : mTrace) {
            String methodType = "";

            if (trace.getClassName().equals(Logger.class.getName())) {
                getCaller = true;
            } else if (getCaller) {
                String traceClass = null;
                String traceClassName = trace.getClassName();

                // Takes whichever of '.' or '$' comes last, so com.app.Outer$Inner yields "Inner".
                int index = Math.max(traceClassName.lastIndexOf('.'), traceClassName.lastIndexOf('$'));
                if (index > -1) {
                    traceClass = traceClassName.substring(index + 1);
                }

                if (traceClass != null) {
                    methodType = traceClass.equals(mTag) ? "" : traceClass + "#";

                    return methodType + trace.getMethodName();
                }
            }
        }
        return UNKNOWN_METHOD;
    }

    /**
     * Enumeration of log levels
     *
     */
    public enum LogLevel {
        Verbose,
        Debug,
        Info,
        Warn,
        Error;

        private static final String VERBOSE_STRING = "V";
        private static final String DEBUG_STRING = "D";
        private static final String INFO_STRING = "I";
        private static final String WARN_STRING = "W";
        private static final String ERROR_STRING = "E";

        @Override
        public String toString() {
            switch (this) {
                case Verbose:
                    return VERBOSE_STRING;
                case Debug:
                    return DEBUG_STRING;
                case Info:
                    return INFO_STRING;
                case Warn:
                    return WARN_STRING;
                case Error:
                    return ERROR_STRING;
                default:
                    throw new UnsupportedOperationException("Unsupported log level: " + this);
            }
        }

        /**
         * FileLogWriter writes urgent messages synchronously, and only Error counts as urgent.
         */
        public boolean isUrgent() {
            return this == LogLevel.Error;
        }
    }

}
