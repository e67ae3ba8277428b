/*
 * Checks once, at construction, whether the host package holds each group of Android permissions,
 * and keeps one Boolean per category in an EnumMap. Each private enum lists one group, and its
 * constant names become permission strings, so a constant's spelling must match the platform
 * permission name. isAllRequiredPermissionsGranted combines only the ESSENTIAL, GPS and WIFI
 * results, and the map is not refreshed after later grants or revocations.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.EnumMap;

public class WSPermissionManager {

	public enum PermissionCategory {
		ESSENTIAL, STORAGE, GPS, CALENDAR, WIFI, NVA
	}

	private enum CalendarPermission {
		WRITE_CALENDAR, READ_CALENDAR
	}

	private enum EssentialPermission {
		INTERNET, READ_PHONE_STATE
	}

	private enum GPSPermission {
		ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION
	}

	private enum NVAPermission {
		RECORD_AUDIO
	}
	private enum StoragePermission {
		WRITE_EXTERNAL_STORAGE
	}
	private enum WIFIPermission {
		ACCESS_WIFI_STATE
	}
	private EnumMap<PermissionCategory, Boolean> permissionMap;
	private Context permissionContext;

	public WSPermissionManager(Context permissionContext) {
		super();
		permissionMap = new EnumMap<PermissionCategory, Boolean>(PermissionCategory.class);
		this.permissionContext = permissionContext;
		initializePermissionManager();
	}

	/**
	 * Builds "android.permission." plus each constant name, e.g. GPSPermission yields
	 * ACCESS_NETWORK_STATE and ACCESS_FINE_LOCATION; the group is true only if every one is
	 * granted, and && stops querying after the first denial.
	 */
	private <T extends Enum<T>> Boolean checkPermission(Class<T> category) {
		boolean status = true;
		for (Object enumType : category.getEnumConstants()) {
			String permission = "android.permission." + enumType.toString();
			status = status && permissionContext.getPackageManager().checkPermission(permission,
					permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		}
		return status;
	}

	private void initializePermissionManager() {
		for (PermissionCategory currentCategory : PermissionCategory.values()) {
			processPermissionCategory(currentCategory);
		}
	}

	private void processPermissionCategory(PermissionCategory currentCategory) {
		switch (currentCategory) {
		case ESSENTIAL:
			permissionMap.put(PermissionCategory.ESSENTIAL, checkPermission(EssentialPermission.class));
			break;
		case STORAGE:
			permissionMap.put(PermissionCategory.STORAGE, checkPermission(StoragePermission.class));
			break;
		case GPS:
			permissionMap.put(PermissionCategory.GPS, checkPermission(GPSPermission.class));
			break;
		case CALENDAR:
			permissionMap.put(PermissionCategory.CALENDAR, checkPermission(CalendarPermission.class));
			break;
		case WIFI:
			permissionMap.put(PermissionCategory.WIFI, checkPermission(WIFIPermission.class));
			break;
		case NVA:
			permissionMap.put(PermissionCategory.NVA, checkPermission(NVAPermission.class));
			break;
		}
	}

	public boolean isAllRequiredPermissionsGranted() {
		// Unboxing cannot meet null here because the constructor stores a value for every
		// category; STORAGE, CALENDAR and NVA do not affect the result.
		return permissionMap.get(PermissionCategory.ESSENTIAL) && permissionMap.get(PermissionCategory.GPS) && permissionMap.get(PermissionCategory.WIFI);
	}
}
