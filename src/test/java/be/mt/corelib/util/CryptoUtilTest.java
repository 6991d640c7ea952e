/*
 * Checks CryptoUtil's MD5 and SHA-256 helpers against fixed lowercase hex digests, including an
 * empty input and a non-ASCII character.
 */
package be.mt.corelib.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The hashes every token and tag rests on, against known digests (lowercase hex of the UTF-8 bytes). */
public class CryptoUtilTest {

    @Test
    public void hashesAreLowercaseHexOfTheUtf8Bytes() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoUtil.md5Hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.md5Hash("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoUtil.sha256Hash("abc"));
        // This character is one char but two UTF-8 bytes, so the digest would differ if the helper
        // encoded with another charset.
        assertEquals("4a99557e4033c3539de2eb65472017cad5f9557f7a0625a09f1c3f6e2ba69c4c", CryptoUtil.sha256Hash("\u00e9"));
    }
}
