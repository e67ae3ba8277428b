/*
 * Parses one pipe-separated game reply whose last-move and note fields are empty, which must give
 * last square -1 and an empty note.
 */
package com.ralnovio.reversiworld.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameParserTest {

    @Test
    public void aReplyEndingInAnEmptyLastMoveAndNoteIsAGame() {
        // 27 + 2 + 6 + 2 + 27 makes 64 squares, one 8 by 8 board.
        String board = "0".repeat(27) + "12" + "0".repeat(6) + "21" + "0".repeat(27);
        GameState game = GameParser.parse("7|2|Bea|bea@example.com|Novice|2|Wes|wes@example.com|Novice|B|B|1|"
                + "2026-12-15||" + board + "|" + board + "||");
        assertEquals(7, game.getGameId());
        assertEquals(-1, game.getLastSquare());
        assertEquals("", game.readNote());
    }
}
