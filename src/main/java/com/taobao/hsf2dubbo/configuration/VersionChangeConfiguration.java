/*
 * Reads a set of per-service version rules once, when the class is initialized, and uses them to
 * rewrite a service's version. Every classpath resource named hsfversionchange that the class
 * loader can see is read line by line into a static map. Each entry is keyed by the line's
 * serviceName value, so a later line with the same key replaces an earlier one. versionChange
 * looks a service up by interface:version. When the rule's group matches and the given site equals
 * the rule's site, it appends _site to the version. The map is written only in the static block
 * and only read after that.
 */
package com.taobao.hsf2dubbo.configuration;

import com.taobao.hsf.model.ApplicationModelFactory;
import com.taobao.hsf.model.ConsumerServiceModel;
import com.taobao.hsf.model.metadata.ServiceMetadata;
import com.taobao.middleware.logger.support.LoggerHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class VersionChangeConfiguration {

    private static final String FILE_NAME = "hsfversionchange";
    /**
     * Keyed by the raw serviceName text from the resource, which versionChange compares against
     * interface:version strings.
     */
    private static final Map<String, ServiceModel> map = new HashMap<String, ServiceModel>();

    static {
        try {
            // each line: serviceName=...,group=...,site=...
            Enumeration<URL> urls =
                VersionChangeConfiguration.class.getClassLoader().getResources(FILE_NAME);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                BufferedReader br =
                    new BufferedReader(new InputStreamReader(url.openStream()));
                String line = null;

                while ((line = br.readLine()) != null) {
                    String serviceName = null;
                    ServiceModel serviceModel = new ServiceModel();
                    // Pairs are split on commas and then on =, so only the text between the first
                    // and second = becomes the value. A pair with no = or an empty value (for
                    // example group=) splits into fewer than two parts and is skipped.
                    String [] pairs = line.split(",");
                    for (String pair:pairs) {
                        String [] kv = pair.split("=");
                        if (kv.length < 2) {
                            continue;
                        }
                        String key = kv[0];
                        String value = kv[1];
                        if ("serviceName".equals(key)) {
                            serviceName = value;
                            serviceModel.setServiceName(value);
                        } else if ("group".equals(key)) {
                            serviceModel.setGroup(value);
                        } else if ("site".equals(key)) {
                            serviceModel.setSite(value);
                        }
                    }
                    // A line without a serviceName pair is stored under the null key, which
                    // HashMap permits.
                    map.put(serviceName, serviceModel);
                }
                br.close();
            }
        } catch (IOException e) {
            // An I/O failure stops loading any remaining lines and resources, but lines already
            // put in the map stay there.
            e.printStackTrace();
        }
    }

    public static void versionChange(ServiceMetadata metadata,String site) {
        // For example, interface com.x.Foo with version 1.0.0 is looked up as com.x.Foo:1.0.0, so
        // the resource line must carry exactly that string as serviceName.
        String uniqueName = metadata.getInterfaceName() + ":" + metadata.getVersion();
        if (!map.containsKey(uniqueName)) {
            return;
        }
        ServiceModel serviceModel = map.get(uniqueName);
        // Nothing changes unless the rule names a group equal to the metadata's group. Once the
        // group matches, an empty site is rejected, and only the configured site triggers the
        // rewrite: version 1.0.0 with site sh becomes 1.0.0_sh. initUniqueName is then called so
        // the unique name picks up the new version.
        if (serviceModel.getGroup() != null && serviceModel.getGroup().equals(metadata.getGroup())) {
            if (site == null || site.length() == 0) {
                throw new IllegalArgumentException(LoggerHelper.getErrorCodeStr("hsf", "HSF-0036", "BIZ", "Interface " + uniqueName + " need to add site attribute"));
            }
            if (site.equals(serviceModel.getSite())) {
                metadata.setVersion(metadata.getVersion() + "_" + site);
                metadata.initUniqueName();
            }
        }
    }

    /**
     * Returns serviceName unchanged when the current application already consumes a service under
     * that name, or when no consumed service's unique Dubbo name equals it. Otherwise it returns
     * the unique name of the first consumed service whose unique Dubbo name matches.
     */
    public static String uniqueNameChange(String serviceName) {
        if (ApplicationModelFactory.getCurrentApplication().getConsumedServiceModel(serviceName) == null) {
            for (ConsumerServiceModel csm : ApplicationModelFactory.getCurrentApplication().allConsumedServices()) {
                if (csm.getMetadata().getUniqueDubboName().equals(serviceName)) {
                    return csm.getMetadata().getUniqueName();
                }
            }
        }
        return serviceName;
    }

    /**
     * One parsed resource line; a field stays null when its key is missing from the line.
     */
    public static class ServiceModel {
        private String serviceName;
        private String group;
        private String site;

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }
    }
}
