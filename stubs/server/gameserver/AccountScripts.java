// The game-server stand-in's account, configuration and version scripts (see GameServer).
package gameserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import com.ralnovio.reversiworld.api.PayloadCodec;

class AccountScripts {

    static void register(GameServer server) {
        Store store = server.store();
        server.register("AndroidFrontEndServerIP.php", r -> server.address());
        server.register("AndroidRequiredAppVersion.php", r -> "android|" + store.latestVersion);
        server.register("GameConfiguration.php", r -> configuration(store, store.account(r.email())));
        server.register("LoginWithEmailCheckBlock.php", r -> login(r, r.authenticated(store)));
        server.register("LoginWithNicknameCheckBlock.php", r -> {
            Store.Account account = store.byNickname(r.get("nickname"));
            return login(r, account != null && account.password.equals(r.get("password")) ? account : null);
        });
        server.register("RegUser.php", r -> {
            if (store.account(r.email()) == null && r.get("password").length() > 0 && r.email().contains("@")
                    && !r.email().endsWith(Store.ADMIN_DOMAIN)) {
                return store.addAccount(r.email(), r.email().substring(0, r.email().indexOf('@')), r.get("password")).loginReply();
            }
            return login(r, r.authenticated(store));
        });
        server.register("RegGuestUser.php", r -> registerGuest(store, r));
        server.register("RequestPasswordReset.php", r -> {
            Store.Account account = store.account(r.email());
            if (account == null) {
                return "2";
            }
            account.resetCode = String.format("%06d", new Random().nextInt(1000000));
            return "1";
        });
        server.register("PasswordReset.php", r -> {
            Store.Account account = store.account(r.email());
            if (account == null || account.resetCode == null || !account.resetCode.equals(r.get("code"))
                    || r.get("newPassword").length() == 0) {
                return "0";
            }
            account.password = r.get("newPassword");
            account.resetCode = null;
            return "1";
        });
        server.register("GetAccountPicture.php", r -> picture(store, r));
    }

    // One "key=value" line a setting, booleans as 1 or 0.
    static String configuration(Store store, Store.Account account) {
        StringBuilder config = new StringBuilder();
        config.append("banned_version_list=").append(String.join("|", store.bannedVersions)).append('\n');
        config.append("account_verification_min=15\nconfig_refresh_min=60\n");
        // One banner slot and one takeover slot, naming the providers the app has adapters for.
        config.append("android_banner_providers_1=bellemex_p:facebook\nandroid_ad_formats_1=bellemex_t:facebook_i\n");
        if (account != null) {
            config.append("blocked=").append(flag(account.blocked)).append('\n');
            config.append("chat=").append(flag(account.chatEnabled)).append('\n');
            String[] purchases = { "android_removedelay", "android_pairstats", "android_hundredgames", "android_premium" };
            for (int i = 0; i < purchases.length; i++) {
                config.append(purchases[i]).append('=').append(flag(account.purchases[i])).append('\n');
            }
            for (String field : SettingsScripts.PROFILE_FIELDS) {
                if (account.profile.containsKey(field)) {
                    config.append(field).append('=').append(account.profile.get(field)).append('\n');
                }
            }
        }
        return config.toString();
    }

    static String flag(boolean value) {
        return value ? "1" : "0";
    }

    // "email|nickname" for a known, unblocked account with its password; "3" when blocked; else "0".
    private static String login(GameServer.Request r, Store.Account account) {
        if (account == null) {
            return "0";
        }
        if (account.blocked) {
            return "3";
        }
        if (r.get("deviceName").length() > 0) {
            account.deviceName = r.get("deviceName");
            account.osVersion = r.get("osVersion");
            account.appVersion = r.get("appVersion");
            account.country = r.get("countryCode");
        }
        return account.loginReply();
    }

    // "3" for a blocked device, "4" past the device's guest limit, else the new guest's login.
    private static String registerGuest(Store store, GameServer.Request r) {
        String device = r.get("deviceName");
        if (store.blockedDevices.contains(device)) {
            return "3";
        }
        int count = store.guestCounts.getOrDefault(device, 0);
        if (count >= store.guestsPerDevice) {
            return "4";
        }
        store.guestCounts.put(device, count + 1);
        int n = store.nextGuest++;
        Store.Account account = store.addAccount("guest" + n + Store.GUEST_DOMAIN, "Guest" + n, r.get("password"));
        account.guest = true;
        account.country = r.get("countryCode");
        account.deviceToken = r.get("deviceToken");
        account.deviceName = device;
        return account.loginReply();
    }

    // A plain square in a colour of the account's own, as a PNG; nothing for an unknown account.
    private static Object picture(Store store, GameServer.Request r) {
        Store.Account account;
        try {
            // The email comes encoded by the app's PayloadCodec when p1 gives its two pad lengths.
            account = store.account(r.get("p1").length() == 2 ? PayloadCodec.decodeString(r.get("email"),
                    r.get("p1").charAt(0) - '0', r.get("p1").charAt(1) - '0') : r.get("email"));
        } catch (RuntimeException e) {
            account = null;
        }
        if (account == null) {
            return new byte[0];
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(0x404040 | (account.email.hashCode() & 0xBFBFBF));
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return new byte[0];
        }
        return png.toByteArray();
    }
}
