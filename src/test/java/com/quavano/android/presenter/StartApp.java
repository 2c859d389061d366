package com.quavano.android.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

/**
 * Launcher, not a test (the normal test run leaves it out): starts MainActivity under Robolectric
 * through its lifecycle and prints what its screen shows. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends RemoteHarness {

    @Test
    public void start() {
        startMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "Button: " : "Text: ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
