/*
 * Shows the current project's blasts in a list and lets the user open, add, rename, delete,
 * download or upload them. onCreate reads the online flag from the arguments, the token from the
 * "vault" preferences and the project from App. onCreateView then fills the adapter from the
 * server through Volley when online, or from file_manager otherwise. Every handler shares
 * mBlastList and mBlastAdapter: the adapter is handed mBlastList.blasts (or the very list object
 * assigned to it), so row positions reported by the adapter are used directly as indexes into that
 * list. Network work runs on a queue built in onCreateView and stopped in onDestroyView.
 */
package com.evlalor.o_pitdev.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.blasts;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.project;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.internet;
import com.evlalor.o_pitdev.recyclerviews.BlastAdapter;
import com.evlalor.o_pitdev.services.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BlastFragment extends Fragment implements
        BlastAdapter.blastAdapterOnClickHandler, BlastAdapter.OnDeleteClicked
, BlastAdapter.OnDownloadClicked, BlastAdapter.OnUploadClicked, BlastAdapter.OnEditClicked {

    private BlastAdapter mBlastAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    /**
     * Starts as LEFT only; onCreate widens it to both RIGHT and LEFT.
     */
    int SwipeDirections = ItemTouchHelper.LEFT;
    SharedPreferences prefs;
    RequestQueue mQueue;
    blasts mBlastList;
    String token;
    /**
     * online comes from the fragment arguments; local is true exactly when the project's ServerId
     * is "0", and both are passed to the adapter.
     */
    boolean online,local;
    Gson gson;
    internet mNet;
    project mProject;
    String project_id;
    file_manager mFile;
    /**
     * Source of the ids given to blasts created in addBlast.
     */
    Random rnd;

    public BlastFragment() {
    }

    /**
     * Fetches one blast with its holes and saves it locally under the current project. It is saved
     * only when the server answers "ok" with at least one hole. A network error leaves nothing
     * behind and is shown in a snackbar.
     */
    public void get_blast(final String token, final int blastId, final String name){

        // Only the blast id goes in the query string; the token travels in the POST body built by
        // getParams below.
        String url="https://dev.o-pitblast.com/blast_formater.php?"+"id="+blastId;

        StringRequest mReq=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson=new Gson();
                blast mBlast=gson.fromJson(response,blast.class);
                // A reply whose result is not "ok", or which has no holes, is dropped without any
                // message.
                if (mBlast.result.equals("ok") && mBlast.holes.size() > 0){
                    // The name shown in the list replaces whatever name the server sent, so the
                    // saved copy matches the row the user picked.
                    mBlast.blast_name = name;
                    // Saved under the fragment's project_id field, not under a value passed to
                    // this method.
                    mFile.save_blast(mBlast,project_id);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(mRecyclerView, "The blast could not be downloaded", Snackbar.LENGTH_LONG).show();
            }
        }){
            // Volley calls this for POST requests and form-encodes the returned map as the request
            // body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params =new HashMap<String,String>();

                params.put("token",token);
                return params;
            }
        };
        mQueue.add(mReq);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Widens the swipe directions set in the field initializer.
        SwipeDirections = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
        mFile=new file_manager(getContext());

        gson=new Gson();
        rnd=new Random();
        mNet =new internet(getContext());
        mBlastList =new blasts();

        // getBoolean returns false when the "online" key is absent, so a missing flag means
        // offline mode.
        online=getArguments().getBoolean("online");
        prefs=getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        // Null when no token has been stored; it is passed to the requests as is.
        token=prefs.getString("token",null);
        mProject=((App)getActivity().getApplication()).getProject();
        project_id=mProject.ServerId;
        // A ServerId of "0" selects the local-project path here, in onCreateView and in the
        // adapter.
        if (project_id.equals("0")){
            local=true;
        }else {
            local = false;
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue created in onCreateView; each new view builds a fresh queue, so requests
        // from an old view are not carried over.
        mQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)(getActivity())).setActionBarTitle("Blasts");
    }

    /**
     * Loads the project's blast list from the server, caches it to local files and fills the
     * adapter. An empty list is not cached; on a network error the progress views give way to a
     * snackbar.
     */
    public void get_blasts(final String token, final String projectId){

        // The project id goes in the query string and the token in the POST body.
        String url="https://dev.o-pitblast.com/blast_list_formater.php?"+"pid="+projectId;

        StringRequest mReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson=new Gson();
                // The parsed reply replaces mBlastList, so later delete, upload and download
                // lookups by position index into the server's list.
                mBlastList =gson.fromJson(response,blasts.class);
                Log.d("BlastInfo",gson.toJson(mBlastList));
                // Three outcomes: "ok" with blasts caches and shows them; "ok" with none only
                // hides the progress views; any other result leaves the progress views visible.
                if (mBlastList.result.equals("ok") && mBlastList.blasts.size() > 0){
                    try{
                        // The cache is keyed by App's current project ServerId; a
                        // NullPointerException while saving is ignored, so the list is still
                        // shown.
                        mFile.save_blast_list(mBlastList,((App)getActivity().getApplication()).getProject().ServerId);
                    }catch (NullPointerException e){
                    }
                    mProgressBar.setVisibility(View.GONE);
                    mProgressText.setVisibility(View.GONE);

                    // The adapter receives the same list object held in mBlastList, keeping
                    // positions aligned with it.
                    mBlastAdapter.setBlastList(mBlastList.blasts);
                } else if (mBlastList.result.equals("ok")) {
                    mProgressBar.setVisibility(View.GONE);
                    mProgressText.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressBar.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                Snackbar.make(mRecyclerView, "The blasts could not be loaded", Snackbar.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params =new HashMap<String,String>();

                params.put("token",token);
                return params;
            }
        };
        mQueue.add(mReq);
    }

    /**
     * Renames a blast through a dialog, merging in the holes stored on file under project "0" and
     * saving the result back under "0". The passed blast is changed in place and the adapter is
     * refreshed from mBlastList.blasts.
     */
    void renameBlast(final blast mBlast) {
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") final View alertLayout = inflater.inflate(R.layout.dialog_rename_blast, null);
        final EditText blastName = alertLayout.findViewById(R.id.et_blast_name);

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Rename Blast");
        alert.setView(alertLayout);
        // Not cancelable, so the dialog closes only through Cancel or a valid Rename.
        alert.setCancelable(false);
        alert.setNegativeButton("Cancel", null);
        // A null listener here; the real handler is attached in onShow so the dialog can stay open
        // on invalid input.
        alert.setPositiveButton("Rename",null);

        final AlertDialog dialog = alert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // The button exists only once the dialog is shown. Replacing its click listener
                // stops AlertDialog from dismissing on its own, so an empty name shows a snackbar
                // and keeps the dialog open.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only an exactly empty field is rejected; a name of spaces passes.
                        if (blastName.getText().toString().equals("")) {
                            Snackbar.make(alertLayout, "Must Define a Blast Name", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {

                            // Loads the stored copy so the saved file keeps its holes; only the
                            // name comes from the dialog.
                            blast newBlast = mFile.get_blast("0", mBlast.id);
                            mBlast.holes = newBlast.holes;
                            mBlast.blast_name = blastName.getText().toString();

                            mBlastAdapter.setBlastList(mBlastList.blasts);

                            mFile.save_blast(mBlast, "0");
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }
    /**
     * Creates an offline blast from a dialog asking for name, location and hole count, saves it
     * with save_offline_blast and appends it to the shown list. The same onShow pattern as
     * renameBlast keeps the dialog open while the name is empty.
     */
    void addBlast() {
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") final View alertLayout = inflater.inflate(R.layout.dialog_add_blast, null);
        final EditText blastName = alertLayout.findViewById(R.id.et_blast_name);
        final EditText blastLocation = alertLayout.findViewById(R.id.et_blast_location);
        final EditText blastHoles = alertLayout.findViewById(R.id.et_nr_holes);

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Add Offline Blast");
        alert.setView(alertLayout);
        alert.setCancelable(false);
        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("Add",null);

        final AlertDialog dialog = alert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (blastName.getText().toString().equals("")) {
                            Snackbar.make(alertLayout, "Must Define a Blast Name", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            blast newBlast = new blast();

                            newBlast.blast_name =blastName.getText().toString();
                            newBlast.location_name =blastLocation.getText().toString();
                            newBlast.local =true ;
                            // random six-digit id for the offline blast
                            newBlast.id = rnd.nextInt(900000) + 100000;
                            newBlast.access_level = 3;
                            // Hole length falls back to 10 when "default_length" has never been
                            // stored.
                            int defaultLength = prefs.getInt("default_length", 10);
                            int holes_nr=0;

                            // An empty hole-count field yields a blast with no holes; any other
                            // text goes through Integer.parseInt.
                            if (blastHoles.getText().toString().equals("")){
                                holes_nr=0;
                            }else{
                                holes_nr=Integer.parseInt(blastHoles.getText().toString());
                            }
                            ArrayList<hole> holes=new ArrayList<>();

                            // Example: a count of 3 with default length 10 makes holes numbered 1,
                            // 2 and 3, each with an empty label and length 10.
                            for (int i=0;i<holes_nr;i++){
                                hole newHole=new hole();
                                newHole.nu=i+1;
                                newHole.label="";
                                newHole.length=defaultLength;

                                holes.add(newHole);
                            }
                            newBlast.holes=holes;

                            mFile.save_offline_blast(newBlast);

                            // Appending to mBlastList.blasts shows the new blast without reloading
                            // from file.
                            mBlastList.blasts.add(newBlast);

                            mBlastAdapter.setBlastList(mBlastList.blasts);

                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_blast, container, false);
        ((MainActivity)(getContext())).drawer_to_back();
        // A fresh queue per view; onDestroyView stops it.
        mQueue = Volley.newRequestQueue(getContext());
        mProgressBar = rootView.findViewById(R.id.pb_blast);
        mProgressText =rootView.findViewById(R.id.tv_blast_loading);
        mRecyclerView = rootView.findViewById(R.id.rv_blast);
        LinearLayoutManager mRecyclerLayout= new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mRecyclerLayout);
        mRecyclerView.setHasFixedSize(true);
        // The fragment itself serves as the click, delete, download, upload and edit handler.
        mBlastAdapter = new BlastAdapter( this,getContext(),this,this,this,this,online,local);
        mRecyclerView.setAdapter(mBlastAdapter);

        if (!online){
            if (!project_id.equals("0")) {
            }
        }

        FloatingActionButton mAddBlastButton= rootView.findViewById(R.id.add_blast_fab);
        mAddBlastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlast();
            }
        });
        // Re-reads the token into a local variable that shadows the field of the same name.
        prefs = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        String token=prefs.getString("token",null);
        // Resets the list so each branch below starts from an empty blasts object.
        mBlastList =new blasts();
        if (online){
            get_blasts(token,project_id);
            // The add button is hidden when online, so offline blasts can only be added in offline
            // mode.
            mAddBlastButton.hide();
        }else{
            // Only a project with ServerId "0" keeps the add button, and its list comes from
            // file_manager.addOffline.
            if (project_id.equals("0")){
                mBlastList = mFile.addOffline(mBlastList);

                mBlastAdapter.setBlastList(mBlastList.blasts);
            }else{
                mAddBlastButton.hide();
                // Other offline projects show the list saved under their id; storing the same
                // object in mBlastList keeps row positions matching it.
                ArrayList<blast> blasts=mFile.get_offline_blast_list(project_id);
                mBlastAdapter.setBlastList(blasts);
                mBlastList.blasts=blasts;
            }
            // No request is made offline, so the progress views are hidden at once.
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);

        }
        Bundle bundle = new Bundle();
        bundle.putString("project", mProject.Name);
        bundle.putBoolean("online",online);

// set Fragmentclass Arguments
        BreadcrumsFragment breadcrumbs = new BreadcrumsFragment();
        breadcrumbs.setArguments(bundle);

        // Replaces whatever is in bc_view, so each new view gets one breadcrumb fragment built
        // from the bundle above.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.bc_view, breadcrumbs, "findThisFragment")
                .commit();

        return rootView;
    }
    /**
     * Records the chosen blast on MainActivity and in App, then opens BoreholeFragment with the
     * online flag, project id and blast name as arguments.
     */
    @Override
    public void onClick(blast blast) {
        ((MainActivity)getContext()).blastId = blast.id;
        ((App)getActivity().getApplication()).setBlast(blast);

        FragmentManager fm = getFragmentManager();
        // getFragmentManager returns null once the fragment is detached; then nothing opens.
        if (fm != null) {
            Fragment fragment = new BoreholeFragment();

            Bundle bundle = new Bundle();
            bundle.putBoolean("online",online);
            bundle.putString("projectId",project_id);
            bundle.putString("blast_name",blast.blast_name);


            fragment.setArguments(bundle);



            FragmentTransaction transaction = fm.beginTransaction();
            // add rather than replace keeps this fragment underneath, and the back-stack entry
            // lets Back return to the list.
            transaction.add(R.id.clMain, fragment, "borehole");
            transaction.addToBackStack(null);

            transaction.commit();
        }
    }

    /**
     * position indexes mBlastList.blasts; the file is deleted first because delete_blast takes the
     * blast object, which is then removed from the list.
     */
    @Override
    public void onDeleteClicked(View v, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Do You Want to Delete This Blast?")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every way the dialog closes rebinds all rows, so a row changed by the
                        // swipe is redrawn from the list whether or not the blast was deleted.
                        mBlastAdapter.notifyDataSetChanged();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mFile.delete_blast(mBlastList.blasts.get(position), project_id);
                        mBlastList.blasts.remove(position);
                        mBlastAdapter.notifyDataSetChanged();

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mBlastAdapter.notifyDataSetChanged();
                    }
                });

        AlertDialog alert = builder.create();
        // Confirmation is on unless "delete_confirm" was stored as false; then the blast is
        // deleted at once.
        boolean confirm = prefs.getBoolean("delete_confirm", true);
        if (confirm) {
            alert.show();
        } else {
            mFile.delete_blast(mBlastList.blasts.get(position), project_id);
            mBlastList.blasts.remove(position);
            mBlastAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEditClicked(blast selected) {
        renameBlast(selected);
    }

    /**
     * Uploads the blast at position after an optional confirmation, reading it from file rather
     * than from the list.
     */
    @Override
    public void onUploadClicked(View v, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Do You Want to Upload This Blast?")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mBlastAdapter.notifyDataSetChanged();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The stored copy under project_id carries the saved holes; its id is sent
                        // as a string.
                        blast mBlast=mFile.get_blast(project_id,mBlastList.blasts.get(position).id);
                        mNet.uploadDeviation_all(mBlast,String.valueOf(mBlast.id));
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mBlastAdapter.notifyDataSetChanged();
                    }
                });

        AlertDialog alert = builder.create();
        // The same "delete_confirm" preference decides whether this confirmation is shown.
        boolean confirm = prefs.getBoolean("delete_confirm", true);
        if (confirm) {
            alert.show();
        } else {
            blast mBlast=mFile.get_blast(project_id,mBlastList.blasts.get(position).id);
            mNet.uploadDeviation_all(mBlast,String.valueOf(mBlast.id));
        }
    }

    /**
     * Downloads the blast at position through get_blast, asking first unless "delete_confirm" is
     * false.
     */
    @Override
    public void onDownloadClicked(View v, final int position) {
        boolean confirm = prefs.getBoolean("delete_confirm", true);
        if (confirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Do You Want to Download This Blast?")
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mBlastAdapter.notifyDataSetChanged();
                        }
                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The list entry's name is passed on, so get_blast saves the download
                            // under the name shown in the row.
                            get_blast(token,mBlastList.blasts.get(position).id,mBlastList.blasts.get(position).blast_name);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mBlastAdapter.notifyDataSetChanged();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            get_blast(token,mBlastList.blasts.get(position).id,mBlastList.blasts.get(position).blast_name);
        }
    }
}
