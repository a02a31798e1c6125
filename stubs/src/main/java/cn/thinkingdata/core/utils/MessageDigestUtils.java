/*
 * Stand-in for the core library's MessageDigestUtils: lowercase hex digests of UTF-8 text.
 */
package cn.thinkingdata.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MessageDigestUtils {
    public static String calculateMD5(String text) {
        return digest("MD5", text);
    }

    public static String calculateSHA256(String text) {
        return digest("SHA-256", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
