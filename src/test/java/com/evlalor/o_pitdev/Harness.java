package com.evlalor.o_pitdev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.evlalor.o_pitdev.fragments.BlastFragment;
import com.evlalor.o_pitdev.fragments.BoreholeFragment;
import com.evlalor.o_pitdev.fragments.BoreholeRootFragment;
import com.evlalor.o_pitdev.services.ble_service;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.probe.StandInProbe;
import standin.server.StandInServer;

/** What the jobs' tests share: the stand-in server, a signed-in user, the probe, the main screen. */
abstract class Harness {
    static StandInServer server;
    StandInProbe probe;
    MainActivity main;
    private ServiceController<ble_service> service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(StandInServer.DATA).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * FileProvider keeps the roots it resolved in a static map, which outlives a test in
     * Robolectric while each test gets new folders: every test starts with none.
     */
    @Before
    public void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Android ends the service with the app; here its rescan timer would outlive the test and
     * connect the next test's probe to this test's service.
     */
    @After
    public void endService() {
        if (service != null) service.destroy();
    }

    static SharedPreferences vault() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    /** A form posted to the stand-in server, as the app posts them. */
    static String post(String url, String... form) {
        try {
            return send(url, form);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String send(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Signs in on the stand-in server, as an earlier session of the app did. */
    static void signedIn(String email, String password) throws Exception {
        String reply = post("https://dev.minetools.example/auth.php", "email", email, "password", password);
        com.google.gson.JsonObject data = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
        vault().edit().putString("user_email", data.get("email").getAsString())
                .putString("user_name", data.get("name").getAsString())
                .putString("token", data.get("token").getAsString())
                .putString("bt_mac", StandInProbe.ADDRESS).apply();
    }

    /** The main screen with location granted, the service the host binds, and the probe in range. */
    MainActivity start() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        probe = StandInProbe.install();
        service = Robolectric.buildService(ble_service.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ble_service.class), service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        return main;
    }

    /** From the projects screen, online: a project, then a blast of it, as a user taps them. */
    void openBlast(int project, int blast) {
        RecyclerView projects = page(top(), R.id.container_project, 0).findViewById(R.id.rv_project);
        Waits.until(() -> rows(projects) > project);
        row(projects, project).performClick();
        Waits.until(() -> top() instanceof BlastFragment);
        RecyclerView blasts = view(R.id.rv_blast);
        Waits.until(() -> rows(blasts) > blast);
        row(blasts, blast).findViewById(R.id.rv_bg).performClick();
        Waits.until(() -> top() instanceof BoreholeFragment);
    }

    /** Signed in, the main screen up and the holes of North Pit's surveyed blast listed. */
    void openSurveyedBlast() throws Exception {
        signedIn("ana.silva@minetools.example", "surveys2026");
        start();
        openBlast(0, 0);
        RecyclerView holes = view(R.id.rv_borehole);
        Waits.until(() -> rows(holes) == 6);
    }

    /** From the hole list, a hole: its details page. */
    View openHole(int position) {
        RecyclerView holes = view(R.id.rv_borehole);
        Waits.until(() -> rows(holes) > position);
        row(holes, position).performClick();
        Waits.until(() -> top() instanceof BoreholeRootFragment);
        return page(top(), R.id.container, 0);
    }

    /** Taps an item of the drawer. */
    void drawer(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Waits.pass(10);
    }

    /** The broadcasts of an action that the app sends from now on. */
    List<Intent> caught(String action) {
        List<Intent> got = new ArrayList<>();
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** What the app last offered to share through the chooser. */
    Intent shared() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T top() {
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.clMain);
    }

    <T extends View> T view(int id) {
        Fragment top = top();
        return top.requireView().findViewById(id);
    }

    /** The page at a position of a ViewPager that a fragment fills with its child fragments. */
    static View page(Fragment root, int pagerId, int position) {
        return root.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position).requireView();
    }

    /** The dialog on top, as the user sees it. */
    static AlertDialog dialog() {
        Waits.pass(10);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers the dialog on top with its positive button. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.pass(10);
    }

    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Taps a row as a user does, after the list has laid it out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
