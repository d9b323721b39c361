/*
 * Drives DubboRegistry against a RegistryServer that listens on a free port for the whole class.
 * Two routes to a registry are tested. The first is per-service config URLs added with
 * addProviderConfigAddress and addConsumerConfigAddress, keyed by getUniqueDubboName. The second
 * is the registryAddress field or hsf.registry.address, used when the original-config flag is
 * false. Consumers learn of providers through the Addresses listener, whose first notification
 * after subscribe is an empty list. Disabling flags, the before-init hook and processBackupHost
 * are checked as well, and the system properties the tests set are cleared before each test
 * because they are JVM-wide.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.alibaba.dubbo.registry.support.AbstractRegistry;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.registry.RawAddressListener;
import com.taobao.hsf.registry.Registry;
import com.taobao.hsf2dubbo.DubboProtocol;
import com.taobao.hsf2dubbo.stub.RegistryServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DubboRegistryTest {

    private static int port;
    private static RegistryServer server;

    /**
     * Collects the address lists that a consumer is told of.
     */
    static class Addresses implements RawAddressListener {
        /**
         * Notifications arrive on registry threads, so a blocking queue lets the test thread wait
         * for them in order.
         */
        final BlockingQueue<List<String>> lists = new LinkedBlockingQueue<List<String>>();

        @Override
        public void notify(Registry registry, Protocol protocol, ServiceMetadata serviceMetadata, List<String> addresses) {
            // A failure of this assertion is thrown on the notifying thread, not on the test
            // thread.
            assertTrue(registry instanceof DubboRegistry);
            lists.add(addresses);
        }

        List<String> next() throws InterruptedException {
            // Waits at most five seconds; null means nothing was notified in that time.
            List<String> list = lists.poll(5, TimeUnit.SECONDS);
            assertTrue("no notification", list != null);
            return list;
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

    @Before
    public void clearConfig() {
        System.clearProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY);
        System.clearProperty(DubboRegistry.USE_DUBBO_CONFIG_REGISTRY_KEY);
        System.clearProperty("need.dubbo.registry");
        System.clearProperty("hsf.registry.address");
    }

    /**
     * Group g1 matches the group in the provider URLs below.
     */
    private static ServiceMetadata metadata(String interfaceName) {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName(interfaceName);
        metadata.setGroup("g1");
        return metadata;
    }

    private static String provider(String interfaceName) {
        return "dubbo://127.0.0.1:20880/" + interfaceName + "?group=g1&version=1.0.0";
    }

    private static List<String> registered(String interfaceName) {
        // Consumers are expected to be told the provider URL with a v=2.0 parameter added, in full
        // string form.
        return Collections.singletonList(URL.valueOf(provider(interfaceName)).addParameter("v", "2.0").toFullString());
    }

    private static List<ServiceURL> serviceURLs(ServiceMetadata metadata) {
        // accept turns the provider address into the DubboServiceURL that register is given.
        return Collections.singletonList(new DubboProtocol().accept(metadata, provider(metadata.getInterfaceName())));
    }

    @Test
    public void registerAndSubscribeFromConfiguredRegistryUrls() throws Exception {
        ServiceMetadata metadata = metadata("com.foo.Configured");
        DubboRegistry consumer = new DubboRegistry();
        consumer.addConsumerConfigAddress(metadata.getUniqueDubboName(), Collections.singletonList(URL.valueOf(
                "remote://127.1:" + port).addParameterAndEncoded("refer", "interface=com.foo.Configured&group=g1&version=1.0.0")));
        DubboRegistry provider = new DubboRegistry();
        provider.addProviderConfigAddress(metadata.getUniqueDubboName(), Collections.singletonList(URL.valueOf(
                "registry://127.1:" + port + "?registry=remote").addParameterAndEncoded("export", provider("com.foo.Configured"))));
        Addresses addresses = new Addresses();

        // The expected order is an empty list, then the provider after register, then an empty
        // list again after unregister.
        consumer.subscribe(null, metadata, addresses);
        assertEquals(Collections.emptyList(), addresses.next());
        // No service URLs are passed, so the registered address can only come from the export
        // parameter.
        provider.register(metadata, null);
        assertEquals(registered("com.foo.Configured"), addresses.next());
        provider.unregister(metadata);
        assertEquals(Collections.emptyList(), addresses.next());
    }

    @Test
    public void registerAndSubscribeFromRegistryAddress() throws Exception {
        // With the original-config flag off and no config URLs, hsf.registry.address decides where
        // the consumer subscribes.
        System.setProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, "false");
        System.setProperty("hsf.registry.address", "127.1:" + port);
        ServiceMetadata metadata = metadata("com.foo.Addressed");
        Addresses addresses = new Addresses();
        new DubboRegistry().subscribe(null, metadata, addresses);
        assertEquals(Collections.emptyList(), addresses.next());

        // a provider of another protocol is no address for the consumer
        RegistryFactory factory = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension();
        factory.getRegistry(URL.valueOf("remote://127.1:" + port)).register(
                URL.valueOf("hsf://127.0.0.1:12200/com.foo.Addressed?group=g1&version=1.0.0"));
        assertEquals(Collections.emptyList(), addresses.next());

        // the registryAddress field comes before hsf.registry.address
        System.setProperty("hsf.registry.address", "127.1:" + NetUtils.getAvailablePort());
        DubboRegistry provider = new DubboRegistry();
        provider.setRegistryAddress("127.1:" + port);
        provider.register(metadata, serviceURLs(metadata));
        assertEquals(registered("com.foo.Addressed"), addresses.next());
        provider.unregister(metadata);
        assertEquals(Collections.emptyList(), addresses.next());
        // nothing is left that a reconnect would register again
        AbstractRegistry registry = (AbstractRegistry) factory.getRegistry(URL.valueOf("remote://127.1:" + port));
        assertFalse(registry.getRegistered().contains(URL.valueOf(registered("com.foo.Addressed").get(0))));
    }

    @Test
    public void eitherFlagTurnsEveryOperationOff() throws Exception {
        // Each flag is set to false on its own, and the manual clearConfig call drops the flag set
        // in the previous round.
        for (String flag : new String[] {DubboRegistry.USE_DUBBO_CONFIG_REGISTRY_KEY, "need.dubbo.registry"}) {
            clearConfig();
            System.setProperty(flag, "false");
            // Appending the flag keeps each round's unique name apart from the other round's.
            ServiceMetadata metadata = metadata("com.foo.Off." + flag);
            DubboRegistry registry = new DubboRegistry();
            // without an export parameter, register and unregister would throw
            registry.addProviderConfigAddress(metadata.getUniqueDubboName(),
                    Collections.singletonList(URL.valueOf("remote://127.1:" + port)));
            registry.register(metadata, null);
            registry.unregister(metadata);
            registry.addConsumerConfigAddress(metadata.getUniqueDubboName(), Collections.singletonList(URL.valueOf(
                    "remote://127.1:" + port).addParameterAndEncoded("refer", "interface=" + metadata.getInterfaceName())));
            Addresses addresses = new Addresses();
            registry.subscribe(null, metadata, addresses);
            // With either flag off, subscribe is expected to send no notification at all, not even
            // the empty list that the other tests receive first.
            assertNull(addresses.lists.poll(500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void extraDubboRegistryIsAddedOnceWhenAsked() {
        ExtraDubboRegistryServiceMetadataBeforeInit beforeInit = new ExtraDubboRegistryServiceMetadataBeforeInit();
        ServiceMetadata plain = metadata("com.foo.Plain");
        beforeInit.beforeInit(plain);
        // Without the attachment flag the hook adds no registry.
        assertTrue(plain.getRegistries().isEmpty());

        ServiceMetadata asked = metadata("com.foo.Asked");
        asked.setAttachment(DubboRegistry.ADD_DUBBO_REGISTRY_FLAG, true);
        // Calling the hook twice must still leave exactly one registry.
        beforeInit.beforeInit(asked);
        beforeInit.beforeInit(asked);
        assertEquals(1, asked.getRegistries().size());
        assertTrue(asked.getRegistries().get(0) instanceof DubboRegistry);
    }

    @Test
    public void processBackupHost() {
        // Surrounding spaces are trimmed, and a bare host:port yields a URL with no protocol.
        URL plain = DubboRegistry.processBackupHost(" 10.0.0.1:9090 ");
        assertNull(plain.getProtocol());
        assertEquals("10.0.0.1:9090", plain.getAddress());

        URL zookeeper = DubboRegistry.processBackupHost("zookeeper://10.0.0.1:2181,10.0.0.2:2181,10.0.0.3:2181");
        assertEquals("zookeeper", zookeeper.getProtocol());
        assertEquals("10.0.0.1:2181", zookeeper.getAddress());
        assertEquals("10.0.0.2:2181,10.0.0.3:2181", zookeeper.getParameter("backup"));
    }
}
