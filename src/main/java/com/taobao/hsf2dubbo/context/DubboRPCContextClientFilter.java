/*
 * Carries Dubbo RpcContext attachments across an outgoing HSF call, then fills the RpcContext with
 * details of the call just made. Before the call, the thread's attachments, minus the interface
 * entry, are copied into the request properties under rc, where DubboRPCContextServerFilter
 * restores them on the provider. After the next handler returns, the URL, addresses, method name,
 * parameter types and arguments are set so the caller can read them from RpcContext. Attachments
 * are cleared on every exit, so each call must set its own.
 */
package com.taobao.hsf2dubbo.context;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcContext;
import com.taobao.hsf.annotation.Order;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.invocation.filter.ClientFilter;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.util.concurrent.ListenableFuture;

import java.net.InetSocketAddress;
import java.util.HashMap;

@Order(10000)
public class DubboRPCContextClientFilter implements ClientFilter {

    public static final String RPC_CONTEXT = "rc";
    @Override
    public ListenableFuture<RPCResult> invoke(InvocationHandler nextHandler, Invocation invocation) throws Throwable {
        try {
            RpcContext rpcContext = RpcContext.getContext();
            if (rpcContext.getAttachments() != null) {
                // The interface entry is not forwarded; on the provider the server filter sets it
                // from the target service's unique name.
                rpcContext.getAttachments().remove("interface");
            }
            if (rpcContext.getAttachments() != null && !rpcContext.getAttachments().isEmpty()) {
                // A copy is sent, so clearing the thread's attachments in the finally block does
                // not empty the request properties.
                invocation.getHsfRequest().setRequestProps(RPC_CONTEXT,
                        new HashMap<String, String>(RpcContext.getContext().getAttachments()));
            }
            ListenableFuture<RPCResult> result = nextHandler.invoke(invocation);
            ServiceURL serviceURL = invocation.getInvokerContext().getUrl();
            // Any failure while filling the context is ignored, and the call's future is still
            // returned.
            try {
                // With no resolved service URL, placeholder values are set: a localhost URL on
                // port 12200 and wildcard addresses with port 0.
                if (serviceURL == null) {
                    rpcContext.setUrl(new URL("localhost", "127.0.0.1", 12200));
                    rpcContext.setLocalAddress(new InetSocketAddress(0));
                    rpcContext.setRemoteAddress(new InetSocketAddress(0));
                } else {
                    rpcContext.setUrl(URL.valueOf(serviceURL.getUrl()));
                    rpcContext.setLocalAddress(new InetSocketAddress(0));
                    rpcContext.setRemoteAddress(serviceURL.getHost(), serviceURL.getPort());
                }
                rpcContext.setMethodName(invocation.getHsfRequest().getMethodName());
                rpcContext.setParameterTypes(invocation.getHsfRequest().getParameterClasses());
                rpcContext.setArguments(invocation.getHsfRequest().getMethodArgs());
            } catch (Throwable throwable) {
            }
            return result;
        } finally {
            // Runs even when the next handler throws, so attachments meant for this call do not
            // carry over to the next call on the same thread.
            RpcContext.getContext().clearAttachments();
        }
    }

    @Override
    public void onResponse(Invocation invocation, RPCResult rpcResult) {
    }
}
