package com.renraro.shoplys.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Thread-safe in-memory bitmap cache keyed by URL, limited to an eighth of the VM's memory; the
 * least recently used bitmaps are dropped first.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> cache;

    public MemoryCache() {
        // The limit is in kilobytes, e.g. a 64 MB heap gives 8192 KB. sizeOf must use the same
        // unit.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The +1 makes every bitmap count as at least 1 KB, so small bitmaps are never
                // counted as 0.
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    /**
     * Returns null when nothing is cached for the key.
     */
    public Bitmap get(String key) {
        return cache.get(key);
    }

    /**
     * A null bitmap (a failed decode) is not cached.
     */
    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
