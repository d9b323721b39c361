/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.invocation.filter;

import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.invocation.RPCResult;
import com.taobao.hsf.util.concurrent.ListenableFuture;

public interface ServerFilter {
    ListenableFuture<RPCResult> invoke(InvocationHandler nextHandler, Invocation invocation) throws Throwable;

    void onResponse(Invocation invocation, RPCResult rpcResult);
}
