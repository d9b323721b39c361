/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.configuration;

public class ConfigService {
    private final Config config = new Config();

    public Config getConfig() {
        return config;
    }
}
