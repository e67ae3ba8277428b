/*
 * Sorts game list rows newest first by comparing the second entry's creation date against the
 * first's, which reverses Date's natural order.
 */
package com.ralnovio.reversiworld.view;

import java.util.Comparator;

/**
 * Orders game list rows by creation time, the newest first.
 */
public class NewestFirstComparator implements Comparator<PlayerEntry> {

    @Override
    public int compare(PlayerEntry first, PlayerEntry second) {
        return second.getCreatedAt().compareTo(first.getCreatedAt());
    }
}
