package com.uzmap.pkg.uzcore.cache;

// 缓存中的一项资源数据
public class CacheEntry {

    public byte[] data;

    public CacheEntry(byte[] data) {
        this.data = data;
    }

    public int size() {
        return data == null ? 0 : data.length;
    }
}
