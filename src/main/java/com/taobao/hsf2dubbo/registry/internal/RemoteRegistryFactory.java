/*
 * Supplies Dubbo with a RemoteRegistry for each registry URL that the base factory's getRegistry
 * asks it to create.
 */
package com.taobao.hsf2dubbo.registry.internal;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;

/**
 * The Dubbo RegistryFactory of the "remote" protocol.
 */
public class RemoteRegistryFactory extends AbstractRegistryFactory {

    @Override
    protected Registry createRegistry(URL url) {
        return new RemoteRegistry(url);
    }
}
