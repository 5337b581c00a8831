/*
 * Shows the probe's calibration progress for the gyroscope, accelerometer, magnetometer and whole
 * system, using values broadcast from the Bluetooth link. onResume registers a receiver and
 * subscribes to calibration notifications, and onPause undoes both. Each "dev.calibration.value"
 * broadcast updates the progress bars and the check or warning icons. The save button is enabled
 * once every reading reaches 3. Save tells the probe to keep the calibration and stops the
 * updates. Delete tells it to drop the calibration, starts the updates again and resets the
 * display. StartCalibrationRequest can poll the probe each second as well.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;

import java.util.Timer;
import java.util.TimerTask;

public class CalibrationScreen extends Fragment
{
    ImageView ivAccel, ivGyro, ivMag, ivIMU;
    ProgressBar pbAccell, pbGyro, pbMag, pbIMU;
    Button mSaveCalibration, mDeleteCalibration;
    MyBroadcastReceiver br;

    /**
     * Each flag is true only while the latest broadcast reported 3 for that sensor.
     */
    boolean gyroCalibrated, accelCalibrated, magCalibrated, imuCalibrated;
    IntentFilter intentFilter;

    Toast toast;

    Handler handler;
    Timer timer;
    TimerTask doAsynchronousTask;
    public CalibrationScreen()
    {
        gyroCalibrated= false;
        accelCalibrated = false;
        magCalibrated = false;
        imuCalibrated = false;
    }

    /**
     * With true, it creates a new Timer whose task runs at once and then every 1000 ms. With
     * false, it cancels and purges the Timer last created.
     */
    public void StartCalibrationRequest(boolean run)
    {
        if(run)
        {
            // Handler() binds to the looper of the calling thread, so the posted request runs
            // there and not on the Timer's own background thread.
            handler = new Handler();
            timer = new Timer();

            doAsynchronousTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            ((MainActivity)getActivity()).mBLE.getCalibrationData();
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 0,1000);
        }
        else
        {
            timer.cancel();
            timer.purge();
        }
    }


    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive (Context context, Intent intent)
        {
            int system, gyro, accel, mag;

            Log.d("Intent Action", intent.getAction());

            switch (intent.getAction())
            {
                case "dev.calibration.value":
                    // A missing extra reads as 0, which shows as an empty bar and a warning icon.
                    system = intent.getIntExtra("system", 0);
                    gyro = intent.getIntExtra("gyro", 0);
                    accel = intent.getIntExtra("accel", 0);
                    mag = intent.getIntExtra("mag", 0);

                    // Above API level N the animated setProgress overload is used, and older
                    // versions set the value directly.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
                    {
                        pbMag.setProgress(mag, true);
                        pbGyro.setProgress(gyro, true);
                        pbAccell.setProgress(accel, true);
                        pbIMU.setProgress(system, true);
                    }
                    else
                    {
                        pbMag.setProgress(mag);
                        pbGyro.setProgress(gyro);
                        pbAccell.setProgress(accel);
                        pbIMU.setProgress(system);
                    }

                    // Only the value 3 counts as calibrated. For example, gyro=2 sets the warning
                    // icon and clears gyroCalibrated, even if it was calibrated before.
                    if( gyro == 3 )
                    {
                        gyroCalibrated = true;
                        ivGyro.setImageResource(R.drawable.ic_check_black_24dp);
                    }
                    else
                    {
                        gyroCalibrated = false;
                        ivGyro.setImageResource(R.drawable.ic_warning_black_24dp);
                    }

                    if( mag == 3 )
                    {
                        magCalibrated = true;
                        ivMag.setImageResource(R.drawable.ic_check_black_24dp);
                    }
                    else
                    {
                        magCalibrated = false;
                        ivMag.setImageResource(R.drawable.ic_warning_black_24dp);
                    }

                    if( accel == 3 )
                    {
                        accelCalibrated = true;
                        ivAccel.setImageResource(R.drawable.ic_check_black_24dp);
                    }
                    else
                    {
                        accelCalibrated = false;
                        ivAccel.setImageResource(R.drawable.ic_warning_black_24dp);
                    }

                    if( system == 3 )
                    {
                        imuCalibrated = true;
                        ivIMU.setImageResource(R.drawable.ic_check_black_24dp);
                    }
                    else
                    {
                        imuCalibrated = false;
                        ivIMU.setImageResource(R.drawable.ic_warning_black_24dp);
                    }

                    if(toast != null)
                    {
                        toast.cancel();
                    }
                    // All four readings must be 3 in the same broadcast. The save button then
                    // takes its enabled styling, and notifications stop so the display holds that
                    // state.
                    if (accelCalibrated && magCalibrated && gyroCalibrated && system == 3)
                    {
                        mSaveCalibration.setEnabled(true);
                        mSaveCalibration.setTextColor(Color.parseColor("#ffffff"));
                        mSaveCalibration.setBackgroundResource(R.drawable.bt_go);
                        ((MainActivity) getActivity()).mBLE.subscribeCalibrationDataNotifications(false);
                    }

                    break;

                case "dev.connection.status":
                    // Subscription follows the link state, so calibration updates start again
                    // after a reconnect and stop on disconnect.
                    if(intent.getBooleanExtra("connected", false))
                    {
                        ((MainActivity)getActivity()).mBLE.subscribeCalibrationDataNotifications(true);
                    }
                    else
                    {
                        ((MainActivity)getActivity()).mBLE.subscribeCalibrationDataNotifications(false);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new receiver is made on every resume. The filter is kept in a field so the delete
        // button can register it again.
        br = new MyBroadcastReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("dev.calibration.value");
        intentFilter.addAction("dev.connection.status");
        ContextCompat.registerReceiver(getActivity(), br, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ((MainActivity) getActivity()).mBLE.subscribeCalibrationDataNotifications(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, such as after the save button has already unregistered it. The exception is
        // ignored here so the unsubscribe below still runs.
        try
        {
            getActivity().unregisterReceiver(br);
        }
        catch (IllegalArgumentException ex)
        {

        }
        ((MainActivity) getActivity()).mBLE.subscribeCalibrationDataNotifications(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calibration, container, false);
        ((MainActivity)getActivity()).setActionBarTitle("Calibration Screen");


        ivAccel = view.findViewById(R.id.iv_calibration_accelerometer);
        ivGyro = view.findViewById(R.id.iv_calibration_gyro);
        ivMag = view.findViewById(R.id.iv_calibration_magnatometer);
        ivIMU = view.findViewById(R.id.iv_calibration_imu);

        pbMag = view.findViewById(R.id.pb_calibration_magnetometer);
        pbGyro = view.findViewById(R.id.pb_calibration_gyroscope);
        pbAccell = view.findViewById(R.id.pb_calibration_accelerometer);
        pbIMU = view.findViewById(R.id.pb_calibration_imu);

        mSaveCalibration = view.findViewById(R.id.bt_save_calibration);
        mDeleteCalibration = view.findViewById(R.id.bt_delete_calibration);

        mSaveCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).mBLE.setCalibration(true);
                // Calibration is saved on the probe, then notifications stop and the receiver is
                // unregistered, so later values no longer change the screen.
                Snackbar.make(getActivity().findViewById(R.id.clMain), "Calibration Saved", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                ((MainActivity)getActivity()).mBLE.subscribeCalibrationDataNotifications(false);
                try
                {
                    getActivity().unregisterReceiver(br);
                }
                catch (IllegalArgumentException ex)
                {

                }
            }
        });

        mDeleteCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)getActivity()).mBLE.setCalibration(false);
                Snackbar.make(getActivity().findViewById(R.id.clMain), "Calibration Deleted, probe is resetting", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                // The receiver is registered again and notifications resumed because a save may
                // have removed both. Icons and bars are then reset to the uncalibrated state until
                // new values arrive.
                ContextCompat.registerReceiver(getActivity(), br, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                ((MainActivity)getActivity()).mBLE.subscribeCalibrationDataNotifications(true);

                ivAccel.setImageResource(R.drawable.ic_warning_black_24dp);
                ivGyro.setImageResource(R.drawable.ic_warning_black_24dp);
                ivMag.setImageResource(R.drawable.ic_warning_black_24dp);
                ivIMU.setImageResource(R.drawable.ic_warning_black_24dp);

                pbAccell.setProgress(0);
                pbGyro.setProgress(0);
                pbIMU.setProgress(0);
                pbMag.setProgress(0);
            }
        });
        // Save starts disabled with the waiting style, and only a broadcast with all four readings
        // at 3 enables it.
        mSaveCalibration.setEnabled(false);

        mSaveCalibration.setBackgroundResource(R.drawable.bt_wait);
        mSaveCalibration.setTextColor(getResources().getColor(R.color.colorAccent));
        return view;
    }
}
