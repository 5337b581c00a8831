/*
 * Sends blast survey data to a server as form-encoded HTTP POSTs through Volley, turning objects
 * into JSON with one shared Gson. Each public method creates the request queue on first use and
 * reuses it after that. Each builds StringRequests whose getParams supplies the form fields and
 * adds them to the queue, which sends them off the main thread and delivers replies on the main
 * thread. uploadDeviation_all sends the whole blast in one request and shows the reply in a
 * Snackbar. uploadDeviation sends one request per matched hole and shows a Snackbar only for a
 * hole that fails. Both upload paths cast the context to MainActivity.
 */
package com.evlalor.o_pitdev.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.deviation_upload;
import com.evlalor.o_pitdev.data_structures.blast.hole;

import java.util.HashMap;
import java.util.Map;

public class InternetUtils {
    /**
     * Used to create the queue and, in the upload methods, to reach MainActivity's views and
     * email.
     */
    private Context mContext;
    /**
     * Created lazily by whichever method runs first, then shared by every request from this
     * instance.
     */
    private RequestQueue queue;
    private Gson gson;

    public InternetUtils(Context context) {
        mContext = context;
        gson = new Gson();
    }

    public void testPasteBin(){
        if (queue == null) {
            queue = Volley.newRequestQueue(mContext);
        }
        String url = "https://postb.in/YFm7RUHi";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response",response);
                    }
                }, new Response.ErrorListener() {
            // No action is taken on failure; only a successful reply is logged.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // A single fixed form field is posted, independent of any input.
                params.put("batatas", "lal\"alaalal\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"aalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"aalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"aalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"aalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"aalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"aalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa\"alaalal\"alaalal\"alaa");
                return params;
            }
        };
        queue.add(stringRequest);
    }

    public void uploadDeviation_all(blast blast, String blastId){
        if (queue == null) {
            queue = Volley.newRequestQueue(mContext);
        }
        // The blast is wrapped once here, and gson serializes that wrapper only when Volley calls
        // getParams.
        deviation_upload mDeviUpload = new deviation_upload(blast, blastId);

        String url = "https://www.company.example/myserver/APIBlasts.php?p=setDeviations";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response",response);
                        // The server's reply text is shown as it is in the main layout; this works
                        // because Volley runs response listeners on the main thread.
                        Snackbar.make(((MainActivity)mContext).findViewById(R.id.clMain), response, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // This is read at send time, so the email MainActivity holds then is the one
                // posted.
                params.put("login", ((MainActivity) mContext).email);
                params.put("json", gson.toJson(mDeviUpload));
                return params;
            }
        };
        queue.add(stringRequest);
    }

    public void uploadDeviation(blast blast, String blastId){
        if (queue == null) {
            queue = Volley.newRequestQueue(mContext);
        }
        String url = "https://www.company.example/myserver/APIBlasts.php?p=setDeviation";

        // A request is built for every hole but queued only where matched is true. Each request
        // carries its own hole through the captured loop variable.
        for (hole h : blast.holes) {
            // Serialized now, during the loop, so the survey sent is the one present when
            // uploadDeviation ran, not when the request leaves.
            String holeSurvey = gson.toJson(h.survey);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response", response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error", error.toString());
                    // Shows one Snackbar per failed hole, naming it by h.nu.
                    Snackbar.make(((MainActivity)mContext).findViewById(R.id.clMain), "Hole " + h.nu + " could not be uploaded", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("blastId", blastId);
                    params.put("holeNumber", String.valueOf(h.nu));
                    params.put("json", holeSurvey);
                    return params;
                }
            };
            // only matched holes are uploaded
            if (h.matched) queue.add(stringRequest);
        }

    }

}
