/*
 * Caches decrypted resource bytes in a MemoryCache singleton constructed with 2 * 1024 * 1024
 * (2,097,152), keyed by a SHA-256 hex digest of the url. loadAndCache reads the url with
 * loadBytes, decrypts the bytes through Rc4Crypto.decryptStored and stores the result, so getBytes
 * hands back the decrypted form. AssetDescriptors reads this cache on old API levels, and clearAll
 * empties it.
 */
package com.uzmap.pkg.uzcore.cache;

import android.os.Build;

import com.uzmap.pkg.lib.config.LogConfig;
import com.uzmap.pkg.lib.util.MemoryCache;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ResourceCache extends MemoryCache {

    private static ResourceCache instance;

    public ResourceCache() throws IOException {
        super(2 * 1024 * 1024);
    }

    public static ResourceCache getInstance() {
        // A failed construction leaves instance null, so callers may get null, and the next call
        // retries.
        if (instance == null) {
            try {
                instance = new ResourceCache();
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
            // Gives a positive base-16 string with leading zero nibbles dropped, which is
            // consistent because putBytes and getBytes share this function.
            hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    protected int entrySize(String key, CacheEntry entry) {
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
        // No entry is built from a key alone; content arrives only through putBytes.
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

    public synchronized void clearAll() {
        evictAll();
    }

    public byte[] loadAndCache(String url) {
        byte[] data = null;
        if (LogConfig.apiLevel <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // On these API levels nothing is read, and the empty array is neither decrypted nor
            // cached.
            return new byte[0];
        }
        data = loadBytes(url);

        // A null or empty read returns null and leaves the cache untouched; decryption runs before
        // putBytes, so what loadAndCache stores is the decrypted form.
        if (data != null && data.length > 0) {
            data = Rc4Crypto.decryptStored(data);
            putBytes(url, data);
        } else {
            data = null;
        }
        return data;
    }

    public byte[] loadBytes(String url) {
        InputStream in = null;
        byte[] data = null;
        try {
            in = UZUtility.guessInputStream(url);
            if (in != null) {
                // Returns the bytes as read, with no decryption and no caching; an IOException
                // while opening or reading leaves the result null.
                data = UZCoreUtil.readByte(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
