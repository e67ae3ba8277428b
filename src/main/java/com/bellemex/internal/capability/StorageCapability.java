/*
 * Checks WRITE_EXTERNAL_STORAGE under id 5 and also needs mounted external storage. isAvailable
 * reads the current state of external storage, and isExtraConditionsSatisfied combines that with
 * the grant.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public class StorageCapability extends Capability implements HardwareDependent {

	public StorageCapability() {
		setId(5);
		setMapName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public boolean isAvailable(Context context) {
		String state = Environment.getExternalStorageState();
		// Storage mounted read-only still counts as available, so a granted permission passes on a
		// read-only volume.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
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
		// The storage state is read only after the grant holds; granted but unmounted gives false.
		return result && isAvailable(context);
	}

}
