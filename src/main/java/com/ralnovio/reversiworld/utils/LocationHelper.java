/*
 * One shared instance keeps the location and application context that startLocating finds, and
 * getCountryCode2 reads them later, so startLocating must run first. The search looks once at the
 * last known fix of each enabled provider and asks for no updates. Without location permission,
 * nothing is searched and no location is kept.
 */
package com.ralnovio.reversiworld.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the device's country from its last known location. Without a location getCountryCode2
 * throws IOException, and the callers fall back to the default locale.
 */
public class LocationHelper {

    private static LocationHelper instance;

    private Location location;
    private Context context;

    /**
     * Synchronized, so two threads can't each create an instance.
     */
    public static synchronized LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public void startLocating(Activity activity, int minTimeMillis) throws IOException {
        // Cleared first, so a later call that finds no fix makes getCountryCode2 throw rather than
        // reuse an old location.
        location = null;
        // The application context is kept instead of the activity, so the shared instance does not
        // hold a closed screen.
        context = activity.getApplicationContext();
        if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the newest fix across providers by its timestamp: a GPS fix from ten
                // minutes ago loses to a network fix from one minute ago.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
    }

    // The two-letter country of the last location found, or "XX" when it can't be told.
    public String getCountryCode2() throws IOException {
        if (location == null) {
            throw new IOException("no location");
        }
        // The device has no geocoder service to ask, so the country can't be looked up.
        if (!Geocoder.isPresent()) {
            return "XX";
        }
        // Blocks until the lookup finishes, and may itself throw IOException to the caller.
        List<Address> addresses = new Geocoder(context, Locale.getDefault())
                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        return addresses == null || addresses.isEmpty() ? "XX" : addresses.get(0).getCountryCode();
    }
}
