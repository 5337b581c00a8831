/*
 * Drives one BLE connection to a measuring probe through the Nordic BleManager request queue and
 * turns what the probe sends into Android broadcasts on mContext. While connecting,
 * MyManagerGattCallback looks up the characteristics, then initialize enables notifications, reads
 * the battery and writes the phone clock to the probe. Public methods enqueue single reads or
 * one-byte commands on the control characteristic, and the callback fields answer with intents
 * whose actions start with dev. A survey download is a chain: readData reads a start timestamp,
 * then each received chunk queues the next read until a short chunk ends it. Downloaded readings
 * go into the list held by the App object, so mContext must be that App.
 */
package com.evlalor.o_pitdev.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evlalor.o_pitdev.data_structures.factory_calibration;
import com.evlalor.o_pitdev.data_structures.probe_measurement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.InvalidRequestCallback;
import no.nordicsemi.android.ble.data.Data;

class MyBleManager extends BleManager {
    static final UUID SERVICE_UUID = UUID.fromString("00001991-0000-1000-8000-00805f9b34fb");
    static final UUID FIRST_CHAR = UUID.fromString("00001992-0000-1000-8000-00805f9b34fb");
    static final UUID SECOND_CHAR = UUID.fromString("00001993-0000-1000-8000-00805f9b34fb");
    static final UUID S_CALIBRATION_DATA = UUID.fromString("00001994-0000-1000-8000-00805f9b34fb");
    static final UUID S_CALIBRATION_STATUS = UUID.fromString("00001995-0000-1000-8000-00805f9b34fb");
    static final UUID S_FACTORY_CALIBRATION = UUID.fromString("00001996-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    static final UUID BS_FIRST_CHAR = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    static final UUID BS_BATTERY_STATUS = UUID.fromString("00001971-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    static final UUID DI_MODEL = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_SERVICE_UUID = UUID.fromString("00001981-0000-1000-8000-00805f9b34fb");
    static final UUID CS_FIRST_CHAR = UUID.fromString("00001982-0000-1000-8000-00805f9b34fb");
    static final UUID CS_EPOCH_CHAR = UUID.fromString("00001983-0000-1000-8000-00805f9b34fb");
    static final UUID CS_MEASURING_EPOCH_CHAR = UUID.fromString("00001984-0000-1000-8000-00805f9b34fb");
    static final UUID CS_WIFI_CONFIG = UUID.fromString("00001985-0000-1000-8000-00805f9b34fb");

    /**
     * Filled in by isRequiredServiceSupported; any of them except firstCharacteristic may stay
     * null when the probe lacks that service, and a request on a null characteristic does not
     * reach the probe.
     */
    private BluetoothGattCharacteristic firstCharacteristic, secondCharacteristic, thirdCharacteristic,
            calibrationDataCharacteristic, calibrationStatusCharacteristic, factoryCalibrationCharacteristic,
            batteryCharacteristic, batteryStatusCharacteristic, deviceModelCharacteristic, clockCharacteristic, timestampCharacteristic,
            wifiConfigCharacteristic;
    /**
     * time marks the start of readData and is used only for the per-chunk log; global_time and
     * bytes measure a whole download.
     */
    long time, global_time, bytes;
    Context mContext;
    /**
     * Only printed in the sensor log line; nothing here changes it.
     */
    int record_counter = 0;

    /**
     * Writes 0x01 to start or 0x00 to stop on the control characteristic. Either way the outcome
     * arrives as a dev.measuring.command broadcast whose success extra is true on a sent write and
     * false on failure or an invalid request.
     */
    void startMeasuring(boolean start) {
        if (start) {
            byte[] bytes = {(byte) 0x01};
            writeCharacteristic(thirdCharacteristic, bytes).with(measuringConfirmed)
                    .fail(measuringCommandFailed)
                    .invalid(measuringCommandInvalid)
                    .enqueue();
            return;
        }
        byte[] bytes = {(byte) 0x00};
        writeCharacteristic(thirdCharacteristic, bytes).with(measuringConfirmed)
                .fail(measuringCommandFailed)
                .invalid(measuringCommandInvalid)
                .enqueue();
    }

    /**
     * The string is sent as raw bytes in the platform default charset, with no length prefix or
     * terminator added; dev.credentials.sent is broadcast once the write is sent.
     */
    public void writeWifiCredentials(String credentials) {
        writeCharacteristic(wifiConfigCharacteristic, credentials.getBytes()).with(wifiCredentialsSent).enqueue();
    }

    /**
     * The answer is broadcast by calibrationStatus, not returned.
     */
    public void getCalibrationStatus() {
        readCharacteristic(calibrationStatusCharacteristic).with(calibrationStatus).enqueue();
    }

    /**
     * Command bytes on thirdCharacteristic: 0x00 and 0x01 are used by startMeasuring, 0x02 to 0x07
     * by the methods below; unlike startMeasuring these writes have no callback, so no broadcast
     * reports their result.
     */
    public void shutdownProbe() {
        byte[] bytes = {(byte) 0x02};
        writeCharacteristic(thirdCharacteristic, bytes).enqueue();
    }

    public void wifiMode() {
        byte[] bytes = {(byte) 0x05};
        writeCharacteristic(thirdCharacteristic, bytes).enqueue();
    }

    /**
     * true sends 0x03, false sends 0x04.
     */
    public void setCalibration(boolean set) {
        if (set) {
            byte[] bytes = {(byte) 0x03};
            writeCharacteristic(thirdCharacteristic, bytes).enqueue();
        } else {
            byte[] bytes = {(byte) 0x04};
            writeCharacteristic(thirdCharacteristic, bytes).enqueue();
        }
    }

    public void applyBNO055Offsets(){
        byte[] bytes = {(byte) 0x07};
        writeCharacteristic(thirdCharacteristic, bytes).enqueue();
    }

    public void deleteFactoryCalibration() {
        byte[] bytes = {(byte) 0x06};
        writeCharacteristic(thirdCharacteristic, bytes).enqueue();
    }

    /**
     * One-off read answered by sensorValueOnce with a dev.sensor.value.once broadcast, separate
     * from the notification stream.
     */
    public void readSensorData() {
        readCharacteristic(firstCharacteristic).with(sensorValueOnce).enqueue();
    }

    /**
     * Only registers or removes the callback; the notifications themselves are enabled in
     * initialize, so after unsubscribing the probe may keep notifying while the values are
     * ignored.
     */
    public void subscribeSensorData(boolean subscribe) {
        if (subscribe) {
            setNotificationCallback(firstCharacteristic).with(sensorValue);
        } else {
            removeNotificationCallback(firstCharacteristic);
        }
    }

    /**
     * Same pattern as subscribeSensorData; initialize already registers calibrationValue, so
     * subscribing again just replaces it.
     */
    public void subscribeCalibrationData(boolean subscribe) {
        if (subscribe) {
            setNotificationCallback(calibrationDataCharacteristic).with(calibrationValue);
        } else {
            removeNotificationCallback(calibrationDataCharacteristic);
        }
    }


    /**
     * Each reading becomes a little-endian signed 16-bit value of deviation times 100, so a
     * deviation of 1.25 is written as 125.
     */
    public void writeFactoryCalibration(ArrayList<factory_calibration> readings) {
        // Fixed 48-byte payload: room for 24 shorts. Fewer readings leave the tail as zero bytes,
        // and more than 24 make putShort throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(12 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (factory_calibration calibration : readings) {
            // The cast truncates toward zero, so 1.257 gives 125, and values outside -327.68 to
            // 327.67 wrap around.
            buffer.putShort((short) (calibration.deviation * 100));
        }
        // array() returns the whole backing array, so all 48 bytes are sent regardless of how many
        // readings were written.
        byte[] thisBytes = buffer.array();
        writeCharacteristic(factoryCalibrationCharacteristic, thisBytes).enqueue();
    }

    public void getDeviceFirmware() {
        readCharacteristic(deviceModelCharacteristic).with(firmwareVersion).enqueue();
    }

    /**
     * Same result path as the calibration notifications: calibrationValue sends
     * dev.calibration.value.
     */
    public void getCalibrationData() {
        readCharacteristic(calibrationDataCharacteristic).with(calibrationValue).enqueue();
    }

    MyBleManager(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new MyManagerGattCallback();
    }


    /**
     * Index given to each downloaded record; seeded from the probe's start timestamp and advanced
     * by one per record.
     */
    int hole_timestamp;

    /**
     * Handles one chunk of a download. Each 4-byte record is two little-endian uint16 values,
     * angle then azimuth, in hundredths.
     */
    DataReceivedCallback longreadData = new DataReceivedCallback() {
        @SuppressLint("WrongConstant")
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull final Data data) {
            float angle, azimuth;
            // x points at the angle and y at the azimuth of the same record; a 512-byte chunk
            // holds 128 records.
            for (int x = 0, y = 2; x < data.getValue().length; x += 4, y += 4) {
                // Example: bytes 0x94 0x11 read as 4500 and become 45.00.
                azimuth = ((float) data.getIntValue(Data.FORMAT_UINT16, y)) / 100.0f;
                angle = ((float) data.getIntValue(Data.FORMAT_UINT16, x)) / 100.0f;
                ((App) mContext).mList.add(new probe_measurement(angle, azimuth, hole_timestamp));
                hole_timestamp++;
            }
            // bytes and global_time are reset by ble_service.getSurveyData before each download.
            bytes += data.getValue().length;

            Log.d("Data", "" + data.getValue().length + " bytes of data received in " + (System.currentTimeMillis() - time) + " miliseconds.");
            // A full 512-byte chunk means more data is waiting on the probe
            if (data.getValue().length == 512) {
                // Reading again continues the download; each new chunk comes back to this same
                // callback until one is shorter.
                readCharacteristic(secondCharacteristic).with(longreadData)
                        .fail(longreadFailed)
                        .invalid(longreadInvalid)
                        .enqueue();

            } else {
                // Any chunk under 512 bytes, including an empty one, ends the download and
                // triggers dev.new.data so listeners can read the list.
                int bps = Math.round(bytes / ((System.currentTimeMillis() - global_time) / 1000f));
                Log.d("Data", "" + bytes + " bytes of data received in " + (System.currentTimeMillis() - global_time) + " miliseconds.");

                Intent broadcast = new Intent("dev.new.data");
                mContext.sendBroadcast(broadcast);
            }
        }
    };

    /**
     * Sends the device model string, read from offset 0 to the end, as the f_version extra.
     */
    DataReceivedCallback firmwareVersion = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            Intent broadcast = new Intent("dev.firmware.version");
            broadcast.putExtra("f_version", data.getStringValue(0));
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Used both for the first read in initialize and for battery notifications; level is the first
     * byte as 0 to 255.
     */
    DataReceivedCallback batteryValue = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            Intent broadcast = new Intent("dev.battery.level");
            broadcast.putExtra("level", data.getIntValue(Data.FORMAT_UINT8, 0));
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Forwards the first byte of the battery status notification unchanged as the status extra.
     */
    DataReceivedCallback batteryStatus = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            Intent broadcast = new Intent("dev.battery.status");
            broadcast.putExtra("status", data.getIntValue(Data.FORMAT_UINT8, 0));
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Four single-byte levels in the order system, gyro, accel, mag.
     */
    DataReceivedCallback calibrationValue = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Payloads of any other length are dropped without a broadcast.
            if (data.getValue().length != 4) return;
            int mSystemInt = data.getIntValue(Data.FORMAT_UINT8, 0);
            int mGyroInt = data.getIntValue(Data.FORMAT_UINT8, 1);
            int mAccelInt = data.getIntValue(Data.FORMAT_UINT8, 2);
            int mMagInt = data.getIntValue(Data.FORMAT_UINT8, 3);
            Intent broadcast = new Intent("dev.calibration.value");
            broadcast.putExtra("system", mSystemInt);
            broadcast.putExtra("gyro", mGyroInt);
            broadcast.putExtra("accel", mAccelInt);
            broadcast.putExtra("mag", mMagInt);
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Only a status byte of exactly 1 counts as calibrated; 0 and every other value give false.
     */
    DataReceivedCallback calibrationStatus = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            int status = data.getIntValue(Data.FORMAT_UINT8, 0);
            boolean calibrated;
            //Get probe calibration status
            if (status == 1) {
                calibrated = true;

            } else {
                calibrated = false;
            }
            //Broadcast the calibration status
            Intent broadcast = new Intent("dev.calibration.status");
            broadcast.putExtra("calibrated", calibrated);
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Live notification handler: angle at offset 0, azimuth at 2 and roll at 4, each a uint16 in
     * hundredths.
     */
    DataReceivedCallback sensorValue = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            float angle, azimuth, roll = 0.0f;
            azimuth = ((float) data.getIntValue(Data.FORMAT_UINT16, 2)) / 100.0f;
            angle = ((float) data.getIntValue(Data.FORMAT_UINT16, 0)) / 100.0f;
            // getIntValue returns null when the offset lies past the end, and unboxing that null
            // throws, so a 4-byte notification keeps roll at 0.
            try {
                roll = ((float) data.getIntValue(Data.FORMAT_UINT16, 4)) / 100.0f;
            } catch (NullPointerException e) {
                //Keep the default roll when the value is absent
            }
            Log.d("Record", record_counter + ": Angle: " + angle + " | Azimuth: " + azimuth + " | Roll: " + roll);
            //Broadcast the reading
            Intent broadcast = new Intent("dev.sensor.value");
            broadcast.putExtra("azimuth", azimuth);
            broadcast.putExtra("angle", angle);
            broadcast.putExtra("roll", roll);
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Fires once the credentials write is sent; the intent carries no extras.
     */
    DataSentCallback wifiCredentialsSent = new DataSentCallback() {
        @Override
        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
            Intent broadcast = new Intent("dev.credentials.sent");
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * data holds the bytes that were written, so the first byte tells which command was confirmed.
     */
    DataSentCallback measuringConfirmed = new DataSentCallback() {
        @Override
        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
            Intent broadcast = new Intent("dev.measuring.command");
            broadcast.putExtra("success", true);
            // 0x01 means the start command went out; 0x00 gives measure false.
            if (data.getValue()[0] == 1) {
                broadcast.putExtra("measure", true);

            } else {
                broadcast.putExtra("measure", false);
            }
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Any failed read in a download chain ends it with dev.data.error; records already added stay
     * in the list.
     */
    FailCallback longreadFailed = new FailCallback() {
        @Override
        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
            Intent broadcast = new Intent("dev.data.error");
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * measuringCommandFailed and measuringCommandInvalid send the same intent, so listeners cannot
     * tell the two cases apart.
     */
    FailCallback measuringCommandFailed = new FailCallback() {
        @Override
        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
            Intent broadcast = new Intent("dev.measuring.command");
            broadcast.putExtra("success", false);
            mContext.sendBroadcast(broadcast);
        }
    };

    InvalidRequestCallback measuringCommandInvalid = new InvalidRequestCallback() {
        @Override
        public void onInvalidRequest() {
            Intent broadcast = new Intent("dev.measuring.command");
            broadcast.putExtra("success", false);
            mContext.sendBroadcast(broadcast);
        }
    };

    InvalidRequestCallback longreadInvalid = new InvalidRequestCallback() {
        @Override
        public void onInvalidRequest() {
            Intent broadcast = new Intent("dev.data.error");
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * First step of a download started by readData.
     */
    DataReceivedCallback timestamp = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Only a 4-byte answer is accepted; anything else ends the download with
            // dev.data.error before any chunk is read.
            if (data.getValue().length == 4) {
                // Seeds the record counter, then starts the chunk chain through longreadData.
                hole_timestamp = data.getIntValue(Data.FORMAT_UINT32, 0);
                readCharacteristic(secondCharacteristic).with(longreadData)
                        .fail(longreadFailed)
                        .invalid(longreadInvalid)
                        .enqueue();
            } else {
                Intent broadcast = new Intent("dev.data.error");
                mContext.sendBroadcast(broadcast);
            }
        }
    };

    /**
     * Sends the same dev.data.error as the other download failures.
     */
    FailCallback timestamp_failed = new FailCallback() {
        @Override
        public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
            Intent broadcast = new Intent("dev.data.error");
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * Like sensorValue but reads only angle and azimuth and uses its own action.
     */
    DataReceivedCallback sensorValueOnce = new DataReceivedCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            float angle, azimuth;
            azimuth = ((float) data.getIntValue(Data.FORMAT_UINT16, 2)) / 100.0f;
            angle = ((float) data.getIntValue(Data.FORMAT_UINT16, 0)) / 100.0f;
            Intent broadcast = new Intent("dev.sensor.value.once");
            broadcast.putExtra("azimuth", azimuth);
            broadcast.putExtra("angle", angle);
            mContext.sendBroadcast(broadcast);
        }
    };

    /**
     * On a sent write, starts a chunk read into longreadData; it registers no invalid callback.
     */
    DataSentCallback dataRefreshed = new DataSentCallback() {
        @Override
        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
            readCharacteristic(secondCharacteristic).with(longreadData)
                    .fail(longreadFailed)
                    .enqueue();
        }
    };

    private class MyManagerGattCallback extends BleManagerGattCallback {

        /**
         * Stores every characteristic it can find, but only the presence of firstCharacteristic
         * decides whether the connection goes ahead.
         */
        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(SERVICE_UUID);
            final BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
            final BluetoothGattService controlService = gatt.getService(CONTROL_SERVICE_UUID);
            final BluetoothGattService deviceInfoService = gatt.getService(DEVICE_INFO_SERVICE);
            // Each service is optional here: a missing service leaves its fields as they were.
            if (service != null) {
                firstCharacteristic = service.getCharacteristic(FIRST_CHAR);
                secondCharacteristic = service.getCharacteristic(SECOND_CHAR);
                calibrationDataCharacteristic = service.getCharacteristic(S_CALIBRATION_DATA);
                calibrationStatusCharacteristic = service.getCharacteristic(S_CALIBRATION_STATUS);
                factoryCalibrationCharacteristic = service.getCharacteristic(S_FACTORY_CALIBRATION);
            }
            if (batteryService != null) {
                batteryCharacteristic = batteryService.getCharacteristic(BS_FIRST_CHAR);
                batteryStatusCharacteristic = batteryService.getCharacteristic(BS_BATTERY_STATUS);
            }
            if (deviceInfoService != null) {
                deviceModelCharacteristic = deviceInfoService.getCharacteristic(DI_MODEL);
            }
            if (controlService != null) {
                thirdCharacteristic = controlService.getCharacteristic(CS_FIRST_CHAR);
                clockCharacteristic = controlService.getCharacteristic(CS_EPOCH_CHAR);
                timestampCharacteristic = controlService.getCharacteristic(CS_MEASURING_EPOCH_CHAR);
                wifiConfigCharacteristic = controlService.getCharacteristic(CS_WIFI_CONFIG);
            }

            if (firstCharacteristic != null) {
                final int rxProperties = firstCharacteristic.getProperties();
                final int notify = rxProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            }

            return firstCharacteristic != null;
        }

        /**
         * Adds nothing to the base behaviour.
         */
        @Override
        protected boolean isOptionalServiceSupported(@NonNull final BluetoothGatt gatt) {
            return super.isOptionalServiceSupported(gatt);
        }

        @Override
        protected void initialize() {
            // Atomic queue: the MTU request and notification enables run together before any other
            // queued request. An MTU of 517 lets a read carry the full 512-byte chunk that
            // longreadData expects.
            beginAtomicRequestQueue()
                    .add(requestMtu(517) // GATT needs 3 bytes of the MTU as overhead.
                            .with((device, mtu) -> log(Log.INFO, "MTU set to " + mtu))
                            .fail((device, status) -> log(Log.WARN, "Requested MTU not supported: " + status)))
                    .add(enableNotifications(firstCharacteristic))
                    .add(enableNotifications(calibrationDataCharacteristic))
                    .add(enableNotifications(batteryStatusCharacteristic))
                    .add(enableNotifications(batteryCharacteristic))
                    .done(device -> log(Log.INFO, "Target initialized"))
                    .enqueue();

            // Enqueued after the atomic queue, so the first battery value is read once
            // notifications are set up.
            readCharacteristic(batteryCharacteristic).with(batteryValue).enqueue();

            // These bind received values to handlers; without them the enabled notifications would
            // arrive with nothing to handle them.
            setNotificationCallback(batteryStatusCharacteristic).with(batteryStatus);
            setNotificationCallback(batteryCharacteristic).with(batteryValue);
            setNotificationCallback(calibrationDataCharacteristic).with(calibrationValue);
            //Conveniently get long value of the epoch
            long epoch_wait = new Date().getTime();
            Log.d("Long Epoch", "" + epoch_wait);
            epoch_wait = epoch_wait % 1000;
            Log.d("Last 3", "" + epoch_wait);
            epoch_wait = 1000 - epoch_wait;

            //Application sleeps until it's a full second
            try {
                // Blocks the calling thread for up to one second so the clock write lands close to
                // a second boundary.
                Thread.sleep(epoch_wait);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("Long Epoch", "" + new Date().getTime());
            //Theoretically at this moment we should have a full second elapse
            int epoch = Integer.parseInt(String.valueOf(new Date().getTime() / 1000));
            Log.d("Clock Sync", "" + epoch);
            // Four little-endian bytes, lowest byte first: 0x01020304 is sent as 04 03 02 01.
            byte[] value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(epoch).array();
            writeCharacteristic(clockCharacteristic, value).enqueue();
            //Broadcast the connection status
            Intent broadcast = new Intent("dev.connection.status");
            broadcast.putExtra("connected", true);
            mContext.sendBroadcast(broadcast);
        }

        @Override
        protected void onServicesInvalidated() {
            // The library calls onDeviceDisconnected right after this on a disconnection.
        }

        @Override
        protected void onDeviceDisconnected() {
            // Only this field is cleared; the rest keep their previous characteristics until the
            // next connection overwrites them.
            firstCharacteristic = null;
            //Broadcast the connection status
            Intent broadcast = new Intent("dev.connection.status");
            broadcast.putExtra("connected", false);
            mContext.sendBroadcast(broadcast);
        }
    }

    /**
     * Drops every message below ERROR, including the MTU and initialisation messages logged in
     * initialize.
     */
    @Override
    public void log(final int priority, @NonNull final String message) {
        if (priority == Log.ERROR)
            Log.println(priority, "MyBleManager", message);
    }

    /**
     * Clears the previous survey before the new one is read, so a failed download leaves only the
     * records received so far.
     */
    public void readData() {
        time = System.currentTimeMillis();
        ((App) mContext).mList.clear();
        // A download starts with the start timestamp; its callback then chains the chunked reads
        // through longreadData.
        readCharacteristic(timestampCharacteristic).with(timestamp)
                .fail(longreadFailed)
                .invalid(longreadInvalid)
                .enqueue();
    }

    /**
     * Cancels the request queue, including a pending read of a download chain.
     */
    public void abort() {
        cancelQueue();

    }
}
