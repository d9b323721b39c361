/*
 * Follows the Dubbo "server" status check through the host server's life in one test: nothing
 * bound, a failed bind on a taken port, a successful bind with one client, and a second server
 * failing on the same port. The checker is fetched anew from Dubbo's extension loader at every
 * check.
 */
package com.alibaba.dubbo.rpc.protocol.dubbo.status;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.taobao.hsf.io.provider.ProviderServer;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf2dubbo.DubboProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ServerStatusCheckerTest {

    private static Status check() {
        return ExtensionLoader.getExtensionLoader(StatusChecker.class).getExtension("server").check();
    }

    @Test
    public void statusFollowsTheHostServerBinds() throws Exception {
        // Before anything is exported, the check answers WARN with no message.
        Status status = check();
        assertEquals(Status.Level.WARN, status.getLevel());
        assertNull(status.getMessage());

        int port = NetUtils.getAvailablePort();
        System.setProperty("hsf.server.port", String.valueOf(port));
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName("com.foo.DemoService");
        // the port is taken at first, and bound once it is free again
        ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        try {
            new DubboProtocol().export(metadata, null);
            fail("bound a port that was taken");
        } catch (RuntimeException expected) {
        }
        // The failed export leaves the check at ERROR.
        assertEquals(Status.Level.ERROR, check().getLevel());
        taken.close();
        new DubboProtocol().export(metadata, null);
        Socket client = new Socket("127.0.0.1", port);
        String up = "127.0.0.1:" + port + ":UP UP,(clients:1)";
        // The client's connection can take a moment to be counted, so the message is polled every
        // 20 ms, for up to about two seconds, before the assertions.
        for (int i = 0; i < 100 && !up.equals(check().getMessage()); i++) {
            Thread.sleep(20);
        }
        assertEquals(Status.Level.OK, check().getLevel());
        assertEquals(up, check().getMessage());

        // another host server on the same port fails to bind
        try {
            new ProviderServer().startHSFServer();
            fail("bound a port that was taken");
        } catch (IOException expected) {
        }
        status = check();
        assertEquals(Status.Level.ERROR, status.getLevel());
        // After the failed second bind, the message lists the port as DOWN with no clients,
        // although the first server still holds it.
        assertTrue(status.getMessage().contains("127.0.0.1:" + port + ":DOWN DOWN,(clients:0)"));
        client.close();
    }
}
