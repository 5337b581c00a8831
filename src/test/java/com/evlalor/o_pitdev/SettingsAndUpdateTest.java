/*
 * Checks that settings chosen on SettingsFragment are stored when the screen is left and shown
 * again on return, and that the hole list follows them. It also checks that a newer version is
 * announced by a notification whose tap opens the store page.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SettingsAndUpdateTest extends Harness {

    @Test
    public void settingsAreKeptAndFollowedByTheHoleList() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        drawer(R.id.nav_slideshow);
        Waits.until(() -> top() instanceof SettingsFragment);
        ((Switch) view(R.id.label_switch)).setChecked(true);
        ((Switch) view(R.id.imperial_switch)).setChecked(true);
        ((Switch) view(R.id.delete_hole_switch)).setChecked(false);
        ((Spinner) view(R.id.sp_hole_direction)).setSelection(1);
        ((EditText) view(R.id.et_hole_length_settings)).setText("15");
        // Back leaves the screen, after which the values are found in preferences: spinner
        // position 1 stores uphole as false, and the length field stores 15 as an int.
        Waits.pass(10);
        main.onBackPressed();
        Waits.pass(10);
        assertFalse(vault().getBoolean("uphole", true));
        assertEquals(15, vault().getInt("default_length", 0));

        drawer(R.id.nav_slideshow);
        Waits.until(() -> top() instanceof SettingsFragment);
        assertFalse(((Switch) view(R.id.delete_hole_switch)).isChecked());
        assertTrue(((Switch) view(R.id.imperial_switch)).isChecked());
        assertEquals(1, ((Spinner) view(R.id.sp_hole_direction)).getSelectedItemPosition());
        assertEquals("15", ((EditText) view(R.id.et_hole_length_settings)).getText().toString());
        ((EditText) view(R.id.et_hole_length_settings)).setText("99999999999");
        main.onBackPressed();
        Waits.pass(10);
        assertEquals(15, vault().getInt("default_length", 0));

        // With the settings above, the fourth hole is labelled B4 and its length is shown in feet
        // to one decimal place.
        openBlast(0, 0);
        RecyclerView holes = view(R.id.rv_borehole);
        Waits.until(() -> rows(holes) == 6);
        assertEquals("B4", ((TextView) row(holes, 3).findViewById(R.id.tv_hole_nu)).getText().toString());
        assertEquals("39.4 ft", ((TextView) row(holes, 3).findViewById(R.id.tv_hole_length)).getText().toString());
    }

    @Test
    public void aNewerVersionIsAnnouncedAndOpensTheStore() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 10 appears after start; sending its content intent starts an
        // ACTION_VIEW of the store page for this package.
        Waits.until(() -> shadowOf(notifications).getNotification(10) != null);
        Notification update = shadowOf(notifications).getNotification(10);
        assertEquals("Update Available!", shadowOf(update).getContentTitle().toString());
        assertEquals("Version: 1.4.5 is Available", shadowOf(update).getContentText().toString());
        update.contentIntent.send();
        Waits.pass(10);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evlalor.o_pitdev", store.getDataString());
    }
}
