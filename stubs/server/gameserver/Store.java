// What the game-server stand-in keeps in memory: accounts and their games. Part of the stand-in
// (see GameServer).
package gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static final String GUEST_DOMAIN = "@guest.reversiworld";
    // Accounts in the admin domain are made only by a test's own addAccount, never by a script.
    public static final String ADMIN_DOMAIN = "@ralnovio.com";
    public static final String START_BOARD = "0000000000000000000000000002100000012000000000000000000000000000";

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, Game> games = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    // Open requests for a random opponent, by email, oldest first.
    public final List<String> randomRequests = new ArrayList<>();
    // The newest app version and the versions that may no longer play.
    public String latestVersion = "2.5";
    public final List<String> bannedVersions = new ArrayList<>();
    // Devices (by name) that may register no guest, and how many guests one device may register.
    public final Set<String> blockedDevices = new LinkedHashSet<>();
    public int guestsPerDevice = 3;
    final Map<String, Integer> guestCounts = new HashMap<>();
    int nextGuest = 1;
    int nextGame = 1;

    public static class Account {
        public final String email;
        public String nickname;
        public String password;
        public boolean guest;
        public boolean blocked;
        public boolean chatEnabled;
        public String country = "XX";
        public String deviceToken = "";
        public String deviceName = "";
        public String osVersion = "";
        public String appVersion = "";
        public String resetCode;
        // removedelay, pairstats, hundredgames, premium
        public final boolean[] purchases = new boolean[4];
        public final Map<String, String> profile = new HashMap<>();
        public final Set<String> friends = new LinkedHashSet<>();
        public final Set<String> blockedUsers = new LinkedHashSet<>();

        Account(String email, String nickname, String password) {
            this.email = email;
            this.nickname = nickname;
            this.password = password;
        }

        // The reply of every successful login: "email|nickname".
        public String loginReply() {
            return email + "|" + nickname;
        }
    }

    public static class Game {
        public static final int INVITATION = 99;
        public static final int RUNNING = 1;
        public static final int FINISHED = 2;

        public final int id;
        // Emails: black moves first.
        public final String black;
        public final String white;
        public int status = INVITATION;
        public String board = START_BOARD;
        public String previousBoard = START_BOARD;
        // 1 = black to move, 2 = white.
        public int turn = 1;
        public int lastMove = -1;
        public final long created = System.currentTimeMillis();
        public long finished;
        // The winner's email once finished; "" for a draw.
        public String winner;
        // Whether the game ended by a resignation, and whether the last turn was a pass.
        public boolean resigned;
        public boolean passed;
        // The players who removed this finished game from their list.
        public final Set<String> removedBy = new LinkedHashSet<>();

        Game(int id, String black, String white) {
            this.id = id;
            this.black = black;
            this.white = white;
        }
    }

    public static class Message {
        public final int gameId;
        public final String from;
        public final String to;
        public final String text;
        public final long time = System.currentTimeMillis();
        public boolean read;

        public Message(int gameId, String from, String to, String text) {
            this.gameId = gameId;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    public Account account(String email) {
        return accounts.get(email.toLowerCase());
    }

    public Account byNickname(String nickname) {
        for (Account account : accounts.values()) {
            if (account.nickname.equalsIgnoreCase(nickname)) {
                return account;
            }
        }
        return null;
    }

    // A new account; the nickname is made unique from the wanted one.
    public Account addAccount(String email, String nickname, String password) {
        String unique = nickname;
        for (int n = 2; byNickname(unique) != null; n++) {
            unique = nickname + n;
        }
        Account account = new Account(email.toLowerCase(), unique, password);
        accounts.put(account.email, account);
        return account;
    }

    public Game addGame(String black, String white) {
        Game game = new Game(nextGame++, black, white);
        games.put(game.id, game);
        return game;
    }
}
