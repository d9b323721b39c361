/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.invocation;

import com.taobao.hsf.domain.HSFResponse;

public class RPCResult {
    private HSFResponse hsfResponse = new HSFResponse();
    private String clientErrorMsg;
    private String errorType;
    private byte status;

    public HSFResponse getHsfResponse() {
        return hsfResponse;
    }

    public void setHsfResponse(HSFResponse hsfResponse) {
        this.hsfResponse = hsfResponse;
    }

    public Object getAppResponse() {
        return hsfResponse.getAppResponse();
    }

    public void setAppResponse(Object appResponse) {
        hsfResponse.setAppResponse(appResponse);
    }

    public String getClientErrorMsg() {
        return clientErrorMsg;
    }

    public void setClientErrorMsg(String clientErrorMsg) {
        this.clientErrorMsg = clientErrorMsg;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }
}
