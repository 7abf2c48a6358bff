// Stand-in for the Taurus framework's logger; it hands every call on to slf4j.
package com.taurus.core.util;

import org.slf4j.LoggerFactory;

public class Logger {

    private final org.slf4j.Logger log;

    private Logger(Class<?> type) {
        this.log = LoggerFactory.getLogger(type);
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type);
    }

    public void info(Object message) {
        log.info(String.valueOf(message));
    }

    public void debug(String format, Object... args) {
        log.debug(format, args);
    }

    public void info(String format, Object... args) {
        log.info(format, args);
    }

    public void warn(String format, Object... args) {
        log.warn(format, args);
    }

    public void error(String format, Object... args) {
        log.error(format, args);
    }
}
