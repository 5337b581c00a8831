package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(StandInServer.DATA).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private SharedPreferences vault() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    private SplashScreen signIn(String email, String password) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.et_password)).setText(password);
        splash.loginButton.performClick();
        return splash;
    }

    @Test
    public void signInStoresTheAccountAndOpensTheMainScreen() {
        SplashScreen splash = signIn("ana.silva@minetools.example", "surveys2026");
        Waits.until(() -> "You're In".contentEquals(splash.statusText.getText()));
        assertEquals("Ana Silva", vault().getString("user_name", null));
        assertEquals("ana.silva@minetools.example", vault().getString("user_email", null));
        assertTrue(vault().getString("token", "").length() > 10);
        assertTrue(vault().getString("device_list", "").contains("OPD-0041"));
        Waits.pass(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersText() {
        SplashScreen splash = signIn("ana.silva@minetools.example", "nope");
        Waits.until(() -> "Wrong password".contentEquals(splash.loginButton.getText()));
        assertNull(vault().getString("token", null));
    }
}
