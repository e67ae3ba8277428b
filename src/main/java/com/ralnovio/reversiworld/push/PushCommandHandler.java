/*
 * Turns one push command and its payload into a system notification. It reads the user's push
 * preferences, parses the payload by command into a game id, a text and an intent for the screen
 * to open, and wraps that intent in a PendingIntent. It then posts the notification on a channel
 * that matches the chosen sound and vibration. The game id serves as both the PendingIntent
 * request code and the notification id, so a newer notification of one command for one game
 * replaces the older one.
 */
package com.ralnovio.reversiworld.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ralnovio.reversiworld.GCMIntentService;
import com.ralnovio.reversiworld.R;

/**
 * Shows a push message as a notification that opens its screen. The payload's fields are split
 * on "|", the text last (it may hold "|" itself):
 * <ul>
 * <li>invitation, rejected invitation, system message: "text", opens the lobby;</li>
 * <li>game event, accepted invitation, game over, resign, hurry up: "gameID|text", opens the game;</li>
 * <li>message: "gameID|messageFromID|messageToID|messageToEmail|messageToNickname|text", opens
 * the chat with the CHAT extras as the receiver's game passes them (From is the receiver, To the
 * sender).</li>
 * </ul>
 * Nothing is shown with the push_notification preference off; push_sound and push_vibrate choose
 * the alert. A notification is tagged with its command, its id is the game id (0 for the lobby).
 */
public class PushCommandHandler {

    /**
     * Prefix of the intent actions and of the lobby activity's class name, so that class must sit
     * in the package this string names.
     */
    private static final String ACTION = "com.ralnovio.reversiworld.activity.";

    public void handle(Context context, String payload, String command) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("push_notification", true)) {
            return;
        }
        int gameId = 0;
        String text;
        Intent open;
        if (command.equals(GCMIntentService.MESSAGE_COMMAND)) {
            // The limit of 6 keeps the rest of the payload in fields[5]. The payload must have all
            // six fields and a numeric game id, or the indexing or parseInt throws and nothing is
            // shown. Example: "7|a|b|c|d|hi|there" gives game 7 and text "hi|there".
            String[] fields = payload.split("\\|", 6);
            gameId = Integer.parseInt(fields[0]);
            open = new Intent(ACTION + "CHAT");
            open.putExtra("gameID", gameId);
            open.putExtra("messageFromID", fields[1]);
            open.putExtra("messageToID", fields[2]);
            open.putExtra("messageToEmail", fields[3]);
            open.putExtra("messageToNickname", fields[4]);
            text = fields[5];
        } else if (command.equals(GCMIntentService.GAME_EVENT_COMMAND)
                || command.equals(GCMIntentService.ACCEPT_INVITATION_COMMAND)
                || command.equals(GCMIntentService.GAME_OVER_COMMAND)
                || command.equals(GCMIntentService.GAME_OVER_RESIGN_COMMAND)
                || command.equals(GCMIntentService.HURRY_UP_COMMAND)) {
            // Example: "12|Your move" gives game 12 and text "Your move"; a payload with no "|"
            // leaves one entry, and fields[1] throws.
            String[] fields = payload.split("\\|", 2);
            gameId = Integer.parseInt(fields[0]);
            open = new Intent(ACTION + "REVERSIGAME");
            open.putExtra("gameID", gameId);
            text = fields[1];
        } else {
            open = new Intent();
            open.setClassName(context, ACTION + "GamesActivity");
            text = payload;
        }
        // Limits the implicit CHAT and REVERSIGAME actions to this app's own activities.
        open.setPackage(context.getPackageName());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intents that differ only in extras count as one PendingIntent, so two chats of one game
        // share one and FLAG_UPDATE_CURRENT gives it the newer extras; different games stay apart
        // by request code, and a chat and a game screen by action.
        PendingIntent contentIntent = PendingIntent.getActivity(context, gameId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean sound = prefs.getBoolean("push_sound", true);
        boolean vibrate = prefs.getBoolean("push_vibrate", false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's alert can't change once made: one channel for each sound and vibrate pair.
            String channelId = "push" + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) {
                // Clearing the sound makes the channel silent; left alone, the channel uses the
                // default notification sound.
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            // Before channels, the choice goes on each notification: sound on and vibrate off
            // gives DEFAULT_SOUND alone, and both off gives 0, meaning no alert.
            builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        }
        builder.setSmallIcon(R.drawable.notification_one)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Tag plus id choose what is replaced: a second HURRY_UP push for game 7 updates the
        // first, while a GAME_OVER for game 7 shows beside it.
        manager.notify(command, gameId, builder.build());
    }
}
