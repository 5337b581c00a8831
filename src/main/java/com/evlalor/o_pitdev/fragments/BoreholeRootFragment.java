/*
 * Hosts a borehole's screens as two tabs, details and 2D, in a non-swipeable pager, working on the
 * hole and blast held by the App object. When the hole is matched but has no survey points, the
 * points are computed from its deviation with the blast's magnetic correction and the hole is
 * marked not uploaded. Between onResume and onPause a receiver listens for
 * "refresh.borehole.info". On that broadcast it re-reads the hole, recomputes the survey, uploads
 * it or saves it locally, and then broadcasts "refresh_notice". matchHoles runs the same flow
 * after first matching the hole against stored files.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.helpers.NonSwipeableViewPager;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.internet;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.App;

public class BoreholeRootFragment extends Fragment
{
    static int hole_nu;
    private FragmentPagerAdapter mSectionsPagerAdapter;
    MyBroadcastReceiver mBR;

    SharedPreferences prefs;
    blast mBlast;


    /**
     * The hole on screen. It starts as the App's hole, and both matchHoles and the receiver
     * replace it with a new object.
     */
    hole mHole;
    TabLayout.Tab tab;
    file_manager mFile;

    boolean showLabels;
    boolean online;

    internet mNet;
    mathvini mMath;

    public NonSwipeableViewPager mViewPager;

    public BoreholeRootFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity)getActivity()).share.setVisible(false);
        ((MainActivity)getActivity()).report.setVisible(false);
        ((MainActivity)getActivity()).magnetic.setVisible(false);
        // Takes the domain after "@"; an address with no "@" gives a one-element array and
        // emailParts[1] throws.
        String[] emailParts = ((MainActivity)getActivity()).email.split("@");
        if(emailParts[1].toLowerCase().equals("company.example"))
        {
            ((MainActivity)getActivity()).consistency.setVisible(true);
        }
        mBR = new MyBroadcastReceiver();
        mMath = new mathvini();
        mFile = new file_manager(getContext());
        // onCreate and onCreateView read the activity's menu items and the App's hole, so both
        // need a MainActivity host whose App already holds a hole.
        mHole = ((App)getActivity().getApplication()).getHole();
        mNet = new internet(getContext());
        mBlast = ((App) getActivity().getApplication()).getBlast();
        Log.d("OnCreate BoreholeRoot", "Passei Aqui");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_borehole_root, container, false);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // The blast is read again here because onCreateView can run again on the same instance
        // after onCreate, and the pager should use the App's current blast.
        mBlast = ((App)getActivity().getApplication()).getBlast();

        mViewPager = view.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout =  view.findViewById(R.id.tabs);

        // These two listeners sync the tab strip and the pager in both directions, so a tap on a
        // tab pages and a page change selects the tab.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        prefs = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        // Read once per view creation, so a change to "show_labels" takes effect the next time the
        // view is built.
        showLabels = prefs.getBoolean("show_labels", false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int i)
            {
                // The token comes from the root view captured in onCreateView, so the keyboard
                // opened in one tab is closed whenever another page is selected.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); //hide keyboard
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {

            }
        });


        // The survey is computed here only when it is empty. An existing list, such as one
        // computed by matchHoles, is kept, and uploaded=false flags any new points for upload.
        if(mHole.matched && mHole.survey.size() == 0)
        {
            mHole.survey = mMath.DeviationToPoints(mHole, mBlast.magnectic_correction);
            mHole.uploaded = false;
        }
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh.borehole.info");

        // NOT_EXPORTED limits delivery to broadcasts sent from inside this app. The receiver is
        // registered on each resume and unregistered in onPause, so the pair must stay balanced.
        ContextCompat.registerReceiver(getActivity(), mBR, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The title uses the label only when the preference is on and the label is non-empty. For
        // example, label "A12" gives "Borehole A12", and otherwise hole number 7 gives "Borehole
        // 7".
        if(showLabels && !mHole.label.equals(""))
        {
            ((MainActivity) getActivity()).setActionBarTitle("Borehole " + mHole.label);
        }
        else
        {
            ((MainActivity) getActivity()).setActionBarTitle("Borehole " + mHole.nu);
        }

    }

    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(mBR);
    }

    /**
     * Does nothing for a hole with no steps. For an unmatched hole it first clears the survey and
     * asks the file manager for a matched copy. It then fills in missing survey points, always
     * saves locally, and uploads when the conditions hold.
     */
    public void matchHoles()
    {
        if(mHole.steps.size() >= 1)
        {
            if (!mHole.matched) {
                mHole.survey.clear();
                // The returned object replaces mHole. The later checks read its matched flag,
                // which decides whether points are computed and whether an upload happens.
                mHole = mFile.match(mHole, ((App) getActivity().getApplication()).getBlast().id, ((App) getActivity().getApplication()).getBlast().local);

            }
            if (mHole.matched && mHole.survey.size() == 0)
            {
                mHole.survey = mMath.DeviationToPoints(mHole, mBlast.magnectic_correction);
                mHole.uploaded = false;
            }

            // Saving happens before the upload decision, so the local copy is written whether or
            // not the device is online.
            mFile.save_hole(mHole,
                            ((App) getActivity().getApplication()).getBlast().id,
                            ((App) getActivity().getApplication()).getProject().ServerId,
                            ((App) getActivity().getApplication()).getBlast().local);

            // Uploads when the activity is online, matched and not yet uploaded.
            if (!mHole.uploaded && mHole.matched && ((MainActivity)getActivity()).online) {
                // The blast is re-read, and the first entry with the same hole number is swapped
                // for mHole, so the upload carries the updated hole. If no entry matches, the
                // blast is uploaded unchanged.
                mBlast = ((App) getActivity().getApplication()).getBlast();
                for (int i = 0; i < mBlast.holes.size(); i++) {
                    if (mBlast.holes.get(i).nu == mHole.nu) {
                        mBlast.holes.set(i, mHole);
                        break;
                    }
                }
                // The upload gets the whole blast, its id as a string and the hole number. The
                // blast is then stored back into the App on both branches.
                mNet.uploadDeviation(mBlast, String.valueOf(mBlast.id), mHole.nu);
                ((App) getActivity().getApplication()).setBlast(mBlast);
            } else {
                ((App) getActivity().getApplication()).setBlast(mBlast);
            }
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver
    {

        public void onReceive (Context context, Intent intent)
        {
            switch (intent.getAction()) {
                case "refresh.borehole.info":
                    // Unlike onCreateView, the survey is always recomputed here from the App's
                    // current hole, even when points already exist.
                    mHole = ((App)getActivity().getApplication()).getHole();
                    mHole.survey = mMath.DeviationToPoints(mHole, mBlast.magnectic_correction);

                    // Only one of the two happens here, an upload or a local save, unlike
                    // matchHoles, which always saves first.
                    if(!mHole.uploaded && mHole.matched && ((MainActivity)getActivity()).online)
                    {
                        mNet.uploadDeviation(mBlast,String.valueOf(mBlast.id),mHole.nu);
                    }
                    else
                    {
                        mFile.save_hole(mHole,
                                        ((App) getActivity().getApplication()).getBlast().id,
                                        ((App) getActivity().getApplication()).getProject().ServerId,
                                        ((App) getActivity().getApplication()).getBlast().local);
                    }

                    // Other listeners of "refresh_notice" learn that the hole's data changed.
                    Intent refreshIntent = new Intent("refresh_notice");
                    getActivity().sendBroadcast(refreshIntent);
                    break;
            }
        }
    }


    /**
     * Supplies a fixed count of two pages. Position 0 is the details tab, position 1 is the 2D
     * tab, and getCount keeps positions from going past 1.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            switch (position)
            {
                case 0:
                    fragment = new BoreholeDetailsFragment();
                    return fragment;

                case 1:
                    fragment = new Borehole2DFragment();
                    return fragment;

                default:
                    return null;
            }

        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
