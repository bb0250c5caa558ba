/*
 * Wraps a HashMap keyed by IdentityWeakReference objects, together with a ReferenceQueue where the
 * garbage collector puts the references whose key has been collected. Every call that reads or
 * writes first drains that queue and removes the matching entries, so a stale entry lasts only
 * until the next call. Lookups build a temporary reference with no queue that hashes and compares
 * by identity, which finds the stored reference for the same object. Null keys are swapped for
 * NULL_KEY on the way in and back on the way out.
 */
package com.renmetec.iast.agent.utils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map that compares keys by identity (==) and holds them weakly, so an entry goes away once its
 * key is no longer reachable elsewhere. Not synchronized: callers lock the map themselves.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

    /**
     * Stands in for a null key, which a weak reference could not tell apart from a cleared one.
     */
    private static final Object NULL_KEY = new Object();

    /**
     * Values are held strongly, so a value that refers back to its own key keeps that key
     * reachable and its entry is never cleared.
     */
    private final Map<IdentityWeakReference, V> map = new HashMap<>();
    /**
     * Only references created by put are registered here, so only stored keys come back through
     * it.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

    @Override
    public V get(Object key) {
        expungeStaleEntries();
        // Lookup references get a null queue, so they are never queued; they are dropped after the
        // call.
        return map.get(new IdentityWeakReference(maskNull(key), null));
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        // For a key already present, HashMap keeps the stored reference and swaps only the value;
        // the new reference is dropped, and when it is queued later its removal finds nothing.
        return map.put(new IdentityWeakReference(maskNull(key), queue), value);
    }

    @Override
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        return map.containsKey(new IdentityWeakReference(maskNull(key), null));
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        return map.remove(new IdentityWeakReference(maskNull(key), null));
    }

    @Override
    public int size() {
        // The count can still include entries whose keys were collected but whose references are
        // not queued yet.
        expungeStaleEntries();
        return map.size();
    }

    @Override
    public void clear() {
        // The queue is drained afterwards so that references for the removed entries do not linger
        // in it.
        map.clear();
        while (queue.poll() != null) {
            // drop references queued for entries that are already gone
        }
    }

    /**
     * The set and its iterator work on the live entries found when iteration starts; the keys are
     * held strongly until the iteration ends. Removal and setValue write through to the map.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // Only iterator and size are supplied; contains and remove by object fall back to
        // AbstractSet, which walks a fresh snapshot and removes through the iterator.
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new EntryIterator();
            }

            @Override
            public int size() {
                return WeakIdentityHashMap.this.size();
            }
        };
    }

    private void expungeStaleEntries() {
        Reference<?> ref;
        while ((ref = queue.poll()) != null) {
            // A queued reference has lost its referent, so it equals only itself, and HashMap
            // finds it by its saved hash and ==.
            map.remove(ref);
        }
    }

    /**
     * NULL_KEY is static, so a null key is held by a reference that never clears and its entry
     * stays until removed.
     */
    private static Object maskNull(Object key) {
        return key == null ? NULL_KEY : key;
    }

    @SuppressWarnings("unchecked")
    private K unmaskNull(Object key) {
        return key == NULL_KEY ? null : (K) key;
    }

    /**
     * Hashes and compares its referent by identity. A cleared reference equals only itself, which
     * is enough to remove it from the map.
     */
    private static class IdentityWeakReference extends WeakReference<Object> {
        /**
         * Saved at creation because the hash cannot be computed once the referent is cleared; the
         * stored and lookup references for one object therefore land in the same bucket.
         */
        private final int hash;

        IdentityWeakReference(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof IdentityWeakReference)) {
                return false;
            }
            // Comparing referents with == gives identity semantics, so two equal but distinct
            // Strings are two different keys.
            Object referent = get();
            return referent != null && referent == ((IdentityWeakReference) o).get();
        }
    }

    private class Entry implements Map.Entry<K, V> {
        private final Object key;
        private final IdentityWeakReference ref;
        private V value;

        Entry(Object key, IdentityWeakReference ref, V value) {
            this.key = key;
            this.ref = ref;
            this.value = value;
        }

        @Override
        public K getKey() {
            return unmaskNull(key);
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            V old = this.value;
            this.value = value;
            // replace writes only if the reference is still in the map, so setting the value of an
            // entry removed meanwhile changes just this copy.
            map.replace(ref, value);
            return old;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Keys are compared by ==, following the map's identity rule, while values use equals.
            return getKey() == e.getKey() && (value == null ? e.getValue() == null : value.equals(e.getValue()));
        }

        @Override
        public int hashCode() {
            // Uses the identity hash of the unmasked key, and identityHashCode gives 0 for a null
            // key.
            return System.identityHashCode(getKey()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString() {
            return getKey() + "=" + value;
        }
    }

    private class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private final List<Entry> entries = new ArrayList<>();
        private int next = 0;
        private Entry last;

        EntryIterator() {
            // Draining first keeps entries already known to be stale out of the snapshot.
            expungeStaleEntries();
            for (Map.Entry<IdentityWeakReference, V> e : map.entrySet()) {
                Object key = e.getKey().get();
                // A key can be collected between the drain and this read, so cleared referents are
                // skipped; NULL_KEY never clears.
                if (key != null) {
                    entries.add(new Entry(key, e.getKey(), e.getValue()));
                }
            }
        }

        @Override
        public boolean hasNext() {
            return next < entries.size();
        }

        @Override
        public Map.Entry<K, V> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            last = entries.get(next++);
            return last;
        }

        @Override
        public void remove() {
            if (last == null) {
                throw new IllegalStateException();
            }
            // Removes by the stored reference, which does nothing if it is already gone; the
            // snapshot list itself is left unchanged.
            map.remove(last.ref);
            last = null;
        }
    }
}
