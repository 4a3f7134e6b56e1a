package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.talridor.rantcell.freeapppro.common.CallTestApplication;

@RunWith(RobolectricTestRunner.class)
public class PassiveLocationTest {

    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(String provider, double lat, double lon, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(12f);
        location.setSpeed(1f);
        location.setTime(time);
        return location;
    }

    @Test
    public void aFixFromAnyProviderBecomesTheAppPositionThroughThePassiveListener() {
        // registered as MasterThreadService.onCreate registers it
        lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, new MyPassiveLocationListener(), Looper.getMainLooper());

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5007, -0.1246, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        CallTestApplication application = CallTestApplication.getAppInstance();
        assertEquals(51.5007, application.getLatitude(), 1e-9);
        assertEquals(-0.1246, application.getLongitude(), 1e-9);
        assertEquals(12.0, application.getAccuracy(), 1e-9);

        // a provider without a fix reports 0/0, which must not replace the position
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 0, 0, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51.5007, application.getLatitude(), 1e-9);
    }

    @Test
    public void theTrackerTakesTheNewestKnownFixOfTheProviders() {
        LocationTracker none = new LocationTracker(app);
        assertNull(none.getLocation());
        assertEquals(0.0, none.getLatitude(), 0);

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5, -0.12, 5000));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 9000));
        LocationTracker tracker = new LocationTracker(app);
        assertEquals(48.85, tracker.getLatitude(), 1e-9);
        assertEquals(2.35, tracker.getLongitude(), 1e-9);
    }
}
