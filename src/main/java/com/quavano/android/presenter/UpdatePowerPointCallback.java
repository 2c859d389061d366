package com.quavano.android.presenter;

/**
 * How LocalService updates the slide screen with Common.UPDATE_TYPE_UI or UPDATE_TYPE_LIST;
 * called on the transport's reader thread.
 */
public interface UpdatePowerPointCallback {
    void updateUICallback(int updateType);
}
