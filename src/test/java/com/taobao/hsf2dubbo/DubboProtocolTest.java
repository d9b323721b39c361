/*
 * Exercises DubboProtocol's three entry points without a running server. export is expected to
 * turn provider metadata into exactly one dubbo URL, whose parameters merge metadata fields,
 * metadata properties, service properties and two system properties. accept is expected to turn an
 * address string into a DubboServiceURL or return null, and refer is expected to hand back the
 * handler class named HSF. Each test builds fresh metadata through metadata(), so the only state
 * carried between tests is the system properties that the export test sets.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.taobao.hsf.annotation.Name;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.util.concurrent.ListenableFuture;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DubboProtocolTest {

    @Name("OTHER")
    public static class OtherHandler implements InvocationHandler {
        @Override
        public ListenableFuture<RPCResult> invoke(Invocation invocation) {
            return null;
        }
    }

    @Name("HSF")
    public static class HsfHandler extends OtherHandler {
    }

    /**
     * Interface, group and version are the fields that the export and accept checks read back,
     * here group g1 and version 1.0.0.
     */
    private static ServiceMetadata metadata() {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName("com.foo.DemoService");
        metadata.setGroup("g1");
        metadata.setVersion("1.0.0");
        return metadata;
    }

    @Test
    public void exportBuildsOneDubboUrlPerServer() {
        // A free port is taken so that the expected identity string can be built from the same
        // number export reads from hsf.server.port.
        int port = NetUtils.getAvailablePort();
        System.setProperty("hsf.server.port", String.valueOf(port));
        System.setProperty("project.name", "demo");
        ServiceMetadata metadata = metadata();
        metadata.setProvider(true);
        // The generic property gets an arbitrary value, yet the URL is expected to carry
        // generic=true; likewise the interface service property is expected to lose to the
        // metadata's interface name, while timeout and foo pass through unchanged.
        metadata.setProperty("generic", "anything");
        metadata.setProperty("st", "s1");
        metadata.getServiceProperties().put("timeout", "5000");
        metadata.getServiceProperties().put("foo", "bar");
        metadata.getServiceProperties().put("interface", "com.foo.Other");

        List<ServiceURL> urls = new DubboProtocol().export(metadata, null);

        assertEquals(1, urls.size());
        assertTrue(urls.get(0) instanceof DubboServiceURL);
        URL url = URL.valueOf(urls.get(0).getUrl());
        assertEquals("dubbo://127.0.0.1:" + port + "/com.foo.DemoService", url.toIdentityString());
        assertEquals("g1", url.getParameter("group"));
        assertEquals("1.0.0", url.getParameter("version"));
        assertEquals("5000", url.getParameter("timeout"));
        assertEquals("provider", url.getParameter("side"));
        assertEquals("demo", url.getParameter("application"));
        assertEquals("true", url.getParameter("generic"));
        assertEquals("s1", url.getParameter("st"));
        assertEquals("bar", url.getParameter("foo"));
        assertEquals("com.foo.DemoService", url.getParameter("interface"));
    }

    @Test
    public void acceptTakesDubboAddressesOnly() {
        DubboProtocol protocol = new DubboProtocol();
        ServiceURL url = protocol.accept(metadata(), "dubbo://10.0.0.1:20880/com.foo.DemoService?version=1.0.0");
        assertTrue(url instanceof DubboServiceURL);
        assertEquals("10.0.0.1", url.getHost());
        assertEquals(20880, url.getPort());
        assertEquals("dubbo://10.0.0.1:20880/com.foo.DemoService?version=1.0.0", url.getUrl());

        url = protocol.accept(metadata(), "10.0.0.1:20880/com.foo.DemoService");
        assertEquals("dubbo", url.getProtocol());
        assertEquals("dubbo://10.0.0.1:20880/com.foo.DemoService", url.getUrl());

        // Null is expected for another scheme, for an address with no service path, and for a port
        // that is not a number.
        assertNull(protocol.accept(metadata(), "hsf://10.0.0.1:12200/com.foo.DemoService"));
        assertNull(protocol.accept(metadata(), "dubbo://10.0.0.1:20880"));
        assertNull(protocol.accept(metadata(), "dubbo://10.0.0.1:port/com.foo.DemoService"));
    }

    @Test
    public void referHandsBackTheHostHandler() {
        assertTrue(new DubboProtocol().refer(metadata()) instanceof HsfHandler);
    }
}
