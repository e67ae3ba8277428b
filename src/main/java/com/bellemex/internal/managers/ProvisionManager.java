/*
 * Fetches a one-time provisioning response from a fixed HTTPS endpoint and caches what it returns:
 * whether the SDK is enabled, plus a session key and its index. provision builds the query URL
 * from device info, escapes extra characters in its query part, and hands the URL to a background
 * task. That task downloads and parses the JSON and sets provisionState to DONE or FAILED, and on
 * DONE its main-thread callback notifies the registered listeners. The getters read a lazily
 * created map, so they return null until a response has been parsed.
 */
package com.bellemex.internal.managers;

import android.net.Uri;
import android.os.AsyncTask;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSURLEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProvisionManager {

	public enum ProvisionState {
		UNPROVISIONED, IN_PROGRESS, DONE, FAILED
	}

	private static final String BASE_URL = "https://engine.sdk.example/map/provisioning";
	private static final String SDK_ENABLED = "isSDKEnabled";
	private static final String SESSION_KEY_INDEX = "sessionKeyIndex";
	private static final String SESSION_CRYPTO_KEY = "sessionCryptoKey";

	private static final String URL_PARAMETER_APP_ID = "appId";
	private static final String URL_PARAMETER_APP_VERSION = "appVersion";
	private static final String URL_PARAMETER_SDK_VERSION = "sdkVer";
	private static final String URL_PARAMETER_OS_PLATFORM = "platform";

	private static final int MAX_PROVISION_COUNT = 10;
	private static ProvisionManager self;
	private DeviceInfo deviceInfo;
	private HashMap<String, Object> provisionDataContainer;
	private HttpManager httpManager;
	private List<ProvisionCompletionListener> completeListenerList;
	/**
	 * Moves from UNPROVISIONED to IN_PROGRESS on provision, then to DONE or FAILED from the
	 * background task; FAILED allows another attempt, DONE does not.
	 */
	private ProvisionState provisionState = ProvisionState.UNPROVISIONED;
	private int provisionTryCount = 0;

	private ProvisionManager(DeviceInfo deviceInfo) {
		super();
		this.deviceInfo = deviceInfo;
		httpManager = new HttpManager();
		completeListenerList = new ArrayList<ProvisionCompletionListener>();
		provisionState = ProvisionState.UNPROVISIONED;
		provisionTryCount = 0;
	}

	/**
	 * Uri.Builder percent-encodes each of the four appended values, and the result always contains
	 * a '?', which encodeRFC3986ExtraCharaters relies on.
	 */
	private String createProvisionUrl() {
		Uri uri = Uri.parse(BASE_URL);
		uri = uri.buildUpon().appendQueryParameter(URL_PARAMETER_APP_ID, deviceInfo.getDeviceAppId())
				.appendQueryParameter(URL_PARAMETER_APP_VERSION, deviceInfo.getDeviceAppVersion())
				.appendQueryParameter(URL_PARAMETER_OS_PLATFORM, deviceInfo.getDeviceOSPlatfrom())
				.appendQueryParameter(URL_PARAMETER_SDK_VERSION, "4.8.8").build();
		return uri.toString();
	}

	/**
	 * Applies WSURLEncoder only to the text after the first '?', leaving scheme, host and path as
	 * they are; the input must contain a '?', or reading chunk 1 throws.
	 */
	private String encodeRFC3986ExtraCharaters(String urlString) {
		String[] urlChunks = urlString.split("[?]");
		String encodedParams = WSURLEncoder.encodeRFC3986ExtraCharacters(urlChunks[1]);
		urlString = urlChunks[0] + "?" + encodedParams;
		return urlString;
	}

	/**
	 * org.json optString yields an empty string for a missing key, so an absent field is stored as
	 * "" and isSdkEnabled then reads false; invalid JSON throws before any store and leaves the
	 * state FAILED.
	 */
	private void parseJson(String jsonResponse) {
		try {
			JSONObject object = new JSONObject(jsonResponse);
			String isEnabled = object.optString("sdkEnabled");
			if (isEnabled != null) {
				storeKey(SDK_ENABLED, isEnabled);
			}
			object = object.optJSONObject("sessionInfo");
			if (object != null) {
				isEnabled = object.optString("key");
				if (isEnabled != null) {
					storeKey(SESSION_CRYPTO_KEY, isEnabled);
				}
				isEnabled = object.optString("keyIndex");
				if (isEnabled != null) {
					storeKey(SESSION_KEY_INDEX, isEnabled);
				}
			}
			provisionState = ProvisionState.DONE;
		} catch (Exception exception) {
			provisionState = ProvisionState.FAILED;
		}
	}

	/*
	 * Called when provisioning completes successfully. Notifies the listeners
	 * registered using addProvisionCompleteListener, iterating over a copy of
	 * the listener list.
	 */
	private void provisionCompleted() {
		List<ProvisionCompletionListener> sharedList = new ArrayList<ProvisionCompletionListener>();
		sharedList.addAll(completeListenerList);

		Iterator<ProvisionCompletionListener> listIterator = sharedList.iterator();
		while (listIterator.hasNext()) {
			listIterator.next().onProvisionComplete();
			listIterator.remove();
		}
	}

	/*
	 * This method is used to make sure that only single copy of the object exists.
	 * Since provisioning helps validate the host application to be able to use the
	 * SDK it makes no sense to go over the provisioning process multiple times.
	 */
	public static ProvisionManager sharedInstance(DeviceInfo deviceInfo) {
		// deviceInfo is used only on the first call; later calls return the existing instance and
		// ignore the argument.
		if (self == null) {
			self = new ProvisionManager(deviceInfo);
		}
		return self;
	}

	private void storeKey(String key, Object value) {
		if (provisionDataContainer == null)
			provisionDataContainer = new HashMap<String, Object>();
		provisionDataContainer.put(key, value);
	}

	public synchronized void addProvisionCompleteListener(ProvisionCompletionListener listener) {
		if (completeListenerList != null) {
			completeListenerList.add(listener);
		}
	}

	public ProvisionState getProvisionState() {
		return provisionState;
	}

	public String getSessionCryptoKey() {
		return (String) readKey(SESSION_CRYPTO_KEY);
	}

	public String getSessionKeyIndex() {
		return (String) readKey(SESSION_KEY_INDEX);
	}

	/**
	 * Returns true once the count reaches MAX_PROVISION_COUNT and resets it to zero in the same
	 * call; e.g. after ten started attempts the first check is true and an immediate second check
	 * is false.
	 */
	public boolean isMaxProvisionerTryReached() {
		if (provisionTryCount >= MAX_PROVISION_COUNT) {
			provisionTryCount = 0;
			return true;
		}
		return false;
	}

	public boolean isProvisioned() {
		return provisionState == ProvisionState.DONE;
	}

	public boolean isSdkEnabled() {
		Object value = readKey(SDK_ENABLED);
		// Boolean.valueOf ignores case, so "true" or "TRUE" gives true, while "1", "" or "yes"
		// give false.
		return value != null && Boolean.valueOf(value.toString());
	}

	/**
	 * Does nothing while a request is in progress or after success; each started attempt adds one
	 * to provisionTryCount.
	 */
	public void provision() {
		if (provisionState == ProvisionState.UNPROVISIONED || provisionState == ProvisionState.FAILED) {
			provisionState = ProvisionState.IN_PROGRESS;
			ProvisionSDKTask sdkTask = new ProvisionSDKTask();
			sdkTask.execute(encodeRFC3986ExtraCharaters(createProvisionUrl()));
			provisionTryCount++;
		}
	}

	public Object readKey(String key) {
		Object value = null;
		if (provisionDataContainer != null) {
			value = provisionDataContainer.get(key);
		}
		return value;
	}

	public synchronized void removeProvisionCompleteListener(ProvisionCompletionListener listener) {
		if (completeListenerList != null && !completeListenerList.isEmpty()) {
			completeListenerList.remove(listener);
		}
	}

	private class ProvisionSDKTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Runs on a background thread; a null body or any thrown exception marks the
				// attempt FAILED so that provision may start another.
				byte[] provisionData = httpManager.getResponseFromHttpRequest(params[0], null);
				if (provisionData != null) {
					parseJson(IOUtils.convertByteArraytoString(provisionData));
				} else {
					provisionState = ProvisionState.FAILED;
				}
			} catch (Exception exception) {
				provisionState = ProvisionState.FAILED;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground; listeners hear only of success, so
			// they are not told about a failed attempt.
			if (provisionState == ProvisionState.DONE) {
				provisionCompleted();
			}
		}
	}
}
