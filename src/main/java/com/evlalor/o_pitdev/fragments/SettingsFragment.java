/*
 * Edits app settings stored in the "vault" SharedPreferences. onCreateView loads each stored value
 * into its widget, falling back to the defaults written inline, and then attaches listeners. Each
 * switch listener and the direction spinner write their change straight away with apply. The
 * default hole length is saved only when the fragment pauses. The offset switch, its label and its
 * divider are shown only when the stored user email has one particular domain.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment {

    Switch         mACSwitch;
    Switch         mAudioSwitch;
    Switch         LabelSwitch;
    Switch         DeleteHoleSwitch;
    Switch         mVibrateSwitch;
    Switch         mImperialSwitch;
    Spinner        mHoleDirection;

    EditText       mHoleLength;

    /**
     * Both the editor and prefs point at the "vault" file; this one editor is reused for every
     * write.
     */
    SharedPreferences.Editor editor;
    SharedPreferences        prefs;

    Switch         mOffsetSwitch;
    View           mOffsetView;
    TextView       mOffsetLabel;

    TextView       mImperialLabel;
    View           mImperialView;

    Boolean uphole;


    @Override
    public void onPause() {
        super.onPause();

        // An empty field resets the length to 10. Otherwise "25" is stored as 25, and "-5" parses
        // and is stored as -5.
        if(mHoleLength.getText().toString().equals("")){
            editor.putInt("default_length", 10);
            editor.apply();
        }
        else{
            // A non-numeric value, or one beyond the int range, is not stored; the saved length
            // stays.
            try {
                editor.putInt("default_length", Integer.parseInt(mHoleLength.getText().toString()));
                editor.apply();
            } catch (NumberFormatException ignored) {
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity)getActivity()).setActionBarTitle("Settings");

        editor = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE).edit();
        prefs  = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);

        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        mACSwitch               = v.findViewById(R.id.ac_switch);
        LabelSwitch             = v.findViewById(R.id.label_switch);
        DeleteHoleSwitch        = v.findViewById(R.id.delete_hole_switch);
        mHoleLength             = v.findViewById(R.id.et_hole_length_settings);
        mHoleDirection          = v.findViewById(R.id.sp_hole_direction);
        mAudioSwitch            = v.findViewById(R.id.audio_switch);
        mVibrateSwitch          = v.findViewById(R.id.vibrate_switch);
        mImperialSwitch         = v.findViewById(R.id.imperial_switch);
        mImperialView           = v.findViewById(R.id.view_imperial);
        mImperialLabel          = v.findViewById(R.id.tv_imperial_label);
        mOffsetSwitch           = v.findViewById(R.id.offset_switch);
        mOffsetView             = v.findViewById(R.id.view_offset);
        mOffsetLabel            = v.findViewById(R.id.tv_offset_label);

        // set initial values
        mACSwitch.setChecked(prefs.getBoolean("auto_connect", true));
        // Initial states are set here, before any listener is attached, so loading the stored
        // values does not write them back.
        LabelSwitch.setChecked(prefs.getBoolean("show_labels", false));
        DeleteHoleSwitch.setChecked(prefs.getBoolean("delete_confirm", true));
        mAudioSwitch.setChecked(prefs.getBoolean("audio", true));
        mVibrateSwitch.setChecked(prefs.getBoolean("vibrate",  true));
        mImperialSwitch.setChecked(prefs.getBoolean("imperial", false));
        mOffsetSwitch.setChecked(prefs.getBoolean("bno_offset", false));

        // set the visibility of the offset preference view
        String email = prefs.getString("user_email", "user@company.example");

        // Takes the text after the first "@": "a@b@c" gives "b". With no stored email, the
        // fallback address has the domain being tested, so the offset controls stay visible.
        String domain = email.split("@")[1];
        if(!domain.equals("company.example")){
            mOffsetLabel.setVisibility(View.GONE);
            mOffsetSwitch.setVisibility(View.GONE);
            mOffsetView.setVisibility(View.GONE);

        }

        // Up-Hole is index 0 and Down-Hole index 1. A missing key defaults to up-hole, so index 0
        // is selected.
        uphole                  = prefs.getBoolean("uphole", true);

        List<String> list = new ArrayList<String>();
        list.add("Up-Hole");
        list.add("Down-Hole");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mHoleDirection.setAdapter(dataAdapter);

        // set the initial value for the uphole spinner
        if (uphole){
            mHoleDirection.setSelection(0);
        }else{
            mHoleDirection.setSelection(1);
        }

        mHoleDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores uphole as true and any other position stores false, matching
                // the order of the list above.
                if(position == 0){
                    editor.putBoolean("uphole", true);
                    editor.apply();

                }
                else{
                    editor.putBoolean("uphole", false);
                    editor.apply();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Shows the stored length, or 10 when none was saved; onPause writes the field back.
        mHoleLength.setText(String.valueOf(prefs.getInt("default_length", 10)));


        /*----------------------------------------------------------------------------------------*/
        /* BINDINGS */

        mImperialSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Each switch stores its new state under its own key the moment it is toggled,
            // independent of onPause.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("imperial", isChecked);
                editor.apply();

            }
        });

        mOffsetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("bno_offset", isChecked);
                editor.apply();

            }
        });

        mACSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("auto_connect", isChecked);
                editor.apply();

            }
        });

        mAudioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("audio", isChecked);
                editor.apply();

            }
        });

        mVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("vibrate", isChecked);
                editor.apply();

            }
        });

        LabelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("show_labels", isChecked);
                editor.apply();

            }
        });

        DeleteHoleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean("delete_confirm", isChecked);
                editor.apply();

            }
        });

        return v;
    }

}
