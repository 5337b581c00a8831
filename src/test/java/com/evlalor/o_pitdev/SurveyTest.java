/*
 * Drives the survey flow end to end with the Harness helpers: each test signs in, starts the main
 * activity, waits until the probe is connected, then opens a blast and a hole. The tests cover a
 * full survey down to the server's copy, back during a survey, a failed log download, the
 * toolbar's probe icons and copying the probe's orientation into the planned values.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.fragments.BoreholeFragment;
import com.evlalor.o_pitdev.fragments.BoreholeRootFragment;
import com.evlalor.o_pitdev.fragments.SurveyFragment;
import com.evlalor.o_pitdev.services.App;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends Harness {

    @Test
    public void aSurveyedHoleGetsItsPathAndItsPointsReachTheServer() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        // The probe connects off the main thread, so this loops the main looper, for up to 20 s,
        // until it has.
        Waits.until(() -> main.isConnected);
        openBlast(0, 1);
        View details = openHole(0);
        details.findViewById(R.id.rb_2).performClick();
        ((EditText) details.findViewById(R.id.et_offset)).setText(".");
        details.findViewById(R.id.bt_start_survey).performClick();
        Waits.until(() -> top() instanceof SurveyFragment);

        view(R.id.bt_survey_start).performClick();
        Waits.until(() -> view(R.id.bt_survey_step).isEnabled());
        // For k = 0 to 3 the probe holds 2, 3, 4, 5 and 40, 45, 50, 55 for 2.1 s of real time on
        // its own clock before each step is marked, and every step is then expected to be stable.
        for (int k = 0; k < 4; k++) {
            probe.setOrientation(2f + k, 40f + 5 * k, 0f);
            Waits.during(2100);
            view(R.id.bt_survey_step).performClick();
            Waits.during(1200);
        }
        view(R.id.bt_survey_finish).performClick();
        Waits.until(() -> top() instanceof BoreholeRootFragment);

        hole surveyed = ((App) main.getApplication()).getHole();
        assertTrue(surveyed.matched);
        assertEquals(4, surveyed.steps.size());
        for (int k = 0; k < 4; k++) assertTrue(surveyed.steps.get(k).stable);
        assertEquals(5, surveyed.survey.size());
        // Holes are uphole by default: the path starts from the last step marked.
        assertEquals(2f * Math.cos(Math.toRadians(5)), -surveyed.survey.get(1).Z, 0.01);
        // The upload is asynchronous; once it is done, page 1 of the container hides its no-survey
        // notice and page 0 shows a real length.
        Waits.until(() -> surveyed.uploaded);
        View views = page(top(), R.id.container, 1);
        Waits.until(() -> views.findViewById(R.id.tv_no_survey).getVisibility() == View.GONE);
        assertFalse(((TextView) page(top(), R.id.container, 0).findViewById(R.id.et_length_real)).getText().toString().isEmpty());
        main.onBackPressed();
        Waits.until(() -> top() instanceof BoreholeFragment);
        assertEquals(R.drawable.check_checked, shadowOf(((android.widget.ImageView)
                row(view(R.id.rv_borehole), 0).findViewById(R.id.iv_check)).getDrawable()).getCreatedFromResId());
        // The server's copy, read with the stored token, must hold the same five points, with the
        // last X within 0.001.
        String token = vault().getString("token", null);
        blast onServer = new Gson().fromJson(post("https://dev.o-pitblast.com/blast_formater.php?id=5002", "token", token), blast.class);
        assertEquals(5, onServer.holes.get(0).survey.size());
        assertEquals(surveyed.survey.get(4).X, onServer.holes.get(0).survey.get(4).X, 0.001);
    }

    /**
     * Leaves hole 1 with a survey in progress and one step marked.
     */
    private void surveyStarted() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        Waits.until(() -> main.isConnected);
        openBlast(0, 1);
        openHole(1).findViewById(R.id.bt_start_survey).performClick();
        Waits.until(() -> top() instanceof SurveyFragment);
        view(R.id.bt_survey_start).performClick();
        Waits.until(() -> view(R.id.bt_survey_step).isEnabled());
        view(R.id.bt_survey_step).performClick();
    }

    @Test
    public void backDuringASurveyAsksBeforeDiscardingIt() throws Exception {
        surveyStarted();
        main.onBackPressed();
        assertEquals("Going back to the previous screen will result in data loss, are you sure?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        Waits.until(() -> top() instanceof BoreholeRootFragment);
        assertEquals(0, ((App) main.getApplication()).getHole().steps.size());
        assertTrue(probe.commands.contains(0x00));
    }

    @Test
    public void aFailedDownloadShowsWeakConnection() throws Exception {
        surveyStarted();
        probe.logReadsFail = true;
        view(R.id.bt_survey_finish).performClick();
        // Checked before the looper runs: the click locks back at once, and the failed read must
        // unlock it when the Weak Connection dialog shows.
        assertTrue(main.backLocked);
        Waits.until(() -> "Weak Connection".contentEquals(
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
        assertFalse(main.backLocked);
        // The wait dialog is gone and the survey can be finished again.
        assertTrue(view(R.id.bt_survey_finish).isEnabled());
    }

    @Test
    public void theToolbarAndTheDetailsFollowTheProbe() throws Exception {
        signedIn("joao.costa@boretrack.example", "bench-cal");
        start();
        Waits.until(() -> main.isConnected);
        // At 20% the toolbar shows battery_level_25, and the favourite menu item repeats the level
        // in a snackbar.
        probe.setBattery(20, 0);
        Waits.until(() -> main.battery_level == 20);
        assertEquals(R.drawable.battery_level_25, shadowOf(main.connection_state.getIcon()).getCreatedFromResId());
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        assertEquals("The Battery Level is 20%", snackbarText());
        probe.setCalibration(3, 3, 3, 3);
        Waits.until(() -> shadowOf(main.imu_state.getIcon()).getCreatedFromResId() == R.drawable.imu_ok);

        openBlast(0, 0);
        View details = openHole(0);
        // The probe's first value goes to the planned angle and the second to the planned azimuth,
        // as the text 31.5 and 12.25.
        probe.setOrientation(31.5f, 12.25f, 0f);
        details.findViewById(R.id.bt_info_from_probe).performClick();
        Waits.until(() -> ((EditText) details.findViewById(R.id.et_angle_planed)).getText().toString().equals("31.5"));
        assertEquals("12.25", ((EditText) details.findViewById(R.id.et_azimuth_planed)).getText().toString());
    }

    /**
     * Runs the looper 10 ms so that the snackbar, shown through posted work, is attached before
     * its text is read.
     */
    private String snackbarText() {
        Waits.pass(10);
        View bar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        return ((TextView) bar).getText().toString();
    }
}
