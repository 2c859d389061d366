/*
 * Robolectric tests of the main screen through its real lifecycle: the first-launch animation,
 * tablet orientation, the settings dialog, the menu's pages and intents, the back confirmation,
 * the rating prompt and the Bluetooth restart. Each dialog is found as the latest one shown. After
 * a button click the main looper is idled, so posted work has run before the checks.
 */
package com.quavano.android.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends RemoteHarness {

    private AlertDialog menu(int item) {
        // Fails the test if the menu item is not handled, then returns the dialog that the item
        // opened.
        assertTrue(shadowOf(main).clickMenuItem(item));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling here means anything the click posted has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Common.PREFS_NAME, 0);
    }

    @Test
    public void firstLaunchSlidesInEachButtonThenShowsTheTrialText() {
        startMain();
        // Waits until MainActivity clears firstLaunch. From then on, all four button flippers must
        // be on screen and the trial label must read mainactivity_trial_mode_less.
        idleUntil(() -> !Common.firstLaunch);
        for (int flipper : new int[] {R.id.ViewFlipperWiFi, R.id.ViewFlipperWiFiManual, R.id.ViewFlipperBluetooth, R.id.ViewFlipperGetPro}) {
            assertTrue(main.findViewById(flipper).isShown());
        }
        TextView trial = main.findViewById(R.id.mainTrialMode);
        assertEquals(main.getString(R.string.mainactivity_trial_mode_less), trial.getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletRunsInLandscape() {
        startMain();
        assertTrue(Common.sTablet);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test
    public void settingsShowTheSavedChoicesAndOkSavesAndSendsThem() throws Exception {
        // Saved before connectWifi starts MainActivity, so the dialog opens with these choices and
        // a live peer is there to receive the settings packet.
        prefs().edit().putInt(Common.DB_KEY_MAIN_CONNECT, Common.MAIN_CONNECT_SLIDE_IMAGE).putBoolean(Common.DB_KEY_PP_COLOR, true).commit();
        Peer peer = connectWifi();
        AlertDialog dialog = menu(R.id.action_settings);
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbperformanceimg)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.chkBlackWhite)).isChecked());
        // The audio box starts disabled, yet the checks below expect audio recording to be saved
        // as true.
        assertFalse(dialog.findViewById(R.id.chkAudio).isEnabled());

        ((RadioButton) dialog.findViewById(R.id.rbperformancepreload)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkBlackWhite)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.chkExitBTOnClose)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Common.MAIN_CONNECT_PRELOAD, prefs().getInt(Common.DB_KEY_MAIN_CONNECT, 0));
        assertFalse(prefs().getBoolean(Common.DB_KEY_PP_COLOR, true));
        assertTrue(prefs().getBoolean(Common.DB_CLOSE_BT_ON_EXIT, false));
        assertTrue(prefs().getBoolean(Common.DB_KEY_AUDIO_RECORDING, false));
        // The packet header is 4 bytes, so index 4 is the first payload byte. It is 0 for the
        // cleared black-and-white box, and index 6 holds the connect way.
        byte[] settings = peer.next(LocalService.PACK_SETTINGS);
        assertEquals(Common.MAIN_CONNECT_PRELOAD, settings[6]);
        assertEquals(0, settings[4]);
    }

    @Test
    public void audioPlayWantsTheRecordingFile() throws Exception {
        startMain();
        AlertDialog dialog = menu(R.id.action_audio);
        // The first OK comes before any recording file exists and only gives a toast. The same
        // dialog is clicked again once the file has been created.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.audio_no_file), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Common.recordingFileName).createNewFile());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The player intent is wrapped in a chooser, so it is taken out of EXTRA_INTENT.
        Intent play = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", play.getType());
        assertEquals(new File(Common.recordingFileName).getPath(), play.getData().getPath());
    }

    @Test
    public void helpErrorReportAndPrivacyPolicyOpenTheirPages() {
        startMain();
        AlertDialog help = menu(R.id.action_help);
        // The help text must contain the Wi-Fi step, and the dialog's negative and neutral buttons
        // each open a web page.
        assertTrue(shadowOf(help).getMessage().toString().contains(main.getString(R.string.mainactivity_alertdialog_help_wifi_4)));
        click(help, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://www.app-vendor.example/help.html", shadowOf(main).getNextStartedActivity().getDataString());
        click(help, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://www.app-vendor.example/youtube.html", shadowOf(main).getNextStartedActivity().getDataString());

        // An error logged beforehand must show up in the report's mail text, which is also wrapped
        // in a chooser.
        Common.logError("disk full");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_error_report));
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ERROR - disk full"));

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_private_policy));
        assertEquals("http://www.app-vendor.example/privacy.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksAndYesFinishes() {
        startMain();
        // Back alone only opens the confirm dialog. The activity finishes only after the positive
        // button.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void getProOpensTheMarket() {
        startMain();
        main.findViewById(R.id.ButtonGetPro).performClick();
        assertEquals("market://details?id=com.quavano.android.presenter.fullversion", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratingPromptComesOnTheSecondCountedLaunchUntilAnswered() {
        // With a successful presentation recorded, the first counted launch shows no new dialog
        // and the second shows the feedback prompt. After a negative answer, two more launches
        // show nothing new.
        prefs().edit().putBoolean(Common.DB_SUCCESSFULL_PRESENTATION, true).commit();
        Dialog before = launchAndClose();
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(before, rating);
        assertEquals("User Feedback", shadowOf(rating).getTitle().toString());
        click(rating, DialogInterface.BUTTON_NEGATIVE);
        second.destroy();
        launchAndClose();
        launchAndClose();
        assertSame(rating, ShadowAlertDialog.getLatestDialog());
    }

    private Dialog launchAndClose() {
        // Returns the dialog that was latest before this launch, so a caller can tell whether the
        // launch showed a new one.
        Dialog latest = ShadowAlertDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        return latest;
    }

    @Test
    public void restartBluetoothDisablesThenAsksToEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        startMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_restart_bt));
        // The adapter goes off at once, but the enable request arrives only after a delay, within
        // 6 s of looper time.
        assertFalse(adapter.isEnabled());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }
}
