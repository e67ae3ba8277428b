package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

/**
 * Delivers coarse, low-power location fixes to one WSLocationListener, filtering updates against a
 * baseline fix.
 */
public final class WSLocationManager {

	public static final String TAG = "WSLocationManager";
	/**
	 * Updates come at most every 10 minutes (600000 ms) and only after moving 1000 m.
	 */
	private static final long LOCATION_MIN_UPDATE_TIME = 1000 * 60 * 10;
	private static final long LOCATION_MIN_UPDATE_DISTANCE = 1000;
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Static, so it is shared by all instances and cleanUp() on any instance clears it. It is set
	 * only from the last-known fix, so each update is compared with that fix, not with the
	 * previous update.
	 */
	private static Location currentBestLocation;
	private LocationManager locationManager;
	private Criteria criteria;
	private Context locationContext;
	private WSLocationListener wsLocationListener;
	
	public WSLocationManager(Context locationContext) {
		super();
		this.locationContext = locationContext;
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
	}

	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	private WSLocationListener locationUpdateListener = new WSLocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (wsLocationListener != null && location != null) {
				if (isBetterLocation(location, currentBestLocation)) {
					wsLocationListener.onLocationChanged(location);
				}
			}
		}
	};

	public void cancelLocationUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationUpdateListener);
		}
	}

	public void cleanUp() {
		cancelLocationUpdates();
		setLocationListener(null);
		locationManager = null;
		currentBestLocation = null;
		locationContext = null;
	}

	protected boolean isBetterLocation(Location newLocation, Location currentBest) {
		if (currentBest == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentBest.getTime();
		// Example: a fix 180000 ms newer than the baseline exceeds 120000 and wins regardless of
		// accuracy.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBest.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBest.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	public void requestLocationUpdate() {
		locationManager = (LocationManager) locationContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Location lastKnownLocation = null;
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			String provider = null;
			// The GPS last fix is preferred, then the network one, then the best enabled provider
			// matching the coarse, low-power criteria.
			if (isGPSEnabled) {
				try {
					lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					provider = LocationManager.GPS_PROVIDER;
				} catch (Exception ex) {
					// Ignored; falls back to the network or best provider
				}
			}
			if (lastKnownLocation == null && isNetworkEnabled) {
				try {
					lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					provider = LocationManager.NETWORK_PROVIDER;
				} catch (Exception ex) {
					// Ignored; falls back to the best provider
				}
			}
			if (provider == null) {
				provider = locationManager.getBestProvider(criteria, true);
			}
			if (provider != null) {
				// Drops the earlier registration so only the chosen provider delivers updates.
				cancelLocationUpdates();
				locationManager.requestLocationUpdates(provider, LOCATION_MIN_UPDATE_TIME,
						LOCATION_MIN_UPDATE_DISTANCE, locationUpdateListener);
			}
			// The last-known fix skips isBetterLocation and becomes the baseline, but only when a
			// listener is set.
			if (lastKnownLocation != null && wsLocationListener != null) {
				wsLocationListener.onLocationChanged(lastKnownLocation);
				currentBestLocation = lastKnownLocation;
			}
		}
	}

	public void setLocationListener(WSLocationListener wsLocationListener) {
		this.wsLocationListener = wsLocationListener;
	}
}
