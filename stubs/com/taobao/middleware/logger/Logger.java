/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.middleware.logger;

import java.util.logging.Level;

/**
 * Hands the host log on to java.util.logging.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    public Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void error(String errorCode, String msg) {
        logger.severe("[" + errorCode + "] " + msg);
    }

    public void error(String errorCode, String msg, Throwable t) {
        logger.log(Level.SEVERE, "[" + errorCode + "] " + msg, t);
    }
}
