package com.quavano.android.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quavano.android.findserver.FindServerActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiTest extends RemoteHarness {

    /** Wi-Fi connected, with this machine's loopback address as the phone's. */
    private static void wifiOn(Context context) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles the main looper after the click, so the button's handler and anything it posts run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that MainActivity started, and hands its result back. */
    private ActivityController<FindServerActivity> findServer() throws IOException {
        Intent intent = nextStarted(main);
        assertEquals(FindServerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FindServerActivity> finder = Robolectric.buildActivity(FindServerActivity.class, intent);
        // wifiOn must come before setup, so that the finder already sees Wi-Fi when it is created.
        wifiOn(finder.get());
        return finder.setup();
    }

    private void returnResult(Activity from) {
        // Delivers the child's result code and intent to main as an activity result, then idles so
        // that main acts on it.
        shadowOf(main).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findServerListsWhoAnsweredAndATapConnects() throws Exception {
        startMain();
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the manual button shows the no-Wi-Fi dialog instead of starting the
        // search.
        wifi.setWifiEnabled(false);
        main.findViewById(R.id.ButtonWiFiManual).performClick();
        assertEquals(main.getString(R.string.mainactivity_alertdialog_wifi_no_wifi_title), title(ShadowAlertDialog.getLatestDialog()));

        wifi.setWifiEnabled(true);
        wifiOn(main);
        ServerSocket server = listen("127.0.0.2");
        Common.WIFI_DEFAULT_PORT = Integer.toString(server.getLocalPort());
        // Answers one scan connection. Only a 4-byte port-scan header with zero length gets the
        // name back. The same ServerSocket later accepts the real connection.
        new Thread(() -> {
            try (Socket scan = server.accept()) {
                byte[] request = new byte[4];
                scan.getInputStream().read(request);
                if (Arrays.equals(request, bytes(0, LocalService.PACK_PORT_SCAN, 0, 0))) {
                    scan.getOutputStream().write("office-pc".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        main.findViewById(R.id.ButtonWiFiManual).performClick();
        // Records the threads that already exist, so that Scanner threads started by the search
        // can be told apart at the end.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<FindServerActivity> controller = findServer();
        FindServerActivity finder = controller.get();
        ListView list = finder.findViewById(R.id.find_server_list);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // A row shows the answered name, then the port.
        assertEquals("office-pc:" + server.getLocalPort(), list.getAdapter().getItem(0));

        // A server found on the scanner's thread reaches the rows on the main thread, so a layout
        // in between still matches the adapter.
        Thread scanner = new Thread(() -> finder.onServerFound("laptop", "127.0.0.3"));
        scanner.start();
        scanner.join();
        list.layout(0, 0, list.getWidth(), list.getHeight() - 1);
        idleUntil(() -> list.getAdapter().getCount() == 2);

        shadowOf(list).performItemClick(0);
        assertTrue(finder.isFinishing());
        returnResult(finder);
        Peer peer = new Peer(server.accept());
        assertEquals("/127.0.0.2", peer.socket.getLocalAddress().toString());
        peer.next(LocalService.PACK_QUERYFORAPP);
        server.close();

        // The closed search screen quits its Scanner thread.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Scanner") && !before.contains(thread)) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void byHandSavesTheAddressAndConnects() throws Exception {
        wifiOn(startMain());
        main.findViewById(R.id.ButtonWiFiManual).performClick();
        ActivityController<FindServerActivity> finder = Robolectric.buildActivity(FindServerActivity.class, nextStarted(main)).setup();
        // New search finishes the finder without a server, and main answers that with the Wi-Fi
        // dialog.
        finder.get().findViewById(R.id.find_server_new_search).performClick();
        returnResult(finder.get());
        Dialog noServer = ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.mainactivity_alertdialog_wifi_title), title(noServer));

        // The negative button opens the address dialog, with the port filled in from
        // WIFI_DEFAULT_PORT.
        click(noServer, DialogInterface.BUTTON_NEGATIVE);
        Dialog address = ShadowAlertDialog.getLatestDialog();
        EditText ip = address.findViewById(R.id.ipaddress);
        EditText port = address.findViewById(R.id.port);
        assertEquals(Common.WIFI_DEFAULT_PORT, port.getText().toString());
        // An empty IP is rejected with a toast before any connection is made.
        click(address, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.mainactivity_toast_noip), ShadowToast.getTextOfLatestToast());

        // Closing the socket leaves its port with nothing listening, so the connection is refused.
        // The progress dialog closes and the connect-failed toast is shown.
        ServerSocket refusing = listen("127.0.0.1");
        refusing.close();
        ip.setText("127.0.0.1");
        port.setText(Integer.toString(refusing.getLocalPort()));
        click(address, DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowAlertDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals(main.getString(R.string.mainactivity_wifi_connect_failed), ShadowToast.getTextOfLatestToast());

        ServerSocket server = listen("127.0.0.1");
        port.setText(Integer.toString(server.getLocalPort()));
        click(address, DialogInterface.BUTTON_POSITIVE);
        new Peer(server.accept()).next(LocalService.PACK_QUERYFORAPP);
        // Only after a successful connection are the IP and port stored as strings in the shared
        // preferences.
        assertEquals("127.0.0.1", app.getSharedPreferences(Common.PREFS_NAME, 0).getString(Common.DB_KEY_IP, null));
        assertEquals(Integer.toString(server.getLocalPort()), app.getSharedPreferences(Common.PREFS_NAME, 0).getString(Common.DB_KEY_PORT, null));
        server.close();
    }

    /** Scans the address from the barcode button and hands it back to MainActivity. */
    private void scanBarcode(String address) {
        main.findViewById(R.id.ButtonWiFi).performClick();
        // ScanActivity starts the ZXing SCAN intent. Its result carries the address under
        // SCAN_RESULT, after which ScanActivity finishes and the result goes back to main.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, nextStarted(main)).setup().get();
        Intent scanner = shadowOf(scan).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", address));
        assertTrue(scan.isFinishing());
        returnResult(scan);
    }

    @Test
    public void scannedAddressConnectsOnTheDefaultPort() throws Exception {
        ServerSocket server = listen("127.0.0.1");
        // The barcode holds only an address, so the port comes from WIFI_DEFAULT_PORT.
        Common.WIFI_DEFAULT_PORT = Integer.toString(server.getLocalPort());
        startMain();
        scanBarcode("127.0.0.1");
        new Peer(server.accept()).next(LocalService.PACK_QUERYFORAPP);
        server.close();

        // With the service disconnected, a scanned address shows the internal error.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, LocalService.class));
        scanBarcode("127.0.0.1");
        assertEquals(main.getString(R.string.mainactivity_internal_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWithoutAScannerAppSaysSoAndCancels() {
        // With checkActivities on, starting an intent that no activity resolves throws. This
        // stands for having no scanner app, and ScanActivity reacts with a toast, RESULT_CANCELED
        // and finish.
        shadowOf(app).checkActivities(true);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(app.getString(R.string.scan_no_scanner), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void connectedTheAppAnswersTheServer() throws Exception {
        Peer peer = connectWifi();
        // The payload 2, 0x58 is 0x0258 = 600, the server version that SEVER_VERSION must then
        // hold.
        peer.send(packet(9, bytes(2, 0x58)));
        // The two answers may arrive in either order, so they are sorted by their type byte. The
        // settings packet, whose type is lower, comes first.
        byte[][] answers = {peer.read(10000), peer.read(10000)};
        Arrays.sort(answers, (a, b) -> a[1] - b[1]);
        // The settings packet's payload is 3 bytes: 0, 1 and the slide mode.
        assertArrayEquals(bytes(0, LocalService.PACK_SETTINGS, 0, 3, 0, 1, Common.MAIN_CONNECT_SLIDE), answers[0]);
        assertEquals(LocalService.PACK_SCREENPROPERTY, answers[1][1]);
        // The screen-property packet carries the screen width at byte offset 8.
        assertEquals(MainActivity.screenWidth, Common.getLengthAtPos(answers[1], 8));
        assertEquals(600, Common.SEVER_VERSION);

        peer.send(packet(7));
        peer.next(LocalService.PACK_ALIVE_ACK);

        // Clears slides[2] first, so the check below proves that the list packet filled it in.
        Common.slides[2] = null;
        peer.send(packet(2, text("Q1"), text("Q2"), text("Q3")));
        idleUntil(() -> Common.numSlides == 3);
        assertArrayEquals(new String[] {"Q1", "Q2", "Q3"}, Arrays.copyOf(Common.slides, 3));
    }

    @Test
    public void aNewConnectDropsTheEarlierSocket() throws Exception {
        Peer first = connectWifi();
        // A second connect must close the first socket, whose read then returns -1.
        connectWifi();
        assertEquals(-1, first.in.read());
    }
}
