/*
 * Hosts the app's main screen: a navigation drawer and an options menu whose choices swap
 * fragments in the clMain container, plus probe status icons driven by broadcasts from the bound
 * ble_service. onCreate builds the toolbar, drawer and first project list; onResume asks for fine
 * location and, only once it is granted, binds the service and registers the receiver for the
 * probe's "dev.*" actions, which onPause unregisters. The back-stack depth acts as the screen
 * level, so onBackPressed, showWeakConnection and closeSurvey use its count to pick titles, menu
 * items and survey handling. The current blast and hole live on the App object, and the share and
 * magnetic-correction dialogs read them, write files and ask the borehole fragment to refresh.
 */
package com.evlalor.o_pitdev;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.CSV;
import com.evlalor.o_pitdev.data_structures.deviation.RHD;
import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.fragments.BoreholeFragment;
import com.evlalor.o_pitdev.fragments.BoreholeRootFragment;
import com.evlalor.o_pitdev.fragments.CalibrationScreen;
import com.evlalor.o_pitdev.fragments.FactoryCalibrationFragment;
import com.evlalor.o_pitdev.fragments.PairedDevicesFragmentBLE;
import com.evlalor.o_pitdev.fragments.ProbeStatus;
import com.evlalor.o_pitdev.fragments.ProjectRootFragment;
import com.evlalor.o_pitdev.fragments.ReportFragment;
import com.evlalor.o_pitdev.fragments.SettingsFragment;
import com.evlalor.o_pitdev.fragments.SurveyFragment;
import com.evlalor.o_pitdev.fragments.VisualizeError;
import com.evlalor.o_pitdev.fragments.WifiUpdate;
import com.evlalor.o_pitdev.helpers.ActionReceiver;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.internet;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.App;
import com.evlalor.o_pitdev.services.ble_service;
import com.evlalor.o_pitdev.services.bluetoothService;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ServiceCallbacks {

    /**
     * Fragment manager captured when the field is set up, used by the options-menu and drawer
     * transactions that swap screens in clMain.
     */
    public FragmentManager fm = getSupportFragmentManager();
    /**
     * Keeps drawer_to_back from installing its toolbar click listener twice; back_to_drawer clears
     * the listener and resets this flag so the next call installs it again.
     */
    private boolean mToolBarNavigationListenerIsRegistered = false;

    /**
     * Request code handed to the in-app update flow and matched again in onActivityResult.
     */
    private static final int MY_REQUEST_CODE = 10;

    /**
     * Binding callbacks for ble_service; mBLE stays null until onServiceConnected runs, so code
     * that uses it must allow for the unbound case.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this when the service's connection is lost, not on a normal
            // unbindService, and the probe work is then told to abort.
            mBLE.Abort();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            // The cast holds because the bound service hands back its own LocalBinder, which gives
            // direct access to the service instance.
            ble_service.LocalBinder mLocalBinder = (ble_service.LocalBinder) service;
            mBLE = mLocalBinder.getServerInstance();
        }
    };
    /**
     * Probe-side helper exposed to fragments through this public field.
     */
    public bluetoothService mBS;
    /**
     * Network helper created in onCreate; it also runs its own update check at the end of
     * onCreate.
     */
    public internet mNet;
    /**
     * Set to this activity in onCreate; the FileProvider calls in shareDialog use it as their
     * context.
     */
    Context context;
    private Menu mOptionsMenu;

    /**
     * File helper used to zip the files directory and to save a blast after a magnetic correction.
     */
    file_manager mFile;

    /**
     * Play Core update manager; its asynchronous check in onCreate may launch an immediate update
     * flow.
     */
    AppUpdateManager appUpdateManager;
    FakeAppUpdateManager fUpdate;

    private ConnectionNoticeReceiver messageReceiver;

    /**
     * The private "vault" preferences, which hold the user name, email and saved hole filter list.
     */
    SharedPreferences prefs;
    public String username;
    public String email;
    TextView tv_sb_email;
    TextView tv_sb_name;
    public int blastId;

    /**
     * The hole is kept on the App object rather than here, so fragments and later activity
     * instances read the same current hole.
     */
    public void setHole(hole new_hole){
        ((App) getApplication()).setHole(new_hole);
    }

    public hole getHole() {
        return ((App) getApplication()).getHole();
    }

    /**
     * Relies on setSupportActionBar having run in onCreate; before that getSupportActionBar
     * returns null.
     */
    public void setActionBarTitle(String new_title) {
        getSupportActionBar().setTitle(new_title);
    }

    /**
     * Receiver for the "open.play.store" action; onResume registers it each time and onPause
     * unregisters it, so the two calls must stay paired.
     */
    ActionReceiver br;



    /**
     * Only the update request is checked here, and a non-OK result is just logged; the app keeps
     * running on the current version.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == MY_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.d("Update Result", "Update flow failed! Result code: " + resultCode);
            }
        }
    }

    /**
     * Builds the toolbar, update check, helpers, drawer, user header and first fragment in order;
     * the layout has to be set before any findViewById call below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        br = new ActionReceiver(this);
        context = this;


        // The update check is asynchronous; the listener runs later, and only when an update is
        // available and an immediate update is allowed does it start the full-screen flow, whose
        // result comes back through onActivityResult with MY_REQUEST_CODE.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    // For a flexible update, use AppUpdateType.FLEXIBLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Request the update.
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            // Pass the intent that is returned by 'getAppUpdateInfo()'.
                            appUpdateInfo,
                            // The current activity making the update request.
                            AppUpdateType.IMMEDIATE,
                            // Include a request code to later monitor this update request.
                            this,
                            MY_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // A failure to launch the update flow is only printed, and start-up carries
                    // on.
                    e.printStackTrace();
                }
            }
        });

        startBLEStuff();


        // Shared Gson instance that filterDialog uses to read and write the JSON list of hole
        // filters.
        gson = new Gson();
        mMath = new mathvini();


        // A hole with one step, angle 13.62 and heading 113.07, zero offset and step value 2, is
        // run through DeviationToPoints with a zero magnetic offset during start-up.
        hole mTestHole = new hole();
        step mTestStep = new step(1614339409L);
        mTestStep.angle = 13.62f;
        mTestStep.heading = 113.07f;

        mTestHole.offset = 0.0f;
        mTestHole.step = 2;
        ArrayList<step> mSteps = new ArrayList<step>();
        mSteps.add(mTestStep);
        mTestHole.steps = mSteps;

        mMath.DeviationToPoints(mTestHole, 0.0);


        // Context that magneticCorrection passes to its dialog builder.
        mContext = this;
        // Lifts every StrictMode thread check on the main thread, so disk and network calls made
        // from it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mFile = new file_manager(this);



        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's hamburger icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        mNet = new internet(this);


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The factory calibration entry is fetched now so it can be made visible below when the
        // email domain matches; otherwise it keeps whatever visibility the menu gives it.
        Menu mMenu = navigationView.getMenu();
        MenuItem mItem = mMenu.findItem(R.id.nav_factory_cal);
        serviceIntent = new Intent(this, ble_service.class);
        // When no user has been saved, the name and email fall back to fixed defaults.
        prefs = getSharedPreferences("vault", MODE_PRIVATE);
        username = prefs.getString("user_name","John Doe");
        email = prefs.getString("user_email","johndoe@boretrack.example");

        String domain = email.split("@")[1];
        if (domain.toLowerCase().equals("boretrack.example")){
            mItem.setVisible(true);
            opitEmployee = true;
        }

        // Header view 0 of the navigation drawer holds the name and email labels.
        View mView = navigationView.getHeaderView(0);
        tv_sb_email = mView.findViewById(R.id.sb_email);
        tv_sb_name = mView.findViewById(R.id.sb_name);
        tv_sb_name.setText(username);
        tv_sb_email.setText(email);




        // The project list is the root screen: it is placed with replace and no back-stack entry,
        // so the back-stack count is 0 while it shows, and it receives online set to true.
        Fragment mFragment = new ProjectRootFragment();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("online", true);
        mFragment.setArguments(mBundle);
        FragmentTransaction mFT = fm.beginTransaction();
        mFT.replace(R.id.clMain, mFragment);
        mFT.commit();


        messageReceiver = new ConnectionNoticeReceiver();
        mNet.checkAppUpdate();

    }

    /**
     * Hides the up arrow and reports the event handled without popping anything; the real back
     * action for the toolbar arrow comes from the listener set in drawer_to_back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        return true;
    }


    /**
     * Zips the whole internal files directory into file_dump.zip in the app's external files
     * directory and offers it through a chooser; the drawer's help item leads here.
     */
    void share_files_dir() {
        mFile.zipFileAtPath(getFilesDir().toString(),getExternalFilesDir(null).toString()+"/file_dump.zip");
        // Installs a VM policy built with no checks, replacing any earlier VM policy for the
        // process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The authority string has to match the FileProvider declared in the manifest, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.evlalor.o_pitdev.fileprovider", new File(getExternalFilesDir(null).toString()+"/file_dump.zip"));


        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, "Zip Files Dump");
        share.setType("application/zip");
        startActivity(Intent.createChooser(share, null));


    }


    /**
     * Switches the toolbar from the drawer hamburger to a back arrow and locks the drawer closed,
     * so deeper screens cannot open it by swipe.
     */
    public void drawer_to_back(){

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        if (!mToolBarNavigationListenerIsRegistered) {
            // The arrow runs the same onBackPressed logic as the hardware key, but does nothing
            // while backLocked is set.
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Doesn't have to be onBackPressed
                    if (!backLocked){
                        onBackPressed();
                    }
                }
            });

            mToolBarNavigationListenerIsRegistered = true;
        }
    }

    /**
     * Undoes drawer_to_back: the drawer can open again, the hamburger returns and the arrow
     * listener is removed.
     */
    public void back_to_drawer(){
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.setToolbarNavigationClickListener(null);
        mToolBarNavigationListenerIsRegistered = false;
    }

    /**
     * Back handling has three paths: an open drawer is closed; a set backLocked shows a wait
     * message; otherwise the back-stack count decides what happens, with a two-press exit at the
     * root.
     */
    @Override
    public void onBackPressed() {

        // Looks the drawer up again; it is the same view held in the drawer field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }  else if (!backLocked){
            // At the root, with count 0, the first press only arms the exit flag; a second press
            // within 2000 ms reaches the default case below and super.onBackPressed finishes the
            // activity.
            if (doubleBackToExitPressedOnce || getSupportFragmentManager().getBackStackEntryCount() != 0) {
                Log.d("BackStack Count", String.valueOf(getSupportFragmentManager().getBackStackEntryCount()));



                // Stays false only in the survey case that shows the confirm dialog, where the pop
                // is left to the fragment's abandon call.
                boolean is_top_fragment = false;
                // The count is read before the pop, so each case sets up the screen that the pop
                // reveals; count 1 means the pop returns to the project root, which gets its title
                // and the drawer back.
                switch (getSupportFragmentManager().getBackStackEntryCount()) {
                    case 1:
                        setActionBarTitle("Projects");
                        back_to_drawer();
                        is_top_fragment = true;
                        break;
                    // Popping from count 2 returns to the blast list, where the blast-level items
                    // share, report, magnetic, consistency and filter are hidden.
                    case 2:
                        setActionBarTitle("Blasts");
                        share.setVisible(false);
                        report.setVisible(false);
                        magnetic.setVisible(false);
                        consistency.setVisible(false);
                        filter.setVisible(false);
                        is_top_fragment = true;
                        break;
                    // Popping from count 3 returns to the borehole list of the current blast: the
                    // title comes from blastName, the blast-level items reappear and the fragment
                    // tagged "borehole" reloads its holes.
                    case 3:
                        setActionBarTitle(this.blastName);
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("borehole");
                        share.setVisible(true);
                        report.setVisible(true);
                        magnetic.setVisible(true);
                        consistency.setVisible(true);
                        filter.setVisible(true);
                        if (fragment instanceof BoreholeFragment){
                            ((BoreholeFragment) fragment).refreshBoreholes();
                        }

                        is_top_fragment = true;
                        break;
                    // At count 4 a present survey fragment is not popped here: Yes calls abandon
                    // on the fragment in clMain, and No only dismisses; without a survey fragment
                    // the pop goes ahead normally.
                    case 4:

                        Fragment f = getSupportFragmentManager().findFragmentByTag("survey_fragment");
                        if (f instanceof SurveyFragment){
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // Add the buttons
                            builder.setMessage("Going back to the previous screen will result in data loss, are you sure?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // If clMain holds something other than a
                                            // SurveyFragment the ClassCastException is swallowed,
                                            // and Yes then does nothing.
                                            try {
                                                SurveyFragment mSurveyFragment = (SurveyFragment) getSupportFragmentManager().findFragmentById(R.id.clMain);
                                                if (mSurveyFragment != null){
                                                    mSurveyFragment.abandon();

                                                }
                                            }catch (ClassCastException e){

                                            }

                                        }
                                    })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            is_top_fragment = true;
                        }



                        break;
                    default:
                        is_top_fragment = true;

                }

                if (is_top_fragment){
                    super.onBackPressed();
                }
            }else {
                // First press at the root: arm the flag, show a hint and clear the flag again
                // after 2000 ms, so only a second press inside that window exits.
                this.doubleBackToExitPressedOnce = true;

                Snackbar.make(findViewById(R.id.clMain), "Press \"Back\" again to exit BoreTrack", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce=false;
                    }
                }, 2000);
            }
        }else {
            // Back is refused while backLocked is set, and only this message is shown.
            Snackbar.make(findViewById(R.id.clMain), "Syncronizing Process is Running, Please Wait.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }


    boolean doubleBackToExitPressedOnce = false;
    /**
     * The items are fetched by position, so the order in R.menu.main must stay 0 IMU, 1
     * connection/battery, 2 filter, 3 share, 4 report, 5 magnetic, 6 consistency, or the wrong
     * items get hidden and changed. Blast-level items start hidden and onBackPressed toggles them;
     * the IMU item shows only for opitEmployee, and if the probe is already connected when the
     * menu is rebuilt the check icon is set at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        mOptionsMenu = menu;

        filter = mOptionsMenu.getItem(2);
        filter.setVisible(false);

        imu_state = mOptionsMenu.getItem(0);
        connection_state = mOptionsMenu.getItem(1);
        share = mOptionsMenu.getItem(3);
        share.setVisible(false);
        report = mOptionsMenu.getItem(4);
        report.setVisible(false);
        magnetic = mOptionsMenu.getItem(5);
        magnetic.setVisible(false);
        consistency = mOptionsMenu.getItem(6);
        consistency.setVisible(false);

        if (!opitEmployee){
            imu_state.setVisible(false);
        }

        if (isConnected){
            connection_state.setIcon(R.drawable.ic_check_black_24dp);
        }



        return true;
    }
    /**
     * Icon slot that MyBroadcastReceiver uses for both connection state and battery level.
     */
    public MenuItem connection_state;
    public MenuItem imu_state;
    public MenuItem report;
    public MenuItem share;
    public MenuItem magnetic;
    public MenuItem consistency;




    /**
     * Set in onCreate from the email domain; it controls the IMU item and the factory calibration
     * entry.
     */
    boolean opitEmployee = false;




    public MenuItem filter;
    /**
     * The IMU, battery and filter items return early; share, report, visualize error and magnetic
     * fall through to the super call, which reports them unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_imu) {
            // Shows the last four calibration values received through "dev.calibration.value"; all
            // four are 0 until the first broadcast arrives.
            Snackbar.make(findViewById(R.id.clMain), "IMU: "+imu+" | Magnetometer: "+mag+" | Gyroscope: "+gyro+" | Accelerometer: "+accel, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return true;
        } else if (id == R.id.action_favorite){
            // With no connection nothing is shown; when connected, status 0 gives the percentage,
            // 1 the charging text and 2 the full text, and any other status shows nothing.
            if (isConnected){
                if (battery_status == 0){
                    Snackbar.make(findViewById(R.id.clMain), "The Battery Level is "+battery_level+"%", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if (battery_status == 1){
                    Snackbar.make(findViewById(R.id.clMain), "The Battery is currently charging.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }else if (battery_status == 2){
                    Snackbar.make(findViewById(R.id.clMain), "The Battery is fully charged.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }


            }



            return true;
        }else if (id == R.id.action_filter){
            filterDialog(this);
            return true;
        }else if (id == R.id.action_share){
            shareDialog(this);
        }
        if (id == R.id.action_report){
            // Report and error views are added on top of the current fragment, not swapped in, so
            // the screen underneath stays and the back-stack count grows by one.
            FragmentTransaction mFT = fm.beginTransaction();
            mFT.add(R.id.clMain, new ReportFragment());
            mFT.addToBackStack(null);
            mFT.commit();

        }
        if (id == R.id.action_visualize_error){
            FragmentTransaction mFT = fm.beginTransaction();
            mFT.add(R.id.clMain, new VisualizeError());
            mFT.addToBackStack(null);
            mFT.commit();

        }

        if (id==R.id.action_magnetic_correction){
            magneticCorrection();
        }

        return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            // The project list is swapped in without a back-stack entry and without the online
            // argument given in onCreate; the replace is committed before the pops are queued, and
            // both run later in that order.
            FragmentTransaction mFT = fm.beginTransaction();
            mFT.replace(R.id.clMain, new ProjectRootFragment(), "project_fragment");
            mFT.commit();


            // popBackStack is asynchronous, so the count does not shrink while looping; the loop
            // queues exactly one pop per entry, for example three pops for a count of 3.
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }


        } else if (id == R.id.nav_gallery) {

            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("select_probe");
            // When the tagged fragment already shows, the selection is ignored, so repeated taps
            // do not stack copies of the same screen.
            if (!(mFragment instanceof PairedDevicesFragmentBLE)){
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction mFT = fm.beginTransaction();
                mFT.replace(R.id.clMain, new PairedDevicesFragmentBLE(), "select_probe");
                mFT.addToBackStack(null);
                mFT.commit();
            }






        } else if (id == R.id.nav_update) {
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("update_probe");
            if (!(mFragment instanceof WifiUpdate)){
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction mFT = fm.beginTransaction();
                mFT.replace(R.id.clMain, new WifiUpdate(), "update_probe");
                mFT.addToBackStack(null);
                mFT.commit();
            }


        } else if (id == R.id.nav_slideshow) {
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("settings");
            if (!(mFragment instanceof SettingsFragment)){
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction mFT = fm.beginTransaction();
                mFT.replace(R.id.clMain, new SettingsFragment(), "settings");
                mFT.addToBackStack(null);
                mFT.commit();
            }

        }

        else if (id == R.id.nav_status){
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("probe_status");
            if (!(mFragment instanceof ProbeStatus)){
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction mFT = fm.beginTransaction();
                mFT.replace(R.id.clMain, new ProbeStatus(), "probe_status");
                mFT.addToBackStack(null);
                mFT.commit();
            }
        }
        else if (id == R.id.nav_factory_cal){
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("factory_calibration");
            if (!(mFragment instanceof FactoryCalibrationFragment)){
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction mFT = fm.beginTransaction();
                mFT.replace(R.id.clMain, new FactoryCalibrationFragment(), "factory_calibration");
                mFT.addToBackStack(null);
                mFT.commit();
            }
        }
        else if (id == R.id.nav_calibration_screen){
            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("calibration_screen");
            if (!(mFragment instanceof CalibrationScreen)){
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction mFT = fm.beginTransaction();
                mFT.replace(R.id.clMain, new CalibrationScreen(), "calibration_screen");
                mFT.addToBackStack(null);
                mFT.commit();
            }
        } else if (id == R.id.action_shutdown){
            // mBLE stays null until onServiceConnected runs; unbound, there is no probe to shut down.
            if (mBLE != null) mBLE.shutdown();
        }
        else if (id == R.id.nav_help){
            // Shares a zip of the app's internal files.
            share_files_dir();
        }
        else if (id == R.id.nav_send) {
            // Logging out removes the user, token, device list and login counter from the vault,
            // then opens SplashScreen and finishes this activity; the saved hole filter stays.
            // apply updates the in-memory values at once, so the splash screen already sees them
            // removed.
            SharedPreferences.Editor editor = getSharedPreferences("vault", MODE_PRIVATE).edit();
            editor.remove("user_email");
            editor.remove("user_name");
            editor.remove("token");
            editor.remove("device_list");
            editor.remove("login_counter");

            editor.apply();
            Intent intent = new Intent(this, SplashScreen.class);
            startActivity(intent);
            finish();

        }

        // The drawer is closed after every selection, handled or not.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }



    void startBLEStuff(){
    }

    /**
     * Service instance set by mConnection on bind; null before that.
     */
    public ble_service mBLE;
    Context mContext;
    boolean mBounded;
    /**
     * Converts a hole's deviation steps into survey points; used at start-up and for magnetic
     * correction.
     */
    mathvini mMath;

    /**
     * br is registered on every resume to pair with onPause. Only after the location permission is
     * granted is the service bound and a fresh MyBroadcastReceiver registered for the seven probe
     * actions, marked not exported so only this app's broadcasts reach it.
     */
    @Override
    protected void onResume() {
        super.onResume();


        RxPermissions rxPermissions = new RxPermissions(this);
        IntentFilter filter = new IntentFilter("open.play.store");
        registerReceiver(br, filter);
        // The subscribe callback runs when the user answers the permission prompt, or at once if
        // access was granted before.
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
            if (granted) { // Always true pre-M
                startService();
                mBR = new MyBroadcastReceiver();


                IntentFilter filter_two = new IntentFilter();
                filter_two.addAction("dev.sensor.value");
                filter_two.addAction("dev.connection.status");
                filter_two.addAction("dev.battery.level");
                filter_two.addAction("dev.battery.status");
                filter_two.addAction("dev.new.data");
                filter_two.addAction("dev.data.error");
                filter_two.addAction("dev.calibration.value");
                ContextCompat.registerReceiver(this, mBR, filter_two, ContextCompat.RECEIVER_NOT_EXPORTED);

            }
        });

        // This check runs right away rather than after the answer, so the notice also shows while
        // the prompt is still open.
        if(!rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)){
            Snackbar.make(findViewById(R.id.clMain), "You need to allow location access for the probe to work. We don't gather location information.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(br);
        // mBR is only created after a grant, so it may still be null here.
        if (mBR != null){
            unregisterReceiver(mBR);
        }
    }

    public Intent serviceIntent;
    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed; the service is not started
     * with startService here.
     */
    public void startService(){
        bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Stops and unbinds; unbindService throws IllegalArgumentException when nothing is bound, and
     * that case is ignored.
     */
    public void stopService(){
        try {
            stopService(serviceIntent);
            unbindService(mConnection);
        }catch (IllegalArgumentException e){

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The service is never bound when location access was denied
        try {
            unbindService(mConnection);
        }catch (IllegalArgumentException e){

        }
    }

    /**
     * Looks for a running service whose class name equals serviceClass's name, returning true on
     * the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }






    /**
     * Turns the probe's broadcasts into field values and toolbar icons; dynamically registered
     * receivers run on the main thread, so the menu items can be changed directly.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Intent Action", intent.getAction());
            switch (intent.getAction()) {
                case "dev.battery.level":
                    // The level icon is only changed when the status is 0; thresholds are strict,
                    // so 76 shows full, 60 shows the 75 icon, 26 the 50 icon, 11 the 25 icon and
                    // 10 or below the red empty icon.
                    battery_level = intent.getIntExtra("level",0);
                    if (battery_status == 0){

                        if (battery_level>75){
                            connection_state.setIcon(R.drawable.battery_level_full);
                        }else {
                            if (battery_level>50) {
                                connection_state.setIcon(R.drawable.battery_level_75);
                            } else {
                                if (battery_level>25){
                                    connection_state.setIcon(R.drawable.battery_level_50);
                                }else {
                                    if (battery_level>10){
                                        connection_state.setIcon(R.drawable.battery_level_25);
                                    }else {
                                        connection_state.setIcon(R.drawable.battery_level_empty_red);
                                    }
                                }
                            }

                        }


                    }
                    break;
                case "dev.new.data":

                    break;
                // A data error closes any survey dialog and shows the weak connection notice.
                case "dev.data.error":

                    showWeakConnection();

                    break;
                case "dev.connection.status":
                    // Connecting only sets the flag and the IMU item, leaving the icon for the
                    // next battery broadcast; disconnecting sets the warning icon and hides the
                    // IMU item for every user.
                    boolean connection_status = intent.getBooleanExtra("connected", false);
                    if (connection_status){
                        isConnected = true;
                        if (opitEmployee) {
                            imu_state.setVisible(true);
                        }

                    }else {
                        connection_state.setIcon(R.drawable.ic_warning_black_24dp);
                        isConnected = false;
                        imu_state.setVisible(false);

                    }
                    break;
                case "dev.battery.status":
                    // Status 1 and 2 set the charging icons; status 0 keeps the current icon until
                    // the next level broadcast redraws it.
                    battery_status = intent.getIntExtra("status",0);
                    if (battery_status == 1){
                        connection_state.setIcon(R.drawable.battery_level_charging);
                    } else if (battery_status == 2){
                        connection_state.setIcon(R.drawable.battery_level_charging_full);
                    }
                    break;
                case "dev.calibration.value":
                    // The four values are kept for the IMU snackbar; the OK icon shows only when
                    // all four equal 3, so 3, 3, 2, 3 gives the not-OK icon.
                    imu = intent.getIntExtra("system",0);
                    gyro = intent.getIntExtra("gyro",0);
                    accel = intent.getIntExtra("accel",0);
                    mag = intent.getIntExtra("mag",0);

                    if (imu == 3 && gyro == 3 && accel == 3 && mag == 3){
                        imu_state.setIcon(R.drawable.imu_ok);
                    } else {
                        imu_state.setIcon(R.drawable.imu_not_ok);
                    }

                    break;
            }









        }
    }




    Gson gson;
    public class ConnectionNoticeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            //noinspection UnusedAssignment
            boolean connected = b.getBoolean("connected");
        }
    }

    public boolean online;
    /**
     * Title that onBackPressed restores when popping back to a blast's borehole list.
     */
    public String blastName;

    @Override
    public void showWeakConnection(){
        if (getSupportFragmentManager().getBackStackEntryCount() == 4){
            SurveyFragment mSurveyFragment = (SurveyFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.clMain);
            if (mSurveyFragment!= null) mSurveyFragment.dismissDialog();
            backLocked =false;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_connection_error, null);

        builder.setTitle("Weak Connection");
        builder.setView(dialogView);

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // Ok only closes the dialog; setCancelable(false) means this button is the only way to
            // close it.
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        }).setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();



    }


    /**
     * Asks the fragment tagged "viewpagerBorehole" to match its holes, then sends an implicit
     * "refresh_notice" broadcast for any receiver listening for it.
     */
    public void matchholes(){
        Fragment mFragment = getSupportFragmentManager().findFragmentByTag("viewpagerBorehole");
        if (mFragment instanceof BoreholeRootFragment){
            ((BoreholeRootFragment) mFragment).matchHoles();
        }
        Intent intent = new Intent();
        intent.setAction("refresh_notice");
        sendBroadcast(intent);
    }

    // Tells the open survey screen to discard itself
    @Override
    public void closeSurvey(){
        // Acts only at count 4, where the survey screen sits; clearing backLocked after abandon
        // lets the back key work again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 4){
            SurveyFragment mSurveyFragment = (SurveyFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.clMain);
            if (mSurveyFragment!= null) mSurveyFragment.abandon();
            backLocked =false;
        }
    }



    ActionBarDrawerToggle toggle;



    /**
     * Static so fragments can call it with their activity; when nothing has focus, a new View
     * gives the call a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Last battery percentage from "dev.battery.level"; status starts at 0, the state in which
     * level icons are drawn.
     */
    public int battery_level;
    public int battery_status = 0;
    public boolean isConnected;

    DrawerLayout drawer;
    MyBroadcastReceiver mBR;
    int accel;
    int mag;
    int gyro;
    int imu;

    /**
     * While true, the back key and toolbar arrow only show the wait message; showWeakConnection
     * and closeSurvey clear it at count 4.
     */
    public boolean backLocked;


    /**
     * Filter choices are read from and written to the vault under "hole_filter_properties". The
     * buttons are wired in onShow so Apply can save and refresh before dismissing by hand.
     */
    void filterDialog(Context mContext){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_hole_filter, null);

        CheckBox mCBProduction = view.findViewById(R.id.cb_production);
        CheckBox mCBContour = view.findViewById(R.id.cb_contour);
        CheckBox mCBBuffer = view.findViewById(R.id.cb_buffer);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please Select Which Holes to Show");
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton("Apply", null);
        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {


                // When the key is absent all three types are checked; a saved empty list "[]"
                // leaves every box unchecked next time, since the default applies only to a
                // missing key.
                ArrayList<String> hole_filters = gson.fromJson(
                        prefs.getString("hole_filter_properties", "[\"Production\", \"Buffer\", \"Contour\"]"),
                        new TypeToken<ArrayList<String>>() {}.getType());


                for (String str: hole_filters){
                    if (str.equals("Buffer")){
                        mCBBuffer.setChecked(true);
                    }
                    if (str.equals("Contour")){
                        mCBContour.setChecked(true);
                    }
                    if (str.equals("Production")){
                        mCBProduction.setChecked(true);
                    }
                }


                // getButton only returns the buttons once the dialog is shown, which is why they
                // are wired inside onShow.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Names are saved in the fixed order Production, Buffer, Contour whatever
                        // order they were loaded in; unchecking Contour alone saves
                        // ["Production","Buffer"].
                        ArrayList<String> filter_properties = new ArrayList<>();
                        if (mCBProduction.isChecked()) filter_properties.add("Production");
                        if (mCBBuffer.isChecked()) filter_properties.add("Buffer");
                        if (mCBContour.isChecked()) filter_properties.add("Contour");


                        dialog.dismiss();
                        SharedPreferences.Editor editor = getSharedPreferences("vault", MODE_PRIVATE).edit();
                        editor.putString("hole_filter_properties", gson.toJson(filter_properties));
                        editor.apply();
                        // Only a shown fragment tagged "borehole" is refreshed; other screens read
                        // the new filter when they next load.
                        Fragment mBoreholeFragment = getSupportFragmentManager().findFragmentByTag("borehole");
                        if (mBoreholeFragment instanceof BoreholeFragment){

                            ((BoreholeFragment) mBoreholeFragment).refreshBoreholes();
                        }
                    }
                });

                b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });


        dialog.show();


    }

    /**
     * Exports the App's current blast as CSV or RHD, writes it to the app's external files
     * directory and hands it to a share chooser; with no radio button chosen, Share only closes
     * the dialog.
     */
    void shareDialog(Context mContext){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_share, null);

        RadioGroup radioGroup = dialogView.findViewById(R.id.rg_share);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please select the file format");
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton("Share", null);
        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (radioGroup.getCheckedRadioButtonId() == R.id.rb_csv){

                            CSV mCSV = new CSV(((App) getApplication()).getBlast());
                            String name = ((App) getApplication()).getBlast().blast_name;

                            // Spaces and slashes become underscores so the blast name is a single
                            // file name, for example "Pit 3/North" gives "Pit_3_North.csv".
                            name = name.replace(' ', '_');
                            name = name.replace("/", "_");
                            name+=".csv";
                            File file = new File(mContext.getExternalFilesDir(null).toString(), name);
                            // A file that cannot be written is not shared.
                            try {


                                // createNewFile leaves an existing file in place, and
                                // FileOutputStream then truncates it, so the file holds only this
                                // export; getBytes uses the platform default charset, UTF-8 on
                                // Android.
                                file.createNewFile();
                                try (FileOutputStream fOut = new FileOutputStream(file)) {
                                    fOut.write(mCSV.getCSVString().getBytes());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Snackbar.make(findViewById(R.id.clMain), "The CSV file could not be written", Snackbar.LENGTH_LONG).show();
                                dialog.dismiss();
                                return;
                            }


                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());

                            // The URI points at the same file just written, built again from
                            // getExternalFilesDir and the cleaned name.
                            Uri uri = FileProvider.getUriForFile(context, "com.evlalor.o_pitdev.fileprovider", new File(getExternalFilesDir(null).toString()+"/"+name));


                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_SUBJECT, "CSV File Report For Blast \""+ ((App) getApplication()).getBlast().blast_name+"\"");
                            share.setType("text/plain");
                            Intent shareIntent = Intent.createChooser(share, null);




                            startActivity(shareIntent);





                        }
                        if (radioGroup.getCheckedRadioButtonId() == R.id.rb_rhd){

                            // Same steps as the CSV branch, with the RHD builder and the .rhd
                            // extension.
                            RHD mRHD = new RHD(((App) getApplication()).getBlast());
                            String name = ((App) getApplication()).getBlast().blast_name;
                            name = name.replace(' ', '_');
                            name = name.replace("/", "_");
                            name+=".rhd";

                            File file = new File(mContext.getExternalFilesDir(null).toString(), name);
                            // A file that cannot be written is not shared.
                            try {


                                file.createNewFile();
                                try (FileOutputStream fOut = new FileOutputStream(file)) {
                                    fOut.write(mRHD.getRHDString().getBytes());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Snackbar.make(findViewById(R.id.clMain), "The RHD file could not be written", Snackbar.LENGTH_LONG).show();
                                dialog.dismiss();
                                return;
                            }

                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());

                            Uri uri = FileProvider.getUriForFile(context, "com.evlalor.o_pitdev.fileprovider", new File(getExternalFilesDir(null).toString()+"/"+name));

                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.putExtra(Intent.EXTRA_SUBJECT, "RHD File Report For Blast \""+ ((App) getApplication()).getBlast().blast_name+"\"");
                            share.setType("text/plain");
                            Intent shareIntent = Intent.createChooser(share, null);

                            startActivity(shareIntent);

                        }

                        // Runs on success and when neither format was chosen; the failure paths
                        // above dismiss before their return.
                        dialog.dismiss();
                    }
                });

                b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });


        dialog.show();


    }




    /**
     * Applies a magnetic offset in degrees to the whole current blast, recomputes its surveys,
     * saves it and flags the borehole screen.
     */
    void magneticCorrection(){
        LayoutInflater inflater = getLayoutInflater();
        View parent_layout = inflater.inflate(R.layout.dialog_magnetic_correction, null);
        EditText etMagneticOffset = parent_layout.findViewById(R.id.et_magnetic_correction);


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("Define Magnetic Offset");
        builder.setView(parent_layout);
        builder.setCancelable(true);
        builder.setPositiveButton("Ok", null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        float mag_offset;
                        try {
                            // Input that does not parse as a float, including an empty field,
                            // becomes 0, which is in range and is applied as a zero offset.
                            mag_offset = Float.parseFloat(etMagneticOffset.getText().toString());
                        }catch (Exception e){
                            mag_offset = 0f;
                        }

                        // The allowed range is -180 to 180 inclusive; 181 or -180.5 shows the
                        // message and keeps the dialog open, while 180 is accepted.
                        if (mag_offset>180){
                            Snackbar.make(parent_layout, "Magnetic Correction Outside Values", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }else if (mag_offset<-180){
                            Snackbar.make(parent_layout, "Magnetic Correction Outside Values", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }else {
                            // The offset is stored on the blast and every hole with at least one
                            // step gets a survey rebuilt from its steps with the new offset; for
                            // example -12.5 recomputes each such hole. Holes without steps keep
                            // their previous survey.
                            blast mBlast = ((App) getApplication()).getBlast();
                            mBlast.magnectic_correction = mag_offset;
                            for (hole mHole: mBlast.holes){
                                if (mHole.steps.size()>0){
                                    mHole.survey = mMath.DeviationToPoints(mHole, mag_offset);
                                }
                            }
                            ((App) getApplication()).setBlast(mBlast);

                            // The updated blast is put back on the App object and saved to file
                            // under the current project's ServerId, so the correction survives a
                            // restart.
                            mFile.save_blast(mBlast, ((App) getApplication()).getProject().ServerId);

                            Fragment mFragment = getSupportFragmentManager().findFragmentByTag("borehole");
                            // Only a shown fragment tagged "borehole" is told to show its magnetic
                            // offset banner.
                            if (mFragment instanceof BoreholeFragment){
                                ((BoreholeFragment) mFragment).magneticOffsetBanner();
                            }

                            dialog.dismiss();
                        }

                    }
                });
            }
        });
        dialog.show();



    }


}
