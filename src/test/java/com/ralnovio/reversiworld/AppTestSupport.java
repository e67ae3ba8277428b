/*
 * Base for Robolectric tests that run the app against a local GameServer. Before each test a new
 * server is started, tests seed its Store directly, and process-wide singletons are reset so state
 * from one test does not carry into the next. The preference helpers write the app's default
 * shared preferences. waitFor drives the main looper until a condition holds, and the activity,
 * dialog and service helpers all build on it, so they fail after about ten seconds instead of
 * hanging.
 */
package com.ralnovio.reversiworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralnovio.reversiworld.api.ProfileImageLoader;
import com.ralnovio.reversiworld.utils.BitmapCache;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import gameserver.Store;

/**
 * Starts the game-server stand-in for each test and waits for the app's requests to come back.
 */
public abstract class AppTestSupport {

    /**
     * Replaced in startServer before every test; store is that server's data, seeded directly by
     * tests.
     */
    protected GameServer server;
    protected Store store;

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start();
        store = server.store();
        // The image loader keeps the last front-end address for the process, as the app does.
        ProfileImageLoader.getInstance().setServerAddress(null);
        // The cache outlives a single test, so images from an earlier test are dropped here.
        BitmapCache.getInstance().clearCache();
    }

    @After
    public void stopServer() {
        // Paired with startServer, so each test owns exactly one running server.
        server.stop();
    }

    protected static SharedPreferences prefs() {
        // The application's default preferences, so values committed here are the ones the app
        // reads.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Runs the main looper until the condition holds: replies arrive from background threads.
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline. Each pass idles the looper and tests the condition before it checks
        // the time, so a condition met on the last pass still succeeds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A short pause gives background threads time to post before the next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Runs GCMIntentService as the system starts it for a GCM broadcast, until it stops itself.
    protected static void runStartedPushService() {
        // A one-element array lets the lambda hand back the intent it pulled, since a lambda
        // cannot assign a local variable.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // Fails if the broadcast started any other service first.
        assertEquals(GCMIntentService.class.getName(), started[0].getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started[0]).create()
                .startCommand(0, 1).get();
        // Returns only once the service has called stopSelf, which marks its handling as done.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    // The next activity the given one started, waiting for it.
    protected static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    // The message of the newest shown AlertDialog that has one, waiting for it.
    protected static String waitForDialogMessage() {
        String[] message = new String[1];
        waitFor(() -> (message[0] = latestDialogMessage()) != null);
        return message[0];
    }

    protected static String latestDialogMessage() {
        // Looks only at the most recent dialog. If that one is dismissed or is not an AlertDialog,
        // the result is null even when an older dialog is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            return message == null ? null : message.toString();
        }
        return null;
    }

    // How many shown AlertDialogs carry this message.
    protected static int dialogsWithMessage(String message) {
        int count = 0;
        // Unlike latestDialogMessage, this does not check isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null
                    && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                count++;
            }
        }
        return count;
    }

    protected static String string(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    // Calls a private method of the app, to begin a test behind a check that stays in force.
    protected static Object call(Object target, String method) throws Exception {
        // Only parameterless methods declared on the target's own runtime class are found; an
        // inherited method throws NoSuchMethodException.
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    protected static void assertResolves(Intent intent) {
        // With MATCH_DEFAULT_ONLY, an implicit intent has to match a filter that carries the
        // default category.
        assertTrue(intent.toString(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null);
    }

    // Points the app's front-end requests at a loopback port where nothing listens.
    protected static void unreachableServer() throws IOException {
        // Port 0 gets a free loopback port, and the socket closes at the end of the block, so the
        // address is saved after nothing listens there any more.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            // Saved as host:port under fe_server_ip. commit writes synchronously, so the app sees
            // the value at once.
            prefs().edit().putString("fe_server_ip",
                    socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort()).commit();
        }
    }

    protected static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Logs an account in as the app stores it.
    protected static void storeLogin(Store.Account account) {
        // Sets user_eula_accepted along with the email, nickname and password.
        prefs().edit().putString("email", account.email).putString("nickname", account.nickname)
                .putString("password", account.password).putBoolean("user_eula_accepted", true).commit();
    }
}
