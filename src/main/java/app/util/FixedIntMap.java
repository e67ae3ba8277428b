/*
 * Maps small non-negative int keys to non-negative int values in a fixed array indexed directly by
 * key, with -1 marking an empty slot, so each key can be written only once.
 */
package app.util;

import static app.util.Preconditions.checkArgument;
import static app.util.Preconditions.checkState;

import java.util.Arrays;

public class FixedIntMap {

    private static final int DEFAULT_CAPACITY = 32;

    private final int capacity;
    /**
     * Every slot starts at -1, which is why values must be at least zero: a stored -1 could not be
     * told apart from an empty slot.
     */
    private int[] slots;

    public FixedIntMap() {
        this.capacity = DEFAULT_CAPACITY;
        slots = new int[capacity];
        Arrays.fill(slots, -1);
    }

    public FixedIntMap(int capacity) {
        checkState(capacity > 0, "'capacity must > 0");
        this.capacity = capacity;
        slots = new int[capacity];
        Arrays.fill(slots, -1);
    }

    public void put(int key, int value) {
        checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        checkArgument(value >= 0, "'value' must be a positive integer");
        // Writing an occupied key throws IllegalStateException instead of overwriting.
        checkState(slots[key] == -1, "'key' already existed");
        slots[key] = value;
    }

    public boolean containsKey(int key) {
        checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        return slots[key] != -1;
    }

    public int get(int key) {
        checkArgument(key >= 0 && key < capacity, "'key' is out of range");
        // Returns -1 for a key that was never put.
        return slots[key];
    }
}
