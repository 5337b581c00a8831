/*
 * Checks the rules under the app's screens with no probe or server involved. These are mathvini
 * turning hole steps into survey points and views, SurveyFragment.matchSteps pairing steps with
 * logged readings, file_manager's offline lists, and the CSV and RHD exports. Most holes come from
 * twoStepHole, whose two steps give coordinates that are easy to trace by hand.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.blasts;
import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.CSV;
import com.evlalor.o_pitdev.data_structures.deviation.RHD;
import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.data_structures.probe_measurement;
import com.evlalor.o_pitdev.data_structures.project;
import com.evlalor.o_pitdev.fragments.SurveyFragment;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.mathvini;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The rules the jobs rest on: survey geometry, step matching, file lists, CSV and RHD. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final mathvini math = new mathvini();

    /**
     * Builds a step for a given second with its angle and heading already set.
     */
    private static step step(long second, float angle, float heading) {
        step s = new step(second);
        s.angle = angle;
        s.heading = heading;
        return s;
    }

    /** Two 2 m steps: straight down, then level towards azimuth 90. */
    private static hole twoStepHole(boolean uphole) {
        hole h = new hole();
        h.nu = 7;
        h.step = 2;
        h.uphole = uphole;
        h.steps = new ArrayList<>(Arrays.asList(step(1, 0, 0), step(2, 90, 90)));
        return h;
    }

    private static void assertPoint(double x, double y, double z, deviation_xy p) {
        assertArrayEquals(new double[]{x, y, z}, new double[]{p.X, p.Y, p.Z}, 0.001);
    }

    @Test
    public void theSurveyFollowsTheStepsInTheirDirection() {
        // Trace: the collar is at (0, 0, 0). The first step, at angle 0, goes 2 m straight down to
        // z = -2. The second, at angle 90 and heading 90, runs 2 m along +x to (2, 0, -2). So
        // angle is measured from vertical, and heading 90 points along x.
        ArrayList<deviation_xy> down = math.DeviationToPoints(twoStepHole(false), 0);
        assertEquals(3, down.size());
        assertPoint(0, 0, 0, down.get(0));
        assertPoint(0, 0, -2, down.get(1));
        assertPoint(2, 0, -2, down.get(2));

        ArrayList<deviation_xy> up = math.DeviationToPoints(twoStepHole(true), 0);
        assertPoint(2, 0, 0, up.get(1));

        hole offset = twoStepHole(false);
        // An offset of 0.5 pulls the last point's x from 2 to 1.5.
        offset.offset = 0.5f;
        assertPoint(1.5, 0, -2, math.DeviationToPoints(offset, 0).get(2));

        // Magnetic declination turns every heading: 90 + 90 points the level step along -y.
        assertPoint(0, -2, -2, math.DeviationToPoints(twoStepHole(false), 90).get(2));

        // Imperial holes give lengths in feet: a 10 ft step drops 10 / 3.281, about 3.048 m.
        hole feet = twoStepHole(false);
        feet.imperial = true;
        feet.step = 10;
        assertPoint(0, 0, -10 / 3.281, math.DeviationToPoints(feet, 0).get(1));
    }

    @Test
    public void toeDifferencesAndProjections() {
        // A 10 m length, 30 degrees from vertical at azimuth 90, ends at x = 10 sin 30 = 5 and z =
        // -10 cos 30 = -8.660.
        assertArrayEquals(new double[]{5, 0, -8.660}, math.getToePosition(10, 30, 90), 0.001);

        // The collar row is zero, and the middle point, which lies 1 off the line from (0, 0, 0)
        // to (0, 0, -10), gives (1, 0, 0).
        double[][] diffs = math.getDifferences(new double[][]{{0, 0, 0}, {1, 0, -5}, {0, 0, -10}});
        assertArrayEquals(new double[]{0, 0, 0}, diffs[0], 1e-9);
        assertArrayEquals(new double[]{1, 0, 0}, diffs[1], 1e-9);

        double[][] cloud = {{0, 0, 0}, {0.5, 0.2, -2}, {1.1, 0.3, -4}, {1.4, 0.7, -6}, {2, 1, -8}};
        for (int type = 1; type <= 3; type++) {
            for (double[][] view : new double[][][]{math.getPointsSideView(cloud, type), math.getPointsBackView(cloud, type)}) {
                // A change of base: distances from the collar stay as they were.
                for (int k = 0; k < cloud.length; k++)
                    assertEquals(Math.sqrt(cloud[k][0] * cloud[k][0] + cloud[k][1] * cloud[k][1] + cloud[k][2] * cloud[k][2]),
                            Math.sqrt(view[k][0] * view[k][0] + view[k][1] * view[k][1] + view[k][2] * view[k][2]), 1e-6);
            }
        }
    }

    @Test
    public void stepsTakeTheReadingOfTheirSecondAndItsStability() {
        ArrayList<probe_measurement> log = new ArrayList<>();
        float[] angles = {10f, 10.1f, 10.2f, 10.6f, 11f, 11.1f};
        // Readings come one per second, with epochs 500 to 505, heading 100 + i, and the angles
        // listed above.
        for (int i = 0; i < angles.length; i++) log.add(new probe_measurement(angles[i], 100 + i, 500 + i));

        // Each step takes the reading of its own second, so 501 gets angle 10.1 and heading 101.
        // The jumps around 10.6 leave the step at 503 unstable, while the steps at 501 and 505
        // stay stable.
        ArrayList<step> steps = new ArrayList<>(Arrays.asList(new step(501), new step(503), new step(505)));
        assertTrue(SurveyFragment.matchSteps(steps, log));
        assertEquals(10.1f, steps.get(0).angle, 0);
        assertEquals(101f, steps.get(0).heading, 0);
        assertTrue(steps.get(0).stable);
        assertFalse(steps.get(1).stable);
        assertTrue(steps.get(2).stable);

        // A step at 509, past the last epoch of 505, cannot be matched, so matchSteps returns
        // false.
        ArrayList<step> late = new ArrayList<>(Arrays.asList(new step(501), new step(509)));
        assertFalse(SurveyFragment.matchSteps(late, log));
    }

    @Test
    public void offlineListsHoldWhatWasSaved() {
        file_manager files = new file_manager(Robolectric.buildActivity(MainActivity.class).setup().get());
        project north = new project();
        north.ServerId = "101";
        north.Name = "North Pit";
        project east = new project();
        east.ServerId = "102";
        east.Name = "East Quarry";
        files.save_project_list(new ArrayList<>(Arrays.asList(north, east)));
        blast shot = new blast();
        shot.id = 5001;
        shot.blast_name = "NP Bench 12";
        shot.holes.add(twoStepHole(false));
        blasts list = new blasts();
        list.blasts.add(shot);
        files.save_blast_list(list, "101");
        // Saving the project and blast lists alone leaves the offline project list empty. North
        // Pit is listed only after save_blast stores a blast under its ServerId.
        assertTrue(files.get_offline_project_list().isEmpty());
        assertTrue(files.get_offline_blast_list("102").isEmpty());
        files.save_blast(shot, "101");
        assertEquals("North Pit", files.get_offline_project_list().get(0).Name);
        assertEquals(1, files.get_offline_project_list().size());

        hole edited = twoStepHole(false);
        edited.DevCo = "wet hole";
        // save_hole rewrites the hole inside stored blast 5001 of project 101; the blast keeps its
        // name and the hole takes the new DevCo.
        files.save_hole(edited, 5001, "101", false);
        assertEquals("NP Bench 12", files.get_offline_blast_list("101").get(0).blast_name);
        assertEquals("wet hole", files.get_blast("101", 5001).holes.get(0).DevCo);
    }

    @Test
    public void csvAndRhdRows() {
        hole surveyed = twoStepHole(false);
        surveyed.survey = math.DeviationToPoints(surveyed, 0);
        hole fromServer = new hole();
        fromServer.nu = 8;
        fromServer.survey = new ArrayList<>(Arrays.asList(new deviation_xy(0, 0, 0), new deviation_xy(0.5f, 0, -2)));
        blast shot = new blast();
        shot.holes.add(surveyed);
        shot.holes.add(fromServer);

        // Rows are numbered across all holes. Collar points and holes without steps leave angle
        // and azimuth blank. The 1.2246469E-16 is 2 * cos 90 degrees after floating-point
        // rounding.
        assertEquals("#,Hole,Angle,Azimuth,X,Y,Z\n"
                + "1,7,,,0.0,0.0,0.0\n"
                + "2,7,0.0,0.0,0.0,0.0,-2.0\n"
                + "3,7,90.0,90.0,2.0,1.2246469E-16,-2.0\n"
                + "4,8,,,0.0,0.0,0.0\n"
                + "5,8,,,0.5,0.0,-2.0\n", new CSV(shot).getCSVString());

        surveyed.offset = 1.5f;
        // The RHD string carries today's date, so the expected value is built with the same
        // ddMMyyyy pattern.
        String today = new SimpleDateFormat("ddMMyyyy").format(new Date());
        assertEquals("C" + today + "F01P01R2B0000-00000B9000+09000H150:", new RHD(shot).getRHDString());
    }
}
