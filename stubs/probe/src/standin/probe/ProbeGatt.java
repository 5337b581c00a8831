// Stand-in probe, part 2 of 2: the GATT link to the stand-in probe inside Robolectric, the app's
// host here. Robolectric's BluetoothGatt shadow answers no reads and lets no device see writes;
// this shadow hands reconnections, reads, writes and notification enables to the StandInProbe and
// answers through the app's real GATT callback on the main looper, as a radio would.
// Tests and the start command name it in @Config(shadows = ProbeGatt.class).
package standin.probe;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

@Implements(BluetoothGatt.class)
public class ProbeGatt extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt gatt;
    private final Handler radio = new Handler(Looper.getMainLooper());

    private StandInProbe probe() {
        return StandInProbe.linkedTo(gatt);
    }

    /** Robolectric's own connect() answers connected unasked; the probe answers, refusing while off. */
    @Implementation
    @Override
    protected boolean connect() {
        return StandInProbe.reconnect(gatt);
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInProbe probe = probe();
        if (probe == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;
        radio.post(() -> {
            if (probe.readFails(characteristic.getUuid())) {
                getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            characteristic.setValue(probe.read(characteristic.getUuid()));
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInProbe probe = probe();
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (probe == null || (characteristic.getProperties() & writable) == 0) return false;
        byte[] value = characteristic.getValue();
        byte[] copy = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
        radio.post(() -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            probe.write(characteristic.getUuid(), copy);
        });
        return true;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        characteristic.setValue(value);
        return writeCharacteristic(characteristic) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return probe() != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInProbe probe = probe();
        if (probe == null) return false;
        byte[] value = descriptor.getValue();
        radio.post(() -> {
            probe.subscribe(descriptor.getCharacteristic().getUuid(),
                    Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** A value the probe sends unasked on a subscribed characteristic. */
    void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        radio.post(() -> {
            if (getGattCallback() == null || !isConnected()) return;
            characteristic.setValue(value);
            getGattCallback().onCharacteristicChanged(gatt, characteristic);
        });
    }
}
