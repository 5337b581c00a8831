/*
 * Keeps an RFCOMM link to one bonded Bluetooth probe, whose address comes from shared preferences,
 * and sends it text commands. onCreate reads the settings, builds a status notification, registers
 * for link events and starts a timer that broadcasts "connection_notice" every 3 s and launches
 * bluetoothConnect while the link is down. bluetoothConnect opens btSocket with
 * bluetoothConnectTimeout as a watchdog, and mReceiver follows the probe's connects and
 * disconnects to update isConnected and the foreground notification. Bound clients get this
 * instance through LocalBinder and call the command methods, which write to btSocket and read the
 * reply, so they need a connected socket. getinfo stops the probe, then getData downloads its
 * stored data in chunks, saves it through file_manager and reports through ServiceCallbacks.
 */
package com.evlalor.o_pitdev.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evlalor.o_pitdev.MainActivity;
import com.evlalor.o_pitdev.R;
import com.evlalor.o_pitdev.ServiceCallbacks;
import com.evlalor.o_pitdev.helpers.file_manager;
import com.evlalor.o_pitdev.helpers.mathvini;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class bluetoothService extends Service {
    public static final String CHANNEL_ID = "exampleServiceChannel";
    /**
     * Returned from onBind; getServerInstance hands clients in the same process this service
     * object, so they call the command methods directly.
     */
    IBinder mBinder = new LocalBinder();
    private ServiceCallbacks serviceCallbacks;
    /**
     * Shared by the timer tick, the connect and timeout tasks, the receiver and every command
     * method; it is replaced on each connect attempt and closed on disconnect or destroy, so
     * commands act on whichever socket is current.
     */
    public BluetoothSocket btSocket;
    private BluetoothDevice btDevice;
    private BluetoothAdapter btBlue;
    NotificationCompat.Builder builder;
    Notification notification;
    /**
     * bt_mac is the only address the service connects to or reacts to; bt_name is shown in the
     * connected notification.
     */
    String bt_mac, bt_name, battery_level, devices;
    file_manager mFile;
    mathvini mVini;
    boolean isFinished = false;
    /**
     * A one-shot task that closes the socket unless the work has finished.
     */
    TimerTask closeIfUnfinished = new TimerTask() {
        @Override
        public void run() {
            if (!isFinished) {
                try {
                    btSocket.close();
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    Timer timer;
    TimerTask doAsynchronousTask;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Set true by the probe's link event or a successful connect, and false on the probe's
     * disconnect; a timer tick counts the link as up only when this and a connected socket agree.
     */
    public boolean isConnected = false;

    /**
     * getData.onPostExecute and getinfo report through these callbacks, so they must be set before
     * either runs.
     */
    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    public class LocalBinder extends Binder {
        public bluetoothService getServerInstance() {
            return bluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Turns the adapter on if it is off; enable() returns before the radio is ready, so early
        // connect attempts may fail until it is.
        BluetoothAdapter btBlue = BluetoothAdapter.getDefaultAdapter();
        if (!btBlue.isEnabled()) {
            btBlue.enable();
        }
        // Link events of every device arrive here; mReceiver filters them down to bt_mac.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);

        mFile = new file_manager(this);
        mVini = new mathvini();
        // bt_mac, bt_name and device_list are read once below, so a later change to them takes
        // effect only when the service is created again.
        prefs = getSharedPreferences("vault", MODE_PRIVATE);
        editor = getSharedPreferences("vault", MODE_PRIVATE).edit();

        bt_mac = prefs.getString("bt_mac", "00:00:00:00:00:00");
        bt_name = prefs.getString("bt_name", "Unknown");
        devices = prefs.getString("device_list", "[]");

        String desc = getString(R.string.bt_searching);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // Tapping the status notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        Intent stopServiceIntent = new Intent(this, StopServiceReceiver.class);
        PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), stopServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            // The builder posts to channel01 at minimum importance; channel02 is created at high
            // importance.
            NotificationChannel statusChannel = new NotificationChannel("channel01", "name", NotificationManager.IMPORTANCE_MIN);
            NotificationChannel alertChannel = new NotificationChannel("channel02", "name", NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(statusChannel);
            notificationManager.createNotificationChannel(alertChannel);
        } catch (NoClassDefFoundError er) {
            // notification channels are not available on this platform version
        }

        // The builder is kept and reused: the receiver and the connect task change its text and
        // icon and repost it as foreground notification 1, so one status notification is updated
        // in place. The null sound and zero vibration keep it silent.
        builder = new NotificationCompat.Builder(this, "channel01")
                .setContentTitle(getString(R.string.bt_status))
                .setContentText(desc)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(R.drawable.ic_bluetooth_black_24dp)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(null, 0)
                .setVibrate(new long[]{0L});
        notification = builder.build();
        // Stops a second timer from starting if the ticks are already running.
        if (doAsynchronousTask == null) {
            callAsynchronousTask();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks first so no new connect task starts after the socket is closed below.
        timer.cancel();

        unregisterReceiver(mReceiver);
        try {
            // Closing the socket makes a read or connect blocked in another thread fail with
            // IOException; a null socket's NullPointerException is caught.
            btSocket.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void callAsynchronousTask() {
        // The Handler binds to the thread calling this method, onCreate's main thread, so each
        // tick's check runs there while the blocking connect goes to the thread-pool executor.
        final Handler handler = new Handler();
        timer = new Timer();
        doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Without the probe's socket the link counts as down, so a reconnect
                            // is attempted on that tick.
                            if (isConnected && btSocket != null && btSocket.isConnected()) {
                                Intent intent = new Intent();
                                intent.setAction("connection_notice");
                                intent.putExtra("connected", true);
                                sendBroadcast(intent);
                            } else {
                                // Every failing tick starts a new connect task; the task does
                                // nothing if it finds btSocket already connected.
                                new bluetoothConnect().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                                Intent intent = new Intent();
                                intent.setAction("connection_notice");
                                intent.putExtra("connected", false);
                                sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First tick after 2000 ms, then one every 3000 ms until onDestroy cancels the timer.
        timer.schedule(doAsynchronousTask, 2000, 3000);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // The system does not recreate the service after killing it; all setup happens in
        // onCreate, not here.
        return START_NOT_STICKY;
    }

    /**
     * dev is the device the event is about; every case that reads it compares its address with
     * bt_mac.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    if (dev.getName().equals("OPITDEV | 50006")) {
                        dev.createBond();
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // Only the probe's own link counts; other devices come and go.
                    if (!dev.getAddress().equals(bt_mac)) break;
                    builder.setContentText(getString(R.string.bt_connected) + " " + bt_name)
                            .setSmallIcon(R.drawable.ic_check_black_24dp);
                    // Reusing id 1 replaces the status notification instead of adding one.
                    startForeground(1, builder.build());
                    isConnected = true;
                    Intent connectedNotice = new Intent();
                    connectedNotice.setAction("connection_notice");
                    connectedNotice.putExtra("connected", true);
                    sendBroadcast(connectedNotice);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    if (!dev.getAddress().equals(bt_mac)) break;
                    Intent disconnectedNotice = new Intent();
                    disconnectedNotice.setAction("connection_notice");
                    disconnectedNotice.putExtra("connected", false);
                    sendBroadcast(disconnectedNotice);
                    isConnected = false;
                    builder.setContentText(getString(R.string.bt_disconnected))
                            .setSmallIcon(R.drawable.ic_warning_black_24dp);
                    startForeground(1, builder.build());
                    // With the socket closed, the next tick sees no connected socket and starts a
                    // reconnect.
                    try {
                        if (btSocket != null) {
                            btSocket.close();
                        }
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Watchdog started just before btSocket.connect(): after 1500 ms it closes the socket if it is
     * still not connected, which makes the blocked connect() in bluetoothConnect throw
     * IOException, so a hung attempt ends after about 1.5 s. A null socket only causes a caught
     * NullPointerException.
     */
    public class bluetoothConnectTimeout extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... args) {
            if (btSocket == null || !btSocket.isConnected()) {
                try {
                    Thread.sleep(1500);
                    if (!btSocket.isConnected()) {
                        btSocket.close();
                    }
                    Log.d("Status", String.valueOf(btSocket.isConnected()));
                } catch (InterruptedException | IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Runs on the thread-pool executor, started by each timer tick while the link is down.
     */
    public class bluetoothConnect extends AsyncTask<String, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Connection Tast", "Started");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("Connection Tast", "Finished");
        }

        protected Void doInBackground(String... args) {
            if (btSocket == null || !btSocket.isConnected()) {
                btBlue = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> devices = btBlue.getBondedDevices();
                // Picks the bonded device whose address equals bt_mac; btDevice is a field, so
                // once found it stays set for later attempts.
                for (BluetoothDevice x : devices) {
                    if (x.getAddress().equals(bt_mac)) {
                        btDevice = x;
                    }
                }

                // With no bonded match the notification says not found and the task ends before
                // any socket is made.
                if (btDevice == null) {
                    builder.setContentText(getString(R.string.bt_not_found))
                            .setSmallIcon(R.drawable.ic_check_black_24dp);
                    startForeground(1, builder.build());
                    cancel(true);
                    return null;
                }

                long startTime = System.currentTimeMillis();

                try {
                    // A fresh socket replaces the field on every attempt; the insecure variant
                    // does not require an authenticated link.
                    btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                    bluetoothConnectTimeout btt = new bluetoothConnectTimeout();
                    btt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    // Blocks until the link is up, the connect fails, or the watchdog closes the
                    // socket.
                    btSocket.connect();

                    isConnected = true;

                    Log.d("Connection Info", "Time: " + (System.currentTimeMillis() - startTime) + ", Connected: " + isConnected);
                    Intent intent = new Intent();
                    intent.setAction("connection_notice");
                    intent.putExtra("connected", true);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    // isConnected is not changed on failure, so this log shows its earlier value.
                    Log.d("Connection Info", "Time: " + (System.currentTimeMillis() - startTime) + ", Connected: " + isConnected);
                    Intent intent = new Intent();
                    intent.setAction("connection_notice");
                    intent.putExtra("connected", false);
                    sendBroadcast(intent);

                    builder.setContentText(getString(R.string.bt_not_found))
                            .setSmallIcon(R.drawable.ic_warning_black_24dp);
                    startForeground(1, builder.build());
                }
            }
            return null;
        }
    }

    /**
     * Reads and drops only the bytes available at call time, so a stale reply is not taken as the
     * answer to the next command; bytes still in transit arrive later. A null socket's exception
     * is caught.
     */
    public void clearBuffer() {
        try {
            InputStream btSocketInput = btSocket.getInputStream();
            Log.d("In Available", "" + btSocketInput.available());
            while (btSocketInput.available() > 0) {
                btSocketInput.read();
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public String startProbe() {
        clearBuffer();
        long date = new Date().getTime();
        // Milliseconds divided by 1000 give whole Unix seconds, e.g. 1234567890123 ms makes the
        // command "start,1234567890".
        long unixTime = date / 1000;
        String command = "start," + (unixTime);

        String Message = "";
        try {
            BufferedReader btSocketReader = new BufferedReader(new InputStreamReader(btSocket.getInputStream()));
            // Commands go out as bare UTF-8 text with no line terminator; replies are read as
            // lines.
            btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));

            Log.d("Start Command", command);
            InputStream btSocketInput = btSocket.getInputStream();
            // The first line read may be a leftover from before the command. If more data is
            // already waiting, in the reader's buffer or the stream, the second line is taken as
            // the real response.
            Message = btSocketReader.readLine();
            if (btSocketReader.ready()) {
                Message = btSocketReader.readLine();
            }
            Log.d("Start Command Response", Message);
            return Message;
        } catch (IOException e) {
            e.printStackTrace();
            // On IOException the exception's text is returned in place of the reply.
            return e.toString();
        }
    }

    public String stopProbe() {
        clearBuffer();
        String command = "stop";
        String Message = "";

        try {
            BufferedReader btSocketReader = new BufferedReader(new InputStreamReader(btSocket.getInputStream()));
            btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
            InputStream btSocketInput = btSocket.getInputStream();
            int count = 0;
            // Polls every 10 ms for up to 100 polls, about 1 s, for the reply to start.
            while (btSocketInput.available() == 0) {
                Thread.sleep(10);
                count++;

                if (count == 100) {
                    Log.d("Log", "Counter Exploded");
                    break;
                }
            }
            // If nothing arrived in that time "" is returned, which getinfo treats as a failed
            // stop.
            if (btSocketInput.available() > 0) {
                Message = btSocketReader.readLine();
            }
            return Message;

        } catch (IOException e) {
            e.printStackTrace();
            return "IO Exception";
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Both failures return the same "IO Exception" text.
            return "IO Exception";
        }
    }

    public String getStatus() {
        String command = "status";

        try {
            BufferedReader btSocketReader = new BufferedReader(new InputStreamReader(btSocket.getInputStream()));
            btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
            // readLine blocks with no timeout until the probe ends a line or the stream closes.
            return btSocketReader.readLine();
        } catch (IOException e) {
            return "IO Exception";
        }
    }

    public String getFirmwareVersion() throws IOException, InterruptedException {
        String command = "firmware_version";

        btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
        int count = 0, bytes;
        InputStream btSocketInput = btSocket.getInputStream();
        // Up to 10 polls of 100 ms, about 1 s; bytes keeps the count seen on the last poll.
        while ((bytes = btSocketInput.available()) == 0 && count < 10) {
            count++;
            Thread.sleep(100);
        }
        // Reads only that count; reply bytes arriving later stay in the stream for the next
        // reader.
        byte[] btData = new byte[bytes];
        btSocketInput.read(btData);
        if (bytes == 0) {
            // A probe that stays silent is reported as version "1.0.0".
            return "1.0.0";
        } else {
            // Carriage returns and line feeds are removed, e.g. "2.1\r\n" becomes "2.1".
            return new String(btData, "UTF-8").replaceAll("(\\r|\\n)", "");
        }
    }

    public String getSample() {
        clearBuffer();
        String command = "getsample";

        try {
            Log.d("Get Sample", "Started Sample");
            BufferedReader btSocketReader = new BufferedReader(new InputStreamReader(btSocket.getInputStream()));
            btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
            Log.d("Get Sample", "Ended Sample");
            // Blocks until a line arrives; at end of stream the null makes split throw, which is
            // caught below as "IO Exception".
            String Message = btSocketReader.readLine();
            Intent intent = new Intent();
            // refresh_notice is broadcast after every reply, complete or not.
            intent.setAction("refresh_notice");
            sendBroadcast(intent);
            // a complete sample has exactly five comma-separated fields
            if (Message.split(",").length != 5) {
                // split drops trailing empty strings, so "1,2,3,4," has 4 fields and gives null,
                // while "1,2,,4,5" has 5 and is returned.
                return null;
            }
            return Message;
        } catch (IOException | NullPointerException e) {
            return "IO Exception";
        }
    }

    public String getBattery() throws IOException, InterruptedException {
        String command = "power";

        btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
        int count = 0, bytes;
        InputStream btSocketInput = btSocket.getInputStream();
        // Up to 4 polls of 250 ms, about 1 s; a silent probe gives "N/A", otherwise the raw bytes
        // are returned with any line ending kept.
        while ((bytes = btSocketInput.available()) == 0 && count < 4) {
            count++;
            Thread.sleep(250);
        }
        byte[] btData = new byte[bytes];
        btSocketInput.read(btData);
        if (bytes == 0) {
            return "N/A";
        } else {
            return new String(btData, "UTF-8");
        }
    }

    public String getCalibration() throws IOException, InterruptedException {
        String command = "check_calibration";

        btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
        int count = 0, bytes;
        InputStream btSocketInput = btSocket.getInputStream();
        // Up to 4 polls of 100 ms, about 0.4 s, before "N/A".
        while ((bytes = btSocketInput.available()) == 0 && count < 4) {
            count++;
            Thread.sleep(100);
        }
        byte[] btData = new byte[bytes];
        btSocketInput.read(btData);
        if (bytes == 0) {
            return "N/A";
        } else {
            return new String(btData, "UTF-8");
        }
    }

    /**
     * Passes write failures to the caller; save_calibration sends the same command but only logs
     * failures.
     */
    public void confirmCalibration() throws IOException {
        String command = "confirm_calibration";
        btSocket.getOutputStream().write(command.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Downloads the probe's stored data: it sends "getfile", reads a length line, requests chunks
     * one at a time with a single byte of value 110, and ends with "all_clear" once the length is
     * reached.
     */
    public class getData extends AsyncTask<Void, Integer, String> {
        /**
         * Character count announced by the probe; the download ends when the joined text is
         * exactly this long.
         */
        long totalSize = 0;

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result would throw here. doInBackground never returns null, but onPostExecute
            // is the only place that reports the outcome through serviceCallbacks. "error" and
            // the I/O and interrupt failures go to showWeakConnection; the data, or "No Data on
            // Probe", goes to closeSurvey.
            if (result.equals("error") || result.equals("IO Exception") || result.equals("Interrupt Exception")) {
                serviceCallbacks.showWeakConnection();
            } else {
                serviceCallbacks.closeSurvey();
            }
        }

        protected String doInBackground(Void... args) {
            clearBuffer();
            try {
                Thread.sleep(10);
                BufferedReader btSocketReader = new BufferedReader(new InputStreamReader(btSocket.getInputStream()));
                btSocket.getOutputStream().write("getfile".getBytes(Charset.forName("UTF-8")));
                InputStream btSocketInput = btSocket.getInputStream();
                int count = 0;
                // Waits up to 200 polls of 10 ms, about 2 s, for the length line.
                while (btSocketInput.available() == 0) {
                    Thread.sleep(10);
                    count++;

                    if (count == 200) {
                        Log.d("Log", "Counter Exploded");
                        break;
                    }
                }
                if (btSocketInput.available() > 0) {
                    // The first line of the reply is the total payload length in characters. A
                    // non-numeric line ends the task with "error".
                    totalSize = Long.parseLong(btSocketReader.readLine());
                    if (totalSize == 0) {
                        return "No Data on Probe";
                    }
                    // Requests the first chunk.
                    btSocket.getOutputStream().write(110);
                    String Message = "";
                    long receivedSize;
                    int rep = 0;
                    do {
                        // From the second pass on, the next chunk must already be waiting after
                        // the pause at the loop's end, or the transfer ends as "error"; rep
                        // exempts the first pass, which has only just sent its request.
                        if (!(btSocket.getInputStream().available() > 0) && rep != 0) {
                            Log.d("Message", "Failed to Receive the Full Info");
                            return "error";
                        }
                        rep = 1;
                        String line = btSocketReader.readLine();
                        // readLine strips line ends, so chunks join with no separator and only
                        // data characters count toward totalSize.
                        Message = Message.concat(line);

                        // a full 900-character chunk asks the probe for the next one
                        if (line.length() == 900) {
                            btSocket.getOutputStream().write(110);
                        }

                        // Example: with totalSize 2000, lines of 900 and 900 each ask for more,
                        // then 200 brings the sum to 2000 and the data is saved. A sum that passes
                        // totalSize never matches, and the loop runs until a chunk fails to
                        // arrive.
                        receivedSize = Message.length();
                        if (receivedSize == totalSize) {
                            // The data is saved through file_manager before the probe is told
                            // "all_clear".
                            mFile.probe_data(Message);
                            btSocket.getOutputStream().write("all_clear".getBytes(Charset.forName("UTF-8")));
                            return Message;
                        }

                        count = 0;
                        // Waits up to 11 polls of 10 ms, about 110 ms, for the next chunk before
                        // the check at the loop's top.
                        while (btSocket.getInputStream().available() == 0) {
                            Thread.sleep(10);

                            if (count == 10) {
                                break;
                            }
                            count++;
                        }
                    } while (true);
                }
            } catch (IOException e) {
                return "IO Exception";
            } catch (InterruptedException e) {
                e.printStackTrace();
                return "Interrupt Exception";
            } catch (NumberFormatException e) {
                return "error";
            }
            // Reached when the length line did not arrive within the first wait.
            return "error";
        }
    }

    /**
     * Sends the command without reading a reply; any failure, including a null socket, is only
     * logged.
     */
    public void shutdown() {
        try {
            btSocket.getOutputStream().write("shutdown".getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Sends the command without reading a reply; any failure, including a null socket, is only
     * logged.
     */
    public void delete_calibration() {
        try {
            btSocket.getOutputStream().write("delete_calibration".getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    public void save_calibration(){
        try {
            btSocket.getOutputStream().write("confirm_calibration".getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }
    /**
     * The download is started only when the probe answers the stop command with exactly this text.
     * Any other reply, including "" or "IO Exception", goes to showWeakConnection.
     */
    public void getinfo() {
        // stopProbe runs on the caller's thread and can block for about 1 s before the download is
        // started.
        String status = stopProbe();
        Log.d("Response", status);
        if (status.equals("Measuring Stoped")) {
            // execute() uses AsyncTask's serial executor, so two downloads run one after the
            // other, never at once.
            new getData().execute();
        } else {
            Log.d("Message", "Failed to Stop Probe");
            serviceCallbacks.showWeakConnection();
        }
    }

}
