/*
 * Checks camera permission and hardware together. Id 9 maps to CAMERA, and isAvailable asks the
 * package manager whether the device has any camera. isExtraConditionsSatisfied needs both the
 * grant and the hardware before it reports true.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class CameraCapability extends Capability implements HardwareDependent {
	
	public CameraCapability() {
		setId(9);
		setMapName(Manifest.permission.CAMERA);
	}

	@Override
	public boolean isAvailable(Context context) {	
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context context, boolean shouldRequest) {
		boolean result = false;
		// API 22 and below check through PackageManager, later levels through ContextCompat, both
		// for getMapName().
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			result = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} else {
			result = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
		}
		// Requests only if asked, not granted and declared in the manifest.
		if (shouldRequest && !result && isAvailableInPackageInfo(context)) {
			requestPermission(context);
		}
		// A grant alone is not enough: with the permission granted but no FEATURE_CAMERA_ANY on
		// the device, the result is false.
		return result && isAvailable(context);
	}
}
