/*
 * Parses one game row completely in the constructor into final fields, which the list screens read
 * through getters. Both key fields are lower-cased, while the names, the title and the detail keep
 * their case. Any field that fails to parse rejects the whole row with an
 * IllegalArgumentException.
 */
package com.ralnovio.reversiworld.view;

import com.ralnovio.reversiworld.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * One row of the game list, parsed from the payload of a GAME or SENT line: ten '|'-separated
 * fields in this order:
 * gameId|status|playerEmail|playerNickname|opponentEmail|opponentNickname|opponentTitle|created|detail|result
 * status is 1 for a running game, 2 for a finished one and 99 for an invitation; the player is the
 * side to move; created is "yyyy-MM-dd HH:mm:ss" in UTC; result is the result for this user (1 won,
 * 0 draw or not finished, -1 lost). A payload of another shape throws.
 */
public class PlayerEntry {

    private static final int FIELD_COUNT = 10;

    private final int gameId;
    private final int status;
    private final String playerKey;
    private final String playerName;
    private final String opponentKey;
    private final String opponentName;
    private final String opponentTitle;
    private final Date createdAt;
    private final String detail;
    private final int result;

    public PlayerEntry(String payload) {
        // The -1 limit keeps trailing empty strings, so a row with nine '|' characters yields ten
        // parts even when its last fields are empty.
        String[] parts = payload.split("\\|", -1);
        // A '|' inside any field, a nickname for example, raises the count and rejects the row.
        if (parts.length != FIELD_COUNT) {
            throw new IllegalArgumentException("game entry with " + parts.length + " fields");
        }
        // A non-numeric id, status or result throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        gameId = Integer.parseInt(parts[0]);
        status = Integer.parseInt(parts[1]);
        playerKey = parts[2].toLowerCase();
        playerName = parts[3];
        opponentKey = parts[4].toLowerCase();
        opponentName = parts[5];
        opponentTitle = parts[6];
        try {
            createdAt = DateUtils.parseDateTime(parts[7]);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        detail = parts[8];
        result = Integer.parseInt(parts[9]);
    }

    public int getGameId() {
        return gameId;
    }

    public int getStatus() {
        return status;
    }

    public String getPlayerKey() {
        return playerKey;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getOpponentKey() {
        return opponentKey;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public String getOpponentTitle() {
        return opponentTitle;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDetail() {
        return detail;
    }

    public int getResult() {
        return result;
    }
}
