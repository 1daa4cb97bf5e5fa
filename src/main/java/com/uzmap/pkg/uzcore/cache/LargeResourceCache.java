/*
 * Keeps raw resource bytes in a MemoryCache singleton constructed with 3 * 1024 * 1024
 * (3,145,728), keyed by a SHA-256 hex digest of the url. getBytes and putBytes hash the url the
 * same way, so callers pass plain urls. On a miss, loadAndCache reads the url through
 * UZUtility.guessInputStream and stores the bytes unchanged, without the decryption that
 * ResourceCache applies.
 */
package com.uzmap.pkg.uzcore.cache;

import com.uzmap.pkg.lib.util.MemoryCache;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class LargeResourceCache extends MemoryCache {

    private static LargeResourceCache instance;

    public LargeResourceCache() throws IOException {
        super(3 * 1024 * 1024);
    }

    public static LargeResourceCache getInstance() {
        // If the constructor throws, instance stays null, this call returns null and the next call
        // tries again.
        if (instance == null) {
            try {
                instance = new LargeResourceCache();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    // Entries are stored under the hex SHA-256 digest of the url
    private String hashKey(String key) {
        String hash = "";
        try {
            // Signum 1 makes the digest a positive number, and toString(16) drops leading zero
            // nibbles, so a digest starting 0x0a gives a key starting with a rather than 0a; this
            // is consistent because every lookup hashes the same way.
            hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    protected int entrySize(String key, CacheEntry entry) {
        // Size accounting comes from CacheEntry.size(), and a null entry counts as 0.
        return entry == null ? 0 : entry.size();
    }

    @Override
    protected int sizeOf(Object key, Object entry) {
        return entrySize((String) key, (CacheEntry) entry);
    }

    public synchronized void putBytes(String key, byte[] bytes) {
        put(hashKey(key), new CacheEntry(bytes));
    }

    protected CacheEntry create(String key) {
        // No value is derived from a key alone; entries arrive only through putBytes.
        return null;
    }

    @Override
    protected Object createValue(Object key) {
        return create((String) key);
    }

    @Override
    protected void entryRemoved(boolean cleanUp, Object key, Object oldValue, Object newValue) {
        onEntryRemoved(cleanUp, (String) key, (CacheEntry) oldValue, (CacheEntry) newValue);
    }

    protected void onEntryRemoved(boolean cleanUp, String key,
                                  CacheEntry oldValue, CacheEntry newValue) {
    }

    public synchronized byte[] getBytes(String key) {
        CacheEntry entry = (CacheEntry) get(hashKey(key));
        return entry != null ? entry.data : null;
    }

    public byte[] loadAndCache(String url) {
        InputStream in = null;
        byte[] data = null;
        try {
            in = UZUtility.guessInputStream(url);
            if (in != null) {
                data = UZCoreUtil.readByte(in);
            }

            // A null read caches nothing, but a zero-length array is still cached. The stream is
            // closed in finally either way, and the data, possibly null, is returned.
            if (data != null) {
                putBytes(url, data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }
}
