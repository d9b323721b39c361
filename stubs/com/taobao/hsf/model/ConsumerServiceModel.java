/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.model;

import com.taobao.hsf.model.metadata.ServiceMetadata;

public class ConsumerServiceModel {
    private final ServiceMetadata metadata;

    public ConsumerServiceModel(ServiceMetadata metadata) {
        this.metadata = metadata;
    }

    public ServiceMetadata getMetadata() {
        return metadata;
    }
}
