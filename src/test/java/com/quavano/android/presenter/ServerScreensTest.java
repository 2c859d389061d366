/*
 * Drives the app's presentation screens from a peer socket that plays the server. Each test
 * connects over Wi-Fi with connectWifi, has the Peer send server packets, and then either builds
 * the activity that MainActivity was asked to start or checks what the app wrote back through
 * peer.next. A screen is reached in a fixed order: first the packet is sent, then
 * nextStarted(main) takes the intent, then Robolectric runs that activity through setup. Updates
 * to a screen that is already open are awaited with idleUntil rather than asserted at once. Static
 * fields of Common, such as MAIN_CONNECT_WAY and playerPos, are global state that several tests
 * set before they act.
 */
package com.quavano.android.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerScreensTest extends RemoteHarness {

    /**
     * The returned text is compared with "\n" between lines, while the packets use "\r", so each
     * assertion on it also checks that the app converts the separators.
     */
    private static String shown(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives null when the ImageView has no drawable, so a slide without an image can be asserted
     * with assertNull. Any drawable that is set must be a BitmapDrawable, or the cast throws.
     */
    private static Bitmap image(android.app.Activity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.pp_image)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** The activity that the service had MainActivity start, through its lifecycle. */
    private <T extends android.app.Activity> T started(Class<T> type) {
        return Robolectric.buildActivity(type, nextStarted(main)).setup().get();
    }

    private PowerPoint3DActivity openSlideScreen(Peer peer) throws Exception {
        // A type-14 packet with title, subtitle and notes opens the slide screen without an image.
        // The notes use "\r" between their lines.
        peer.send(packet(14, text("Q3 review"), text("Sales"), text("Welcome everyone\rAgenda")));
        return started(PowerPoint3DActivity.class);
    }

    private String progressMessage() {
        // Gives null when no dialog exists or it has been dismissed, so
        // "x".equals(progressMessage()) stays false until the dialog actually shows that message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG is blank; tests check only the decoded width and height.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static MotionEvent touch(int action, float x, long time) {
        // The down time is fixed at 0 and y at 100, so a drag varies only x and the event time.
        return MotionEvent.obtain(0, time, action, x, 100, 0);
    }

    @Test
    public void textOpensTheTextScreenAndRefreshesIt() throws Exception {
        Peer peer = connectWifi();
        peer.send(packet(3, "First line\rSecond line".getBytes("UTF-8")));
        TextActivity screen = started(TextActivity.class);
        assertEquals("First line\nSecond line", shown(screen, R.id.text_lines));
        // A second text packet must update the screen that is already open, without starting
        // another activity.
        peer.send(packet(3, "Question time".getBytes("UTF-8")));
        idleUntil(() -> shown(screen, R.id.text_lines).equals("Question time"));
    }

    @Test
    public void notesOpenTheSlideScreenAndUpdateIt() throws Exception {
        Peer peer = connectWifi();
        PowerPoint3DActivity screen = openSlideScreen(peer);
        assertEquals("Q3 review", shown(screen, R.id.pp_title));
        assertEquals("Sales", shown(screen, R.id.pp_subtitle));
        assertEquals("Welcome everyone\nAgenda", shown(screen, R.id.pp_notes));
        // getTextSize is in pixels; the tolerance of 0.1 allows for float rounding.
        assertEquals(20f, ((TextView) screen.findViewById(R.id.pp_notes)).getTextSize(), 0.1f);
        assertNull(image(screen));
        // Opening the slide screen must also record a successful presentation in the shared
        // preferences.
        assertTrue(app.getSharedPreferences(Common.PREFS_NAME, 0).getBoolean(Common.DB_SUCCESSFULL_PRESENTATION, false));

        peer.send(packet(14, text("Numbers"), text(""), text("")));
        idleUntil(() -> shown(screen, R.id.pp_title).equals("Numbers"));
    }

    @Test
    public void notesThenTheirImageShowTheDecodedImage() throws Exception {
        // Selects the slide-image mode before connecting, so that type-13 packets arrive in the
        // two-part form below.
        Common.MAIN_CONNECT_WAY = Common.MAIN_CONNECT_SLIDE_IMAGE;
        Peer peer = connectWifi();
        // Part 1 carries the flag 1, then the title, subtitle and notes.
        peer.send(packet(13, bytes(1), text("Chart"), text(""), text("Growth")));
        byte[] png = png(40, 30);
        // Part 2 carries the flag 2, the PNG's length in three bytes, four zero bytes, then the
        // PNG. The screen is started only after both parts, and it shows the decoded 40x30 image.
        peer.send(packet(13, bytes(2), length3(png.length), bytes(0, 0, 0, 0), png));
        PowerPoint3DActivity screen = started(PowerPoint3DActivity.class);
        assertEquals("Chart", shown(screen, R.id.pp_title));
        assertEquals(40, image(screen).getWidth());
        assertEquals(30, image(screen).getHeight());
    }

    @Test
    public void preloadShowsItsProgressAsksForEachSlideThenOpensTheSlides() throws Exception {
        Common.MAIN_CONNECT_WAY = Common.MAIN_CONNECT_PRELOAD;
        Peer peer = connectWifi();
        byte[] png = png(40, 30);
        // The bytes after the leading 0 are slide 1 of 2, as two 2-byte numbers, which the
        // progress dialog shows as "Loading slide 1 (2)".
        peer.send(packet(6, bytes(0, 0, 1, 0, 2), text("Intro"), text("Hello"), text("Say hello")));
        idleUntil(() -> "Loading slide 1 (2)".equals(progressMessage()));
        peer.send(packet(6, bytes(2, 0, 1, 0, 1), length3(png.length), bytes(0, 0, 0, 0), png));
        // The app must acknowledge slide 1's image before the next slide is sent.
        peer.next(LocalService.PACK_PRELOAD_ACK);
        peer.send(packet(6, bytes(0, 0, 2, 0, 2), text("Plan"), text("Next"), text("Step one\rStep two")));
        idleUntil(() -> "Loading slide 2 (2)".equals(progressMessage()));
        // The image part for slide 2 has twelve bytes: flag 2, slide 0 2, current 0 1, a zero
        // 3-byte length and four zero bytes, so no image follows. This last part finishes the
        // preload and starts the slide screen.
        peer.send(packet(6, bytes(2, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0)));
        PowerPoint3DActivity screen = started(PowerPoint3DActivity.class);
        assertEquals("Intro", shown(screen, R.id.pp_title));
        assertEquals(40, image(screen).getWidth());

        // Slide number 2 and a rightward animation move the open screen to the preloaded second
        // slide.
        peer.send(packet(5, bytes(0, 2, 0, Common.PRELOAD_ANIMATION_RIGHT)));
        idleUntil(() -> shown(screen, R.id.pp_title).equals("Plan"));
        assertEquals("Step one\nStep two", shown(screen, R.id.pp_notes));
        // Slide 2 was preloaded without image bytes but still shows an image, of width 160 rather
        // than slide 1's 40.
        assertEquals(160, image(screen).getWidth());
    }

    @Test
    public void aPreloadFromTheSlideScreenReopensTheMainScreensProgress() throws Exception {
        Peer peer = connectWifi();
        openSlideScreen(peer);
        // A preload that starts while the slide screen is open makes MainActivity start again with
        // the progress extra.
        peer.send(packet(6, bytes(0, 0, 1, 0, 3), text("Intro"), text(""), text("")));
        Intent intent = nextStarted(main);
        assertTrue(intent.hasExtra(MainActivity.INTENT_BUNDLE_PROGRESS_BAR));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The reopened dialog shows the generic progress_bar string, not a "Loading slide"
        // message.
        assertEquals(app.getString(R.string.progress_bar), progressMessage());
    }

    @Test
    public void progressTextShowsInTheMainScreensDialog() throws Exception {
        Peer peer = connectWifi();
        peer.send(packet(10, text("Opening Q3 review")));
        idleUntil(() -> "Opening Q3 review".equals(progressMessage()));
    }

    @Test
    public void listNamesShowOnTheSlideScreen() throws Exception {
        Peer peer = connectWifi();
        PowerPoint3DActivity screen = openSlideScreen(peer);
        peer.send(packet(2, text("Budget"), text("Roadmap")));
        // The names in the list packet are shown one per line, in the order they were sent.
        idleUntil(() -> shown(screen, R.id.pp_list).equals("Budget\nRoadmap"));
    }

    @Test
    public void controlsReachTheServerAndBackDisconnects() throws Exception {
        Peer peer = connectWifi();
        PowerPoint3DActivity screen = openSlideScreen(peer);
        // A drag from x=300 to x=100 over 40 ms, moving right to left, must produce a swipe. Index
        // 4 is the first payload byte after the 4-byte header, and here it holds NUM_RIGHT.
        screen.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 0));
        screen.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 20));
        screen.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 40));
        assertEquals(Common.NUM_RIGHT, peer.next(LocalService.PACK_SWIPE)[4]);

        // Volume down maps to NUM_RIGHT and volume up to NUM_LEFT.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(Common.NUM_RIGHT, peer.next(LocalService.PACK_KEYPRESS)[4]);
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(Common.NUM_LEFT, peer.next(LocalService.PACK_KEYPRESS)[4]);

        // Two taps at the same point, going down at 1000 and 1150 ms and each lifted 50 ms later,
        // make one double tap.
        for (long time : new long[] {1000, 1150}) {
            screen.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
            screen.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        peer.next(LocalService.PACK_DOUBLE_TAP);

        // Back sends a disconnect packet and closes the socket, which the test confirms by read
        // returning -1 and the screen finishing.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        peer.next(LocalService.PACK_DISCONNECT);
        assertEquals(-1, peer.in.read());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTrialSendsTenSlideChanges() throws Exception {
        Peer peer = connectWifi();
        PowerPoint3DActivity screen = openSlideScreen(peer);
        // Eleven presses are made but only ten keypresses reach the peer. The eleventh is held
        // back, read(500) gets nothing, and the trial view becomes visible.
        for (int i = 0; i < 11; i++) {
            screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        for (int i = 0; i < 10; i++) {
            peer.next(LocalService.PACK_KEYPRESS);
        }
        assertNull(peer.read(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pp_trial).getVisibility());
    }

    @Test
    public void aDragNearTheThumbSeeksWithinTheDuration() throws Exception {
        PowerPoint3DActivity screen = openSlideScreen(connectWifi());
        BottomComponent bar = screen.findViewById(R.id.pp_bottom);
        assertTrue(bar.isShown());
        // The white times and the thumb are drawn over the bar's dark background.
        assertNotNull(bar.getBackground());
        // The bar's height is 60dp, converted to pixels for the current density.
        assertEquals((int) Common.convertDPtoPixel(60, screen), bar.getHeight());
        int end = bar.getWidth();
        // playerPos before, the drag's start and end, and the lowest and highest playerPos after
        int[][] drags = {{0, 5, 45, 1, 3600}, {0, 300, 360, 0, 0}, {3590, end - 40, end - 10, 3600, 3600}, {10, 20, 0, 0, 0}};
        for (int[] drag : drags) {
            Common.playerPos = drag[0];
            bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, drag[1], 0));
            bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, drag[2], 20));
            bar.onTouchEvent(touch(MotionEvent.ACTION_UP, drag[2], 40));
            assertTrue(Common.playerPos >= drag[3] && Common.playerPos <= drag[4]);
        }
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void aDragNearTheThumbSeeksOnALowDensityScreen() throws Exception {
        BottomComponent bar = openSlideScreen(connectWifi()).findViewById(R.id.pp_bottom);
        Common.playerPos = 0;
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 0));
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 20));
        assertTrue(Common.playerPos > 0);
    }
}
