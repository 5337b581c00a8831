/*
 * Exercises the Bluetooth link between MainActivity and the probe object the Harness provides.
 * Before each test, connect stores an account and the probe's address in preferences, starts the
 * activity and waits for isConnected. Each test then changes the probe's orientation, asks
 * main.mBLE for data, and waits until a broadcast with the watched action arrives.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evlalor.o_pitdev.data_structures.probe_measurement;
import com.evlalor.o_pitdev.services.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.probe.StandInProbe;

@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest extends Harness {

    @Before
    public void connect() {
        vault().edit().putString("user_email", "ana.silva@minetools.example").putString("user_name", "Ana Silva")
                .putString("bt_mac", StandInProbe.ADDRESS).apply();
        start();
        Waits.until(() -> main.isConnected);
    }

    @Test
    public void theServiceConnectsAndReadsTheOrientation() {
        // The broadcast list is registered before the request, so a reply that comes back quickly
        // is still caught.
        List<Intent> got = caught("dev.sensor.value.once");
        probe.setOrientation(12.5f, 130.25f, 3f);
        main.mBLE.getSensorData();
        Waits.until(() -> !got.isEmpty());
        assertEquals(12.5f, got.get(0).getFloatExtra("angle", 0), 0.001);
        assertEquals(130.25f, got.get(0).getFloatExtra("azimuth", 0), 0.001);
    }

    @Test
    public void aMeasurementIsDownloadedIntoTheList() {
        List<Intent> got = caught("dev.new.data");
        probe.setOrientation(10f, 90f, 0f);
        main.mBLE.measuring(true);
        // The pauses let the probe log readings at both orientations. The checks need at least
        // four entries with consecutive epochs, so the first entry holds angle 10, the last holds
        // azimuth 91, and their epochs differ by exactly the last index.
        Waits.during(2500);
        probe.setOrientation(11f, 91f, 0f);
        Waits.during(2000);
        main.mBLE.measuring(false);
        Waits.during(100);
        main.mBLE.getSurveyData();
        Waits.until(() -> !got.isEmpty());
        ArrayList<probe_measurement> list = ((App) main.getApplication()).mList;
        int last = list.size() - 1;
        assertTrue(last >= 3);
        assertEquals(10f, list.get(0).angle, 0.001);
        assertEquals(91f, list.get(last).azimuth, 0.001);
        assertEquals(list.get(0).epoch + last, list.get(last).epoch);
    }
}
