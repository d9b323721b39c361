/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.util;

public class AppInfoUtils {
    /**
     * The application's name, from the project.name system property.
     */
    public static String getAppName() {
        return System.getProperty("project.name");
    }
}
