package uk.co.talridor.rantcell.freeapppro.common.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;

/**
 * Location listener of the passive background logger: each fix becomes the application's current
 * position (and indoor/outdoor guess), which the log rows read through ParamHandler.
 */
public class MyPassiveLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        // 0/0 is what a provider without a fix reports, so it is not taken as a position
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
            CallTestApplication.getAppInstance().setLocation(location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), location.getSpeed());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
