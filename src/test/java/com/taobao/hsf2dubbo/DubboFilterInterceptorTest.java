/*
 * Drives the Dubbo filter chains of the client and server interceptors with small filters, each on
 * a one-argument DemoService call whose innermost handler is the recording Service. Client tests
 * pass the Service itself as the next handler. Server tests reach it through a delegate returning
 * a completed future, after turning the chain on with hsf.dubbo.filter.enable. The assertions
 * judge the order and effect of the filters by what the Service saw and by which RPCResult
 * instance comes back.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.taobao.hsf.domain.ResponseStatus;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.SyncInvocationHandler;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.util.concurrent.DefaultListenableFuture;
import com.taobao.hsf.util.concurrent.Futures;
import com.taobao.hsf.util.concurrent.ListenableFuture;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DubboFilterInterceptorTest {

    public interface DemoService {
        String sayHello(String name);
    }

    /**
     * Replaces the arguments and adds an attachment.
     */
    public static class SwapFilter implements Filter {
        /**
         * Casts to RpcInvocation, so it works only where the chain hands it one. The tests show
         * the new arguments reaching the Service's method args and the attachment reaching its
         * RpcContext.
         */
        @Override
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
            ((RpcInvocation) invocation).setArguments(new Object[] {"swapped"});
            ((RpcInvocation) invocation).setAttachment("k", "v");
            return invoker.invoke(invocation);
        }
    }

    /**
     * Never calls the invoker, so the Service does not run and its args stay null.
     */
    public static class AnswerFilter implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
            return new RpcResult("answered");
        }
    }

    /**
     * Lets the Service answer, then throws. The server test expects the Service's own result back,
     * marked as a filter failure.
     */
    public static class FailAfterFilter implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
            invoker.invoke(invocation);
            throw new IllegalStateException("failed after the service");
        }
    }

    /**
     * Throws before the rest of the chain runs, so the client test expects this RpcException to
     * reach the caller.
     */
    public static class RejectFilter implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
            throw new RpcException("rejected");
        }
    }

    /**
     * The host's next handler: answers "served", remembering the arguments and the RpcContext
     * attachment "k" it saw.
     */
    static class Service implements SyncInvocationHandler {
        Object[] args;
        String attachment;
        /**
         * The same instance is returned on every call, so assertSame shows whether a chain handed
         * back the Service's result untouched.
         */
        RPCResult result = new RPCResult();

        @Override
        public RPCResult invoke(Invocation invocation) {
            args = invocation.getMethodArgs();
            attachment = RpcContext.getContext().getAttachment("k");
            result.setAppResponse("served");
            return result;
        }

        ListenableFuture<RPCResult> future(Invocation invocation) {
            DefaultListenableFuture<RPCResult> future = Futures.createSettableFuture();
            future.set(invoke(invocation));
            return future;
        }
    }

    private final Service service = new Service();

    /**
     * Runs after each test. The property set by server() is JVM-wide and SwapFilter's RpcContext
     * attachment is per thread; either would otherwise leak into the next test.
     */
    @After
    public void clear() {
        System.clearProperty("hsf.dubbo.filter.enable");
        RpcContext.removeContext();
    }

    private static ServiceMetadata metadata(String filter) {
        ServiceMetadata metadata = new ServiceMetadata();
        metadata.setInterfaceName(DemoService.class.getName());
        metadata.setIfClazz(DemoService.class);
        metadata.setFilter(filter);
        return metadata;
    }

    /**
     * The method is set on both the client and the server contexts, so the same invocation fits
     * either interceptor.
     */
    private static Invocation invocation() throws NoSuchMethodException {
        Invocation invocation = new Invocation();
        invocation.setMethodArgs(new Object[] {"world"});
        invocation.getClientInvocationContext().getMethodModel().setMethod(DemoService.class.getMethod("sayHello", String.class));
        invocation.getServerInvocationContext().getMethodModel().setMethod(DemoService.class.getMethod("sayHello", String.class));
        return invocation;
    }

    /**
     * The client tests pass without hsf.dubbo.filter.enable, which only server() sets.
     */
    private DubboFilterSyncInvocationHandlerInterceptor client(String filter, SyncInvocationHandler next) {
        DubboFilterSyncInvocationHandlerInterceptor interceptor = new DubboFilterSyncInvocationHandlerInterceptor();
        interceptor.setServiceMetadata(metadata(filter));
        interceptor.setSyncInvocationHandler(next);
        interceptor.start();
        return interceptor;
    }

    /**
     * The property is set before the interceptor starts, and the call's future is waited on before
     * returning.
     */
    private RPCResult server(String filter) throws Throwable {
        System.setProperty("hsf.dubbo.filter.enable", "true");
        DubboServerFilterAsyncInvocationHandlerInterceptor interceptor = new DubboServerFilterAsyncInvocationHandlerInterceptor();
        interceptor.setServiceMetadata(metadata(filter));
        interceptor.setDelegate(new InvocationHandler() {
            @Override
            public ListenableFuture<RPCResult> invoke(Invocation invocation) {
                return service.future(invocation);
            }
        });
        interceptor.start();
        return interceptor.invoke(invocation()).get();
    }

    @Test
    public void clientChainRunsAroundTheNextHandler() throws Throwable {
        // "excluded" names a filter in an excluded package, so only SwapFilter changes what the
        // Service sees: its arguments and its attachment.
        RPCResult result = client("swap,excluded", service).invoke(invocation());
        assertEquals("served", result.getAppResponse());
        assertArrayEquals(new Object[] {"swapped"}, service.args);
        assertEquals("v", service.attachment);
    }

    @Test
    public void clientChainHandsBackTheFailure() throws Throwable {
        // A failure of the next handler must come back as the very same exception, not wrapped by
        // the chain.
        final IllegalStateException failure = new IllegalStateException("host failed");
        DubboFilterSyncInvocationHandlerInterceptor interceptor = client("swap", new SyncInvocationHandler() {
            @Override
            public RPCResult invoke(Invocation invocation) {
                throw failure;
            }
        });
        try {
            interceptor.invoke(invocation());
            fail("no exception");
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
        try {
            client("reject", service).invoke(invocation());
            fail("no exception");
        } catch (RpcException e) {
            assertEquals("rejected", e.getMessage());
        }
    }

    @Test
    public void withoutFiltersCallsGoStraightToTheNextHandler() throws Throwable {
        // With no filter spec the chain is empty, and the Service's own result instance comes
        // back.
        assertSame(service.result, client(null, service).invoke(invocation()));
        // the only filter named lies in an excluded package, and the defaults are off
        assertSame(service.result, client("-default,excluded", service).invoke(invocation()));
    }

    @Test
    public void serverChainRunsAroundTheDelegate() throws Throwable {
        RPCResult result = server("swap,excluded");
        assertEquals("served", result.getAppResponse());
        assertArrayEquals(new Object[] {"swapped"}, service.args);
        assertEquals("v", service.attachment);
    }

    @Test
    public void serverFilterMayAnswerItself() throws Throwable {
        // The filter's own result stands, and the Service is never called.
        assertEquals("answered", server("answer").getAppResponse());
        assertEquals(null, service.args);
    }

    @Test
    public void serverFilterFailureIsReportedWithTheServiceResponse() throws Throwable {
        // The filter's exception does not replace the Service's result. The same RPCResult comes
        // back with FILTER_EXCEPTION status, error type FILTER, and the exception's message in the
        // client error message.
        RPCResult result = server("failafter");
        assertSame(service.result, result);
        assertEquals("served", result.getAppResponse());
        assertEquals(ResponseStatus.FILTER_EXCEPTION.getCode(), result.getStatus());
        assertEquals("FILTER", result.getErrorType());
        assertTrue(result.getClientErrorMsg().contains("failed after the service"));
    }
}
