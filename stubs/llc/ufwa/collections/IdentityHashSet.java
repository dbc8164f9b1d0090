package llc.ufwa.collections;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Stand-in for the ufwa library's identity set (an outside library that is not served): a set that
 * compares its elements by identity.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

    @Override
    public boolean add(E element) {
        return map.put(element, Boolean.TRUE) == null;
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
