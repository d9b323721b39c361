/*
 * Runs one call through DubboRPCContextClientFilter and then DubboRPCContextServerFilter, with the
 * provider on a thread of its own, to check what each side's RpcContext holds. Because
 * RpcContext.getContext() is per thread, only what the client filter puts into the Invocation can
 * reach the provider. The provider thread records its context in the fields below. The consumer
 * thread reads those fields after join, then inspects its own context once the client filter has
 * returned.
 */
package com.taobao.hsf2dubbo.context;

import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.util.concurrent.DefaultListenableFuture;
import com.taobao.hsf.util.concurrent.Futures;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.hsf2dubbo.DubboProtocol;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DubboRPCContextFilterTest {

    /**
     * What the provider's RpcContext held during the call, and whether it was gone after it.
     */
    private RpcContext seen;
    /**
     * Taken inside the call, while the server filter's context is in place.
     */
    private Map<String, String> seenAttachments;
    /**
     * True when, after the server filter returns, the provider thread's getContext() yields an
     * object other than the one seen during the call.
     */
    private boolean removedAfter;

    @Test
    public void attachmentsTravelFromConsumerToProvider() throws Throwable {
        final InetSocketAddress local = new InetSocketAddress("127.0.0.1", 12200);
        final InetSocketAddress remote = new InetSocketAddress("127.0.0.1", 40000);
        final Invocation invocation = new Invocation();
        invocation.getHsfRequest().setTargetServiceUniqueName("com.foo.DemoService:1.0.0");
        invocation.getHsfRequest().setMethodName("sayHello");
        invocation.getHsfRequest().setParameterClasses(new Class<?>[] {String.class});
        invocation.getHsfRequest().setMethodArgs(new Object[] {"world"});
        // The server filter is expected to copy these two entries into the provider context's
        // local and remote addresses.
        invocation.put("local_address", local);
        invocation.put("remote_address", remote);
        // Null metadata is enough for accept; this URL becomes the invoker context's URL, which
        // the consumer context is expected to report afterwards.
        ServiceURL serviceURL = new DubboProtocol().accept(null, "dubbo://10.0.0.1:20880/com.foo.DemoService");
        invocation.getInvokerContext().setUrl(serviceURL);

        final InvocationHandler service = new InvocationHandler() {
            @Override
            public ListenableFuture<RPCResult> invoke(Invocation invocation) {
                seen = RpcContext.getContext();
                seenAttachments = seen.getAttachments();
                // The service answers with an already completed future that holds an empty
                // RPCResult.
                DefaultListenableFuture<RPCResult> future = Futures.createSettableFuture();
                future.set(new RPCResult());
                return future;
            }
        };
        // the provider runs in a thread of its own, as it would behind the network
        InvocationHandler toProvider = new InvocationHandler() {
            @Override
            public ListenableFuture<RPCResult> invoke(final Invocation invocation) throws Throwable {
                Thread provider = new Thread() {
                    @Override
                    public void run() {
                        try {
                            new DubboRPCContextServerFilter().invoke(service, invocation);
                            removedAfter = RpcContext.getContext() != seen;
                        } catch (Throwable t) {
                            throw new AssertionError(t);
                        }
                    }
                };
                provider.start();
                // join makes the caller wait until the provider thread has written seen,
                // seenAttachments and removedAfter, and it makes those writes visible to the
                // asserting thread.
                provider.join();
                return Futures.createSettableFuture();
            }
        };

        // Set on the consumer thread before the client filter runs; the provider thread sees it
        // only if the filter carries it across.
        RpcContext.getContext().setAttachment("k", "v");
        new DubboRPCContextClientFilter().invoke(toProvider, invocation);

        assertEquals("v", seenAttachments.get("k"));
        // Besides k, the provider is expected to see an interface attachment equal to the target
        // service's unique name.
        assertEquals("com.foo.DemoService:1.0.0", seenAttachments.get("interface"));
        assertTrue(seen.isProviderSide());
        assertEquals("sayHello", seen.getMethodName());
        assertArrayEquals(new Class<?>[] {String.class}, seen.getParameterTypes());
        assertArrayEquals(new Object[] {"world"}, seen.getArguments());
        assertEquals(local, seen.getLocalAddress());
        assertEquals(remote, seen.getRemoteAddress());
        assertTrue(removedAfter);

        RpcContext consumer = RpcContext.getContext();
        assertEquals(serviceURL.getUrl(), consumer.getUrl().toFullString());
        assertEquals(InetSocketAddress.createUnresolved("10.0.0.1", 20880), consumer.getRemoteAddress());
        assertEquals("sayHello", consumer.getMethodName());
        assertArrayEquals(new Object[] {"world"}, consumer.getArguments());
        assertEquals(Collections.emptyMap(), consumer.getAttachments());
        assertNull(consumer.getAttachment("k"));
    }
}
