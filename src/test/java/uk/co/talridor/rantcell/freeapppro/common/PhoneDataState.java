package uk.co.talridor.rantcell.freeapppro.common;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's telephony registry: a listener that registers for the data connection state is told the current one
 * at once, as on a phone (Robolectric's tells it nothing), and its radio hands out a new, changeable list of the
 * current cells on each call (Robolectric's hands out the one list it was given). Named in robolectric.properties, so it is the phone of
 * every test and of the start.
 */
@Implements(TelephonyManager.class)
public class PhoneDataState extends ShadowTelephonyManager {

    @Override
    protected void initListener(PhoneStateListener listener, int flags) {
        super.initListener(listener, flags);
        if ((flags & PhoneStateListener.LISTEN_DATA_CONNECTION_STATE) != 0) {
            listener.onDataConnectionStateChanged(getDataState());
        }
    }

    @Implementation
    @Override
    protected List<CellInfo> getAllCellInfo() {
        List<CellInfo> cells = super.getAllCellInfo();
        return cells == null ? null : new ArrayList<>(cells);
    }
}
