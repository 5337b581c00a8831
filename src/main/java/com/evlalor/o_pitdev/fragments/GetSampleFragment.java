/*
 * Shows the probe's live angle and azimuth, polled through the bluetoothService held by
 * MainActivity. A Timer ticks every 100 ms and posts to a Handler, which starts a GetStatus
 * AsyncTask. The waiting flag is set in onPreExecute and cleared in onPostExecute, so at most one
 * request runs at a time. The background step reads a raw sample string; the UI step turns it into
 * a quarterion and, through mathvini, into the angle and heading that are displayed.
 */
package com.evlalor.o_pitdev.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.deviation.deviation;
import com.evlalor.o_pitdev.data_structures.deviation.quarterion;
import com.evlalor.o_pitdev.helpers.mathvini;
import com.evlalor.o_pitdev.services.bluetoothService;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class GetSampleFragment extends Fragment {


    bluetoothService mBS;
    mathvini mVini;
    quarterion quat;
    TextView mInfo;
    TimerTask doAsynchronousTask;
    String info;
    Timer timer;
    /**
     * True from onPreExecute until onPostExecute; both run on the main thread, as does the check
     * before execute.
     */
    boolean waiting = false;
    deviation dev;
    int counter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBS = ((MainActivity)getContext()).mBS;
        mVini = new mathvini();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer is cancelled on pause and the task cleared, so onResume starts polling again.
        timer.cancel();
        doAsynchronousTask = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling first starts from onCreateView, and restarts here after each pause because
        // onPause clears the task; the null check stops a second timer.
        if(doAsynchronousTask == null)callAsynchronousTask();
    }

    public void callAsynchronousTask() {
    // Bound to the thread that calls this method, here the main thread from onCreateView or
    // onResume. That lets the posted runnable call AsyncTask.execute, which must run on the UI
    // thread.
    final Handler handler = new Handler();
    timer = new Timer();
    doAsynchronousTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {

                        try {
                            // skip this tick while a previous request is still running
                            if(!waiting)  new GetStatus().execute();

                        } catch (Exception e) {

                        }

                }
            });
        }
    };
    // First tick at once, then every 100 ms.
    timer.schedule(doAsynchronousTask, 0, 100);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_get_sample, container, false);

    mInfo = view.findViewById(R.id.tv_sensor_data);
    if(doAsynchronousTask == null)callAsynchronousTask();

    return view;
}

private class GetStatus extends AsyncTask<Void, Void, Void> {


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        waiting = true;
    }

    protected Void doInBackground(Void... params) {

        // When not connected there is no sample, and the screen says so.
        info = mBS.isConnected ? mBS.getSample() : null;

        return null;
    }


    @Override
    protected void onPostExecute(Void results) {
        super.onPostExecute(results);
       // Both a null info (not connected) and the string "IO Exception" fall through to the
       // not-connected text.
       if(info != null && !info.equals("IO Exception")){
           quat = new quarterion(info);
           dev = mVini.toHeadingAngle(quat);
           // Shows at most two decimals, so 12.3456 prints as 12.35 and 7.0 as 7.
           DecimalFormat format = new DecimalFormat("0.##");
           mInfo.setText("Angle: " + format.format(dev.angle) + "\nAzimuth: " + format.format(dev.heading));
       } else mInfo.setText("Not Connected to Proble");
        waiting = false;

    }
}



}
