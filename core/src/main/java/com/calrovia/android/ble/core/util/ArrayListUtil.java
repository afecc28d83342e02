package com.calrovia.android.ble.core.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List factory.
 */
public final class ArrayListUtil {

    private ArrayListUtil() {
    }

    /**
     * A new mutable {@link ArrayList} holding the given elements in order.
     */
    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
