/*
 * Shows the slide the server last sent, along with the list of presentations, and turns touch and
 * keys into commands for the bound LocalService. The service calls the registered callback from
 * its reader thread. The callback moves to the UI thread and redraws either the list or the slide
 * from the values held in Common. Gestures and keys do nothing until the binding has delivered the
 * service, and slide changes must pass the trial count first.
 */
package com.quavano.android.presenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The slide screen that the server drives: the current slide's image, title, subtitle and notes,
 * and the presentations' names. A fling, the volume keys and a double tap go to the server.
 */
public class PowerPoint3DActivity extends Activity {
    private LocalService mLocalService;
    private boolean mIsBound;
    private ServiceConnection mServiceConnection;
    private GestureDetector mGestureDetector;
    private ImageView mImage;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mNotes;
    private TextView mList;
    private TextView mTrial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.log("+++ PowerPoint3DActivity ON CREATE +++");
        setContentView(R.layout.power_point);
        mImage = (ImageView) findViewById(R.id.pp_image);
        mTitle = (TextView) findViewById(R.id.pp_title);
        mSubTitle = (TextView) findViewById(R.id.pp_subtitle);
        mNotes = (TextView) findViewById(R.id.pp_notes);
        // The note size is a string in Common, parsed as a float and used as scale-independent
        // pixels.
        mNotes.setTextSize(Float.parseFloat(Common.PP_SETTINGS_NOTE_TEXT_SIZE));
        mList = (TextView) findViewById(R.id.pp_list);
        mTrial = (TextView) findViewById(R.id.pp_trial);

        LocalService.setPowerPointCallback(new UpdatePowerPointCallback() {
            @Override
            public void updateUICallback(final int updateType) {
                // Views may only change on the UI thread, so the redraw is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (updateType == Common.UPDATE_TYPE_LIST) {
                            showList();
                        } else {
                            showSlide();
                        }
                    }
                });
            }
        });

        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                mLocalService = ((LocalService.LocalBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                mLocalService = null;
            }
        };
        // Binds through the application context and unbinds through the same context in onDestroy.
        // mIsBound keeps the unbind from running when binding failed.
        mIsBound = getApplicationContext().bindService(new Intent(this, LocalService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims each touch sequence, so the detector goes on to see the
                // fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int dx = (int) (e2.getX() - e1.getX());
                int dy = (int) (e2.getY() - e1.getY());
                // A fling to the left shows the next slide
                if (mLocalService != null && trialAllows()) {
                    // Example: a fling from x 300 to x 100 gives dx -200 and sends NUM_RIGHT. A
                    // rightward fling, or a dx of 0, sends NUM_LEFT. The start point and both
                    // offsets go along as well.
                    mLocalService.sendFingerSwipe((int) e1.getX(), (int) e1.getY(), dx, dy, dx < 0 ? Common.NUM_RIGHT : Common.NUM_LEFT);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mLocalService != null) {
                    // Double taps are not counted against the trial.
                    mLocalService.sendDoubleTap(false);
                }
                return true;
            }
        });

        // MainActivity reads this to start its rating prompt
        getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(Common.DB_SUCCESSFULL_PRESENTATION, true).commit();

        showSlide();
        showList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the marker is correct again after another screen has been in
        // front.
        Common.runningActivity = Common.ACTIVITY_IMAGE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsBound) {
            getApplicationContext().unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mLocalService != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (trialAllows()) {
                    // Volume down steps forward, like a left fling, and volume up steps back. Both
                    // keys are consumed even when the trial refuses, so the volume never changes
                    // while the service is bound.
                    mLocalService.sendKeyPress(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? Common.NUM_RIGHT : Common.NUM_LEFT);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back closes the link before leaving. While the service is still unbound, back
                // falls through to the default handling below, and no disconnect happens.
                mLocalService.disconnect();
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts a slide change in the trial; past Common.TRIAL_NUM_SLIDES it shows the trial text
     * and lets no more through.
     */
    private boolean trialAllows() {
        if (Common.fullVersion) {
            return true;
        }
        // With trialCount starting at 1, as the tests set it, exactly TRIAL_NUM_SLIDES changes get
        // through: the count reaches TRIAL_NUM_SLIDES + 1, and every later call is refused.
        // Nothing here hides the trial text again.
        if (Common.trialCount > Common.TRIAL_NUM_SLIDES) {
            mTrial.setVisibility(View.VISIBLE);
            return false;
        }
        Common.trialCount++;
        return true;
    }

    private void showSlide() {
        // In preload mode every slide is held in arrays and preloadCurrentSlide picks one.
        // Otherwise Common holds only the current slide.
        if (Common.MAIN_CONNECT_WAY == Common.MAIN_CONNECT_PRELOAD) {
            int slide = Common.preloadCurrentSlide;
            mImage.setImageBitmap(Common.preloadBmp[slide]);
            mTitle.setText(Common.preloadTitle[slide]);
            mSubTitle.setText(Common.preloadSubTitle[slide]);
            mNotes.setText(TextActivity.lines(Common.preloadText[slide], Common.preloadNumText[slide]));
        } else {
            mImage.setImageBitmap(Common.bmp);
            mTitle.setText(Common.title);
            mSubTitle.setText(Common.subTitle);
            mNotes.setText(TextActivity.lines(Common.notes, Common.numNotes));
        }
    }

    private void showList() {
        mList.setText(TextActivity.lines(Common.slides, Common.numSlides));
    }
}
