/*
 * Connects a Bluetooth LE button and turns its notifications into PTT start and end calls on the
 * service. The constructor reconnects at once to a saved address when auto-connect is on.
 * Otherwise startLeScan fills the shared device list, the caller picks one with
 * setBluetoothDevice, and then calls connectGatt, which needs that device set first. gattCallback
 * then drives the connect, service discovery and enableNotification steps. Each step passes
 * through setState, which stores the number and posts a MainView refresh to the main thread;
 * notified values reach the service through onPttValue, also on the main thread.
 */
package com.jaltatix.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltatix.MainView;
import com.jaltatix.PocService;
import com.jaltatix.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth LE PTT button: scans, connects to the chosen device, enables notifications on its
 * first notifying characteristic and turns the notified values into PTT down (first byte nonzero)
 * and PTT up (zero).
 */
public class MyBluetoothEngine {

    // State numbers as MainView.onBlueToothStateChange reads them.
    private static final int STATE_NOT_SCANNING = 0;
    private static final int STATE_SCANNING = 1;
    private static final int STATE_DEVICE_LIST_CHANGED = 2;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_BEGIN_CONNECT = 4;
    private static final int STATE_CONNECTING = 5;
    private static final int STATE_CONNECTED = 6;
    private static final int STATE_BEGIN_DISCONNECT = 7;
    private static final int STATE_DISCONNECTING = 8;
    private static final int STATE_DISCOVERING_SERVICES = 9;
    private static final int STATE_NO_SERVICE = 10;
    private static final int STATE_NO_CHARACTERISTIC = 11;
    private static final int STATE_DISCOVER_FAILED = 12;
    private static final int STATE_CONNECT_SUCCESS = 13;
    private static final int STATE_BLUETOOTH_DISABLED = 14;

    /**
     * Both keys live in the default shared preferences, read and written through AndroidUtil.
     */
    private static final String KEY_DEVICE_ADDRESS = "BluetoothDeviceAddress";
    private static final String KEY_AUTO_CONNECT = "AutoConnectBluetoothBLE";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so the scanned list outlives any one engine. getBluetoothDevices hands out this live
     * list itself, not a copy. onScanResult keeps each address in it at most once.
     */
    private static ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<BluetoothDevice>();

    private PocService service;
    /**
     * Volatile: setMainView writes it on one thread while posted runnables read it on the main
     * thread.
     */
    private volatile MainView mainView;
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothDevice bluetoothDevice;
    /**
     * Volatile because the gatt callback clears it on a binder thread while disconnect reads it on
     * the caller's thread.
     */
    private volatile BluetoothGatt bluetoothGatt;
    private volatile int state = STATE_NOT_SCANNING;

    public MyBluetoothEngine(PocService service) {
        this.service = service;
        // Bound to the main looper, so every view and service call this class makes runs there,
        // whichever thread the Bluetooth callback came on.
        handler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) service
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // An empty default means no device was saved, and that case skips the reconnect below.
        String address = AndroidUtil.loadSharedPreferences(service,
                KEY_DEVICE_ADDRESS, "");
        // When the auto-connect setting was never stored, it counts as on.
        if (AndroidUtil.loadSharedPreferences(service, KEY_AUTO_CONNECT, true)
                && address.length() > 0) {
            // getRemoteDevice builds the device from its address alone, so no scan is needed
            // before connecting.
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
            connectGatt();
        }
    }

    public static ArrayList<BluetoothDevice> getBluetoothDevices() {
        return bluetoothDevices;
    }

    /**
     * A device that reports a null or empty name is shown by its address instead.
     */
    public static String getBlueToothDeviceName(BluetoothDevice device) {
        String name = device.getName();
        if (name == null || name.length() == 0) {
            return device.getAddress();
        }
        return name;
    }

    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    public int getState() {
        return state;
    }

    /**
     * Only the steps from link-up to success count. NO_SERVICE, NO_CHARACTERISTIC and
     * DISCOVER_FAILED do not count, even though nothing here closes the link in those cases.
     */
    public boolean isConnected() {
        return state == STATE_CONNECTED || state == STATE_DISCOVERING_SERVICES
                || state == STATE_CONNECT_SUCCESS;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Only the remembered device and the saved address change here; nothing is connected or
     * disconnected. Passing null forgets the address, so the next construction does not
     * auto-connect.
     */
    public void setBluetoothDevice(BluetoothDevice device) {
        bluetoothDevice = device;
        if (device == null) {
            AndroidUtil.delSharedPreferences(service, KEY_DEVICE_ADDRESS);
        } else {
            AndroidUtil.saveSharedPreferences(service, KEY_DEVICE_ADDRESS,
                    device.getAddress());
        }
    }

    public void startLeScan() {
        // getBluetoothLeScanner returns null while the adapter is off, so only the state is
        // reported.
        if (!bluetoothAdapter.isEnabled()) {
            setState(STATE_BLUETOOTH_DISABLED);
            return;
        }
        // Each scan starts empty: devices from an earlier scan stay out of the list until they are
        // seen again.
        bluetoothDevices.clear();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // The state is set first: results may arrive while startScan runs.
        setState(STATE_SCANNING);
        bluetoothLeScanner.startScan(scanCallback);
    }

    public void stopLeScan() {
        // Stopping a scan needs the adapter on; when it is off no scan is running.
        if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        // Only the scan states fall back to NOT_SCANNING. A connect or disconnect state set in the
        // meantime is left as it is.
        if (state == STATE_SCANNING || state == STATE_DEVICE_LIST_CHANGED) {
            setState(STATE_NOT_SCANNING);
        }
    }

    public void connectGatt() {
        // Both numbers are posted in order, so the view gets one refresh for each.
        setState(STATE_BEGIN_CONNECT);
        // Connecting is set before the call: a callback may come back during it.
        setState(STATE_CONNECTING);
        // autoConnect false makes a direct attempt. The returned gatt is kept so that disconnect,
        // and the disconnect callback, can tell this connection from older ones.
        bluetoothGatt = bluetoothDevice.connectGatt(service, false, gattCallback);
    }

    public void disconnect() {
        // Copied to a local because the callback may null the field between the check and the
        // call.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) {
            setState(STATE_DISCONNECTED);
            return;
        }
        setState(STATE_BEGIN_DISCONNECT);
        // Disconnecting is set before the call: onConnectionStateChange may come back during it.
        setState(STATE_DISCONNECTING);
        // Closing the gatt and clearing the fields happen later, in onConnectionStateChange, not
        // here.
        gatt.disconnect();
    }

    private void setState(int newState) {
        // The field changes at once on the calling thread, and only the view refresh is deferred.
        // getState can therefore be ahead of what the view last showed.
        state = newState;
        // Callbacks come on binder threads; MainView is told on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read once, because setMainView may set the field to null from another thread in
                // the meantime.
                MainView view = mainView;
                if (view != null) {
                    view.onBlueToothStateChange();
                }
            }
        });
    }

    private void onPttValue(final byte[] value) {
        // A notification with no bytes carries no press state and is dropped.
        if (value == null || value.length == 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any nonzero first byte, e.g. 0x01 or 0xFF, means pressed, and 0x00 means
                // released. Bytes after the first are ignored.
                if (value[0] != 0) {
                    service.OnStartPtt();
                } else {
                    service.OnEndPtt();
                }
            }
        });
    }

    /**
     * Walks services and characteristics in discovery order and enables only the first
     * characteristic that has NOTIFY. Any later ones are never enabled.
     */
    private void enableNotification(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        if (services == null || services.isEmpty()) {
            setState(STATE_NO_SERVICE);
            return;
        }
        for (BluetoothGattService gattService : services) {
            for (BluetoothGattCharacteristic characteristic : gattService
                    .getCharacteristics()) {
                if ((characteristic.getProperties()
                        & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                // This turns on delivery on the phone side. The descriptor write below is what
                // tells the button itself to start sending.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                // Without that descriptor, only local delivery is on, yet success is still
                // reported.
                if (descriptor != null) {
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                // Success is reported as soon as the write is queued; the descriptor write's
                // result is not awaited.
                setState(STATE_CONNECT_SUCCESS);
                return;
            }
        }
        setState(STATE_NO_CHARACTERISTIC);
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Linear search by address, so a device that keeps advertising causes no further state
            // changes.
            for (BluetoothDevice known : bluetoothDevices) {
                if (known.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            bluetoothDevices.add(device);
            setState(STATE_DEVICE_LIST_CHANGED);
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The status argument is not checked; only newState decides the branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(STATE_CONNECTED);
                // Set before the call: onServicesDiscovered may come back during it.
                setState(STATE_DISCOVERING_SERVICES);
                // False means the request never started, so onServicesDiscovered will not follow.
                if (!gatt.discoverServices()) {
                    setState(STATE_DISCOVER_FAILED);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setState(STATE_DISCONNECTED);
                // Every gatt that reports a disconnect is closed, whether or not it is the current
                // one.
                gatt.close();
                // A disconnect from a stale gatt of an earlier connect leaves the current fields
                // untouched.
                if (bluetoothGatt == gatt) {
                    bluetoothGatt = null;
                    // Not connected: a tap in the next scan connects again; the saved address stays.
                    bluetoothDevice = null;
                }
                // Posted after the DISCONNECTED refresh on the same handler, so the view sees the
                // new state before this call.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainView view = mainView;
                        if (view != null) {
                            view.bluetoothDisConnected();
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery only the state changes; the link is left open.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                setState(STATE_DISCOVER_FAILED);
                return;
            }
            enableNotification(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Reads whatever value the characteristic object holds when the callback runs.
            onPttValue(characteristic.getValue());
        }

        // Android 13 and later call this one with the value instead of the one above.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            onPttValue(value);
        }
    };
}
