package com.dorderix.mobile.logging;

/**
 * A destination for log messages, held by {@link LogManager}.
 */
public interface ILogWriter {
    void log(LogMessage.LogLevel level, String tag, String str);
}
