// The game-server stand-in's ranking scripts (see GameServer): Get{World,Country,Friend}[Month]Rankings
// (most won games) and Get{World,Country,Friend}[Month]WinRatio (won / played), computed from the
// finished games in the Store, of the current (UTC) month or all time. The world holds every account,
// a country the accounts with that countryCode, the friends the asking account (email) and its friends.
// The reply holds one player a line, best first, at most rowLimit lines, and is empty when none
// qualifies:
//   top lists   "email|nickname|countryCode|won"          players with a won game; most wins first
//   win ratios  "email|nickname|countryCode|won|played"   players with a finished game; highest ratio
//                                                         first, then more played games
// Ties go by nickname.
package gameserver;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RankingScripts {

    static void register(GameServer server) {
        Store store = server.store();
        for (String scope : new String[] { "World", "Country", "Friend" }) {
            for (String period : new String[] { "", "Month" }) {
                boolean month = period.length() > 0;
                server.register("Get" + scope + period + "Rankings.php", r -> rankings(store, r, scope, month, false));
                server.register("Get" + scope + period + "WinRatio.php", r -> rankings(store, r, scope, month, true));
            }
        }
    }

    private static String rankings(Store store, GameServer.Request r, String scope, boolean month, boolean ratio) {
        Set<String> players = players(store, r, scope);
        // email -> { won, played }
        Map<String, int[]> counts = new LinkedHashMap<>();
        YearMonth now = YearMonth.now(ZoneOffset.UTC);
        for (Store.Game game : store.games.values()) {
            if (game.status != Store.Game.FINISHED
                    || month && !YearMonth.from(Instant.ofEpochMilli(game.finished).atZone(ZoneOffset.UTC)).equals(now)) {
                continue;
            }
            for (String player : new String[] { game.black, game.white }) {
                if (players.contains(player)) {
                    int[] count = counts.computeIfAbsent(player, p -> new int[2]);
                    count[1]++;
                    if (player.equals(game.winner)) {
                        count[0]++;
                    }
                }
            }
        }
        List<String> ranked = new ArrayList<>(counts.keySet());
        if (!ratio) {
            ranked.removeIf(p -> counts.get(p)[0] == 0);
        }
        Comparator<String> order = ratio
                ? Comparator.<String>comparingDouble(p -> -(double) counts.get(p)[0] / counts.get(p)[1])
                        .thenComparing(p -> -counts.get(p)[1])
                : Comparator.comparing(p -> -counts.get(p)[0]);
        ranked.sort(order.thenComparing(p -> store.account(p).nickname.toLowerCase()));
        int limit = Integer.parseInt(r.get("rowLimit"));
        StringBuilder reply = new StringBuilder();
        for (String email : ranked.subList(0, Math.min(limit, ranked.size()))) {
            Store.Account account = store.account(email);
            int[] count = counts.get(email);
            reply.append(email).append('|').append(account.nickname).append('|').append(account.country)
                    .append('|').append(count[0]);
            if (ratio) {
                reply.append('|').append(count[1]);
            }
            reply.append('\n');
        }
        return reply.toString();
    }

    private static Set<String> players(Store store, GameServer.Request r, String scope) {
        Set<String> players = new LinkedHashSet<>();
        for (Store.Account account : store.accounts.values()) {
            if (scope.equals("World") || scope.equals("Country") && account.country.equalsIgnoreCase(r.get("countryCode"))) {
                players.add(account.email);
            }
        }
        if (scope.equals("Friend")) {
            Store.Account account = store.account(r.email());
            if (account != null) {
                players.add(account.email);
                players.addAll(account.friends);
            }
        }
        return players;
    }
}
