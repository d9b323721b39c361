/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.domain;

import java.util.HashMap;
import java.util.Map;

public class HSFRequest {
    private String targetServiceUniqueName;
    private String methodName;
    private Class<?>[] parameterClasses;
    private Object[] methodArgs;
    private final Map<String, Object> requestProps = new HashMap<String, Object>();

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Class<?>[] getParameterClasses() {
        return parameterClasses;
    }

    public void setParameterClasses(Class<?>[] parameterClasses) {
        this.parameterClasses = parameterClasses;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public Map<String, Object> getRequestProps() {
        return requestProps;
    }

    public Object getRequestProp(String key) {
        return requestProps.get(key);
    }

    public void setRequestProps(String key, Object value) {
        requestProps.put(key, value);
    }
}
