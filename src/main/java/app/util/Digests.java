/*
 * Hashes strings with MD5 or SHA-1 and returns the digest as lowercase hex. md5 and sha1 both
 * delegate to digest, which looks up the algorithm by the enum's standard name.
 */
package app.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digests {

    public static enum HashAlgorithm {

        MD5("MD5"),
        SHA1("SHA-1");

        private String algorithmName;

        private HashAlgorithm(String algorithmName) {
            this.algorithmName = algorithmName;
        }

        /**
         * Matching is case-sensitive, and any name other than exactly "MD5" or "SHA-1" falls back
         * to MD5.
         */
        public static HashAlgorithm fromName(String name) {
            if (name.equals("MD5")) {
                return MD5;

            } else if (name.equals("SHA-1")) {
                return SHA1;
            }

            return MD5;
        }

        @Override
        public String toString() {

            return this.algorithmName;
        }
    }



    public static String md5(String text) {
        return digest(text, HashAlgorithm.MD5);
    }


    public static String sha1(String text) {
        return digest(text, HashAlgorithm.SHA1);
    }


    public static String digest(String text, HashAlgorithm algorithm) {
        try {
            // A null input is hashed as empty text instead of failing.
            text = text == null ? "" : text;
            MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
            byte[] digestBytes = digest.digest(text.getBytes());
            BigInteger bigInteger = new BigInteger(1, digestBytes);
            // The width is two hex digits per byte, so zero padding keeps leading zero bytes:
            // MD5's 16 bytes give %032x and SHA-1's 20 give %040x.
            return String.format("%0" + (digestBytes.length << 1) + "x", bigInteger);

        } catch (NoSuchAlgorithmException ex) {
            // Both names are algorithms every Java platform must provide, so a missing one is
            // treated as impossible.
            throw new AssertionError(ex);
        }
    }
}
