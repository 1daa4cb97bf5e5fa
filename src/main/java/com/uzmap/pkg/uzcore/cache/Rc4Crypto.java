/*
 * Decrypts app resources and strings with two RC4-style ciphers. crypt, rc4Decrypt and
 * decryptBytes work over a state as long as SBOX_SEED (20 slots), keyed by repeating the key's
 * bytes. decryptStored applies that cipher with secretKey, or hands off to CryptoHelper.decrypt
 * when AppState.useExternalCrypto is set. rc4Decode runs a 256-entry RC4 over the chars of a
 * string and backs decrypt and decodeAndDecrypt. secretKey is built when the class loads, from
 * CryptoHelper.keyPrefix and loadKey, so the app key from AppRuntime must be readable by then.
 */
package com.uzmap.pkg.uzcore.cache;

import android.text.TextUtils;
import android.util.Base64;

import com.uzmap.pkg.uzapp.AppRuntime;
import com.uzmap.pkg.uzcore.AppState;
import com.uzmap.pkg.uzcore.StringUtils;
import com.uzmap.pkg.uzcore.external.CryptoHelper;
import com.uzmap.pkg.uzcore.model.ResourceEntry;

public class Rc4Crypto {

    static String secretKey = CryptoHelper.keyPrefix(new Object()) + loadKey();
    // Initial cipher state, mixed with the key before each use
    static final int[] SBOX_SEED = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // RC4-style stream cipher over the small seeded state
    private static int crypt(int[] input, int length, int[] output, String key) {
        int[] state = new int[SBOX_SEED.length];
        // A fresh schedule on each call restarts the keystream, so decrypting the same data twice
        // gives the same output.
        keySchedule(state, key);
        int i = 0;
        int j = 0;
        for (int n = 0; n < length; n++) {
            i = (i + 1) % state.length;
            j = (j + state[i]) % state.length;
            swap(state, i, j);
            // Every index is taken modulo state.length, which keeps i, j and idx inside the
            // 20-slot state; because the step is an XOR, the same call both encrypts and decrypts.
            int idx = (state[i] + (state[j] % state.length)) % state.length;
            output[n] = input[n] ^ state[idx];
        }
        return length;
    }

    public static String decrypt(String str, String key) {
        return rc4Decode(str, key);
    }

    public static void decryptIfEncrypted(ResourceEntry entry) {
        // Only encrypted entries that have a url are touched; if resolution throws or yields null,
        // the url is left as it was.
        if (entry != null && entry.url != null && entry.encrypted) {
            String decodedUrl = null;
            try {
                decodedUrl = resolveFileUrl(entry.url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (decodedUrl != null) {
                entry.url = decodedUrl;
            }
        }
    }

    private static void resetState(int[] state) {
        System.arraycopy(SBOX_SEED, 0, state, 0, SBOX_SEED.length);
    }

    private static void swap(int[] arr, int i, int j) {
        int temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    private static void keySchedule(int[] sbox, String key) {
        int[] keyBytes = new int[sbox.length];
        // Starting from the seed each time makes the resulting state depend only on the key.
        resetState(sbox);
        fillKey(keyBytes, key);
        shuffle(sbox, keyBytes);
    }

    private static void shuffle(int[] sbox, int[] keyBytes) {
        int target = 0;
        for (int i = 0; i < sbox.length; i++) {
            // Each step swaps slot i with a position taken from the running sum of state and key
            // values; for example, with 20 slots, state 3, target 18 and key 5 give (3 + 18 + 5) %
            // 20 = 6.
            target = (sbox[i] + target + keyBytes[i]) % sbox.length;
            swap(sbox, i, target);
        }
    }

    public static boolean isReady() {
        return AppRuntime.isAvailable() && AppState.getInstance().isEnabled();
    }

    public static byte[] decodeBase64(String base64Str) {
        return TextUtils.isEmpty(base64Str) ? null : Base64.decode(base64Str, Base64.DEFAULT);
    }

    public static byte[] decryptWithDefaultKey(byte[] data) {
        return decryptBytes(data, CryptoHelper.defaultKey());
    }

    public static byte[] rc4Decrypt(byte[] data, int length, String key) {
        int[] input = new int[length];
        int[] output = new int[length];
        for (int i = 0; i < length; i++) {
            // Bytes widen with their sign, so 0xF0 becomes -16; the cast back to byte keeps only
            // the low 8 bits, so the XOR result matches a plain byte XOR.
            input[i] = data[i];
        }
        crypt(input, length, output, key);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) output[i];
        }
        return result;
    }

    public static byte[] decryptBytes(byte[] data, String key) {
        // Covers the whole array; rc4Decrypt itself needs length to be at most data.length.
        return rc4Decrypt(data, data.length, key);
    }

    static String cachedKey = null;

    // A 10-character value is used as is; otherwise every other 2-character pair of the first 20 is kept
    private static String loadKey() {
        if (cachedKey != null) {
            return cachedKey;
        }
        String raw = AppRuntime.getAppKey();
        String key;
        // A raw key of any other length must have at least 20 characters, or substring throws; for
        // example, AAbbCCddEEffGGhhIIjj becomes AACCEEGGII.
        if (10 == raw.length()) {
            key = raw;
        } else {
            String[] parts = new String[10];
            for (int i = 0; i < 10; i++) {
                parts[i] = raw.substring(i * 2, i * 2 + 2);
            }
            key = parts[0] + parts[2] + parts[4] + parts[6] + parts[8];
        }
        cachedKey = key;
        return cachedKey;
    }

    public static String decodeToString(String base64Str) {
        // Decoded bytes become a String in the platform default charset before rc4Decode works on
        // its chars.
        return TextUtils.isEmpty(base64Str) ? null : new String(decodeBase64(base64Str));
    }

    public static String decodeAndDecrypt(String base64Str, String key) {
        String decoded = decodeToString(base64Str);
        return decoded == null ? null : decrypt(decoded, key);
    }

    private static void fillKey(int[] key, String keyStr) {
        int keyLen = keyStr.length();
        byte[] keyBytes = keyStr.getBytes();
        for (int i = 0; i < key.length; i++) {
            // Key bytes (platform default charset) repeat to fill every slot, so the key abc over
            // 20 slots gives a, b, c, a, b, c and so on; an empty key throws ArithmeticException
            // from the modulo.
            key[i] = keyBytes[i % keyLen];
        }
    }

    public static byte[] decryptStored(byte[] data) {
        return AppState.useExternalCrypto ? CryptoHelper.decrypt(data, null) : decryptBytes(data, secretKey);
    }

    public static String resolveFileUrl(String url) {
        // Only urls beginning with file are rewritten by PathResolver; all others pass through
        // unchanged.
        return url.startsWith("file") ? PathResolver.resolve(url) : url;
    }

    private static String rc4Decode(String input, String key) {
        // Empty input or an empty key returns null rather than an empty string.
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(key)) {
            return null;
        }
        int[] sbox = new int[256];
        byte[] keyBytes = new byte[256];
        int i;
        int j;
        char keyStreamChar;
        int temp;
        int t;
        for (i = 0; i < 256; i++) {
            sbox[i] = i;
        }
        for (i = 0; i < 256; i++) {
            // The key's chars repeat across all 256 slots, and each is narrowed to a byte.
            keyBytes[i] = (byte) key.charAt(i % key.length());
        }
        j = 0;
        for (i = 0; i < 255; i++) {
            j = (j + sbox[i] + keyBytes[i]) % 256;
            temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }
        i = 0;
        j = 0;
        char[] chars = input.toCharArray();
        char[] result = new char[chars.length];
        for (short m = 0; m < chars.length; m++) {
            i = (i + 1) % 256;
            j = (j + sbox[i]) % 256;
            t = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = t;
            // Each char is XORed with a keystream value below 256, so only the low 8 bits of any
            // char can change.
            temp = (sbox[i] + (sbox[j] % 256)) % 256;
            keyStreamChar = (char) sbox[temp];
            result[m] = (char) (chars[m] ^ keyStreamChar);
        }
        return new String(result);
    }

    public static String lookupString(String key) {
        return StringUtils.lookupString(key);
    }

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }
}
