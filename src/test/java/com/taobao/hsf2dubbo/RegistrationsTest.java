/*
 * Checks that the host container resolves each extension type to this plug-in's class, and that
 * ServiceLoader yields the server filters in a fixed order. HSFServiceContainer is asked by type
 * alone, except for Protocol, which is also looked up by the name DUBBO.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.rpc.protocol.dubbo.status.ServerBindListener;
import com.taobao.hsf.invocation.AbstractInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.SyncInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.filter.ClientFilter;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.io.stream.support.ServerStreamLifecycleListenerAdapter;
import com.taobao.hsf.model.metadata.ServiceMetadataBeforeInit;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf2dubbo.context.DubboRPCContextClientFilter;
import com.taobao.hsf2dubbo.context.DubboRPCContextServerFilter;
import com.taobao.hsf2dubbo.registry.integration.ExtraDubboRegistryServiceMetadataBeforeInit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegistrationsTest {

    @Test
    public void hostFindsThePlugInByTypeAndName() {
        assertTrue(HSFServiceContainer.getInstance(Protocol.class, "DUBBO") instanceof DubboProtocol);
        assertTrue(HSFServiceContainer.getInstance(ClientFilter.class) instanceof DubboRPCContextClientFilter);
        assertTrue(HSFServiceContainer.getInstance(SyncInvocationHandlerInterceptor.class) instanceof DubboFilterSyncInvocationHandlerInterceptor);
        assertTrue(HSFServiceContainer.getInstance(AbstractInvocationHandlerInterceptor.class) instanceof DubboServerFilterAsyncInvocationHandlerInterceptor);
        assertTrue(HSFServiceContainer.getInstance(ServiceMetadataBeforeInit.class) instanceof ExtraDubboRegistryServiceMetadataBeforeInit);
        assertTrue(HSFServiceContainer.getInstance(ServerStreamLifecycleListenerAdapter.class) instanceof ServerBindListener);

        // Classes rather than instances are collected, so the result can be compared with a list
        // of expected classes.
        List<Class<?>> serverFilters = new ArrayList<Class<?>>();
        for (ServerFilter filter : ServiceLoader.load(ServerFilter.class)) {
            serverFilters.add(filter.getClass());
        }
        // List equality depends on order: the context server filter must come before the generic
        // server filter, and no other ServerFilter may be loaded.
        assertEquals(Arrays.<Class<?>>asList(DubboRPCContextServerFilter.class, DubboGenericServerFilter.class), serverFilters);
    }
}
