// Stand-in probe, part 1 of 2: the borehole deviation probe, a Bluetooth LE device these machines
// lack. It plugs into Robolectric's Bluetooth shadows: it advertises service 0x1991 to scans,
// accepts GATT connections (through ProbeGatt), offers the probe's services and behaves as the
// probe does: its orientation, calibration and battery are set by the run, it records a sample a
// second while measuring, stamped from the clock the app wrote, and serves that log in chunks.
package standin.probe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class StandInProbe {
    public static final String ADDRESS = "C4:4F:33:12:0A:91";
    public static final String NAME = "OPD-0041";
    private static StandInProbe current;

    public final BluetoothDevice device;
    private final Handler clockwork = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt link;

    public volatile float angle, azimuth, roll;
    private final int[] calibration = new int[4];
    private boolean calibrated, poweredOn = true;
    public String model = "O-PitDev probe HW2 FW 3.1.7";
    private int batteryLevel = 80, batteryStatus = 0;

    /** Epoch seconds the app wrote to 0x1983, and the wall-clock time at which it was written. */
    private int clockEpoch;
    private long clockSetAt;
    private boolean measuring;
    private final List<int[]> samples = new ArrayList<>();
    private int logStart, logCursor;

    /** Set by a run for a weak link: reads of the log (0x1984, 0x1993) fail. */
    public boolean logReadsFail;

    /** What the app wrote: commands in order, Wi-Fi credentials, factory calibration. */
    public final List<Integer> commands = new ArrayList<>();
    public String credentials;
    public byte[] factoryCalibration;

    /** Puts the probe in range of the Robolectric Bluetooth host. */
    public static StandInProbe install() {
        current = new StandInProbe();
        return current;
    }

    static StandInProbe linkedTo(BluetoothGatt gatt) {
        return current != null && current.link == gatt ? current : null;
    }

    private StandInProbe() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::connect);

        BluetoothGattService main = service(0x1991);
        characteristic(main, 0x1992, true, true, false);
        characteristic(main, 0x1993, true, false, false);
        characteristic(main, 0x1994, true, true, false);
        characteristic(main, 0x1995, true, false, false);
        characteristic(main, 0x1996, false, false, true);
        BluetoothGattService battery = service(0x180F);
        characteristic(battery, 0x2A19, true, true, false);
        characteristic(battery, 0x1971, true, true, false);
        characteristic(service(0x180A), 0x2A24, true, false, false);
        BluetoothGattService control = service(0x1981);
        characteristic(control, 0x1982, false, false, true);
        characteristic(control, 0x1983, false, false, true);
        characteristic(control, 0x1984, true, false, false);
        characteristic(control, 0x1985, false, false, true);

        // Advertising: flags, the 16-bit service 0x1991 and the name.
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer ad = ByteBuffer.allocate(3 + 4 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06, 3, 0x03}).putShort((short) 0x1991);
        ad.put((byte) (1 + name.length)).put((byte) 0x09).put(name);
        ScanRecord record = ScanRecord.parseFromBytes(ad.array());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // Every scan reports the probe at a fixed -58 dBm and with the timestamp taken at install,
        // where a real radio measures each advertisement as it is received.
        scanner.addScanResult(new ScanResult(device, record, -58, SystemClock.elapsedRealtimeNanos()));
    }

    static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private BluetoothGattService service(int shortUuid) {
        BluetoothGattService service = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void characteristic(BluetoothGattService service, int shortUuid, boolean read, boolean notify, boolean write) {
        int properties = (read ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0)
                | (write ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortUuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) return c;
        }
        return null;
    }

    /** connect() again on a GATT the client has: answered as a new client; false out of range. */
    static boolean reconnect(BluetoothGatt gatt) {
        if (current == null) return false;
        current.connect(gatt);
        return true;
    }

    /** A GATT client: the probe answers the connection unless it was shut down. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        clockwork.post(() -> {
            if (!poweredOn) {
                shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            link = gatt;
            subscribed.clear();
            for (BluetoothGattService s : services) shadow.addDiscoverableService(s);
            shadow.notifyConnection(ADDRESS);
        });
    }

    public boolean isConnected() {
        return link != null && ((ShadowBluetoothGatt) Shadow.extract(link)).isConnected();
    }

    void subscribe(UUID characteristic, boolean enable) {
        if (enable) subscribed.add(characteristic);
        else subscribed.remove(characteristic);
    }

    private void send(int shortUuid, byte[] value) {
        UUID uuid = uuid(shortUuid);
        if (link != null && subscribed.contains(uuid)) ((ProbeGatt) Shadow.extract(link)).notify(find(uuid), value);
    }

    /** Epoch seconds on the probe's clock: the app set it, and it runs on in real time. */
    private int clock() {
        return clockEpoch + (int) ((System.currentTimeMillis() - clockSetAt) / 1000);
    }

    private static byte[] u16s(float... values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) b.putShort((short) Math.round(v * 100));
        return b.array();
    }

    boolean readFails(UUID uuid) {
        return logReadsFail && (uuid.equals(uuid(0x1984)) || uuid.equals(uuid(0x1993)));
    }

    byte[] read(UUID uuid) {
        switch ((int) (uuid.getMostSignificantBits() >>> 32)) {
            case 0x1992: return u16s(angle, azimuth, roll);
            case 0x1994: return new byte[]{(byte) calibration[0], (byte) calibration[1], (byte) calibration[2], (byte) calibration[3]};
            case 0x1995: return new byte[]{(byte) (calibrated ? 1 : 0)};
            case 0x2A19: return new byte[]{(byte) batteryLevel};
            case 0x1971: return new byte[]{(byte) batteryStatus};
            case 0x2A24: return model.getBytes(StandardCharsets.UTF_8);
            case 0x1984:
                logCursor = 0;
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(logStart).array();
            case 0x1993: {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                for (; logCursor < samples.size() && chunk.size() < 512; logCursor++) {
                    int[] s = samples.get(logCursor);
                    chunk.write(s[0] & 0xFF);
                    chunk.write(s[0] >> 8 & 0xFF);
                    chunk.write(s[1] & 0xFF);
                    chunk.write(s[1] >> 8 & 0xFF);
                }
                return chunk.toByteArray();
            }
        }
        return new byte[0];
    }

    void write(UUID uuid, byte[] value) {
        ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        switch ((int) (uuid.getMostSignificantBits() >>> 32)) {
            case 0x1982: command(value[0]); break;
            case 0x1983:
                clockEpoch = b.getInt();
                clockSetAt = System.currentTimeMillis();
                break;
            case 0x1985: credentials = new String(value, StandardCharsets.UTF_8); break;
            case 0x1996: factoryCalibration = value; break;
        }
    }

    /** While measuring, the log holds one sample for each second from logStart to the clock. */
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            if (!measuring) return;
            while (logStart + samples.size() <= clock())
                samples.add(new int[]{Math.round(angle * 100), Math.round(azimuth * 100)});
            clockwork.postDelayed(this, 100);
        }
    };

    private void command(int command) {
        commands.add(command);
        switch (command) {
            case 0x00: measuring = false; break;
            case 0x01:
                if (measuring) break;
                measuring = true;
                samples.clear();
                logStart = clock();
                sampler.run();
                break;
            case 0x02:
                poweredOn = false;
                measuring = false;
                ((ShadowBluetoothGatt) Shadow.extract(link)).notifyDisconnection(ADDRESS);
                link = null;
                break;
            case 0x03: calibrated = true; break;
            case 0x04: calibrated = false; break;
            case 0x06: factoryCalibration = null; break;
        }
    }

    /** The run turns the probe; subscribers get the new reading. */
    public void setOrientation(float angle, float azimuth, float roll) {
        this.angle = angle;
        this.azimuth = azimuth;
        this.roll = roll;
        send(0x1992, u16s(angle, azimuth, roll));
    }

    public void setCalibration(int system, int gyro, int accel, int mag) {
        calibration[0] = system;
        calibration[1] = gyro;
        calibration[2] = accel;
        calibration[3] = mag;
        send(0x1994, read(uuid(0x1994)));
    }

    public void setBattery(int level, int status) {
        batteryLevel = level;
        batteryStatus = status;
        send(0x1971, new byte[]{(byte) status});
        send(0x2A19, new byte[]{(byte) level});
    }

    public boolean isCalibrated() {
        return calibrated;
    }
}
