/*
 * ConcurrentHashMap that keeps running totals of the per-key and per-value byte estimates supplied
 * by subclasses. put, remove and clear update the totals, and getSizeInBytes turns their averages
 * into a whole-map estimate through SizeHelper.estimateMapSize.
 */
package com.pelvanix.events.firewall.storage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SizeableMap<K,V> extends ConcurrentHashMap<K, V> implements Sizeable {

    private final AtomicInteger totalKeySize = new AtomicInteger(0);
    private final AtomicInteger totalValSize = new AtomicInteger(0);

    @Override
    public V put(K key, V val) {
        // Sizes are added first. If the put replaces an entry, the already-counted key size and
        // the old value's size are taken back out.
        totalKeySize.getAndAdd(getKeySizeInBytes(key));
        totalValSize.getAndAdd(getValSizeInBytes(val));

        V prev = super.put(key, val);

        if (prev != null) {
            totalKeySize.getAndAdd(-getKeySizeInBytes(key));
            totalValSize.getAndAdd(-getValSizeInBytes(prev));
        }

        return prev;
    }

    @Override
    public V remove(Object key) {
        V val = super.remove(key);

        if (val != null) {
            totalKeySize.getAndAdd(-getKeySizeInBytes((K)key));
            totalValSize.getAndAdd(-getValSizeInBytes(val));
        }

        return val;
    }

    @Override
    public void clear() {
        totalValSize.getAndSet(0);
        totalKeySize.getAndSet(0);
        super.clear();
    }

    public abstract int getKeySizeInBytes(K key);

    public abstract int getValSizeInBytes(V val);

    @Override
    public int getSizeInBytes() {
        // Integer averages over the current entries, with 0 when the map is empty to avoid
        // dividing by zero; e.g. 50 bytes over 3 keys averages 16.
        int avgKeySize = size() == 0 ? 0 : totalKeySize.get() / size();
        int avgVakSize = size() == 0 ? 0 : totalValSize.get() / size();

        return SizeHelper.estimateMapSize(this, avgKeySize, avgVakSize);
    }
}
