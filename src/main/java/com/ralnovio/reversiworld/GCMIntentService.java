/*
 * Receives GCM callbacks for registration, unregistration, messages and errors, and passes each
 * push payload to a PushCommandHandler together with the command key it arrived under. Callers
 * start the service through startWakeLockService, which takes a partial wake lock before starting
 * it, and onDestroy releases that lock. The lock and its guard are static, so every start and stop
 * of the service acts on the same wake lock. Registration ids go to GcmRegistrationHelper, and
 * failures in message or unregister handling are caught and printed only when logging is enabled.
 */
package com.ralnovio.reversiworld;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.reversiworld.push.GcmRegistrationHelper;
import com.ralnovio.reversiworld.push.PushCommandHandler;
import com.ralnovio.reversiworld.push.ToastHelper;

/**
 * <p>
 * GCMIntentService is the service that is called when GCM is invoked.
 * </p>
 */
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Each constant is an extra key a push may carry; its value is the payload passed on, and the
	 * key tells the handler which command it is.
	 */
	public static final String INVITATION_COMMAND = "1";
	public static final String GAME_EVENT_COMMAND = "2";
	public static final String ACCEPT_INVITATION_COMMAND = "3";
	public static final String REJECT_INVITATION_COMMAND = "4";
	public static final String GAME_OVER_COMMAND = "5";
	public static final String MESSAGE_COMMAND = "6";
	public static final String GAME_OVER_RESIGN_COMMAND = "7";
	public static final String HURRY_UP_COMMAND = "8";
	public static final String SYSTEM_MESSAGE_COMMAND = "200";

	private static final String LOG_TAG = "GCMIntentService";

	// The sender id this service registers under; the main menu asks GCM for it.
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private final PushCommandHandler pushHandler = new PushCommandHandler();

	/**
	 * Static, so the lock taken in startWakeLockService, which runs without a service instance, is
	 * the same one onDestroy later releases.
	 */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * The class object is the monitor, the same one that static synchronized methods of this class
	 * would use.
	 */
	private static final Object lock = GCMIntentService.class;

	/**
	 * <p>
	 * Initialize sender ID.
	 * </p>
	 */
	public GCMIntentService() {
		super(SENDER_ID);
		if (AppConfig.LOGGING_ENABLED)
			Log.i(LOG_TAG, "GCMIntentService called YOUR_GCM_SENDER_ID");
	}

	public static void startWakeLockService(Context ctx, Intent intent) {
		// Creating the lock lazily under the monitor keeps two concurrent first calls from each
		// building a wake lock and leaving one behind.
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
				// One release in onDestroy frees it however many pushes acquired it.
				wakeLock.setReferenceCounted(false);
			}
		}
		// Taken before the service is started, so the device cannot sleep in the gap before the
		// service runs.
		wakeLock.acquire();

		// Redirects the caller's intent to this service while keeping its action and extras.
		intent.setClassName(ctx, GCMIntentService.class.getName());
		ctx.startService(intent);

	}

	// The service stops once it has handled every delivered intent; the device may sleep again.
	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (lock) {
			// The null check covers a service started some other way, where no lock was ever
			// created; isHeld skips a lock that is no longer held.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * <p>
	 * Called when application is registered to Google GCM
	 * </p>
	 * 
	 * @param context
	 *            Application context
	 * @param registrationId
	 *            Registration ID of the application
	 */
	@Override
	protected void onRegistered(final Context context, String registrationId) {
		if (AppConfig.LOGGING_ENABLED) {
			Log.i(LOG_TAG, "Device registered: regId = " + registrationId);
		}

		handleRegistration(registrationId);
	}

	private void handleRegistration(String registrationId) {
		if (AppConfig.LOGGING_ENABLED)
			System.out.println("handleRegistration");
		
		// A null id registers nothing; a non-null one goes to the helper with the application
		// context rather than the callback's context.
		if (registrationId != null) {
			if (AppConfig.LOGGING_ENABLED)
				System.out.println("registrationId: " + registrationId);
			GcmRegistrationHelper.register(getApplicationContext(), registrationId, true);
		}
		
	}

	/**
	 * <p>
	 * Called when application is unregistered from Google GCM
	 * </p>
	 * 
	 * @param context
	 *            Application context
	 * @param registrationId
	 *            Registration ID of the application
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (AppConfig.LOGGING_ENABLED) {
			Log.i(LOG_TAG, "Device unregistered: " + registrationId);
		}

		// Show user notification
		ToastHelper.show(context, getString(R.string.gcm_unregistered));

		try {
			// If the server still has this device registered, the helper unregisters it there;
			// otherwise only the locally stored registration_id is blanked to an empty string.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				GcmRegistrationHelper.unregister(context);
			} else {
				if (AppConfig.LOGGING_ENABLED) {
					Log.i(LOG_TAG, "Ignoring unregister callback");
				}

				SharedPreferences.Editor myEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				myEditor.putString("registration_id", "");
				myEditor.commit();
			}
		} catch (Exception e) {
			// A failure in either branch is swallowed; the user has already seen the toast.
			if (AppConfig.LOGGING_ENABLED)
				e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Called when a message is actually received
	 * </p>
	 * 
	 * @param context
	 *            Application context
	 * @param intent
	 *            Received intent including any message extras
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		if (AppConfig.LOGGING_ENABLED)
			Log.i(LOG_TAG, "Received message");

		try {

			// Keys are tested in a fixed order (6, 3, 2, 5, 7, 1, 4, 8, 200) and only the first
			// one present is handled, so a push carrying both 6 and 1 reaches the handler only as
			// a message command. A push carrying none of these keys is ignored.
			if (intent.getStringExtra(MESSAGE_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_MESSAGE");
				pushHandler.handle(context, intent.getStringExtra(MESSAGE_COMMAND), MESSAGE_COMMAND);

			} else if (intent.getStringExtra(ACCEPT_INVITATION_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_ACCEPT_INVITATION");
				pushHandler.handle(context, intent.getStringExtra(ACCEPT_INVITATION_COMMAND), ACCEPT_INVITATION_COMMAND);

			} else if (intent.getStringExtra(GAME_EVENT_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_GAME_EVENT");
				pushHandler.handle(context, intent.getStringExtra(GAME_EVENT_COMMAND), GAME_EVENT_COMMAND);

			} else if (intent.getStringExtra(GAME_OVER_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_GAMEOVER");
				pushHandler.handle(context, intent.getStringExtra(GAME_OVER_COMMAND), GAME_OVER_COMMAND);

			} else if (intent.getStringExtra(GAME_OVER_RESIGN_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_GAME_OVER_RESIGN");
				pushHandler.handle(context, intent.getStringExtra(GAME_OVER_RESIGN_COMMAND), GAME_OVER_RESIGN_COMMAND);

			} else if (intent.getStringExtra(INVITATION_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_INVITATION");
				pushHandler.handle(context, intent.getStringExtra(INVITATION_COMMAND), INVITATION_COMMAND);

			} else if (intent.getStringExtra(REJECT_INVITATION_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_REJECT_INVITATION");
				pushHandler.handle(context, intent.getStringExtra(REJECT_INVITATION_COMMAND), REJECT_INVITATION_COMMAND);
			} else if (intent.getStringExtra(HURRY_UP_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_HURRY_UP");
				pushHandler.handle(context, intent.getStringExtra(HURRY_UP_COMMAND), HURRY_UP_COMMAND);
			} else if (intent.getStringExtra(SYSTEM_MESSAGE_COMMAND) != null) {
				if (AppConfig.LOGGING_ENABLED)
					System.out.println("PUSH_COMMAND_SYSTEM_MESSAGE");
				pushHandler.handle(context, intent.getStringExtra(SYSTEM_MESSAGE_COMMAND), SYSTEM_MESSAGE_COMMAND);
			}

		} catch (Exception e) {
			// Handler exceptions stop here and never propagate out of onMessage.
			if (AppConfig.LOGGING_ENABLED)
				e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Called when a message is deleted.
	 * </p>
	 * 
	 * @param context
	 *            Application context
	 * @param total
	 *            Total number of collapsed messages
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		// Only logged; the number of collapsed messages is not used.
		if (AppConfig.LOGGING_ENABLED)
			Log.i(LOG_TAG, "Received deleted messages notification");
	}

	/**
	 * <p>
	 * Called when an error occurs in the push
	 * </p>
	 * 
	 * @param context
	 *            Application context
	 * @param errorId
	 *            Identifier of error
	 */
	@Override
	public void onError(Context context, String errorId) {
		// Logged only, with no toast, unlike onRecoverableError.
		if (AppConfig.LOGGING_ENABLED)
			Log.i(LOG_TAG, "Received error: " + errorId);
	}

	/**
	 * <p>
	 * Called when an recoverable error occurs in the push.
	 * </p>
	 * 
	 * @param context
	 *            Application context
	 * @param errorId
	 *            Identifier of error
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if (AppConfig.LOGGING_ENABLED)
			Log.i(LOG_TAG, "Received recoverable error: " + errorId);

		// Show user notification
		ToastHelper.show(context, getString(R.string.gcm_recoverable_error, errorId));

		// The return value, which GCMBaseIntentService uses to decide whether to retry, comes from
		// the superclass; the toast is the only added action.
		return super.onRecoverableError(context, errorId);
	}
}
