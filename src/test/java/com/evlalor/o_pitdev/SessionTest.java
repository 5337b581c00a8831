/*
 * Covers sign-in on SplashScreen and the account state it leaves in preferences, the licence check
 * of a stored token, and offline starts limited by login_counter. It also covers MainActivity's
 * account header, drawer and back handling, through to log out. Each test sets preferences through
 * vault(), builds an activity, polls text or preferences, and then reads which activity was
 * started next.
 */
package com.evlalor.o_pitdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Harness {

    /**
     * Fills the form and presses login, returning the screen so the caller can poll its status or
     * button text.
     */
    private SplashScreen signIn(String email, String password) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ((EditText) splash.findViewById(R.id.et_email)).setText(email);
        ((EditText) splash.findViewById(R.id.et_password)).setText(password);
        splash.loginButton.performClick();
        return splash;
    }

    /**
     * Gives the class name of the next activity the given one started, or null if it started none.
     */
    private static String started(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signInStoresTheAccountAndOpensTheMainScreen() {
        SplashScreen splash = signIn("ana.silva@minetools.example", "surveys2026");
        // A successful sign-in stores the name, email, a token and the device list from the
        // server. The 3-second pass lets the delayed start of MainActivity happen.
        Waits.until(() -> "You're In".contentEquals(splash.statusText.getText()));
        assertEquals("Ana Silva", vault().getString("user_name", null));
        assertEquals("ana.silva@minetools.example", vault().getString("user_email", null));
        assertTrue(vault().getString("token", "").length() > 10);
        assertTrue(vault().getString("device_list", "").contains("OPD-0041"));
        Waits.pass(3000);
        assertEquals(MainActivity.class.getName(), started(splash));
    }

    @Test
    public void refusedSignInsShowTheServersText() {
        // Refusals appear on the login button, not in the status text, and neither the wrong
        // password nor the empty form leaves a token.
        SplashScreen wrong = signIn("ana.silva@minetools.example", "nope");
        Waits.until(() -> "Wrong password".contentEquals(wrong.loginButton.getText()));
        SplashScreen empty = signIn("", "");
        Waits.until(() -> "Please enter your email and password".contentEquals(empty.loginButton.getText()));
        assertNull(vault().getString("token", null));
    }

    @Test
    public void anUnreachableServerShowsTheErrorOnTheButton() throws Exception {
        // The server is stopped to make sign-in fail; the finally block starts a new one so later
        // tests find it running.
        server.stop();
        try {
            SplashScreen splash = signIn("ana.silva@minetools.example", "surveys2026");
            Waits.until(() -> "An Error Ocurred. Try Again".contentEquals(splash.loginButton.getText()));
        } finally {
            server = new StandInServer(StandInServer.DATA).start();
        }
    }

    @Test
    public void theRefusedLicenceCheckBringsBackTheLoginForm() {
        // A stored token that the server refuses wipes the token, email and device list, leaves
        // the email field at alpha 1, and starts no activity.
        vault().edit().putString("token", "t").putString("user_email", "ana.silva@minetools.example")
                .putString("user_name", "Ana Silva").putString("device_list", "[]").apply();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Waits.pass(2000);
        Waits.until(() -> !vault().contains("token"));
        assertFalse(vault().contains("user_email") || vault().contains("device_list"));
        assertEquals(1f, splash.findViewById(R.id.et_email).getAlpha(), 0);
        assertNull(started(splash));
    }

    @Test
    public void offlineTheAppStartsWhileTheCounterAllows() throws Exception {
        server.stop();
        try {
            // Offline, a stored token lets the app start while the counter allows, and each start
            // adds one, so 4 becomes 5. At 10000 the start is refused with a message to go online.
            vault().edit().putString("token", "t").putInt("login_counter", 4).apply();
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Waits.pass(2000);
            Waits.until(() -> vault().getInt("login_counter", 0) == 5);
            assertEquals(MainActivity.class.getName(), started(splash));

            vault().edit().putInt("login_counter", 10000).apply();
            SplashScreen blocked = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Waits.pass(2000);
            Waits.until(() -> "Please Go Online to Proceed".contentEquals(blocked.statusText.getText()));
            assertNull(started(blocked));
        } finally {
            server = new StandInServer(StandInServer.DATA).start();
        }
    }

    @Test
    public void theMainScreenShowsTheUserAndTheEmployeesFactoryCalibration() {
        vault().edit().putString("user_email", "joao.costa@boretrack.example").putString("user_name", "Joao Costa").apply();
        MainActivity employee = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = employee.findViewById(R.id.nav_view);
        assertEquals("Joao Costa", ((TextView) nav.getHeaderView(0).findViewById(R.id.sb_name)).getText().toString());
        assertEquals("joao.costa@boretrack.example", ((TextView) nav.getHeaderView(0).findViewById(R.id.sb_email)).getText().toString());
        // The factory calibration item is shown or hidden by the stored email alone: this account
        // sees it and the one below does not.
        assertTrue(nav.getMenu().findItem(R.id.nav_factory_cal).isVisible());

        vault().edit().putString("user_email", "ana.silva@minetools.example").apply();
        MainActivity user = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((NavigationView) user.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_factory_cal).isVisible());
        assertTrue(user.getSupportFragmentManager().findFragmentById(R.id.clMain) instanceof com.evlalor.o_pitdev.fragments.ProjectRootFragment);

        // From the project root, the first back press keeps the activity and the second finishes
        // it.
        user.onBackPressed();
        assertFalse(user.isFinishing());
        user.onBackPressed();
        assertTrue(user.isFinishing());
    }

    @Test
    public void logOutRemovesTheAccountAndShowsTheLoginForm() {
        vault().edit().putString("user_email", "ana.silva@minetools.example").putString("user_name", "Ana Silva")
                .putString("token", "t").putString("device_list", "[]").putInt("login_counter", 3).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem logOut = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_send);
        // Log out clears all five account keys, returns to SplashScreen and finishes MainActivity.
        main.onNavigationItemSelected(logOut);
        for (String key : new String[]{"user_email", "user_name", "token", "device_list", "login_counter"})
            assertFalse(key, vault().contains(key));
        assertEquals(SplashScreen.class.getName(), started(main));
        assertTrue(main.isFinishing());
    }
}
