/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.io.server;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractServer implements Server {
    private final String hostName;
    private final int port;
    private final List<Socket> clientStreamList = new CopyOnWriteArrayList<Socket>();

    protected AbstractServer(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    /**
     * The connections that the server accepted.
     */
    public List<Socket> getClientStreamList() {
        return clientStreamList;
    }
}
