package com.quavano.android.presenter;

/**
 * How LocalService updates the main screen; called on the transport's reader thread.
 */
public interface UpdateMainCallback {
    void updateUICallback(int action, String message);
}
