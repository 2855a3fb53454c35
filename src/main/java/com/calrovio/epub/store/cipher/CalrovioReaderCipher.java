/*
 * Wraps a native library's byte encode and decode calls into string helpers: encrypt turns UTF-8
 * text into trimmed Base64, and decrypt reverses that. Null or empty input, or any exception along
 * the way, yields an empty string.
 */
package com.calrovio.epub.store.cipher;

import android.util.Base64;

public class CalrovioReaderCipher {

    static {
        // The native methods below cannot run until this library is loaded during class
        // initialization.
        System.loadLibrary("gitdenepubdrm");
    }

    public static native byte[] jniAESEncode(byte[] data);

    public static native byte[] jniAESDecode(byte[] data);

    public static String encrypt(String text) {
        String result = "";
        if (text == null || text.equals("")) {
            return result;
        }
        try {
            // Base64.DEFAULT appends a trailing newline, which trim removes before the text is
            // placed in a request.
            result = Base64.encodeToString(
                    jniAESEncode(text.getBytes("UTF-8")),
                    Base64.DEFAULT).trim();
        } catch (Exception e) {
        }
        return result;
    }

    public static String decrypt(String text) {
        String result = "";
        if (text == null || text.equals("")) {
            return result;
        }
        try {
            result = new String(jniAESDecode(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

}
