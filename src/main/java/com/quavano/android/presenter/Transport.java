package com.quavano.android.presenter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * What Wifi and Bluetooth share: the open connection, writing to it, closing it, and the reader
 * of the server's packets.
 */
abstract class Transport {
    protected volatile Closeable mSocket;
    protected volatile OutputStream mOut;

    public synchronized void write(byte[] buffer) throws IOException {
        mOut.write(buffer);
        mOut.flush();
    }

    public void disconnect() {
        Closeable socket = mSocket;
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
