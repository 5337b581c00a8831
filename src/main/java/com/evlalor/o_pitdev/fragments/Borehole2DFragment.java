/*
 * Shows a drilled hole's survey as a drawing and, on one tab, as a table of deviation rows. The
 * hole comes from the application object, and this screen reads it again each time it resumes or
 * gets a "refresh_notice" broadcast. Tabs pick which drawing the canvas makes, and a spinner picks
 * its projection type. On the fourth tab, getResume builds the table rows from the survey points,
 * a computed toe point and the hole's steps sorted by timestamp, then gives them to the list
 * adapter.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.deviation.deviation_resume;
import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.helpers.drawCanvasImproved;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.recyclerviews.ResumeAdapter;
import com.evlalor.o_pitdev.services.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Borehole2DFragment extends Fragment implements ResumeAdapter.resumeAdapterOnClickHandler{

    /**
     * Custom canvas that draws the hole; it is put inside canvasView in onCreateView and redrawn
     * whenever the tab, the projection or the hole changes.
     */
    drawCanvasImproved mMyViewNew;
    /**
     * The hole shared through App; it is read again on each redraw, so changes made elsewhere show
     * up here.
     */
    hole mHole;
    file_manager mFile;
    mathvini mMath;

    refresh2D refreshListener;


    View mTop;
    View mBottom;

    ScrollView mScrollData;

    LinearLayout canvasView;

    ConstraintLayout clResumeHeader;

    /**
     * Rows for the fourth tab, rebuilt from scratch on each getResume call.
     */
    ArrayList<deviation_resume> mDeviResume;

    TextView mNoSurvey;


    RecyclerView mResume;
    private ResumeAdapter mResumeAd;
    private RecyclerView mRecyclerView;
    Spinner sProjections;

    TabLayout mTab;


    /**
     * Visibility depends on the survey: at least two points are needed to draw anything, and with
     * fewer only the no-survey text is shown. The canvas always gets the current hole, and setup
     * runs before invalidate so the next draw uses it.
     */
    void DrawDeviation(){

        mHole = ((App)getActivity().getApplication()).getHole();
        if(mHole.survey.size()>1){
            mTab.setVisibility(View.VISIBLE);
            canvasView.setVisibility(View.VISIBLE);
            mTop.setVisibility(View.VISIBLE);
            mBottom.setVisibility(View.VISIBLE);
            mNoSurvey.setVisibility(View.GONE);

            // Tabs 2 and 3 hide the projection spinner and tab 3 shows the table header, matching
            // the tab listener in onCreateView.
            if (mTab.getSelectedTabPosition() == 2 || mTab.getSelectedTabPosition() == 3) {
                sProjections.setVisibility(View.GONE);
            } else {
                sProjections.setVisibility(View.VISIBLE);
            }

            if (mTab.getSelectedTabPosition() == 3) {
                clResumeHeader.setVisibility(View.VISIBLE);
            } else {
                clResumeHeader.setVisibility(View.GONE);
            }
        }
        else{
            mTab.setVisibility(View.GONE);
            canvasView.setVisibility(View.GONE);
            mTop.setVisibility(View.GONE);
            mBottom.setVisibility(View.GONE);
            sProjections.setVisibility(View.GONE);
            clResumeHeader.setVisibility(View.GONE);
            mNoSurvey.setVisibility(View.VISIBLE);
        }


        mMyViewNew.mHole = mHole;
        mMyViewNew.setup();
        mMyViewNew.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        DrawDeviation();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // screen is resumed. DrawDeviation runs first, so a change made while paused still shows.
        getActivity().registerReceiver(refreshListener, new IntentFilter("refresh_notice"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(refreshListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFile = new file_manager(getContext());
        mMath = new mathvini();

        // The receiver is created once, so the same object is registered and unregistered on each
        // resume and pause.
        refreshListener = new refresh2D();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_borehole_2d, container, false);
        FloatingActionButton mFab = mView.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        clResumeHeader = mView.findViewById(R.id.cl_resume_header);

        mResume = mView.findViewById(R.id.rv_resume);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mResume.setLayoutManager(layoutManager);
        mResume.setHasFixedSize(true);
        // With nested scrolling off, the list scrolls with the layout around it instead of on its
        // own.
        mResume.setNestedScrollingEnabled(false);


        canvasView = mView.findViewById(R.id.canvas_view);
        mNoSurvey = mView.findViewById(R.id.tv_no_survey);


        mHole = ((App)getActivity().getApplication()).getHole();

        // The adapter takes the hole's imperial flag when it is built, so the units are fixed for
        // as long as this view exists.
        mResumeAd = new ResumeAdapter(this, getContext(), mHole.imperial);
        mResume.setAdapter(mResumeAd);


        mTab = mView.findViewById(R.id.tab_2d);

        mTop = mView.findViewById(R.id.v_top_2d);
        mBottom = mView.findViewById(R.id.v_bottom_2d);

        sProjections = mView.findViewById(R.id.sp_projection_type);
        sProjections.setVisibility(View.VISIBLE);


        mMyViewNew = new drawCanvasImproved(getActivity(), mHole);
        canvasView.addView(mMyViewNew);

        mTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("Tab Number", String.valueOf(tab.getPosition()));
                // The tab position goes straight to the canvas as its view mode, so tab order must
                // match the canvas's own numbering.
                mMyViewNew.view = tab.getPosition();
                mMyViewNew.invalidate();

                if (tab.getPosition() == 2 || tab.getPosition() == 3) {
                    sProjections.setVisibility(View.GONE);
                } else {
                    sProjections.setVisibility(View.VISIBLE);
                }

                if (tab.getPosition() == 3) {
                    clResumeHeader.setVisibility(View.VISIBLE);
                    mResume.setVisibility(View.VISIBLE);

                    // The table is only rebuilt when tab 3 is picked, not on each refresh
                    // broadcast.
                    getResume();
                } else {
                    clResumeHeader.setVisibility(View.GONE);
                    mResume.setVisibility(View.GONE);
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ArrayAdapter<CharSequence> adapter_proj = ArrayAdapter.createFromResource(getContext(),
                R.array.projections, android.R.layout.simple_spinner_item);
        adapter_proj.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sProjections.setAdapter(adapter_proj);


        sProjections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The canvas numbers projections from 1, so the first spinner item sets type 1.
                mMyViewNew.projectionType = position + 1;
                mMyViewNew.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });




        return mView;
    }

    public class refresh2D extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DrawDeviation();
        }
    }


    /**
     * Returns a new list and leaves the input unchanged; an empty input gives an empty list.
     */
    public ArrayList<step> reverseArrayList(ArrayList<step> alist) {
        // Arraylist for storing reversed elements
        ArrayList<step> revArrayList = new ArrayList<step>();
        for (int i = alist.size() - 1; i >= 0; i--) {

            // Append the elements in reverse order
            revArrayList.add(alist.get(i));
        }

        // Return the reversed arraylist
        return revArrayList;
    }

    /**
     * Sorts the given list in place, newest timestamp first. For uphole holes that same list is
     * returned; for others a reversed copy comes back, oldest first. For example, timestamps 10,
     * 30, 20 become 30, 20, 10 for uphole holes, or 10, 20, 30 for others.
     */
    ArrayList<step> orderSteps(ArrayList<step> steps, boolean up){
        Collections.sort(steps, new CustomComparator());
        if(up) return steps;
        else return reverseArrayList(steps);
    }

    public class CustomComparator implements Comparator<step> {
        @Override
        public int compare(step o1, step o2) {
            // Returning 1 when o1 is older puts larger timestamps first.
            if(o1.timestamp < o2.timestamp) return  1;
            if(o1.timestamp > o2.timestamp) return  -1;
            return 0;
        }
    }

    public void getResume(){
        // There is one row per survey point plus a final row for the toe, and each row holds X, Y
        // and Z.
        double [][] Deviations = new double[mHole.survey.size() + 1][3];
        //0 X, 1 Y, 2 Z

        //Last Point Calculation
        double [] toe = mMath.getToePosition(mHole.length, mHole.angle, mHole.azimuth);
        // This row is replaced by the array that getToePosition returns, worked out from the
        // hole's length, angle and azimuth.
        Deviations[mHole.survey.size()] = toe;
        for(int i = 0; i < mHole.survey.size (); ++i){
            Deviations[i][0] = mHole.survey.get(i).X;
            Deviations[i][1] = mHole.survey.get(i).Y;
            Deviations[i][2] = mHole.survey.get(i).Z;

        }

        double [][] differences = mMath.getDifferences(Deviations);

        // The first row of differences is dropped, and the rest become the table rows.
        double [][] newDevi = Arrays.copyOfRange(differences, 1, differences.length);

        mDeviResume = new ArrayList<deviation_resume>();

        // The sorted order is written back to the shared hole, so other users of it see steps in
        // this order.
        mHole.steps = orderSteps(mHole.steps, mHole.uphole);

        int counter = 0;
        for(double [] a: newDevi){
            // Row i takes angle, heading and stability from step i, plus the count of steps left
            // from there. With 4 steps the counts are 4, 3, 2, 1. With no steps, angle and heading
            // are -1 and the row is marked stable.
            if(mHole.steps.size()>0)
                mDeviResume.add(new deviation_resume(a[0], a[1], a[2], mHole.steps.get(counter).angle, mHole.steps.get(counter).heading, mHole.steps.size()-counter, mHole.steps.get(counter).stable));
            else
                mDeviResume.add(new deviation_resume(a[0], a[1], a[2], -1, -1, mHole.steps.size()-counter, true));
            counter++;
        }
        int index_back = mDeviResume.size();
        int value = mDeviResume.size();
        for(deviation_resume dr:mDeviResume){
            // Since index_back equals the starting value, the positions come out 1, 2, …, n in
            // list order.
            dr.hole_pos = index_back - value+1;
            value--;
        }

        // The adapter gets the new rows together with the hole.
        mResumeAd.setResume(mDeviResume, mHole);
    }

    @Override
    public void onClick(deviation_resume resume, int adapterPosition) {

    }
}
