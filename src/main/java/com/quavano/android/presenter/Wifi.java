/*
 * Opens a TCP socket on a new thread, reports success or failure to the handler, and then reads
 * packets on that thread until the socket fails.
 */
package com.quavano.android.presenter;

import android.os.Handler;

import java.io.IOException;
import java.net.Socket;

/**
 * TCP connection to the presentation server. Connects on a thread of its own, reports the
 * result to LocalService's handler, then reads the server's packets on that thread.
 */
public class Wifi extends Transport {
    private final Handler mHandler;
    private LocalService mLogic;

    public Wifi(Handler handler) {
        mHandler = handler;
    }

    /**
     * Must have run before a connection comes up, because the reader hands each packet to mLogic.
     */
    public void setLogic(LocalService logic) {
        mLogic = logic;
    }

    public void connect(final String ip, final String port) {
        disconnect();
        new Thread() {
            @Override
            public void run() {
                Socket socket;
                try {
                    // A port that is not a number also throws here, and is reported as a failed
                    // connect.
                    socket = new Socket(ip, Integer.parseInt(port));
                    mOut = socket.getOutputStream();
                } catch (Exception e) {
                    Common.log("Wifi connect failed: " + e.toString());
                    mHandler.obtainMessage(LocalService.MESSAGE_WIFI_CONNECT_FAILED).sendToTarget();
                    return;
                }
                mSocket = socket;
                mHandler.obtainMessage(LocalService.MESSAGE_WIFI_CONNECTED).sendToTarget();
                try {
                    readPackets(socket.getInputStream(), mLogic);
                } catch (IOException e) {
                    // Unlike Bluetooth, a lost link here is only logged; the user gets no toast.
                    Common.log("Wifi closed: " + e.toString());
                }
            }
        }.start();
    }
}
