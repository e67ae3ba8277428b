// The game-server stand-in's lobby scripts: the game list, invitations, random games, message
// counts and the statistics, all computed from the store's games and messages (see GameServer).
package gameserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

class LobbyScripts {

    // Points for a finished game, and the points each level starts at (levels 1 to 6).
    static final int WIN_POINTS = 30;
    static final int DRAW_POINTS = 10;
    static final int LOSS_POINTS = 5;
    static final int[] LEVEL_STARTS = { 0, 300, 1000, 2000, 5000, 10000 };
    static final String[] TITLES = { "Novice", "Apprentice", "Player", "Expert", "Master", "Grandmaster" };

    static void register(GameServer server) {
        Store store = server.store();
        server.register("GetGamesAndStatistics.php", r -> gameList(store, store.account(r.email())));
        server.register("SendInvitationWithLimit.php", r -> invite(store, r));
        server.register("AcceptInvitation.php", r -> {
            Store.Account account = r.authenticated(store);
            Store.Game game = game(store, r.get("invitationID"));
            if (account == null || game == null || game.status != Store.Game.INVITATION || !game.white.equals(account.email)) {
                return "0";
            }
            game.status = Store.Game.RUNNING;
            game.turn = 1;
            return "1";
        });
        server.register("RejectInvitation.php", r -> {
            Store.Account account = r.authenticated(store);
            Store.Game game = game(store, r.get("invitationID"));
            if (account == null || game == null || game.status != Store.Game.INVITATION || !isPlayer(game, account.email)) {
                return "0";
            }
            store.games.remove(game.id);
            return "1";
        });
        server.register("RemoveFinishedGame.php", r -> {
            Store.Account account = r.authenticated(store);
            Store.Game game = game(store, r.get("gameID"));
            if (account == null || game == null || game.status != Store.Game.FINISHED || !isPlayer(game, account.email)) {
                return "0";
            }
            game.removedBy.add(account.email);
            return "1";
        });
        server.register("AndroidGetMessageCountAndReqAppVersion.php", r -> {
            Map<String, Integer> unread = new LinkedHashMap<>();
            for (Store.Message message : store.messages) {
                if (!message.read && message.to.equals(r.email())) {
                    unread.merge(message.from, 1, Integer::sum);
                }
            }
            StringBuilder reply = new StringBuilder();
            for (Map.Entry<String, Integer> entry : unread.entrySet()) {
                reply.append("MESSAGE ").append(entry.getKey()).append('|').append(entry.getValue()).append('\n');
            }
            return reply.append("VERSION android|").append(store.latestVersion).toString();
        });
        // "nickname|level|points|title|played|won|lost|draws|active", "0" for an unknown player.
        server.register("GetUserStatistics.php", r -> {
            Store.Account account = store.account(r.get("userID"));
            if (account == null) {
                return "0";
            }
            int[] record = record(store, account.email, null);
            int points = points(record);
            return account.nickname + "|" + level(points) + "|" + points + "|" + TITLES[level(points) - 1] + "|"
                    + (record[0] + record[1] + record[2]) + "|" + record[0] + "|" + record[1] + "|" + record[2] + "|"
                    + record[3];
        });
        // "played|won|lost|draws" of the player against the opponent, "0" for an unknown opponent.
        server.register("GetOpponentStats.php", r -> {
            Store.Account opponent = store.account(r.get("opponentEmail"));
            if (opponent == null) {
                return "0";
            }
            int[] record = record(store, r.email(), opponent.email);
            return (record[0] + record[1] + record[2]) + "|" + record[0] + "|" + record[1] + "|" + record[2];
        });
    }

    // "1" sent or matched, "2" no such player, "4" at the game limit, "0" not logged in.
    private static String invite(Store store, GameServer.Request r) {
        Store.Account account = r.authenticated(store);
        if (account == null) {
            return "0";
        }
        if (record(store, account.email, null)[3] >= gameLimit(account)) {
            return "4";
        }
        if (r.get("openForRandomGame").equals("1")) {
            // The oldest request of another player becomes a game, its requester black.
            for (String other : store.randomRequests) {
                if (!other.equals(account.email)) {
                    store.randomRequests.remove(other);
                    store.addGame(other, account.email).status = Store.Game.RUNNING;
                    return "1";
                }
            }
            store.randomRequests.add(account.email);
            return "1";
        }
        Store.Account other = store.account(r.get("opponentEmail"));
        if (other == null) {
            other = store.byNickname(r.get("opponentEmail"));
        }
        if (other == null || other == account) {
            return "2";
        }
        // The inviter plays black.
        store.addGame(account.email, other.email);
        return "1";
    }

    static int gameLimit(Store.Account account) {
        return account.purchases[2] ? 100 : account.purchases[3] ? 50 : 20;
    }

    // GAME, SENT, STAT and RAND lines: a 4-letter tag, a space and the payload.
    private static String gameList(Store store, Store.Account account) {
        if (account == null) {
            return "";
        }
        StringBuilder reply = new StringBuilder();
        for (Store.Game game : store.games.values()) {
            if (!isPlayer(game, account.email) || game.removedBy.contains(account.email)) {
                continue;
            }
            boolean sent = game.status == Store.Game.INVITATION && game.black.equals(account.email);
            reply.append(sent ? "SENT " : "GAME ").append(entry(store, game, account.email)).append('\n');
        }
        int points = points(record(store, account.email, null));
        reply.append("STAT ").append(level(points)).append('|').append(points).append('|')
                .append(TITLES[level(points) - 1]).append('\n');
        StringBuilder random = new StringBuilder();
        for (String requester : store.randomRequests) {
            if (requester.equals(account.email)) {
                random.append(random.length() == 0 ? "1" : "|1");
            }
        }
        if (random.length() > 0) {
            reply.append("RAND ").append(random).append('\n');
        }
        return reply.toString();
    }

    // The app's PlayerEntry payload:
    // gameId|status|playerEmail|playerNickname|opponentEmail|opponentNickname|opponentTitle|created|detail|result
    private static String entry(Store store, Store.Game game, String email) {
        String opponent = game.black.equals(email) ? game.white : game.black;
        // The player is the side to move in a running game, else this user.
        String player = game.status == Store.Game.RUNNING ? (game.turn == 1 ? game.black : game.white) : email;
        int black = count(game.board, '1');
        int white = count(game.board, '2');
        String detail;
        int result = 0;
        if (game.status == Store.Game.FINISHED) {
            result = game.winner == null || game.winner.isEmpty() ? 0 : game.winner.equals(email) ? 1 : -1;
            detail = (result == 1 ? "You won " : result == -1 ? "You lost " : "Draw ") + black + " - " + white;
        } else if (game.status == Store.Game.RUNNING) {
            detail = "Black " + black + " - White " + white;
        } else {
            detail = game.black.equals(email) ? "Waiting for an answer" : "Wants to play";
        }
        return game.id + "|" + game.status + "|" + player + "|" + nickname(store, "", player) + "|" + opponent + "|"
                + nickname(store, "", opponent) + "|" + title(store, opponent) + "|" + time(game.created) + "|" + detail
                + "|" + result;
    }

    // Won, lost, drawn and running games of a player, against one opponent or (null) anyone.
    static int[] record(Store store, String email, String opponent) {
        int[] record = new int[4];
        for (Store.Game game : store.games.values()) {
            if (!isPlayer(game, email) || opponent != null && !isPlayer(game, opponent)) {
                continue;
            }
            if (game.status == Store.Game.RUNNING) {
                record[3]++;
            } else if (game.status == Store.Game.FINISHED) {
                record[game.winner == null || game.winner.isEmpty() ? 2 : game.winner.equals(email) ? 0 : 1]++;
            }
        }
        return record;
    }

    static int points(int[] record) {
        return record[0] * WIN_POINTS + record[1] * LOSS_POINTS + record[2] * DRAW_POINTS;
    }

    static int level(int points) {
        int level = 1;
        while (level < LEVEL_STARTS.length && points >= LEVEL_STARTS[level]) {
            level++;
        }
        return level;
    }

    // A player's title, by the level of his points.
    static String title(Store store, String email) {
        return TITLES[level(points(record(store, email, null))) - 1];
    }

    // UTC, as the app reads dates.
    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static boolean isPlayer(Store.Game game, String email) {
        return game.black.equals(email) || game.white.equals(email);
    }

    static Store.Game game(Store store, String id) {
        try {
            return store.games.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // The account's nickname; for a deleted account, its email after the given marker.
    static String nickname(Store store, String deletedMarker, String email) {
        Store.Account account = store.account(email);
        return account == null ? deletedMarker + email : account.nickname;
    }

    static int count(String board, char piece) {
        int n = 0;
        for (int i = 0; i < board.length(); i++) {
            if (board.charAt(i) == piece) {
                n++;
            }
        }
        return n;
    }
}
