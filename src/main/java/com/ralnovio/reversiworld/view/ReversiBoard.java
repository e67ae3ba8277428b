/*
 * Holds an 8-by-8 Reversi position as a 64-character string of digits and answers move questions
 * about it. Cells are addressed either by a row-major index from 0 to 63 or by 1-based row and
 * column, and toIndex, row and column convert between the two. getPossibleMoves walks from each of
 * a player's pieces, over opponent pieces, with findRunEnd to reach empty landing cells. getFlips
 * and applyMove walk from a played cell, over opponent pieces, with findRunEndOnBoard to reach one
 * of the player's own pieces. applyMove writes its result into the shared board string through
 * setCell, and getBoard returns that string.
 */
package com.ralnovio.reversiworld.view;

import java.util.ArrayList;
import java.util.Collections;

public class ReversiBoard {
    /**
     * Direction codes are only compared for equality. Rows grow with the index, so SOUTH is +8 and
     * NORTH is -8. The diagonals step as SOUTHWEST (row+1, column-1), NORTHWEST (row-1, column-1),
     * SOUTHEAST (row+1, column+1) and NORTHEAST (row-1, column+1).
     */
    private static final int DIR_SOUTH = 1;
    private static final int DIR_NORTH = 2;
    private static final int DIR_WEST = 3;
    private static final int DIR_EAST = 4;
    private static final int DIR_SOUTHWEST = 5;
    private static final int DIR_NORTHWEST = 6;
    private static final int DIR_SOUTHEAST = 7;
    private static final int DIR_NORTHEAST = 8;
    private static final int PLAYER_ONE = 1;
    private static final int PLAYER_TWO = 2;
    private static final int EMPTY = 0;
    private static final char PLAYER_ONE_CHAR = '1';
    private static final char PLAYER_TWO_CHAR = '2';
    private static final char EMPTY_CHAR = '0';
    /**
     * Row-major board: the character at index (row-1)*8+(column-1) is '0' for empty, or '1' or '2'
     * for a player. Readers parse it with Integer.parseInt, so a non-digit character throws
     * NumberFormatException.
     */
    private String board;

    /**
     * Stores the string as given, without checking its length or characters; readers later index
     * into it up to position 63.
     */
    public ReversiBoard (String board) {
        this.board = board;
    }

    /**
     * Reads one cell by index with no range check, unlike getCell. getFlips only passes toIndex
     * results for cells between a played cell and a found run end.
     */
    private int readCell (int index) {
        return Integer.parseInt(this.board.substring (index, index + 1));
    }

    /**
     * Gives the 1-based column by testing whether index equals counter plus a multiple of 8 from 0
     * to 56, which for 0 to 63 is index % 8 + 1. For example, 21 matches counter 5 with 5 + 16 and
     * gives 6. Anything outside 0 to 63 gives -1.
     */
    public static int column (int index) {


        for (int counter = 0; counter < 8; counter++) {
            if ((index == (counter)) || (index == (counter + 8)) || (index == (counter + 16)) || (index == (counter + 24)) || (index == (counter + 32)) || (index == (counter + 40)) || (index == (counter + 48)) || (index == (counter + 56))) {
                return counter + 1;
            }
        }

        return -1;
    }

    /**
     * Gives the 1-based row from eight ranges of eight indices, so 21 falls in 16 to 23 and gives
     * 3. The first test is only index <= 7, so a negative index also gives 1; indices above 63
     * give -1.
     */
    public static int row (int index) {
        if(index <= 7) {
            return 1;
        } else if ((index >= 8) && (index <= 15)){
            return 2;
        } else if ((index >= 16) && (index <= 23)) {
            return 3;
        } else if ((index >= 24) && (index <= 31)) {
            return 4;
        } else if ((index >= 32) && (index <= 39)) {
            return 5;
        } else if ((index >= 40) && (index <= 47)) {
            return 6;
        } else if ((index >= 48) && (index <= 55)) {
            return 7;
        } else if ((index >= 56) && (index <= 63)) {
            return 8;
        } else {
            return -1;
        }
    }

    /**
     * Walks in one direction from index over the opponent's pieces and returns the first empty
     * cell reached. It returns -1 when the walk meets one of player's own pieces, runs off the
     * edge or gets an unknown direction. getPossibleMoves starts it two cells past its own piece,
     * so an empty cell there is returned at once.
     */
    public int findRunEnd (int index, int player, int direction) {
        // toIndex returns -1 for off-board cells, so this catches a start beyond the edge.
        if (index < 0) {
            return -1;
        }

        int row_number = row(index);
        int column_number = column(index);

        // Reaching the mover's own piece means no empty landing cell lies on this line.
        if (getCell(row_number, column_number) == player) {
            return -1;
        }

        // An empty cell ends the run and is the landing cell; on the first call this is the start
        // cell itself.
        if (getCell(row_number, column_number) == EMPTY) {
            return index;
        }

        if (direction == DIR_SOUTH) {
            if (row_number >=8) {
                return -1;
            }
        } else if (direction == DIR_NORTH) {
            if (row_number <=1) {
                return -1;
            }
        }

        // The cell holds an opponent piece, so stop with -1 if the next step in this direction
        // would leave the board, for example row 8 going south or column 1 going west.
        if (direction == DIR_SOUTH) {
            if (row_number >= 8) {
                return -1;
            }
        } else if (direction == DIR_NORTH) {
            if (row_number <= 1) {
                return -1;
            }
        } else if (direction == DIR_EAST) {
            if (column_number >= 8) {
                return -1;
            }
        } else if (direction == DIR_WEST) {
            if (column_number <= 1) {
                return -1;
            }
        } else if (direction == DIR_SOUTHWEST) {
            if ((row_number >= 8) || (column_number <= 1)) {
                return -1;
            }
        } else if (direction == DIR_NORTHWEST) {
            if ((row_number <= 1) || (column_number <= 1)) {
                return -1;
            }
        } else if (direction == DIR_SOUTHEAST) {
            if ((row_number >= 8) || (column_number >= 8)) {
                return -1;
            }
        } else if (direction == DIR_NORTHEAST) {
            if ((row_number <= 1) || (column_number >= 8)) {
                return -1;
            }
        }

        int nextCell = 0;

        // Because the edge checks passed, index + 1 or - 1 stays in the same row and index + 8 or
        // - 8 stays on the board. The diagonals go through toIndex from row and column.
        if (direction == DIR_SOUTH) {
            nextCell = index + 8;
        } else if (direction == DIR_NORTH) {
            nextCell = index - 8;
        } else if (direction == DIR_EAST) {
            nextCell = index + 1;
        } else if (direction == DIR_WEST) {
            nextCell = index - 1;
        } else if (direction == DIR_SOUTHWEST) {
            nextCell = toIndex(row_number + 1, column_number - 1);
        } else if (direction == DIR_NORTHWEST) {
            nextCell = toIndex(row_number - 1, column_number - 1);
        } else if (direction == DIR_SOUTHEAST) {
            nextCell = toIndex(row_number + 1, column_number + 1);
        } else if (direction == DIR_NORTHEAST) {
            nextCell = toIndex(row_number - 1, column_number + 1);
        } else {
            // Unknown direction codes end the walk without stepping.
            return -1;
        }

        // Each call moves one cell, so the recursion is at most eight deep before an edge check
        // stops it.
        return findRunEnd(nextCell, player, direction);
    }

    /**
     * Returns the current string, which reflects every setCell write since construction.
     */
    public String getBoard() {
        return board;
    }

//returns index numbers as strings
    public ArrayList<String> getFlips (int index, int player) {

		// Lists, as index strings, the opponent cells that playing player at index would turn,
		// without changing the board. For each of the eight directions it asks findRunEndOnBoard
		// for a run of opponent pieces closed by one of player's own, then collects every cell on
		// that segment that is not player's. For example, with player 1 at index 19 (row 3, column
		// 4), '2' at 20 and '1' at 21, the east run ends at 21. The loop then picks 19 and 20, and
		// 19 is dropped later, leaving ["20"].
		ArrayList<String> fips = new ArrayList<String>();

        int row = row (index);
        int column = column (index);

        //East check
        int rvalue = findRunEndOnBoard(toIndex(row, column + 1), player, DIR_EAST);


        // A neighbour off the board gives toIndex -1, which findRunEndOnBoard turns into -1, so
        // edge cells skip this direction. If the neighbour is already player's, the end is the
        // neighbour and the loop adds only the played cell, which is removed at the end.
        if (rvalue > -1) {

            int east_end = column(rvalue);

            // Walks from the played cell to the run end inclusive. The end holds player's piece
            // and the played cell is normally empty, so the != player test keeps the played cell
            // and the flipped pieces but not the end.
            for (int counter = column; counter <= east_end; counter++) {

                int n = toIndex(row, counter);

                if (readCell(n) != player) {
                    // Lines from one cell share only the played cell; the contains check keeps it
                    // from being listed once per direction.
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }

                }
            }

        }

        //West check

        rvalue = findRunEndOnBoard(toIndex(row, column - 1), player, DIR_WEST);

        if (rvalue > -1) {
            int west_end = column(rvalue);

            // West and north runs lie at lower columns or rows, so these loops count up from the
            // run end to the played cell.
            for (int counter = west_end; counter <= column; counter++) {

                int n = toIndex(row, counter);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }

                }
            }

        }

        //North check

        rvalue = findRunEndOnBoard(toIndex(row - 1, column), player, DIR_NORTH);

        if (rvalue > -1) {
            int north_end = row(rvalue);

            for (int counter = north_end; counter <= row; counter++) {

                int n = toIndex(counter, column);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }

                }
            }

        }

        //South check

        rvalue = findRunEndOnBoard(toIndex(row + 1, column), player, DIR_SOUTH);

        if (rvalue > -1) {
            int south_end = row(rvalue);

            for (int counter = row; counter <= south_end; counter++) {

                int n = toIndex(counter, column);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }

                }
            }

        }

        //Southwest check

        rvalue = findRunEndOnBoard(toIndex(row + 1, column - 1), player, DIR_SOUTHWEST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            // Diagonals step row and column together. diff is the number of rows between the
            // played cell and the run end, and the loop visits diff + 1 cells starting at the
            // played cell; a run end two rows down gives diff 2 and three cells.
            int diff = tmp_row - row;

            int t_row = row;
            int t_column = column;

            for (int counter = 0; counter <= diff; counter++) {

                int n = toIndex(t_row, t_column);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }
                }

                t_row++;
                t_column--;
            }
        }

        //NorthWest check

        rvalue = findRunEndOnBoard(toIndex(row - 1, column - 1), player, DIR_NORTHWEST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            int diff = row - tmp_row;

            int t_row = row;
            int t_column = column;

            for (int counter = 0; counter <= diff; counter++) {

                int n = toIndex(t_row, t_column);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }
                }

                t_row--;
                t_column--;
            }
        }

        //southeast check

        rvalue = findRunEndOnBoard(toIndex(row + 1, column + 1), player, DIR_SOUTHEAST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            int diff = tmp_row - row;

            int t_row = row;
            int t_column = column;

            for (int counter = 0; counter <= diff; counter++) {

                int n = toIndex(t_row, t_column);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }
                }

                t_row++;
                t_column++;
            }
        }

        //northeast check

        rvalue = findRunEndOnBoard(toIndex(row - 1, column + 1), player, DIR_NORTHEAST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            int diff = row - tmp_row;

            int t_row = row;
            int t_column = column;

            for (int counter = 0; counter <= diff; counter++) {

                int n = toIndex(t_row, t_column);

                if (readCell(n) != player) {
                    if (!fips.contains(String.valueOf(n))) {
                        fips.add(String.valueOf(n));
                    }
                }

                t_row--;
                t_column++;
            }
        }

        // The played cell was added by each direction that found a run while it was not yet
        // player's. Removing it leaves only cells that change colour.
        fips.remove(String.valueOf(index));

        // Sorting is by string, not number, so for example "9" comes after "10".
        Collections.sort(fips);


        return fips;
    }

    /**
     * Returns the sorted, distinct indices of empty cells where player could move. For each of the
     * player's pieces, it checks each of eight directions whose neighbour is an opponent piece.
     * There findRunEnd starts two cells away and returns the first empty cell past the opponent
     * run. For example, player 1 at index 27 (row 4, column 4) with '2' at 28 and 29 empty gives
     * 29 from the east check.
     */
    public ArrayList<Integer> getPossibleMoves(String player) {
        ArrayList<Integer> moves = new ArrayList<Integer>();

        // player is a digit string; any value other than 2 makes player 2 the opponent.
        int me = Integer.parseInt(player);
        int opponent = 0;

        if (me == PLAYER_TWO) {
            opponent = PLAYER_ONE;
        } else {
            opponent = PLAYER_TWO;
        }

        for (int row_counter=1; row_counter<= 8; row_counter++) {
            for (int column_counter = 1; column_counter <= 8; column_counter++) {
                // Only cells holding the mover's own piece start a search. getCell returns -1 off
                // the board, which never equals opponent 1 or 2, so neighbours past an edge are
                // skipped.
                if (getCell(row_counter, column_counter) == me) {

                    if (getCell(row_counter + 1, column_counter) == opponent) {//check the 'down' direction

                        // If two steps away is off the board, toIndex returns -1 and findRunEnd
                        // then returns -1.
                        int rvalue = findRunEnd(toIndex(row_counter + 2, column_counter), me, DIR_SOUTH);

                        if (rvalue > -1) {
                            // Several pieces can reach the same empty cell, so it is added once.
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }

                    }

                    if (getCell(row_counter - 1, column_counter) == opponent) {//check the 'up' direction

                        int rvalue = findRunEnd(toIndex(row_counter - 2, column_counter), me, DIR_NORTH);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }

                    }

                    if (getCell(row_counter, column_counter + 1) == opponent) {//check the 'right' direction
                        int rvalue = findRunEnd(toIndex(row_counter, column_counter + 2), me, DIR_EAST);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }
                    }

                    if (getCell(row_counter, column_counter - 1) == opponent) {//check the 'left' direction
                        int rvalue = findRunEnd(toIndex(row_counter, column_counter - 2), me, DIR_WEST);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }
                    }

                    if (getCell(row_counter - 1, column_counter - 1) == opponent) {//check the 'NW' direction
                        int rvalue = findRunEnd(toIndex(row_counter - 2, column_counter - 2), me, DIR_NORTHWEST);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }
                    }

                    if (getCell(row_counter + 1, column_counter - 1) == opponent) {//check the 'SW' direction
                        int rvalue = findRunEnd(toIndex(row_counter + 2, column_counter - 2), me, DIR_SOUTHWEST);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }
                    }

                    if (getCell(row_counter - 1, column_counter + 1) == opponent) {//check the 'NE' direction
                        int rvalue = findRunEnd(toIndex(row_counter - 2, column_counter + 2), me, DIR_NORTHEAST);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }
                    }

                    if (getCell(row_counter + 1, column_counter + 1) == opponent) {//check the 'SE' direction
                        int rvalue = findRunEnd(toIndex(row_counter + 2, column_counter + 2), me, DIR_SOUTHEAST);

                        if (rvalue > -1) {
                            if (!moves.contains(rvalue)) {
                                moves.add(rvalue);
                            }
                        }
                    }

                }

            }
        }

        // The list holds Integers, so this sort is numeric.
        Collections.sort(moves);

		return moves;
    }

    /**
     * Returns the digit at 1-based row and column, or -1 when either is outside 1 to 8.
     */
    public int getCell (int row, int column) {

        if ((row >= 1) && (row <= 8) && (column >= 1) && (column <= 8)) {
            int index = toIndex(row, column);

            if (index > 63 || index < 0) {
                return -1;
            }

            return Integer.parseInt(board.substring(index, index + 1));
        }

        return -1;

    }

    /**
     * Writes player's digit at 1-based row and column by copying the board into a char array and
     * building a new string, since Java strings are immutable.
     */
    public void setCell (int row, int column, int player) {
        // Off-board coordinates give index -1, and writing ch[-1] then throws
        // ArrayIndexOutOfBoundsException.
        int index = toIndex(row, column);

        char[] ch = board.toCharArray();

        // Only player 1 writes '1'; every other value, EMPTY included, writes '2'.
        ch[index] = (player == PLAYER_ONE) ? PLAYER_ONE_CHAR : PLAYER_TWO_CHAR;

        board = String.copyValueOf(ch);
    }

    /**
     * Converts 1-based row and column to a row-major index; for example, row 3, column 4 gives 2 *
     * 8 + 3 = 19. Any coordinate outside 1 to 8 gives -1.
     */
    public int toIndex (int row, int column) {
        if ((row < 1) || (row > 8) || (column < 1) || (column > 8)) {
            return -1;
        }

        return (((row - 1) * 8) + (column - 1));
    }

    public ArrayList<String> applyMove(int cell, int player) {

        // Plays player at cell and writes the result into the board using the same eight
        // findRunEndOnBoard searches as getFlips. It sets every cell on each found segment, from
        // cell to run end inclusive, and returns all their indices as sorted strings, the played
        // cell included. With player 1 at 19, '2' at 20 and '1' at 21, cells 19 to 21 become '1'
        // and ["19", "20", "21"] comes back. If no direction has a run, nothing is written and the
        // list is empty.
        ArrayList<String> fips = new ArrayList<String>();

		int cRow = row (cell);
        int cColumn = column (cell);

        //East check
        int rvalue = findRunEndOnBoard(toIndex(cRow, cColumn + 1), player, DIR_EAST);


        // Each direction is searched on the board as earlier directions left it. Lines from cell
        // share only cell itself, so those writes do not change later searches.
        if (rvalue > -1) {

            int east_end = column(rvalue);

            for (int counter = cColumn; counter <= east_end; counter++) {

                // Unlike getFlips, this writes and returns every cell from the played
                // cell through the run end. That includes the end, which already held the player's
                // piece.
                setCell (cRow, counter, player);

                int n = toIndex(cRow, counter);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }


            }

        }

        //West check

        rvalue = findRunEndOnBoard(toIndex(cRow, cColumn - 1), player, DIR_WEST);

        if (rvalue > -1) {
            int west_end = column(rvalue);

            // West and north loops count up from the run end to the played cell, covering the same
            // cells as in getFlips.
            for (int counter = west_end; counter <= cColumn; counter++) {

                setCell (cRow, counter, player);

                int n = toIndex(cRow, counter);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }
            }

        }

        //North check

        rvalue = findRunEndOnBoard(toIndex(cRow - 1, cColumn), player, DIR_NORTH);

        if (rvalue > -1) {
            int north_end = row(rvalue);

            for (int counter = north_end; counter <= cRow; counter++) {

                setCell (counter, cColumn, player);

                int n = toIndex(counter, cColumn);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }
            }

        }

        //South check

        rvalue = findRunEndOnBoard(toIndex(cRow + 1, cColumn), player, DIR_SOUTH);

        if (rvalue > -1) {
            int south_end = row(rvalue);

            for (int counter = cRow; counter <= south_end; counter++) {

                setCell (counter, cColumn, player);

                int n = toIndex(counter, cColumn);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }
            }

        }

        //Southwest check

        rvalue = findRunEndOnBoard(toIndex(cRow + 1, cColumn - 1), player, DIR_SOUTHWEST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            // diff rows separate cell from the run end, so diff + 1 cells are written, the first
            // being cell.
            int diff = tmp_row - cRow;

            int t_row = cRow;
            int t_column = cColumn;

            for (int counter = 0; counter <= diff; counter++) {

                setCell (t_row, t_column, player);

                int n = toIndex(t_row, t_column);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }

                t_row++;
                t_column--;
            }
        }

        //NorthWest check

        rvalue = findRunEndOnBoard(toIndex(cRow - 1, cColumn - 1), player, DIR_NORTHWEST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            int diff = cRow - tmp_row;

            int t_row = cRow;
            int t_column = cColumn;

            for (int counter = 0; counter <= diff; counter++) {

                setCell (t_row, t_column, player);

                int n = toIndex(t_row, t_column);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }

                t_row--;
                t_column--;
            }
        }

        //southeast check

        rvalue = findRunEndOnBoard(toIndex(cRow + 1, cColumn + 1), player, DIR_SOUTHEAST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            int diff = tmp_row - cRow;

            int t_row = cRow;
            int t_column = cColumn;

            for (int counter = 0; counter <= diff; counter++) {

                setCell (t_row, t_column, player);

                int n = toIndex(t_row, t_column);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }

                t_row++;
                t_column++;
            }
        }

        //northeast check

        rvalue = findRunEndOnBoard(toIndex(cRow - 1, cColumn + 1), player, DIR_NORTHEAST);

        if (rvalue > -1) {
            int tmp_row = row(rvalue);
            int tmp_column = column(rvalue);

            int diff = cRow - tmp_row;

            // This last loop steps cRow and cColumn themselves rather than copies. Nothing reads
            // them afterwards, so only the loop sees the change.
            for (int counter = 0; counter <= diff; counter++) {

                setCell (cRow, cColumn, player);

                int n = toIndex(cRow, cColumn);

                if (!fips.contains(String.valueOf(n))) {
                    fips.add(String.valueOf(n));
                }

                cRow--;
                cColumn++;
            }
        }

        Collections.sort(fips);

		return fips;
    }

    /**
     * Walks in one direction from index over the opponent's pieces and returns the first cell
     * holding player's own piece. It returns -1 on an empty cell, at the board edge or for an
     * unknown direction. It is the reverse of findRunEnd, which stops on empty cells; getFlips and
     * applyMove start it at the played cell's neighbour.
     */
    public int findRunEndOnBoard (int index, int player, int direction) {
        if (index == -1) {
            return -1;
        }

        int row_number = row(index);
        int column_number = column(index);

        // A neighbour already holding player's piece returns at once, so callers see a run of zero
        // opponent pieces.
        if (getCell(row_number, column_number) == player) {
            return index;
        }

        if (getCell(row_number, column_number) == EMPTY) {
            return -1;
        }

        if (direction == DIR_SOUTH) {
            if (row_number >=8) {
                return -1;
            }
        } else if (direction == DIR_NORTH) {
            if (row_number <=1) {
                return -1;
            }
        }

        // Stop with -1 before a step that would leave the board in this direction.
        if (direction == DIR_SOUTH) {
            if (row_number >= 8) {
                return -1;
            }
        } else if (direction == DIR_NORTH) {
            if (row_number <= 1) {
                return -1;
            }
        } else if (direction == DIR_EAST) {
            if (column_number >= 8) {
                return -1;
            }
        } else if (direction == DIR_WEST) {
            if (column_number <= 1) {
                return -1;
            }
        } else if (direction == DIR_SOUTHWEST) {
            if ((row_number >= 8) || (column_number <= 1)) {
                return -1;
            }
        } else if (direction == DIR_NORTHWEST) {
            if ((row_number <= 1) || (column_number <= 1)) {
                return -1;
            }
        } else if (direction == DIR_SOUTHEAST) {
            if ((row_number >= 8) || (column_number >= 8)) {
                return -1;
            }
        } else if (direction == DIR_NORTHEAST) {
            if ((row_number <= 1) || (column_number >= 8)) {
                return -1;
            }
        }

        int nextCell = 0;

        if (direction == DIR_SOUTH) {
            nextCell = index + 8;
        } else if (direction == DIR_NORTH) {
            nextCell = index - 8;
        } else if (direction == DIR_EAST) {
            nextCell = index + 1;
        } else if (direction == DIR_WEST) {
            nextCell = index - 1;
        } else if (direction == DIR_SOUTHWEST) {
            nextCell = toIndex(row_number + 1, column_number - 1);
        } else if (direction == DIR_NORTHWEST) {
            nextCell = toIndex(row_number - 1, column_number - 1);
        } else if (direction == DIR_SOUTHEAST) {
            nextCell = toIndex(row_number + 1, column_number + 1);
        } else if (direction == DIR_NORTHEAST) {
            nextCell = toIndex(row_number - 1, column_number + 1);
        } else {
            return -1;
        }

        // At most eight cells lie on a line, which bounds the recursion.
        return findRunEndOnBoard(nextCell, player, direction);
    }

}
