/*
 * Checks READ_PHONE_STATE under id 6, with no hardware or settings condition: the result is the
 * grant alone.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

class PhoneStateCapability extends Capability {

	public PhoneStateCapability() {
		setId(6);
		setMapName(Manifest.permission.READ_PHONE_STATE);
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
		// Requests only when asked, not granted and declared in the manifest. The returned value
		// is the state from before the request.
		if (shouldRequest && result == false && isAvailableInPackageInfo(context)) {
			requestPermission(context);
		}
		return result;
	}

}
