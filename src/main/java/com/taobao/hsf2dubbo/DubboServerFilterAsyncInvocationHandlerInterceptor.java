/*
 * Runs the service's configured Dubbo provider filters around HSF server invocations. start builds
 * a filter chain whose last invoker re-enters the HSF delegate. invoke converts the HSF invocation
 * into an ExtendRpcInvocation, sends it through that chain, and copies the chain's Result back
 * into the HSF RPCResult. The terminal invoker stores the real RPCResult on the
 * ExtendRpcInvocation, which is how invoke recovers response data the Dubbo Result cannot carry.
 * When there are no filters, calls go straight to the delegate.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcResult;
import com.taobao.hsf.LifeCycle;
import com.taobao.hsf.ServiceMetadataAware;
import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.annotation.Tag;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.domain.ResponseStatus;
import com.taobao.hsf.invocation.AbstractInvocationHandlerInterceptor;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.remoting.adaptor.dubbo.ExtendRpcInvocation;
import com.taobao.hsf.util.ExceptionUtil;
import com.taobao.hsf.util.concurrent.DefaultListenableFuture;
import com.taobao.hsf.util.concurrent.Futures;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.middleware.logger.Logger;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@Tag("server")
@Order(180)
public class DubboServerFilterAsyncInvocationHandlerInterceptor extends AbstractInvocationHandlerInterceptor implements ServiceMetadataAware,LifeCycle{

    private static final Logger LOGGER = LoggerInit.LOGGER;
    private ServiceMetadata serviceMetadata;
    /**
     * This is set only by start, and only when the lookup returns at least one filter. While it is
     * null, invoke bypasses the chain entirely.
     */
    private List<Filter> filters;
    private Invoker<?> dubboFilterInvoker;

    @Override
    public ListenableFuture<RPCResult> invoke(final Invocation hsfInvocation) throws Throwable {
        // The method must be known, because the ExtendRpcInvocation is built from the reflected
        // Method.
        if (filters != null && hsfInvocation.getServerInvocationContext().getMethodModel().getMethod() != null) {
            Method method = hsfInvocation.getServerInvocationContext().getMethodModel().getMethod();
            Object[] args = hsfInvocation.getMethodArgs();
            ExtendRpcInvocation dubboInvocation = new ExtendRpcInvocation(method, args, hsfInvocation);
            //convey attachments(filter may modify it)
            dubboInvocation.setAttachments(RpcContext.getContext().getAttachments());
            Result result;

            try {
                // This blocks until the chain finishes, since the terminal invoker waits on the
                // delegate's future. The future returned below is therefore already complete.
                result = dubboFilterInvoker.invoke(dubboInvocation);
            } catch (Throwable t) {
                RPCResult rpcResult = dubboInvocation.getRpcResult();
                if (rpcResult == null) {   // the chain failed before the service was invoked
                    rpcResult = new RPCResult();
                    rpcResult.setHsfResponse(new HSFResponse());
                }

                LOGGER.error("HSF-0105", "exception caught on server filter", t);

                // A filter failure is returned as a completed future with FILTER_EXCEPTION status
                // instead of being thrown. When the service already ran, its stored RPCResult is
                // reused.
                DefaultListenableFuture<RPCResult> future = Futures.createSettableFuture();

                //report the stack trace instead of the original exception
                rpcResult.setClientErrorMsg(ExceptionUtil.getStackTrace(t));
                rpcResult.setErrorType("FILTER");
                rpcResult.setStatus(ResponseStatus.FILTER_EXCEPTION.getCode());

                future.set(rpcResult);
                return future;
            }

            RPCResult rpcResult = dubboInvocation.getRpcResult();
            if (rpcResult == null) {   // a filter answered without invoking the service
                rpcResult = new RPCResult();
                rpcResult.setHsfResponse(new HSFResponse());
            }

            DefaultListenableFuture<RPCResult> future = Futures.createSettableFuture();
            // A filter can replace the service's result, so the app response is always overwritten
            // from the chain's Result.
            if (result.hasException()) {
                rpcResult.setAppResponse(result.getException());
            } else {
                rpcResult.setAppResponse(result.getValue());
            }

            future.set(rpcResult);

            return future;
        } else {
            return delegate.invoke(hsfInvocation);
        }
    }

    @Override
    public void setServiceMetadata(ServiceMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
    }

    @Override
    public void start() {
        // setServiceMetadata must have been called first, because the filter setting is read here
        // before anything else.
        String filter = serviceMetadata.getFilter();
        if (DubboFilterUtil.isFilterEnabled()) {
            if (StringUtils.isNotBlank(filter)) {
                LOGGER.info("dubbo filter enabled, service " + serviceMetadata + "specified filters: " + filter);
            }
            String key = "service.filter";
            String group = "provider";
            // This local shadows the field. The chain below is built from this list even when it
            // is empty, but the field, which gates invoke, is set only when the list has entries.
            List<Filter>  filters = DubboFilterUtil.getFilters(filter, key, group);
            if (filters.size() > 0) {
                this.filters = filters;
            }
            Invoker<?> trueRpcInvoke = new Invoker() {
                @Override
                public URL getUrl() {
                    // The URL carries the service's filter setting under service.filter, the same
                    // key passed to getFilters above.
                    return URL.valueOf("127.0.0.1?service.filter=" + filter);
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }

                @Override
                public void destroy() {
                }

                @Override
                public Class<?> getInterface() {
                    return serviceMetadata.getIfClazz();
                }

                @Override
                public Result invoke(com.alibaba.dubbo.rpc.Invocation dubboInvocation) throws RpcException {
                    try {
                        ExtendRpcInvocation extendRpcInvocation = (ExtendRpcInvocation) dubboInvocation;
                        // Attachments that filters may have changed are copied into the current
                        // RpcContext. The filters' possibly rewritten arguments then replace the
                        // HSF invocation's arguments before the service runs.
                        RpcContext.getContext().getAttachments().putAll(dubboInvocation.getAttachments());
                        Invocation hsfInvocation = extendRpcInvocation.getInvocation();
                        hsfInvocation.setMethodArgs(dubboInvocation.getArguments());

                        ListenableFuture<RPCResult> future = delegate.invoke(hsfInvocation);
                        // Waiting here makes the chain synchronous. Any failure, including one
                        // from the wait, is rethrown as an RpcException and reaches the catch in
                        // invoke.
                        RPCResult rpcResult = future.get();

                        // The RPCResult is saved so that invoke can return it whole instead of
                        // rebuilding it from the Dubbo Result.
                        extendRpcInvocation.setRpcResult(rpcResult);
                        return new RpcResult(rpcResult.getAppResponse());
                    } catch (Throwable e) {
                        throw new RpcException(e);
                    }
                }
            };

            dubboFilterInvoker = DubboFilterUtil.buildInvokerChain(trueRpcInvoke, filters);
        }
    }

    @Override
    public void stop() {

    }


}
