// The game-server stand-in's scripts of one game: load it, move, pass, last move and resign (see
// GameServer). Every reply is the game's 18-field line, computed from the store.
package gameserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class GameScripts {

    static void register(GameServer server) {
        Store store = server.store();
        server.register("GetGame.php", r -> {
            Store.Game game = game(store, r.get("gameID"));
            return game == null || !isPlayer(game, r.email()) ? "0" : line(store, game);
        });
        server.register("MakeDraw.php", r -> move(store, r, false));
        server.register("MakeFinalDraw.php", r -> move(store, r, true));
        server.register("PassDraw.php", r -> {
            Store.Game game = moverGame(store, r);
            if (game == null) {
                return "0";
            }
            // Two passes in a row: neither side can move, so the game ends.
            if (game.passed) {
                finish(game);
            } else {
                game.passed = true;
                game.turn = 3 - game.turn;
            }
            return line(store, game);
        });
        server.register("ResignGame.php", r -> {
            Store.Account account = r.authenticated(store);
            Store.Game game = game(store, r.get("gameID"));
            if (account == null || game == null || !isPlayer(game, account.email) || game.status != Store.Game.RUNNING) {
                return "0";
            }
            game.resigned = true;
            game.status = Store.Game.FINISHED;
            game.finished = System.currentTimeMillis();
            game.winner = account.email.equals(game.black) ? game.white : game.black;
            return "1";
        });
    }

    private static Store.Game game(Store store, String id) {
        try {
            return store.games.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isPlayer(Store.Game game, String email) {
        return game.black.equals(email) || game.white.equals(email);
    }

    // The running game whose turn it is of the logged-in sender, who names his own colour (p1).
    private static Store.Game moverGame(Store store, GameServer.Request r) {
        Store.Account account = r.authenticated(store);
        Store.Game game = game(store, r.get("gameID"));
        if (account == null || game == null || game.status != Store.Game.RUNNING) {
            return null;
        }
        String mover = game.turn == 1 ? game.black : game.white;
        return mover.equals(account.email) && r.get("p1").equals(String.valueOf(game.turn)) ? game : null;
    }

    // A move: the new board (p2) must keep 64 cells and put the mover's disc on the square (p3)
    // that was empty. The last move of a game (final) also ends it.
    private static String move(Store store, GameServer.Request r, boolean last) {
        Store.Game game = moverGame(store, r);
        String board = r.get("p2");
        int square;
        try {
            square = Integer.parseInt(r.get("p3"));
        } catch (NumberFormatException e) {
            return "0";
        }
        if (game == null || !board.matches("[012]{64}") || square < 0 || square > 63
                || game.board.charAt(square) != '0' || board.charAt(square) != (char) ('0' + game.turn)) {
            return "0";
        }
        game.previousBoard = game.board;
        game.board = board;
        game.lastMove = square;
        game.passed = false;
        game.turn = 3 - game.turn;
        if (last) {
            finish(game);
        }
        return line(store, game);
    }

    private static void finish(Store.Game game) {
        int black = count(game.board, '1');
        int white = count(game.board, '2');
        game.status = Store.Game.FINISHED;
        game.finished = System.currentTimeMillis();
        game.winner = black > white ? game.black : white > black ? game.white : "";
    }

    private static int count(String board, char disc) {
        int n = 0;
        for (char c : board.toCharArray()) {
            if (c == disc) {
                n++;
            }
        }
        return n;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String nickname(Store store, String email) {
        Store.Account account = store.account(email);
        return account == null ? "(D)" + email : account.nickname;
    }

    // A player's title: how many games he has won.
    private static String title(Store store, String email) {
        int wins = 0;
        for (Store.Game game : store.games.values()) {
            if (game.status == Store.Game.FINISHED && email.equals(game.winner)) {
                wins++;
            }
        }
        return wins + (wins == 1 ? " win" : " wins");
    }

    /**
     * The game line: 0 game id | 1 black's discs | 2 black's nickname | 3 black's email | 4 black's
     * title | 5 white's discs | 6 white's nickname | 7 white's email | 8 white's title | 9 the
     * last mover B/W | 10 the side to move B/W | 11 status (1 running, 2 finished, 99 invitation)
     * | 12 date (the end of a finished game, else its start; UTC) | 13 result text (finished) |
     * 14 board | 15 board before the last move | 16 last square or "" | 17 status message.
     */
    static String line(Store store, Store.Game game) {
        boolean finished = game.status == Store.Game.FINISHED;
        String result = "";
        String message = "Move " + (64 - count(game.board, '0') - 3);
        if (finished) {
            result = game.winner.isEmpty() ? "The game ended in a draw" : nickname(store, game.winner) + " won the game";
            message = !game.resigned ? result
                    : nickname(store, game.winner.equals(game.black) ? game.white : game.black) + " resigned from game";
        }
        return game.id + "|" + count(game.board, '1') + "|" + nickname(store, game.black) + "|" + game.black + "|"
                + title(store, game.black) + "|" + count(game.board, '2') + "|" + nickname(store, game.white) + "|"
                + game.white + "|" + title(store, game.white) + "|" + (game.turn == 1 ? "W" : "B") + "|"
                + (game.turn == 1 ? "B" : "W") + "|" + game.status + "|" + time(finished ? game.finished : game.created)
                + "|" + result + "|" + game.board + "|" + game.previousBoard + "|"
                + (game.lastMove < 0 ? "" : String.valueOf(game.lastMove)) + "|" + message;
    }
}
