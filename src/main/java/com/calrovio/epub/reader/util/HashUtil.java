/*
 * SHA-1 hashing of a string and lowercase hex formatting of byte arrays. Chaining sha1 with
 * toHexString gives a 40-character digest string.
 */
package com.calrovio.epub.reader.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil
{
  public static String toHexString(byte[] buf)
  {
    StringBuffer result = new StringBuffer(2 * buf.length);
    for (int i = 0; i < buf.length; i++)
    {
      final byte x = buf[i];

      // high nibble first, then low nibble
      for (int j = 1; j >= 0; j--)
      {
        // The mask keeps 4 bits regardless of the byte's sign. Adding 48 maps 0–9 to '0'–'9', and
        // adding 87 maps 10–15 to 'a'–'f'; byte 0xAF yields "af".
        int c = (x >>> (4 * j)) & 0xf;
        if (c >= 0 && c <= 9)
        {
          c = (char) (c + 48);
        }
        else
        {
          c = (char) (c + 87);
        }

        result.append((char) c);
      }
    }
    return result.toString();
  }

  public static byte[] sha1(String message) throws UnsupportedEncodingException, NoSuchAlgorithmException
  {
    MessageDigest crypt = MessageDigest.getInstance("SHA-1");
    crypt.update(message.getBytes("UTF-8"), 0, message.length());
    return crypt.digest();
  }
}
