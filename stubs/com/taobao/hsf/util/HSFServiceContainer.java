/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.util;

import com.taobao.hsf.annotation.Name;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's services and the classes registered in META-INF/services, one instance each. An
 * interface or abstract type is looked up among its registrations, by the @Name of the class
 * when a name is given; a concrete type is the host's own service.
 */
public class HSFServiceContainer {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

    public static <T> T getInstance(Class<T> type) {
        return getInstance(type, null);
    }

    public static synchronized <T> T getInstance(Class<T> type, String name) {
        String key = type.getName() + "#" + name;
        Object instance = INSTANCES.get(key);
        if (instance == null) {
            instance = create(type, name);
            if (instance == null) {
                return null;
            }
            INSTANCES.put(key, instance);
        }
        return type.cast(instance);
    }

    private static Object create(Class<?> type, String name) {
        for (Object candidate : ServiceLoader.load(type)) {
            Name named = candidate.getClass().getAnnotation(Name.class);
            if (name == null || (named != null && named.value().equals(name))) {
                return candidate;
            }
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can not create " + type.getName(), e);
        }
    }
}
