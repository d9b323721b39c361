/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.model.metadata;

import com.taobao.hsf.registry.Registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ServiceMetadata {
    private String interfaceName;
    private Class<?> ifClazz;
    private String version = "1.0.0";
    private String group = "HSF";
    private int timeout = 3000;
    private int corePoolSize = 50;
    private int maxPoolSize = 720;
    private String filter;
    private boolean provider;
    private boolean dubboApiUsed;
    private String uniqueName;
    private String uniqueDubboName;
    private final Properties properties = new Properties();
    private final Map<String, String> serviceProperties = new HashMap<String, String>();
    private final Map<String, Object> attachments = new HashMap<String, Object>();
    private final List<Registry> registries = new ArrayList<Registry>();

    /**
     * The unique name is "interface:version"; the Dubbo one is the Dubbo service key
     * "group/interface:version".
     */
    public void initUniqueName() {
        uniqueName = interfaceName + ":" + version;
        uniqueDubboName = group + "/" + uniqueName;
    }

    public String getUniqueName() {
        if (uniqueName == null) {
            initUniqueName();
        }
        return uniqueName;
    }

    public String getUniqueDubboName() {
        if (uniqueDubboName == null) {
            initUniqueName();
        }
        return uniqueDubboName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Class<?> getIfClazz() {
        return ifClazz;
    }

    public void setIfClazz(Class<?> ifClazz) {
        this.ifClazz = ifClazz;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isProvider() {
        return provider;
    }

    public void setProvider(boolean provider) {
        this.provider = provider;
    }

    public boolean isDubboApiUsed() {
        return dubboApiUsed;
    }

    public void setDubboApiUsed(boolean dubboApiUsed) {
        this.dubboApiUsed = dubboApiUsed;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public Map<String, String> getServiceProperties() {
        return serviceProperties;
    }

    public Object getAttachment(String key) {
        return attachments.get(key);
    }

    public void setAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    public List<Registry> getRegistries() {
        return registries;
    }
}
