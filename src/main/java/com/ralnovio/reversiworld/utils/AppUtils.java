/*
 * Static helpers shared across screens: screen-size checks, version comparison, account checks by
 * email domain, a daily resign limit, random strings, scoreboard screenshots, toasts, dialogs and
 * view teardown. Most public methods are aliases that forward to one real method, such as
 * showMessageDialog or releaseView, so a change there reaches every alias. canResign and
 * recordResign share the LAST_RESIGNED_DATE and NUMBER_OF_RESIGNS preferences and go together:
 * check before a resign, record after it.
 */
package com.ralnovio.reversiworld.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.PayloadCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Locale;

import app.util.NetworkState;

public class AppUtils {

    /**
     * Receives the choice made in showConfirmDialog: onComplete for the positive button, onCancel
     * for the negative one.
     */
    public interface DialogCallback {
        void onCancel();
        void onComplete();
    }

    // Guest accounts get an email in this domain from the server; admin accounts are the maker's.
    public static final String GUEST_EMAIL_DOMAIN = "@guest.reversiworld";
    public static final String ADMIN_EMAIL_DOMAIN = "@ralnovio.com";

    /**
     * Both limits are inclusive: 6 and 20 characters pass, 5 and 21 fail.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 20;
    /**
     * Resigns allowed per date as given by DateUtils.currentDateString; the count starts over when
     * that date changes.
     */
    private static final int RESIGNS_PER_DAY = 3;
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    // Screens

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    private static int screenSize(Context context) {
        // screenLayout packs several values, and the mask keeps only the size bits, so the
        // comparisons below see SMALL, NORMAL, LARGE or XLARGE alone.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isXLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLargeScreen(Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isExtraLarge(Activity activity) {
        return isXLargeScreen(activity);
    }

    public static boolean isLarge(Activity activity) {
        return isLargeScreen(activity);
    }

    public static boolean isLargeTablet(Context context) {
        return isXLargeScreen(context);
    }

    public static boolean isTablet(Context context) {
        return isXLargeScreen(context) || isLargeScreen(context);
    }

    public static boolean useMediumRectAd(Context context) {
        return isTablet(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkState.getInstance(context).isConnected();
    }

    // Compares dotted version names part by part, so "2.10" is above "2.9" and "2.5.1" above
    // "2.5"; a missing part counts as 0 and a part that is not a number compares as text.
    public static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression. The result is negative when
        // a is the lower version, positive when it is higher, and 0 when the two are equal.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Example: "2.10" against "2.9" compares 10 with 9 as ints and returns a positive
            // value; "2.5" against "2.5.1" pads the third part to "0" and returns a negative one.
            // The nine-digit limit keeps parseInt within int range. Longer parts, or parts with
            // letters, use String.compareTo, which goes character by character, so "10a" sorts
            // below "9a".
            int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}")
                    ? Integer.compare(Integer.parseInt(p), Integer.parseInt(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // Accounts

    public static boolean isValidEmail(String email) {
        // The whole string must match Android's email pattern, not just a part of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH && password.length() <= MAX_PASSWORD_LENGTH;
    }

    public static boolean isGuest(String email) {
        return email != null && email.toLowerCase().endsWith(GUEST_EMAIL_DOMAIN);
    }

    public static boolean isGuestEmail(String email) {
        return isGuest(email);
    }

    public static boolean isUnlimitedAccount(String email) {
        return email != null && email.toLowerCase().endsWith(ADMIN_EMAIL_DOMAIN);
    }

    /**
     * Fast polling goes to the same admin-domain accounts as isUnlimitedAccount.
     */
    public static boolean isFastPolling(String email) {
        return isUnlimitedAccount(email);
    }

    public static boolean canResign(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored date other than today, or no stored date yet, means no resigns are counted for
        // today, whatever count is stored.
        if (!DateUtils.currentDateString().equals(prefs.getString(Preferences.LAST_RESIGNED_DATE, ""))) {
            return true;
        }
        // Example: with the limit of 3, stored counts 0, 1 and 2 allow a resign, and 3 refuses it.
        return prefs.getInt(Preferences.NUMBER_OF_RESIGNS, 0) < RESIGNS_PER_DAY;
    }

    public static void recordResign(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String today = DateUtils.currentDateString();
        // A count from an earlier date is dropped, so the first resign of a new day stores 1
        // rather than adding to the old total. commit writes both values before returning.
        int count = today.equals(prefs.getString(Preferences.LAST_RESIGNED_DATE, "")) ? prefs.getInt(Preferences.NUMBER_OF_RESIGNS, 0) : 0;
        prefs.edit().putString(Preferences.LAST_RESIGNED_DATE, today).putInt(Preferences.NUMBER_OF_RESIGNS, count + 1).commit();
    }

    public static String generateRandomString(int length) {
        // Each character is drawn on its own and uniformly from the 62 letters and digits; a
        // length of 0 gives an empty string, and a negative length throws from the StringBuilder
        // capacity.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static String getDefaultLocale() {
        // Only the country part of the default locale, such as "US" for en_US, not a full locale
        // tag.
        return Locale.getDefault().getCountry();
    }

    public static String getCountryName(String countryCode) {
        // A null code is mapped to no country, because the Locale constructor would otherwise
        // throw on null.
        return new Locale("", countryCode == null ? "" : countryCode).getDisplayCountry();
    }

    // A file-name-safe key for an account's cached image.
    public static String toCacheKey(String key) {
        // The key is lowercased first, so differently capitalised forms of one account share a
        // cache key.
        return PayloadCodec.md5Hex(key.toLowerCase());
    }

    public static boolean saveScreenshot(Context context, View view, int gameId) {
        // A view not yet laid out has zero size, and createBitmap throws on a zero width or
        // height, so the method returns false first.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // getExternalFilesDir returns null when shared storage is unavailable; the app's internal
        // files folder is then used.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // One file per game: saving the same game again overwrites its scoreboard_<id>.png. PNG is
        // lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "scoreboard_" + gameId + ".png"))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            if (AppConstants.LOGGING_ENABLED) {
                e.printStackTrace();
            }
            return false;
        } finally {
            // Runs on success and on failure alike; the bitmap is only written to the file, so its
            // pixels can be freed at once.
            bitmap.recycle();
        }
    }

    // Messages

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showInfo(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showDebugMessage(Context context, String message) {
        if (AppConstants.LOGGING_ENABLED) {
            showToast(context, message);
        }
    }

    public static void showMessageDialog(Activity activity, String title, String message) {
        // Skips a finishing activity, whose window may already be gone, so the message is dropped
        // silently.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showMessageDialog(Activity activity, String message) {
        showMessageDialog(activity, null, message);
    }

    public static void showAlert(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }

    public static void showAlert(Activity activity, String message) {
        showMessageDialog(activity, null, message);
    }

    public static void showMessage(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }

    public static void showTitledMessageDialog(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }

    public static void showError(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }

    public static void showErrorDialog(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }

    public static void showAlertDialog(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message);
    }

    public static void showAlertMessage(Activity activity, String message) {
        showMessageDialog(activity, activity.getString(R.string.reversi_world), message);
    }

    public static void showUpdateDialog(Activity activity, String message) {
        showAlertMessage(activity, message);
    }

    public static void showUpdateNotice(Activity activity, String message) {
        showAlertMessage(activity, message);
    }

    public static void showConnectionError(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.communication_error), activity.getString(R.string.no_internet_connection));
    }

    public static void showConfirmDialog(Activity activity, String message, String positiveLabel, String negativeLabel, final DialogCallback callback) {
        // With setCancelable(false), back or an outside touch can't close the dialog, so it closes
        // only through a button and the callback always learns which one. The callback is used
        // only on a click.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onComplete();
                    }
                })
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }

    // View teardown: drops drawables and children so that bitmaps can be freed.

    public static void releaseView(View view) {
        // A null view is accepted, so a findViewById result can be passed in directly.
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback cuts the drawable's link back to this view, so a drawable kept
            // elsewhere no longer holds the view.
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are released depth-first, before their parent removes them.
                releaseView(group.getChildAt(i));
            }
            // AdapterView throws on removeAllViews, so its children are released but stay
            // attached.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    public static void clearViews(View view) {
        releaseView(view);
    }

    public static void cleanUpViews(View view) {
        releaseView(view);
    }

    public static void cleanupView(View view) {
        releaseView(view);
    }

    public static void recycleViews(View view) {
        releaseView(view);
    }

    public static void unbindDrawables(View view) {
        releaseView(view);
    }
}
