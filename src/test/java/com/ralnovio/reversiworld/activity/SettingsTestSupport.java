/*
 * Reaches each settings screen the way taps do. It builds the main menu, clicks its fifth item and
 * builds SettingsActivity from the intent that click started, then clicks rows and builds each
 * next screen from its started intent. clickRow asserts that every intent resolves through the
 * manifest to the expected class, so a wrong mapping fails at the click that caused it. The dialog
 * helpers press a button on the newest AlertDialog and drain the main looper before the caller
 * asserts.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.reversiworld.AppTestSupport;
import com.ralnovio.reversiworld.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings jobs start at the main menu's settings entry with a stored login and go on by clicking rows.
 */
public abstract class SettingsTestSupport extends AppTestSupport {

    /**
     * Actions are this prefix plus a suffix, as in ACTION + "USER_STATS".
     */
    protected static final String ACTION = "com.ralnovio.reversiworld.activity.";

    // What the main menu's settings entry starts.
    protected static Intent settingsEntry() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ((LinearLayout) menu.findViewById(R.id.menuItems)).getChildAt(4).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    protected static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class, settingsEntry()).setup().get();
    }

    // Clicks a row of a list and returns the screen it started, set up.
    protected static <T extends Activity> T clickRow(Activity from, LinearLayout list, int row, Class<T> screen) {
        list.getChildAt(row).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), from.getPackageManager()
                .resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The screen is built from the started intent itself, so it gets the action and extras the
        // click put there.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * In the settings list, row 0 opens the account settings and row 3 opens the Preferences
     * screen, as the tests use them.
     */
    protected static <T extends Activity> T openFromSettings(int row, Class<T> screen) {
        SettingsActivity settings = openSettings();
        return clickRow(settings, settings.findViewById(R.id.settingsList), row, screen);
    }

    // Settings → Account → row of the account settings.
    protected static <T extends Activity> T openFromAccountSettings(int row, Class<T> screen) {
        AccountSettingsActivity account = openFromSettings(0, AccountSettingsActivity.class);
        return clickRow(account, account.findViewById(R.id.settingsList), row, screen);
    }

    protected static String rowTitle(LinearLayout list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    protected static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Dialog buttons deliver their clicks through the main looper, so idling it runs the
        // listener before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void confirm() {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }
}
