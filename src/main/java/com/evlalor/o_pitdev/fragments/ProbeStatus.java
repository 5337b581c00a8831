/*
 * Shows live probe orientation along with the probe's calibration state and firmware version, all
 * fed by broadcasts. When resumed, it registers a receiver for four actions. It then asks the
 * activity's mBLE object to start sensor notifications and to request calibration status and
 * firmware. The inner receiver turns each reply into text-view updates, and sensor values also go
 * to a drawn canvas. When paused, it stops the notifications and unregisters the receiver. The
 * fragment lifecycle runs onCreateView before onResume, so the views the receiver writes to exist
 * by then.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.helpers.statusCanvas;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;

public class ProbeStatus extends Fragment {

    ConstraintLayout   cLayout;
    statusCanvas       mCCanvas;
    /**
     * Holds the pattern "0.#", which shows at most one decimal digit: 12.36 becomes "12.3" or
     * "12.4" after rounding, and 5.0 becomes "5". The separator is forced to '.' whatever the
     * device locale.
     */
    DecimalFormat      format;
    TextView           mHeading;
    TextView           mAngle;
    TextView           mRoll;
    TextView           mCalibrationStatus;
    TextView           mFirmware;
    Button             mSetOffset;
    mathvini           mMath;
    Timer              timer;
    ImageView          ivCal;

    /**
     * One instance, created with the fragment, is registered in onResume and unregistered in
     * onPause, so each register call is matched by an unregister of the same object.
     */
    MyBroadcastReceiver br = new MyBroadcastReceiver();

    @Override
    public void onResume() {
        super.onResume();
        // listen for comming messages from bluetooth service
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dev.sensor.value");
        intentFilter.addAction("dev.connection.status");
        intentFilter.addAction("dev.calibration.status");
        intentFilter.addAction("dev.firmware.version");

        // Not exported, so only broadcasts from inside the app are delivered. Registering before
        // the requests below lets the replies they prompt be received.
        ContextCompat.registerReceiver(getActivity(), br, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ((MainActivity)getActivity()).mBLE.subscribeSensorDataNotifications(true);
        ((MainActivity)getActivity()).mBLE.getcalibrationstatus();
        ((MainActivity)getActivity()).mBLE.getFirmware();// get the firmware version

    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).mBLE.subscribeSensorDataNotifications(false);
        getActivity().unregisterReceiver(br); // remove the broadcast receiver

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMath = new mathvini();

        // Takes the locale's symbols but overrides only the decimal separator; with a
        // comma-decimal locale, 12.3 still prints "12.3".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator('.');
        format = new DecimalFormat("0.#");
        format.setDecimalFormatSymbols(symbols);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        ((MainActivity)getActivity()).setActionBarTitle("Probe Info");

        cLayout  = view.findViewById(R.id.cl_calibrationCanvas);

        // The canvas is built in code and added into the layout's container view. From then on it
        // is redrawn from sensor broadcasts.
        mCCanvas = new statusCanvas(getActivity());

        cLayout.addView(mCCanvas);
        cLayout.invalidate();

        mHeading     = view.findViewById(R.id.tv_heading);
        mAngle       = view.findViewById(R.id.tv_angle);
        mRoll        = view.findViewById(R.id.tv_roll);
        ivCal        = view.findViewById(R.id.iv_calibration_check);

        mCalibrationStatus = view.findViewById(R.id.tv_calibration_info);

        mFirmware          = view.findViewById(R.id.tv_firmware_info);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Intent Action", intent.getAction());

            // Only the four actions registered in onResume reach this receiver. An action that
            // matched none of the cases would do nothing.
            switch (intent.getAction()) {
                case "dev.connection.status":

                    // A missing extra counts as disconnected. The subscription follows the link
                    // state: on when connected, off when not.
                    boolean connected = intent.getBooleanExtra("connected", false);

                    if (connected){
                        ((MainActivity)getActivity()).mBLE.subscribeSensorDataNotifications(true);
                    }
                    else{
                        ((MainActivity)getActivity()).mBLE.subscribeSensorDataNotifications(false);
                    }

                    break;
                case "dev.calibration.status":

                    // A missing extra is treated as uncalibrated, so the warning text and icon are
                    // shown.
                    boolean calibration = intent.getBooleanExtra("calibrated", false);

                    if (calibration){
                        mCalibrationStatus.setText("Manual calibration found, this will ensure you get reliable measurements.");
                        ivCal.setImageResource(R.drawable.ic_check_black_24dp);
                    }else{
                        mCalibrationStatus.setText("No manual calibration was found or applied to the probe, in order to get the best results, please go to the calibration screen and follow the instructions.");
                        ivCal.setImageResource(R.drawable.ic_warning_black_24dp);
                    }

                    break;


                case "dev.firmware.version":
                    String firmware = intent.getStringExtra("f_version");
                    mFirmware.setText(firmware);

                    break;
                case "dev.sensor.value":

                    // Any missing value defaults to 0. Roll appears only as text; the canvas is
                    // given just angle and heading, then invalidated so it redraws with them.
                    float head = intent.getFloatExtra("azimuth", 0);
                    float angle= intent.getFloatExtra("angle", 0);
                    float roll = intent.getFloatExtra("roll", 0);

                    mAngle.setText(format.format(angle));
                    mRoll.setText(format.format(roll));
                    mHeading.setText(format.format(head));

                    mCCanvas.setAngleAzimuth(angle, head);
                    mCCanvas.invalidate();

                    break;
            }
        }
    }


}
