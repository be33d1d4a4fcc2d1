/*
 * Stand-in for the panic button, a Bluetooth LE device that this machine does not have, built on
 * Robolectric's Bluetooth shadows. It serves service 0000ffe0 with the control characteristic
 * 0000ffe1 (read, write, notify, with the client config descriptor 2902) and the battery service
 * 180f / 2a19. It keeps its own passcode and answers each read of the control characteristic from
 * what was last written to it. It connects a little after connectGatt returns, and answers every
 * GATT request later on the main looper, as a phone's Bluetooth stack does. While it is powered on
 * and not connected it advertises service 1803 to every active scan. A tag advertises the same
 * service and serves only that one, none of the button's.
 */
package panicbutton;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class PanicButton {
    private static final UUID CONTROL_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID LINK_LOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    /** One advertising structure: the complete list of 16-bit service UUIDs, holding 0x1803. */
    private static final byte[] ADVERT = { 3, 3, 0x03, 0x18 };
    private static final byte[] DEFAULT_CODE = { 0, 0, 0, 0 };
    private static final byte[] UNPAIR_CMD = { -18, -27 };
    private static final byte NEW_CODE_FRAME = (byte) 0xA5;
    private static final byte[] OK = { 0 };
    private static final byte[] REFUSED = { -1 };

    private final Map<String, PanicButton> buttons;
    private final String address;
    private final Consumer<String> log;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothManager manager = (BluetoothManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY_LEVEL_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattService controlService =
            new BluetoothGattService(CONTROL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService =
            new BluetoothGattService(BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** The scans that have heard this button's advert: each started scan hears it once. */
    private final Set<ShadowBluetoothLeScanner.ScanParams> heardBy = Collections.newSetFromMap(new IdentityHashMap<>());
    private byte[] code = DEFAULT_CODE;
    private byte[] reply = OK;
    private boolean notifying;
    private boolean on = true;
    private boolean tag;
    private BluetoothGatt link;
    private BluetoothGattCallback app;

    /** Powers a button on; it joins buttons, the ones that share this phone's Bluetooth. */
    public PanicButton(Map<String, PanicButton> buttons, String address, String name, int level, Consumer<String> log) {
        this.buttons = buttons;
        this.address = address;
        this.log = log;
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        control.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        controlService.addCharacteristic(control);
        battery.setValue(new byte[] { (byte) level });
        batteryService.addCharacteristic(battery);
        buttons.put(address, this);
        advertise();
    }

    /** The user presses the button: with notifications on, the phone is told {0, 0, code}. */
    public void press(int code) {
        log("pressed, code " + code + (notifying ? "" : "; notifications off, not sent"));
        if (notifying) {
            BluetoothGatt gatt = link;
            BluetoothGattCallback to = app;
            byte[] value = { 0, 0, (byte) code };
            control.setValue(value);
            handler.post(() -> to.onCharacteristicChanged(gatt, control, value));
        }
    }

    /** Makes this a tag: it advertises as a button does, but serves only the advertised service. */
    public void asTag() {
        tag = true;
    }

    /** The button is switched off: it stops advertising, its link is lost, and it connects no more. */
    public void off() {
        log("switched off");
        on = false;
        if (connected())
            drop();
    }

    /** The link is lost, as when the button goes out of range. */
    public void drop() {
        log("link lost");
        shadowOf(link).notifyDisconnection(address);
    }

    /** The phone's app process is gone: the link ends with nobody told. */
    public void forget() {
        if (link != null)
            link.close();
        link = null;
        publish();
    }

    boolean connected() {
        return link != null && shadowOf(link).isConnected();
    }

    /** The phone's connectGatt reached this button: it serves its services and connects soon. */
    private void attach(BluetoothGatt gatt) {
        link = gatt;
        notifying = false;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(requests);
        if (tag)
            shadowOf(gatt).addDiscoverableService(
                    new BluetoothGattService(LINK_LOSS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        else {
            shadowOf(gatt).addDiscoverableService(controlService);
            shadowOf(gatt).addDiscoverableService(batteryService);
            shadowOf(gatt).allowCharacteristicNotification(control);
        }
        handler.postDelayed(() -> {
            if (on && link == gatt && !shadowOf(gatt).isClosed()) {
                log("connected");
                shadowOf(gatt).notifyConnection(address);
            }
        }, 50);
    }

    /** What the phone's GATT client asks of the button; each answer reaches the app later. */
    private final BluetoothGattCallback requests = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("disconnected");
                notifying = false;
            }
            handler.post(() -> {
                publish();
                app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            written(characteristic.getValue());
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] answer = characteristic == control ? reply : battery.getValue();
            log("read, answers " + hex(answer));
            characteristic.setValue(answer);
            handler.post(() -> app.onCharacteristicRead(gatt, characteristic, answer, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = descriptor.getValue()[0] != 0;
            log("notifications " + (notifying ? "on" : "off"));
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    };

    /** Acts on what the phone wrote to the control characteristic and sets the next read's answer. */
    private void written(byte[] value) {
        String action = "";
        reply = OK;
        if (value.length == 4 && !Arrays.equals(value, code)) {
            reply = REFUSED;
            action = ": wrong passcode";
        }
        if (value.length == 5 && value[0] == NEW_CODE_FRAME) {
            code = Arrays.copyOfRange(value, 1, 5);
            action = ": new passcode stored";
        }
        if (Arrays.equals(value, UNPAIR_CMD)) {
            code = DEFAULT_CODE;
            action = ": unpaired, passcode reset";
        }
        if (value.length == 1 && value[0] >= 18 && value[0] <= 26)
            action = ": vibrates " + (value[0] - 16) * 100 + " ms";
        if (value.length == 1 && value[0] == 0x41)
            action = ": stored presses on";
        if (value.length == 1 && value[0] == 0x30)
            action = ": press acknowledged";
        log("written " + hex(value) + action);
    }

    /** Every 100 ms: a button that is not connected advertises to each active scan that has not heard it. */
    private void advertise() {
        publish();
        if (on && !connected() && manager.getAdapter().getBluetoothLeScanner() != null) {
            ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(ADVERT), -60, 0);
            ShadowBluetoothLeScanner scanner = shadowOf(manager.getAdapter().getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (matches(scan.scanFilters(), advert) && heardBy.add(scan)) {
                    log("advert heard by a scan");
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                }
            }
        }
        handler.postDelayed(this::advertise, 100);
    }

    private static boolean matches(java.util.List<ScanFilter> filters, ScanResult advert) {
        if (filters == null || filters.isEmpty())
            return true;
        for (ScanFilter filter : filters)
            if (filter.matches(advert))
                return true;
        return false;
    }

    /** Tells BluetoothManager which buttons are connected now. */
    private void publish() {
        ShadowBluetoothManager.reset();
        for (PanicButton button : buttons.values())
            if (button.connected())
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, button.device);
    }

    private void log(String action) {
        log.accept("button " + address + ": " + action);
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value)
            text.append(String.format("%02X", b));
        return text.toString();
    }
}
