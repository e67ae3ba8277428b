/*
 * Checks the microphone permission and hardware. RECORD_AUDIO maps to id 4, isAvailable tests the
 * device for FEATURE_MICROPHONE, and a true result needs both the grant and the hardware.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

class RecordAudioCapability extends Capability implements HardwareDependent {

	public RecordAudioCapability() {
		setId(4);
		setMapName(Manifest.permission.RECORD_AUDIO);
	}

	@Override
	public boolean isAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context context, boolean shouldRequest) {
		boolean result = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			// API 22 and below check through the package manager, later levels through
			// ContextCompat.
			result = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} else {
			result = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
		}
		// Requests only if asked, not granted and declared in the manifest.
		if (shouldRequest && !result && isAvailableInPackageInfo(context)) {
			requestPermission(context);
		}
		// A granted permission on a device with no microphone gives false.
		return result && isAvailable(context);
	}

}
