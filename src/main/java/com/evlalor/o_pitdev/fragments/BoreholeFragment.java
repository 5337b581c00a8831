/*
 * Lists the holes of one blast and lets the user open, add or swipe-delete them. onCreate takes
 * the blast and project from the App object and reads the "online" and "projectId" arguments.
 * onCreateView then fills HoleAdapter in one of two ways: it fetches the blast over Volley through
 * get_blast, or it loads it from local storage through file_manager. Adding or deleting a hole
 * changes mBlast.holes in place, writes the blast back with save_blast and hands the list to the
 * adapter again. Tapping a row stores that hole in App and stacks a BoreholeRootFragment on top.
 * onCreate must run before onCreateView, because it sets mBlast, mProject, prefs and online.
 */
package com.evlalor.o_pitdev.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.project;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.recyclerviews.HoleAdapter;
import com.evlalor.o_pitdev.services.App;
import com.evlalor.o_pitdev.services.InternetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the adapter's click handler, so HoleAdapter reports row taps to onClick below.
 */
public class BoreholeFragment extends Fragment implements HoleAdapter.holeAdapterOnClickHandler{
    private RecyclerView mRecyclerView;
    private HoleAdapter mHoleAdapter;
    private TextView mProgressText, mMagneticCorrection;
    private ProgressBar mProgressBar;
    RequestQueue mQueue;
    FloatingActionButton fab;
    View view;
    file_manager fileM;
    /**
     * Static, so the id and name are shared by every instance of this fragment, and the most
     * recent onCreate overwrites them; onResume and get_blast read them from here.
     */
    static int mBlastId;
    static String mBlastName;
    blast mBlast;
    project mProject;
    Activity activity;
    InternetUtils mNet;
    private boolean local;
    Gson gson;
    boolean online;
    String projectId;
    SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity)getActivity()).share.setVisible(true);
        ((MainActivity)getActivity()).report.setVisible(true);
        ((MainActivity)getActivity()).magnetic.setVisible(true);
        // Shows the consistency menu entry only when the part of the email after the first '@'
        // matches one domain, compared case-insensitively. It expects the email to contain '@':
        // with none, split returns a single element and index 1 is out of range.
        if(((MainActivity)getActivity()).email.split("@")[1].toLowerCase().equals("company.example")){
            ((MainActivity)getActivity()).consistency.setVisible(true);
        }
        ((MainActivity)getActivity()).filter.setVisible(true);
        // Requires arguments to be set; a missing "online" key reads as false, the Bundle default.
        online  = getArguments().getBoolean("online");
        projectId  = getArguments().getString("projectId");
        // Both objects must already be stored in App; mBlast is replaced later by the loaded or
        // fetched blast.
        mBlast = ((App) getActivity().getApplication()).getBlast();
        mProject = ((App) getActivity().getApplication()).getProject();
        mBlastId = mBlast.id;
        mBlastName = mBlast.blast_name;
        activity = getActivity();
        prefs = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        gson = new Gson();
        mNet = new InternetUtils(getContext());
    }

    /**
     * Re-reads the blast from App and gives its holes to the adapter; it needs onCreateView to
     * have created mHoleAdapter first.
     */
    public void refreshBoreholes() {
        mBlast = ((App) getActivity().getApplication()).getBlast();
        mHoleAdapter.setHoleList(mBlast.holes);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue created in onCreateView, so its dispatchers no longer process requests
        // once the views they update are gone.
        mQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setActionBarTitle(mBlastName);
        ((MainActivity)getActivity()).blastName = mBlastName;
    }

    /**
     * Sends a POST with the blast id in the query string and the token as a form field, then
     * parses the body into a blast with Gson.
     */
    public void get_blast(final String token, int blastId) {
        String url = "https://dev.company.example/blast_formater.php?id=" + blastId;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        blast blast = gson.fromJson(response, blast.class);
                        // The blast is serialised again only to log it.
                        String json = gson.toJson(blast);
                        Log.d("BlastInfo", json);
                        // The list is replaced only for an "ok" result with at least one hole;
                        // otherwise the progress indicator stays visible. A failed request shows
                        // a snackbar in its place.
                        if(blast.result.equals("ok") && blast.holes.size() > 0){
                            mProgressBar.setVisibility(View.GONE);
                            mProgressText.setVisibility(View.GONE);
                            mHoleAdapter.setHoleList(blast.holes);
                            try{
                                // Copies the name from mBlastName onto the parsed blast before
                                // storing it in App, so the stored blast keeps the name shown in
                                // the title. getActivity() returns null once the fragment is
                                // detached, and the catch swallows the exception that follows.
                                blast.blast_name = mBlastName;
                                ((App) getActivity().getApplication()).setBlast(blast);
                            }catch (NullPointerException e){
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, both loading indicators are hidden and a snackbar
                // anchored to the list takes their place.
                mProgressBar.setVisibility(View.GONE);
                mProgressText.setVisibility(View.GONE);
                Snackbar.make(mRecyclerView, "The blast could not be loaded", Snackbar.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls getParams to build the form body of the POST; the token comes from
                // prefs and can be null if it was never saved.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", token);
                return params;
            }
        };

        mQueue.add(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_borehole, container, false);

        // Each view creation gets its own queue, which onDestroyView stops.
        mQueue = Volley.newRequestQueue(getContext());
        mRecyclerView = rootView.findViewById(R.id.rv_borehole);
        fileM = new file_manager(getContext());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(layoutManager);

        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // changes to the list do not force a relayout of the list view itself.
        mRecyclerView.setHasFixedSize(true);

        mProgressBar = rootView.findViewById(R.id.pb_borehole);


        mProgressText = rootView.findViewById(R.id.tv_borehole_loading);

        mMagneticCorrection = rootView.findViewById(R.id.tv_magnetic_correction);

        // The banner stays hidden until magneticOffsetBanner runs, which happens only on the
        // offline path.
        mMagneticCorrection.setVisibility(View.GONE);

        mHoleAdapter = new HoleAdapter(this, getContext());
        
        mRecyclerView.setAdapter(mHoleAdapter);
        
        // Attaches the swipe-to-delete callback defined below.
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(mRecyclerView);

        SharedPreferences prefs = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        final String token = prefs.getString("token", null);

        fab = rootView.findViewById(R.id.add_borehole_fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addBorehole();
            }
        });

        // Hide the add button while scrolling down, show it while scrolling up
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Shows or hides the button on scroll only when offline and the project's ServerId
                // is "0"; in every other case the button keeps the visibility set below. A
                // positive dy means the content moved up, that is, the user scrolled down.
                if(!online && mProject.ServerId.equals("0")){
                    if (dy > 0)
                        fab.hide();
                    if (dy < 0)
                        fab.show();
                }
            }
        });

        // Online: the fetch runs asynchronously and adding is hidden. Offline: the button stays
        // only when projectId is "0", and the blast is read from file straight away.
        if(online){
            get_blast(token, mBlastId);
             fab.hide();
        }else{
            if(!projectId.equals("0")){
                fab.hide();
            }
            // Loads the stored blast for this project and blast id. It is put into App before
            // magneticOffsetBanner runs, because the banner reads the blast back from App.
            mBlast = fileM.get_blast(projectId, mBlastId);
            ((App) getActivity().getApplication()).setBlast(mBlast);
            magneticOffsetBanner();
            mHoleAdapter.setHoleList(mBlast.holes);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
        }

        ((MainActivity) getContext()).drawer_to_back();

        // Create bundle to pass to the breadcrumbs fragment
        Bundle bundle = new Bundle();
        // On the online path mBlast is still the blast taken from App in onCreate, because the
        // fetch has not returned yet.
        bundle.putString("project",mProject.Name );
        bundle.putString("blast",mBlast.blast_name );

        // Create our new breadcrumbs fragment
        BreadcrumsFragment breadcrumbs = new BreadcrumsFragment();

        // set our bundle to the fragment
        breadcrumbs.setArguments(bundle);

        // show the breadcrumbs fragment inside its container
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.clBreadcrums, breadcrumbs, "findThisFragment").commit();

        return rootView;
    }

    /**
     * Parses json into a new blast and keeps only holes whose type exactly equals (case-sensitive)
     * one of the stored filter types, in their original order. The default filter holds three
     * types. Example: filter ["Production","Buffer"] with holes typed Production, Contour, Buffer
     * keeps the first and third. A type listed twice in the filter adds each matching hole twice.
     */
    blast filterBlastByType(String json){
        ArrayList<hole> filteredHoles = new ArrayList<>();
        ArrayList<String> types = gson.fromJson(prefs.getString("hole_filter_properties", "[\"Production\", \"Buffer\", \"Contour\"]"),
                new TypeToken<ArrayList<String>>(){}.getType());

        blast blastToFilter = gson.fromJson(json, blast.class);

        for(hole tempHole : blastToFilter.holes){
            for(String type : types){
                if(tempHole.type.equals(type)){
                    filteredHoles.add(tempHole);
                }
            }
        }

        blastToFilter.holes = filteredHoles;

        return blastToFilter;

    }

    /**
     * No drag directions (0) and left swipes only; the drawables are created lazily in init.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        Drawable xMark;
        // Gap in pixels between the delete icon and the row edge or the swipe edge; intrinsicWidth
        // is recomputed from the row height on each draw.
        int xMarkMargin = 30;
        boolean initiated;

        Drawable background;
        int intrinsicWidth = 100;
        int intrinsicHeight = 100;

        // Deferred to the first draw, when the fragment is attached and getContext returns a
        // context; the callback itself is created together with the fragment.
        private void init() {
            background = new ColorDrawable(Color.parseColor("#cc0000"));
            xMark = ContextCompat.getDrawable(getContext(), R.drawable.ic_delete_white_24dp);
            xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            initiated = true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            Toast.makeText(getContext(), "on Move", Toast.LENGTH_SHORT).show();
            // Returning false means a drag never moves a row.
            return false;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
            View item = viewHolder.itemView;
            int itemHeight;
            int xMarkTop, xMarkBottom, xMarkLeft, xMarkRight;

            int itemPosition = viewHolder.getAdapterPosition();

            // NO_POSITION means the row is no longer bound to the adapter (for example while
            // it animates out), so nothing is drawn for it.
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }

            if (!initiated) {
                init();
            }

            // The red area spans from the row's right edge back to right + dX; dX is negative for
            // a left swipe. Example: right 1080 and dX -200 paint 880 to 1080.
            background.setBounds(item.getRight() + (int) dX, item.getTop(), item.getRight(), item.getBottom());
            background.draw(c);

            itemHeight = item.getBottom() - item.getTop();
            Log.d("DX", String.valueOf(dX));

            double xMarkHeightPercent = 0.3;
            double xMarkTopMarginPercent = 0.35;

            // The delete icon is square, sized relative to the row height
            intrinsicWidth = (int) Math.round(xMarkHeightPercent * itemHeight);

            xMarkTop = item.getTop() + (int) Math.round(xMarkTopMarginPercent * itemHeight);
            xMarkBottom = xMarkTop + intrinsicWidth;
            // Until the swipe distance reaches half of the row's right coordinate, the icon is
            // pinned xMarkMargin from the right edge. After that it follows the swipe edge inside
            // the red area. Example: right 1080 and 60 px icon. dX -300 is below 540, so the icon
            // spans 990 to 1050. dX -700 is not, so it spans 410 to 470.
            if (Math.abs(dX) < (item.getRight() / 2)) {
                xMarkLeft = item.getRight() - xMarkMargin - intrinsicWidth;
                xMarkRight = item.getRight() - xMarkMargin;
            } else {
                xMarkLeft = item.getRight() + (int) dX + xMarkMargin;
                xMarkRight = item.getRight() + (int) dX + xMarkMargin + intrinsicWidth;
            }

            xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
            xMark.draw(c);
            // The superclass draws the translated row after, so it sits on top of the background
            // and icon.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }



        @Override
        public int getSwipeDirs(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();


            // A blast whose local flag is false gets no swipe directions, so its rows cannot be
            // swiped. The toast is raised each time ItemTouchHelper asks for the swipe directions
            // of such a row.
            if(!mBlast.local){
                Toast.makeText(getContext(), "Can't Delete Online Holes", Toast.LENGTH_SHORT).show();
                return 0;
            }else
                return super.getSwipeDirs(recyclerView, viewHolder);

        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            // The position is captured now because the confirmation callbacks run later.
            final int position = viewHolder.getAdapterPosition();

            // Confirmation is on unless the "delete_confirm" preference has been set to false.
            if(prefs.getBoolean("delete_confirm", true)){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Do You Want to Delete This Borehole?")
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Dismissal also follows Yes and No, and redrawing the list brings
                                // back a swiped row that was not removed.
                                mHoleAdapter.notifyDataSetChanged();

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Removes the hole at the adapter position from mBlast.holes and
                                // then rewrites the stored blast under projectId.
                                mBlast.holes.remove(position);
                                mHoleAdapter.setHoleList(mBlast.holes);
                                fileM.save_blast(mBlast, projectId);

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mHoleAdapter.notifyDataSetChanged();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }else{
                // Without confirmation the hole is removed and saved immediately.
                mBlast.holes.remove(position);
                mHoleAdapter.notifyDataSetChanged();
                fileM.save_blast(mBlast, projectId);
            }
        }
    };

    /**
     * Asks for a blast id before uploading. The buttons are created with null listeners and
     * replaced in onShow, because AlertDialog's own button handling closes the dialog on any
     * click; this way an empty id leaves the dialog open. setCancelable(false) blocks back-press
     * and outside-tap dismissal.
     */
    void uploadDialog(){
        LayoutInflater li = getLayoutInflater();
        // Inflate the blast id dialog layout
        final View alertLayout = li.inflate(R.layout.dialog_blast_id, null);
        final EditText etBlastId = alertLayout.findViewById(R.id.et_blast_id);

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Please Inset the Blast ID");

        // set the custom layout
        builder.setView(alertLayout);

        // not cancelable
        builder.setCancelable(false);

        // add the buttons
        builder.setPositiveButton("Upload", null);
        builder.setNegativeButton("Cancel", null);

        // create the alert dialog
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                //Override the positive button to change default onClick functionality
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if(etBlastId.getText().toString().equals("")) {
                            Snackbar.make(alertLayout, "You must insert a blast id", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            // Uploads the whole blast through InternetUtils under the typed id.
                            mNet.uploadDeviation_all(mBlast, etBlastId.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });

                //Override the negative button to change default onClick functionality
                Button n = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                n.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Returns the highest hole number, or 0 for a blast with no holes. Example: numbers 3, 7 and 5
     * give 7.
     */
    int getlastNU(){
        int defaultLPH = prefs.getInt("default_length", 10);
        int greatestInt = 0;

        for(hole h : mBlast.holes) {
            if (h.nu > greatestInt)
                greatestInt = h.nu;
        }
        return greatestInt;
    }

    /**
     * Linear scan; true as soon as any hole has this number.
     */
    boolean isNumberInUse(int nu){

        for(hole h : mBlast.holes) {
            if (h.nu == nu)
                return true;
        }
        return false;
    }

    void addBorehole(){
        // Proposes the next free number as highest + 1, so 1 for an empty blast. The user can
        // still edit it.
        int nu = getlastNU() + 1;
        LayoutInflater li = getLayoutInflater();
        // Inflate the new borehole dialog layout
        final View alertLayout = li.inflate(R.layout.dialog_new_borehole, null);
        final EditText boreholenumber = alertLayout.findViewById(R.id.et_borehole_nu);
        final EditText boreholeLabel = alertLayout.findViewById(R.id.et_borehole_label);

        boreholenumber.setText(String.valueOf(nu));

        // Create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Add Hole");

        // set the custom layout
        builder.setView(alertLayout);

        // not cancelable
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel", null);
        // add a button
        builder.setPositiveButton("Add", null);

        // create the alert dialog
        final AlertDialog dialog = builder.create();


        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                //Override the positive button to change default onClick functionality
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The number must be non-empty and unused before a hole is added; it is
                        // parsed with Integer.parseInt, so the field must hold an integer.
                        if(boreholenumber.getText().toString().equals("")) {
                            Snackbar.make(alertLayout, "The number field is empty", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else if(isNumberInUse(Integer.parseInt(boreholenumber.getText().toString()))){
                            Snackbar.make(alertLayout, "Selected Number is Currently in Use", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            // A new hole is marked local, takes its length from the
                            // "default_length" preference (10 if unset) and is appended after the
                            // existing holes. The blast is then saved under mProject.ServerId.
                            int defaultLPH = prefs.getInt("default_length", 10);
                            hole newHole = new hole();
                            newHole.local = true;
                            newHole.nu = Integer.parseInt(boreholenumber.getText().toString());
                            newHole.label = boreholeLabel.getText().toString();
                            newHole.length = defaultLPH;
                            mBlast.holes.add(newHole);
                            fileM.save_blast(mBlast, mProject.ServerId);
                            mHoleAdapter.setHoleList(mBlast.holes);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Stores the tapped hole in App for BoreholeRootFragment to read. It adds rather than replaces
     * the fragment on clMain and puts it on the back stack, so Back returns to this list.
     * getFragmentManager returns null when the fragment is not attached, and then nothing happens.
     */
    @Override
    public void onClick(hole holeForToday, int position) {

        ((App) getActivity().getApplication()).setHole(holeForToday);
        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager != null) {

            // tell the hole fragment whether the blast is online
            Bundle bundle = new Bundle();
            // The hole screen receives the same online flag that this list was opened with.
            bundle.putBoolean("online", online);
            BoreholeRootFragment boreholeRootFragment = new BoreholeRootFragment();
            boreholeRootFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.clMain, boreholeRootFragment, "viewpagerBorehole");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Re-reads the blast from App, refreshes the list and always makes the banner visible. A
     * non-zero correction shows its value followed by a degree sign on a red background; for
     * example, 3 gives "Magnetic Correction Applied: 3º". Zero shows a grey "No Magnetic
     * Correction Applied".
     */
    public void magneticOffsetBanner(){
        mBlast = ((App) getActivity().getApplication()).getBlast();
        mHoleAdapter.setHoleList(mBlast.holes);

        if(mBlast.magnectic_correction != 0){
            mMagneticCorrection.setVisibility(View.VISIBLE);
            mMagneticCorrection.setText("Magnetic Correction Applied: " + mBlast.magnectic_correction + "\u00ba");
            mMagneticCorrection.setBackgroundColor(Color.parseColor("#931914"));
            mMagneticCorrection.setTextColor(Color.parseColor("#ffffff"));
        } else {
            mMagneticCorrection.setVisibility(View.VISIBLE);
            mMagneticCorrection.setText("No Magnetic Correction Applied");
            mMagneticCorrection.setBackgroundColor(Color.parseColor("#eeeeee"));
            mMagneticCorrection.setTextColor(Color.parseColor("#aaaaaa"));
        }
    }

}
