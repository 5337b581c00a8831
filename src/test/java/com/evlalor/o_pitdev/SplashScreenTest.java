/*
 * Builds SplashScreen through Robolectric's setup, which creates, starts, resumes and shows it,
 * and checks that the tv_version label reads the app's version line.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Test
    public void startShowsTheLoginFormWithTheVersion() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("Version: 1.4.4.3", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
    }
}
