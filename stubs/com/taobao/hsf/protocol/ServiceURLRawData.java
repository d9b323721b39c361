/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.protocol;

import com.alibaba.dubbo.common.URL;

/**
 * The parts of an address as written: protocol (null when absent), host, port, path and the
 * parameters after the first '?'.
 */
public class ServiceURLRawData {
    private final String protocol;
    private final String host;
    private final int port;
    private final String path;
    private final String parameterString;

    public ServiceURLRawData(String protocol, String host, int port, String path, String parameterString) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.parameterString = parameterString;
    }

    public static ServiceURLRawData parseUrl(String url) {
        URL parsed = URL.valueOf(url);
        int quest = url.indexOf('?');
        return new ServiceURLRawData(parsed.getProtocol(), parsed.getHost(), parsed.getPort(), parsed.getPath(),
                quest < 0 ? null : url.substring(quest + 1));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getParameterString() {
        return parameterString;
    }
}
