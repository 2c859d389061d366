/*
 * Drives MainActivity's Bluetooth button end to end under Robolectric. A bonded computer is picked
 * from the device list, the shadow socket's streams act as the computer's end, and packets travel
 * both ways. Further tests cover a failed connect, a disabled adapter and a malformed address.
 */
package com.quavano.android.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BluetoothTest extends RemoteHarness {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private BluetoothDevice computer;
    private BluetoothSocket socket;

    @Before
    public void pairComputer() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        computer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(computer).setName("office-pc");
        shadowOf(adapter).setBondedDevices(Collections.singleton(computer));
        socket = computer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private Peer computerSide() {
        // The peer reads what the app writes from the socket's output sink, and writes into the
        // feeder that the app reads. No java.net socket is involved, so the socket argument is
        // null.
        return new Peer(null, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /** Taps the computer in the device list that MainActivity opened, and hands the result back. */
    private void pickComputer() {
        Intent list = nextStarted(main);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        ListView view = devices.findViewById(R.id.device_list);
        assertEquals("office-pc\n" + ADDRESS, view.getAdapter().getItem(0));
        // Tapping row 0 makes DeviceListActivity set its result. receiveResult then delivers that
        // result to MainActivity as onActivityResult.
        shadowOf(view).performItemClick(0);
        shadowOf(main).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
    }

    @Test
    public void aTappedDeviceConnectsAndCarriesPackets() throws Exception {
        adapter.enable();
        startMain().findViewById(R.id.ButtonConnectBluetooth).performClick();
        pickComputer();
        Peer peer = computerSide();
        // The app's first packet is PACK_QUERYFORAPP. The computer answers with a type 3 packet
        // whose payload is the bare text.
        peer.next(LocalService.PACK_QUERYFORAPP);
        peer.send(packet(3, "Welcome".getBytes("UTF-8")));
        assertEquals(TextActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("Welcome", Common.texts[0]);

        // Closing the feeder ends the app's input stream. Because this socket is still the current
        // one, the loss is reported.
        shadowOf(socket).getInputStreamFeeder().close();
        idleUntil(() -> main.getString(R.string.bluetooth_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedConnectSaysSo() throws Exception {
        adapter.enable();
        // Closing the socket before the tap makes the app's connect attempt fail.
        socket.close();
        startMain().findViewById(R.id.ButtonConnectBluetooth).performClick();
        pickComputer();
        Dialog progress = ShadowAlertDialog.getLatestDialog();
        // The connect runs on its own thread, so the looper is pumped until the dialog closes, and
        // only then is the toast checked.
        idleUntil(() -> !progress.isShowing());
        assertEquals(main.getString(R.string.bluetooth_connect_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withBluetoothOffTheAppAsksToEnableIt() {
        adapter.disable();
        startMain().findViewById(R.id.ButtonConnectBluetooth).performClick();
        Intent enable = nextStarted(main);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // A refused enable request gives a toast. A second tap asks again, and an accepted request
        // goes on to the device list.
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.mainactivity_toast_btfailed), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.ButtonConnectBluetooth).performClick();
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK, null);
        assertEquals(DeviceListActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void anInvalidAddressIsRefused() {
        adapter.enable();
        startMain().findViewById(R.id.ButtonConnectBluetooth).performClick();
        // An address of only three parts fails the check, so no connect starts and no dialog is
        // left open.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.INTENT_EXTRA_DEVICE_ADDRESS, "00:11:22"));
        assertEquals(main.getString(R.string.mainactivity_toast_bt_notvalid_address), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
