package com.quavano.android.presenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app's service bound as Android binds it, MainActivity started through
 * its lifecycle, and the computer's side of a connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteHarness {
    protected Application app;
    protected LocalService service;
    protected MainActivity main;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(LocalService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), service.onBind(null));
        Common.firstLaunch = true;
        Common.fullVersion = false;
        Common.trialCount = 1;
        Common.numSlides = 0;
        Common.WIFI_DEFAULT_PORT = "53459";
        Common.MAIN_CONNECT_WAY = Common.MAIN_CONNECT_SLIDE;
        Common.PP_SETTINGS_GRAY = false;
        Common.PP_SUCCESFULL_PRESENTATION = false;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** Runs the main looper until the condition holds, for 10 s at the most. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the given one started, once it has. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A server packet: 0, the type, the payload's length in 3 bytes, the payload. */
    protected static byte[] packet(int type, byte[]... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            payload.writeBytes(part);
        }
        int length = payload.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, (byte) type});
        out.writeBytes(length3(length));
        out.writeBytes(payload.toByteArray());
        return out.toByteArray();
    }

    /** A length in 3 bytes, high byte first. */
    protected static byte[] length3(int length) {
        return bytes(length >> 16, length >> 8, length);
    }

    /** A UTF-8 text after its 2-byte length. */
    protected static byte[] text(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[2 + bytes.length];
        Common.setLengthAtPos(out, 0, bytes.length);
        System.arraycopy(bytes, 0, out, 2, bytes.length);
        return out;
    }

    protected static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** A loopback server socket at a port the system picks. */
    protected static ServerSocket listen(String host) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(host));
        server.setSoTimeout(10000);
        return server;
    }

    /** Connects the service over Wi-Fi to a loopback peer, which has heard PACK_QUERYFORAPP. */
    protected Peer connectWifi() throws IOException {
        if (main == null) {
            startMain();
        }
        ServerSocket server = listen("127.0.0.1");
        service.connectWifi(main, "127.0.0.1", Integer.toString(server.getLocalPort()));
        Peer peer = new Peer(server.accept());
        server.close();
        peer.next(LocalService.PACK_QUERYFORAPP);
        return peer;
    }

    /** The computer's side: reads the app's packets and sends its own. */
    protected static class Peer {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Peer(Socket socket) throws IOException {
            this(socket, socket.getInputStream(), socket.getOutputStream());
        }

        Peer(Socket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = new DataInputStream(in);
            this.out = out;
        }

        void send(byte[] packet) throws IOException {
            out.write(packet);
            out.flush();
        }

        /** The app's next packet of this type, skipping others: 0, type, 2-byte length, payload. */
        byte[] next(int type) throws IOException {
            while (true) {
                byte[] packet = read(10000);
                assertTrue("no packet of type " + type, packet != null);
                if (packet[1] == type) {
                    return packet;
                }
            }
        }

        /** The app's next packet, or null if none comes within the time. */
        byte[] read(long millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            idleUntil(() -> available() >= 4 || System.currentTimeMillis() > end);
            if (available() < 4) {
                return null;
            }
            byte[] header = new byte[4];
            in.readFully(header);
            int length = Common.getLengthAtPos(header, 2);
            idleUntil(() -> available() >= length);
            byte[] packet = new byte[4 + length];
            System.arraycopy(header, 0, packet, 0, 4);
            in.readFully(packet, 4, length);
            return packet;
        }

        private int available() {
            try {
                return in.available();
            } catch (IOException e) {
                return 0;
            }
        }
    }
}
