/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.io.stream.support;

import com.taobao.hsf.io.server.Server;

/**
 * Told of the host server's bind; registered in META-INF/services under this type.
 */
public abstract class ServerStreamLifecycleListenerAdapter {
    public void bindSuccess(Server server) {
    }

    public void bindFailed(Server server, Throwable cause) {
    }
}
