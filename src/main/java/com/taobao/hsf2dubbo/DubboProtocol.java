/*
 * Exposes HSF services under the dubbo protocol. export first starts the HSF provider server and
 * allocates the service's thread pool. It then builds one dubbo URL per server that needs
 * exporting and wraps each in a DubboServiceURL. accept turns a URL string into a DubboServiceURL
 * when its protocol is dubbo or absent. refer hands calls to the HSF invocation handler.
 * getDubboTarget builds the base URL text, which export enriches with the service properties.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.taobao.hsf.annotation.Name;
import com.taobao.hsf.invocation.InvocationHandler;
import com.taobao.hsf.io.provider.ProviderServer;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.hsf.protocol.Protocol;
import com.taobao.hsf.protocol.ServiceURL;
import com.taobao.hsf.protocol.ServiceURLRawData;
import com.taobao.hsf.threadpool.ThreadPoolService;
import com.taobao.hsf.util.AppInfoUtils;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.middleware.logger.support.LoggerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Name("DUBBO")
public class DubboProtocol implements Protocol {
    public final static String PROTOCOL_HEAD = "dubbo";
    /**
     * An unmodifiable one-element list holding dubbo, which getSupportedProtocol returns as is.
     */
    public final static List<String> SUPPORTED_PROTOCOL;
    static {
        List<String> tmp = new ArrayList<String>();
        tmp.add(PROTOCOL_HEAD);
        SUPPORTED_PROTOCOL = Collections.unmodifiableList(tmp);
    }
    private ProviderServer providerServer;

    private ThreadPoolService threadPoolService;

    private static final char AND = '&';
    private static final char COLON = ':';
    private static final char QUEST = '?';
    private static final char EQUAL = '=';

    public DubboProtocol() {
        providerServer = HSFServiceContainer.getInstance(ProviderServer.class);
        threadPoolService = HSFServiceContainer.getInstance(ThreadPoolService.class);
    }


    @Override
    public List<ServiceURL> export(ServiceMetadata serviceMetadata, InvocationHandler invocationHandler) {

        registerProvider(serviceMetadata);

        List<ServiceURL> serviceURLs = new ArrayList<ServiceURL>();

        // Keys are ports and values are IPs, matching the argument order of getProviderDubboURL
        // below. An empty map yields an empty list.
        Map<Integer, String> needExportServers = providerServer.severNeedExport();
        for (Map.Entry<Integer, String> server : needExportServers.entrySet()) {
            URL dubboURL = getProviderDubboURL(server.getValue(), server.getKey(), serviceMetadata);
            String dubboString = dubboURL.toString();

            // The URL text is parsed back into raw data for the generic ServiceURL, while the
            // Dubbo URL object is kept alongside it.
            ServiceURLRawData serviceURLRawData = ServiceURLRawData.parseUrl(dubboString);
            DubboServiceURL dubboServiceURL = new DubboServiceURL(serviceMetadata, serviceURLRawData);
            dubboServiceURL.setDubboURL(dubboURL);

            serviceURLs.add(dubboServiceURL);
        }

        return serviceURLs;
    }

    @Override
    public void unexport(ServiceMetadata serviceMetadata) {

    }

    @Override
    public InvocationHandler refer(ServiceMetadata serviceMetadata) {
        return HSFServiceContainer.getInstance(InvocationHandler.class, "HSF");
    }

    @Override
    public void unrefer(ServiceMetadata serviceMetadata) {
    }

    @Override
    public List<String> getSupportedProtocol() {
        return SUPPORTED_PROTOCOL;
    }

    @Override
    public ServiceURL accept(ServiceMetadata serviceMetadata, String serviceURL) {
        try {
            ServiceURLRawData serviceURLRawData = ServiceURLRawData.parseUrl(serviceURL);

            // The checks run in order. A URL with no path is rejected, and so is any protocol
            // other than dubbo (case ignored). A missing or empty protocol is rebuilt as dubbo
            // with the same host, port, path and parameters.
            if (serviceURLRawData.getPath() == null)
                return null;
            else if (serviceURLRawData.getProtocol() != null && !serviceURLRawData.getProtocol().isEmpty() && !(serviceURLRawData.getProtocol().equalsIgnoreCase("dubbo")))
                return null;
            else if (serviceURLRawData.getProtocol() == null || serviceURLRawData.getProtocol().isEmpty())
                serviceURLRawData = new ServiceURLRawData(
                        "dubbo",
                        serviceURLRawData.getHost(),
                        serviceURLRawData.getPort(),
                        serviceURLRawData.getPath(),
                        serviceURLRawData.getParameterString());

            return new DubboServiceURL(serviceMetadata, serviceURLRawData);
        } catch (Throwable t) {
            // Any parse or build failure yields null, the same answer as a rejected URL.
            return null;
        }
    }

    /**
     * This runs before any URL is built. If the HSF server cannot start, export fails with a
     * RuntimeException carrying HSF-0016 and produces no URLs.
     */
    public void registerProvider(ServiceMetadata metadata) {
        try {
            providerServer.startHSFServer();
        } catch (Exception e) {
            throw new RuntimeException(LoggerHelper.getErrorCodeStr("hsf", "HSF-0016", "ENV",
                    "Failed to start HSF server!"), e);
        }

        // Each service gets its own executor, keyed by its unique name and sized by the metadata's
        // core and max pool sizes.
        threadPoolService.getExecutorManager()
                .allocateExecutor(metadata.getUniqueName(), metadata.getCorePoolSize(), metadata.getMaxPoolSize());
    }

    private URL getProviderDubboURL(String ip, int port, ServiceMetadata metadata) {
        String data = getDubboTarget(ip, port, metadata);
        URL url = URL.valueOf(data);
        // Service properties are added on top of the base parameters, and interface is set last,
        // so it wins over any same-named property.
        url = url.addParameters(metadata.getServiceProperties());
        url = url.addParameter("interface", metadata.getInterfaceName());

        return url;
    }


    public static String getDubboTarget(String ip, int port, ServiceMetadata serviceMetadata) {

        StringBuilder sb = new StringBuilder("dubbo://");
        sb.append(ip).append(COLON).append(port).append("/")
                .append(serviceMetadata.getInterfaceName()).append(QUEST)
                .append("group").append(EQUAL).append(serviceMetadata.getGroup()).append(AND)
                .append("version").append(EQUAL).append(serviceMetadata.getVersion()).append(AND)
                .append("timeout").append(EQUAL).append(serviceMetadata.getTimeout()).append(AND)
                .append("dubbo").append(EQUAL).append("2.6.1").append(AND);
        // Every parameter ends with an ampersand, and dubbo=2.6.1& is always written, so the final
        // deletion always has one to remove.
        if (serviceMetadata.isProvider()) {
            sb.append("side").append(EQUAL).append("provider").append(AND);
        }
        String appName = AppInfoUtils.getAppName();
        if (appName != null && !appName.equals("")) {
            sb.append("application").append(EQUAL).append(appName).append(AND);
        }
        // generic is written as true whenever the property exists, whatever its value. application
        // and st are skipped when they are null or empty.
        if (serviceMetadata.getProperty("generic") != null) {
            sb.append("generic").append(EQUAL).append("true").append(AND);
        }
        String st = serviceMetadata.getProperty("st");
        if (st != null && !st.equals("")) {
            sb.append("st").append(EQUAL).append(st).append(AND);
        }

        //remove the trailing '&'
        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }
}
