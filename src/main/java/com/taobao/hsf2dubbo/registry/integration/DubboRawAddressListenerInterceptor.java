/*
 * Narrows each registry address notification to the URLs whose protocol is exactly dubbo, then
 * hands the shorter list to the next listener in the chain.
 */
package com.taobao.hsf2dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.registry.AbstractRawAddressListenerInterceptor;
import com.taobao.hsf.registry.Registry;

import java.util.ArrayList;
import java.util.List;

public class DubboRawAddressListenerInterceptor extends AbstractRawAddressListenerInterceptor {


    @Override
    public void notify(Registry registry, Protocol protocol, ServiceMetadata serviceMetadata,
                       List<String> addresses) {
        // Each address is parsed with URL.valueOf. An empty input, or one with no dubbo entries,
        // still passes an empty list on.
        List<String> urls = new ArrayList<String>(addresses.size());
        for (String url : addresses) {
            if ("dubbo".equals(URL.valueOf(url).getProtocol())) {
                urls.add(url);
            }
        }

        next.notify(registry, protocol, serviceMetadata, urls);
    }
}
