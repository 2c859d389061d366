/*
 * Has no screen of its own: it hands off to an external scanner in QR-code mode and relays the
 * decoded text back to its caller.
 */
package com.quavano.android.presenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks the barcode-scanner app for the QR code that the server shows, and returns its text, the
 * server's address, under INTENT_BARCODE.
 */
public class ScanActivity extends Activity {
    public static final String INTENT_BARCODE = "INTENT_BARCODE";
    private static final int INTENT_SCAN = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.log("+++ ScanActivity ON CREATE +++");
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            startActivityForResult(intent, INTENT_SCAN);
        } catch (ActivityNotFoundException e) {
            // When no app handles the scan action, it tells the user and returns cancellation at
            // once.
            Toast.makeText(this, R.string.scan_no_scanner, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, since this activity starts nothing else. A cancelled scan
        // and a missing result intent both return RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Intent i = new Intent();
            i.putExtra(INTENT_BARCODE, data.getStringExtra("SCAN_RESULT"));
            setResult(Activity.RESULT_OK, i);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        // Finishes in both branches, so the caller gets its result as soon as the scanner returns.
        finish();
    }
}
