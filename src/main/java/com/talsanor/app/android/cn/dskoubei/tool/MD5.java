/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters.
 */
package com.talsanor.app.android.cn.dskoubei.tool;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码的MD5（32位小写）
 */
public class MD5 {

    public static String getMD5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking gives the byte's unsigned value, 0 to 255, and %02x pads it to two
                // digits, so the 16 bytes give 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both failures are rethrown unchecked, because Java requires every platform to
            // provide MD5 and UTF-8.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
