/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.registry;

import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;

import java.util.List;

public interface RawAddressListener {
    void notify(Registry registry, Protocol protocol, ServiceMetadata serviceMetadata, List<String> addresses);
}
