/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.domain;

public enum ResponseStatus {
    OK, SERVER_SERIALIZE_ERROR, FILTER_EXCEPTION;

    public byte getCode() {
        return (byte) ordinal();
    }
}
