/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf;

import com.taobao.hsf.model.metadata.ServiceMetadata;

public interface ServiceMetadataAware {
    void setServiceMetadata(ServiceMetadata serviceMetadata);
}
