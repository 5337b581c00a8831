/*
 * Drives the probe screens reached from the navigation drawer: choosing a scanned probe, the
 * location warning, live status, sensor calibration, the 24-position factory calibration, Wi-Fi
 * mode and credentials, and shutdown. Most tests sign in, start MainActivity, wait for isConnected
 * and open a drawer item. They then wait for the expected fragment on top, act on its views, and
 * poll either the views or the fields the probe records.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.fragments.CalibrationScreen;
import com.evlalor.o_pitdev.fragments.FactoryCalibrationFragment;
import com.evlalor.o_pitdev.fragments.PairedDevicesFragmentBLE;
import com.evlalor.o_pitdev.fragments.ProbeStatus;
import com.evlalor.o_pitdev.fragments.WifiUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import standin.probe.StandInProbe;

@RunWith(RobolectricTestRunner.class)
public class ProbeScreensTest extends Harness {

    /**
     * Signs in, starts the activity and blocks until the link is up, so each drawer screen tested
     * below has a live probe.
     */
    private void connected(String email, String password) throws Exception {
        signedIn(email, password);
        start();
        Waits.until(() -> main.isConnected);
    }

    @Test
    public void aScannedProbeIsChosenAndConnected() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        vault().edit().putString("bt_mac", "00:00:00:00:00:00").apply();
        start();
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Network location is switched on here; with it off, the same screen shows
        // cl_location_warning instead, as the next test checks.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        drawer(R.id.nav_gallery);
        Waits.until(() -> top() instanceof PairedDevicesFragmentBLE);
        RecyclerView probes = view(R.id.rv_paired);
        Waits.until(() -> rows(probes) == 1);
        // Each row shows the device name with its signal strength in dB, and shows the address in
        // a separate view.
        assertEquals("OPD-0041 (-58 dB)", ((TextView) row(probes, 0).findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(StandInProbe.ADDRESS, ((TextView) row(probes, 0).findViewById(R.id.tv_device_address)).getText().toString());
        row(probes, 0).performClick();
        // Clicking a row saves its address under bt_mac; leaving the screen with back then lets
        // the connection come up.
        assertEquals(StandInProbe.ADDRESS, vault().getString("bt_mac", null));
        main.onBackPressed();
        Waits.until(() -> main.isConnected);
    }

    @Test
    public void withLocationOffTheWarningShows() throws Exception {
        connected("ana.silva@minetools.example", "surveys2026");
        LocationManager location = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        drawer(R.id.nav_gallery);
        Waits.until(() -> top() instanceof PairedDevicesFragmentBLE);
        assertEquals(View.VISIBLE, view(R.id.cl_location_warning).getVisibility());
    }

    @Test
    public void theStatusScreenFollowsTheProbe() throws Exception {
        connected("ana.silva@minetools.example", "surveys2026");
        drawer(R.id.nav_status);
        // Both conditions are needed because the fragment can be on top before the firmware text,
        // which comes from the probe, has been filled in.
        Waits.until(() -> top() instanceof ProbeStatus && ((TextView) view(R.id.tv_firmware_info)).length() > 0);
        assertTrue(((TextView) view(R.id.tv_firmware_info)).getText().toString().contains(probe.model));
        assertTrue(((TextView) view(R.id.tv_calibration_info)).getText().toString().startsWith("No manual calibration"));
        // A new orientation reaches the angle, heading and roll views with no further request from
        // the test.
        probe.setOrientation(33.5f, 271.2f, 12f);
        Waits.until(() -> ((TextView) view(R.id.tv_angle)).getText().toString().contains("33.5"));
        assertTrue(((TextView) view(R.id.tv_heading)).getText().toString().contains("271.2"));
        assertTrue(((TextView) view(R.id.tv_roll)).getText().toString().contains("12"));
    }

    @Test
    public void calibrationIsSavedOnlyWhenEverySensorIsReady() throws Exception {
        connected("ana.silva@minetools.example", "surveys2026");
        drawer(R.id.nav_calibration_screen);
        Waits.until(() -> top() instanceof CalibrationScreen);
        // The third readiness value drives the accelerometer bar; while it is 2, save stays
        // disabled, and with all four values at 3 the button turns on.
        probe.setCalibration(3, 3, 2, 3);
        Waits.until(() -> ((android.widget.ProgressBar) view(R.id.pb_calibration_accelerometer)).getProgress() == 2);
        assertFalse(view(R.id.bt_save_calibration).isEnabled());
        probe.setCalibration(3, 3, 3, 3);
        Waits.until(() -> view(R.id.bt_save_calibration).isEnabled());
        view(R.id.bt_save_calibration).performClick();
        Waits.until(probe::isCalibrated);
        view(R.id.bt_delete_calibration).performClick();
        Waits.until(() -> !probe.isCalibrated());
    }

    @Test
    public void factoryCalibrationWritesTheDeviationsOfTwentyFourRolls() throws Exception {
        connected("joao.costa@boretrack.example", "bench-cal");
        drawer(R.id.nav_factory_cal);
        Waits.until(() -> top() instanceof FactoryCalibrationFragment);
        // At 80 degrees Next goes disabled; the loop's angles of 89 to 91 each enable it again.
        probe.setOrientation(80f, 0f, 0f);
        Waits.until(() -> !view(R.id.bt_calibration_next).isEnabled());
        float[] angles = new float[24];
        for (int i = 0; i < 24; i++) {
            // Angles cycle through 89, 90 and 91 while the roll steps by 15 degrees, so position i
            // asks for roll 15(i + 1), from 15 up to 360. The instruction text must contain that
            // float as a string, for example 15.0 for the first position.
            angles[i] = 89f + (i % 3);
            probe.setOrientation(angles[i], 0f, 15f * (i + 1));
            int target = i;
            Waits.until(() -> view(R.id.bt_calibration_next).isEnabled()
                    && ((TextView) view(R.id.tv_calibration_instruction)).getText().toString().contains(15f * (target + 1) + ""));
            view(R.id.bt_calibration_next).performClick();
        }
        // A click after the last position opens a confirmation dialog; nothing is written to the
        // probe until its positive button is pressed.
        view(R.id.bt_calibration_next).performClick();
        Waits.during(1000);
        assertNull(probe.factoryCalibration);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> probe.factoryCalibration != null);
        // The written data are 24 little-endian shorts, one per position, 48 bytes in all. Each is
        // (90 - angle) * 100: 89 gives 100, 90 gives 0, and 91 gives -100.
        ByteBuffer written = ByteBuffer.wrap(probe.factoryCalibration).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(48, probe.factoryCalibration.length);
        for (int i = 0; i < 24; i++) assertEquals((short) ((90f - angles[i]) * 100), written.getShort());
        view(R.id.bt_delete_factory_cal).performClick();
        Waits.until(() -> probe.factoryCalibration == null);
    }

    @Test
    public void theProbeGetsWifiModeAndCredentials() throws Exception {
        connected("ana.silva@minetools.example", "surveys2026");
        drawer(R.id.nav_update);
        Waits.until(() -> top() instanceof WifiUpdate);
        view(R.id.bt_set_wifi_mode).performClick();
        Waits.until(() -> probe.commands.contains(0x05));

        // A scan result is injected and the scan-finished broadcast is sent by hand, so the
        // network dialog has one entry to pick.
        ScanResult network = new ScanResult();
        network.SSID = "Site office";
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        view(R.id.bt_set_wifi_credentials).performClick();
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        Waits.pass(10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) dialog().findViewById(R.id.et_wifi_password)).setText("s3cret,pass");
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> !dialog().isShowing());
        assertEquals("Site office,s3cret,pass", probe.credentials);
    }

    @Test
    public void shutDownDropsTheLink() throws Exception {
        connected("ana.silva@minetools.example", "surveys2026");
        drawer(R.id.action_shutdown);
        Waits.until(() -> !main.isConnected);
        assertTrue(probe.commands.contains(0x02));
        // The five-second wait checks that neither the app nor the probe brings the link back
        // after shutdown.
        Waits.during(5000);
        assertFalse(main.isConnected);
        assertFalse(probe.isConnected());
    }

    @Test
    public void shutDownWithoutLocationAccessFindsNoProbe() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        // Built without start(), this activity never gets an mBLE, and choosing shutdown must not
        // create one.
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        drawer(R.id.action_shutdown);
        assertNull(main.mBLE);
    }
}
