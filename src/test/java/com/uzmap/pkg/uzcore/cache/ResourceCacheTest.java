package com.uzmap.pkg.uzcore.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.util.Base64;

import com.ralnonix.benben.example.Start;
import com.uzmap.pkg.lib.config.LogConfig;
import com.uzmap.pkg.uzapp.AppRuntime;
import com.uzmap.pkg.uzcore.model.ResourceEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final int apiLevel = LogConfig.apiLevel;

    /**
     * clearAll stops entries cached by an earlier test from answering getBytes.
     */
    @Before
    public void startEngine() {
        AppRuntime.start(Start.APP_KEY);
        ResourceCache.getInstance().clearAll();
    }

    @After
    public void restoreApiLevel() {
        LogConfig.apiLevel = apiLevel;
    }

    private String file(String name, byte[] content) throws Exception {
        File f = folder.newFile(name);
        Files.write(f.toPath(), content);
        return "file://" + f.getPath();
    }

    /**
     * ResourceCache stores the bytes after decryptStored, while LargeResourceCache stores them
     * unchanged. The descriptor serves the unchanged bytes.
     */
    @Test
    public void resourceIsLoadedDecryptedCachedAndServedAsDescriptor() throws Exception {
        byte[] content = "<html>widget</html>".getBytes();
        String url = file("index.html", content);
        assertArrayEquals(Rc4Crypto.decryptStored(content), ResourceCache.getInstance().loadAndCache(url));
        assertArrayEquals(Rc4Crypto.decryptStored(content), ResourceCache.getInstance().getBytes(url));
        assertArrayEquals(content, LargeResourceCache.getInstance().loadAndCache(url));
        assertArrayEquals(content, LargeResourceCache.getInstance().getBytes(url));

        LogConfig.apiLevel = 10;
        AssetFileDescriptor fd = AssetDescriptors.openAssetFd(url);
        assertEquals(content.length, fd.getLength());
        try (InputStream in = fd.createInputStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // The legacy opener must succeed and close without throwing.
        AssetDescriptors.openAssetFdLegacy(url, "r").close();

        ResourceCache.getInstance().clearAll();
        assertNull(ResourceCache.getInstance().getBytes(url));
    }

    @Test
    public void apiLevelDecidesWhatIsLoadedAndServed() throws Exception {
        String url = file("a.js", "var a;".getBytes());
        LogConfig.apiLevel = 10;
        assertEquals(0, ResourceCache.getInstance().loadAndCache(url).length);
        assertNull("nothing cached, nothing served", AssetDescriptors.openAssetFd(url));

        // At level 21, a missing file gives null. A file that exists loads, but both descriptor
        // openers give null.
        LogConfig.apiLevel = 21;
        assertNull(ResourceCache.getInstance().loadAndCache("file:///no/such/file"));
        assertNotNull(ResourceCache.getInstance().loadAndCache(url));
        assertNull(AssetDescriptors.openAssetFd(url));
        assertNull(AssetDescriptors.openAssetFdLegacy(url, "r"));
    }

    /**
     * The bound is 2 MB. Two 1 MB entries fill it exactly (2,097,152 bytes). Reading "one" leaves
     * "two" least recently used, so the 1 KB entry evicts "two" alone.
     */
    @Test
    public void cacheKeepsItsSizeBound() {
        ResourceCache cache = ResourceCache.getInstance();
        cache.putBytes("one", new byte[1024 * 1024]);
        cache.putBytes("two", new byte[1024 * 1024]);
        assertNotNull(cache.getBytes("one"));
        cache.putBytes("three", new byte[1024]);
        assertNull("least recently used entry evicted past 2 MB", cache.getBytes("two"));
        assertNotNull(cache.getBytes("one"));
        assertNotNull(cache.getBytes("three"));
    }

    /**
     * loadKey keeps the first key it reads in cachedKey, so the test clears it first and restores
     * it afterwards for the other tests.
     */
    @Test
    public void keyIsTakenWholeOrEveryOtherPair() throws Exception {
        assertEquals("uz" + "A6c2e4a688", Rc4Crypto.secretKey);
        Method loadKey = Rc4Crypto.class.getDeclaredMethod("loadKey");
        loadKey.setAccessible(true);
        String cached = Rc4Crypto.cachedKey;
        try {
            Rc4Crypto.cachedKey = null;
            AppRuntime.start("0123456789");
            assertEquals("0123456789", loadKey.invoke(null));
            AppRuntime.start("zzzzzzzzzzzzzzzzzzzz");
            assertEquals("cached after the first load", "0123456789", loadKey.invoke(null));
        } finally {
            Rc4Crypto.cachedKey = cached;
        }
    }

    /**
     * decrypt undoes itself with the same key, and decodeAndDecrypt Base64-decodes first. An empty
     * key or empty input gives null.
     */
    @Test
    public void stringsDecryptBackAndUrlsResolve() {
        String secret = Rc4Crypto.decrypt("config.xml", "k3y");
        assertEquals("config.xml", Rc4Crypto.decrypt(secret, "k3y"));
        String base64 = Base64.encodeToString(secret.getBytes(), Base64.NO_WRAP);
        assertEquals("config.xml", Rc4Crypto.decodeAndDecrypt(base64, "k3y"));
        assertNull(Rc4Crypto.decrypt("config.xml", ""));
        assertNull(Rc4Crypto.decodeAndDecrypt("", "k3y"));

        ResourceEntry encrypted = new ResourceEntry("file:///data/widget/index.html", true);
        Rc4Crypto.decryptIfEncrypted(encrypted);
        assertEquals("/data/widget/index.html", encrypted.url);
        ResourceEntry plain = new ResourceEntry("file:///data/widget/index.html", false);
        Rc4Crypto.decryptIfEncrypted(plain);
        assertEquals("file:///data/widget/index.html", plain.url);
        assertEquals("widget://index.html", Rc4Crypto.resolveFileUrl("widget://index.html"));
    }
}
