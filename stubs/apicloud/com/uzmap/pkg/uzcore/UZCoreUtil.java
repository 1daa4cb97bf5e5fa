// Stand-in for the APICloud engine's core helper: reads a stream to its end.
package com.uzmap.pkg.uzcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZCoreUtil {

    public static byte[] readByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
