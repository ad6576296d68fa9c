package com.belbelio.libs.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ListUtils {

    /**
     * The string forms of the elements with the separator between them, e.g. "a, b".
     */
    public static String join(Collection<?> collection, String separator) {
        StringBuffer result = new StringBuffer();
        for (Iterator<?> i = collection.iterator(); i.hasNext();) {
            result.append(i.next());
            if (i.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * The remaining elements of the iterator, which is exhausted afterwards.
     */
    public static <T> List<T> list(Iterator<T> iterator) {
        List<T> result = new ArrayList<T>();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }

}
