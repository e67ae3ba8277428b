/*
 * Reversibly scrambles strings for requests. An instance picks random head and tail pad lengths
 * once; encodeString wraps the text in hex salt, base64-encodes it, reverses it, wraps it again
 * with the lengths swapped, and turns '=' into '@'. The static decodeString undoes those steps in
 * reverse order, so the caller must pass the same two lengths the encoding instance used, which
 * getHeadPad, getTailPad and combinedPads expose. Decoding never recomputes or checks the salt and
 * removes it by count alone. Small format helpers join values with underscores.
 */
package com.ralnovio.reversiworld.api;

import android.util.Base64;
import android.util.Log;

import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.utils.DateUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Each instance fixes its pad pair at construction, so every string one instance encodes uses the
 * same lengths. A new instance is needed for a fresh pair.
 */
public class PayloadCodec {

    private static final String logTag = "j";
    private static final String pairFormat = "%d%d";
    private static final String joinFormat = "%s_%s";
    private static final String joinWithIntFormat = "%s_%s_%d";
    private static final String quadFormat = "%d_%d_%d_%d";

    private static final String hashAlgorithm = "MD5";
    private static final char paddingChar = '=';
    private static final char replacementChar = '@';

    private static final String charsetName = "UTF-8";
    private static final int minPadLength = 1;
    private static final int maxPadLength = 3;

    /**
     * These never change after the constructor. decodeString needs them in this head, tail order,
     * even though the outer wrap swaps them.
     */
    private int headPad = 0;
    private int tailPad = 0;

    public PayloadCodec() {
        Random rand = new Random();
        // nextInt(maxPadLength) yields 0 to 2, so adding minPadLength gives 1 to 3. Both lengths
        // therefore stay a single digit and below the 32-character limit in saltPrefix, so the
        // salt is never null here.
        headPad = rand.nextInt(maxPadLength) + minPadLength;
        tailPad = rand.nextInt(maxPadLength) + minPadLength;
    }

    /**
     * Removes headPadLength leading and tailPadLength trailing characters.
     * @param value whose padding should be removed
     * @param headPadLength number of leading characters to remove
     * @param tailPadLength number of trailing characters to remove
     * @return string with padding removed
     */
    private static String stripPads(String value, int headPadLength, int tailPadLength) {
        // The end index reduces to value.length() - tailPadLength. For example, length 11 with
        // head 2 and tail 1 keeps indices 2 to 9, which is 8 characters. A string shorter than
        // head plus tail throws StringIndexOutOfBoundsException.
        return value.substring(headPadLength, value.length() - headPadLength
                - tailPadLength + headPadLength);
    }

    /**
     * Surrounds a string with salt characters. The padding is removed again
     * with stripPads.
     * @param value to which padding should be applied
     * @param headPadLength length of head padding
     * @param tailPadLength length of tail padding
     * @return the padded string
     */
    private static String wrapWithPads(String value, int headPadLength, int tailPadLength) {
        // Both salts are prefixes of one digest, so the tail salt starts with the same characters
        // as the head salt. Decoding strips them by count only, so a different date string at
        // decode time does not matter.
        return saltPrefix(headPadLength) + value + saltPrefix(tailPadLength);
    }

    /**
     * Returns the first characters of the MD5 hex digest of the DateUtils value.
     * @param length number of characters to return
     * @return the salt, or null if length exceeds 32
     */
    private static String saltPrefix(int length) {
        if (length > 32) {
            return null;
        }
        // The salt holds only lowercase hex digits, so it never contains '=' or '@' and cannot
        // clash with the substitution in encodeString.
        return md5Hex(DateUtils.currentDateString()).substring(0, length);
    }

    /**
     * Returns the lowercase hexadecimal MD5 digest of a string.
     * @param value to be hashed
     * @return the hex digest, or null if MD5 is unavailable
     */
    public static String md5Hex(String value) {
        // getBytes() uses the platform default charset, so non-ASCII input is hashed as whatever
        // bytes that charset produces.
        byte[] defaultBytes = value.getBytes();
        try {
            MessageDigest algorithm = MessageDigest.getInstance(hashAlgorithm);
            algorithm.reset();
            algorithm.update(defaultBytes);
            byte messageDigest[] = algorithm.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1, 3) keeps the last two
                // with any leading zero. For example, byte 0x0A becomes "10a" and then "0a", so
                // the 16 digest bytes always give 32 characters.
                hexString.append(Integer.toHexString(0x0100
                        + (messageDigest[i] & 0x00FF)).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException neverHappens) {
            // A null returned here reaches saltPrefix, whose substring call then throws
            // NullPointerException.
            return null;
        }
    }

    /**
     * Decodes a base 64 string to a plain string.
     * @param value to be converted to a normal string from a base 64 string
     * @return a converted string from base 64 to a normal string
     */
    private static String base64Decode(String value) {
        return new String(Base64.decode(value.getBytes(), Base64.DEFAULT));
    }

    /**
     * Reverses the characters of a string.
     * @param value the string whose characters need to be reversed
     * @return the reversed string
     */
    private static String reverseString(String value) {
        return new StringBuilder(value).reverse().toString();
    }

    /**
     * Reverses the steps of encodeString.
     * @param value the encoded string
     * @param headPadLength length of head padding
     * @param tailPadLength length of tail padding
     * @return the decoded, trimmed string
     */
    public static String decodeString(String value, int headPadLength, int tailPadLength) {

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "************* decodeString *************** ");
            Log.d(logTag, "Length           " + value.length());
            Log.d(logTag, tailPadLength + ":" + headPadLength);
            Log.d(logTag, "Replace @ with = " + value);
        }
        /*
        Replace the at sign with equal sign
         */
        value = value.replace(replacementChar, paddingChar);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "UnPad            " + value);
        }
        /*
        Remove padded head and tail
         */
        value = stripPads(value, tailPadLength, headPadLength);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "Reverse          " + value);
        }
        /*
        Reverse string
         */
        value = reverseString(value);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "decodeBase64     " + value);
        }
        /*
        From base 64 to string
         */
        value = base64Decode(value);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "unPadString      " + value);
        }

        /*
        Remove inner padding
         */
        value = stripPads(value, headPadLength, tailPadLength);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After          >>" + value.trim() + "<<");
            Log.d(logTag, "Length           " + value.length());
            Log.d(logTag, "************* decodeString end *************** ");
        }

        // trim also drops any leading or trailing whitespace the original plain text had, so such
        // whitespace does not survive a round trip.
        return value.trim();
    }

    /**
     * Obfuscates a string: pads it, encodes it as base 64, reverses it,
     * pads it again and replaces '=' with '@'.
     * @param value the plain string
     * @return the encoded, trimmed string
     */
    public String encodeString(String value) {

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "************* encodeString *************** ");
            Log.d(logTag, "Length       " + value.length());
            Log.d(logTag, headPad + ":" + tailPad);
            Log.d(logTag, "padString        " + value);
        }

        // Worked case: "ab" with headPad 1 and tailPad 2 becomes 5 characters here. Base64 turns
        // that into 8 characters with one trailing '=', and reversal moves the '=' to the front.
        // The outer wrap adds 2 leading and 1 trailing salt characters for 11, and the '=' then
        // becomes '@'.
        value = wrapWithPads(value, headPad, tailPad);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "encodeBase64     " + value);
        }

        value = base64Encode(value);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "reversString     " + value);
        }

        value = reverseString(value);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "padString        " + value);
        }

        // Lengths are swapped relative to the inner wrap, and decodeString mirrors this when it
        // strips the outer pad.
        value = wrapWithPads(value, tailPad, headPad);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After            " + value);
            Log.d(logTag, "Replace = with @ " + value);
        }

        // Because neither hex salt nor URL-safe base64 contains '@', decodeString can turn every
        // '@' back into '=' without ambiguity.
        value = value.replace(paddingChar, replacementChar);

        if (AppConstants.LOGGING_ENABLED) {
            Log.d(logTag, "After          >>" + value.trim() + "<<");
            Log.d(logTag, "Length           " + value.length());
            Log.d(logTag, "************* encodeString end *************** ");
        }

        // Neither the salt nor NO_WRAP base64 contains whitespace, so this trim leaves the encoded
        // text as it is.
        return value.trim();
    }

    /**
     * Encodes a string to a URL-safe base 64 string without line wrapping.
     * @param value that should be converted from a normal string to a base 64 string
     * @return a base 64 string converted from the given value
     */
    private static String base64Encode(String value) {
        // NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_' instead of '+' and
        // '/'. The '=' padding is kept and replaced later in encodeString.
        return Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Gets the randomized padding.
     * @return the concatenated padding lengths
     */
    public String combinedPads() {
        // Each length is one digit from 1 to 3, so the result is always two characters. For
        // example, head 2 and tail 3 give "23".
        return String.format(pairFormat, headPad, tailPad);
    }

    /**
     * Gets the headPad.
     *
     * @return headPad
     */
    public int getHeadPad() {
        // This value goes to decodeString as headPadLength, and getTailPad supplies tailPadLength.
        return headPad;
    }

    /**
     * Gets the tailPad.
     *
     * @return tailPad
     */
    public int getTailPad() {
        return tailPad;
    }

    /**
     * Joins two strings with an underscore.
     * @return the concatenated result
     */
    public String joinPair(String str1, String str2) {
        // For example, "a" and "b" give "a_b". A null argument is formatted as the text "null".
        return String.format(joinFormat, str1, str2);
    }

    /**
     * Joins two strings and a number with underscores.
     * @return the concatenated result
     */
    public String joinPairWithInt(String str1, String str2, int v) {
        // For example, "a", "b" and 7 give "a_b_7".
        return String.format(joinWithIntFormat, str1, str2, v);
    }

    /**
     * Joins four numbers with underscores.
     * @return the concatenated result
     */
    public String formatQuad(int intI, int intJ, int intK, int intL) {
        // For example, 1, 2, 3 and 4 give "1_2_3_4", and a negative number keeps its minus sign,
        // as in "-1_2_3_4".
        return String.format(quadFormat, intI, intJ, intK, intL);
    }


}
