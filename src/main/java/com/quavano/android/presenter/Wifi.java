package com.quavano.android.presenter;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * TCP connection to the presentation server. Connects on a thread of its own, reports the
 * result to LocalService's handler, then reads the server's packets on that thread.
 */
public class Wifi {
    private final Handler mHandler;
    private LocalService mLogic;
    private volatile Socket mSocket;

    public Wifi(Handler handler) {
        mHandler = handler;
    }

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
                    socket = new Socket(ip, Integer.parseInt(port));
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
                    Common.log("Wifi closed: " + e.toString());
                }
            }
        }.start();
    }

    public synchronized void write(byte[] buffer) throws IOException {
        OutputStream out = mSocket.getOutputStream();
        out.write(buffer);
        out.flush();
    }

    public void disconnect() {
        Socket socket = mSocket;
        mSocket = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Hands each whole packet from the server to the service, on the calling thread, until the
     * stream ends. Byte 1 is the type, bytes 2 to 4 the payload's length, the payload from 5.
     */
    static void readPackets(InputStream in, LocalService logic) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[5];
        while (true) {
            data.readFully(header);
            int length = Common.getLengthAtPosLong(header, 2);
            byte[] packet = Arrays.copyOf(header, 5 + length);
            data.readFully(packet, 5, length);
            logic.receive(packet, packet.length);
        }
    }
}
