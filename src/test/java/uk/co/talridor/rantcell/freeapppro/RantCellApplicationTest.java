package uk.co.talridor.rantcell.freeapppro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RantCellApplicationTest {

    @Test
    public void startResetsTheUpdateCheck() {
        RantCellApplication app = (RantCellApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertSame(app, RantCellApplication.getAppInstance());
        assertTrue(prefs.getBoolean("CheckForNewUpdate", false));
        assertFalse(prefs.getBoolean("AppUpdateAvailable", true));
        assertFalse(prefs.getBoolean("AppIsPro", true));
    }
}
