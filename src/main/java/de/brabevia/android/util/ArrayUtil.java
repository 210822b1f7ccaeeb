/*
 * Unboxes an Integer set into an int array in the set's iteration order; a null element throws
 * NullPointerException.
 */
package de.brabevia.android.util;

import java.util.Set;

public class ArrayUtil {

    public static int[] toArray(Set<Integer> set) {
        int[] array = new int[set.size()];
        Integer[] tmp = set.toArray(new Integer[set.size()]);
        for (int i = 0; i < array.length; i++) {
            array[i] = tmp[i];
        }
        return array;
    }
}
