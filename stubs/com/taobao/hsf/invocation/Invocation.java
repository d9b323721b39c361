/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.invocation;

import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.ServiceURL;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Invocation {
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final HSFRequest hsfRequest = new HSFRequest();
    private final InvocationContext clientInvocationContext = new InvocationContext();
    private final InvocationContext serverInvocationContext = new InvocationContext();
    private final InvocationContext invokerContext = new InvocationContext();

    public Object get(String key) {
        return attributes.get(key);
    }

    public void put(String key, Object value) {
        attributes.put(key, value);
    }

    public Object[] getMethodArgs() {
        return hsfRequest.getMethodArgs();
    }

    public void setMethodArgs(Object[] methodArgs) {
        hsfRequest.setMethodArgs(methodArgs);
    }

    public String getMethodName() {
        return hsfRequest.getMethodName();
    }

    public String getTargetServiceUniqueName() {
        return hsfRequest.getTargetServiceUniqueName();
    }

    public Map<String, Object> getRequestProps() {
        return hsfRequest.getRequestProps();
    }

    public HSFRequest getHsfRequest() {
        return hsfRequest;
    }

    public InvocationContext getClientInvocationContext() {
        return clientInvocationContext;
    }

    public InvocationContext getServerInvocationContext() {
        return serverInvocationContext;
    }

    public InvocationContext getInvokerContext() {
        return invokerContext;
    }

    /**
     * The method, service and address that one side of the call works with.
     */
    public static class InvocationContext {
        private final MethodModel methodModel = new MethodModel();
        private ServiceMetadata metadata;
        private ServiceURL url;

        public MethodModel getMethodModel() {
            return methodModel;
        }

        public ServiceMetadata getMetadata() {
            return metadata;
        }

        public void setMetadata(ServiceMetadata metadata) {
            this.metadata = metadata;
        }

        public ServiceURL getUrl() {
            return url;
        }

        public void setUrl(ServiceURL url) {
            this.url = url;
        }
    }

    public static class MethodModel {
        private Method method;

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }
}
