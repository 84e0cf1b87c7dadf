/*
 * Removes, in place, every element of a collection that a caller's Filter accepts, walking it with
 * a single iterator.
 */
package com.lb.library;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection helpers.
 */
public class CollectionUtil {

    public interface Filter<T> {
        boolean accept(T t);
    }

    /** Removes every element the filter accepts. */
    public static <T> void remove(Collection<T> collection, Filter<T> filter) {
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator rather than the collection keeps the walk valid while
            // elements go.
            if (filter.accept(iterator.next())) iterator.remove();
        }
    }
}
