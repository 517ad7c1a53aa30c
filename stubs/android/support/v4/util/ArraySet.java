// Stands in for android.support.v4.util.ArraySet (support library): a set kept in the framework's
// android.util.ArraySet, which is final and so is held rather than extended.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    /**
     * The framework set needs API 23, while the support library's own ArraySet works earlier.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public boolean add(final E value) {
        return set.add(value);
    }

    @Override
    public boolean remove(final Object value) {
        return set.remove(value);
    }

    @Override
    public boolean contains(final Object value) {
        return set.contains(value);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
