/*
 * Checks the push path end to end: each test broadcasts a GCM intent, lets GCMIntentService handle
 * it, then inspects the posted notifications, their channels and the intents they open.
 * Notifications are looked up with the command as tag and the game id as id, which is 0 for
 * commands without a game. Preferences committed before a push decide whether anything is shown
 * and whether the channel has sound and vibration. Unregistration is checked against both the
 * server's account record and the app's stored registration state.
 */
package com.ralnovio.reversiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest extends AppTestSupport {

    /**
     * Prefix shared by the app's activity class names and its custom actions.
     */
    private static final String ACTION = "com.ralnovio.reversiworld.activity.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    // Broadcasts a GCM intent as the push service would; the receiver starts GCMIntentService
    // with it, which handles it on its own thread.
    private void deliver(Intent gcm) {
        // The package name goes in as a category, which is how GCM addresses a broadcast to one
        // app.
        gcm.addCategory(app.getPackageName());
        app.sendBroadcast(gcm);
        runStartedPushService();
    }

    private void push(String command, String payload) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(command, payload));
    }

    private Intent opened(String command, int gameId) {
        // assertNotNull names the command in its message when no notification was posted.
        Notification notification = shadowOf(notifications).getNotification(command, gameId);
        assertNotNull(command, notification);
        // Reads back the intent the PendingIntent was built from.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Fails unless an activity resolves the intent.
        assertNotNull(intent.toString(), app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
        return intent;
    }

    @Test
    public void eachCommandShowsANotificationThatOpensItsScreen() {
        // Commands without a game post under id 0, open the games list, and show the payload
        // unchanged as their text.
        for (String command : new String[] { GCMIntentService.INVITATION_COMMAND,
                GCMIntentService.REJECT_INVITATION_COMMAND, GCMIntentService.SYSTEM_MESSAGE_COMMAND }) {
            push(command, "News " + command);
            Intent lobby = opened(command, 0);
            assertEquals(ACTION + "GamesActivity", lobby.getComponent().getClassName());
            assertEquals("News " + command, shadowOf(notifications).getNotification(command, 0)
                    .extras.getString(Notification.EXTRA_TEXT));
        }
        for (String command : new String[] { GCMIntentService.GAME_EVENT_COMMAND,
                GCMIntentService.ACCEPT_INVITATION_COMMAND, GCMIntentService.GAME_OVER_COMMAND,
                GCMIntentService.GAME_OVER_RESIGN_COMMAND, GCMIntentService.HURRY_UP_COMMAND }) {
            // Game commands take "gameId|text"; the id picks the notification id and the gameID
            // extra.
            push(command, "7|anna: your turn");
            Intent game = opened(command, 7);
            assertEquals(ACTION + "REVERSIGAME", game.getAction());
            assertEquals(7, game.getIntExtra("gameID", -1));
        }
        // Chat payload fields: game id, sender, recipient id, recipient email, recipient nickname,
        // then the text. The last assertion shows that a '|' inside the text is kept.
        push(GCMIntentService.MESSAGE_COMMAND, "7|bert@example.com|anna@example.com|anna@example.com|anna|Hi | there");
        Intent chat = opened(GCMIntentService.MESSAGE_COMMAND, 7);
        assertEquals(ACTION + "CHAT", chat.getAction());
        assertEquals(7, chat.getIntExtra("gameID", -1));
        assertEquals("bert@example.com", chat.getStringExtra("messageFromID"));
        assertEquals("anna@example.com", chat.getStringExtra("messageToID"));
        assertEquals("anna@example.com", chat.getStringExtra("messageToEmail"));
        assertEquals("anna", chat.getStringExtra("messageToNickname"));
        assertEquals("Hi | there", shadowOf(notifications).getNotification(GCMIntentService.MESSAGE_COMMAND, 7)
                .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushOffShowsNothing() {
        // With push_notification false, handling the push posts nothing at all.
        prefs().edit().putBoolean("push_notification", false).commit();
        push(GCMIntentService.GAME_EVENT_COMMAND, "7|anna: your turn");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void soundAndVibrationFollowThePreferences() {
        push(GCMIntentService.GAME_EVENT_COMMAND, "7|anna: your turn");
        // Sound and vibration are set on the channel, so the test reads the channel named by the
        // notification's channel id.
        NotificationChannel channel = notifications.getNotificationChannel(
                shadowOf(notifications).getNotification(GCMIntentService.GAME_EVENT_COMMAND, 7).getChannelId());
        // With no preferences set, the channel has sound and no vibration.
        assertNotNull(channel.getSound());
        assertFalse(channel.shouldVibrate());

        prefs().edit().putBoolean("push_sound", false).putBoolean("push_vibrate", true).commit();
        // Game 8 keeps this notification apart from the first one.
        push(GCMIntentService.GAME_EVENT_COMMAND, "8|bert: your turn");
        channel = notifications.getNotificationChannel(
                shadowOf(notifications).getNotification(GCMIntentService.GAME_EVENT_COMMAND, 8).getChannelId());
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void unregistrationClearsIt() {
        Store.Account anna = store.addAccount("anna@example.com", "anna", "secret1");
        // The server's account holds the same token that the app stores as registration_id.
        anna.deviceToken = "reg-123";
        storeLogin(anna);
        prefs().edit().putString("registration_id", "reg-123").commit();
        // Marks the device registered on the server, so that unregistering has state to clear.
        GCMRegistrar.setRegisteredOnServer(app, true);
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "reg-123"));
        // The server records "0" as the token once the app's unregister request has arrived.
        waitFor(() -> "0".equals(anna.deviceToken));
        // The stored id is set to an empty string rather than removed.
        assertEquals("", prefs().getString("registration_id", null));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
        assertEquals(string(R.string.gcm_unregistered), ShadowToast.getTextOfLatestToast());
    }
}
