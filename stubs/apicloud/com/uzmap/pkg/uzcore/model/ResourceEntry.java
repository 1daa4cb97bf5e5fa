// Stand-in for the APICloud engine's resource record: a resource url and whether it is encrypted.
package com.uzmap.pkg.uzcore.model;

public class ResourceEntry {

    public String url;
    public boolean encrypted;

    public ResourceEntry(String url, boolean encrypted) {
        this.url = url;
        this.encrypted = encrypted;
    }
}
