/*
 * Loads Dubbo Filter extensions and wraps an invoker in them. A static initializer reads the
 * class-path resource dubbo_filter_disable once and keeps each property value as a package name to
 * exclude. getFilters asks Dubbo's ExtensionLoader for the filters that a placeholder URL carrying
 * the filter spec activates, then drops those from excluded packages. buildInvokerChain nests
 * these filters around an invoker, so a call runs through them in list order. isFilterEnabled
 * reads a boolean switch that is false when unset.
 */
package com.taobao.hsf2dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.taobao.hsf.configuration.Config;
import com.taobao.hsf.configuration.ConfigService;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.util.HSFServiceContainer;
import com.taobao.middleware.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Loads Dubbo Filter extensions and chains them around an invoker, for the client and the server
 * interceptors.
 */
public class DubboFilterUtil {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    private static final String DUBBO_FILTER_ENABLE_KEY = "hsf.dubbo.filter.enable";

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static final List<String> excludedPackages = new ArrayList<>();

    /**
     * Looked up once, when the class is loaded; isFilterEnabled reads it again on each call.
     */
    private static final Config config = HSFServiceContainer.getInstance(ConfigService.class).getConfig();

    // 加载需要在dubbo filter链中exclude的filter
    static {
        // If the resource is absent, getResourceAsStream gives null and load throws, so the error
        // is logged and no package is excluded.
        try {
            Properties properties = new Properties();
            InputStream inputStream = DubboFilterUtil.class.getClassLoader()
                .getResourceAsStream("dubbo_filter_disable");
            properties.load(inputStream);
            // Only the property values count; the keys are ignored.
            Iterator iterator = properties.values().iterator();
            while (iterator.hasNext()) {
                Object value = iterator.next();
                excludedPackages.add(value.toString());
            }
        } catch (Throwable t) {
            LOGGER.error("dubbo", "load dubbo_filter_disable file error", t);
        }
    }

    public static boolean isFilterEnabled() {
        return config.getBoolean(DUBBO_FILTER_ENABLE_KEY, false);
    }

    /**
     * The filters that the extension loader activates for the group, with those named by the
     * filter spec under the key, less those whose class lies in an excluded package.
     */
    public static List<Filter> getFilters(String filter, String key, String group) {
        URL url = null;
        // Without a filter spec the URL has no filter parameter, so only filters the extension
        // loader activates for the group are returned.
        if (filter == null) {
            url = URL.valueOf("127.0.0.1");
        } else {
            url = URL.valueOf("127.0.0.1?" + key + "=" + filter);
        }
        List<Filter> filters = new ArrayList<Filter>();
        for (Filter loaded : ExtensionLoader.getExtensionLoader(Filter.class).getActivateExtension(url, key, group)) {
            // Compared by exact package name, so a filter in a subpackage of a listed package is
            // kept.
            if (!excludedPackages.contains(loaded.getClass().getPackage().getName())) {
                filters.add(loaded);
            }
        }
        return filters;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Invoker<T> buildInvokerChain(final Invoker<T> invoker, List<Filter> filters) {
        Invoker<T> last = invoker;
        if (filters.size() > 0) {
            // Built from the last filter inward, so filters [A, B] become A wrapping B wrapping
            // the invoker, and a call runs A, then B, then the invoker; with no filters the
            // invoker itself is returned.
            for (int i = filters.size() - 1; i >= 0; i--) {
                final Filter filter = filters.get(i);
                final Invoker<T> next = last;
                last = new Invoker<T>() {

                    // Interface, URL, availability, destroy and toString all go straight to the
                    // innermost invoker, so every layer reports the same values.
                    @Override
                    public Class<T> getInterface() {
                        return invoker.getInterface();
                    }

                    @Override
                    public URL getUrl() {
                        return invoker.getUrl();
                    }

                    @Override
                    public boolean isAvailable() {
                        return invoker.isAvailable();
                    }

                    @Override
                    public Result invoke(com.alibaba.dubbo.rpc.Invocation invocation) throws RpcException {
                        // The filter is handed the next layer inward and decides whether and how
                        // to call it.
                        return filter.invoke(next, invocation);
                    }

                    @Override
                    public void destroy() {
                        invoker.destroy();
                    }

                    @Override
                    public String toString() {
                        return invoker.toString();
                    }
                };
            }
        }
        return last;
    }
}
