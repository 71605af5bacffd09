package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the support library's ArraySet: a java.util.Set of the same elements (the
 * framework android.util.ArraySet is final and needs Android 6).
 */
public class ArraySet<E> extends HashSet<E> {

    public ArraySet() {
        super();
    }
}
