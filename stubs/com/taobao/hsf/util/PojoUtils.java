/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class PojoUtils {
    /**
     * Dubbo's generalized form of the object, less the "class" entries and the null values of its
     * maps when asked.
     */
    public static Object generalize(Object pojo, boolean removeClass, boolean removeNull) {
        Object generalized = com.alibaba.dubbo.common.utils.PojoUtils.generalize(pojo);
        strip(generalized, removeClass, removeNull);
        return generalized;
    }

    private static void strip(Object value, boolean removeClass, boolean removeNull) {
        if (value instanceof Map) {
            Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                if ((removeClass && "class".equals(entry.getKey())) || (removeNull && entry.getValue() == null)) {
                    entries.remove();
                } else {
                    strip(entry.getValue(), removeClass, removeNull);
                }
            }
        } else if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                strip(element, removeClass, removeNull);
            }
        } else if (value instanceof Object[]) {
            for (Object element : (Object[]) value) {
                strip(element, removeClass, removeNull);
            }
        }
    }
}
