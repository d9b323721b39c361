/*
 * Publishes HSF providers and subscribes HSF consumers through Dubbo registries obtained from the
 * Dubbo RegistryFactory. The hsf.dubbo.config.registry.original flag (default true) chooses where
 * registry URLs come from: per-service lists added through addProviderConfigAddress and
 * addConsumerConfigAddress, or an address built from registryAddress or hsf.registry.address.
 * register and unregister take the provider URL from each registry URL's export parameter.
 * subscribe creates one RegistryDirectory per registry URL. Caches are static and shared by all
 * instances.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.UrlUtils;
import com.alibaba.dubbo.registry.RegistryFactory;
import com.taobao.hsf.configuration.Config;
import com.taobao.hsf.configuration.ConfigService;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.registry.RawAddressListener;
import com.taobao.hsf.registry.Registry;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class DubboRegistry implements Registry {

    public static final String ADD_DUBBO_REGISTRY_FLAG = "addExtraDubboRegistry";

    public static final String USE_DUBBO_CONFIG_REGISTRY_KEY = "hsf.dubbo.config.registry";
    //兼容老功能的标，配置了注册中心地址仍使用老的banch
    public static final String USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY = "hsf.dubbo.config.registry.original";

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * An adaptive extension, so the concrete registry is chosen from each URL's protocol when
     * getRegistry is called.
     */
    private static final RegistryFactory registryFactory = ExtensionLoader.getExtensionLoader(RegistryFactory.class).getAdaptiveExtension();

    /**
     * Keyed by the service's unique Dubbo name and read only when
     * hsf.dubbo.config.registry.original is true.
     */
    private static final ConcurrentHashMap<String, List<URL>> providerRegistryAddressCache = new ConcurrentHashMap<String, List<URL>>();
    private static final ConcurrentHashMap<String, List<URL>> consumerRegistryAddressCache = new ConcurrentHashMap<String, List<URL>>();
    /**
     * Written by register when registry URLs are built from an address, so unregister can reuse
     * the same export URLs.
     */
    private static final ConcurrentHashMap<String, List<URL>> hsfProviderRegistryAddressCache = new ConcurrentHashMap<String, List<URL>>();
    private static final ConcurrentHashMap<String, List<URL>> hsfConsumerRegistryAddressCache = new ConcurrentHashMap<String, List<URL>>();

    private static final String HSF_REGISTRY_ADDRESS = "hsf.registry.address";

    /**
     * Holds one entry per subscribed unique name; once the entry exists, a second subscribe for
     * that name returns early.
     */
    private static final ConcurrentHashMap<String, List<RegistryDirectory>> referenceDirectory = new ConcurrentHashMap<String, List<RegistryDirectory>>();
    private Config config = HSFServiceContainer.getInstance(ConfigService.class).getConfig();
    /**
     * When non-empty, this takes precedence over the hsf.registry.address setting.
     */
    private String registryAddress;

    public static URL processBackupHost(String raw){
        raw = raw.trim();
        if(raw.startsWith("zookeeper://")){
            String protocol = StringUtils.substringBefore(raw, "://");
            String hosts = StringUtils.substringAfter(raw, "://");
            Map<String,String> attributes = new HashMap<String,String>();
            attributes.put("protocol", protocol);
            return UrlUtils.parseURL(hosts, attributes);
        }else{
            return URL.valueOf(raw);
        }

    }

    public String getRegistryAddress() {
        return registryAddress;
    }

    public void setRegistryAddress(String registryAddress) {
        this.registryAddress = registryAddress;
    }

    /**
     * Both settings default to true, so Dubbo registration stays on unless one of them is
     * explicitly false.
     */
    private boolean useDubboRegistry(){
        if(config.getBoolean(USE_DUBBO_CONFIG_REGISTRY_KEY, true) && config.getBoolean("need.dubbo.registry", true)){
            return true;
        } else{
            return false;
        }
    }

    @Override
    public void register(ServiceMetadata metadata, List<ServiceURL> serviceURLs) {
        if(!useDubboRegistry()){
            return ;
        }
        List<URL> urls = null;
        String serviceUniqueName = metadata.getUniqueDubboName();
        if(config.getBoolean(USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, true)){
            urls = providerRegistryAddressCache.get(serviceUniqueName);
        }else{
            String registryAddressToUse = registryAddress;
            if(registryAddressToUse == null || registryAddressToUse.isEmpty()){
                registryAddressToUse  = config.getString(HSF_REGISTRY_ADDRESS);
            }
            if(registryAddressToUse != null && !registryAddressToUse.isEmpty()){
                List<ServiceURL> dubboServiceURLs = new ArrayList<ServiceURL>();
                for (ServiceURL serviceURL : serviceURLs) {
                    if(serviceURL.getProtocol() != null && serviceURL.getProtocol().equalsIgnoreCase("dubbo")){
                        dubboServiceURLs.add(serviceURL);
                    }
                }
                List<URL> result = new ArrayList<URL>();
                for (ServiceURL dubboServiceURL : dubboServiceURLs) {
                    URL url = processBackupHost(registryAddressToUse);
                    if(url.getProtocol() == null){
                        url = url.setProtocol("remote");
                    }
                    url = url.addParameterAndEncoded("export",dubboServiceURL.getUrl());
                    result.add(url);
                }
                urls = result;
                // Stored so unregister finds the same URLs. With no address configured, nothing is
                // stored and urls stays null.
                hsfProviderRegistryAddressCache.put(serviceUniqueName, urls);
            }
        }
        if (urls == null || urls.isEmpty()) {
            LOGGER.warn("no dubbo registry for service : "+ serviceUniqueName);
            return ;
        }

        for (URL url : urls) {
            if(url.getProtocol().equalsIgnoreCase("registry")){
                url = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
            }
            com.alibaba.dubbo.registry.Registry registry = registryFactory.getRegistry(url);
            String export = url.getParameterAndDecoded("export");
            if (export == null || export.length() == 0) {
                // Throws on the first URL without export; registrations already done for earlier
                // URLs in the list stay in place.
                throw new IllegalArgumentException("The registry export url is null! registry: " + url);
            }
            URL providerUrl = URL.valueOf(export);
            registry.register(providerUrl.addParameters("v", "2.0"));
        }
    }

    @Override
    public void unregister(ServiceMetadata metadata) {
        if(!useDubboRegistry()){
            return;
        }
        List<URL> urls = null;
        String serviceUniqueName = metadata.getUniqueDubboName();
        if(config.getBoolean(USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, true)){
            urls = providerRegistryAddressCache.get(serviceUniqueName);
        }else{
            urls = hsfProviderRegistryAddressCache.get(serviceUniqueName);
        }

        // With nothing cached there is nothing to undo; an empty list simply loops zero times.
        if (urls == null) {
            return ;
        }

        for (URL url : urls) {
            if(url.getProtocol().equalsIgnoreCase("registry")){
                url = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
            }
            com.alibaba.dubbo.registry.Registry registry = registryFactory.getRegistry(url);
            String export = url.getParameterAndDecoded("export");
            if (export == null || export.length() == 0) {
                throw new IllegalArgumentException("The registry export url is null! registry: " + url);
            }
            URL providerUrl = URL.valueOf(export);
            registry.unregister(providerUrl.addParameters("v", "2.0"));
        }
    }

    @Override
    public void subscribe(Protocol protocol, ServiceMetadata metadata, RawAddressListener listener) {
        if(!useDubboRegistry()){
            return ;
        }

        String interfaceName = metadata.getInterfaceName();
        String serviceUniqueName = metadata.getUniqueDubboName();

        // A missing or empty interface name or unique name skips subscription without a warning.
        if (serviceUniqueName == null || interfaceName == null || interfaceName.length() == 0
            || serviceUniqueName.length() == 0) {
            return;
        }

        List<URL> urls = null;
        if(config.getBoolean(USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, true)){
            urls = consumerRegistryAddressCache.get(serviceUniqueName);
        }else{
            String registryAddressToUse = registryAddress;
            if(registryAddressToUse == null || registryAddressToUse.isEmpty()){
                registryAddressToUse = config.getString(HSF_REGISTRY_ADDRESS);
            }
            if(registryAddressToUse != null && !registryAddressToUse.isEmpty()){
                List<URL> result = new ArrayList<URL>();
                URL url = processBackupHost(registryAddressToUse);
                if(url.getProtocol() == null){
                    url = url.setProtocol("remote");
                }
                // The refer parameter carries the consumer's interface, group and version as a
                // query string built by getConsumerDubboURL.
                url = url.addParameterAndEncoded("refer", com.alibaba.dubbo.common.utils.StringUtils.toQueryString(getConsumerDubboURL(metadata).getParameters()));
                result.add(url);
                urls = result;
            }
        }

        if (urls == null || urls.size() == 0) {
            LOGGER.warn("no dubbo registry for service : "+ serviceUniqueName);
            return ;
        }

        // putIfAbsent lets only one caller per unique name go on, even with concurrent calls.
        // Later calls return here even if they pass a different listener, and doRefer relies on
        // this entry existing.
        if(referenceDirectory.putIfAbsent(serviceUniqueName, Collections.synchronizedList(new ArrayList<RegistryDirectory>())) != null){
            return;
        }
        // One interceptor wraps the listener and is shared by the directories of all registry
        // URLs.
        DubboRawAddressListenerInterceptor dubboAddressListenerInterceptor = new DubboRawAddressListenerInterceptor();
        dubboAddressListenerInterceptor.setAddressListener(listener);

        for (URL url : urls) {

            if(url.getProtocol().equalsIgnoreCase("registry")){
                url = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
            }
            com.alibaba.dubbo.registry.Registry registry = registryFactory.getRegistry(url);
            doRefer(registry, interfaceName, serviceUniqueName, url, protocol, metadata, dubboAddressListenerInterceptor);
        }
    }

    @SuppressWarnings("rawtypes")
    private <T> void doRefer(com.alibaba.dubbo.registry.Registry registry, String type, String serviceUniqueName, URL url, Protocol protocol, ServiceMetadata serviceMetadata, RawAddressListener listener) {
        RegistryDirectory<T> directory = new RegistryDirectory<T>(this, serviceUniqueName, url, protocol, serviceMetadata, listener);
        directory.setRegistry(registry);
        // The consumer URL uses the local host, port 0, the interface name as path, and the
        // directory's parameters.
        URL subscribeUrl = new URL(Constants.CONSUMER, NetUtils.getLocalHost(), 0, type, directory.getUrl().getParameters());
        // The consumer is registered with check=false unless the registry URL's interface is * or
        // its register parameter is false.
        if (!Constants.ANY_VALUE.equals(url.getServiceInterface()) && url.getParameter(Constants.REGISTER_KEY, true)) {
            registry.register(subscribeUrl.addParameters(Constants.CATEGORY_KEY, Constants.CONSUMERS_CATEGORY,
                    Constants.CHECK_KEY, String.valueOf(false),"v","2.0"));
        }
        // Subscribes to the providers, configurators and routers categories in a single call.
        directory.subscribe(subscribeUrl.addParameter(Constants.CATEGORY_KEY,
                Constants.PROVIDERS_CATEGORY
                        + "," + Constants.CONFIGURATORS_CATEGORY
                        + "," + Constants.ROUTERS_CATEGORY));
        // subscribe has put the list for this unique name before calling here.
        referenceDirectory.get(serviceUniqueName).add(directory);
    }

    @Override
    public void unsubscribe(Protocol protocol, ServiceMetadata metadata, RawAddressListener listener) {

    }

    /**
     * The interface key is the part of the unique name before the first colon, for example
     * com.x.Foo from com.x.Foo:1.0.0. With no colon the key is left out. Group and version come
     * straight from the metadata.
     */
    private URL getConsumerDubboURL(ServiceMetadata metadata) {
        Map<String, String> map = new HashMap<String, String>();
        if(metadata.getUniqueName().indexOf(":")!=-1)
            map.put("interface", metadata.getUniqueName().substring(0, metadata.getUniqueName().indexOf(":")));
        map.put(Constants.GROUP_KEY, metadata.getGroup());
        map.put(Constants.VERSION_KEY, metadata.getVersion());
        return new URL(Constants.CONSUMER, NetUtils.getLocalHost(), 0, metadata.getInterfaceName(), map);
    }

    /**
     * Only a List value is stored, and it is stored as given. The first list for a name wins; a
     * later one is ignored with a warning, and a non-list value only logs a warning.
     */
    public void addConsumerConfigAddress(String uniqueServiceName, Object address) {
        if (address == null) {
            return ;
        }
        if (address instanceof List) {
            if (consumerRegistryAddressCache.putIfAbsent(uniqueServiceName, (List<URL>) address) != null) {
                LOGGER.warn("Attention: Whether the Service:[" + uniqueServiceName
                    + "] has been configured many times, but using different registries.");
            }
        } else {
            LOGGER
                .warn("Attention: Whether there is a case that the same consumer uses different registries.");
        }
    }

    /**
     * Unlike the consumer side, lists for the same name accumulate in one synchronized list, so
     * duplicates are kept. A null or empty list adds nothing.
     */
    public void addProviderConfigAddress(String uniqueServiceName, List<URL> address) {
        if (address == null || address.isEmpty()) {
            return ;
        }
        providerRegistryAddressCache.putIfAbsent(uniqueServiceName,
            Collections.synchronizedList(new ArrayList<URL>()));
        providerRegistryAddressCache.get(uniqueServiceName).addAll(address);
    }
}
