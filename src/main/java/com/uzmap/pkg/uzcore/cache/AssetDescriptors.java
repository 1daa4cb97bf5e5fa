/*
 * Serves resource bytes as an AssetFileDescriptor whose contents are streamed through a pipe, but
 * only when LogConfig.apiLevel is at most GINGERBREAD_MR1; on newer levels both methods return
 * null. Each method looks the url up in a cache singleton and loads and caches it on a miss. It
 * then hands the bytes to createPipe, which returns the pipe's read end while a PipeWriteTask
 * fills the write end on an AsyncTask thread. openAssetFd uses ResourceCache and openAssetFdLegacy
 * uses LargeResourceCache.
 */
package com.uzmap.pkg.uzcore.cache;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.uzmap.pkg.lib.config.LogConfig;

import java.io.IOException;

public class AssetDescriptors {

    public static AssetFileDescriptor openAssetFd(String url) {
        AssetFileDescriptor assetDescriptor = null;
        if (LogConfig.apiLevel <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            byte[] data = ResourceCache.getInstance().getBytes(url);
            int length = 0;
            if (data != null) {
                length = data.length;
            } else {
                // On these API levels ResourceCache.loadAndCache returns an empty array without
                // reading anything, so a miss leaves length at 0 and null is returned; only bytes
                // already put in the cache are served.
                data = ResourceCache.getInstance().loadAndCache(url);
                if (data != null) {
                    length = data.length;
                }
            }

            if (length > 0) {
                try {
                    ParcelFileDescriptor pd = createPipe(data);
                    if (pd != null) {
                        // Offset 0 and the full byte count describe the whole pipe stream as a
                        // single asset.
                        assetDescriptor = new AssetFileDescriptor(pd, 0, length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return assetDescriptor;
    }

    public static AssetFileDescriptor openAssetFdLegacy(String url, String mode) {
        // Returns early on newer API levels, matching the null that openAssetFd gives there.
        if (LogConfig.apiLevel > Build.VERSION_CODES.GINGERBREAD_MR1) return null;

        AssetFileDescriptor assetDescriptor = null;
        try {
            byte[] data = LargeResourceCache.getInstance().getBytes(url);
            int length = 0;
            if (data != null) {
                length = data.length;
            } else {
                data = LargeResourceCache.getInstance().loadAndCache(url);
                if (data != null) {
                    length = data.length;
                }
            }

            if (length > 0) {
                ParcelFileDescriptor pd = createPipe(data);
                if (pd != null) {
                    assetDescriptor = new AssetFileDescriptor(pd, 0, length);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return assetDescriptor;
    }

    // Returns the read end of a pipe whose write end is filled in the background
    private static ParcelFileDescriptor createPipe(byte[] data) throws IOException {
        ParcelFileDescriptor[] pipeFds = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor readEnd = pipeFds[0];
        ParcelFileDescriptor writeEnd = pipeFds[1];

        ParcelFileDescriptor.AutoCloseOutputStream outputStream =
                new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd);

        // Writing on the caller's thread could block once the bounded pipe buffer fills, because
        // nothing reads until the read end is returned; the task writes while the consumer reads.
        // The (Object[]) cast passes a null array, and doInBackground ignores its params.
        new PipeWriteTask(data, outputStream).execute((Object[]) null);
        return readEnd;
    }

    private static class PipeWriteTask extends AsyncTask<Object, Object, Object> {

        byte[] data;
        ParcelFileDescriptor.AutoCloseOutputStream output;

        public PipeWriteTask(byte[] d, ParcelFileDescriptor.AutoCloseOutputStream outputStream) {
            super();
            data = d;
            output = outputStream;
        }

        @Override
        protected Object doInBackground(Object... params) {

            try {
                output.write(data);
                output.flush();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    // Closing the auto-close stream closes the write end, which gives the reader
                    // end-of-file; it runs even after a failed write so the reader is not left
                    // waiting.
                    output.close();
                } catch (IOException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }
}
