/*
 * Shows a blast's consistency drawing: the blast is taken from the application object when the
 * fragment is created and handed to a consistencyCanvas view, which is added to the layout's
 * container.
 */
package com.evlalor.o_pitdev.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.helpers.consistencyCanvas;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.App;

import java.text.DecimalFormat;

public class VisualizeError extends Fragment {

    Paint text, t_hole_paint, grid;
    Paint circle_outline;

    ConstraintLayout cLayout;

    consistencyCanvas mCCanvas;

    blast mBlast;
    mathvini mVini;

    double r_hole = 0;
    double t_hole = 0;
    double maxDistance = 0;

    double newX = 0, newY = 0;

    DecimalFormat df;

    public VisualizeError() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The blast is read here, before onCreateView, because the canvas is built from it there.
        mBlast = ((App) getActivity().getApplication()).getBlast();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_visualize_error, container, false);
        cLayout = view.findViewById(R.id.cl_consistencyCanvas);

        mCCanvas = new consistencyCanvas(getActivity(), mBlast);

        cLayout.addView(mCCanvas);
        cLayout.invalidate();

        return view;
    }
}
