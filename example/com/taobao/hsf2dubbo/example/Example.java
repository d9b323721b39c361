/*
 * Runs the host side of one Greeting call end to end inside a single process. main starts a stub
 * registry on a free port and points the host at it through system properties. It then exports and
 * registers a provider, subscribes a consumer, and blocks on a queue until the registry reports
 * addresses. Next it wires the client interceptor, the client filter, a thread standing for the
 * network, the server filters and the server interceptor around a reflective call into a local
 * implementation. Finally it prints the server status, unregisters the provider, waits for the
 * next address notification and exits.
 */
package com.taobao.hsf2dubbo.example;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.status.Status;
import com.alibaba.dubbo.common.status.StatusChecker;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.LifeCycle;
import com.taobao.hsf.ServiceMetadataAware;
import com.taobao.hsf.invocation.AbstractInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.SyncInvocationHandler;
import com.taobao.hsf.invocation.SyncInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.filter.ClientFilter;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.model.metadata.ServiceMetadataBeforeInit;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.registry.RawAddressListener;
import com.taobao.hsf.registry.Registry;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf.util.concurrent.DefaultListenableFuture;
import com.taobao.hsf.util.concurrent.Futures;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.hsf2dubbo.registry.integration.DubboRegistry;
import com.taobao.hsf2dubbo.stub.RegistryServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Does the host's part, and no more, to run the plug-in once: a provider exported and registered,
 * a consumer subscribed, one call from consumer to provider, the server status, and the provider
 * unregistered. Usage: Example [name to greet] [attachment sent in the RpcContext]
 */
public class Example {

    public interface Greeting {
        String greet(String name);
    }

    public static void main(String[] args) throws Throwable {
        // Only warnings and worse from the java.util.logging root logger reach the output, so the
        // printed lines stand out.
        Logger.getLogger("").setLevel(Level.WARNING);
        String name = args.length > 0 ? args[0] : "world";
        String attachment = args.length > 1 ? args[1] : "example";

        // The registry stub and the host server each take a port reported free at this moment. The
        // properties are set before the first metadata is built or the protocol is fetched.
        int registryPort = NetUtils.getAvailablePort();
        RegistryServer registryServer = new RegistryServer(registryPort);
        System.setProperty("hsf.registry.address", "127.1:" + registryPort);
        System.setProperty(DubboRegistry.USE_ORIGINAL_DUBBO_CONFIG_REGISTRY_KEY, "false");
        System.setProperty("hsf.server.port", String.valueOf(NetUtils.getAvailablePort()));
        System.setProperty("hsf.dubbo.filter.enable", "true");

        // the provider: its registries, its export by the DUBBO protocol, its registration
        final ServiceMetadata provider = metadata(true);
        // The DUBBO protocol's export returns the provider's URLs, and every registry of the
        // provider is given that same list.
        Protocol protocol = HSFServiceContainer.getInstance(Protocol.class, "DUBBO");
        List<ServiceURL> urls = protocol.export(provider, null);
        for (Registry registry : provider.getRegistries()) {
            registry.register(provider, urls);
        }

        // the consumer subscribes and is told of the provider addresses
        ServiceMetadata consumer = metadata(false);
        // Each notification from any registry is queued as one list. take() blocks main until one
        // arrives, so the call below waits for the subscription to report.
        final BlockingQueue<List<String>> addresses = new LinkedBlockingQueue<List<String>>();
        for (Registry registry : consumer.getRegistries()) {
            registry.subscribe(protocol, consumer, new RawAddressListener() {
                @Override
                public void notify(Registry registry, Protocol protocol, ServiceMetadata serviceMetadata, List<String> list) {
                    addresses.add(list);
                }
            });
        }
        List<String> received = addresses.take();
        System.out.println("consumer addresses: " + received);

        // one call: client interceptor and filters, then server filters and interceptor
        Method method = Greeting.class.getMethod("greet", String.class);
        // One Invocation object serves both sides, so the method is set on both the client and the
        // server contexts, and the server context also carries the provider metadata.
        final Invocation invocation = new Invocation();
        invocation.getHsfRequest().setTargetServiceUniqueName(provider.getUniqueName());
        invocation.getHsfRequest().setMethodName(method.getName());
        invocation.getHsfRequest().setParameterClasses(method.getParameterTypes());
        invocation.setMethodArgs(new Object[] {name});
        invocation.getClientInvocationContext().getMethodModel().setMethod(method);
        invocation.getServerInvocationContext().getMethodModel().setMethod(method);
        invocation.getServerInvocationContext().setMetadata(provider);
        // The first reported address becomes the invoker URL; an empty first notification would
        // make get(0) throw IndexOutOfBoundsException.
        invocation.getInvokerContext().setUrl(protocol.accept(consumer, received.get(0)));

        final Greeting implementation = new Greeting() {
            @Override
            public String greet(String name) {
                // RpcContext is per thread and this runs on the provider thread, so the "from"
                // attachment set by main shows here only if the chains carry it across in the
                // invocation.
                return "Hello " + name + ", from " + RpcContext.getContext().getAttachment("from");
            }
        };
        AbstractInvocationHandlerInterceptor serverInterceptor = HSFServiceContainer.getInstance(AbstractInvocationHandlerInterceptor.class);
        ((ServiceMetadataAware) serverInterceptor).setServiceMetadata(provider);
        // The innermost handler calls the implementation by reflection with the invocation's
        // arguments and wraps the return value in an already completed future.
        serverInterceptor.setDelegate(new InvocationHandler() {
            @Override
            public ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable {
                RPCResult result = new RPCResult();
                result.setAppResponse(invocation.getServerInvocationContext().getMethodModel().getMethod()
                        .invoke(implementation, invocation.getMethodArgs()));
                return done(result);
            }
        });
        ((LifeCycle) serverInterceptor).start();
        // Filters come in ServiceLoader order. Wrapping from the last to the first leaves the
        // first outermost, so with [A, B] a call runs A, then B, then the interceptor.
        List<ServerFilter> serverFilters = new ArrayList<ServerFilter>();
        for (ServerFilter filter : ServiceLoader.load(ServerFilter.class)) {
            serverFilters.add(filter);
        }
        InvocationHandler server = serverInterceptor;
        for (int i = serverFilters.size() - 1; i >= 0; i--) {
            server = filtered(serverFilters.get(i), server);
        }
        final InvocationHandler provided = server;
        // the provider answers in a thread of its own, as it would behind the network
        final InvocationHandler remote = new InvocationHandler() {
            @Override
            public ListenableFuture<RPCResult> invoke(final Invocation invocation) throws Throwable {
                // A one-slot array lets the thread hand back its result, and join() makes the
                // caller wait, so result[0] is set before done() wraps it. Any Throwable,
                // including one from get, becomes the app response instead of being thrown.
                final RPCResult[] result = new RPCResult[1];
                Thread providerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            result[0] = provided.invoke(invocation).get();
                        } catch (Throwable t) {
                            result[0] = new RPCResult();
                            result[0].setAppResponse(t);
                        }
                    }
                };
                providerThread.start();
                providerThread.join();
                return done(result[0]);
            }
        };
        final ClientFilter clientFilter = HSFServiceContainer.getInstance(ClientFilter.class);
        SyncInvocationHandlerInterceptor clientInterceptor = HSFServiceContainer.getInstance(SyncInvocationHandlerInterceptor.class);
        ((ServiceMetadataAware) clientInterceptor).setServiceMetadata(consumer);
        clientInterceptor.setSyncInvocationHandler(new SyncInvocationHandler() {
            @Override
            public RPCResult invoke(Invocation invocation) throws Throwable {
                // The client filter gets remote as its next handler, and onResponse sees the
                // result only after get() has waited for it.
                RPCResult result = clientFilter.invoke(remote, invocation).get();
                clientFilter.onResponse(invocation, result);
                return result;
            }
        });
        ((LifeCycle) clientInterceptor).start();

        // Set on main's thread just before the call, which clientInterceptor.invoke runs on.
        RpcContext.getContext().setAttachment("from", attachment);
        System.out.println("result: " + clientInterceptor.invoke(invocation).getAppResponse());

        Status status = ExtensionLoader.getExtensionLoader(StatusChecker.class).getExtension("server").check();
        System.out.println("server status: " + status.getLevel() + " " + status.getMessage());

        // After unregistering, the second take() blocks until the registry's next notification.
        // Then the stub registry is closed, and System.exit ends any threads still running.
        for (Registry registry : provider.getRegistries()) {
            registry.unregister(provider);
        }
        System.out.println("consumer addresses: " + addresses.take());
        registryServer.close();
        System.exit(0);
    }

    /**
     * Returns a future that already holds the result, so get() on it returns at once.
     */
    private static ListenableFuture<RPCResult> done(RPCResult result) {
        DefaultListenableFuture<RPCResult> future = Futures.createSettableFuture();
        future.set(result);
        return future;
    }

    /**
     * onResponse runs only after get() has waited for next's result, and the same future goes back
     * to the caller. An exception from next or from the filter propagates.
     */
    private static InvocationHandler filtered(final ServerFilter filter, final InvocationHandler next) {
        return new InvocationHandler() {
            @Override
            public ListenableFuture<RPCResult> invoke(Invocation invocation) throws Throwable {
                ListenableFuture<RPCResult> result = filter.invoke(next, invocation);
                filter.onResponse(invocation, result.get());
                return result;
            }
        };
    }

    /**
     * Provider and consumer metadata differ only in the provider flag. Both set the
     * DubboRegistry.ADD_DUBBO_REGISTRY_FLAG attachment to true and pass through the host's
     * ServiceMetadataBeforeInit before use.
     */
    private static ServiceMetadata metadata(boolean isProvider) {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName(Greeting.class.getName());
        metadata.setIfClazz(Greeting.class);
        metadata.setProvider(isProvider);
        metadata.setAttachment(DubboRegistry.ADD_DUBBO_REGISTRY_FLAG, true);
        HSFServiceContainer.getInstance(ServiceMetadataBeforeInit.class).beforeInit(metadata);
        return metadata;
    }
}
