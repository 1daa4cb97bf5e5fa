// Stand-in for the APICloud engine's utility: opens a resource url (a file path or file:// url), null if it can't.
package com.uzmap.pkg.uzkit;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    public static InputStream guessInputStream(String url) {
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
