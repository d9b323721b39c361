/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.protocol;

import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.model.metadata.ServiceMetadata;

import java.util.List;

public interface Protocol {
    List<ServiceURL> export(ServiceMetadata serviceMetadata, InvocationHandler invocationHandler);

    void unexport(ServiceMetadata serviceMetadata);

    InvocationHandler refer(ServiceMetadata serviceMetadata);

    void unrefer(ServiceMetadata serviceMetadata);

    List<String> getSupportedProtocol();

    ServiceURL accept(ServiceMetadata serviceMetadata, String serviceURL);
}
