package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.registry.RawAddressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The subscription of one HSF consumer in one Dubbo registry. Each change of the service's
 * providers is handed to the consumer's address listener as a list of URL strings.
 */
public class RegistryDirectory<T> implements NotifyListener {

    private final DubboRegistry dubboRegistry;
    private final Protocol protocol;
    private final ServiceMetadata serviceMetadata;
    private final RawAddressListener listener;
    private final URL url;
    private com.alibaba.dubbo.registry.Registry registry;

    public RegistryDirectory(DubboRegistry dubboRegistry, String serviceUniqueName, URL registryUrl, Protocol protocol,
                             ServiceMetadata serviceMetadata, RawAddressListener listener) {
        this.dubboRegistry = dubboRegistry;
        this.protocol = protocol;
        this.serviceMetadata = serviceMetadata;
        this.listener = listener;
        // The consumer parameters travel in the registry URL's "refer" parameter.
        Map<String, String> parameters = StringUtils.parseQueryString(registryUrl.getParameterAndDecoded(Constants.REFER_KEY));
        this.url = new URL(Constants.CONSUMER, NetUtils.getLocalHost(), 0, parameters.get(Constants.INTERFACE_KEY), parameters);
    }

    public void setRegistry(com.alibaba.dubbo.registry.Registry registry) {
        this.registry = registry;
    }

    public URL getUrl() {
        return url;
    }

    public void subscribe(URL subscribeUrl) {
        registry.subscribe(subscribeUrl, this);
    }

    /**
     * The registry notifies one category at a time; only the providers are handed on.
     */
    @Override
    public void notify(List<URL> urls) {
        List<String> addresses = new ArrayList<String>(urls.size());
        for (URL url : urls) {
            if (!Constants.PROVIDERS_CATEGORY.equals(url.getParameter(Constants.CATEGORY_KEY, Constants.DEFAULT_CATEGORY))) {
                return;
            }
            addresses.add(url.toFullString());
        }
        listener.notify(dubboRegistry, protocol, serviceMetadata, addresses);
    }
}
