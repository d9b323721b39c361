/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.model;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationModelFactory {
    private static final ApplicationModel CURRENT = new ApplicationModel();

    public static ApplicationModel getCurrentApplication() {
        return CURRENT;
    }

    /**
     * The services that the application consumes, by their unique names.
     */
    public static class ApplicationModel {
        private final Map<String, ConsumerServiceModel> consumedServices = new ConcurrentHashMap<String, ConsumerServiceModel>();

        public void addConsumedService(ConsumerServiceModel model) {
            consumedServices.put(model.getMetadata().getUniqueName(), model);
        }

        public ConsumerServiceModel getConsumedServiceModel(String uniqueName) {
            return consumedServices.get(uniqueName);
        }

        public Collection<ConsumerServiceModel> allConsumedServices() {
            return consumedServices.values();
        }
    }
}
