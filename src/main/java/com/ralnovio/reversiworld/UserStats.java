/*
 * Splits and validates the STAT payload once, in the constructor, and keeps the three values
 * immutable.
 */
package com.ralnovio.reversiworld;

/**
 * The user's level, points and title from the payload of a STAT game-list line: "level|points|title".
 */
public class UserStats {

    private final int level;
    private final int score;
    private final String title;

    public UserStats(String statPayload) {
        // Limit -1 keeps trailing empty fields, so "3|1200|" gives three fields with an empty
        // title instead of two. A bar inside the title makes four fields and throws.
        String[] parts = statPayload.split("\\|", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("stat line with " + parts.length + " fields");
        }
        level = Integer.parseInt(parts[0]);
        score = Integer.parseInt(parts[1]);
        title = parts[2];
    }

    // The level, 1 to 6.
    public int getLevel() {
        return level;
    }

    public int getTotalScore() {
        return score;
    }

    public String getCurrentTitle() {
        return title;
    }
}
