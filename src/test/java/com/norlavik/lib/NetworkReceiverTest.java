/*
 * These tests read the NetworkReceiver singleton while driving it through the two paths it listens
 * on. Wi-Fi changes reach it as system broadcasts. Mobile changes reach it through the phone state
 * listener it registered with TelephonyManager: signal() sets a strength on the shadow, and data()
 * calls that listener directly.
 */
package com.norlavik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;

public class NetworkReceiverTest extends GameHost {

    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        idle();
    }

    private static void signal(ShadowTelephonyManager phone, CellSignalStrength cell) {
        // A SignalStrength holding a single cell strength; idling delivers it to the registered
        // listener on the main looper.
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(cell)).build());
        idle();
    }

    private static void data(ShadowTelephonyManager phone, int state) {
        // Calls the listener the receiver registered with the telephony shadow, with the state the
        // test wants.
        phone.getListener().onDataConnectionStateChanged(state, TelephonyManager.NETWORK_TYPE_LTE);
    }

    @Test
    public void wifiStateAndLevelComeFromItsBroadcasts() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // The shadow reports half of full signal, and the test expects level 2 from this at the
        // RSSI broadcast.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        NetworkReceiver receiver = NetworkReceiver.Instance();

        // ENABLING counts as connected and only DISABLING does not; ENABLED comes last so the loop
        // ends connected.
        for (int state : new int[]{WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_ENABLED}) {
            shadowOf(wifi).setWifiState(state);
            broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
            assertEquals(state != WifiManager.WIFI_STATE_DISABLING, receiver.isWifiConnected());
        }
        broadcast(WifiManager.RSSI_CHANGED_ACTION);
        assertEquals(2, receiver.getSignalStrength());
    }

    @Test
    public void mobileStateAndLevelComeFromThePhoneStateListener() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        NetworkReceiver receiver = NetworkReceiver.Instance();

        data(phone, TelephonyManager.DATA_DISCONNECTED);
        signal(phone, new CellSignalStrengthGsm(-93, 0, 0));
        assertFalse(receiver.isGsmConnected());
        // While data is disconnected, the level reads 0 whatever signal was set.
        assertEquals(0, receiver.getSignalStrength());

        data(phone, TelephonyManager.DATA_CONNECTED);
        assertTrue(receiver.isGsmConnected());
        // The signal set while disconnected is kept, and it shows as soon as data connects.
        assertEquals(4, receiver.getSignalStrength());
        signal(phone, new CellSignalStrengthCdma(-105, -1, -1, -1, -1));
        assertEquals(2, receiver.getSignalStrength());
        signal(phone, new CellSignalStrengthGsm(CellInfo.UNAVAILABLE, 0, 0));
        // The test expects 5 for a GSM strength marked unavailable.
        assertEquals(5, receiver.getSignalStrength());
    }
}
