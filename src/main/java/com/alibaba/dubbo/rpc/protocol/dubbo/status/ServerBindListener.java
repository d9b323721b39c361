package com.alibaba.dubbo.rpc.protocol.dubbo.status;

import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.annotation.Tag;
import com.taobao.hsf.io.server.Server;
import com.taobao.hsf.io.stream.support.ServerStreamLifecycleListenerAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listener of server bind events, collecting server state.
 */
@Tag({"tcp", "http"})
@Order(3)
public class ServerBindListener extends ServerStreamLifecycleListenerAdapter {
    // Shared by every listener instance and read by ServerStatusChecker. Keys have the form
    // "host:port:UP" or "host:port:DOWN".
    public static Map<String, Server> serverMap = new ConcurrentHashMap<String, Server>();

    public void bindSuccess(Server server) {
        serverMap.remove(server.getHostName() + ":" + server.getPort() + ":DOWN");
        serverMap.put(server.getHostName() + ":" + server.getPort() + ":UP", server);
    }

    // The state is part of the key; a later successful bind removes the port's DOWN entry.
    public void bindFailed(Server server, Throwable cause) {
        serverMap.put(server.getHostName() + ":" + server.getPort() + ":DOWN", server);
    }
}
