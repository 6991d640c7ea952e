/*
 * Both public methods funnel into hash, which digests the UTF-8 bytes and writes each byte as two
 * hex digits, so MD5 gives 32 characters and SHA-256 gives 64.
 */
package be.mt.corelib.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of strings as lowercase hex, computed over their UTF-8 bytes.
 */
public class CryptoUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String md5Hash(String value) {
        return hash("MD5", value);
    }

    public static String sha256Hash(String value) {
        return hash("SHA-256", value);
    }

    private static String hash(String algorithm, String value) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Both algorithms are required on every Android platform.
            throw new IllegalStateException(e);
        }
        // A null value fails here with a NullPointerException.
        byte[] bytes = digest.digest(value.getBytes(UTF8));
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes the sign extension of negative bytes: for 0xAB (-85), (b >> 4) &
            // 0x0f is 10 and b & 0x0f is 11, giving "ab".
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }
}
