/*
 * Checks the calendar-write permission: the constructor fixes id 3 and WRITE_CALENDAR as the
 * permission string. isExtraConditionsSatisfied reports the grant and can start a request through
 * the base class.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class CalendarCapability extends Capability {

	public CalendarCapability() {
		setId(3);
		setMapName(Manifest.permission.WRITE_CALENDAR);
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context context, boolean shouldRequest) {
		boolean result = false;
		// On API 22 and below the package manager is asked directly for this package. Newer levels
		// use ContextCompat.checkSelfPermission.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			result = context.getPackageManager().checkPermission(Manifest.permission.WRITE_CALENDAR, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} else {
			result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
		}
		// A request starts only when asked for, when the permission is not granted and when it is
		// declared in the manifest. The returned value is still the state from before the request.
		if (shouldRequest && !result && isAvailableInPackageInfo(context)) {
			requestPermission(context);
		}
		return result;
	}
}
