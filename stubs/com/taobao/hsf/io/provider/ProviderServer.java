/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.io.provider;

import com.taobao.hsf.io.server.AbstractServer;
import com.taobao.hsf.io.stream.support.ServerStreamLifecycleListenerAdapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The host server: bound once on 127.0.0.1 at the port of hsf.server.port (12200 by default),
 * accepting connections, and telling the registered listeners how the bind went.
 */
public class ProviderServer {
    private static final String HOST = "127.0.0.1";

    private AbstractServer server;

    public synchronized void startHSFServer() throws IOException {
        if (server != null) {
            return;
        }
        final AbstractServer candidate = new AbstractServer(HOST, Integer.getInteger("hsf.server.port", 12200)) {
        };
        final ServerSocket serverSocket = new ServerSocket();
        try {
            serverSocket.bind(new InetSocketAddress(HOST, candidate.getPort()));
        } catch (IOException e) {
            serverSocket.close();
            for (ServerStreamLifecycleListenerAdapter listener : ServiceLoader.load(ServerStreamLifecycleListenerAdapter.class)) {
                listener.bindFailed(candidate, e);
            }
            throw e;
        }
        server = candidate;
        for (ServerStreamLifecycleListenerAdapter listener : ServiceLoader.load(ServerStreamLifecycleListenerAdapter.class)) {
            listener.bindSuccess(candidate);
        }
        Thread acceptor = new Thread("HSFServerAcceptor") {
            @Override
            public void run() {
                try {
                    while (true) {
                        candidate.getClientStreamList().add(serverSocket.accept());
                    }
                } catch (IOException e) {
                    // the server socket is gone
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The bound server as {port: ip}; empty before a successful start.
     */
    public synchronized Map<Integer, String> severNeedExport() {
        if (server == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(server.getPort(), server.getHostName());
    }
}
