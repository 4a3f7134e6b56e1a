package uk.co.talridor.rantcell.freeapppro.common;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Widevine DRM, as far as the app reads it: the device's unique id (AppDetails.getUniqueID, from which
 * the device id and the FTP upload file prefix come). Robolectric has no DRM, so its native call would answer null.
 */
@Implements(MediaDrm.class)
public class WidevineDrm {

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        byte[] id = new byte[32];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) (i * 37 + 11);
        }
        return MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(name) ? id : null;
    }
}
