/*
 * Holds one game's parsed fields and answers per-player questions about them. Most lookups compare
 * a player id with equals against player one's id: a match selects player one's value, and any
 * other id, even one belonging to neither player, selects player two's. A null id throws
 * NullPointerException in those lookups. The board is a string read one character per square over
 * its first 64 characters, and rowOf treats indexes 0 to 63 as eight rows of eight. Several fields
 * have two accessors that write or read the same value, such as note and lastMove.
 */
package com.ralnovio.reversiworld.view;

public class GameState  {

    /**
     * These are concatenated with "" in getPlayerColor to give the strings "1" and "2".
     */
    private static final int PLAYER_ONE = 1;
    private static final int PLAYER_TWO = 2;

    private int gameId;
    private int playerOneScore;
    private String playerOneName;

    private String playerOneId; // the player's email
    private String blackTitle; // player one's title
    private int playerTwoScore;
    private String playerTwoName;
    private String playerTwoId;
    private String whiteTitle; // player two's title
    private String lastMover; // the last mover: "1" when the server marks "B", otherwise "2"

    private String sideToMove; // "1" for B, "2" for W, "3" for X, otherwise "0"

    private int status; // the game status: 1 running, 2 finished
    private String date; // the game's date, "yyyy-MM-dd HH:mm:ss" UTC (finished games: their end)
    private String resultText; // the result text of a finished game
    private String board;
    private String previousBoard; // the board before the last move
    /**
     * Holds the last-move number from the reply, or -1 when that field was empty.
     */
    private int lastMove;
    private String note; // the status message

    public void setPlayerOneScore(int playerOneScore) {
        this.playerOneScore = playerOneScore;
    }

    public int getPlayerOneScore() {
        return playerOneScore;
    }


    public void setPlayerTwoId(String playerTwoId) {
        this.playerTwoId = playerTwoId;
    }

    public String getPlayerTwoId() {
        return playerTwoId;
    }

    public void setPlayerTwoName(String playerTwoName) {
        this.playerTwoName = playerTwoName;
    }

    public int getPlayerTwoScore() {
        return playerTwoScore;
    }

    public void setPlayerTwoScore(int playerTwoScore) {
        this.playerTwoScore = playerTwoScore;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setWhiteTitle(String whiteTitle) {
        this.whiteTitle = whiteTitle;
    }


    public String getBlackTitle() {
        return blackTitle;
    }

    public void setBoard(String board) {
        this.board = board;
    }


    public String getBoard() {
        return board;
    }

    public void setSideToMove(String sideToMove) {
        this.sideToMove = sideToMove;
    }

    public String getSideToMove() {
        return sideToMove;
    }



    public String getWhiteTitle() {
        return whiteTitle;
    }

    public void setLastMover(String lastMover) {
        this.lastMover = lastMover;
    }

    // "B" or "W", stored as the parser stores the server's mark.
    public void setLastMoveColor(String color) {
        // Any string other than "B" maps to "2", and a null color throws NullPointerException.
        setLastMover(color.equals("B") ? "1" : "2");
    }

    public String getPlayerTwoName() {
        return playerTwoName;
    }

    public String getLastMover() {
        return lastMover;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Writes the same field as setPlayerTwoScore.
     */
    public void updatePlayerTwoScore(int newScore) {
        this.playerTwoScore = newScore;
    }


    public void updateGameId(int newGameId) {
        this.gameId = newGameId;
    }

    public int getStatus() {
        return status;
    }

    public String getNickname(String playerId) {
        // An id that matches neither player still returns player two's name.
        if (playerId.equals(getPlayerOneId()) ) {
            return getPlayerOneName();
        }
        return getPlayerTwoName();


    }

    public String getDate() {
        return date;
    }

    public void updatePlayerOneScore(int newScore) {
        this.playerOneScore = newScore;
    }

    public void setPlayerOneId(String playerOneId) {
        this.playerOneId = playerOneId;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public void setBlackTitle(String blackTitle) {
        this.blackTitle = blackTitle;
    }

    public String getResultText() {
        return resultText;
    }

    public String getPlayerOneName() {
        return playerOneName;
    }

    public void setPreviousBoard(String previousBoard) {
        this.previousBoard = previousBoard;
    }

    /**
     * Player one's id gives player two's id, and any other id gives player one's id, so an
     * outsider is answered as if they were player two.
     */
    public String getOpponentId(String playerId) {

        if (playerId.equals(getPlayerOneId()) ) {
            return getPlayerTwoId();
        }

        return getPlayerOneId();
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns the same note field that readNote returns and updateNote writes.
     */
    public String getStatusMessage() {
        return note;
    }

    public void setPlayerOneName(String playerOneName) {
        this.playerOneName = playerOneName;
    }

    public String getPreviousBoard() {
        return previousBoard;
    }

    public String getPlayerOneId() {
        return playerOneId;
    }


    public String getCurrentPlayerName() {
        // Only "1" and "2" name a player. "3", "0" or any other value gives "no one", and a null
        // sideToMove throws NullPointerException.
        if (getSideToMove().equals("1")) {
            return getPlayerOneName();
        }
        if (getSideToMove().equals("2")) {
            return getPlayerTwoName();
        }

        return "no one";
    }

    /** Get the side of a player
     * @param playerId - player id
     * @return "1" for player one, "2" for anyone else.
     */
    public String getPlayerColor(String playerId) {

        // Uses the same matching rule as getNickname. The results "1" and "2" are the values used
        // in sideToMove and on the board string.
        if (playerId.equals(getPlayerOneId())) {
            return "" + PLAYER_ONE;
        }

        return "" + PLAYER_TWO;
    }


    /**
     * Example: with player one's id "a", getScore("a") returns playerOneScore, while getScore("b")
     * or any other id returns playerTwoScore.
     */
    public int getScore(String playerId) {

        if (playerId.equals(getPlayerOneId())) {
            return getPlayerOneScore();
        } else {
            return getPlayerTwoScore();
        }
    }

    public int getOpponentScore(String playerId) {

        if (playerId.equals(getPlayerOneId())) {
            return getPlayerTwoScore();
        } else {
            return getPlayerOneScore();
        }
    }
    /**
     * Counts the "0" cells in the first 64 characters. Characters past 64 are ignored, a shorter
     * board throws StringIndexOutOfBoundsException, and a null board throws NullPointerException.
     */
    public int getMovesLeft() {

        int blocks = 0;
        String tileValue = "0";

        // A byte is enough because the counter stops at 64, below the byte limit of 127.
        byte x=0;

        String board = getBoard();
        while (x<64) {
            tileValue = board.substring(x, x + 1);
            if (tileValue.equals("0")) {
                blocks++;

            }
            x++;
        }

        return blocks;
    }

    public String readNote() {
        return note;
    }

    public void updateNote(String note) {
        this.note = note;
    }

    /**
     * setLastSquare and updateLastMove both write the field that getLastSquare reads.
     */
    public void setLastSquare(int lastMove) {
        this.lastMove = lastMove;
    }

    public void updateLastMove(int lastMove) {
        this.lastMove = lastMove;
    }

    public int getLastSquare() {
        return lastMove;
    }


    /**
     * Player one's discs are the "1" cells, and the same 64-character rule as getMovesLeft
     * applies.
     */
    public int getBlackScore() {

        int blocks = 0;
        String tileValue = "0";

        byte x=0;

        String board = getBoard();
        while (x<64) {
            tileValue = board.substring(x, x + 1);
            // A board with 64 squares is split among "0", "1" and "2" counts, so for such a board
            // getMovesLeft, getBlackScore and getWhiteScore add up to 64.
            if (tileValue.equals("1")) {
                blocks++;

            }
            x++;
        }

        return blocks;
    }

    /**
     * Player two's discs are the "2" cells, and the same 64-character rule as getMovesLeft
     * applies.
     */
    public int getWhiteScore() {

        int blocks = 0;
        String tileValue = "0";

        byte x=0;

        String board = getBoard();
        while (x<64) {
            tileValue = board.substring(x, x + 1);
            if (tileValue.equals("2")) {
                blocks++;

            }
            x++;
        }

        return blocks;
    }
    /**
     * Maps a board index to a 1-based row, which equals position / 8 + 1 for 0 to 63. Example: 27
     * falls in the range 24 to 31, so it gives row 4. A negative position passes the first test
     * and returns 1, and only values above 63 reach the final 0.
     */
    public int rowOf(int position) {
                // top row
                if (position<=7) {
                    return 1;
                }
                // second row
                if (position>=8 && position <=15) {
                    return 2;
                }
                // third row
                if (position>=16 && position <=23) {
                    return 3;
                }
                // 4th row
                if (position>=24 && position <=31) {
                    return 4;
                }
                // 5th row
                if (position>=32 && position <=39) {
                    return 5;
                }

                // 6th row
                if (position>=40 && position <=47) {
                    return 6;
                }
                // 7th row
                if (position>=48 && position <=55) {
                    return 7;
                }
                // 8th row
                if (position>=56 && position <=63) {
                    return 8;
                }

                return 0; // out of bounds

    }

    /**
     * Mirrors getOpponentId: player one's id gives player two's name, and any other id gives
     * player one's name.
     */
    public String getOpponentNickname(String playerId) {

        if (playerId.equals(getPlayerOneId())) {
            return getPlayerTwoName();
        }
        return getPlayerOneName();
    }
    }
