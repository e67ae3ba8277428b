// The game-server stand-in's scripts of one game: load it, move, pass, last move and resign (see
// GameServer). Every reply is the game's 18-field line, computed from the store.
package gameserver;

class GameScripts {

    static void register(GameServer server) {
        Store store = server.store();
        server.register("GetGame.php", r -> {
            Store.Game game = LobbyScripts.game(store, r.get("gameID"));
            return game == null || !LobbyScripts.isPlayer(game, r.email()) ? "0" : line(store, game);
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
            Store.Game game = LobbyScripts.game(store, r.get("gameID"));
            if (account == null || game == null || !LobbyScripts.isPlayer(game, account.email)
                    || game.status != Store.Game.RUNNING) {
                return "0";
            }
            game.resigned = true;
            game.status = Store.Game.FINISHED;
            game.finished = System.currentTimeMillis();
            game.winner = account.email.equals(game.black) ? game.white : game.black;
            return "1";
        });
    }

    // The running game whose turn it is of the logged-in sender, who names his own colour (p1).
    private static Store.Game moverGame(Store store, GameServer.Request r) {
        Store.Account account = r.authenticated(store);
        Store.Game game = LobbyScripts.game(store, r.get("gameID"));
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
        int black = LobbyScripts.count(game.board, '1');
        int white = LobbyScripts.count(game.board, '2');
        game.status = Store.Game.FINISHED;
        game.finished = System.currentTimeMillis();
        game.winner = black > white ? game.black : white > black ? game.white : "";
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
        String message = "Move " + (64 - LobbyScripts.count(game.board, '0') - 3);
        if (finished) {
            result = game.winner.isEmpty() ? "The game ended in a draw" : LobbyScripts.nickname(store, "(D)", game.winner) + " won the game";
            message = !game.resigned ? result
                    : LobbyScripts.nickname(store, "(D)", game.winner.equals(game.black) ? game.white : game.black) + " resigned from game";
        }
        return game.id + "|" + LobbyScripts.count(game.board, '1') + "|" + LobbyScripts.nickname(store, "(D)", game.black) + "|"
                + game.black + "|" + LobbyScripts.title(store, game.black) + "|" + LobbyScripts.count(game.board, '2')
                + "|" + LobbyScripts.nickname(store, "(D)", game.white) + "|" + game.white + "|" + LobbyScripts.title(store, game.white)
                + "|" + (game.turn == 1 ? "W" : "B") + "|" + (game.turn == 1 ? "B" : "W") + "|" + game.status + "|"
                + LobbyScripts.time(finished ? game.finished : game.created) + "|" + result + "|" + game.board + "|"
                + game.previousBoard + "|" + (game.lastMove < 0 ? "" : String.valueOf(game.lastMove)) + "|" + message;
    }
}
