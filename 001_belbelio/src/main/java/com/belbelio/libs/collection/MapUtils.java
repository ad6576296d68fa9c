/*
 * Renders a map as text in the layout of Map.toString, except for array values.
 */
package com.belbelio.libs.collection;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class MapUtils {

    /**
     * Like Map.toString, but array values are written with their elements, e.g. "{a=[x, y]}".
     */
    public static String toString(Map<?, ?> map) {
        StringBuffer result = new StringBuffer("{");
        for (Iterator<? extends Map.Entry<?, ?>> i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<?, ?> entry = i.next();
            Object value = entry.getValue();
            // Only object arrays are wrapped by Arrays.asList to show their elements; a primitive
            // array such as int[] is no Object[] and still prints its identity form.
            result.append(entry.getKey()).append('=').append(
                    value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
            if (i.hasNext()) {
                result.append(", ");
            }
        }
        return result.append('}').toString();
    }

}
