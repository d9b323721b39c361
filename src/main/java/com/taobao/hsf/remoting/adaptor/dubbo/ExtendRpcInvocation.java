package com.taobao.hsf.remoting.adaptor.dubbo;

import com.alibaba.dubbo.rpc.RpcInvocation;
import com.taobao.hsf.invocation.Invocation;
import com.taobao.hsf.invocation.RPCResult;

import java.lang.reflect.Method;

/**
 * A Dubbo invocation of an HSF call, keeping the HSF invocation it was made from and the HSF
 * result once the call has run.
 */
public class ExtendRpcInvocation extends RpcInvocation {

    private final transient Invocation invocation;

    private transient RPCResult rpcResult;

    public ExtendRpcInvocation(Method method, Object[] args, Invocation invocation) {
        super(method, args);
        this.invocation = invocation;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    public RPCResult getRpcResult() {
        return rpcResult;
    }

    public void setRpcResult(RPCResult rpcResult) {
        this.rpcResult = rpcResult;
    }
}
