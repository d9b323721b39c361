/*
 * Exposes a provider address as a host ServiceURL, answering every query from the raw data given
 * at construction.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.protocol.ServiceURLRawData;

/**
 * The address of a Dubbo provider of a service, as the host sees it.
 */
public class DubboServiceURL implements ServiceURL {

    private final ServiceURLRawData rawData;

    private URL dubboURL;

    public DubboServiceURL(ServiceMetadata serviceMetadata, ServiceURLRawData rawData) {
        this.rawData = rawData;
    }

    public void setDubboURL(URL dubboURL) {
        this.dubboURL = dubboURL;
    }

    @Override
    public String getProtocol() {
        return rawData.getProtocol();
    }

    @Override
    public String getHost() {
        return rawData.getHost();
    }

    @Override
    public int getPort() {
        return rawData.getPort();
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder(getProtocol()).append("://").append(getHost()).append(':')
                .append(getPort()).append('/').append(rawData.getPath());
        if (rawData.getParameterString() != null) {
            sb.append('?').append(rawData.getParameterString());
        }
        return sb.toString();
    }
}
