/*
 * Rebuilds a Dubbo RpcContext on the handling thread from an incoming HSF invocation before
 * passing the invocation on. Attachments that DubboRPCContextClientFilter sent under rc are
 * restored first. Then it sets the addresses, an interface attachment, a provider-side URL, the
 * method name, the parameter types and the arguments. The whole thread-local context is removed in
 * the finally block, whether the next handler returns or throws.
 */
package com.taobao.hsf2dubbo.context;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.filter.ServerFilter;
import com.taobao.hsf.util.concurrent.ListenableFuture;

import java.net.InetSocketAddress;
import java.util.Map;

@Order(-10000)
public class DubboRPCContextServerFilter implements ServerFilter {

    @Override
    public ListenableFuture<RPCResult> invoke(InvocationHandler nextHandler, Invocation invocation) throws Throwable {

        try {
            // The rc value is cast unchecked to a string map, matching the HashMap of strings that
            // the client filter stores.
            Map<String, Object> properties = invocation.getRequestProps();
            if (properties.get(DubboRPCContextClientFilter.RPC_CONTEXT) != null) {
                RpcContext.getContext().setAttachments(
                        (Map<String, String>)properties.get(DubboRPCContextClientFilter.RPC_CONTEXT));
            }
            // Failures while filling these fields are ignored, and the invocation still goes on to
            // the next handler.
            try {
                if (invocation.get("local_address") != null) {
                    RpcContext.getContext().setLocalAddress((InetSocketAddress)invocation.get("local_address"));
                }
                if (invocation.get("remote_address") != null) {
                    RpcContext.getContext().setRemoteAddress((InetSocketAddress)invocation.get("remote_address"));
                }
                // Set after the restored attachments, so it replaces any interface value that came
                // with them.
                RpcContext.getContext().setAttachment("interface", invocation.getHsfRequest().getTargetServiceUniqueName());
                // The URL carries only a placeholder host plus side=provider, which marks the
                // context as provider side.
                RpcContext.getContext().setUrl(URL.valueOf("127.0.0.1").addParameter(Constants.SIDE_KEY, Constants.PROVIDER_SIDE));
                RpcContext.getContext().setMethodName(invocation.getHsfRequest().getMethodName());
                Class<?>[] parameterClasses = invocation.getHsfRequest().getParameterClasses();
                // A null parameter-class array is replaced with an empty one.
                RpcContext.getContext().setParameterTypes(parameterClasses == null ? new Class[0] : parameterClasses);
                RpcContext.getContext().setArguments(invocation.getHsfRequest().getMethodArgs());
            } catch (Throwable throwable) {
            }
            return nextHandler.invoke(invocation);
        } finally {
            RpcContext.removeContext();
        }
    }

    @Override
    public void onResponse(Invocation invocation, RPCResult rpcResult) {
    }
}
