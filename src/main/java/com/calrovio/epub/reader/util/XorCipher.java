/*
 * XORs the start of a byte array with a digest of a key. The key is stripped of whitespace and
 * hashed, and the digest bytes are cycled over at most the first 1040 bytes of a copy of the
 * input. Applying xorBytes twice with the same key restores the original bytes.
 */
package com.calrovio.epub.reader.util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class XorCipher {
	public static String stripWhitespace(String str) {
		String s = "";
		char c;
		
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			// Drops space, tab, CR and LF, so keys that differ only in whitespace give the same
			// digest.
			if (c == 0x20 || c == 0x09 || c == 0x0D || (c == 0x0A)) {
				continue;
			}
			s += c;
		}
		
		return s;
	}
	
	public static byte[] xorBytes(byte[] src, String key) {
		String path = null;
		byte[] hash = null;
		int hashLength = 0;
		int hashPos = 0;
		
		int size = 1024 + 16;
		path = key;
		
		path = stripWhitespace(path);
		try {
			hash = HashUtil.sha1(path);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		byte[] ret = ((byte[])(src.clone()));
		
		// Only the first 1040 bytes are XORed
		if (src.length < 1040) {
			hashLength = src.length;
		} else {
			hashLength = size;
		}
		for (int i = 0; i < hashLength; i++) {
			ret[i] = (byte) (src[i] ^ hash[hashPos]);
			// hashPos wraps after 19, so byte 20 is XORed with digest byte 0 again.
			hashPos = (hashPos + 1 >= 20) ? 0 : hashPos + 1;
		}
		
		return ret;
	}
}
