/*
 * Shows the server's text lines in a scrolling view, and redraws them on the UI thread whenever
 * LocalService signals new text through the registered callback.
 */
package com.quavano.android.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The server's text screen: shows the lines Common.texts[0..numTexts).
 */
public class TextActivity extends Activity {
    private TextView mText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.log("+++ TextActivity ON CREATE +++");
        setContentView(R.layout.text);
        mText = (TextView) findViewById(R.id.text_lines);
        // Lets the TextView scroll by itself, without a surrounding scroll view.
        mText.setMovementMethod(new ScrollingMovementMethod());
        LocalService.setTextCallback(new UpdateTextCallback() {
            @Override
            public void updateUICallback() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showTexts();
                    }
                });
            }
        });
        // Draws the text already held in Common. The callback only covers changes that come later.
        showTexts();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.runningActivity = Common.ACTIVITY_TEXT;
    }

    private void showTexts() {
        mText.setText(lines(Common.texts, Common.numTexts));
    }

    /**
     * The first count lines, one a line.
     */
    static String lines(String[] lines, int count) {
        // Joins the first count entries with newlines. For example, ({"a", "b", "c"}, 2) gives
        // "a\nb", and a count of 0 gives an empty string.
        return count == 0 ? "" : TextUtils.join("\n", Arrays.copyOf(lines, count));
    }
}
