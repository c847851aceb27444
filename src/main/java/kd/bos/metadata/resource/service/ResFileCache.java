/*
 * Thread-safe cache with a size limit and an expiry time: entries expire a fixed time after they
 * were written, and when the cache is full the least recently accessed entry is evicted. One
 * ReentrantLock guards the access-ordered LinkedHashMap in get, put, invalidate, setMaxSize, keySet
 * (which returns a copy) and size. On get, a fresh entry is returned; otherwise the loader fills
 * the entry again. Every insert first removes all expired entries.
 */
package kd.bos.metadata.resource.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

class ResFileCache<K, V> {
    private static class CacheEntry<V> {
        final V value;
        final long createTime;
        long accessTime;

        CacheEntry(V value, long createTime) {
            this.value = value;
            this.createTime = createTime;
            this.accessTime = createTime;
        }
    }

    private final Map<K, CacheEntry<V>> cache;
    private final long expireAfterWriteMs;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * 按新的最大容量裁剪缓存
     * @param newMaxSize 新的最大容量
     */
    public void setMaxSize(int newMaxSize) {
        // Removes entries in access order, least recently used first, until the size reaches
        // newMaxSize; later inserts are still capped by the constructor's maxSize.
        lock.lock();
        try {
            if (size() > newMaxSize) {
                cache.entrySet().removeIf(el -> size() > newMaxSize);

            }
        } finally {
            lock.unlock();
        }
    }

    public ResFileCache(final int maxSize, long expireAfterWrite, TimeUnit timeUnit) {
        // Access order (true) plus removeEldestEntry makes this an LRU map that drops the least
        // recently used entry once size exceeds maxSize.
        this.cache = new LinkedHashMap<K, CacheEntry<V>>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, CacheEntry<V>> eldest) {
                return this.size() > maxSize;
            }
        };
        this.expireAfterWriteMs = timeUnit.toMillis(expireAfterWrite);
    }

    public V get(K key, Function<K, V> loader) {
        long now = System.currentTimeMillis();

        lock.lock();
        try {
            CacheEntry<V> entry = cache.get(key);
            // Age is measured from the time the entry was written, not from its last access; with
            // a 10-minute expiry an entry hit at 9 minutes is returned, at 10 minutes it is
            // reloaded.
            if (entry != null && (now - entry.createTime < expireAfterWriteMs)) {
                // 更新访问时间
                entry.accessTime = now;

                return entry.value;
            }

            // With no loader, a stale or absent entry returns null and is left in place.
            if (loader == null) return null;
            // 加载并缓存
            V value = loader.apply(key);
            putInternal(key, value, now);
            return value;
        } finally {
            lock.unlock();
        }
    }

    public void put(K key, V value) {
        lock.lock();
        try {
            putInternal(key, value, System.currentTimeMillis());
        } finally {
            lock.unlock();
        }
    }

    private void putInternal(K key, V value, long timestamp) {
        // Expired entries are removed first so they do not take up room that would push out live
        // entries through LRU eviction.
        cleanupInternal(timestamp);
        cache.put(key, new CacheEntry<>(value, timestamp));
    }

    private void cleanupInternal(long now) {
        cache.entrySet()
                .removeIf(entry -> (now - entry.getValue().createTime) >= expireAfterWriteMs);
    }

    public void invalidate(K key) {
        lock.lock();
        try {
            cache.remove(key);
        } finally {
            lock.unlock();
        }
    }

    public void invalidateAll() {
        lock.lock();
        try {
            cache.clear();
        } finally {
            lock.unlock();
        }
    }

    public Set<K> keySet() {
        lock.lock();
        try {
            return new LinkedHashSet<>(cache.keySet());
        } finally {
            lock.unlock();
        }
    }

    public long size() {
        lock.lock();
        try {
            return cache.size();
        } finally {
            lock.unlock();
        }
    }
}
