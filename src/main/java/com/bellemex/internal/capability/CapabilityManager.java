/*
 * Runs permission checks for a fixed set of optional capabilities and coordinates requests with
 * registered AdSpace instances. Each static check builds a new Capability and may request it; fine
 * location also needs the publisher's GPS flag. When a request starts, the attached callback marks
 * it pending, tells the caller's result block and pauses the live registered AdSpaces.
 * onRequestPermissionsResult clears the flag, resumes them and forwards the result. All state is
 * static, so every caller shares one pending flag and one result block.
 */
package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.bellemex.AdSpace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CapabilityManager implements PermissionResultListener {

	public enum MandatoryCapability {
		ACCESS_NETWORK_STATE, INTERNET
	}
	
	/**
	 * Listed in the same order as the capabilities in mCapabilities.
	 */
	public enum OptionalCapability {
		READ_PHONE_STATE,
		WRITE_CALENDAR,
		WRITE_EXTERNAL_STORAGE,
		ACCESS_FINE_LOCATION,
		ACCESS_COARSE_LOCATION,
		ACCESS_WIFI_STATE,
		RECORD_AUDIO,
		CAMERA
	}

	/**
	 * Set when a request callback fires and cleared by onRequestPermissionsResult. While it is
	 * true, the request-taking checks do not request and configureCapability attaches no callback.
	 */
	private static boolean isPermissionRequested = false;

	/**
	 * Holds the block from the latest request-taking check; each call replaces it, so only the
	 * most recent caller gets results.
	 */
	private static PermissionResultCallBlock resultCallBlock;
	/**
	 * Written only by setGPSEnabledByPublisher. It defaults to false, which makes every
	 * fine-location check report false.
	 */
	private static boolean isGPSEnabledByPublisher;

	/**
	 * Created on first registration. Weak references let an AdSpace be collected while still
	 * listed, and cleared entries are skipped.
	 */
	private static List<WeakReference<AdSpace>> registeredWeakAdSpaceReference;

	public CapabilityManager() {
		// Passes this instance to AdSpace.setRequestListener.
		AdSpace.setRequestListener(this);
	}

	/**
	 * Attaches a callback that marks the request pending, tells resultCallBlock and pauses the ad
	 * spaces. Nothing is attached while a request is already pending.
	 */
	private static void configureCapability(Capability capability) {
		if (!isPermissionRequested) {
			capability.setPermissionRequestCallback(new PermissionRequestCallback() {
				@Override
				public void onRequestPermission(boolean isRequested) {
					isPermissionRequested = isRequested;
					if (resultCallBlock != null) {
						resultCallBlock.onPermissionRequested();
					}
					pauseAdSpace();
				}
			});
		}
	}

	/**
	 * One instance per optional capability; getDisabledDeviceCapabilities walks them in this
	 * order, so ids appear in its output in this order.
	 */
	private static ArrayList<Capability> mCapabilities = new ArrayList<Capability>();

	static {
		mCapabilities.add(new PhoneStateCapability());
		mCapabilities.add(new CalendarCapability());
		mCapabilities.add(new StorageCapability());
		mCapabilities.add(new FineLocationCapability());
		mCapabilities.add(new CoarseLocationCapability());
		mCapabilities.add(new WifiCapability());
		mCapabilities.add(new RecordAudioCapability());
		mCapabilities.add(new CameraCapability());
	}

	/**
	 * Returns the ids of failing capabilities, joined with commas. For example, if only calendar
	 * (3) and camera (9) fail, the result is "3,9"; it is empty when all pass.
	 */
	public static String getDisabledDeviceCapabilities(Context context) {
		StringBuilder disabledCapsList = new StringBuilder();
		for (Capability capability : mCapabilities) {
			// This check never requests; on API 23 and up it only tests the manifest declaration.
			boolean isGranted = capability.isPermitted(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// A permission that still needs a rationale counts as disabled
				try {
					isGranted &= !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, capability.getMapName());
				} catch (ClassCastException exception) {
					// A context that is not an Activity lands here, so from API 23 every
					// capability counts as disabled.
					isGranted = false;
				}
			}
			// Fine location also needs the publisher's GPS flag.
			if (capability instanceof FineLocationCapability) {
				isGranted = isGPSEnabledByPublisher && isGranted;
			}
			if (!isGranted) {
				disabledCapsList.append(disabledCapsList.length() == 0 ? "" : ",").append(capability.getId());
			}
		}
		return disabledCapsList.toString();
	}
	
	/**
	 * Never requests; both network-state and internet capabilities must pass.
	 */
	public static boolean hasMandatoryCapabilities(Context context) {
		Capability accessNetworkState = new NetworkCapability();
		Capability internet = new InternetCapability();
		return accessNetworkState.isPermitted(context, false) && internet.isPermitted(context, false);
	}
	
	public static boolean isCalendarCapabilityPermitted(Context context) {
		Capability calendar = new CalendarCapability();
		return calendar.isPermitted(context);
	}
	
	/**
	 * Pattern shared by the request-taking checks: store the block, drop shouldRequest while a
	 * request is pending, attach the request callback, then check. The return value is the state
	 * before any request.
	 */
	public static boolean isCalendarCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability calendar = new CalendarCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(calendar);
		return calendar.isPermitted(context, shouldRequest);
	}

	public static boolean isCameraCapabilityPermitted(Context context) {
		Capability camera = new CameraCapability();
		return camera.isPermitted(context);
	}

	public static boolean isCameraCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability camera = new CameraCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(camera);
		return camera.isPermitted(context, shouldRequest);
	}

	public static boolean isCoarseLocationCapabilityPermitted(Context context) {
		Capability coarseLocation = new CoarseLocationCapability();
		return coarseLocation.isPermitted(context);
	}

	public static boolean isCoarseLocationCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability coarseLocation = new CoarseLocationCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(coarseLocation);
		return coarseLocation.isPermitted(context, shouldRequest);
	}

	public static boolean isFineLocationCapabilityPermitted(Context context) {
		Capability fineLocation = new FineLocationCapability();
		// Even with the permission, fine location reports false unless the publisher enabled GPS.
		return fineLocation.isPermitted(context) && isGPSEnabledByPublisher;
	}
	
	public static boolean isFineLocationCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability fineLocation = new FineLocationCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(fineLocation);
		// The GPS flag is applied after the check, so a request can still start when the flag is
		// off.
		return fineLocation.isPermitted(context, shouldRequest) && isGPSEnabledByPublisher;
	}
	
	public static boolean isPhoneStateCapabilityPermitted(Context context) {
		Capability readPhoneState = new PhoneStateCapability();
		return readPhoneState.isPermitted(context);
	}
	
	public static boolean isPhoneStateCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability readPhoneState = new PhoneStateCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(readPhoneState);

		return readPhoneState.isPermitted(context, shouldRequest);
	}

	public static boolean isRecordAudioCapabilityPermitted(Context context) {
		Capability recordAudio = new RecordAudioCapability();
		return recordAudio.isPermitted(context);
	}
	
	public static boolean isRecordAudioCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability recordAudio = new RecordAudioCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(recordAudio);
		return recordAudio.isPermitted(context, shouldRequest);
	}

	public static boolean isStorageCapabilityPermitted(Context context) {
		Capability writeExternalStorage = new StorageCapability();
		return writeExternalStorage.isPermitted(context);
	}

	public static boolean isStorageCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		resultCallBlock = callBlock;
		Capability writeExternalStorage = new StorageCapability();
		shouldRequest &= !isPermissionRequested;
		configureCapability(writeExternalStorage);
		return writeExternalStorage.isPermitted(context, shouldRequest);
	}
	
	public static boolean isWifiCapabilityPermitted(Context context) {
		Capability wifi = new WifiCapability();
		return wifi.isPermitted(context);
	}
	
	/**
	 * The caller's block is neither stored nor used, no request callback is attached, and the
	 * pending flag does not limit shouldRequest.
	 */
	public static boolean isWifiCapabilityPermitted(Context context, PermissionResultCallBlock callBlock, boolean shouldRequest) {
		Capability wifi = new WifiCapability();
		return wifi.isPermitted(context, shouldRequest);
	}

	/**
	 * Pauses each registered AdSpace that is still reachable and not already paused.
	 */
	private static void pauseAdSpace() {
		if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
			for (WeakReference<AdSpace> weakReferenceToAdSpace : registeredWeakAdSpaceReference) {
				AdSpace adSpace = weakReferenceToAdSpace.get();
				if (adSpace != null) {
					if (!adSpace.isPaused()) {
						adSpace.pause();
					}
				}
			}
		}
	}

	/**
	 * The same AdSpace can be added more than once; each call adds a new reference.
	 */
	public static void registerAdSpace(AdSpace adSpace) {
		if (registeredWeakAdSpaceReference == null) {
			registeredWeakAdSpaceReference = new ArrayList<WeakReference<AdSpace>>();
		}
		WeakReference<AdSpace> weakReferenceToAdSpace = new WeakReference<AdSpace>(adSpace);
		registeredWeakAdSpaceReference.add(weakReferenceToAdSpace);
	}

	/**
	 * Resumes each reachable registered AdSpace that is currently paused.
	 */
	private static void resumeAdSpace() {
		if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
			for (WeakReference<AdSpace> weakReferenceToAdSpace : registeredWeakAdSpaceReference) {
				AdSpace adSpace = weakReferenceToAdSpace.get();
				if (adSpace != null) {
					if (adSpace.isPaused()) {
						adSpace.resume();
					}
				}
			}
		}
	}

	/**
	 * Matches by identity. If the AdSpace was registered more than once, one call removes only the
	 * last matching reference. Cleared references stay in the list.
	 */
	public static void unregisterAdSpace(AdSpace adSpace) {
		WeakReference<AdSpace> weakReferenceToRemove = null;
		if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
			for (WeakReference<AdSpace> weakReferenceToAdSpace : registeredWeakAdSpaceReference) {
				AdSpace internalAdSpace = weakReferenceToAdSpace.get();
				if (internalAdSpace != null) {
					if (internalAdSpace == adSpace) {
						weakReferenceToRemove = weakReferenceToAdSpace;
					}
				}
			}
			if (weakReferenceToRemove != null) {
				registeredWeakAdSpaceReference.remove(weakReferenceToRemove);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] results) {
		// The flag is cleared first so the next check may request again, and ad spaces resume
		// before the caller's block runs.
		isPermissionRequested = false;
		resumeAdSpace();
		if (resultCallBlock != null) {
			resultCallBlock.perform(requestCode, permission, results);
		}
	}
	
	/**
	 * An instance method that writes static state, so every caller sees the change.
	 */
	public void setGPSEnabledByPublisher(boolean gpsEnabledByPublisher) {
		isGPSEnabledByPublisher = gpsEnabledByPublisher;
	}
}
