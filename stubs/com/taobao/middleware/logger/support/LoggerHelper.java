/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.middleware.logger.support;

public class LoggerHelper {
    public static String getErrorCodeStr(String product, String errorCode, String errorType, String message) {
        return "[" + product + "][" + errorCode + "][" + errorType + "] " + message;
    }
}
