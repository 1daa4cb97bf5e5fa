// Stand-in for the APICloud engine's size-bounded LRU cache: hands on to android.util.LruCache, with its hooks.
package com.uzmap.pkg.lib.util;

import android.util.LruCache;

public class MemoryCache {

    private final LruCache<Object, Object> cache;

    public MemoryCache(int maxSize) {
        cache = new LruCache<Object, Object>(maxSize) {
            @Override
            protected int sizeOf(Object key, Object value) {
                return MemoryCache.this.sizeOf(key, value);
            }

            @Override
            protected Object create(Object key) {
                return createValue(key);
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
                MemoryCache.this.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    protected int sizeOf(Object key, Object value) {
        return 1;
    }

    protected Object createValue(Object key) {
        return null;
    }

    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
    }

    public final Object put(Object key, Object value) {
        return cache.put(key, value);
    }

    public final Object get(Object key) {
        return cache.get(key);
    }

    public final void evictAll() {
        cache.evictAll();
    }
}
