package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.fragments.BoreholeRootFragment;
import com.evlalor.o_pitdev.fragments.SurveyFragment;
import com.evlalor.o_pitdev.services.App;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.probe.ProbeGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbeGatt.class)
public class SurveyTest extends Harness {

    @Test
    public void aSurveyedHoleGetsItsPathAndItsPointsReachTheServer() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        Waits.until(() -> main.isConnected);
        openBlast(0, 1);
        View details = openHole(0);
        details.findViewById(R.id.rb_2).performClick();
        details.findViewById(R.id.bt_start_survey).performClick();
        Waits.until(() -> top() instanceof SurveyFragment);

        view(R.id.bt_survey_start).performClick();
        Waits.until(() -> view(R.id.bt_survey_step).isEnabled());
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
        Waits.until(() -> surveyed.uploaded);
        String token = vault().getString("token", null);
        blast onServer = new Gson().fromJson(post("https://dev.o-pitblast.com/blast_formater.php?id=5002", "token", token), blast.class);
        assertEquals(5, onServer.holes.get(0).survey.size());
        assertEquals(surveyed.survey.get(4).X, onServer.holes.get(0).survey.get(4).X, 0.001);
    }
}
