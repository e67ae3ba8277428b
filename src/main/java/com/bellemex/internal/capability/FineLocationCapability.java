/*
 * Fine-location check needing the ACCESS_FINE_LOCATION grant (id 2), GPS hardware, and the GPS
 * provider switched on. The hardware and provider checks, isAvailable and isEnabled, run only
 * after the grant passes; CapabilityManager adds the publisher's GPS flag on top.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

class FineLocationCapability extends Capability implements HardwareDependent, SettingsDependent {

	public FineLocationCapability() {
		setId(2);
		setMapName(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Override
	public boolean isAvailable(Context context) {
		// FEATURE_LOCATION_GPS tells whether the device has a GPS receiver.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	@Override
	public boolean isEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// isProviderEnabled reports whether the GPS provider is switched on right now.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context context, boolean shouldRequest) {
		boolean result = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			// API 22 and below use the package manager; later levels use ContextCompat.
			result = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} else {
			result = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
		}
		// A request starts only if asked, not granted and declared in the manifest.
		if (shouldRequest && !result && isAvailableInPackageInfo(context)) {
			requestPermission(context);
		}
		// A grant with GPS hardware present but the GPS provider off still gives false.
		return result && isAvailable(context) && isEnabled(context);
	}
}
