/*
 * Turns one pipe-separated server reply into a GameState. The reply must split into exactly 18
 * fields, which are read in a fixed order by a running index. Numeric fields are parsed as
 * integers, and the B, W and X side marks become the strings "1", "2", "3" or "0". Any other field
 * count returns null, and so does any exception during parsing, which is printed only when logging
 * is enabled. After every field is set, a player whose name begins with "(D)" gets a placeholder
 * name, loses their title, and the note is cleared.
 */
package com.ralnovio.reversiworld.view;

import com.ralnovio.reversiworld.AppConstants;

public class GameParser {

    /**
     * The fields come in this order: game id, then player one's score, name, id and title, then
     * the same four for player two, then last mover, side to move, status, date, result text,
     * board, previous board, last move and note.
     */
    private static final int FIELD_COUNT = 18;
    private static final String PLAYER_ONE_MARK = "B";
    private static final String PLAYER_TWO_MARK = "W";
    private static final String BLOCKED_MARK = "X";

    public static GameState parse(String replyFromServer) {

        GameState parsedGameState = null;

        try {
            // The limit -1 keeps trailing empty fields, such as an empty last move and note.
            String[] parts = replyFromServer.split("\\|", -1);

            // A reply with any other field count leaves the result null without throwing.
            if (parts.length == FIELD_COUNT) {
                parsedGameState = new GameState();

                // x walks the fields in order, so each setter below must match its position, and
                // moving or inserting one shifts every later field.
                int x =0;

                parsedGameState.setGameId(Integer.parseInt(parts[x]));

                x++;
                parsedGameState.setPlayerOneScore(Integer.parseInt(parts[x]));

                x++;
                parsedGameState.setPlayerOneName(parts[x]);

                x++;
                // Ids are stored lowercased, so the equals checks in GameState match only
                // lowercase player ids.
                parsedGameState.setPlayerOneId(parts[x].toLowerCase());

                x++;
                parsedGameState.setBlackTitle(parts[x]);


                x++;
                parsedGameState.setPlayerTwoScore(Integer.parseInt(parts[x]));

                x += 1;
                parsedGameState.setPlayerTwoName(parts[x]);

                x += 1;
                parsedGameState.setPlayerTwoId(parts[x].toLowerCase());

                x += 1;
                parsedGameState.setWhiteTitle(parts[x]);


                x += 1;
                String lastMover = parts[x];

                // Any mark other than "B", including "W", "X" or empty, is stored as player two.
                if (lastMover.equals(PLAYER_ONE_MARK)) {
                    parsedGameState.setLastMover("1");
                } else {
                    parsedGameState.setLastMover("2");
                }



                x += 1;
                String sideToMove  = parts[x];

                // Unlike the last mover, an unknown mark here maps to "0", and
                // GameState.getCurrentPlayerName reports both "0" and "3" as no one.
                if (sideToMove.equals(PLAYER_ONE_MARK)) {
                    parsedGameState.setSideToMove("1");
                }else {
                    if (sideToMove.equals(PLAYER_TWO_MARK)) {
                        parsedGameState.setSideToMove("2");
                    }else {
                        if (sideToMove.equals(BLOCKED_MARK)) {
                            parsedGameState.setSideToMove("3");
                        }else {
                            parsedGameState.setSideToMove("0");
                        }
                    }

                }

                x += 1;
                parsedGameState.setStatus(Integer.parseInt(parts[x]));

                x += 1;
                parsedGameState.setDate(parts[x]);

                x += 1;
                parsedGameState.setResultText(parts[x]);

                x += 1;
                parsedGameState.setBoard(parts[x]);

                x += 1;
                parsedGameState.setPreviousBoard(parts[x]);

                x += 1;
                String lastMove = parts[x];
                // An empty last-move field is stored as -1. A non-numeric one throws, and the
                // whole reply becomes null.
                if (!lastMove.equals("")) {
                    parsedGameState.updateLastMove(Integer.parseInt(lastMove));
                }else {
                    parsedGameState.updateLastMove(-1);
                }


                x += 1;
                parsedGameState.updateNote(parts[x]);



                // These checks run after the note is read, so they override the parsed note. If
                // both names start with "(D)", both players become placeholders.
                if (parsedGameState.getPlayerTwoName().startsWith("(D)")) {
                    parsedGameState.setPlayerTwoName("Unknown Player");
                    parsedGameState.setWhiteTitle("");
                    parsedGameState.updateNote("");
                }
                if (parsedGameState.getPlayerOneName().startsWith("(D)")) {
                    parsedGameState.setPlayerOneName("Unknown Player");
                    parsedGameState.setBlackTitle("");
                    parsedGameState.updateNote("");
                }

            }


        } catch (Exception e) {
            // a reply that fails to parse yields no game state
            parsedGameState = null;
            if (AppConstants.LOGGING_ENABLED) {
                e.printStackTrace();
            }
        }

        return parsedGameState;

    }

}
