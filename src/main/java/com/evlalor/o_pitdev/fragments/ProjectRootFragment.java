/*
 * Hosts two ProjectFragment pages in a pager that cannot be swiped: page 0 fetches online and page
 * 1 reads offline data. The pager and a TabLayout are wired in both directions, so tapping a tab
 * changes the page and a page change moves the tab indicator. On every page selection, the soft
 * keyboard is hidden and the selected page's list is refreshed.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.helpers.NonSwipeableViewPager;

public class ProjectRootFragment extends Fragment{


    private FragmentPagerAdapter mSectionsPagerAdapter;

    public NonSwipeableViewPager mViewPager;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View view = inflater.inflate(R.layout.fragment_project_root, container, false);


        // The child fragment manager makes the two pages belong to this fragment rather than to
        // the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = view.findViewById(R.id.container_project);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        final TabLayout tabLayout = view.findViewById(R.id.tabs_project);
        // Page changes move the tab indicator, and the next line makes tab taps switch pages.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // instantiateItem returns the page already attached for this position, or builds
                // it through getItem if it does not exist yet. refreshProjects then reloads only
                // the offline page.
                ProjectFragment f = (ProjectFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, position);

                if (f != null){
                    f.refreshProjects();
                    Log.d("Fragment", String.valueOf(f.online));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 and 1 each get a fresh ProjectFragment whose "online" argument is true and
         * false respectively. getCount limits the positions to these two.
         */
        @Override
        public Fragment getItem(int position) {



            Bundle bundle = new Bundle();
            Fragment fragment = null;
            switch (position){
                case 0:


                    // this will be an online project
                    bundle.putBoolean("online", true);
                    fragment = new ProjectFragment();
                    fragment.setArguments(bundle);


                    break;
                case 1:


                    // This will be an offline project
                    bundle.putBoolean("online", false);
                    fragment = new ProjectFragment();
                    fragment.setArguments(bundle);



                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }


}
