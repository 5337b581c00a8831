/*
 * Robolectric tests of blasts and holes that run through the app's real screens. Each test signs
 * in through Harness, may seed settings or a saved local blast, and starts the main screen. It
 * then taps its way to a blast or hole and checks both the views and what was stored, reading
 * blasts back through file_manager or from the server. Harness helpers wait for each fragment or
 * list before the next tap.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.blasts;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.fragments.BlastFragment;
import com.evlalor.o_pitdev.fragments.BoreholeFragment;
import com.evlalor.o_pitdev.fragments.VisualizeError;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.services.App;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;


@RunWith(RobolectricTestRunner.class)
public class BlastJobsTest extends Harness {

    private App app() {
        return (App) main.getApplication();
    }

    @Test
    public void localBlastsAreAddedRenamedAndGetHoles() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        // Every new hole should take this length; the third hole of the new blast is checked for
        // 12 below.
        vault().edit().putInt("default_length", 12).apply();
        start();
        // Page 1 of the projects pager lists local blasts, whose first row is "Local Blasts".
        RecyclerView projects = page(top(), R.id.container_project, 1).findViewById(R.id.rv_project);
        Waits.until(() -> rows(projects) >= 1);
        assertEquals("Local Blasts", ((TextView) row(projects, 0).findViewById(R.id.tv_blast_name)).getText().toString());
        row(projects, 0).performClick();
        Waits.until(() -> top() instanceof BlastFragment);

        view(R.id.add_blast_fab).performClick();
        EditText name = dialog().findViewById(R.id.et_blast_name);
        // Confirming with an empty name must leave the dialog open.
        confirm();
        assertTrue(dialog().isShowing());
        name.setText("Ramp 2");
        ((EditText) dialog().findViewById(R.id.et_nr_holes)).setText("3");
        confirm();
        RecyclerView blasts = view(R.id.rv_blast);
        assertEquals(1, rows(blasts));

        row(blasts, 0).findViewById(R.id.iv_edit).performClick();
        ((EditText) dialog().findViewById(R.id.et_blast_name)).setText("Ramp 2 north");
        confirm();
        // Read back from storage, so the rename and the hole lengths are checked where they were
        // saved, not only on screen.
        blast saved = new file_manager(main).addOffline(new blasts()).blasts.get(0);
        assertEquals("Ramp 2 north", saved.blast_name);
        assertEquals(12f, saved.holes.get(2).length, 0);

        row(blasts, 0).findViewById(R.id.rv_bg).performClick();
        Waits.until(() -> top() instanceof BoreholeFragment);
        RecyclerView holes = view(R.id.rv_borehole);
        assertEquals(3, rows(holes));
        view(R.id.add_borehole_fab).performClick();
        // The add dialog proposes the next number, one past the three holes.
        assertEquals("4", ((EditText) dialog().findViewById(R.id.et_borehole_nu)).getText().toString());
        ((EditText) dialog().findViewById(R.id.et_borehole_label)).setText("P4");
        confirm();
        assertEquals(4, rows(holes));
        assertEquals("P4", new file_manager(main).get_blast("0", saved.id).holes.get(3).label);
    }

    /** A local blast with a surveyed hole whose step at second 105 caught the probe moving. */
    private blast localSurveyedBlast() {
        blast local = new blast();
        local.id = 424242;
        local.blast_name = "Ramp 3";
        local.local = true;
        for (int nu = 1; nu <= 3; nu++) {
            hole h = new hole();
            h.nu = nu;
            h.length = 10;
            local.holes.add(h);
        }
        hole surveyed = local.holes.get(0);
        // Records stand at seconds 100 to 109, all at azimuth 30; the angle goes from 5 up to 9 at
        // second 105 and back to 5.1.
        float[] angles = {5f, 5f, 5f, 5f, 5f, 9f, 5.1f, 5.1f, 5.1f, 5.1f};
        for (int i = 0; i < angles.length; i++)
            surveyed.allData.add(new com.evlalor.o_pitdev.data_structures.probe_measurement(angles[i], 30, 100 + i));
        // Steps at 102, 105 and 108 take angles 5, 9 and 5.1. The stable flags are the ones
        // matchSteps would give: only 105 differs from a neighbour by more than 0.2.
        for (long second : new long[]{102, 105, 108}) {
            com.evlalor.o_pitdev.data_structures.deviation.step s = new com.evlalor.o_pitdev.data_structures.deviation.step(second);
            s.angle = angles[(int) (second - 100)];
            s.heading = 30;
            s.stable = second != 105;
            surveyed.steps.add(s);
        }
        surveyed.step = 2;
        surveyed.matched = true;
        // Saved before start, so the blast is listed when the projects screen loads.
        new file_manager(ApplicationProvider.getApplicationContext()).save_offline_blast(local);
        return local;
    }

    private RecyclerView openLocalBlast() {
        RecyclerView projects = page(top(), R.id.container_project, 1).findViewById(R.id.rv_project);
        Waits.until(() -> rows(projects) >= 1);
        row(projects, 0).performClick();
        Waits.until(() -> top() instanceof BlastFragment);
        row(view(R.id.rv_blast), 0).findViewById(R.id.rv_bg).performClick();
        Waits.until(() -> top() instanceof BoreholeFragment);
        return view(R.id.rv_borehole);
    }

    @Test
    public void anUnstableStepIsFixedFromTheProbesLog() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        blast local = localSurveyedBlast();
        start();
        openLocalBlast();
        View details = openHole(0);
        assertEquals(View.VISIBLE, details.findViewById(R.id.cl_survey_unstable).getVisibility());
        details.findViewById(R.id.bt_fix_survey).performClick();
        Waits.pass(10);
        com.evlalor.o_pitdev.data_structures.deviation.step fixed = app().getHole().steps.get(1);
        assertTrue(fixed.stable);
        // The step moved to the neighbouring second 104, whose record reads 5.
        assertEquals(104, fixed.timestamp);
        assertEquals(5f, fixed.angle, 0);
        assertEquals(View.GONE, details.findViewById(R.id.cl_survey_unstable).getVisibility());
        // Leaving the hole stores it, and the moved step is then read back from file.
        main.onBackPressed();
        Waits.pass(10);
        assertEquals(104, new file_manager(main).get_blast("0", local.id).holes.get(0).steps.get(1).timestamp);
    }

    @Test
    public void aSwipeDeletesAHoleOfALocalBlast() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        blast local = localSurveyedBlast();
        start();
        RecyclerView holes = openLocalBlast();
        View second = row(holes, 1);
        // Middle of the second row, so the swipe lands on that hole.
        float y = second.getTop() + second.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        holes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, y, 0));
        // Twelve moves, 70 px and 16 ms apart, drag from x 1000 to 160 within 200 ms, across most
        // of the 1080 px width that Harness.row lays the list out at.
        for (int i = 1; i <= 12; i++)
            holes.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 1000 - 70 * i, y, 0));
        holes.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 160, y, 0));
        Waits.pass(1000);
        confirm();
        assertEquals(2, rows(holes));
        // Holes keep their numbers: after hole 2 goes, the second stored hole is hole 3.
        assertEquals(3, new file_manager(main).get_blast("0", local.id).holes.get(1).nu);
    }

    @Test
    public void theHoleFilterKeepsTheChosenTypes() throws Exception {
        openSurveyedBlast();
        RecyclerView holes = view(R.id.rv_borehole);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        ((CheckBox) dialog().findViewById(R.id.cb_buffer)).setChecked(false);
        confirm();
        assertEquals("[\"Production\",\"Contour\"]", vault().getString("hole_filter_properties", ""));
        assertEquals(View.GONE, row(holes, 3).getVisibility());
        assertEquals(View.VISIBLE, row(holes, 5).getVisibility());

        // The filter stays offered on a hole's screen, where Apply has no list to refresh.
        openHole(0);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        confirm();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void holeDetailsAndViewsOfAServerSurveyedHole() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        // With imperial on, lengths are shown in feet while the hole keeps the metric value: 32.81
        // entered is stored as 10.
        vault().edit().putBoolean("imperial", true).apply();
        start();
        openBlast(0, 0);
        View details = openHole(0);
        EditText length = details.findViewById(R.id.et_length_planed);
        assertEquals("45.93", length.getText().toString());
        length.requestFocus();
        length.setText("32.81");
        // Moving focus away is what commits the length edit.
        details.findViewById(R.id.et_comment).requestFocus();
        assertEquals(10f, app().getHole().length, 0.001);
        assertFalse(((TextView) details.findViewById(R.id.et_length_real)).getText().toString().isEmpty());

        // Page 1 of the hole's pager holds the views, and tab 3 is the summary table, with one row
        // fewer than the survey's points.
        View views = page(top(), R.id.container, 1);
        TabLayout tabs = views.findViewById(R.id.tab_2d);
        tabs.getTabAt(3).select();
        RecyclerView table = views.findViewById(R.id.rv_resume);
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(app().getHole().survey.size() - 1, rows(table));

        // Leaving the hole sends its comment to the server.
        ((EditText) details.findViewById(R.id.et_comment)).setText("water at 6 m");
        main.onBackPressed();
        String token = vault().getString("token", null);
        // Polls the server's copy of blast 5001 until its first hole's DevCo carries the comment,
        // since the upload happens after the back press.
        Waits.until(() -> "water at 6 m".equals(new Gson().fromJson(post("https://dev.o-pitblast.com/blast_formater.php?id=5001",
                "token", token), blast.class).holes.get(0).DevCo));
    }

    @Test
    public void aHoleWithoutSurveySaysSo() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        openBlast(0, 0);
        openHole(2);
        View views = page(top(), R.id.container, 1);
        assertEquals(View.VISIBLE, views.findViewById(R.id.tv_no_survey).getVisibility());
    }

    @Test
    public void magneticCorrectionRecomputesAndSavesTheBlast() throws Exception {
        openSurveyedBlast();
        hole withSteps = app().getBlast().holes.get(2);
        // One step at second 100 with angle 10, its heading left as constructed, and a step length
        // of 2.
        withSteps.steps.add(new com.evlalor.o_pitdev.data_structures.deviation.step(100));
        withSteps.steps.get(0).angle = 10;
        withSteps.step = 2;

        shadowOf(main).clickMenuItem(R.id.action_magnetic_correction);
        EditText offset = dialog().findViewById(R.id.et_magnetic_correction);
        // 200 is rejected and the dialog stays open; 90 is then accepted and closes it.
        offset.setText("200");
        confirm();
        assertTrue(dialog().isShowing());
        offset.setText("90");
        confirm();
        assertFalse(dialog().isShowing());
        assertEquals("Magnetic Correction Applied: 90.0\u00ba", ((TextView) view(R.id.tv_magnetic_correction)).getText().toString());
        // Heading 0 turned by 90: the hole now runs along +x.
        assertEquals(2 * Math.sin(Math.toRadians(10)), withSteps.survey.get(1).X, 0.001);
        // The corrected blast is written to files/101/5001.json and reads back with 90.
        assertTrue(new File(main.getFilesDir(), "101/5001.json").exists());
        assertEquals(90f, new file_manager(main).get_blast("101", 5001).magnectic_correction, 0);
    }

    @Test
    public void theConsistencyViewDrawsTheBlast() throws Exception {
        openSurveyedBlast();
        shadowOf(main).clickMenuItem(R.id.action_visualize_error);
        Waits.until(() -> top() instanceof VisualizeError);
        android.view.ViewGroup canvas = view(R.id.cl_consistencyCanvas);
        assertEquals(1, canvas.getChildCount());
    }
}
