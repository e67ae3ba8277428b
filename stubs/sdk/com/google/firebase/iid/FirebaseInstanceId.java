// Stand-in for Firebase Instance ID (firebase-iid), which can't be had here: tokens are made locally.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * One instance id per process. getToken makes a random token the first time and then returns
 * the same one; deleteInstanceId drops it, and the next getToken makes a new one.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final char[] TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    private static final int TOKEN_LENGTH = 64;

    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null and made at once; the real getToken may return null while a token is still being
     * fetched.
     */
    public synchronized String getToken() {
        if (token == null) {
            StringBuilder sb = new StringBuilder(TOKEN_LENGTH);
            for (int i = 0; i < TOKEN_LENGTH; i++) {
                sb.append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]);
            }
            token = sb.toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
