// Stand-in for the support library's ArraySet: a set kept in an array list.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>();

    public ArraySet() {
    }

    public ArraySet(Collection<? extends E> values) {
        addAll(values);
    }

    @Override
    public boolean add(E value) {
        if (items.contains(value)) return false;
        return items.add(value);
    }

    @Override
    public Iterator<E> iterator() {
        // Insertion order here, unlike the library, which iterates in hash-code order.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
