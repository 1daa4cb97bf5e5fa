package com.uzmap.pkg.uzcore.cache;

// file:// 地址转为本地路径
public class PathResolver {

    public static String resolve(String url) {
        return url.startsWith("file://") ? url.substring("file://".length()) : url;
    }
}
