/*
 * Tests RemoteRegistry against a RegistryServer started on a free port for the class. Each test
 * makes registries through connect(), which records them so that destroyRegistries can destroy
 * every one after the test. Tests use await() where a reconnect or redirect happens in the
 * background. The cases cover login, the backoff kept by isSkip, reconnecting, refusing invalid
 * requests, the forbid, redirect and sync commands passed to handle, and what destroy does to
 * subscribers.
 */
package com.taobao.hsf2dubbo.registry.internal;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.taobao.hsf2dubbo.stub.RegistryServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RemoteRegistryTest {

    /**
     * PROVIDER and CONSUMER share interface, group and version, so a subscription with CONSUMER
     * matches a registration of PROVIDER.
     */
    private static final URL PROVIDER = URL.valueOf("dubbo://127.0.0.1:20880/com.foo.DemoService?group=g1&version=1.0.0");
    private static final URL CONSUMER = URL.valueOf("consumer://127.0.0.1/com.foo.DemoService?group=g1&version=1.0.0");

    private static int port;
    private static RegistryServer server;

    private final List<RemoteRegistry> registries = new ArrayList<RemoteRegistry>();

    /**
     * Collects the provider lists that a subscriber is told of.
     */
    static class Providers implements NotifyListener {
        final BlockingQueue<List<URL>> lists = new LinkedBlockingQueue<List<URL>>();

        @Override
        public void notify(List<URL> urls) {
            lists.add(urls);
        }

        /**
         * Expects exactly one URL per notification and returns its protocol, which tells a real
         * provider (dubbo) from the empty marker.
         */
        String nextProtocol() throws InterruptedException {
            List<URL> urls = lists.poll(5, TimeUnit.SECONDS);
            assertTrue("no notification", urls != null);
            assertEquals(1, urls.size());
            return urls.get(0).getProtocol();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = NetUtils.getAvailablePort();
        server = new RegistryServer(port);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void destroyRegistries() {
        for (RemoteRegistry registry : registries) {
            registry.destroy();
        }
    }

    private RemoteRegistry connect(int port, String parameters) {
        // parameters is appended as given, so non-empty values start with &; application=test is
        // what getApplication is checked against.
        RemoteRegistry registry = new RemoteRegistry(URL.valueOf("remote://127.1:" + port + "?application=test" + parameters));
        registries.add(registry);
        return registry;
    }

    private static void await(String what, RemoteRegistry registry, int remotePort) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (about five seconds), until the registry is
        // available and connected to remotePort.
        for (int i = 0; i < 100 && !(registry.isAvailable() && registry.getRemoteAddress().getPort() == remotePort); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, registry.isAvailable() && registry.getRemoteAddress().getPort() == remotePort);
    }

    @Test
    public void connectsAndLogsInFirst() {
        RemoteRegistry registry = connect(port, "");
        // No await here: the registry is expected to be connected and logged in once the
        // constructor returns.
        assertTrue(registry.isAvailable());
        assertEquals("test", registry.getApplication());
    }

    @Test
    public void isSkipBacksOffOneMoreCallEachAttempt() {
        RemoteRegistry registry = connect(port, "");
        // After resetSkip the calls run attempt, 1 skip, attempt, 2 skips, attempt, 3 skips,
        // attempt, which gives the list below.
        registry.resetSkip();
        List<Boolean> skips = new ArrayList<Boolean>();
        for (int i = 0; i < 10; i++) {
            skips.add(registry.isSkip());
        }
        assertEquals(Arrays.asList(false, true, false, true, true, false, true, true, true, false), skips);
    }

    @Test
    public void lateRegistryIsReachedByTheReconnectTimer() throws Exception {
        int latePort = NetUtils.getAvailablePort();
        // The reconnect period is 50 ms and no server listens on latePort yet, so the registry
        // starts unavailable and the timer must find the server started next.
        RemoteRegistry registry = connect(latePort, "&" + Constants.REGISTRY_RECONNECT_PERIOD_KEY + "=50");
        assertFalse(registry.isAvailable());
        RegistryServer late = new RegistryServer(latePort);
        try {
            await("not reconnected", registry, latePort);
        } finally {
            late.close();
        }
    }

    @Test
    public void invalidRequestIsNotRetried() {
        // A URL without a service path is expected to throw IllegalStateException even with
        // check=false, and it must not be kept among the failed registrations for retry.
        RemoteRegistry registry = connect(port, "&check=false");
        try {
            registry.register(URL.valueOf("dubbo://127.0.0.1:20880"));
            fail("an invalid register was taken");
        } catch (IllegalStateException expected) {
        }
        assertTrue(registry.getFailedRegistered().isEmpty());
    }

    @Test
    public void forbidEmptiesTheProviders() throws Exception {
        RemoteRegistry registry = connect(port, "");
        registry.register(PROVIDER);
        Providers providers = new Providers();
        registry.subscribe(CONSUMER, providers);
        assertEquals("dubbo", providers.nextProtocol());

        Map<String, Object> forbid = new HashMap<String, Object>();
        // The forbid entry names the provider as group/interface:version, and the subscriber is
        // then expected to get a single empty-protocol URL.
        forbid.put("forbid", Collections.singletonList("g1/com.foo.DemoService:1.0.0"));
        registry.handle(forbid);
        assertEquals(Constants.EMPTY_PROTOCOL, providers.nextProtocol());
    }

    @Test
    public void redirectMovesToAnotherServer() throws Exception {
        int otherPort = NetUtils.getAvailablePort();
        RegistryServer other = new RegistryServer(otherPort);
        try {
            RemoteRegistry registry = connect(port, "");
            Map<String, Object> redirect = new HashMap<String, Object>();
            // The redirect value is host:port, and await checks that the connection moved to that
            // port.
            redirect.put("redirect", "127.1:" + otherPort);
            registry.handle(redirect);
            await("not redirected", registry, otherPort);
        } finally {
            other.close();
        }
    }

    @Test
    public void syncSetsTheSyncRegistries() {
        RemoteRegistry registry = connect(port, "");
        int otherPort = NetUtils.getAvailablePort();
        Map<String, Object> sync = new HashMap<String, Object>();
        sync.put("sync", Arrays.asList("127.0.0.1:" + port, "not an address", "127.0.0.1:" + otherPort));
        registry.handle(sync);

        assertEquals(Arrays.asList("127.0.0.1:" + port, "127.0.0.1:" + otherPort), registry.getSyncRegistries());
        assertTrue(registry.getUrls().contains(URL.valueOf("remote://127.0.0.1:" + otherPort)));
        // the connection is one of the sync registries, so it stays
        assertEquals(port, registry.getRemoteAddress().getPort());
    }

    @Test
    public void destroyLogsOutItsProviders() throws Exception {
        RemoteRegistry provider = connect(port, "");
        provider.register(PROVIDER);
        RemoteRegistry consumer = connect(port, "");
        Providers providers = new Providers();
        consumer.subscribe(CONSUMER, providers);
        assertEquals("dubbo", providers.nextProtocol());

        // Destroying the provider's registry is expected to withdraw PROVIDER, so the consumer's
        // next notification is the empty-protocol URL.
        provider.destroy();
        assertEquals(Constants.EMPTY_PROTOCOL, providers.nextProtocol());
    }
}
