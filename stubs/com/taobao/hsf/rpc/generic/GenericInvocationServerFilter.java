/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.rpc.generic;

public class GenericInvocationServerFilter {
    /**
     * Set on an invocation that is a generic call.
     */
    public static final String IS_GENERIC_KEY = "hsf.generic.invocation";
}
