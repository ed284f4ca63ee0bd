package com.jaltatix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatix.AppUser;
import com.jaltatix.R;
import com.jaltatix.poc.Host;
import com.jaltatix.poc.ShadowPocEngine;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Job 14: the Bluetooth LE PTT button on the settings page, driven through MainView. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPttTest extends AppUser {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String NAME = "PTT Button";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID KEY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Logs in from the login screen and opens the settings page. */
    private void loginToSettings() {
        login();
        app = RuntimeEnvironment.getApplication();
        tap(R.id.LinearLayout_tab4);
    }

    private String stateText() {
        return ((TextView) activity.findViewById(R.id.TextView_bluetoothState)).getText().toString();
    }

    private String buttonText() {
        return ((TextView) activity.findViewById(R.id.TextView_bluetoothPTTButton)).getText().toString();
    }

    private View deviceRow(ListView list, String name) {
        // Only laid-out child rows are searched. Null means the name is not on screen, which
        // tapDevice turns into a failure.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.TextView_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void scanConnectTalkAndForget() {
        loginToSettings();
        BluetoothAdapter adapter = adapter();
        // Bluetooth is switched on before the first tap. With it off, the tap only shows the
        // disabled state, as bluetoothOffShowsDisabled checks.
        shadowOf(adapter).setEnabled(true);
        assertEquals(activity.getString(R.string.bluetoothPTTButton), buttonText());

        // Tap the Bluetooth row: a scan starts and the device dialog shows.
        tap(R.id.RelativeLayout_bluetoothState);
        assertEquals(activity.getString(R.string.LeScaning), stateText());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.ListView_blueToothDevice);

        // The button advertises: the scanner reports it (twice; it is listed once).
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        assertEquals(1, shadowScanner.getActiveScans().size());
        // No scan record is given, so the row is found by the name set on the shadow device.
        ScanResult result = new ScanResult(device, null, -50, 0);
        report(shadowScanner, result);
        // The same result is reported twice on purpose: the device list must still hold exactly
        // one entry.
        report(shadowScanner, result);
        assertEquals(1, MyBluetoothEngine.getBluetoothDevices().size());

        // Tap it: the scan stops, the device is remembered and a GATT connection starts.
        tapDevice(list);
        assertFalse(dialog.isShowing());
        assertTrue(shadowScanner.getActiveScans().isEmpty());
        assertEquals(activity.getString(R.string.Connecting), stateText());
        // Choosing a device appends its name in parentheses to the plain label checked before the
        // scan.
        assertEquals(activity.getString(R.string.bluetoothPTTButton) + "(" + NAME + ")", buttonText());
        assertEquals(ADDRESS, AndroidUtil.loadSharedPreferences(app, "BluetoothDeviceAddress", ""));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);

        // The device side: a readable battery level, then the notifying key characteristic.
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(KEY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor is writable so the app can enable notifications through it, as checked
        // once the link comes up.
        key.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(battery);
        service.addCharacteristic(key);

        // The link comes up: services are discovered and notifications enabled.
        linkUp(shadowGatt, service, key);
        assertEquals(activity.getString(R.string.ConnectSuccess), stateText());
        // The newest GATT write must be the enable-notification value on the key's descriptor,
        // because key presses reach the app only as notifications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowGatt.getLatestWrittenBytes());

        // Connected: tapping the row does not scan again.
        tap(R.id.RelativeLayout_bluetoothState);
        assertTrue(shadowScanner.getActiveScans().isEmpty());
        assertEquals(activity.getString(R.string.ConnectSuccess), stateText());

        // Button down: a talk starts and recording reaches the server; button up: the talk ends.
        talk(shadowGatt, gatt, key, 1);

        // The link drops, the address stays: a new scan lists the button and a tap connects again.
        shadowGatt.notifyDisconnection(ADDRESS);
        Host.idle();
        assertEquals(activity.getString(R.string.DisConnected), stateText());
        // The saved address survives a dropped link, so reconnecting takes only a new scan and a
        // tap.
        assertEquals(ADDRESS, AndroidUtil.loadSharedPreferences(app, "BluetoothDeviceAddress", ""));
        tap(R.id.RelativeLayout_bluetoothState);
        report(shadowScanner, result);
        tapDevice(list);
        assertFalse(dialog.isShowing());
        gatts = shadowOf(device).getBluetoothGatts();
        // Every connect creates a new BluetoothGatt on the device. The second connection is index
        // 1, and the rest of the test uses it.
        assertEquals(2, gatts.size());
        gatt = gatts.get(1);
        shadowGatt = shadowOf(gatt);
        linkUp(shadowGatt, service, key);
        talk(shadowGatt, gatt, key, 2);

        // Long tap forgets the device: disconnected, closed, the list emptied.
        activity.findViewById(R.id.RelativeLayout_bluetoothState).performLongClick();
        Host.idle();
        assertEquals(activity.getString(R.string.DisConnected), stateText());
        assertTrue(shadowGatt.isClosed());
        assertEquals(activity.getString(R.string.bluetoothPTTButton), buttonText());
        // An empty string is the default read back, so this means no address is stored any more.
        assertEquals("", AndroidUtil.loadSharedPreferences(app, "BluetoothDeviceAddress", ""));
        assertTrue(MyBluetoothEngine.getBluetoothDevices().isEmpty());
        // Counts only data rows, because header and footer views in the list are not devices.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount());

        // Not connected any more: a tap scans again.
        tap(R.id.RelativeLayout_bluetoothState);
        assertEquals(activity.getString(R.string.LeScaning), stateText());
        assertEquals(1, shadowScanner.getActiveScans().size());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void bluetoothOffShowsDisabled() {
        loginToSettings();
        shadowOf(adapter()).setEnabled(false);

        tap(R.id.RelativeLayout_bluetoothState);

        assertEquals(activity.getString(R.string.BluetoothDisabled), stateText());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Either no dialog was created in this test or the one found is not showing. Both mean no
        // device list appeared.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /** The scanner reports the result to the app. */
    private static void report(ShadowBluetoothLeScanner shadowScanner, ScanResult result) {
        // Iterates over a copy, so the loop is not disturbed if a callback starts or stops a scan
        // and the scanner's callback collection changes meanwhile.
        for (ScanCallback callback : new ArrayList<>(shadowScanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Lets queued work run before the caller asserts on the screen or the device list.
        Host.idle();
    }

    /** Taps the button's row in the device dialog. */
    private void tapDevice(ListView list) {
        View row = deviceRow(list, NAME);
        assertNotNull("device listed in the dialog", row);
        // The position comes from the list itself, so any header views are counted the way
        // performItemClick expects.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    /** The device offers the service with its notifying key, and the link comes up. */
    private static void linkUp(ShadowBluetoothGatt shadowGatt, BluetoothGattService service,
                               BluetoothGattCharacteristic key) {
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(key);
        // The service and the notification permission are registered before the connection is
        // reported, so they are in place when the app reacts to the connection.
        shadowGatt.notifyConnection(ADDRESS);
        Host.idle();
    }

    /** Presses the button until recording reaches the server, then releases it: talk number talks ends. */
    private void talk(ShadowBluetoothGatt shadowGatt, BluetoothGatt gatt,
                      BluetoothGattCharacteristic key, int talks) {
        long before = ShadowPocEngine.recordedBytes();
        notify(shadowGatt, gatt, key, (byte) 1);
        // Polls until recording has produced data, so the press is known to have started a talk
        // before the release is sent.
        waitFor(() -> ShadowPocEngine.recordedBytes() > before);
        // talks is the 1-based number of this talk. talks - 1 talks have finished before the
        // press, and the count must not reach talks while the button is still down.
        assertEquals(talks - 1, ShadowPocEngine.recordedTalks());
        notify(shadowGatt, gatt, key, (byte) 0);
        waitFor(() -> ShadowPocEngine.recordedTalks() == talks);
    }

    /** The device notifies a new key value, as the Bluetooth stack hands it to the app. */
    private static void notify(ShadowBluetoothGatt shadowGatt, BluetoothGatt gatt,
                               BluetoothGattCharacteristic key, byte value) {
        byte[] bytes = new byte[] {value};
        // The value is stored on the characteristic as well as passed to the callback, so code
        // reading key.getValue() sees the same byte.
        key.setValue(bytes);
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, key, bytes);
    }
}
