/*
 * Keeps one in-memory map of per-opponent unread counts for the whole process. The map is reached
 * through a lazily created singleton, and every method locks that same instance.
 */
package com.ralnovio.reversiworld;

import java.util.HashMap;
import java.util.Map;

/**
 * Unanswered chat message counts by opponent email, kept for the running process. Emails are
 * compared without case; an unknown key counts 0.
 */
public class IntCache {

    private static IntCache instance;

    private final Map<String, Integer> values = new HashMap<>();

    public static synchronized IntCache getInstance() {
        if (instance == null) {
            instance = new IntCache();
        }
        return instance;
    }

    public synchronized int get(String key) {
        // A null key throws NullPointerException from toLowerCase, both here and in put, before
        // the map is touched.
        Integer value = values.get(key.toLowerCase());
        return value == null ? 0 : value;
    }

    public synchronized void put(String key, int value) {
        values.put(key.toLowerCase(), value);
    }
}
