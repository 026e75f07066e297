/*
 * Turns text into its MD5 digest written as lowercase hexadecimal.
 */
package com.belmerix.onappdroid.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as text.
 */
public class MD5Util {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns the MD5 of the text's UTF-8 bytes as 32 lowercase hex digits; md5Hex("") is
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                // The mask is needed because Java bytes are signed: for the byte 0xA3 (-93), the
                // shift alone sign-extends to 0xFFFFFFFA, and the mask leaves 0xA, which gives
                // 'a'; the low nibble 0x3 then gives '3', so that byte becomes "a3".
                hex[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not available", e);
        }
    }
}
