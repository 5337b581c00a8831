/*
 * Checks that drawCanvasImproved, in view mode 2, works out its scale again on each draw, so that
 * maxDistance times scaleFactor stays 190 px on a 400 px square, 10 px short of half its side.
 */
package com.evlalor.o_pitdev.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BullsEyeTest {
    @Test
    public void theOuterRingFitsTheFarthestPointOfEachDraw() {
        hole h = new hole();
        h.length = 10;
        h.angle = 30;
        h.survey = new ArrayList<>(Arrays.asList(new deviation_xy(0, 0, 0), new deviation_xy(8, 0, -5)));
        drawCanvasImproved bullsEye = new drawCanvasImproved(Robolectric.buildActivity(MainActivity.class).setup().get(), h);
        bullsEye.view = 2;
        // Laid out at 400 by 400 so that draw has a size to fit the rings into.
        bullsEye.layout(0, 0, 400, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        bullsEye.draw(canvas);
        assertEquals(190, bullsEye.maxDistance * bullsEye.scaleFactor, 0.01);

        // The point farther out must not push the product past 190, so the scale cannot be kept
        // from the first draw.
        h.survey.add(new deviation_xy(12, 0, -8));
        bullsEye.draw(canvas);
        assertEquals(190, bullsEye.maxDistance * bullsEye.scaleFactor, 0.01);

        // A vertical hole surveyed straight down has no reach: it is drawn on a 1 m bulls-eye.
        hole vertical = new hole();
        vertical.length = 10;
        vertical.survey = new ArrayList<>(Arrays.asList(new deviation_xy(0, 0, 0), new deviation_xy(0, 0, -10)));
        // Swaps the hole on the same view: a path with no horizontal reach still gives 190,
        // neither 0 nor an unbounded product.
        bullsEye.mHole = vertical;
        bullsEye.draw(canvas);
        assertEquals(190, bullsEye.maxDistance * bullsEye.scaleFactor, 0.01);
    }
}
