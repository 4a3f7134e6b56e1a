package uk.co.talridor.rantcell.freeapppro.common.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

/**
 * The device position when it is made: the newest last known fix of the enabled providers (GPS,
 * network, passive). With no fix or no location permission getLocation is null and the
 * coordinates are 0, which the callers take as "no fix".
 */
public class LocationTracker {

    private Location mLocation;

    public LocationTracker(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (mLocation == null || location.getTime() > mLocation.getTime()))
                mLocation = location;
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    public double getLatitude() {
        return mLocation != null ? mLocation.getLatitude() : 0;
    }

    public double getLongitude() {
        return mLocation != null ? mLocation.getLongitude() : 0;
    }

    public double getAltitude() {
        return mLocation != null ? mLocation.getAltitude() : 0;
    }

    public float getSpeed() {
        return mLocation != null ? mLocation.getSpeed() : 0;
    }
}
