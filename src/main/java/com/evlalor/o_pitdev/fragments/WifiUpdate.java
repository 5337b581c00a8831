/*
 * Lets the user put a device into wifi mode over BLE and hand it a wifi network's credentials, and
 * holds helpers that download a firmware image and post it to the device over HTTP. Tapping the
 * credentials button registers wifiScanReceiver, starts a wifi scan and shows a wait dialog. A
 * successful scan result makes scanSuccess show the list of networks, and picking one opens the
 * password dialog, which writes "name,password" through mBLE. A "dev.credentials.sent" broadcast
 * closes that dialog, whose dismiss listener unregisters the receiver. The firmware helpers share
 * the file path files/firmware/firmware.bin, which downloadFirmware writes and the other firmware
 * methods read.
 */
package com.evlalor.o_pitdev.fragments;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.ByteArrayRequest;
import com.evlalor.o_pitdev.services.ble_service;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class WifiUpdate extends Fragment {

    /**
     * Taken from the hosting MainActivity in onCreate, so this screen sends through the activity's
     * BLE link rather than opening its own.
     */
    ble_service mBLE;
    RequestQueue mQueue;

    Button mWifiMode;
    Button mSetCredentials;

    AlertDialog wait_dialog;
    AlertDialog password_dialog;
    Notification notification;
    ProgressBar pb_transfer;

    /**
     * True from the start of a scan until the wait dialog is dismissed, so scan broadcasts are
     * handled only while that dialog is up.
     */
    boolean updateWifi;
    /**
     * Lets unregisterScanReceiver be reached from cancel, from dismiss and from onDestroy without
     * unregistering the receiver twice.
     */
    boolean scanReceiverRegistered;

    boolean webFirmware;
    boolean probeFirmware;

    WifiManager wifiManager;

    /**
     * Set when the user picks a network from the scan list and read whenever credentials are
     * written; it stays empty until a pick is made.
     */
    String networkName = "";

    /**
     * Handles the two actions added to the filter in the credentials click handler.
     */
    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            Log.d("Intent", intent.getAction());
            // when the device gets an intent associated with a wifi scan
            switch (intent.getAction()) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    if (updateWifi) {
                        // A false extra means the scan did not complete and the list would hold
                        // older results, so the wait dialog stays open until the user cancels.
                        boolean success = intent.getBooleanExtra(
                                WifiManager.EXTRA_RESULTS_UPDATED, false);
                        if (success) {
                            scanSuccess();
                        }
                    }
                    break;
                case "dev.credentials.sent":
                    Log.d("Intent", "Correct Intent Recieved");
                    // Dismissing here fires the password dialog's dismiss listener, which
                    // unregisters this receiver and ends the flow.
                    if (password_dialog.isShowing())
                        password_dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds a non-cancelable dialog whose send button writes the network name and typed password
     * joined by a comma. For example, network Lab with password abc123 is sent as "Lab,abc123".
     */
    void wifiPassword() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_network_password, null);
        EditText wifiPassword = dialogView.findViewById(R.id.et_wifi_password);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton("Send Credentials", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // send wifi credentials
                mBLE.writeWifiCredentials(networkName + "," + wifiPassword.getText().toString());
            }
        });

        password_dialog = builder.create();
        // The password dialog is the last step of the flow, so closing it, by the confirmation
        // broadcast or otherwise, releases the receiver.
        password_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterScanReceiver();
            }
        });
        // keep the dialog open after the positive button is pressed
        password_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Replacing the button's listener after show skips AlertDialog's auto-dismiss, so
                // the dialog stays open after a send and the user can tap again to resend until
                // the confirmation broadcast closes it.
                password_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Log.d("Config String", networkName);
                        mBLE.writeWifiCredentials(networkName + "," + wifiPassword.getText().toString());
                    }
                });
            }
        });
        password_dialog.show();
    }

    void showScanningDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_scaning_networks, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Please Wait");
        builder.setView(dialogView);
        builder.setCancelable(false);
        // Cancel releases the receiver; the dismiss that follows also clears updateWifi through
        // the listener below.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> unregisterScanReceiver());

        wait_dialog = builder.create();
        wait_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateWifi = false;
            }
        });
        wait_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            private static final int AUTO_DISMISS_MILLIS = 5000;

            @Override
            public void onShow(DialogInterface dialog) {
            }
        });
        wait_dialog.show();
    }

    /**
     * Maps the scan results to a list of names by position, so the tapped index points back to the
     * same entry in results. Networks sharing a name appear as separate rows.
     */
    private void scanSuccess() {
        // dismiss wait dialog
        wait_dialog.dismiss();
        // get scan results
        List<ScanResult> results = wifiManager.getScanResults();

        String[] names = new String[results.size()];
        int i = 0;
        for (ScanResult result : results) {
            names[i++] = result.SSID;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Choose A Wifi Network");
        // The listener captures this same results list, so which is a valid index into it.
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the user picked a network, ask for its password
                networkName = results.get(which).SSID;
                wifiPassword();
            }
        });
        // show it
        builder.create().show();
        for (ScanResult result : results) {
            Log.d("Scan Result", result.SSID);
        }
    }

    // The scan receiver lives from the credentials tap until the user cancels the scan, closes the
    // password dialog or leaves this screen, whichever comes first.
    void unregisterScanReceiver() {
        // The flag is cleared even when nothing was registered, so repeated calls do nothing.
        if (scanReceiverRegistered) getActivity().unregisterReceiver(wifiScanReceiver);
        scanReceiverRegistered = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers leaving the screen in the middle of a scan or password entry, when no dialog has
        // released the receiver yet.
        unregisterScanReceiver();
        // need to disable keep screen on for activity
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get a new volley request queue
        mQueue = Volley.newRequestQueue(getActivity());
        // set flag to keep screen on
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        mBLE = ((MainActivity) getActivity()).mBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_wifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hook up controls
        mWifiMode = view.findViewById(R.id.bt_set_wifi_mode);
        mSetCredentials = view.findViewById(R.id.bt_set_wifi_credentials);

        // get the wifi manager
        Context context = getActivity().getApplicationContext();
        // The application context is used so the system service is not tied to the activity
        // instance.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBLE.wifiMode();
            }
        });

        // scan for networks and send credentials
        mSetCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // need to start scan, but register listener
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                filter.addAction("dev.credentials.sent");
                // The receiver is registered before startScan so a quick results broadcast cannot
                // arrive before anyone is listening; the flag is set right away so cleanup knows
                // to unregister.
                getActivity().registerReceiver(wifiScanReceiver, filter);
                scanReceiverRegistered = true;
                // start update wifi
                updateWifi = true;
                // start scan
                wifiManager.startScan();
                // show scanning dialog
                showScanningDialog();
            }
        });
    }

    /**
     * Posts the firmware file as the multipart field "upload" to the device's fupload endpoint
     * using AsyncHttpClient and reports the outcome in a Snackbar on the activity's main layout.
     */
    void transferFirmware_Simple() {
        String firmwareFile = getActivity().getFilesDir().toString() + "/firmware/firmware.bin";
        File f = new File(firmwareFile);
        // Callbacks may land after this screen is gone, so they keep the main view itself.
        final View clMain = getActivity().findViewById(R.id.clMain);
        RequestParams params = new RequestParams();
        try {
            // RequestParams.put opens the file and throws FileNotFoundException when it is absent,
            // so nothing is sent in that case.
            params.put("upload", f);
        } catch (FileNotFoundException e) {
            Snackbar.make(clMain, "The firmware file is missing", Snackbar.LENGTH_LONG).show();
            return;
        }
        // post the file to the device with a handler reporting the result
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("http://192.168.4.1/fupload", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Snackbar.make(clMain, "Success", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Snackbar.make(clMain, "Failure", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * Posts the same firmware file as the multipart part "update" through Retrofit, on an OkHttp
     * client whose connect and read timeouts are raised to 60 seconds each so a slow device can
     * take a large image.
     */
    void transferFirmware() {
        String firmwareFile = getActivity().getFilesDir().toString() + "/firmware/firmware.bin";
        File f = new File(firmwareFile);
        final View clMain = getActivity().findViewById(R.id.clMain);
        try {
            // Logs the file's first byte as two hex digits; a first byte of 0x0A logs "0A ". An
            // empty file throws the index exception, which is caught here, so the upload still
            // goes ahead.
            Log.d("Test", String.format("%02X ", Files.readAllBytes(f.toPath())[0]));
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://192.168.4.1/")
                .client(client)
                .build();
        FileUploadService fileUploadService = retrofit.create(FileUploadService.class);
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet"), f);
        MultipartBody.Part body = MultipartBody.Part.createFormData("update", f.getName(), requestFile);
        Call<ResponseBody> call = fileUploadService.upload(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit calls onResponse for any HTTP reply, including error codes, so this
                // shows the reply's reason phrase, such as "OK" for a 200.
                Snackbar.make(clMain, response.message(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                Snackbar.make(clMain, "Failed", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    /**
     * Retrofit resolves the relative path "update" against the base URL set in transferFirmware.
     */
    public interface FileUploadService {
        @Multipart
        @POST("update")
        Call<ResponseBody> upload(@Part MultipartBody.Part file);
    }

    /**
     * Fetches the probe firmware image as raw bytes and stores it at files/firmware/firmware.bin,
     * the path the transfer methods read.
     */
    void downloadFirmware() {
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        ByteArrayRequest byteRequest = new ByteArrayRequest(

                Request.Method.GET,
                "https://dev.firmware-host.example/firmware/probe_firmware.bin",
                new com.android.volley.Response.Listener<byte[]>() {

                    @Override
                    public void onResponse(byte[] response) {
                        Log.i("getBilletCard", response.toString());
                        try {
                            File f = new File(getActivity().getFilesDir(), "/firmware");
                            if(!f.exists())
                                f.mkdirs();

                            File firmware = new File(f, "firmware.bin");
                            // createNewFile just returns false when the file already exists; the
                            // FileOutputStream below truncates it, so a newer download replaces
                            // the old image.
                            firmware.createNewFile();
                            try (FileOutputStream fos = new FileOutputStream(firmware)) {
                                fos.write(response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // getView is null once this screen's view is gone, so the Snackbar is
                            // shown only while the view exists.
                            if (getView() != null)
                                Snackbar.make(getView(), "The firmware could not be saved", Snackbar.LENGTH_LONG).show();
                        }
                    }

                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("getBilletCard", error.toString());
            }
        }
        );
        requestQueue.add(byteRequest);
    }

    /**
     * Reads the whole firmware file into one array sized by its length. A missing file has length
     * 0 and yields an empty array, and any read failure is only printed, so the caller gets the
     * array as it stands.
     */
    public byte[] getFirmwareFile() {
        String firmwareFile = getActivity().getFilesDir().toString() + "/firmware/firmware.bin";
        File f = new File(firmwareFile);

        // get byte array of firmware
        int size = (int) f.length();
        // This screen shows no transfer progress unless a bar is set.
        if (pb_transfer != null) pb_transfer.setMax(size);
        byte[] binary_data = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(binary_data, 0, binary_data.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return binary_data;
    }
}
