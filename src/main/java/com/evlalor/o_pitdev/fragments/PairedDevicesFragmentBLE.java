/*
 * Lists nearby probes found by a Bluetooth LE scan and saves the one the user taps as bt_mac in
 * the "vault" preferences. The scan, filtered to one service UUID, starts on resume only when the
 * network location provider is on; otherwise a warning with a button to the location settings
 * appears. A receiver for location provider changes, registered in onResume and unregistered in
 * onPause, starts the scan or shows the warning as the setting changes. Results arrive in
 * five-second batches and go to PairedDevicesAdapterBLE with the saved address, and the adapter
 * reports taps back through onClick.
 */
package com.evlalor.o_pitdev.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.login.device;
import com.evlalor.o_pitdev.recyclerviews.PairedDevicesAdapterBLE;
import com.evlalor.o_pitdev.services.ble_service;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class PairedDevicesFragmentBLE extends Fragment implements PairedDevicesAdapterBLE.pairedAdapterOnClickHandler {

    MyBroadcastReceiver br;
    private RecyclerView mRecyclerView;

    SharedPreferences prefs;
    /**
     * Case-insensitive. It takes one or more of the prefixes, a space, a literal '|', a space and
     * digits, so "OPITDEV | 42" matches with 42 in group 2.
     */
    public final static Pattern PROBE_NAME_REGEX = Pattern.compile("(OPITDEV|FORDEV|DEV)+ [|] ([0-9]+)", Pattern.CASE_INSENSITIVE);
    BluetoothLeScannerCompat scanner;
    private PairedDevicesAdapterBLE mPaired;
    ProgressBar mScanningBar;
    TextView mNoDevicesFound;
    Button mEnableLoc,mMore;
    String company;
    ArrayList<BluetoothDevice> deviceList;
    private LocationManager locationManager;
    ConstraintLayout clWarning;
    /**
     * Saved probe address read in onCreateView and passed to the adapter with every batch.
     */
    String bt_mac;
    BroadcastReceiver bt_discovery;

    ble_service mBLE;
    ArrayList<device> probes;


    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

        }

        // Because startScan sets a report delay, results are delivered here in batches rather than
        // one by one.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            // Any batch, even an empty one, ends the progress display.
            mScanningBar.setVisibility(View.GONE);
            for (ScanResult r : results) {

                // getName can return null for a device that advertises no name, so "N/A" is logged
                // instead.
                String devicename = r.getDevice().getName() == null ? "N/A" : r.getDevice().getName();
                Log.d("Device", devicename);
            }

            // An empty batch shows the no-devices text and a non-empty one hides it; either way
            // the batch is passed to the adapter.
            if (results.size() == 0) {
                mNoDevicesFound.setText("No Devices Found");
                mNoDevicesFound.setVisibility(View.VISIBLE);
            } else mNoDevicesFound.setVisibility(View.GONE);

            mPaired.setDeviceList(results, bt_mac);


        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("Error Code", "Error: " + errorCode);
        }
    };

    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setActionBarTitle("Paired Devices");


      IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Uses the br created in onCreateView, which runs before onResume.
        getActivity().registerReceiver(br, filter);

       // With location off no scan is started; only the warning and the no-devices text are shown.
       if(isLocationEnabled()){
           startScan();
           clWarning.setVisibility(View.GONE);
           mScanningBar.setVisibility(View.VISIBLE);

       }else {
           clWarning.setVisibility(View.VISIBLE);
           mScanningBar.setVisibility(View.GONE);
           mNoDevicesFound.setVisibility(View.VISIBLE);
       }

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(br);
        // The scan started in onResume ends here and starts again on the next resume.
        if (scanner != null) scanner.stopScan(scanCallback);
    }

    public void startScan(){
        scanner = BluetoothLeScannerCompat.getScanner();
        // Low-latency legacy scan with a 5000 ms report delay, so results are gathered and
        // delivered in batches; hardware batching is not requested.
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(true)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(5000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        // Only devices advertising this service UUID are reported.
        filters.add( new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("00001991-0000-1000-8000-00805f9b34fb")).build() );
        try{
            if(scanner != null){
                scanner.startScan(filters,settings,scanCallback);
            }else scanner = BluetoothLeScannerCompat.getScanner();

        }catch (IllegalArgumentException e){
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_paired_devices, container, false);


        mRecyclerView = view.findViewById(R.id.rv_paired);
        LinearLayoutManager lLayout = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(lLayout);
        mRecyclerView.setHasFixedSize(true);


        mPaired = new PairedDevicesAdapterBLE(this, getContext());
        mRecyclerView.setAdapter(mPaired);


        ((MainActivity) getActivity()).mBLE.StartTimer(false);

        // Reads the address saved by onClick on an earlier visit, or the default when none was
        // saved.
        prefs = getActivity().getSharedPreferences("vault", Context.MODE_PRIVATE);
        bt_mac = prefs.getString("bt_mac", "00:00:00:00:00:00");
        mScanningBar = view.findViewById(R.id.pb_scanning);
        mScanningBar.setVisibility(View.VISIBLE);

        mEnableLoc = view.findViewById(R.id.bt_enable_loc);
        mMore = view.findViewById(R.id.bt_more_info);
        mNoDevicesFound = view.findViewById(R.id.tv_scan_no_devices);
        clWarning = view.findViewById(R.id.cl_location_warning);


        mEnableLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

            }
        });


        // Must exist before onResume registers it and onPause unregisters it.
        br = new MyBroadcastReceiver();



        return view;
    }

    /**
     * Checks the network provider only, so GPS alone being on still counts as disabled.
     */
    protected boolean isLocationEnabled(){
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            return false;
        } else {
            return true;
        }
    }



    public class MyBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()){





                // Same branch as in onResume, run whenever the location setting changes while the
                // fragment is resumed.
                case  LocationManager.PROVIDERS_CHANGED_ACTION:
                    if(isLocationEnabled()){
                        startScan();
                        clWarning.setVisibility(View.GONE);
                        mScanningBar.setVisibility(View.VISIBLE);
                    } else {
                        clWarning.setVisibility(View.VISIBLE);
                        mScanningBar.setVisibility(View.GONE);
                        mNoDevicesFound.setVisibility(View.VISIBLE);


                    }
                    break;

            }


        }
    }



    @Override
    public void onClick(ScanResult result) {
        // Called by the adapter on a tap. The address is stored asynchronously with apply, then
        // marked selected in the adapter, and the whole list is redrawn.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("vault", Context.MODE_PRIVATE).edit();
        editor.putString("bt_mac",result.getDevice().getAddress());
        editor.apply();
        mPaired.setSelected(result.getDevice().getAddress());
        mPaired.notifyDataSetChanged();
    }



    /**
     * MainActivity's BLE service gets StartTimer(false) in onCreateView and StartTimer(true) here,
     * bracketing this fragment's lifetime.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).mBLE.StartTimer(true);

    }

}
