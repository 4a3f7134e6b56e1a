package uk.co.talridor.rantcell.freeapppro.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.talridor.rantcell.freeapppro.common.Device;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    private final Map<String, List<Object>> calls = new LinkedHashMap<>();

    private static CellInfo lte(int ci, int pci, int tac, int earfcn, int rsrp, int rsrq, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("15").setCi(ci).setPci(pci).setTac(tac).setEarfcn(earfcn).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(rsrq).setRssnr(12).setCqi(9).build())
                .build();
    }

    @Test
    public void listenersHearOnlyTheValuesThatChangeWithTheCellAndItsSignal() throws Exception {
        Device.boot();
        Application app = Device.app();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setNetworkOperator("23415");
        tm.setNetworkOperatorName("Vodafone UK");
        tm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>emptyList()).build());
        tm.setAllCellInfo(Arrays.asList(lte(65793, 101, 3001, 1300, -95, -10, true), lte(70000, 220, 3001, 1300, -110, -15, false)));

        NetworkMonitor monitor = NetworkMonitor.getInstance(app);
        NetworkMonitor.NetworkStateListener listener = recorder();
        monitor.addListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        // the first read after registering hands over every value
        assertEquals(Arrays.asList("234", "15"), calls.get("onNetworkProviderChanged"));
        assertEquals(Arrays.asList("Vodafone UK"), calls.get("onNetworkProviderNameChanged"));
        assertEquals(Arrays.asList("LTE"), calls.get("onNetworkGenerationTypeChanged"));
        assertEquals(Arrays.asList("65793"), calls.get("onCidChanged"));
        assertEquals(Arrays.asList("3001"), calls.get("onLacChanged"));
        assertEquals(Arrays.asList("101"), calls.get("onltePCIChanged"));
        assertEquals(Arrays.asList("-95"), calls.get("onlteRSRPChanged"));
        assertEquals(Arrays.asList("12"), calls.get("onlteSNRChanged"));
        assertEquals("1300", monitor.getCurrentArfcn());
        assertEquals(1, monitor.getNeighbourDetailedObject().length());

        // handover to another LTE cell of the same operator, heard through the cell-info callback
        calls.clear();
        tm.setAllCellInfo(Collections.singletonList(lte(65794, 102, 3001, 1300, -101, -12, true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("65794"), calls.get("onCidChanged"));
        assertEquals(Arrays.asList("102"), calls.get("onltePCIChanged"));
        assertEquals(Arrays.asList("-101"), calls.get("onlteRSRPChanged"));
        assertEquals(Arrays.asList("-12"), calls.get("onlteRSRQChanged"));
        assertFalse(calls.containsKey("onNetworkProviderChanged"));
        assertFalse(calls.containsKey("onLacChanged"));
        assertFalse(calls.containsKey("onlteSNRChanged"));

        // fall back to 3G: the UTRAN cell id splits into RNC (upper bits) and cell id (low 16 bits)
        calls.clear();
        tm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        tm.setAllCellInfo(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("234").setMnc("15").setLac(410).setCid(12 * 65536 + 4321).setPsc(77).setUarfcn(10788).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-88).build())
                .build()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.is3G());
        assertEquals(Arrays.asList("HSPA+"), calls.get("onNetworkGenerationTypeChanged"));
        assertEquals(Arrays.asList("4321"), calls.get("onCidChanged"));
        assertEquals(Arrays.asList("12"), calls.get("onRncChanged"));
        assertEquals(Arrays.asList("NS"), calls.get("onlteRSRPChanged"));
        assertEquals("10788", monitor.getUarfcn());

        // a call is passed on by name with its number
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "07700900123");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("RINGING", "07700900123"), calls.get("onCallStateChanged"));

        // after the last listener leaves, nothing more is passed on
        monitor.removeListener(listener);
        calls.clear();
        tm.setAllCellInfo(Collections.singletonList(lte(65795, 103, 3002, 1300, -90, -9, true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void listenersHearTheCellBeforeAnySignalStrengthIsReported() throws Exception {
        Device.boot();
        Application app = Device.app();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setNetworkOperator("23415");
        tm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        tm.setAllCellInfo(Collections.singletonList(lte(65793, 101, 3001, 1300, -95, -10, true)));

        NetworkMonitor monitor = NetworkMonitor.getInstance(app);
        NetworkMonitor.NetworkStateListener listener = recorder();
        monitor.addListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        // the modem has not reported a signal strength yet: the cell is still passed on
        assertEquals(Arrays.asList("LTE"), calls.get("onNetworkGenerationTypeChanged"));
        assertEquals(Arrays.asList("65793"), calls.get("onCidChanged"));
        monitor.removeListener(listener);
    }

    /** A listener that records the last arguments of each callback in {@link #calls}. */
    private NetworkMonitor.NetworkStateListener recorder() {
        return (NetworkMonitor.NetworkStateListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{NetworkMonitor.NetworkStateListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                    calls.put(method.getName(), Arrays.asList(args));
                    return null;
                });
    }
}
