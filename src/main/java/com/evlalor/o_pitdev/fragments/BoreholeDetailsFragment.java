/*
 * Lets the user edit the planned angle, azimuth, length, comment and offset of the current hole,
 * start a survey, and repair unstable survey steps. All edits go into mHole, the hole object that
 * the App returns. The focus listeners, the broadcast receivers and the fix button write to it,
 * and the later survey and save steps read from it. Receivers are registered in onResume and
 * unregistered in onPause, so they only act while the fragment is resumed. On pause the hole is
 * written to a file, and its comment is uploaded when the activity is online.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.comment;
import com.evlalor.o_pitdev.data_structures.blast.dev_co_upload;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.deviation;
import com.evlalor.o_pitdev.data_structures.deviation.quarterion;
import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.App;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class BoreholeDetailsFragment extends Fragment {

    //operational:
    DecimalFormat format;
    String probleSample;
    quarterion quat;
    deviation dev;
    /**
     * Fetched from the App in onCreate and again in onResume; the listeners below change it
     * directly instead of working on a copy.
     */
    hole mHole; //primary data storage.
    mathvini mMath;
    file_manager mFile;
    /**
     * Read from the "vault" preferences in onCreateView; it decides whether lengths and steps are
     * shown in feet or meters.
     */
    boolean imperial; //measurement system.
    Gson gson;
    Boolean online;

    //UI
    TextView measurementMode;
    TextView tvLength;
    TextView tvStep;
    TextView tvOffset;
    Button mStartSurvey;
    Button mGetTheorericalData;
    Button mFixSurvey;
    EditText mComment;
    EditText mOffeset;
    EditText mAngle;
    EditText mAzimuth;
    EditText mLength;
    EditText realAngle;
    EditText realAzimuth;
    EditText realLength;
    ConstraintLayout mSurveyUnstable;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    RadioGroup rgStep;
    RadioGroup rgStepFt;
    RadioButton one_meter;
    RadioButton two_meters;
    RadioButton three_meters;
    RadioButton five_feet;
    RadioButton ten_feet;

    /**
     * Created anew in each onResume, so every register call in onResume has a matching unregister
     * in onPause.
     */
    MyBroadcastReceiver br;
    IntentFilter filter;

    /**
     * Created once in onCreate and registered for "refresh_notice" in each onResume.
     */
    refresh2D refreshListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFile = new file_manager(getContext());
        mMath = new mathvini();
        // Forces '.' as the decimal separator whatever the device locale, and shows at most two
        // decimals with no trailing zeros: 12.0 shows as "12" and 4.567 as "4.57".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        format = new DecimalFormat("0.##");
        format.setDecimalFormatSymbols(otherSymbols);
        gson = new Gson();
        mHole = ((App)getActivity().getApplication()).getHole();
        refreshListener = new refresh2D();
    }

    void checkSurveyStability(){
        /*
            Shows the unstable survey notice when any step of the hole is unstable
            and the activity is offline; hides it otherwise.
         */
        int isSurveyStable = 1;
        // A hole with no steps counts as stable, so the unstable notice stays hidden before any
        // survey.
        for(step mStep: mHole.steps)
        {
           if(!mStep.stable){
               isSurveyStable = 0;
           }
       }
       // Casts the host to MainActivity; the fragment can only run inside that activity.
       if(isSurveyStable == 0 && !((MainActivity)getActivity()).online){
           mSurveyUnstable.setVisibility(View.VISIBLE);
       }

       else{
           mSurveyUnstable.setVisibility(View.GONE);
       }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Gson mGson = new Gson();
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_borehole_details, container, false);

        //Fixed Reading:
        realAngle = rootView.findViewById(R.id.et_angle_real);
        realAzimuth = rootView.findViewById(R.id.et_azimuth_real);
        realLength = rootView.findViewById(R.id.et_length_real);

        //Manual Reading
        mAngle = rootView.findViewById(R.id.et_angle_planed);
        mAzimuth = rootView.findViewById(R.id.et_azimuth_planed);
        mLength = rootView.findViewById(R.id.et_length_planed);
        mComment = rootView.findViewById(R.id.et_comment);
        mSurveyUnstable = rootView.findViewById(R.id.cl_survey_unstable);

        //Labels:
        tvLength = rootView.findViewById(R.id.tv_length);
        tvStep = rootView.findViewById(R.id.tv_step);
        tvOffset = rootView.findViewById(R.id.tv_offset);
        measurementMode = rootView.findViewById(R.id.tv_measurement_mode_2);


        mStartSurvey = rootView.findViewById(R.id.bt_start_survey);
        mGetTheorericalData = rootView.findViewById(R.id.bt_info_from_probe);
        mFixSurvey = rootView.findViewById(R.id.bt_fix_survey);
        one_meter = rootView.findViewById(R.id.rb_1);
        two_meters = rootView.findViewById(R.id.rb_2);
        three_meters = rootView.findViewById(R.id.rb_3);
        five_feet = rootView.findViewById(R.id.rb_1_ft);
        ten_feet = rootView.findViewById(R.id.rb_2_ft);
        rgStep = rootView.findViewById(R.id.rg_step_m);
        rgStepFt = rootView.findViewById(R.id.rg_step_ft);
        mOffeset = rootView.findViewById(R.id.et_offset);

        // The hole keeps its length in meters and the field shows feet in imperial mode (1 m is
        // 3.281 ft).
        mAngle.setText(format.format(mHole.angle));
        mAzimuth.setText(format.format(mHole.azimuth));
        mComment.setText(mHole.DevCo);

        // The "vault" preferences hold the imperial flag, the saved step choices and the uphole
        // flag that the start button reads.
        prefs = getContext().getSharedPreferences("vault", Context.MODE_PRIVATE);
        imperial = prefs.getBoolean("imperial",false);

        if(imperial){
            // For example, a stored length of 10 shows as "32.81" in imperial mode.
            mLength.setText(format.format(mHole.length * 3.281));
        }
        else{
            mLength.setText(format.format(mHole.length));
        }

        // Only one of the two step groups is visible, so the start button reads only the group for
        // the current unit system.
        if(imperial){
            rgStep.setVisibility(View.GONE);
            rgStepFt.setVisibility(View.VISIBLE);
        }
        else{
            rgStep.setVisibility(View.VISIBLE);
            rgStepFt.setVisibility(View.GONE);
        }

        // The offset and the uphole or downhole label are only filled in once the hole has survey
        // steps.
        if(mHole.steps.size()>0) {
            mOffeset.setText(String.valueOf(mHole.offset));


            if(mHole.uphole){
                measurementMode.setText("Uphole");
            }else{
                measurementMode.setText("Downhole");
            }

            checkSurveyStability();
        }

                //Adds focus listeners to facilitate field editing...

            mAngle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Every focus change, gained or lost, sends "refresh_notice", which refresh2D
                    // handles by recomputing the real values and the stability notice.
                    Intent mIntent = new Intent("refresh_notice");
                    getActivity().sendBroadcast(mIntent);
                    // On losing focus, text that does not parse is replaced by the stored angle,
                    // which then parses and is written back. Empty text is also restored, and any
                    // other number is stored. A value above 180 is capped: typing "200" first
                    // stores 200, then sets both the field and the hole to 180.
                    if (!hasFocus) {
                        try{ Float.parseFloat(mAngle.getText().toString());
                        }catch(NumberFormatException x){ // in case we insert a string.
                            mAngle.setText(format.format(mHole.angle));
                        }

                        if(mAngle.getText().toString().equals("")){
                            mAngle.setText(format.format(mHole.angle));
                        }else{mHole.angle = Float.parseFloat(mAngle.getText().toString());}
                        if(Float.parseFloat(mAngle.getText().toString())>180){
                            mAngle.setText(String.valueOf(180));
                            mHole.angle = 180;
                        }
                    }
                    else { // on Focus:
                        // On focus, the current value moves into the hint and the field is cleared
                        // for new input; leaving the field empty restores the value through the
                        // empty-text branch.
                        mAngle.setHint(mAngle.getText().toString());
                        mAngle.setText("");
                    }
                }
            }
            );

        mAzimuth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Intent mIntent = new Intent("refresh_notice");
                getActivity().sendBroadcast(mIntent);
                // Same steps as the angle field, but capped at 360: entering "400" leaves 360 in
                // both the field and the hole.
                if (!hasFocus) {
                    try{
                        Float.parseFloat(mAzimuth.getText().toString());
                    } catch(NumberFormatException x){
                        mAzimuth.setText(format.format(mHole.azimuth));
                    }
                    if (mAzimuth.getText().toString().equals("")) {
                        mAzimuth.setText(format.format(mHole.azimuth));
                    } else {
                        mHole.azimuth = Float.parseFloat(mAzimuth.getText().toString());
                    }
                    if (Float.parseFloat(mAzimuth.getText().toString()) > 360) {
                        mAzimuth.setText(String.valueOf(360));
                        mHole.azimuth = 360;
                    }
                } else {
                    mAzimuth.setHint(mAzimuth.getText().toString());
                    mAzimuth.setText("");
                }
            }
        });

        mLength.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Intent mIntent = new Intent("refresh_notice");
                getActivity().sendBroadcast(mIntent);
                if (!hasFocus) {
                    try{
                        Float.parseFloat(mLength.getText().toString());
                    }
                    catch (NumberFormatException x)
                    {
                        // Redisplays the stored meters in the current units when the typed text
                        // does not parse.
                        mLength.setText(format.format(mHole.length * (imperial ? 3.281 : 1)));
                    }
                    if (mLength.getText().toString().equals("")) {
                        mLength.setText(format.format(mHole.length * (imperial ? 3.281 : 1)));
                    } else {
                        // The typed value is in display units, so feet are turned back into meters
                        // before being stored: 32.81 ft becomes 10 m. No cap is applied to length.
                        mHole.length = Float.parseFloat(mLength.getText().toString()) / (imperial ? 3.281f : 1);
                    }
                } else {
                    mLength.setHint(mLength.getText().toString());
                    mLength.setText("");
                }
            }
        });

        // Restores the saved step choices, defaulting to 1 m and 5 ft. A saved value with no
        // matching case leaves that group with nothing checked.
        int selectedStep = prefs.getInt("selected_offset", 1);
        switch(selectedStep){
            case 1:one_meter.setChecked(true);break;
            case 2:two_meters.setChecked(true);break;
            case 3:three_meters.setChecked(true);break;
        }
        selectedStep = prefs.getInt("selected_offset_ft", 5);
        switch(selectedStep){
            case 5:five_feet.setChecked(true);break;
            case 10:ten_feet.setChecked(true);break;
        }
        if(imperial){
            tvLength.setText("Length (ft)");
            tvStep.setText("Step (ft)");
            tvOffset.setText("Offset (ft)");
        }

        rgStepFt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int k) {
                // Writes the feet choice at once so the next onCreateView restores it; a radio
                // group lets at most one of the two ifs match.
                editor = getContext().getSharedPreferences("vault", Context.MODE_PRIVATE).edit();

                if(five_feet.isChecked()){editor.putInt("selected_offset_ft", 5);}
                if(ten_feet.isChecked()){editor.putInt("selected_offset_ft", 10);}

                editor.apply();
            }
        });

        rgStep.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int k) {
                // Writes the meter step (1, 2 or 3) to the same preference file that onCreateView
                // reads.
                editor = getContext().getSharedPreferences("vault", Context.MODE_PRIVATE).edit();
                if(one_meter.isChecked()){editor.putInt("selected_offset", 1);}
                if(two_meters.isChecked()){editor.putInt("selected_offset", 2);}
                if(three_meters.isChecked()){editor.putInt("selected_offset", 3);}
                editor.apply();
            }
        });

        mFixSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*
                The fix for the hole will be made here
                using the previous point if it is steady,
                otherwise using the one after.
                 */
               String message = "";
               // For each unstable step, finds the raw sample whose epoch equals the step's
               // timestamp. The index must be above 2 and below size minus 3, so the reads at
               // index minus 2 and plus 2 stay in bounds. If the previous sample's angle is within
               // 0.2 of the one before it, the step takes the previous sample. Otherwise, if the
               // next sample is within 0.2 of the one after it, it takes the next sample. For
               // example, with neighbouring angles 45.10 and 45.25, the step takes 45.25 and is
               // marked stable.
               int isSurveyStable = 1;
               for(step mStep: mHole.steps)
               {

                   if(!mStep.stable){
                        for(int searchIndex = 0; searchIndex < mHole.allData.size(); searchIndex++){
                        if(mStep.timestamp == mHole.allData.get(searchIndex).epoch
                                && searchIndex > 2 && searchIndex < mHole.allData.size()-3){
                            if(mHole.allData.get(searchIndex-1).angle >= mHole.allData.get(searchIndex-2).angle -0.2F
                                    && mHole.allData.get(searchIndex-1).angle <= mHole.allData.get(searchIndex-2).angle +0.2F)
                            {
                                message += "Value: "+mStep.angle+" changed to "+ mHole.allData.get(searchIndex-1).angle+"\n";
                                // Changing the timestamp to the chosen sample's epoch means later
                                // passes match the new sample rather than the old one.
                                mStep.timestamp = mHole.allData.get(searchIndex-1).epoch;
                                mStep.angle = mHole.allData.get(searchIndex-1).angle;
                                mStep.heading = mHole.allData.get(searchIndex-1).azimuth;
                                mStep.stable = true;

                            }

                            else if(mHole.allData.get(searchIndex+1).angle >= mHole.allData.get(searchIndex+2).angle -0.2F
                                    && mHole.allData.get(searchIndex+1).angle <= mHole.allData.get(searchIndex+2).angle +0.2F)
                            {
                                message += "Value: "+mStep.angle+" changed to "+ mHole.allData.get(searchIndex+1).angle+"\n";
                                mStep.timestamp = mHole.allData.get(searchIndex+1).epoch;
                                mStep.angle = mHole.allData.get(searchIndex+1).angle;
                                mStep.heading = mHole.allData.get(searchIndex+1).azimuth;
                                mStep.stable = true;
                            }
                        }
                        }
                   }

               }

                // Checks every step again after the repair; if any is still unstable the user is
                // told to redo the hole, otherwise the snackbar lists each angle that was changed.
                for(step mStep: mHole.steps){
                    if(!mStep.stable){ isSurveyStable = 0;}
                }

                if(isSurveyStable == 0){
                    Snackbar.make(getActivity().findViewById(R.id.clMain), "Cannot Fix, please re-do the hole.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
                else{
                    Snackbar.make(getActivity().findViewById(R.id.clMain), message, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

                // Tells other listeners the hole changed, then refreshes this screen's notice and
                // real values from the repaired steps.
                Intent mIntent = new Intent("refresh.borehole.info");
                getActivity().sendBroadcast(mIntent);

                checkSurveyStability();
                calculateRealValues();
            }
        });

        mGetTheorericalData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity mActivity = (MainActivity)getActivity();
                // The reading comes back later as a "dev.sensor.value.once" broadcast, which
                // MyBroadcastReceiver copies into the angle and azimuth fields.
                mActivity.mBLE.getSensorData();
            }
        });

        mStartSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step stays 1 when no button in the visible group is checked, in feet as well
                // as in meters.
                int mStep = 1;

                if(imperial){
                    if(five_feet.isChecked()){mStep = 5;}
                    if(ten_feet.isChecked()){mStep = 10;}
                }else {
                    if (one_meter.isChecked()) mStep = 1;
                    if (two_meters.isChecked()) mStep = 2;
                    if (three_meters.isChecked()) mStep = 3;
                }
                // The hole records its unit system so that calculateRealValues converts its length
                // with the hole's own flag.
                mHole.imperial = imperial;
                float off = 0;
                // An empty offset, or text that does not parse such as a lone ".", means zero.
                if(mOffeset.getText().toString().equals("")){
                    off = 0;
                }
                else{
                    try {
                        off = Float.parseFloat(mOffeset.getText().toString());
                    } catch (NumberFormatException e) {
                        off = 0;
                    }
                }
                FragmentManager mFm = getActivity().getSupportFragmentManager();
                mHole.step = mStep;
                mHole.offset = off;
                // Defaults to uphole when the preference was never set.
                mHole.uphole = prefs.getBoolean("uphole",true);

                ((App)getActivity().getApplication()).setHole(mHole);
                if (mFm != null) {
                    FragmentTransaction mFt = mFm.beginTransaction();
                    // Adds SurveyFragment on top of the main layout with a back stack entry, so
                    // Back returns here. commitAllowingStateLoss lets the commit go ahead even
                    // after the activity state was saved.
                    mFt.add(R.id.clMain, new SurveyFragment(),"survey_fragment");
                    mFt.addToBackStack(null);
                    mFt.commitAllowingStateLoss();
                }
            }
        } );

        //Stock Bluetooth Btns Procedure:
        //Activate button only if bluetooth is connected:
        if(((MainActivity)getActivity()).isConnected){mStartSurvey.setEnabled(true);
            mStartSurvey.setTextColor(Color.parseColor("#ffffff"));
            mStartSurvey.setBackgroundResource(R.drawable.bt_go);
            mGetTheorericalData.setEnabled(true);
            mGetTheorericalData.setTextColor(Color.parseColor("#ffffff"));
            mGetTheorericalData.setBackgroundResource(R.drawable.bt_go);
        }
        else{
            mStartSurvey.setEnabled(false);

            mStartSurvey.setBackgroundResource(R.drawable.bt_wait);
            mStartSurvey.setTextColor(getResources().getColor(R.color.colorAccent));
            mGetTheorericalData.setEnabled(false);
            mGetTheorericalData.setBackgroundResource(R.drawable.bt_wait);
            mGetTheorericalData.setTextColor(getResources().getColor(R.color.colorAccent));
        }


        return rootView;
    }

    /**
     * Handles the two actions registered in onResume: connection changes toggle both probe
     * buttons, and a single sensor reading fills the planned angle and azimuth.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d("Intent Action", intent.getAction());
                switch(intent.getAction()){
                    case "dev.connection.status":
                    // A missing "connected" extra counts as disconnected, which disables both
                    // buttons.
                    if(intent.getBooleanExtra("connected", false)){
                        mStartSurvey.setEnabled(true);
                        mStartSurvey.setTextColor(Color.parseColor("#ffffff"));
                        mStartSurvey.setBackgroundResource(R.drawable.bt_go);
                        mGetTheorericalData.setEnabled(true);
                        mGetTheorericalData.setTextColor(Color.parseColor("#ffffff"));
                        mGetTheorericalData.setBackgroundResource(R.drawable.bt_go);
                    }
                    else{
                        mStartSurvey.setEnabled(false);

                        mStartSurvey.setBackgroundResource(R.drawable.bt_wait);
                        mStartSurvey.setTextColor(getResources().getColor(R.color.colorAccent));
                        mGetTheorericalData.setEnabled(false);
                        mGetTheorericalData.setBackgroundResource(R.drawable.bt_wait);
                        mGetTheorericalData.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                    break;
                        case "dev.sensor.value.once":
                        // Missing extras read as 0. The values are stored in the hole as well as
                        // in the fields, and "refresh_notice" is sent so refresh2D recomputes.
                        float buffAzimuth = intent.getFloatExtra("azimuth",0);
                        float buffAngle = intent.getFloatExtra("angle",0);
                        mAngle.setText(format.format(buffAngle));
                        mAzimuth.setText(format.format(buffAzimuth));
                        mHole.azimuth = buffAzimuth;
                        mHole.angle = buffAngle;
                        Intent notice = new Intent("refresh_notice");
                        getActivity().sendBroadcast(notice);
                        break;
                }
        }
    }

    private class GetStatus extends AsyncTask<Void, Void, Void>
    {
        /*
            Applies a probe quaternion sample to the planned angle and azimuth.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
    }
        @Override
        protected void onPostExecute(Void aVoid){
            super.onPostExecute(aVoid);
            mGetTheorericalData.setEnabled(true);
            if(!probleSample.equals("IO Exception")) {
                quat = new quarterion(probleSample);
                dev = mMath.toHeadingAngle(quat);
                mAngle.setText(format.format(dev.angle));
                mAzimuth.setText(format.format(dev.heading));
                // Narrows the deviation's values to float, because the hole stores angle and
                // azimuth as floats.
                mHole.azimuth = (float)dev.heading;
                mHole.angle = (float)dev.angle;

            }
            else{
                Toast.makeText(getContext(), "Verify if Probe is Connected", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        // Clearing focus runs each field's focus listener with hasFocus false, so unfinished edits
        // are written into mHole before it is saved below.
        mAzimuth.clearFocus();
        mAngle.clearFocus();
        mLength.clearFocus();
        mHole.DevCo = mComment.getText().toString();

        Log.d("Is Online", ""+((MainActivity)getActivity()).online);
        if(((MainActivity)getActivity()).online) //send the hole comment to the server
        {
            ArrayList<comment> mComments = new ArrayList<>();
            // A single hole sends one comment, keyed by the hole's nu, wrapped with the current
            // blast id for the upload.
            mComments.add(new comment(mHole.nu, mHole.DevCo)); //single hole has 1 comment
            dev_co_upload mUpload = new dev_co_upload(((App)getActivity().getApplication()).getBlast().id, mComments);
            ((MainActivity)getActivity()).mNet.upload_comment(gson.toJson(mUpload), ((MainActivity)getActivity()).email);
        }

        // Saves the hole under the current blast id and project ServerId, also passing the blast's
        // local flag.
        mFile.save_hole(mHole,          //hole data from cache
                ((App)getActivity().getApplication()).getBlast().id, //blast id to write the file
                ((App)getActivity().getApplication()).getProject().ServerId, // project id.
                ((App)getActivity().getApplication()).getBlast().local);

        // Both receivers were registered in onResume; unregistering them here keeps the register
        // and unregister calls paired.
        getActivity().unregisterReceiver(this.refreshListener);
        getActivity().unregisterReceiver(br);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Fetches the hole again, because it may have been replaced in the App while the fragment
        // was paused, for example by the survey screen.
        mHole = ((App)getActivity().getApplication()).getHole();
        calculateRealValues();
        br = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("dev.connection.status");
        filter.addAction("dev.sensor.value.once");
        // The probe receiver is registered as not exported, so it gets only broadcasts sent within
        // this app.
        ContextCompat.registerReceiver(getActivity(), br, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(refreshListener, new IntentFilter("refresh_notice"));
    }

    /**
     * Repeats the refresh done in onCreateView: real values, offset, uphole or downhole label and
     * stability notice. Each "refresh_notice" broadcast triggers it, including those sent by this
     * fragment's own focus listeners.
     */
    public class refresh2D extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            calculateRealValues();

            if (mHole.steps.size() > 0) {
                mOffeset.setText(String.valueOf(mHole.offset));


                if (mHole.uphole) {
                    measurementMode.setText("Uphole");
                } else {
                    measurementMode.setText("Downhole");
                }

                checkSurveyStability();
            }
        }
    }

    void calculateRealValues()
    {
        // At least two survey points are needed; with fewer, the real fields keep their previous
        // text.
        if (mHole.survey.size() > 1)
        {
            // Copies each survey point's X, Y and Z into one row of an n by 3 array for
            // mMath.getRealInformation.
            double mGPS[][] = new double[mHole.survey.size()][3];
            for (int i = 0; i < mHole.survey.size(); i++)
            {
                mGPS[i][0] = mHole.survey.get(i).X;
                mGPS[i][1] = mHole.survey.get(i).Y;
                mGPS[i][2] = mHole.survey.get(i).Z;
            }
            // The result is shown as length at index 0, angle at index 1 and azimuth at index 2.
            double[] real =  mMath.getRealInformation(mGPS);
            realAzimuth.setText(format.format(real[2]));
            realAngle.setText(format.format(real[1]));

            // Uses the hole's own imperial flag, set when its survey started, to convert meters to
            // feet: 10 m shows as "32.81".
            if(mHole.imperial){realLength.setText(format.format(real[0]*3.28083));}
            else{realLength.setText(format.format(real[0]));}
        }
    }

}
