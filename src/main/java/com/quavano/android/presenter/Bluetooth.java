/*
 * Opens an RFCOMM socket to a paired device on a new thread, so the caller never blocks on
 * connect. On success it fills the shared Transport fields, tells the handler that the state
 * changed, and then reads packets into the service on that same thread until the stream fails. A
 * failed connect or a lost link reaches the user as a toast sent through the handler.
 */
package com.quavano.android.presenter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM connection to the computer's serial-port service. Connects on a thread of its own,
 * reports to LocalService's handler, then reads the server's packets.
 */
public class Bluetooth extends Transport {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final MainActivity mMainActivity;
    private final Handler mHandler;
    private final LocalService mLogic;

    public Bluetooth(MainActivity mainActivity, Handler handler, LocalService logic) {
        mMainActivity = mainActivity;
        mHandler = handler;
        mLogic = logic;
    }

    public void connect(final BluetoothDevice device) {
        // Closes any earlier link first. Its reader thread then fails and no longer holds mSocket,
        // so it shows no toast.
        disconnect();
        new Thread() {
            @Override
            public void run() {
                BluetoothSocket socket;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    mOut = socket.getOutputStream();
                } catch (Exception e) {
                    Common.log("Bluetooth connect failed: " + e.toString());
                    toast(R.string.bluetooth_connect_failed);
                    return;
                }
                // mOut is already set at this point, so write() works as soon as the state message
                // goes out.
                mSocket = socket;
                mHandler.obtainMessage(LocalService.MESSAGE_STATE_CHANGE, 3, -1).sendToTarget();
                try {
                    readPackets(socket.getInputStream(), mLogic);
                } catch (IOException e) {
                    // A socket that disconnect() closed is no longer mSocket
                    if (mSocket == socket) {
                        toast(R.string.bluetooth_connection_lost);
                    }
                }
            }
        }.start();
    }

    /**
     * Resolves the string here and sends it in a bundle under LocalService.TOAST, so the connect
     * thread never touches a view itself.
     */
    private void toast(int text) {
        Message msg = mHandler.obtainMessage(LocalService.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(LocalService.TOAST, mMainActivity.getString(text));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
