/*
 * Converts the results of generic calls into generic form on the server side. invoke passes the
 * call through untouched, and onResponse rewrites the app response afterward. Only generic
 * invocations of services that use the Dubbo API are touched. A thrown exception is wrapped in a
 * GenericException and any other value is generalized by PojoUtils. If conversion fails, the
 * response is marked as a serialize error instead of the failure propagating.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.rpc.service.GenericException;
import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.configuration.ConfigService;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.domain.ResponseStatus;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.rpc.generic.GenericInvocationServerFilter;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.hsf.util.PojoUtils;
import com.taobao.hsf.util.concurrent.ListenableFuture;
import com.taobao.middleware.logger.Logger;

import java.text.MessageFormat;

@Order(140)
public class DubboGenericServerFilter implements ServerFilter {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    private static final String REMOVE_NULL = "hsf.generic.remove.null";

    /**
     * This is read once at class load from the configuration service, so it applies the same way
     * to every response this filter handles.
     */
    private static final boolean isRemoveGenericNull = HSFServiceContainer.getInstance(ConfigService.class).getConfig().getBoolean(REMOVE_NULL);

    @Override
    public ListenableFuture<RPCResult> invoke(InvocationHandler nextHandler, Invocation invocation) throws Throwable {
        // the result is converted in onResponse
        return nextHandler.invoke(invocation);
    }

    @Override
    public void onResponse(Invocation invocation, RPCResult rpcResult) {
        if(invocation.get(GenericInvocationServerFilter.IS_GENERIC_KEY) != null &&
                invocation.getServerInvocationContext().getMetadata().isDubboApiUsed()){
            // Class removal is chosen per request through the REMOVE_CLASS property, and only a
            // Boolean TRUE enables it. Null removal comes from the global setting above.
            boolean isRemoveGenericClass = Boolean.TRUE.equals(invocation.getHsfRequest().getRequestProp("REMOVE_CLASS"));
            HSFResponse hsfResponse = rpcResult.getHsfResponse();

            Object appResp = hsfResponse.getAppResponse();

            if(appResp instanceof Throwable) {
                hsfResponse.setAppResponse(new GenericException((Throwable)appResp));
            }else{
                try {
                    hsfResponse.setAppResponse(PojoUtils.generalize(appResp, isRemoveGenericClass, isRemoveGenericNull));
                }catch(Throwable throwable){
                    String errorMsg = MessageFormat.format("failed to convert pojo to map when generic invoke {0}#{1} caused by {2}",
                            invocation.getTargetServiceUniqueName(),
                            invocation.getMethodName(),
                            throwable.getMessage());
                    LOGGER.error("HSF-0089", errorMsg, throwable);
                    // The app response is left as it was; the status, message and error type tell
                    // the caller that generic conversion failed.
                    hsfResponse.setStatus(ResponseStatus.SERVER_SERIALIZE_ERROR);
                    hsfResponse.setErrorMsg(errorMsg);
                    hsfResponse.setErrorType("GENERIC_SERIALIZE");
                }
            }
        }
    }
}
