package com.dorderix.mobile.logging;

/**
 * A tagged logger, as returned by {@link LogManager#getLogger(String)}.
 */
public interface ILog {
    void info(String text);

    void warn(String text);

    void error(String text);

    void error(String text, Throwable throwable);
}
