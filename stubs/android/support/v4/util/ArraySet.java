// Stand-in for the support-library ArraySet; hands its work on to the framework android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E>
{
    /**
     * Needs the framework ArraySet, which exists from API 23; the support class also runs on older
     * releases.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override public boolean add(E e) { return set.add(e); }
    @Override public boolean remove(Object o) { return set.remove(o); }
    @Override public boolean contains(Object o) { return set.contains(o); }
    @Override public boolean isEmpty() { return set.isEmpty(); }
    @Override public int size() { return set.size(); }
    @Override public Iterator<E> iterator() { return set.iterator(); }
}
