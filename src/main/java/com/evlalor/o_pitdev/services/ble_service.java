/*
 * Keeps a Bluetooth LE link to one saved probe and hands probe commands from bound clients to a
 * shared MyBleManager. onCreate reads the "vault" preferences, turns the adapter on and builds the
 * manager. On API 26 and above it also posts a foreground notification and starts a 3-second
 * timer. Each tick, on the main thread, starts a filtered scan while Bluetooth is on and nothing
 * is connected; scan results are turned into queued connect requests, and batch results also stop
 * the scan. Clients reach the instance through LocalBinder, and onDestroy cancels the timer, stops
 * scanning and queues a disconnect.
 */
package com.evlalor.o_pitdev.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.data_structures.factory_calibration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class ble_service extends Service {

    /**
     * Created in onCreate and used by every command method, so none of them may be called before
     * onCreate has run.
     */
    public MyBleManager manager;
    IBinder mBinder = new LocalBinder();
    BluetoothLeScannerCompat scanner;
    /**
     * Set only by StartTimer(true); each such call replaces it with a new Timer.
     */
    Timer timer;
    TimerTask doAsynchronousTask;
    Context mContext;
    SharedPreferences prefs;



    Notification notification;
    NotificationCompat.Builder builder;

    BluetoothAdapter mBluetoothAdapter;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer is set only on API 26 and above, and the scanner only once a tick has scanned.
        if (timer != null) timer.cancel();
        if (scanner != null) scanner.stopScan(scanCallback);
        // The disconnect is queued on the manager, not run at once, so it may finish after the
        // service is gone.
        manager.disconnect().enqueue();
        Log.d("Service Status", "Destroyed");
    }

    public void CloseConnection() {
        manager.close();
    }


    /**
     * With true, starts the reconnect loop; with false, queues a disconnect if one is open and
     * stops the timer, which needs a prior StartTimer(true) so that timer is not null.
     */
    public void StartTimer(boolean start) {
        if (start) {

            // A Handler built with no Looper uses the calling thread's, so when this runs from
            // onCreate every tick's scan check runs on the main thread.
            final Handler handler = new Handler();
            timer = new Timer();
            doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // Scan again only while Bluetooth is on and no device is connected
                            if (mBluetoothAdapter.isEnabled()) {
                                if (!manager.isConnected())
                                    startScan();
                            }


                        }
                    });
                }
            };
            // Delay 0 means the first check runs at once, then every 3000 ms, so a lost connection
            // leads to a new scan within about 3 s.
            timer.schedule(doAsynchronousTask, 0, 3000); //execute every 3000 ms
        } else {
            if (manager.isConnected()) {
                manager.disconnect().enqueue();
            }
            timer.cancel();
            timer.purge();
        }

    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("Service Status", "Service Created");
        prefs = getSharedPreferences("vault", Context.MODE_PRIVATE);


        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks the adapter to turn on; the timer check below skips scanning until isEnabled
        // reports true.
        mBluetoothAdapter.enable();


        manager = new MyBleManager(getApplicationContext());


        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Below API 26 there is no foreground notification and no timer, so no scan starts unless
        // a client calls startScan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel01", "name", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, "channel01");



            notification = builder.setContentTitle("O-PitDev BLE")
                    .setContentText("O-PitDev BLE Service is Running").setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(R.drawable.folder_icon).setDefaults(Notification.DEFAULT_ALL).setSound(null, 0).setVibrate(new long[]{0} ).build();
            // Notification id 1 keeps the service in the foreground while it runs.
            startForeground(1, notification);

            StartTimer(true);

        }


    }


    public void Abort() {
        manager.abort();
    }

    public void getSensorData() {
        manager.readSensorData();
    }

    public void shutdown() {
        manager.shutdownProbe();
    }

    public void getFirmware() {
        manager.getDeviceFirmware();
    }

    public void writeFactoryCal(ArrayList<factory_calibration> cal) {
        manager.writeFactoryCalibration(cal);
    }

    public void wifiMode() {
        manager.wifiMode();
    }

    public void deleteFactoryCal() {
        manager.deleteFactoryCalibration();
    }

    public void setCalibration(boolean state) {
        manager.setCalibration(state);
    }

    public void applyBNOOffsets() {
        manager.applyBNO055Offsets();
    }


    /**
     * Both manager fields are reset first, so each survey read starts from the current time and a
     * zero byte count.
     */
    public void getSurveyData() {
        manager.global_time = System.currentTimeMillis();
        manager.bytes = 0;
        manager.readData();
    }

    public void measuring(boolean state) {
        manager.startMeasuring(state);
    }

    public void subscribeSensorDataNotifications(boolean state) {
        manager.subscribeSensorData(state);
    }

    public void subscribeCalibrationDataNotifications(boolean state) {
        manager.subscribeCalibrationData(state);
    }

    public void writeWifiCredentials(String credentials) {
        manager.writeWifiCredentials(credentials);

    }

    public void getCalibrationData() {
        manager.getCalibrationData();
    }

    public void getcalibrationstatus() {
        manager.getCalibrationStatus();
    }

    /**
     * Returns the outer service object itself, so binding gives a direct reference and works only
     * within the same process.
     */
    public class LocalBinder extends Binder {
        public ble_service getServerInstance() {
            return ble_service.this;
        }
    }

    /**
     * With START_NOT_STICKY the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public void startScan() {

        // Read again on each scan, so a changed saved address is used from the next timer tick on.
        prefs = getSharedPreferences("vault", Context.MODE_PRIVATE);

        final String probeAddress = prefs.getString("bt_mac", "00:00:00:00:00:00");

        // Kept in the field so onDestroy can stop the scan registered with scanCallback.
        scanner = BluetoothLeScannerCompat.getScanner();

        // A 2000 ms report delay makes results come in batches through onBatchScanResults, about
        // every 2 s, not one at a time.
        ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(true)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(2000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        List<ScanFilter> filters = new ArrayList<>();

        // Scan only for the service UUID at the saved device address
        final ParcelUuid probeService = new ParcelUuid(MyBleManager.SERVICE_UUID);


        ScanFilter scfilter = new ScanFilter.Builder().setServiceUuid(probeService).setDeviceAddress(probeAddress).build();

        filters.add(scfilter);

        // An IllegalArgumentException from startScan is ignored, and the next timer tick tries
        // again while the manager is still not connected.
        try {
            scanner.startScan(filters, settings, scanCallback);
        } catch (IllegalArgumentException e) {

        }
    }

    // Scan callback
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d("Scan Result", "Acabei");

            if (!manager.isConnected()) {
                // Tries for 1000 ms per attempt, with up to 3 retries 100 ms apart.
                manager.connect(result.getDevice())
                        .timeout(1000)
                        .retry(3, 100)
                        .done(
                                device -> {
                                    Log.d("Status", "Device initiated");
                                })
                        .enqueue();

            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each result in the batch is passed to connect only while the manager reports no
            // connection; autoConnect is on, with 10 s per attempt and 3 retries.
            for (ScanResult result : results) {
                Log.d("Device", result.getDevice().getName() == null ? "N/A" : result.getDevice().getName());


                if (!manager.isConnected()) {
                    manager.connect(result.getDevice())
                            .useAutoConnect(true)
                            .timeout(10000)
                            .retry(3, 100)
                            .done(
                                    device -> {
                                        Log.d("Status", "Device initiated");
                                    })
                            .enqueue();

                }

            }
            // Stopping after every batch means the next timer tick registers the callback again
            // for a new scan.
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        }
        @Override
        public void onScanFailed(int errorCode) {
            // Only logged; the timer keeps retrying while no device is connected.
            Log.d("Error Code", "Error: " + errorCode);

        }
    };
}
