/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.logger;

import com.taobao.middleware.logger.Logger;

public class LoggerInit {
    public static final Logger LOGGER = new Logger("hsf");
}
