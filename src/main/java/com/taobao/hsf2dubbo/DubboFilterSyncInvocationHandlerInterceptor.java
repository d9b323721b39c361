/*
 * Runs Dubbo consumer filters around an HSF client call by wrapping the HSF invocation in a Dubbo
 * invocation and sending it through a filter chain. start() reads the service's filter setting,
 * loads the filters and builds the chain; its tail calls the next HSF handler and hands the result
 * back as a Dubbo result. invoke() uses the chain only once start() has loaded at least one filter
 * and the call has a resolved Method; otherwise it passes straight to the next handler. Both
 * setServiceMetadata and setSyncInvocationHandler must run before start() and invoke().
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
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.SyncInvocationHandler;
import com.taobao.hsf.invocation.SyncInvocationHandlerInterceptor;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.remoting.adaptor.dubbo.ExtendRpcInvocation;
import com.taobao.middleware.logger.Logger;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@Tag("client")
@Order(10)
public class DubboFilterSyncInvocationHandlerInterceptor implements SyncInvocationHandlerInterceptor,
    ServiceMetadataAware, LifeCycle {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    private ServiceMetadata serviceMetadata;
    private SyncInvocationHandler next;
    /**
     * Stays null until start() loads a non-empty filter list; invoke() uses it only as the switch
     * for taking the filter path.
     */
    private List<Filter> filters;
    /**
     * Head of the filter chain, set together with filters, so it is non-null whenever filters is.
     */
    private Invoker<?> dubboFilterInvoker;

    @Override
    public void setSyncInvocationHandler(SyncInvocationHandler syncInvocationHandler) {
        this.next = syncInvocationHandler;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public RPCResult invoke(Invocation hsfInvocation) throws Throwable {
        // Bypass when no filters are loaded or the method model has no Method, since
        // ExtendRpcInvocation needs one.
        if (filters != null
            && hsfInvocation.getClientInvocationContext().getMethodModel().getMethod() != null) {
            Method method = hsfInvocation.getClientInvocationContext().getMethodModel().getMethod();
            Object[] args = hsfInvocation.getMethodArgs();
            com.alibaba.dubbo.rpc.Invocation dubboInvocation = new ExtendRpcInvocation(method, args,
                hsfInvocation);
            // dubbo filter处理，最终调用 next.invoke(hsfInvocation)
            Result result = null;
            try {
                result = dubboFilterInvoker.invoke(dubboInvocation);
            } catch (RpcException t) {
                // Rethrow the wrapped cause so callers see the original exception rather than the
                // dubbo wrapper; an RpcException without a cause is itself the error.
                throw t.getCause() != null ? t.getCause() : t;
            }
            // The chain's tail turns failures of the next handler into a result holding the
            // exception, so they are rethrown here.
            if (result.hasException()) {
                throw result.getException();
            }
            // Only the returned value is kept; it is wrapped in a fresh HSFResponse for the HSF
            // side.
            HSFResponse hsfResponse = new HSFResponse();
            hsfResponse.setAppResponse(result.getValue());
            RPCResult rpcResult = new RPCResult();
            rpcResult.setHsfResponse(hsfResponse);
            return rpcResult;
        } else {
            return next.invoke(hsfInvocation);
        }
    }

    @Override
    public void start() {
        // filter 无配置时，不flush dubbo filter chain
        if (DubboFilterUtil.isFilterEnabled() || StringUtils.isNotBlank(serviceMetadata.getFilter())) {
            LOGGER.info("dubbo filter enabled, service " + serviceMetadata + "specified filters: "
                + serviceMetadata.getFilter());
            final String key = "reference.filter";
            String group = "consumer";
            List<Filter> filters = DubboFilterUtil.getFilters(serviceMetadata.getFilter(), key, group);
            LOGGER.info("[Filter Loaded:]###" + filters);
            // With an empty list both fields stay null and invoke() keeps passing calls straight
            // through.
            if (filters.size() > 0) {
                this.filters = filters;
                final Invoker<?> trueRpcInvoke = new Invoker() {
                    @Override
                    public Class getInterface() {
                        return serviceMetadata.getIfClazz();
                    }

                    @Override
                    public URL getUrl() {
                        // Gives filters that read the URL the same reference.filter value that was
                        // used to load them.
                        return URL.valueOf("127.0.0.1?reference.filter=" + serviceMetadata.getFilter());
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }

                    @Override
                    public Result invoke(com.alibaba.dubbo.rpc.Invocation dubboInvocation) throws RpcException {
                        try {
                            ExtendRpcInvocation extendRpcInvocation = (ExtendRpcInvocation) dubboInvocation;
                            // Copies the invocation's attachments into the thread's RpcContext
                            // before the HSF call.
                            RpcContext.getContext().getAttachments().putAll(extendRpcInvocation.getAttachments());
                            Invocation hsfInvocation = extendRpcInvocation.getInvocation();
                            // Writes the arguments back so changes made by filters reach the HSF
                            // call.
                            hsfInvocation.setMethodArgs(dubboInvocation.getArguments());
                            RPCResult rpcResult = next.invoke(hsfInvocation);
                            return new RpcResult(rpcResult.getAppResponse());
                        } catch (Throwable e) {
                            // Any failure becomes a result rather than a throw, so it travels back
                            // through the filters before invoke() rethrows it.
                            return new RpcResult(e);
                        }
                    }

                    @Override
                    public void destroy() {
                    }
                };
                // The anonymous invoker sits at the tail, so every filter runs before the HSF
                // handler.
                this.dubboFilterInvoker = DubboFilterUtil.buildInvokerChain(trueRpcInvoke, filters);
            }
        }
    }

    /**
     * Does nothing; the built chain stays in place.
     */
    @Override
    public void stop() {

    }

    @Override
    public void setServiceMetadata(ServiceMetadata serviceMetadata) {
        this.serviceMetadata = serviceMetadata;
    }

}
