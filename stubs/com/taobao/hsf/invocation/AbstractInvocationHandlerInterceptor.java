/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.invocation;

public abstract class AbstractInvocationHandlerInterceptor implements InvocationHandler {
    protected InvocationHandler delegate;

    public void setDelegate(InvocationHandler delegate) {
        this.delegate = delegate;
    }
}
