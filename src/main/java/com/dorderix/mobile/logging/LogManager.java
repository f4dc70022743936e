package com.dorderix.mobile.logging;

import java.util.HashSet;

public class LogManager {

    // ensure that any access to the shared log writer set is synchronized because if this
    // mLogWriters is replaced, we don't want an out of date copy being read by another thread
    private static final Object mSyncWriters = new Object();

    /**
     * This is copy-on-write: the set is replaced as a whole under mSyncWriters and never changed
     * in place. This lets readers iterate it without locking.
     */
    private static HashSet<ILogWriter> mLogWriters = new HashSet<>();

    /**
     * Returns the shared log writers collection
     * Use {@link #addWriters(ILogWriter...)} and {@link #removeWriters(ILogWriter...)} to
     * make changes to the shared collection of Loggers
     *
     * @return Shared collection of Log Writers
     */
    public static HashSet<ILogWriter> getWriters() {
        // This returns the current snapshot without locking. Callers must not modify it.
        return mLogWriters;
    }

    /**
     * Adds Log Writers to the static LogManager
     *
     * @param logWriters log writers
     */
    public static void addWriters(ILogWriter... logWriters) {
        synchronized (mSyncWriters) {
            // Writers are added to a copy, and the copy is published after all the adds if one
            // changed it. Duplicates leave the set unchanged.
            HashSet<ILogWriter> temp = new HashSet<>(mLogWriters);
            boolean dirty = false;
            for (ILogWriter writer : logWriters) {
                dirty |= temp.add(writer);
            }

            if (dirty) {
                mLogWriters = temp;
            }
        }
    }

    /**
     * Removes log writers from the static LogManager
     *
     * @param logWriters log writers
     */
    public static void removeWriters(ILogWriter... logWriters) {
        synchronized (mSyncWriters) {
            // The copy is swapped in only if at least one writer was actually removed.
            HashSet<ILogWriter> temp = new HashSet<>(mLogWriters);
            boolean dirty = false;
            for (ILogWriter writer : logWriters) {
                dirty |= temp.remove(writer);
            }

            if (dirty) {
                mLogWriters = temp;
            }
        }
    }

    /***
     * Creates a new ILog instance with the specified tag.
     * @param aClassName The name of the tag (or Class name) associated with the ILog
     */
    public static ILog getLogger(String aClassName) {
        return new Logger(aClassName);
    }

    public static void updateFileLoggingLevel(LogMessage.LogLevel logLevel)
    {
        // Only FileLogWriter instances in the current snapshot are updated.
        for(ILogWriter logWriter : LogManager.getWriters())
        {
            if(logWriter instanceof FileLogWriter)
            {
                ((FileLogWriter) logWriter).setLogLevel(logLevel);
            }
        }
    }
}
