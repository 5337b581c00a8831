/*
 * Runs one probe survey of the hole held by App, driven by two flags. Start sends the measure
 * command, and the probe's confirming "dev.measuring.command" sets measuring, which enables
 * marking steps by button or shake. Finish sets finishing, shows a modal dialog and sends the stop
 * command. The stop confirmation then requests the log, and the following "dev.new.data" runs
 * surveyDownloaded, which matches steps to App.mList records, stores them in the hole and leaves.
 * showState redraws the buttons and depth from the flags after each change.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.data_structures.probe_measurement;
import com.evlalor.o_pitdev.helpers.ShakeDetector;
import com.evlalor.o_pitdev.services.App;
import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Surveys the current hole with the probe: the probe measures while the user pushes it along the
 * hole and marks a step (button or shake) at each advance of hole.step; at the end the probe's log
 * is downloaded, every step takes the reading of its second, and the hole goes back to
 * BoreholeRootFragment through "refresh.borehole.info".
 */
public class SurveyFragment extends Fragment {

    hole mHole;
    MainActivity mActivity;
    SharedPreferences prefs;
    /**
     * Steps in marking order; the depth shown is their count times hole.step, and this list itself
     * becomes the hole's steps after the download.
     */
    ArrayList<step> mSteps = new ArrayList<>();
    /**
     * Set only when the probe confirms the measure command and cleared only by leave; while false,
     * Start is shown and marking is off.
     */
    boolean measuring;
    /**
     * True from finishSurvey until dismissDialog: it blocks more steps and a second finish, and
     * routes the stop confirmation and new data to the download.
     */
    boolean finishing;

    TextView mDepth;
    TextView mReading;
    Button mStart;
    Button mMarkStep;
    Button mFinish;
    AlertDialog mDialog;
    DecimalFormat format = new DecimalFormat("0.0");

    ToneGenerator mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    SensorManager mSensorManager;
    ShakeDetector mShakeDetector;
    MyBroadcastReceiver br = new MyBroadcastReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey, container, false);
        // The host must be MainActivity, since the fragment drives its mBLE and backLocked.
        mActivity = (MainActivity) getActivity();
        mHole = ((App) mActivity.getApplication()).getHole();
        prefs = mActivity.getSharedPreferences("vault", Context.MODE_PRIVATE);

        mDepth = view.findViewById(R.id.tv_survey_depth);
        mReading = view.findViewById(R.id.tv_survey_reading);
        mStart = view.findViewById(R.id.bt_survey_start);
        mMarkStep = view.findViewById(R.id.bt_survey_step);
        mFinish = view.findViewById(R.id.bt_survey_finish);

        mStart.setOnClickListener(v -> {
            // Start stays disabled until the probe answers: a refused command enables it again, a
            // confirmed one hides it.
            mStart.setEnabled(false);
            // Offsets go to the probe before the measure command, and only when the bno_offset
            // setting is on.
            if (prefs.getBoolean("bno_offset", false)) mActivity.mBLE.applyBNOOffsets();
            mActivity.mBLE.measuring(true);
        });
        mMarkStep.setOnClickListener(v -> markStep());
        mFinish.setOnClickListener(v -> finishSurvey());

        // The phone's accelerometer lets the user mark a step by shaking it, hands on the rods.
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mShakeDetector = new ShakeDetector();
        // The shake count is ignored: each shake event marks one step, under the same checks as
        // the button.
        mShakeDetector.setOnShakeListener(count -> markStep());
        showState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dev.measuring.command");
        filter.addAction("dev.new.data");
        filter.addAction("dev.sensor.value");
        // Not exported, so other apps' broadcasts don't reach it; onPause undoes this and each
        // registration below.
        ContextCompat.registerReceiver(mActivity, br, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mActivity.mBLE.subscribeSensorDataNotifications(true);
        // Without an accelerometer, shaking does nothing and only the button marks steps.
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            mSensorManager.registerListener(mShakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTone.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(mShakeDetector);
        mActivity.mBLE.subscribeSensorDataNotifications(false);
        mActivity.unregisterReceiver(br);
    }

    /**
     * A step is stamped with the epoch second of the phone's clock, the clock that was written to
     * the probe, so it names the log record the probe took in that second.
     */
    void markStep() {
        if (!measuring || finishing) return;
        // Integer division truncates to the second, e.g. 105400 ms gives 105; two marks in one
        // second get the same stamp and so the same record.
        mSteps.add(new step(System.currentTimeMillis() / 1000));
        // Sound and vibration default to on when the settings were never saved.
        if (prefs.getBoolean("audio", true)) mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        if (prefs.getBoolean("vibrate", true))
            ((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
        showState();
    }

    void finishSurvey() {
        if (!measuring || finishing) return;
        // Finishing with no steps is refused with a message, and the survey keeps measuring.
        if (mSteps.size() < 1) {
            Snackbar.make(mActivity.findViewById(R.id.clMain), "Mark at least one step first", Snackbar.LENGTH_LONG).show();
            return;
        }
        // Set before the stop command, so the receiver turns its confirmation into a log request
        // instead of ignoring it.
        finishing = true;
        mActivity.backLocked = true;
        ProgressBar progress = new ProgressBar(mActivity);
        // Not cancelable: only dismissDialog closes it.
        mDialog = new AlertDialog.Builder(mActivity).setTitle("Downloading the survey from the probe")
                .setView(progress).setCancelable(false).create();
        mDialog.show();
        mActivity.mBLE.measuring(false);
        showState();
    }

    void showState() {
        String unit = mHole.imperial ? " ft" : " m";
        // For 3 steps of 2 in metres this reads "Depth: 6.0 m (3 steps)"; the unit only labels the
        // number, nothing is converted.
        mDepth.setText("Depth: " + format.format(mSteps.size() * mHole.step) + unit + " (" + mSteps.size() + " steps)");
        mStart.setVisibility(measuring ? View.GONE : View.VISIBLE);
        mMarkStep.setEnabled(measuring && !finishing);
        mFinish.setEnabled(measuring && !finishing);
    }

    /**
     * Each step takes the angle and heading of the record of its second; it is stable when the
     * records on either side agree with it within 0.2 degrees. The hole is matched when every step
     * found its record.
     */
    public static boolean matchSteps(ArrayList<step> steps, ArrayList<probe_measurement> records) {
        int found = 0;
        // For each step, the first record whose epoch equals its second wins; a step with no such
        // record keeps its earlier values and is not counted.
        for (step mStep : steps) {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).epoch != mStep.timestamp) continue;
                mStep.angle = records.get(i).angle;
                mStep.heading = records.get(i).azimuth;
                // The first and last records are compared on their one side only. With angles 5,
                // 9, 5.1 at seconds 104 to 106, the step at 105 takes 9 and is unstable, as its
                // neighbours differ by 4 and 3.9.
                mStep.stable = (i == 0 || Math.abs(records.get(i - 1).angle - mStep.angle) <= 0.2f)
                        && (i == records.size() - 1 || Math.abs(records.get(i + 1).angle - mStep.angle) <= 0.2f);
                found++;
                break;
            }
        }
        // An empty step list counts as matched, 0 of 0.
        return found == steps.size();
    }

    void surveyDownloaded() {
        // The records are copied into a new list, so later changes to the App.mList list itself do
        // not reach the hole's allData.
        ArrayList<probe_measurement> records = new ArrayList<>(((App) mActivity.getApplication()).mList);
        mHole.matched = matchSteps(mSteps, records);
        mHole.steps = mSteps;
        mHole.allData = records;
        mHole.uploaded = false;
        ((App) mActivity.getApplication()).setHole(mHole);
        mActivity.sendBroadcast(new Intent("refresh.borehole.info"));
        leave();
    }

    /** Leaves the survey and goes back to the hole, keeping nothing of what was measured. */
    public void abandon() {
        // The stop command is sent only while measuring and only if finishSurvey has not already
        // sent it.
        if (measuring && !finishing) mActivity.mBLE.measuring(false);
        mActivity.mBLE.Abort();
        leave();
    }

    void leave() {
        measuring = false;
        dismissDialog();
        // backLocked is cleared on every way out, undoing finishSurvey.
        mActivity.backLocked = false;
        getParentFragmentManager().popBackStack();
    }

    public void dismissDialog() {
        if (mDialog != null) mDialog.dismiss();
        finishing = false;
        showState();
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "dev.measuring.command":
                    if (!intent.getBooleanExtra("success", false)) {
                        mStart.setEnabled(true);
                        Snackbar.make(mActivity.findViewById(R.id.clMain), "The probe did not take the command", Snackbar.LENGTH_LONG).show();
                    } else if (intent.getBooleanExtra("measure", false)) {
                        measuring = true;
                        showState();
                    } else if (finishing) {
                        mActivity.mBLE.getSurveyData();
                    }
                    break;
                case "dev.new.data":
                    // Data that arrives outside finishing is ignored.
                    if (finishing) surveyDownloaded();
                    break;
                case "dev.sensor.value":
                    mReading.setText("Angle " + format.format(intent.getFloatExtra("angle", 0))
                            + "º  Azimuth " + format.format(intent.getFloatExtra("azimuth", 0)) + "º");
                    break;
            }
        }
    }
}
