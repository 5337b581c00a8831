package com.evlalor.o_pitdev.fragments;

import androidx.fragment.app.Fragment;

public class SurveyFragment extends Fragment {
    public void suicidal() {
    }

    public void dismissDialog() {
    }
}
