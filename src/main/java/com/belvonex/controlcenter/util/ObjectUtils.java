/*
 * Null-safe equality: two nulls are equal, null against non-null is unequal, and otherwise
 * a.equals(b) decides.
 */
package com.belvonex.controlcenter.util;

public abstract class ObjectUtils {
    public static boolean areEqual(Object a, Object b) {
        boolean result;
        if (a == null) {
            result = (b == null);
        } else result = b != null && a.equals(b);

        return result;
    }
}
