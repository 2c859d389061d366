package com.quavano.android.presenter;

/**
 * How LocalService refreshes the text screen; called on the transport's reader thread.
 */
public interface UpdateTextCallback {
    void updateUICallback();
}
