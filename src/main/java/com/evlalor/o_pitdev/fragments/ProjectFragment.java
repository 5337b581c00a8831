/*
 * Lists projects, taken either from a server or from a locally saved list, depending on the
 * "online" argument fixed when the fragment is created. In online mode, onCreateView sends a POST
 * through a Volley queue. The response is parsed by Gson into project objects, saved through mFile
 * and handed to the adapter. In offline mode, it loads the saved list and puts a synthetic "Local
 * Blasts" entry first. Tapping a row stores the project in the App object, copies the online flag
 * to MainActivity and stacks a BlastFragment. Each back-stack change calls refreshProjects, which
 * reloads only offline lists.
 */
package com.evlalor.o_pitdev.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.project;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.internet;
import com.evlalor.o_pitdev.recyclerviews.ProjectAdapter;
import com.evlalor.o_pitdev.services.App;

import java.util.ArrayList;
import java.util.Random;

public class ProjectFragment extends Fragment  implements ProjectAdapter.projectAdapterOnClickHandler {

    TextView mOffline;
    /**
     * Read once from the arguments in onCreate and never changed afterwards. It decides the data
     * source for this fragment's whole life; a missing argument means offline.
     */
    boolean online;
    private RecyclerView mRecyclerView;
    private TextView mProgressText;
    private ProgressBar mProgressBar;
    private ProjectAdapter mProjectAdapter;
    FloatingActionButton fab;

    RequestQueue mQueue;
    internet mNet;

    file_manager mFile;
    Gson gson;

    SharedPreferences prefs;

    /**
     * Replaced wholesale on each load rather than updated in place; the adapter is always given
     * the new list.
     */
    ArrayList<project> mProjects;
    Random rnd;
    FragmentManager.OnBackStackChangedListener backStackListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFile = new file_manager(getContext());
        gson =  new Gson();
        rnd  =  new Random();
        mNet = new internet(getContext());
        mProjects = new ArrayList<>();


        // Arguments must be set before this runs; ProjectRootFragment's pager adapter supplies
        // them for both pages.
        online = getArguments().getBoolean("online", false);

        Log.d("Arguments", String.valueOf(online));

        // Every back-stack change reloads the list, so returning from a blast screen shows current
        // offline data. It is removed in onDestroy.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshProjects();
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue is created anew in each onCreateView, so stopping it here pairs each view with
        // its own queue.
        mQueue.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate, so a destroyed fragment no longer reacts to
        // back-stack changes.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setActionBarTitle("Projects");

        Log.d("Lalala", "REEEESUME");



    }

    /**
     * Does nothing when online. When offline, it rebuilds the list from saved data, so it needs
     * mProjectAdapter, which onCreateView creates. It is called from the back-stack listener and
     * when ProjectRootFragment's pager selects a page.
     */
    public void refreshProjects() {
        //  if offline
        if(!online){
            mProjects = mFile.get_offline_project_list();
            if (mProjects == null){
                mProjects = new ArrayList<>();
            }
            // The placeholder's ServerId is "0", and it is inserted at index 0: two saved projects
            // become three rows with "Local Blasts" first.
            project local = new project();
            local.Name = "Local Blasts";
            local.ServerId = "0";
            mProjects.add(0, local); // add the local project to the beginning of the list
            mProjectAdapter.setProjectList(mProjects);

        }


    }


    /**
     * The email is percent-encoded into the query string, so "a+b@x" becomes "a%2Bb%40x". The
     * request runs asynchronously, and Volley delivers the listener calls on the main thread.
     */
    public void get_projects(String email){

        String url ="https://www.company.example/myserver/APIProjects.php?p=listallapp&login="+Uri.encode(email)+"&clave=YOUR_API_KEY";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();

                        // An empty or "null" body makes Gson return null, taken as an empty list.
                        mProjects = gson.fromJson(response, new TypeToken<ArrayList<project>>(){}.getType());
                        if (mProjects == null) mProjects = new ArrayList<>();

                        Log.d("BlastInfo", gson.toJson(mProjects));

                        if (mProjects.size() > 0) {

                            // The fetched list is written through mFile even when it is empty, and
                            // the progress views are hidden only once a response arrives.
                            mFile.save_project_list(mProjects);

                            mProgressBar.setVisibility(View.GONE);
                            mProgressText.setVisibility(View.GONE);
                            mProjectAdapter.setProjectList(mProjects);

                        } else {


                            mFile.save_project_list(mProjects);
                            mProgressBar.setVisibility(View.GONE);
                            mProgressText.setVisibility(View.GONE);
                            mProjectAdapter.setProjectList(mProjects);

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On any request error, nothing is saved. The list and progress views are hidden
                // and the offline notice is shown instead.
                mRecyclerView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                mOffline.setVisibility(View.VISIBLE);

            }
        });

        mQueue.add(stringRequest);

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_project, container, false);

        mQueue           = Volley.newRequestQueue(getContext());
        mProgressBar     = view.findViewById(R.id.pb_project);
        mProgressText    = view.findViewById(R.id.tv_project_loading);
        mRecyclerView    = view.findViewById(R.id.rv_project);
        mOffline         = view.findViewById(R.id.tv_offline);
        fab              = view.findViewById(R.id.add_project_fab);

        fab.hide();

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mProjectAdapter = new ProjectAdapter(this, getContext());

        mRecyclerView.setAdapter(mProjectAdapter);

        // Reads the same "vault" preferences file as SettingsFragment; the stored email is what
        // the online request sends.
        prefs = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        String UserToken = prefs.getString("token", null);
        String UserMail  = prefs.getString("user_email", null);

        mProjects = new ArrayList<>();

        // Online mode leaves the progress bar showing until get_projects answers. Offline mode
        // repeats refreshProjects' steps and hides the progress views straight away.
        if (online) {

            get_projects(UserMail);

        } else {

            mProjects = mFile.get_offline_project_list();
            if (mProjects == null){
                mProjects = new ArrayList<>();
            }
            project local = new project();
            local.Name = "Local Blasts";
            local.ServerId = "0";
            mProjects.add(0, local);
            mProjectAdapter.setProjectList(mProjects);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);

        }




        return view;
    }



    @Override
    public void onClick(project project) {

        ((App)(getActivity().getApplication())).setProject(project);

        FragmentManager fManager = getActivity().getSupportFragmentManager();

        if (fManager != null) {

            // Copies this page's mode to the activity so later screens can read it.
            if (online) {
                ((MainActivity) getActivity()).online = true;
            } else {
                ((MainActivity) getActivity()).online = false;
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("online", online);

            Fragment blastfragment = new BlastFragment();
            blastfragment.setArguments(bundle);

            FragmentTransaction transaction = fManager.beginTransaction();
            // Uses add rather than replace, so this list stays underneath. The back-stack entry
            // means pressing back pops BlastFragment, and the resulting back-stack change triggers
            // refreshProjects.
            transaction.add(R.id.clMain, blastfragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
