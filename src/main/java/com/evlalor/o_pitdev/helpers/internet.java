/*
 * Wraps one Volley request queue to talk to the remote server. It checks for app and firmware
 * updates, logs in and checks the license status from the splash screen, fetches a blast, and
 * uploads hole comments and drill-hole deviation data. Each public method builds a StringRequest,
 * POST ones supplying form fields through an overridden getParams, and adds it to the shared
 * queue. Results arrive later in listener callbacks, so callers get nothing back. Login and status
 * results are kept in the private "vault" SharedPreferences (email, name, token, device list,
 * offline counter), and several callbacks cast mContext to SplashScreen or MainActivity.
 */
package com.evlalor.o_pitdev.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;
import br.com.simplepass.loading_button_lib.interfaces.OnAnimationEndListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.SplashScreen;
import com.evlalor.o_pitdev.data_structures.app_update;
import com.evlalor.o_pitdev.data_structures.blast.blast;
import com.evlalor.o_pitdev.data_structures.blast.hole;
import com.evlalor.o_pitdev.data_structures.blast.deviation_upload;
import com.evlalor.o_pitdev.data_structures.blast.deviation_xy;
import com.evlalor.o_pitdev.data_structures.firmware;
import com.evlalor.o_pitdev.data_structures.login.LoginData;
import com.evlalor.o_pitdev.data_structures.login.device;
import com.evlalor.o_pitdev.data_structures.login.status;
import com.evlalor.o_pitdev.data_structures.project;
import com.evlalor.o_pitdev.fragments.BlastFragment;
import com.evlalor.o_pitdev.services.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class internet {

    /**
     * Context used by every callback for preferences, view lookups and starting activities;
     * depending on the method it is cast to SplashScreen or MainActivity, so the instance must be
     * built with the matching activity.
     */
    Context mContext;
    /**
     * Single queue shared by all requests; the upload methods recreate it if it is null before
     * queueing.
     */
    RequestQueue mQueue;
    BlastFragment bFragment;
    /**
     * Holds the last update notice built by checkAppUpdate.
     */
    Notification notification;
    /**
     * Shared Gson used by the upload methods to serialise payloads; the response listeners create
     * their own local instances instead.
     */
    Gson gson;
    ArrayList<project> mProjects;
    /**
     * Position in the deviation_upload hole list of the last hole matched by uploadDeviation; when
     * no hole matches it keeps its previous value.
     */
    int holeIndex = 0;

    /**
     * Creating the queue here starts Volley's dispatcher threads, so one instance is meant to
     * serve many requests rather than one per call.
     */
    public internet(Context ctx)
    {
        mContext = ctx;
        mQueue = Volley.newRequestQueue(mContext);
        gson = new Gson();
    }

    // Returns false when the remote "major.minor.patch" version is newer than the current one
    boolean isAppUptoDate(String CurrentVersion,String Version) throws IndexOutOfBoundsException
    {
        // split takes a regular expression, so the dot is escaped; "1.4.5" gives ["1","4","5"]. A
        // part that is not a number, such as "5-beta", makes parseInt throw NumberFormatException,
        // which checkAppUpdate catches.
        String[] first = CurrentVersion.split("\\.");
        String[] second = Version.split("\\.");

        // Parts are compared in order, a missing part counting as 0, so 1.4.4.3 < 1.4.5 = 1.4.5.0.
        for (int i = 0; i < Math.max(first.length, second.length); i++)
        {
            int current = i < first.length ? Integer.parseInt(first[i]) : 0;
            int remote = i < second.length ? Integer.parseInt(second[i]) : 0;

            if(current < remote)
                return false;
            if(current > remote)
                return true;
        }

        // Every part matched, so equal versions count as up to date, including "2.0" against
        // "2.0.0".
        return true;

    }

    /**
     * GETs the version JSON and, when the installed versionName is older than its version field,
     * posts a high-priority notification. Nothing happens on a network error or when the app is
     * current.
     */
    public void checkAppUpdate()
    {
        final String APP_VER = "https://dev.minetools.example/app_version.json";
        // Request a string response from the provided URL.

        StringRequest stringRequest = new StringRequest(Request.Method.GET, APP_VER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();
                        try {
                            app_update update = gson.fromJson(response, app_update.class);
                            String version = update.version;

                            // Starting from "" lets the check below skip the comparison when the
                            // package lookup fails.
                            String versionName = "";
                            try {
                                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                                versionName = info.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            if (!versionName.equals(""))
                            {
                                if (!isAppUptoDate(versionName, version)) {

                                    // Tapping the notice sends a broadcast with the action
                                    // "open.play.store" rather than starting an activity; request
                                    // code 1 with FLAG_UPDATE_CURRENT reuses the same
                                    // PendingIntent on repeat notices and refreshes its extras.
                                    Intent mIntent = new Intent("open.play.store");
                                    mIntent.putExtra("action", "open_play_store");

                                    PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 1, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channel02")
                                            .setSmallIcon(R.drawable.file_icon)
                                            .setContentTitle("Update Available!")
                                            .setContentText("Version: " + version + " is Available")
                                            .setPriority(NotificationCompat.PRIORITY_MAX)
                                            .setContentIntent(mPendingIntent);

                                    notification = builder.build();
                                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);
                                    // From Android O a notification needs an existing channel, so
                                    // "channel02" is created before notify; its id must match the
                                    // one given to the builder, and recreating an existing channel
                                    // has no effect.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                        notificationManagerCompat.createNotificationChannel(new NotificationChannel("channel02", "name", NotificationManager.IMPORTANCE_HIGH));

                                    // The fixed id 10 makes a later update notice replace an
                                    // earlier one rather than stack beside it.
                                    notificationManagerCompat.notify(10, notification);
                                }
                            }

                        } catch (JsonSyntaxException | NumberFormatException | NullPointerException e) {
                            // An unreadable reply, a missing version or one that is not numeric
                            // offers no update.
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        mQueue.add(stringRequest);
    }

    /**
     * Parses the firmware JSON into the firmware class and shows it, serialised back to JSON, in a
     * Snackbar on MainActivity's clMain layout. The round trip drops any fields the class does not
     * declare, and the context must be a MainActivity.
     */
    public void checkFirmwareUpdate()
    {
        final String FIRMWARE_VER = "https://dev.minetools.example/firmware/firmware.json";
        // Request a string response from the provided URL.

        StringRequest stringRequest = new StringRequest(Request.Method.GET, FIRMWARE_VER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();
                        firmware firm = gson.fromJson(response, firmware.class);
                        String firmware_string = gson.toJson(firm);
                        Snackbar.make(((MainActivity)(mContext)).findViewById(R.id.clMain), firmware_string, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        mQueue.add(stringRequest);
    }

    /**
     * Reads the active network; with no network at all getActiveNetworkInfo returns null and the
     * result is false. None of the request methods here call it.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Fires a GET and ignores both the reply and any error.
     */
    public void testInternet()
    {
        // Request a string response from the provided URL.
        final String ANALYTICS_URL = "https://analytics.minetools.example/";
        StringRequest analyticsRequest = new StringRequest(Request.Method.GET, ANALYTICS_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        mQueue.add(analyticsRequest);
    }

    /**
     * Posts a hole comment as the form fields json and login; the outcome is only logged.
     */
    public void upload_comment(final String json, final String mail)
    {
        Log.d("Object", json);
        final String COMMENT_URL = "http://server.minetools.example/APIBlasts.php?p=setHoleComment";
        // Request a string response from the provided URL.

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, COMMENT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Success", response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
            }
        })
        {
            // Volley calls getParams on its network thread when it encodes the body, so the values
            // come from the final parameters captured when the method was called.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("json", json);
                params.put("login", mail);
                return params;
            }

        };

        mQueue.add(stringRequest);

    }

    /**
     * The blast id travels in the query string and the token in the POST body; the parsed blast is
     * only logged, not stored.
     */
    public void get_blast(final String token, final String blast_id)
    {
        final String GET_BLAST_URL = "https://dev.minetools.example/blastbyid.php?id=" + blast_id;
        // Request a string response from the provided URL.

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, GET_BLAST_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Gson gson = new Gson();
                        blast blastResult = gson.fromJson(response, blast.class);
                        String blastString = gson.toJson(blastResult);

                        Log.d("BlastInfo", blastString);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", token);
                return params;
            }

        };

        mQueue.add(stringRequest);
    }

    /**
     * Run from SplashScreen with the saved token. There are three outcomes. "ok" saves any
     * devices, resets the offline counter and moves to MainActivity. Any other result returns the
     * splash to its login form and clears the saved login. A network error counts one offline
     * start.
     */
    public void check_status(final String stored_token)
    {
        final String LOGIN_STATUS = "https://dev.minetools.example/license_status.php";
        // Request a string response from the provided URL.

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, LOGIN_STATUS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        status mStatus = gson.fromJson(response, status.class);
                        // A reply without a result field makes this throw, since no exception is
                        // caught in this listener.
                        if (mStatus.result.equals("ok"))
                        {
                            String devices = gson.toJson(mStatus.devices);


                            // With an empty device list, the previously saved device_list and
                            // login_counter are left as they were.
                            if (mStatus.devices.size() > 0)
                            {
                                SharedPreferences sharedPref = mContext.getSharedPreferences("vault", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editPref = sharedPref.edit();

                                editPref.putString("device_list",devices);
                                // Resetting the counter after a confirmed online check restarts
                                // the offline allowance counted in the error listener.
                                editPref.putInt("login_counter", 0);
                                editPref.apply();

                            }

                            // Finishing SplashScreen after starting MainActivity keeps the splash
                            // out of the back stack.
                            Intent passIntent = new Intent(mContext, MainActivity.class);
                            mContext.startActivity(passIntent);
                            ((SplashScreen) mContext).finish();
                        }
                        else
                        {
                            ((SplashScreen) mContext).statusToLogin();

                            // The saved login, device list and offline counter are all removed, so
                            // nothing from the rejected session stays in vault.
                            SharedPreferences sharedPref = mContext.getSharedPreferences("vault",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editPref = sharedPref.edit();
                            editPref.remove("user_email");
                            editPref.remove("user_name");
                            editPref.remove("token");
                            editPref.remove("device_list");
                            editPref.remove("login_counter");
                            editPref.apply();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Trace: a stored 0 becomes 1, is saved, and MainActivity opens. Once the stored
                // value reaches 10000, the next failure gives 10001, which passes the limit, and
                // the splash stays showing the message.
                SharedPreferences sharedPref = mContext.getSharedPreferences("vault",Context.MODE_PRIVATE);
                int counter = sharedPref.getInt("login_counter", 0);

                counter++;

                // Offline starts are allowed until the counter passes the limit
                if (counter > 10000)
                {
                    ((SplashScreen) mContext).statusText.setText("Please Go Online to Proceed");
                    ((SplashScreen) mContext).statusProgress.setVisibility(View.INVISIBLE);

                }

                else
                {
                    // The incremented counter is written only on this path, so once the limit is
                    // passed the count stops growing.
                    SharedPreferences.Editor editPref = sharedPref.edit();
                    editPref.putInt("login_counter", counter);
                    editPref.apply();

                    Intent passIntent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(passIntent);
                    ((SplashScreen) mContext).finish();

                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", stored_token);
                return params;
            }

        };

        mQueue.add(stringRequest);



    }



    /**
     * Sends the deviation data for the whole blast with the email held by MainActivity; a success
     * Snackbar appears only when the reply is exactly "ok", and any other reply is silent.
     */
    public void uploadDeviation_all(blast blasttoupload, final String blastId)
    {
        // Guards the queue before use, recreating it if it is null.
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(mContext);
        final deviation_upload mUpload = new deviation_upload(blasttoupload, blastId);

        final String DEVI_URL = "http://www.minetools.example/myserver/APIBlasts.php?p=setDeviations";
        // Request a string response from the provided URL.

        final StringRequest stringDeviRequest = new StringRequest(Request.Method.POST, DEVI_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response.equals("ok"))
                        {
                            Snackbar.make(((MainActivity)(mContext)).findViewById(R.id.clMain), "Deviation Data Uploaded Successfully", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("login", ((MainActivity) mContext).email);
                // mUpload is serialised inside getParams, so on the network thread when Volley
                // builds the body, not when this method returns.
                params.put("json", gson.toJson(mUpload));
                return params;
            }

        };

        mQueue.add(stringDeviRequest);



    }



    /**
     * Sends the deviation points of one hole, chosen by selection, and on success marks that hole
     * uploaded in the App-held blast.
     */
    public void uploadDeviation(blast blasttoupload, final String blastId, final int selection)
    {
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(mContext);
        final deviation_upload mUpload = new deviation_upload(blasttoupload, blastId);

        ArrayList<deviation_xy> points = new ArrayList<>();

        // Linear search by holeId; the first match wins, and its position is kept in holeIndex.
        for (int i=0;i<mUpload.holes.size();i++)
        {
            if (mUpload.holes.get(i).holeId == (selection))
            {
                points = mUpload.holes.get(i).points;
                holeIndex = i;
                break;

            }
        }

        // Covers both no matching hole and a matched hole with no points: the Snackbar is shown
        // and no request is sent.
        if (points.size() == 0)
        {
            Snackbar.make(((MainActivity)(mContext)).findViewById(R.id.clMain), "No Deviation Data Found", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        // The points are serialised now, before queueing, unlike uploadDeviation_all, which
        // serialises inside getParams.
        final String json = gson.toJson(points);
        final String DEVI_URL = "http://www.minetools.example/myserver/APIBlasts.php?p=setDeviation";
        // Request a string response from the provided URL.

        final StringRequest stringDeviRequest = new StringRequest(Request.Method.POST, DEVI_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response.equals("ok"))
                        {
                            Snackbar.make(((MainActivity)(mContext)).findViewById(R.id.clMain), "Deviation Data Uploaded Successfully", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                            // The flag is set on the caller's blast, matching holes by nu, while
                            // the search above matched the deviation_upload holes by holeId. The
                            // updated blast is then handed back to App.
                            for (hole h : blasttoupload.holes)
                                if (h.nu == selection) h.uploaded = true;

                            ((App)((MainActivity)mContext).getApplication()).setBlast(blasttoupload);

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("blastId", blastId);
                // The hole is identified to the server by the selection value, not by holeIndex.
                params.put("holeNumber", String.valueOf(selection));
                params.put("json", json);
                return params;
            }

        };

        mQueue.add(stringDeviRequest);



    }
    /**
     * Posts the email and password. On "ok" it keeps the active devices, stores the user and
     * token, plays the done animation and, 3000 ms later, opens MainActivity. Any other result or
     * error restores the button with a message.
     */
    public void login(final String mail, final String password)
    {
        final String LOGIN_URL = "https://dev.minetools.example/auth.php";
        // Request a string response from the provided URL.

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, LOGIN_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        SharedPreferences sharedPref = mContext.getSharedPreferences("vault",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editPref = sharedPref.edit();

                        Gson gson = new Gson();
                        final LoginData mLogin = gson.fromJson(response, LoginData.class);
                        // Any result other than "ok" is shown as-is on the login button below.
                        if (mLogin.result.equals("ok"))
                        {
                            ArrayList<device> devices = new ArrayList<>();
                            // Only devices flagged active are kept; inactive ones never reach the
                            // saved list.
                            for (device di : mLogin.devices)
                            {
                                if (di.active)
                                    devices.add(di);
                            }

                            // With no active device, fixed bt_mac and bt_name values are written
                            // at once.
                            if (devices.size() == 0)
                            {
                                editPref.putString("bt_mac", "00:00:00:00:00:00");
                                editPref.putString("bt_name", "Unknown");
                                editPref.apply();
                            }
                            String devices_string = gson.toJson(devices);

                            // getClass().equals is an exact class test, so a subclass of
                            // SplashScreen would skip the animation.
                            if (mContext.getClass().equals(SplashScreen.class))
                            {
                                final CircularProgressButton login = ((SplashScreen)mContext).loginButton;
                                login.doneLoadingAnimation(Color.parseColor("#6b0800"), BitmapFactory.decodeResource(mContext.getApplicationContext().getResources(), R.drawable.ic_done_white_48dp));
                            }
                            editPref.putString("user_email",mLogin.data.email);
                            editPref.putString("user_name",mLogin.data.name);
                            editPref.putString("token",mLogin.data.token);

                            // This tests the unfiltered list. Trace: two devices, both inactive,
                            // leaves devices empty, so the defaults above are written, and because
                            // the full list has 2 entries device_list is saved as "[]".
                            if (mLogin.devices.size() > 0)
                            {
                                editPref.putString("device_list",devices_string);

                            }
                            else
                            {
                                editPref.putString("bt_mac", "00:00:00:00:00:00");
                                editPref.putString("bt_name", "Unknown");
                                editPref.apply();
                            }
                            // This apply commits the user, token, device list and counter
                            // together; the applies inside the branches above had already written
                            // the bt defaults.
                            editPref.putInt("login_counter", 0);
                            editPref.apply();
                            ((SplashScreen) mContext).statusText.setText("You're In");

                            // Volley delivers responses on the main thread, so this Handler posts
                            // to the main looper, and the splash keeps showing "You're In" for
                            // 3000 ms before MainActivity starts.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent passIntent = new Intent(mContext, MainActivity.class);
                                    mContext.startActivity(passIntent);
                                    ((SplashScreen) mContext).finish();
                                }
                            }, 3000);
                        }
                        else
                        {
                            if (mContext.getClass().equals(SplashScreen.class))
                            {
                                final CircularProgressButton login = ((SplashScreen)mContext).loginButton;
                                // The message is set in the end listener, so it lands on the
                                // button after it has shrunk back to its normal form.
                                login.revertAnimation(new OnAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        login.setText(mLogin.result);

                                    }
                                });
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            // Network or HTTP errors restore the login button with a fixed message; no stored
            // preferences change.
            @Override
            public void onErrorResponse(VolleyError error) {

                if (mContext.getClass().equals(SplashScreen.class))
                {
                    final CircularProgressButton login = ((SplashScreen)mContext).loginButton;
                    login.revertAnimation(new OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            login.setText("An Error Ocurred. Try Again");

                        }
                    });

                }
            }
        })
        {
            // Sends the email and password as form fields in the POST body, read by Volley when it
            // encodes the request.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("email", mail);
                params.put("password", password);
                return params;
            };
        };

        mQueue.add(stringRequest);

    }

}
