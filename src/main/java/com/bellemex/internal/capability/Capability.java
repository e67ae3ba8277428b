/*
 * Base type for one Android permission. Each subclass sets an id and a permission string (mapName)
 * in its constructor and implements isExtraConditionsSatisfied. isPermitted(context) is the check
 * that never requests, while isPermitted(context, shouldRequest) hands off to the subclass.
 * requestPermission asks the system for the permission, with the id as request code, and tells an
 * optional callback first.
 */
package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.List;

abstract class Capability {
	
	private String mapName;
	private int id;
	private PermissionRequestCallback permissionRequestCallback;

	/**
	 * Implementations check the grant plus any device conditions, and may call requestPermission
	 * when shouldRequest is true.
	 */
	public abstract boolean isExtraConditionsSatisfied(Context context, boolean shouldRequest);

	public int getId() {
		return id;
	}

	public String getMapName() {
		return mapName;
	}

	protected boolean isAvailableInPackageInfo(Context context) {
		boolean result = false;
		try {
			// GET_PERMISSIONS fills requestedPermissions with the permissions the manifest
			// declares. If the package name is not found, the result is false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
			result = permissions.contains(getMapName());
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}
	
	public boolean isPermitted(Context context) {
		boolean result = false;
		// Up to API 22 the grant is combined with the subclass's own conditions, with no request.
		// From API 23 only the manifest declaration is checked.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			result = (context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED) &&
					isExtraConditionsSatisfied(context, false);
		} else {
			result = isAvailableInPackageInfo(context);
		}
		return result;
	}
	
	public boolean isPermitted(Context context, boolean shouldRequest) {
		return isExtraConditionsSatisfied(context, shouldRequest);
	}

	public void requestPermission(Context context) {
		// Runtime requests exist only from API 23, and the cast here needs the context to be an
		// Activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Activity activity = (Activity) context;
			// Only ask when no rationale has to be shown first
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, getMapName())) {
				if (permissionRequestCallback != null) {
					// The callback hears of the request before the system is asked to show its
					// dialog.
					permissionRequestCallback.onRequestPermission(true);
				}
				
				// The id doubles as the request code, so the result can be matched to its
				// capability.
				ActivityCompat.requestPermissions(activity, new String[]{getMapName()}, getId());
			}
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public void setPermissionRequestCallback(PermissionRequestCallback permissionRequestCallback) {
		this.permissionRequestCallback = permissionRequestCallback;
	}
}
