/*
 * Drives one Bluetooth LE panic button for a Flutter app: scanning, connecting, a passcode
 * handshake, pairing by a button press, panic notifications, battery reads, vibrate commands and
 * unpairing, with events and replies going out through ChannelBridge. After a connection, the GATT
 * callbacks and processNext form a chain in which each completed read or write moves
 * connectionState one step and issues the next request. Requests that arrive while the chain is
 * busy wait in pendingActions, and one of them runs whenever the chain gets back to CONNECTED. The
 * bound address and the passcode are kept in the "shadow-ble" preferences. init loads the passcode
 * and, when an address is stored, starts a reconnect scan.
 */
package za.co.velravex.risk360;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import io.flutter.plugin.common.MethodChannel;

import za.co.velravex.risk360.bridge.Action;
import za.co.velravex.risk360.bridge.ChannelBridge;

public class ShadowBleManager {

    public static String LOG_TAG = "SHADOW";

    /**
     * Sent as the device state when the device rejects the passcode. Other device-state events
     * carry a ConnectionState ordinal or the BluetoothProfile state given to
     * onConnectionStateChange.
     */
    public static int AUTH_FAILED_STATE = 5;

    /**
     * One-byte vibrate commands, one for each VibrateDuration. vibrateDevice picks one and writes
     * it to the control characteristic; the bytes run from 18 for 200 ms to 26 for 1000 ms.
     */
    public static byte[] VIBRATE_MS200_CMD = { 18 };
    public static byte[] VIBRATE_MS300_CMD = { 19 };
    public static byte[] VIBRATE_MS400_CMD = { 20 };
    public static byte[] VIBRATE_MS500_CMD = { 21 };
    public static byte[] VIBRATE_MS600_CMD = { 22 };
    public static byte[] VIBRATE_MS700_CMD = { 23 };
    public static byte[] VIBRATE_MS800_CMD = { 24 };
    public static byte[] VIBRATE_MS900_CMD = { 25 };
    public static byte[] VIBRATE_MS1000_CMD = { 26 };
    /**
     * Written by enableStoredPanics after a non-pairing authorization, and its completion starts
     * the stored-keypress read.
     */
    public static byte[] STORED_PANICS_ON_CMD = { 65 };

    /**
     * Written after each panic notification and in the PAIRED_COMPLETED step of processNext.
     */
    public static byte[] PANIC_ACK_CMD = { 0x30 };
    /**
     * Written by unpairDevice, writeUnpairAndReply and sendUnpairCommand.
     */
    public static byte[] UNPAIR_CMD = { -18, -27 };
    /**
     * onServicesDiscovered needs this service to be present, and getBatteryLevel reads the level
     * characteristic.
     */
    public static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor that setNotification writes; onDescriptorWrite acts only on writes to it.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Activity activity;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    /**
     * Replaced on each connect, and closed and nulled when the link drops.
     */
    private BluetoothGatt gatt;
    /**
     * Every passcode, command and reply goes through this characteristic. It is set in
     * onServicesDiscovered and nulled on disconnect and after unpairing.
     */
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Legacy scan callbacks, created lazily: leScanCallback reconnects to the bound address and
     * scanLeCallback reports scan results.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothAdapter.LeScanCallback scanLeCallback;
    private BluetoothLeScanner scanner;
    private BluetoothDevice device;
    /**
     * The same split for the API 21 scanner.
     */
    private ScanCallback reconnectScanCallback;
    private ScanCallback scanCallback;
    /**
     * Four-byte passcode, loaded in init and replaced by writeNewPasscode.
     */
    private byte[] passcode;
    private SharedPreferences prefs;
    /**
     * A single editor serves every write, and each write is followed by apply.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Address of the bound device, matched by the reconnect callbacks; it is "" after clearing.
     */
    private String deviceAddress;
    /**
     * While SCAN_FOR_FIRST, every event sender stays silent and passcode replies go to the probe
     * branch of processNext.
     */
    private ScanState scanState = ScanState.NONE;
    /**
     * The current step of the GATT chain; processNext switches on it.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Change it only through setPairState, so the event is sent and PAIRED is stored.
     */
    private PairState pairState = PairState.NONE;
    private ChannelBridge bridge;
    /**
     * Only the latest callback of each kind is kept, and it is answered in the BATTERY_READ or
     * CUSTOM_VIBRATE step.
     */
    private MethodChannel.Result batteryCallback;
    private MethodChannel.Result vibrateCallback;
    /**
     * Compared by content in onConnectionStateChange, so a decoded copy from prefs counts as
     * "default" too.
     */
    private byte[] defaultPasscode = { 0, 0, 0, 0 };
    /**
     * Tells whether the next authorization write uses the default bytes. Once the device accepts
     * the default, a new random passcode is written.
     */
    private boolean useDefaultPasscode = true;
    /**
     * When true, a disconnect starts a reconnect scan, except after an authentication failure.
     */
    private boolean bonded = false;
    /**
     * Filled by the scan callbacks during the first scan and probed in order of arrival.
     */
    private ArrayList<ScanDevice> scanResults = new ArrayList<>();
    /**
     * Links probeScanResults on the timer thread with the GATT callbacks. waitingScan is true
     * while a probe is pending, and scanFound is set when a probe gets any reply other than
     * SET_NEW_CODE.
     */
    private volatile boolean waitingScan = false;
    private volatile boolean scanFound = false;
    /**
     * FIFO of requests made while the chain was busy. One is polled each time the chain reaches
     * CONNECTED: after the notification descriptor write, the panic read, a battery read or a
     * custom vibrate.
     */
    private Queue<Action> pendingActions = new LinkedList<>();
    /**
     * The last notification state requested. It is reset on each connection state change, so the
     * next setNotification writes the descriptor again.
     */
    private boolean notificationsEnabled = false;

    /**
     * Only looks up the Bluetooth service and the preferences; nothing is loaded or scanned until
     * init.
     */
    ShadowBleManager(
            Application application,
            Context applicationContext,
            Activity activity,
            ChannelBridge bridge
    ) {
        this.activity = activity;
        this.bridge = bridge;
        bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        prefs = application.getSharedPreferences("shadow-ble", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Drops the link and forgets the binding. The stored passcode and the passcode field stay as
     * they are, and gatt itself is closed later by onConnectionStateChange.
     */
    private void clearConnection() {
        if (gatt != null)
            gatt.disconnect();

        bonded = false;
        prefsEditor.remove("address");
        prefsEditor.apply();
        deviceAddress = "";
        useDefaultPasscode = true;
        device = null;
    }

    /**
     * Clears the stored binding before sending the unpair command so the disconnect that follows
     * does not trigger an automatic reconnect (bonded is already false). Without a device or a
     * live connection there is nothing to write to, so the binding is only cleared here.
     */
    private void unpairDevice(MethodChannel.Result callback) {
        if (device == null || controlCharacteristic == null) {
            clear(callback);
            return;
        }

        bonded = false;
        // UNPAIRING makes the completion of the unpair write disconnect and report DISCONNECTED in
        // processNext.
        connectionState = ConnectionState.UNPAIRING;
        prefsEditor.remove("address");
        prefsEditor.apply();
        deviceAddress = "";
        useDefaultPasscode = true;
        // Using UNPAIRING rather than PAIRED means setPairState stores no address.
        setPairState(PairState.UNPAIRING);
        controlCharacteristic.setValue(UNPAIR_CMD);
        gatt.writeCharacteristic(controlCharacteristic);
        // The reply goes out once the write is requested, before the device has confirmed it.
        callback.success(null);
    }

    /**
     * Runs on the timer thread after the first scan window, which it ends by stopping the scan so
     * the list no longer changes. For each collected device it connects and busy-waits until
     * processNext (AUTHORIZING_READ in SCAN_FOR_FIRST) clears waitingScan, then reports the first
     * device found by its passcode reply.
     */
    private void probeScanResults() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            stopLegacyScan();
        else
            stopLollipopScan();
        // Devices are probed one at a time, and each connect closes the previous probe's gatt.
        for (ScanDevice device: scanResults) {
            waitingScan = true;
            connect(null, device.get("address"));
            // waitingScan is volatile, written from the GATT callback thread; a device that does
            // not answer within ten seconds is dropped and the next one probed.
            long giveUp = System.currentTimeMillis() + 10000;
            while (waitingScan && System.currentTimeMillis() < giveUp) {
            }
            if (waitingScan)
                clearConnection();
            if (scanFound) {
                // processNext has already set scanState to NOT_SCANNING when it set scanFound, so
                // sendScanResult does send this event.
                sendScanResult(device);
                break;
            }
        }
        // The first scan ends also when no device was found, so later events are not hidden.
        scanState = ScanState.NOT_SCANNING;
    }

    /**
     * A new callback object is built for each connectGatt. For pairing, the chain runs: default
     * passcode, read, new passcode, read, 400 ms vibrate, notifications on, button press,
     * notifications off, 600 ms vibrate, acknowledgement, stored-keypress read, CONNECTED.
     * Reconnecting runs: stored passcode, read, stored-panics command, read, CONNECTED.
     */
    private BluetoothGattCallback gattCallback(){
        return new BluetoothGattCallback() {

            @Override
            public void onCharacteristicChanged(
                    BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic
            ) {
                log("onCharacteristicChanged");
                // While waiting for the user, any notification counts as the button press. Turning
                // notifications off leads, through onDescriptorWrite, to the success vibration.
                if (getPairState() == PairState.WAITING_FOR_USER) {
                    setPairState(PairState.PAIRED_COMPLETED);
                    setNotification(gatt, false);
                }
                else {
                    connectionState = ConnectionState.PANIC;
                    // The third byte is the panic value, so a notification must carry at least
                    // three bytes. The byte is sent as a signed int, so a value above 127 arrives
                    // negative.
                    byte value = characteristic.getValue()[2];
                    PropertyMap event = new PropertyMap();
                    event.put("panic-event", (int)value);
                    bridge.sendEvent(event);
                    // The write's completion, in the PANIC step, reads the control characteristic,
                    // and that read returns the chain to CONNECTED.
                    controlCharacteristic.setValue(PANIC_ACK_CMD);
                    gatt.writeCharacteristic(controlCharacteristic);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                log("onCharacteristicRead");
                // Every completed read or write moves the chain one step, whatever its status.
                processNext(gatt);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                log("onCharacteristicWrite");
                processNext(gatt);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                log("onConnectionStateChange, status: " + newState);

                notificationsEnabled = false;

                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The manager's own gatt is closed here, and the control characteristic of
                    // that connection is dropped with it.
                    ShadowBleManager.this.gatt.close();
                    ShadowBleManager.this.gatt = null;
                    controlCharacteristic = null;

                    // No reconnect follows an authentication failure, so a rejected passcode does
                    // not start a loop of scans.
                    if (bonded && connectionState != ConnectionState.AUTH_FAILED) {
                        startScan(null, true, false);
                    }
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Pairing always starts from the default passcode; otherwise the default is
                    // used only when passcode holds the default bytes.
                    useDefaultPasscode =
                        Arrays.equals(defaultPasscode, ShadowBleManager.this.passcode) || getPairState() == PairState.PAIRING;
                    connectionState = ConnectionState.AUTHORIZING;
                    // onServicesDiscovered continues the chain by writing a passcode.
                    gatt.discoverServices();

                    // Outside pairing, a connection sets PAIRED, which stores this device's
                    // address and sets bonded.
                    if (getPairState() != PairState.PAIRING)
                        setPairState(PairState.PAIRED);
                }

                // Reports the raw BluetoothProfile state. It is skipped after an authentication
                // failure, which was already reported as AUTH_FAILED_STATE, and during the first
                // scan.
                if (connectionState != ConnectionState.AUTH_FAILED && device != null
                        && scanState != ScanState.SCAN_FOR_FIRST)
                    sendDeviceState(device, newState);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                log("onDescriptorRead");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                log("onDescriptorWrite");
                if (descriptor.getUuid().compareTo(CLIENT_CONFIG_UUID) == 0) {
                    byte[] value = descriptor.getValue();
                    // A zero first byte means the notification-disable value was written. In
                    // PANIC, that write is followed by the acknowledgement.
                    if (connectionState == ConnectionState.PANIC && value[0] == 0) {
                        log("onDescriptorWrite: write confirmation");
                        controlCharacteristic.setValue(PANIC_ACK_CMD);
                        gatt.writeCharacteristic(controlCharacteristic);
                    }
                    // This is the descriptor write from the pairing press; the vibration's
                    // completion then moves processNext on to PAIRED_COMPLETED handling.
                    if (getPairState() == PairState.PAIRED_COMPLETED) {
                        vibratePairSuccess(gatt);
                    }
                    // The write that enables notifications at the end of the chain releases one
                    // queued request.
                    if (connectionState == ConnectionState.CONNECTED) {
                        if (!pendingActions.isEmpty()) {
                            Action next = pendingActions.poll();
                            next.invoke();
                        }
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                log("onServicesDiscovered");
                // A device missing either service is no panic button: it is left alone, and a
                // first-scan probe of it ends unfound.
                if (gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")) == null
                        || gatt.getService(BATTERY_SERVICE_UUID) == null) {
                    if (scanState == ScanState.SCAN_FOR_FIRST) {
                        clearConnection();
                        waitingScan = false;
                    }
                    return;
                }
                controlCharacteristic = gatt
                        .getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"))
                        .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                batteryCharacteristic = gatt.getService(BATTERY_SERVICE_UUID)
                        .getCharacteristic(BATTERY_LEVEL_UUID);
                // A probe always tries the default passcode, whatever passcode is stored.
                if (scanState == ScanState.SCAN_FOR_FIRST) {
                    writeDefaultPasscode(gatt);
                }
                else {
                    // The passcode is written only at the start of authorization. Pairing or a
                    // default stored passcode sends the default bytes; otherwise the stored
                    // passcode is sent.
                    if (connectionState == ConnectionState.AUTHORIZING) {
                        if (useDefaultPasscode || getPairState() == PairState.PAIRING)
                            writeDefaultPasscode(gatt);
                        else
                            writeCurrentPasscode(gatt);
                    }
                }
            }
        };
    }

    /**
     * Reconnect callback for legacy scans. Once connect has set STOP_SCAN, the next result only
     * stops the scan; a result whose address equals deviceAddress stops the scan and connects.
     */
    private BluetoothAdapter.LeScanCallback reconnectLeScanCallback() {
        if (leScanCallback == null)
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (scanState == ScanState.STOP_SCAN) {
                        stopLegacyScan();
                        return;
                    }
                    ScanDevice sDevice = new ScanDevice();
                    sDevice.fromDevice(device);
                    // The null check on the scanned address comes first, so a device without an
                    // address is skipped.
                    if (sDevice.address != null && sDevice.address.equals(ShadowBleManager.this.deviceAddress)) {
                        stopLegacyScan();
                        connect(null, device.getAddress());
                    }
                }
            };
        return leScanCallback;
    }

    /**
     * Results arrive one by one because connect sets STOP_SCAN; the first result after that stops
     * the scan.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getReconnectScanCallback() {
        // Kept apart from getScanCallback21's callback, and reused until stopLollipopScan clears
        // it.
        if (reconnectScanCallback == null)
            reconnectScanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    log("getReconnectScanCallback21: onScanResult");
                    super.onScanResult(callbackType, result);
                    if (scanState == ScanState.STOP_SCAN) {
                        stopLollipopScan();
                        return;
                    }
                    // An exact string match against the stored address.
                    if (ShadowBleManager.this.deviceAddress.compareTo(result.getDevice().getAddress()) == 0) {
                        stopLollipopScan();
                        connect(null, result.getDevice().getAddress());
                    }
                }
            };
        return reconnectScanCallback;
    }

    private BluetoothAdapter.LeScanCallback getScanCallback() {
        // Kept apart from reconnectLeScanCallback's callback, and reused until stopLegacyScan
        // clears it.
        if (scanLeCallback == null)
            scanLeCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    ScanDevice sDevice = new ScanDevice();
                    sDevice.fromDevice(device);

                    // In the first scan results are collected for probeScanResults instead of
                    // being sent at once.
                    if (scanState == ScanState.SCAN_FOR_FIRST)
                        scanResults.add(sDevice);
                    else
                        sendScanResult(sDevice);
                }
            };
        return scanLeCallback;
    }

    /**
     * The same collect-or-send rule as getScanCallback. Nothing here removes duplicates, so
     * scanResults can hold a device more than once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getScanCallback21() {
        if (scanCallback == null)
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    ScanDevice sDevice = new ScanDevice();
                    sDevice.fromDevice(result.getDevice());

                    if (scanState == ScanState.SCAN_FOR_FIRST)
                        scanResults.add(sDevice);
                    else
                        sendScanResult(sDevice);
                }
            };
        return scanCallback;
    }

    /**
     * The queued form of getBatteryLevel's read; the BATTERY_READ step handles the value.
     */
    private void readBattery() {
        connectionState = ConnectionState.BATTERY_READ;
        gatt.readCharacteristic(batteryCharacteristic);
    }

    /**
     * The queued form of sendUnpairCommand. connectionState is left at CONNECTED, which has no
     * case in processNext, so the write's completion triggers nothing more.
     */
    private void writeUnpairAndReply(MethodChannel.Result callback) {
        controlCharacteristic.setValue(UNPAIR_CMD);
        gatt.writeCharacteristic(controlCharacteristic);
        bridge.replySuccess(callback, null);
    }

    /**
     * The queued form of vibrate; the CUSTOM_VIBRATE step answers vibrateCallback.
     */
    private void customVibrate(String command) {
        connectionState = ConnectionState.CUSTOM_VIBRATE;
        vibrateDevice(gatt, VibrateDuration.valueOf(command));
    }

    /**
     * Called after each characteristic read or write. The current connectionState decides the next
     * GATT request, and states with no case here, such as CONNECTED, end the chain.
     */
    private void processNext(BluetoothGatt gatt) {
        log("processNext");
        switch (connectionState) {
            case AUTHORIZING:
                // The write in flight was a passcode, so the device's reply is read next.
                connectionState = ConnectionState.AUTHORIZING_READ;
                gatt.readCharacteristic(controlCharacteristic);
                break;
            case AUTHORIZING_READ:
                if (scanState == ScanState.SCAN_FOR_FIRST) {
                    // Anything but a "set new code" reply ends the first scan as found; the probe
                    // connection is then dropped and probeScanResults is released.
                    if (readPasscodeResult(controlCharacteristic) != PasscodeResult.SET_NEW_CODE) {
                        scanState = ScanState.NOT_SCANNING;
                        scanFound = true;
                    }
                    clearConnection();
                    waitingScan = false;
                }
                else {
                    // Outside a probe, a reply during pairing either moves on through the pairing
                    // steps or is checked as a passcode result.
                    switch (getPairState()) {
                        case WAITING_FOR_USER:
                            setNotification(gatt, true);
                            break;
                        case PAIRED_COMPLETED:
                            // The success vibration has finished, so pairing becomes PAIRED, which
                            // stores the address, and the acknowledgement starts the
                            // stored-keypress steps.
                            connectionState = ConnectionState.WRITING_STORED_KEYPRESS;
                            setPairState(PairState.PAIRED);
                            controlCharacteristic.setValue(PANIC_ACK_CMD);
                            gatt.writeCharacteristic(controlCharacteristic);
                            break;
                        default:
                            verifyPassCode(gatt, controlCharacteristic);
                            break;
                    }
                }
                break;
            // The stored-panics command or the acknowledgement was written, so the control
            // characteristic is read next.
            case WRITING_STORED_KEYPRESS:
                connectionState = ConnectionState.READING_STORED_KEYPRESS;
                gatt.readCharacteristic(controlCharacteristic);
                break;
            // The stored-keypress read is done; enabling notifications ends the chain at CONNECTED
            // in onDescriptorWrite.
            case READING_STORED_KEYPRESS:
                connectionState = ConnectionState.CONNECTED;
                setNotification(gatt, true);
                break;
            // Follows the panic acknowledgement write.
            case PANIC:
                connectionState = ConnectionState.PANIC_NOTIFYING_READ;
                gatt.readCharacteristic(controlCharacteristic);
                break;
            // Nothing in the app sets PANIC_NOTIFYING.
            case PANIC_NOTIFYING:
                connectionState = ConnectionState.CONNECTED;
                setNotification(gatt, true);
                break;
            case PANIC_NOTIFYING_READ:
                connectionState = ConnectionState.CONNECTED;
                if (!pendingActions.isEmpty()) {
                    Action next = pendingActions.poll();
                    next.invoke();
                }
                break;
            // The unpair write is done. DISCONNECTED is reported by ordinal before the link
            // actually drops, and the later disconnect does not reconnect because bonded is
            // already false.
            case UNPAIRING:
                gatt.disconnect();
                setPairState(PairState.NONE);
                // This must come before device is nulled, since the event is built from it.
                sendDeviceState(device, ConnectionState.DISCONNECTED.ordinal());
                controlCharacteristic = null;
                device = null;
                break;
            case BATTERY_READ:
                // Each byte is added as signed decimal text and then parsed. For example {87}
                // gives "87", which parses to 87, and {1, 2} would give "12".
                byte[] battBytes = batteryCharacteristic.getValue();
                String battText = "";
                for (byte b: battBytes)
                    battText += b;
                bridge.replySuccess(batteryCallback, Integer.parseInt(battText));
                connectionState = ConnectionState.CONNECTED;
                if (!pendingActions.isEmpty()) {
                    Action next = pendingActions.poll();
                    next.invoke();
                }
                break;
            // The vibration write is done; the caller gets true, and the next queued request runs.
            case CUSTOM_VIBRATE:
                connectionState = ConnectionState.CONNECTED;
                bridge.replySuccess(vibrateCallback, true);
                if (!pendingActions.isEmpty()) {
                    Action next = pendingActions.poll();
                    next.invoke();
                }
                break;
        }
    }

    /**
     * Scans only for devices that advertise the service UUID. When startLeScan returns false it
     * throws, and startScan turns that into an error reply.
     */
    private void startLegacyScan(boolean reconnect) {
        UUID[] uuids = { UUID.fromString("00001803-0000-1000-8000-00805f9b34fb") };
        if (reconnect ? !adapter.startLeScan(uuids, reconnectLeScanCallback()) :
                        !adapter.startLeScan(uuids, getScanCallback())
        ) {
            throw new IllegalStateException(
                    "getBluetoothLeScanner() is null. Is the Adapter on?");
        }
    }

    /**
     * Throws when no scanner is available. A report delay of 0 sends results one at a time to
     * onScanResult rather than in batches.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startLollipopScan(boolean reconnect) {
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException(
                    "getBluetoothLeScanner() is null. Is the Adapter on?");
        }

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(
                ParcelUuid.fromString("00001803-0000-1000-8000-00805f9b34fb")).build());

        ScanSettings settings = new ScanSettings.Builder()
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        if (reconnect)
            scanner.startScan(filters, settings, getReconnectScanCallback());
        else
            scanner.startScan(filters, settings, getScanCallback21());
    }

    private void stopLegacyScan() {
        bridge.invokeMethod("scan-status", "NOT SCANNING");
        // Stops both the scan and the reconnect scan.
        adapter.stopLeScan(getScanCallback());
        adapter.stopLeScan(reconnectLeScanCallback());
        // Both callbacks are dropped, so the next scan builds new ones.
        leScanCallback = null;
        scanLeCallback = null;
    }

    /**
     * Stops both the reconnect scan and the normal scan. The callback fields are cleared even when
     * no scanner is available.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopLollipopScan() {
        bridge.invokeMethod("scan-status", "NOT SCANNING");

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(reconnectScanCallback);
            scanner.stopScan(scanCallback);
        }
        reconnectScanCallback = null;
        scanCallback = null;
    }

    /**
     * Acts on the passcode reply. An unrecognised reply, which gives AUTHORIZING, matches no case
     * and issues no further request.
     */
    private void verifyPassCode(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        log("verifyPassCode");
        switch (readPasscodeResult(characteristic)) {
            case AUTHORIZED:
                // The device took the default bytes, so a random passcode replaces it, and the
                // chain goes back to AUTHORIZING to read the reply.
                if (useDefaultPasscode) {
                    useDefaultPasscode = false;
                    connectionState = ConnectionState.AUTHORIZING;
                    writeNewPasscode(gatt);
                }
                else {
                    if (getPairState() == PairState.PAIRING) {
                        setPairState(PairState.WAITING_FOR_USER);
                        vibrateForPairing(gatt);
                    }
                    else {
                        connectionState = ConnectionState.WRITING_STORED_KEYPRESS;
                        enableStoredPanics(gatt);
                    }
                }
                break;
            // The device asks for a new code, so the default bytes are written again and the reply
            // is read.
            case SET_NEW_CODE:
                connectionState = ConnectionState.AUTHORIZING;
                useDefaultPasscode = true;
                writeDefaultPasscode(gatt);
                break;
            // From here on, onConnectionStateChange neither reconnects nor sends device-state
            // events.
            case AUTH_FAILED:
                connectionState = ConnectionState.AUTH_FAILED;
                setPairState(PairState.FAILED);
                sendDeviceState(device, AUTH_FAILED_STATE);
                break;
        }
    }

    /**
     * Turns the reply into uppercase hex, where a negative byte prints as two unsigned digits, so
     * -2 gives "FE". For example {0,0} gives "0000" and means AUTHORIZED, {-1} gives "FF" and
     * means AUTH_FAILED, and {1} gives "01", which stays AUTHORIZING.
     */
    private PasscodeResult readPasscodeResult(BluetoothGattCharacteristic characteristic) {
        log("checkPassCode");
        PasscodeResult result = PasscodeResult.AUTHORIZING;

        byte[] value = characteristic.getValue();
        String xString = "";

        for (byte b: value) {
            xString += String.format("%02X", b);
        }

        if (xString.compareTo("0000") == 0)
            result = PasscodeResult.AUTHORIZED;
        if (xString.compareTo("00") == 0)
            result = PasscodeResult.AUTHORIZED;
        if (xString.compareTo("FE") == 0)
            result = PasscodeResult.SET_NEW_CODE;
        if (xString.compareTo("FF") == 0)
            result = PasscodeResult.AUTH_FAILED;

        return result;
    }

    /**
     * Opens a GATT connection to the address. A null callback is allowed for internal calls, and
     * any exception becomes an error reply.
     */
    public void connect(final MethodChannel.Result callback, String address) {
        log("connect");
        try {
            connectionState = ConnectionState.CONNECTING;
            // Stops any reconnect scan through its callbacks, but keeps the first-scan state while
            // probing, so probe events stay hidden and replies reach the probe branch.
            if (scanState != ScanState.SCAN_FOR_FIRST)
                scanState = ScanState.STOP_SCAN;

            device = adapter.getRemoteDevice(address);
            // CONNECTING is reported by ordinal before the connection attempt.
            sendDeviceState(device, connectionState.ordinal());

            // The previous client is closed first, so only one connection is open at a time.
            if (gatt != null) {
                gatt.close();
                gatt = null;
            }

            // Try to connect to remote device
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Connects directly rather than with auto-connect; from API 23 the LE transport is
                // requested explicitly.
                gatt = device.connectGatt(activity, false, gattCallback(), BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(activity, false, gattCallback());
            }
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            // Success means the attempt has started, not that the link is up.
            if (callback != null)
                callback.success(null);
        }
        catch (Exception e) {
            if (callback != null)
                callback.error("RuntimeException", e.getMessage(), e);
        }
    }

    /**
     * Reads at once when the chain is idle, otherwise queues the read. If the device is not
     * GATT-connected, the callback is stored and nothing else happens.
     */
    public void getBatteryLevel(final MethodChannel.Result callback) {
        batteryCallback = callback;
        if (device != null
                && bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
        ) {
            if (connectionState == ConnectionState.CONNECTED) {
                connectionState = ConnectionState.BATTERY_READ;
                gatt.readCharacteristic(batteryCharacteristic);
            }
            else {
                Action action = () -> readBattery();
                pendingActions.add(action);
            }
        }
    }

    PairState getPairState() {
        return pairState;
    }

    void log(String message) {
        Log.d(LOG_TAG, message + "; state: " + this.connectionState + " pairState: " + getPairState());
    }

    /**
     * Sends the PairState ordinal, except during the first scan.
     */
    void sendPairState(int state) {
        PropertyMap event = new PropertyMap();
        event.put("pair-state", state);

        if (scanState != ScanState.SCAN_FOR_FIRST)
            bridge.sendEvent(event);
    }

    /**
     * Sends a one-entry map from the device, as a ScanDevice, to the state.
     */
    void sendDeviceState(BluetoothDevice device, int deviceState) {
        DeviceStateMap map = new DeviceStateMap();
        ScanDevice sd = new ScanDevice();
        sd.fromDevice(device);
        map.put(sd, deviceState);

        PropertyMap event = new PropertyMap();
        event.put("device-state", map);

        if (scanState != ScanState.SCAN_FOR_FIRST)
            bridge.sendEvent(event);
    }

    void sendScanResult(ScanDevice device) {
        PropertyMap event = new PropertyMap();
        event.put("scan-result", device);

        if (scanState != ScanState.SCAN_FOR_FIRST)
            bridge.sendEvent(event);
    }

    /**
     * PAIRING must be set before connect, so onConnectionStateChange forces the default passcode
     * and keeps the pair state.
     */
    public void pair(MethodChannel.Result callback, String address) {
        log("pair");
        setPairState(PairState.PAIRING);
        connect(callback, address);
    }

    /**
     * Falls back to the default passcode when none is stored; the Base64 encode and decode give
     * back those same four bytes.
     */
    public void init() {
        String passcodeString = prefs.getString(
            "passcode", Base64.encodeToString(defaultPasscode, Base64.DEFAULT));
        passcode = Base64.decode(passcodeString, Base64.DEFAULT);

        if (prefs.contains("address")) {
            log("existing device");
            deviceAddress = prefs.getString("address", "none");
            device = adapter.getRemoteDevice(deviceAddress);
            sendDeviceState(device, ConnectionState.DISCONNECTED.ordinal());
            bonded = deviceAddress != "none";
            // The reconnect scan has no callback, so a failure to start it goes unreported.
            startScan(null, true, false);
        }
    }

    /**
     * Writes at once when CONNECTED; otherwise the write and its reply are queued.
     */
    public void sendUnpairCommand(MethodChannel.Result callback) {
        if (connectionState == ConnectionState.CONNECTED) {
            controlCharacteristic.setValue(UNPAIR_CMD);
            gatt.writeCharacteristic(controlCharacteristic);
            bridge.replySuccess(callback, null);
        }
        else {
            Action action = () -> writeUnpairAndReply(callback);
            pendingActions.add(action);
        }
    }

    /**
     * Starts a collecting scan; ten seconds later probeScanResults connects to each result to find
     * a panic button.
     */
    public void scanForFirst(MethodChannel.Result callback) {
        startScan(callback, false, true);
    }

    /**
     * Both the local enable and the descriptor write are needed. The write's completion arrives in
     * onDescriptorWrite, and a repeat request for the same state is skipped.
     */
    void setNotification(BluetoothGatt gatt, boolean enabled) {
        if (notificationsEnabled == enabled)
            return;

        notificationsEnabled = enabled;
        log("setNotification: " + enabled);
        gatt.setCharacteristicNotification(controlCharacteristic, enabled);
        BluetoothGattDescriptor descriptor = controlCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (enabled)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        gatt.writeDescriptor(descriptor);
    }

    /**
     * Every change is sent to Flutter. PAIRED also stores the device address and sets bonded, so
     * device must be non-null then.
     */
    void setPairState(PairState pairState) {
        this.pairState = pairState;
        sendPairState(this.pairState.ordinal());
        if (this.pairState == PairState.PAIRED) {
            deviceAddress = device.getAddress();
            bonded = true;
            prefsEditor.putString("address", device.getAddress());
            prefsEditor.apply();
        }
    }

    /**
     * Sends "SCANNING" before starting. Any exception, including one from the start methods,
     * becomes an error reply when a callback is given.
     */
    public void startScan(
        final MethodChannel.Result callback, boolean reconnect, final boolean firstScan
    ) {
        try {
            bridge.invokeMethod("scan-status", "SCANNING");
            log("startScan");
            if (firstScan) {
                scanState = ScanState.SCAN_FOR_FIRST;
                scanResults.clear();
                scanFound = false;
                // After ten seconds the collected results are probed on the timer thread, which
                // is then cancelled.
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        probeScanResults();
                        timer.cancel();
                    }
                };
                // For example, a scan started at 0 s is probed from 10 s, and each device gets up
                // to 10 s more.
                timer.schedule(task, 10000);
            }
            else
                scanState = ScanState.SCANNING;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                startLegacyScan(reconnect);
            else
                startLollipopScan(reconnect);
            if (callback != null)
                callback.success(null);
        }
        catch (Exception e) {
            if (callback != null)
                callback.error("startScan", e.getMessage(), e);
        }
    }

    /**
     * Stops whichever scan is running and always replies with success.
     */
    public void stopScan(MethodChannel.Result callback) {
        log("stopScan");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            stopLegacyScan();
        else
            stopLollipopScan();
        callback.success(null);
    }

    /**
     * Part of the reconnect chain; the write's completion in WRITING_STORED_KEYPRESS reads the
     * control characteristic.
     */
    void enableStoredPanics(BluetoothGatt gatt) {
        log("storedPanicsOn");
        controlCharacteristic.setValue(STORED_PANICS_ON_CMD);
        gatt.writeCharacteristic(controlCharacteristic);
    }

    /**
     * PAIRING is sent first. unpairDevice then moves it to UNPAIRING, or clear moves it to NONE
     * when there is no device or live connection.
     */
    public void unpair(final MethodChannel.Result callback) {
        log("unpair");
        setPairState(PairState.PAIRING);
        unpairDevice(callback);
    }

    /**
     * Vibrates at once when the chain is idle, otherwise queues the vibration. An unknown duration
     * name makes valueOf throw before any write is made.
     */
    public void vibrate(final MethodChannel.Result callback, String duration) {
        vibrateCallback = callback;
        if (device != null && bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            if (connectionState == ConnectionState.CONNECTED) {
                connectionState = ConnectionState.CUSTOM_VIBRATE;
                vibrateDevice(gatt, VibrateDuration.valueOf(duration));
            }
            else {
                Action action = () -> customVibrate(duration);
                pendingActions.add(action);
            }
        }
    }

    /**
     * Only the command byte depends on the duration. There is a single write, and its completion
     * goes to processNext in whatever state is current.
     */
    void vibrateDevice(BluetoothGatt gatt, VibrateDuration duration) {
        log("vibrateDevice: " + duration);
        switch (duration) {
            case MS200:
                controlCharacteristic.setValue(VIBRATE_MS200_CMD);
                break;
            case MS300:
                controlCharacteristic.setValue(VIBRATE_MS300_CMD);
                break;
            case MS400:
                controlCharacteristic.setValue(VIBRATE_MS400_CMD);
                break;
            case MS500:
                controlCharacteristic.setValue(VIBRATE_MS500_CMD);
                break;
            case MS600:
                controlCharacteristic.setValue(VIBRATE_MS600_CMD);
                break;
            case MS700:
                controlCharacteristic.setValue(VIBRATE_MS700_CMD);
                break;
            case MS800:
                controlCharacteristic.setValue(VIBRATE_MS800_CMD);
                break;
            case MS900:
                controlCharacteristic.setValue(VIBRATE_MS900_CMD);
                break;
            case MS1000:
                controlCharacteristic.setValue(VIBRATE_MS1000_CMD);
                break;
        }
        gatt.writeCharacteristic(controlCharacteristic);
    }

    /**
     * The 400 ms vibration prompts the user to press the button.
     */
    void vibrateForPairing(BluetoothGatt gatt) {
        log("vibrateForPairing");
        vibrateDevice(gatt, VibrateDuration.MS400);
    }

    /**
     * The 600 ms vibration confirms the press; its completion moves processNext to
     * PAIRED_COMPLETED handling.
     */
    void vibratePairSuccess(BluetoothGatt gatt) {
        log("vibratePairSuccess");
        vibrateDevice(gatt, VibrateDuration.MS600);
    }

    void writeCurrentPasscode(BluetoothGatt gatt) {
        log("writeCurrentPasscode");
        controlCharacteristic.setValue(passcode);
        gatt.writeCharacteristic(controlCharacteristic);
    }

    void writeDefaultPasscode(BluetoothGatt gatt) {
        log("writeDefaultPasscode");
        controlCharacteristic.setValue(defaultPasscode);
        gatt.writeCharacteristic(controlCharacteristic);
    }

    /**
     * Five random bytes, with the first one set to a fixed value. Only the last four are kept and
     * stored: random {x,a,b,c,d} is sent as {fixed,a,b,c,d} and stored as {a,b,c,d}.
     */
    void writeNewPasscode(BluetoothGatt gatt) {
        log("writeNewPasscode");
        byte[] newPasscode = new byte[5];
        SecureRandom random = new SecureRandom();
        random.nextBytes(newPasscode);
        newPasscode[0] = (byte)165;

        passcode = new byte[] { newPasscode[1], newPasscode[2], newPasscode[3], newPasscode[4] };
        prefsEditor.putString(
            "passcode", Base64.encodeToString(passcode, Base64.DEFAULT));
        prefsEditor.apply();
        controlCharacteristic.setValue(newPasscode);
        gatt.writeCharacteristic(controlCharacteristic);
    }

    /**
     * Sets the pair state to NONE, empties the probe list, drops the binding and replies with
     * success.
     */
    public void clear(MethodChannel.Result callback) {
        setPairState(PairState.NONE);
        scanResults.clear();
        clearConnection();
        callback.success(null);
    }
}
