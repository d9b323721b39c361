/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.registry;

import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;

import java.util.List;

public interface Registry {
    void register(ServiceMetadata metadata, List<ServiceURL> serviceURLs);

    void unregister(ServiceMetadata metadata);

    void subscribe(Protocol protocol, ServiceMetadata metadata, RawAddressListener listener);

    void unsubscribe(Protocol protocol, ServiceMetadata metadata, RawAddressListener listener);
}
