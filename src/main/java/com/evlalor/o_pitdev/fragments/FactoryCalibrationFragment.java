/*
 * Guides a factory calibration of the probe's roll: the user turns the probe in 15-degree steps,
 * and each Next click stores the current angle reading with the target roll. Live sensor values
 * arrive as broadcasts from MainActivity's BLE service. The receiver is registered in onResume and
 * removed in onPause; it updates the canvas and enables Next only while the angle is level. After
 * the 360-degree sample, showList gives every sample a deviation and offers to write the list to
 * the probe. A separate button asks the service to delete the stored factory calibration.
 */
package com.evlalor.o_pitdev.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.factory_calibration;
import com.evlalor.o_pitdev.helpers.calibrationCanvas;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.ble_service;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class FactoryCalibrationFragment extends Fragment {

    ConstraintLayout cLayout;
    calibrationCanvas mCCanvas;
    TextView mCalibrationMessage,mCalibrationStatus;

    /**
     * Created with the fragment, so the same instance is registered in onResume and unregistered
     * in onPause.
     */
    MyBroadcastReceiver br = new MyBroadcastReceiver();
    mathvini mMath;
    Button mCalibrationNext,mCalibrationDelete,mSetOffset;
    Timer timer;

    DecimalFormat format;

    /**
     * Roll in degrees the user should turn to next. It starts at 15 in onCreateView and rises by
     * 15 per Next click up to 360. After the last sample it becomes 375, so further clicks match
     * neither branch.
     */
    float roll_target;
    /**
     * Latest values from the sensor broadcast; Next stores angle, not roll, together with the
     * target.
     */
    float roll,angle;

    /**
     * Samples in click order, one per target from 15 to 360, so 24 once complete; showList fills
     * in each one's deviation.
     */
    ArrayList<factory_calibration> mCalibrationValues;

    ble_service mBLE;


    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dev.sensor.value");
        filter.addAction("dev.connection.status");
        filter.addAction("dev.calibration.status");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. Sensor
        // notifications are then switched on, and the calibration status is requested; its reply
        // arrives as dev.calibration.status.
        ContextCompat.registerReceiver(getActivity(), br, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ((MainActivity) getActivity()).mBLE.subscribeSensorDataNotifications(true);
        ((MainActivity) getActivity()).mBLE.getcalibrationstatus();
    }


    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).mBLE.subscribeSensorDataNotifications(false);

        // Notifications are switched off first, then the receiver is removed, undoing onResume.
        getActivity().unregisterReceiver(br);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mMath = new mathvini();
        // The cast assumes the host is MainActivity; this shared BLE service is used by both
        // buttons and by the dialog in showList.
        mBLE = ((MainActivity) getContext()).mBLE;
        mCalibrationValues = new ArrayList<>();

        DecimalFormatSymbols customSymbol = new DecimalFormatSymbols(Locale.getDefault());
        // Forces '.' as the decimal separator whatever the device locale, so 1.5 never prints as
        // 1,5.
        customSymbol.setDecimalSeparator('.');
        format = new DecimalFormat("0.##");
        format.setDecimalFormatSymbols(customSymbol);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factory_calibration, container, false);
        ((MainActivity) getActivity()).setActionBarTitle("Probe Status");
        cLayout = view.findViewById(R.id.cl_calibrationCanvas);
        mCCanvas = new calibrationCanvas(getActivity());

        mCalibrationMessage = view.findViewById(R.id.tv_calibration_instruction);
        mCalibrationNext = view.findViewById(R.id.bt_calibration_next);
        mCalibrationDelete = view.findViewById(R.id.bt_delete_factory_cal);
        mCalibrationStatus = view.findViewById(R.id.tv_calibration_status);

        cLayout.addView(mCCanvas);
        roll_target = 15.0f;
        mCalibrationMessage.setText("Please rotate the probe to " + roll_target + " degrees.");
        mCCanvas.setTarget(roll_target);
        cLayout.invalidate();


        mCalibrationDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBLE.deleteFactoryCal();
            }
        });

        mCalibrationNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Float steps of 15 stay exact, so the target reaches exactly 360 and the equality
                // branch below is hit. Clicks at 15 through 345 store a sample and advance; the
                // click at 360 stores the 24th sample and opens the result dialog.
                if (roll_target < 360){
                    factory_calibration mFactoryCal = new factory_calibration(angle,roll_target);
                    mCalibrationValues.add(mFactoryCal);

                    roll_target += 15.0f;
                    mCalibrationMessage.setText("Please rotate the probe to " + roll_target + " degrees.");
                    mCCanvas.setTarget(roll_target);

                }else if(roll_target == 360){
                    // last position reached, evaluate the collected samples
                    factory_calibration mFactoryCal = new factory_calibration(angle,roll_target);
                    mCalibrationValues.add(mFactoryCal);
                    showList();
                    // Moves the target to 375, past both branches, so the dialog cannot reopen and
                    // no more samples are added.
                    roll_target += 15.0f;
                }

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Intent Action", intent.getAction());
            // Only the three actions added to the filter in onResume reach this switch.
            switch (intent.getAction()) {


                case "dev.connection.status":
                    if (intent.getBooleanExtra("connected", false))
                        ((MainActivity) getActivity()).mBLE.subscribeSensorDataNotifications(true);
                    else {
                        ((MainActivity) getActivity()).mBLE.subscribeSensorDataNotifications(false);
                    }
                    break;

                case "dev.sensor.value":
                    roll = intent.getFloatExtra("roll", 0.0f);
                    angle = intent.getFloatExtra("angle", 0.0f);
                    // Only an angle from 88 to 92 degrees counts as level. For example, 87.5
                    // disables Next and shows the flat-surface prompt, while 90.3 re-enables it
                    // and restores the rotate prompt. This runs on every sensor broadcast.
                    if (angle < 88 || angle > 92)
                    {
                        mCalibrationMessage.setText("Please Place The Device on a Flat Surface");
                        mCalibrationNext.setEnabled(false);
                    } else {
                        mCalibrationMessage.setText("Please rotate the probe to " + roll_target + " degrees.");
                        mCalibrationNext.setEnabled(true);
                    }

                    // The canvas gets every reading, level or not, and invalidate makes it redraw.
                    mCCanvas.setRollandAngle(roll, angle);
                    mCCanvas.invalidate();
                    break;

                case "dev.calibration.status":
                    // A missing extra counts as not calibrated.
                    boolean status = intent.getBooleanExtra("calibrated",false);
                    if(status){
                        mCalibrationStatus.setText("Calibrated");
                    }
                    else {
                        mCalibrationStatus.setText("Not Calibrated");
                    }
                    break;

            }

        }

    }

    /**
     * Requires a non-empty list, since get(0) seeds hi and lo; the Next handler always adds a
     * sample before calling this.
     */
    void showList(){

        //get the calibration angle
        float mean;


        float hi = mCalibrationValues.get(0).angle;
        float lo = mCalibrationValues.get(0).angle;


        for (factory_calibration x : mCalibrationValues) {
            if (hi < x.angle)
                hi = x.angle;

            if (lo > x.angle)
                lo = x.angle;
        }

        // This is the midpoint of the range, not the average of all samples: angles from 89.2 to
        // 90.8 give 90.0 however many samples lie in between.
        mean = (hi + lo) / 2;


        // assign calibration offset to list
        for (factory_calibration x : mCalibrationValues) {
            // Positive when a sample read below the midpoint: with mean 90.0, an angle of 89.2
            // gives 0.8 and 90.8 gives -0.8.
            x.deviation = mean - x.angle;
        }

        // The values reach the probe only through "Send to Probe"; "Cancel" writes nothing.

        CharSequence[] calibrationList = new CharSequence[mCalibrationValues.size()];

        for (int i = 0; i < mCalibrationValues.size(); i++) {
            calibrationList[i] = "[" + mCalibrationValues.get(i).roll + "] " + mCalibrationValues.get(i).deviation;
        }

        AlertDialog.Builder alert_settings = new AlertDialog.Builder(getActivity());
        alert_settings.setTitle("Calibration Result");
        alert_settings.setMessage("Highest Value: " + hi + "\nLowest Value: " + lo + "\nMean " + mean + "\n");
        alert_settings.setPositiveButton("Send to Probe", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the whole list, deviations included, through the BLE service.
                mBLE.writeFactoryCal(mCalibrationValues);




            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertCal = alert_settings.create();
        alertCal.show();

    }


}
