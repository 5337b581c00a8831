/*
 * Walks the user through updating the probe's firmware in steps tied to buttons: read the probe's
 * version over the Bluetooth service, fetch the latest version from a web JSON file, download the
 * binary into app storage, stream it to the probe, then tell the probe to install it and check its
 * new version. Each step unlocks the next by enabling its button. The flags probeFirmware and
 * webFirmware let offerUpdateIfNewer compare versions from whichever callback finishes second.
 * Blocking Bluetooth work runs in the two AsyncTask subclasses, which share the service's socket.
 */
package com.evlalor.o_pitdev.fragments;

import android.app.Notification;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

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
import com.evlalor.o_pitdev.data_structures.ByteArrayRequest;
import com.evlalor.o_pitdev.data_structures.firmware;
import com.evlalor.o_pitdev.services.bluetoothService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

public class UpdateFragment extends Fragment{

    TextView tv_firmware_version_probe, tv_firmware_version_web;
    Button bt_firmware_version_probe, bt_firmware_version_web, bt_firmware_download, bt_firmware_transfer, bt_firmware_update;
    TextView tv_firmware_download, tv_firmware_transfer, tv_firmware_update;

    /**
     * Set only after the matching version was read successfully, and never cleared; both must be
     * true before the versions are compared.
     */
    boolean probeFirmware;
    boolean webFirmware;


    ProgressBar pb_transfer;

    /**
     * Owned by MainActivity; both tasks below write to and read from its socket.
     */
    bluetoothService mBS;

    /**
     * One Volley queue serves both the version check and the download; Volley runs its callbacks
     * on the main thread, so they can touch views directly.
     */
    RequestQueue mQueue;


    Notification notification;


    /**
     * Undoes the keep-screen-on flag added in onCreate, so the screen can time out again once this
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQueue = Volley.newRequestQueue(getActivity());

        mBS = ((MainActivity)getActivity()).mBS;
        // The screen stays on while this fragment exists, so it does not sleep during a long
        // transfer or the 30-second update wait.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((MainActivity)getActivity()).setActionBarTitle("Updates");
    }


    /**
     * Returns the probe's version, or "N/A" if the read fails; only on success is probeFirmware
     * set and the web-check button enabled.
     */
    String checkProbeFirmware(){
        String f;
        try {
            f = ((MainActivity)getActivity()).mBS.getFirmwareVersion();

            probeFirmware = true;
            bt_firmware_version_web.setEnabled(true);

        } catch (IOException | InterruptedException e) {
            f = "N/A";
        }
        return f;
    }

    /**
     * Splits both versions on dots and expects at least three numeric parts; fewer parts throw an
     * index error, which offerUpdateIfNewer catches. A probe whose minor number is below the web
     * one gets a Snackbar and is reported up to date, so no update is offered. Otherwise, e.g.
     * probe 1.2.3 against web 1.2.5: majors equal, minors equal, 3 >= 5 fails, so false; probe
     * 2.3.0 against web 1.3.0 returns true.
     */
    boolean isProbeUpToDate(String probe, String web) throws IndexOutOfBoundsException {
        Log.d("Probe Version", probe);
        Log.d("Web Version", web);
        String[] probeParts = probe.split("\\.");
        String[] webParts = web.split("\\.");
        if( Integer.parseInt(probeParts[1]) < Integer.parseInt(webParts[1]) ) {
            Snackbar.make(getActivity().findViewById(R.id.clMain), "The latest firmware is incompatible with this probe.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return true;
        }

        // Major, then minor, then patch decide; the same version is up to date.
        if( Integer.parseInt(probeParts[0]) != Integer.parseInt(webParts[0]) )
            return Integer.parseInt(probeParts[0]) > Integer.parseInt(webParts[0]);
        // Reached only with the probe's minor at or above the web's, so a difference here always
        // returns true.
        if( Integer.parseInt(probeParts[1]) != Integer.parseInt(webParts[1]) )
            return Integer.parseInt(probeParts[1]) > Integer.parseInt(webParts[1]);
        return Integer.parseInt(probeParts[2]) >= Integer.parseInt(webParts[2]);
    }

    // Once both versions are known, a newer web firmware is announced and can be downloaded.
    void offerUpdateIfNewer(){
        if(probeFirmware && webFirmware){
            try{
                // If the probe's text is "N/A" from a later failed read, it has no second part and
                // lands in the empty catch, so nothing is offered.
                if(!isProbeUpToDate(tv_firmware_version_probe.getText().toString(), tv_firmware_version_web.getText().toString())){

                    NotificationCompat.Builder nb = new NotificationCompat.Builder(getActivity(), "channel02")
                            .setSmallIcon(R.drawable.file_icon)
                            .setContentTitle("Update Available")
                            .setContentText("Version: " + tv_firmware_version_web.getText().toString() + " is Available")
                            .setPriority(NotificationCompat.PRIORITY_MAX);
                    notification = nb.build();

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
                    // The fixed id 10 makes a repeated check replace the earlier notification
                    // instead of adding another.
                    notificationManager.notify(10, notification);

                    bt_firmware_download.setEnabled(true);
                }
            } catch(IndexOutOfBoundsException e){}
        }
    }

    /**
     * Fetches a JSON file, maps it onto firmware with Gson and shows its version field; on error
     * the text becomes "N/A" and webFirmware stays unset, so no comparison runs.
     */
    public void checkFirmwareUpdate(){
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://dev.probevendor.example/firmware/firmware_check.json",
        new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();

                firmware fw = gson.fromJson(response, firmware.class);

                tv_firmware_version_web.setText(fw.version);

                webFirmware = true;

                // The versions are compared once the web version has arrived.
                offerUpdateIfNewer();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tv_firmware_version_web.setText("N/A");
            }
        });
        mQueue.add(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_update, container, false);

        tv_firmware_version_probe = view.findViewById(R.id.tv_firmware_probe);
        tv_firmware_version_web = view.findViewById(R.id.tv_firmware_web);
        bt_firmware_version_probe = view.findViewById(R.id.bt_firmware_get_firmware_probe);
        bt_firmware_version_web = view.findViewById(R.id.bt_firmware_get_firmware_web);
        bt_firmware_download = view.findViewById(R.id.bt_firmware_download_firmware);
        bt_firmware_transfer = view.findViewById(R.id.bt_firmware_transfer);
        bt_firmware_update = view.findViewById(R.id.bt_firmware_update);
        tv_firmware_download = view.findViewById(R.id.tv_firmware_download);
        tv_firmware_transfer = view.findViewById(R.id.tv_firmware_transfer);
        tv_firmware_update = view.findViewById(R.id.tv_firmware_update);

        // Download and transfer start disabled and the web check waits for a probe version; the
        // update button is never disabled here.
        bt_firmware_transfer.setEnabled(false);
        bt_firmware_download.setEnabled(false);
        bt_firmware_version_web.setEnabled(false);

        pb_transfer = view.findViewById(R.id.pb_file_transfer);




        bt_firmware_version_probe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_firmware_version_probe.setText(checkProbeFirmware());
                offerUpdateIfNewer();
            }
        });

        bt_firmware_version_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFirmwareUpdate();
            }
        });

        bt_firmware_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFirmware();

            }
        });

        bt_firmware_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built on each click, since an AsyncTask instance can be executed
                // only once.
                new sendFirmware().execute();
            }
        });

        bt_firmware_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new updateProbe().execute();
            }
        });
        return view;
    }

    /**
     * Fetches the binary and writes it to firmware/firmware.bin under the app's files directory,
     * replacing any earlier copy because FileOutputStream truncates; only a finished write enables
     * the transfer button. Any failure shows "Error" and leaves the transfer button as it was.
     */
    void downloadFirmware(){
        tv_firmware_download.setText("Downloading");

        ByteArrayRequest byteArrayRequest = new ByteArrayRequest(Request.Method.GET, "https://dev.probevendor.example/firmware/probe_firmware.bin", new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                Log.i("getBilletCard", response.toString());
                try {
                    File dir = new File(getActivity().getFilesDir(), "/firmware");

                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    File file = new File(dir, "firmware.bin");


                    try {
                        file.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(response);
                        }

                        bt_firmware_transfer.setEnabled(true);
                        tv_firmware_download.setText("Firmware Downloaded");


                    } catch (Exception e) {
                        e.printStackTrace();
                        tv_firmware_download.setText("Error");
                    }
                } catch (Exception e){
                    tv_firmware_download.setText("Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("getBilletCard", error.toString());
                tv_firmware_download.setText("Error");
            }
        });
        mQueue.add(byteArrayRequest);
    }


    /**
     * Reads the file saved by downloadFirmware whole into an array sized by its length, and sets
     * that length as the progress bar's maximum, which sendFirmware's progress values count up to.
     * A single read call fills the array; on an IOException the zero-filled array is still
     * returned. A missing file has length 0 and gives an empty array.
     */
    public byte[] getFirmwareFile(){
        String f = getActivity().getFilesDir().toString() + "/firmware/firmware.bin";
        File file = new File(f);

        byte[] data = null;

        int size = (int) file.length();

        pb_transfer.setMax(size);

        data = new byte[size];
        try {
            BufferedInputStream buf;
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(data, 0, data.length);
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }



    /**
     * Streams the firmware to the probe over the Bluetooth socket: a text header
     * "firmware,<length>", an 800 ms pause, then the bytes in packets, reporting the count sent as
     * progress.
     */
    public class sendFirmware extends AsyncTask<String, Integer, Boolean>{

        // Ends false when a write to the probe fails, so the transfer is not shown as done.
        @Override
        protected Boolean doInBackground(String... strings) {
            byte[] data = UpdateFragment.this.getFirmwareFile();
            int tx = data.length;

            int packet = 300;
            String start = "firmware" + "," + data.length;
            try {
                mBS.btSocket.getOutputStream().write(start.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte[] buf = new byte[packet];
            BufferedReader readStream;
            int i, j;
            //Envia em pacotes de 'packet' bytes; o último pacote, enviado no último byte, pode ser menor.

            try {
                readStream = new BufferedReader(new InputStreamReader(mBS.btSocket.getInputStream()));
                // Example with 700 bytes: full packets go out at i = 299 and i = 599, taking tx to
                // 400 then 100; at i = 699 the last 100 bytes are sent and tx reaches 0, giving
                // progress 300, 600, 700. When the length is a multiple of 300, the final full
                // packet resets j to 0 on the last byte, so the last-byte branch then writes an
                // empty array. An empty file sends only the header and returns true.
                for(i = 0, j = 0; i < data.length; i++){
                    buf[j] = data[i];
                    j++;

                    if(j == packet){
                        try {
                            mBS.btSocket.getOutputStream().write(buf);
                            // Bytes the probe sent back are read and discarded before the next
                            // packet; their content is not checked.
                            while(mBS.btSocket.getInputStream().available() > 0) {
                                mBS.btSocket.getInputStream().read();
                            }
                            Thread.sleep(100);
                            mBS.btSocket.getOutputStream().flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        tx = tx - packet;
                        Log.d("Remaining", "Just: " + tx);

                        // Progress is bytes sent so far, the bar's maximum minus what remains.
                        publishProgress(pb_transfer.getMax() - tx);

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        j = 0;
                    }
                    if(i == data.length - 1){

                        byte[] sub = Arrays.copyOfRange(buf, 0, j);

                        try {
                            mBS.btSocket.getOutputStream().write(sub);
                            tx = tx - j;
                            Log.d("Remaining", "Just: " + tx);
                            publishProgress(pb_transfer.getMax() - tx);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_firmware_transfer.setText("Transfering...");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            pb_transfer.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            tv_firmware_transfer.setText(sent ? "Transfered" : "Error");
        }
    }

    /**
     * Tells the probe to install the transferred firmware, waits 30 seconds, then asks for its
     * version and checks it against the web version on screen.
     */
    public class updateProbe extends AsyncTask<String, Integer, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tv_firmware_update.setText("Update Started...");
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                mBS.btSocket.getOutputStream().write("update".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed "update" write is only logged; the wait and version check still run, and
            // the version mismatch then reports the error.
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                mBS.btSocket.getOutputStream().write("firmware_version".getBytes(Charset.forName("UTF-8")));

                InputStream is = mBS.btSocket.getInputStream();


                // Polls up to four times, 100 ms apart, for a reply; if none arrives btBytes stays
                // 0, an empty string is returned and the result counts as failure.
                int i = 0;
                int btBytes;
                while(true){

                    btBytes = is.available();
                    if( btBytes == 0  && i < 4 ){
                        i++;
                        Thread.sleep(100);
                        continue;
                    }
                    break;
                }

                byte[] inBuffer = new byte[btBytes];
                is.read(inBuffer);

                // Line breaks are stripped so the reply can equal the web version text exactly.
                return new String(inBuffer, "UTF-8").replaceAll("(\\r|\\n)", "");

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reached only after an exception; onPostExecute treats null as failure.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(s != null && s.equals(tv_firmware_version_web.getText().toString())){
                tv_firmware_update.setText("Update Successfully");
            } else {
                tv_firmware_update.setText("An error ocourred, please retry");
            }
        }
    }
}
