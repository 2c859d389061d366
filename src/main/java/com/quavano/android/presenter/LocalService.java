package com.quavano.android.presenter;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class LocalService extends Service {
    // Flag indicating if this device is running wifi session or bluetooth session
    private Boolean isWiFiConnected = false;
    // Flag identify we send event to Flurry (check to avoid send event one more time when open new ppt)
    private Boolean mLogFurryFirstPPSlide = false;
    private static final byte PACK_LIST = 2;
    private static final byte PACK_PRELOAD_SLIDE = 5;
    private static final byte PACK_PROPERTY = 9;
    private static final byte PACK_LOAD_PRELOAD = 6;
    private static final byte PACK_QUERY_ALIVE = 7;
    private static final byte PACK_TEXT = 3;
    private static final byte PACK_SLIDE = 13;
    private static final byte PACK_SLIDE_DEFAULT_IMAGE = 14;
    // Title canvas
    private final byte TITLECANVAS_TEXT = 0;
    private final byte TITLECANVAS_TEXT_IMAGE_NOTIYF = 1;
    private final byte TITLECANVAS_IMAGE_UPDATE = 2;
    private final byte TITLECANVAS_TEXT_UPDATE = 3;
    public static final byte PACK_QUERYFORAPP = 1;
    public static final byte PACK_SWIPE = 5;
    public static final byte PACK_KEYPRESS = 4;
    public static final byte PACK_MENUINTINPUT = 3;
    public static final byte PACK_DOUBLE_TAP = 6;
    // Settings in live mode
    public static final byte PACK_SETTINGS = 8;
    public static final byte PACK_ALIVE_ACK = 16;
    public static final byte PACK_PRELOAD_ACK = 13;
    public static final byte PACK_SHOW_PROGRESS = 10;
    public static final byte PACK_PORT_SCAN = 7;
    public static final byte PACK_SCREENPROPERTY = 12;
    public static final byte PACK_DISCONNECT = 15;
    private String mTitle;
    private String mSubTitle;
    private Wifi mWifi;
    private Bluetooth mBluetooth = null;
    // Main Activity that Logic can call back to update UI
    private static UpdateMainCallback MAIN_ACTIVITY_CALLBACK;
    // Text Activity that Logic can call back to update UI
    private static UpdateTextCallback TEXT_ACTIVITY_CALLBACK;
    // PowerPoint Activity that Logic can call back to update UI
    private static UpdatePowerPointCallback POWERPOINT_ACTIVITY_CALLBACK;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    // Key names received from the Bluetooth handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final int MESSAGE_WIFI_CONNECTED = 1;
    public static final int MESSAGE_WIFI_CONNECT_FAILED = 2;
    private MainActivity mMainActivity;
    private String[] mStringBuffer = new String[Common.PP_MAX_SIZE];
    public LocalService() {
       super();
    }

    protected Handler WifiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_WIFI_CONNECTED:
                    Common.log("Wifi connected ");
                    requestApps();
                    break;
                case MESSAGE_WIFI_CONNECT_FAILED:
                    MAIN_ACTIVITY_CALLBACK.updateUICallback(MainActivity.UI_CALLBACK_DISMISS_PROGRESS_BAR, "");
                    Toast.makeText(getApplicationContext(),R.string.mainactivity_wifi_connect_failed, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    protected Handler BluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // Connected
                        case 3:
                            FlurryAgent.logEvent(Common.FLURRY_CONNECT_BLUETOOTH_SUCCESS);
                            requestApps();
                            break;
                    }
                    break;
                case MESSAGE_READ:
                    break;
                case MESSAGE_DEVICE_NAME:
                    break;
                case MESSAGE_TOAST:
                    MAIN_ACTIVITY_CALLBACK.updateUICallback(MainActivity.UI_CALLBACK_DISMISS_PROGRESS_BAR, "");
                    Toast.makeText(getApplicationContext(),msg.getData().getString(TOAST), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutDown();
    }

    public static void setMainCallback(UpdateMainCallback callback) {
        MAIN_ACTIVITY_CALLBACK = callback;
    }

    public static void setTextCallback(UpdateTextCallback callback) {
        TEXT_ACTIVITY_CALLBACK =  callback;
    }

    public static void setPowerPointCallback(UpdatePowerPointCallback callback) {
        POWERPOINT_ACTIVITY_CALLBACK =  callback;
    }

    /** 
     * Client bind to local service
     */
    public class LocalBinder extends Binder {

        LocalService getService() {
            return LocalService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /** 
     * Received a packet from server (Wifi and BlueTooth) base packet type that
     * sent by server to process.
     * @parame buffer Received byte array
     * @parame size Received byte buffer size
     */
    public void receive(byte[] buffer, int size) {
        try {
            switch (buffer[1]) {
                // Text to be displayed.
                case PACK_TEXT:
                    displayDialog(buffer, size);
                    break;
                // List of PPTs received
                case PACK_LIST:
                    showList(buffer, size);
                    break;
                // Body setting packet
                case PACK_PROPERTY:
                    try {
                        Common.SEVER_VERSION = Common.getLengthAtPos(buffer, 5);
                    } catch (Exception e) {
                    }
                    replayScreenProperty();
                    sendSettingsPacket(Common.PP_SETTINGS_GRAY, Common.PP_SETTINGS_THIS_SLIDE, Common.MAIN_CONNECT_WAY);
                    break;
                case PACK_LOAD_PRELOAD:
                    preloadPackage(buffer, size);
                    replayAlivePackage();
                    break;
                case PACK_QUERY_ALIVE:
                    replayAlivePackage();
                    break;
                case PACK_SHOW_PROGRESS:
                    displayProgress(buffer, size);
                    break;
                case PACK_SLIDE:
                	displayTitleDialog(buffer, size);
                	break;
                case PACK_SLIDE_DEFAULT_IMAGE:
                	displaySimpleTitleDialog(buffer, size);
                	break;
                // Slide(s) to be displayed.
                case PACK_PRELOAD_SLIDE:
                	displayPreloadSlide(buffer, size);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void displayProgress(byte[] buffer, int size) {
        try {
            // Read text length (2 byte) Header take 5 byte
            int textLength = Common.getLengthAtPos(buffer, 5);
            String text = new String(buffer, 7, textLength, "UTF-8");
            // Currently on Loading window, update this
            if (Common.runningActivity == Common.ACTIVITY_IDLE) {
                MAIN_ACTIVITY_CALLBACK.updateUICallback(MainActivity.UI_CALLBACK_PRELOAD_SLIDES, text);
            }
        } catch (Exception e) {
            Common.logError("DisplayProgress: " + e.toString());
        }
    }

    /**
     * Handles a preload packet, sub type at byte[5].
     * TITLECANVAS_TEXT: index (2 bytes), slide count (2 bytes), then title,
     * sub title and notes, each preceded by a 2 byte length.
     * TITLECANVAS_IMAGE_UPDATE: index (2 bytes), current slide (2 bytes),
     * image length (4 bytes), image data from byte 17.
     * @parame buffer Received byte array
     * @parame size Received byte buffer size
     */
    private void preloadPackage(byte[] buffer, int size) {
        Common.log("preloadPackage");
        try {
            int type = buffer[5];
            switch (type) {
                case TITLECANVAS_TEXT: {
                    int pos = 6;
                    int index = Common.getLengthAtPos(buffer, pos);
                    if (index < 0 || index >= Common.preloadTitle.length || index >= Common.preloadSubTitle.length
                            || index >= Common.preloadNumText.length || index >= Common.preloadText.length) {
                        Common.logError("preloadPackage index");
                        break;
                    }
                    Common.preloadSlideCount = Common.getLengthAtPos(buffer, pos += 2);
                    Common.log("preloadPackage TITLECANVAS_TEXT index: " + Integer.toString(index));
                    int len = Common.getLengthAtPos(buffer, pos += 2);
                    pos += 2;
                    Common.preloadTitle[index] = new String(buffer, pos, len, "UTF-8");
                    pos += len;
                    len = Common.getLengthAtPos(buffer, pos);
                    pos += 2;
                    Common.preloadSubTitle[index] = new String(buffer, pos, len, "UTF-8");
                    pos += len;
                    len = Common.getLengthAtPos(buffer, pos);
                    pos += 2;
                    String src = new String(buffer, pos, len, "UTF-8");
                    int numsize = getSubStrings(src, mStringBuffer);
                    Common.preloadNumText[index] = numsize;
                    Common.preloadText[index] = mStringBuffer.clone();
                    String p = "Loading slide " + Integer.toString(index) + " (" + Common.preloadSlideCount + ")";
                    if (Common.runningActivity != Common.ACTIVITY_IDLE) {
                        Intent gotoMain = new Intent(mMainActivity, MainActivity.class);
                        gotoMain.putExtra(MainActivity.INTENT_BUNDLE_PROGRESS_BAR, MainActivity.INTENT_BUNDLE_PROGRESS_BAR);
                        mMainActivity.startActivityForResult(gotoMain, 0);
                    } else {
                        // Update loading screen if we are on this
                        MAIN_ACTIVITY_CALLBACK.updateUICallback(MainActivity.UI_CALLBACK_PRELOAD_SLIDES, p);
                    }
                    break;
                }
                case TITLECANVAS_IMAGE_UPDATE: {
                    int pos = 6;
                    int index = Common.getLengthAtPos(buffer, pos);
                    if (index < 0 || index >= Common.preloadBmp.length) {
                        Common.logError("preloadPackage index");
                        break;
                    }
                    pos += 2;
                    int current = Common.getLengthAtPos(buffer, pos);
                    pos += 2;
                    int len = Common.getLengthAtPosLong(buffer, pos);
                    if (len > buffer.length - 17) {
                        Common.logError("preloadPackage length");
                        break;
                    }
                    Common.preloadCurrentSlide = current;
                    Common.log("preloadPackage TITLECANVAS_IMAGE_UPDATE index: " + Integer.toString(index) + " Len: " + Integer.toString(len));
                    if (len > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap b = BitmapFactory.decodeByteArray(buffer, 17, len, options);
                        Common.preloadBmp[index] = b;
                    } else {
                        //Use default image
                        BitmapDrawable bd = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.dummy_slide);
                        Common.preloadBmp[index] = bd.getBitmap();
                    }
                    if (index < Common.preloadSlideCount) {
                        Common.log("preloadPackage next package");
                        // Request for new slide
                        replayPreloadNextPackage();
                    } else {
                        Common.log("preloadPackage done");
                        // Show Slide PPT activity
                        notifyPPActivityUI();
                    }
                }
                break;
                default:
                    Common.logError("preloadPackage");
                    break;
            }
        } catch (Exception e) {
            Common.log("preloadPackage exception: " + e.toString());
        }
    }

    /**
     * Display dialogue with text inserted, type of title canvas sended by Type of
     * packet
     * @parame buffer Received byte array
     * @parame size Received byte buffer size
     */
    private void displayTitleDialog(byte[] buffer, int size) {
        try {
            Common.log("displayTitleDialog");
            int type = buffer[5];
            switch (type) {
                case TITLECANVAS_TEXT_IMAGE_NOTIYF: {
                    Common.log("LocalService TITLECANVAS_TEXT_IMAGE_NOTIYF");
                    // Read text from startPtr position in distance of textLength characters
                    int pos = 6;
                    int len = Common.getLengthAtPos(buffer, pos);
                    pos += 2;
                    mTitle = new String(buffer, pos, len, "UTF-8");
                    pos += len;
                    len = Common.getLengthAtPos(buffer, pos);
                    pos += 2;
                    mSubTitle = new String(buffer, pos, len, "UTF-8");
                    pos += len;
                    len = Common.getLengthAtPos(buffer, pos);
                    pos += 2;
                    String src = new String(buffer, pos, len, "UTF-8");
                    int numsize = getSubStrings(src, mStringBuffer);
                    // Once updated to current view import variable
                    Common.title = mTitle;
                    Common.subTitle = mSubTitle;
                    Common.notes = mStringBuffer.clone();
                    Common.numNotes = numsize;
                    break;
                }
                case TITLECANVAS_IMAGE_UPDATE: {
                    Common.log("LocalService TITLECANVAS_IMAGE_UPDATE");
                    int pos = 6;
                    int len = Common.getLengthAtPosLong(buffer, pos);
                    Common.log("Len: " + Integer.toString(len));
                    if (len > buffer.length - 13) {
                        Common.logError("DisplayTitleDialog length");
                        break;
                    }
                    if (len > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPurgeable = true;
                        Bitmap b = BitmapFactory.decodeByteArray(buffer, 13, len, options);
                        Common.bmp = b;
                        notifyPPActivityUI();
                    }
                    break;
                }
                case TITLECANVAS_TEXT:
                case TITLECANVAS_TEXT_UPDATE:
                    Common.log("LocalService TITLECANVAS_TEXT_UPDATE");
                    break;
                default:
                    Common.logError("DisplayTitleDialog");
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void displaySimpleTitleDialog(byte[] buffer, int size) {
        Common.log("LocalService displaySimpleTitleDialog");
        try {
        	// Read text from startPtr position in distance of textLength characters
            int pos = 5;
        	int len = Common.getLengthAtPos(buffer, pos);
        	pos += 2;
            mTitle = new String(buffer, pos, len, "UTF-8");        	
        	pos += len;
        	len = Common.getLengthAtPos(buffer, pos);
        	pos += 2;
            mSubTitle = new String(buffer, pos, len, "UTF-8");        	
            pos += len;
            len = Common.getLengthAtPos(buffer, pos);
            pos += 2;
            String src = new String(buffer, pos, len, "UTF-8");
            int numsize = getSubStrings(src, mStringBuffer);
            // Once updated to current view import variable
            Common.title = mTitle;
            Common.subTitle = mSubTitle;
            Common.notes = mStringBuffer.clone();
            Common.numNotes = numsize;
            Common.bmp = null;
        } catch (Exception e) {
        }
        notifyPPActivityUI();
    }

    private void displayPreloadSlide(byte[] buffer, int size) {
    	try {
    		Common.log("LocalService displayPreloadSlide");
    		int pos = 5;
            Common.preloadCurrentSlide = Common.getLengthAtPos(buffer, pos);
            pos += 2;
            Common.preloadAnimationDirection = Common.getLengthAtPos(buffer, pos);
    		notifyPPActivityUI();
    	} catch (Exception e) {
    	}    	
    }
    
    /** 
     * Update text dialog
     * @parame buffer Received byte array
     * @parame size Received byte buffer size
     */
    private void displayDialog(byte[] buffer, int size) {
        try {
            Common.log("LocalService displayDialog");
            // Read text from startPtr position in distance of textLength characters
            int textLength = Common.getLengthAtPosLong(buffer, 2);
            String src = new String(buffer, 5, textLength, "UTF-8");
            int numsize = getSubStrings(src, mStringBuffer);
            //Update to Common buffer
            Common.texts = mStringBuffer.clone();
            Common.numTexts = numsize;
            // If currentlt not on text activity, start the text activity
            if (Common.runningActivity != Common.ACTIVITY_TEXT) {
                Intent gotoText = new Intent(mMainActivity, TextActivity.class);
                mMainActivity.startActivityForResult(gotoText, 0);
            } else if (Common.runningActivity == Common.ACTIVITY_TEXT) {
                // Already on text activity, refresh it
                TEXT_ACTIVITY_CALLBACK.updateUICallback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Goto power point slider activity, or update it if already on
     * PowerPoint Slider.
     */
    private void notifyPPActivityUI() {
        if (!mLogFurryFirstPPSlide) {
            mLogFurryFirstPPSlide = true;
            // Report event
            Log.d(Common.TAG, "PRESENTATION_OPEN_SUCCESS");
            if (Common.SEVER_VERSION < 700) {
            	FlurryAgent.logEvent(Common.FLURRY_OPEN_PRESENTATION);
            } else {
            	FlurryAgent.logEvent(Common.FLURRY_OPEN_PRESENTATION_MAC);
            }
        }        
        if (Common.runningActivity == Common.ACTIVITY_SLIDES) {
        	return;
        }
        if (Common.runningActivity != Common.ACTIVITY_IMAGE) {
            // Start PowerPoint slider
            Intent gotoPPSlider = new Intent(mMainActivity, PowerPoint3DActivity.class);
            mMainActivity.startActivityForResult(gotoPPSlider, 0);
        } else {
        	POWERPOINT_ACTIVITY_CALLBACK.updateUICallback(Common.UPDATE_TYPE_UI);
        }
    }

    /* 
     * Answer the server's ALIVE packet so the connection is kept.
     */
    private void replayAlivePackage() {
        byte[] buffer = {0, PACK_ALIVE_ACK, 0, 0};
        write(buffer);
    }

    /* 
     * After a preloaded slide is received, request the next one.
     */    
    private void replayPreloadNextPackage() {
        byte[] buffer = {0, PACK_PRELOAD_ACK, 0, 0};
        write(buffer);
    }

    /** 
     * Process list of all PPT sent by the server.
     * @parame buffer Received byte array
     * @parame size Received byte buffer size
     */
    private void showList(byte[] buffer, int size) {
        try {
            Common.log("LocalService showList");
            int count = 0;
            int folderNameLen;
            int totalLen = Common.getLengthAtPosLong(buffer, 2);
            int ptr = 5;
            while (ptr < 5 + totalLen && count < Common.slides.length) {
                // Get Folder name length
                folderNameLen = Common.getLengthAtPos(buffer, ptr);
                // Extract file name
                String name = null;
                ptr += 2;
                name = new String(buffer, ptr, folderNameLen, "UTF-8");
                ptr += folderNameLen;
                Common.slides[count] = name;
                count++;
                Common.log("LocalService showList: " + name);
            }
            Common.numSlides = count;
            // Update PPT List for 3D activity
            POWERPOINT_ACTIVITY_CALLBACK.updateUICallback(Common.UPDATE_TYPE_LIST);
        } catch (Exception e) {
        }
    }

    public void requestApps() {
        byte[] buffer = {0, PACK_QUERYFORAPP, 0, 0};
        write(buffer);
    }

    /* 
     * Type of packet: PACK_SCREENPROPERTY byte[1], packet size 2 bytes: byte[2, 3],
     * tablet flag 2 bytes at 4, scroll 2 bytes at 6, screen width 2 bytes at 8,
     * screen height 2 bytes at 10, two setting flags at 12 and 13, version 2 bytes at 14.
     */
    public void replayScreenProperty() {
        byte[] buffer = new byte[16];
        buffer[0] = 0;
        buffer[1] = PACK_SCREENPROPERTY;
        // 2 bytes
        Common.setLengthAtPos(buffer, 2, 12);
        // Tablet
        if (Common.sTablet) {
            Common.setLengthAtPos(buffer, 4, 1);
        } else {
            Common.setLengthAtPos(buffer, 4, 0);
        }
        // Scroll Not Support
        Common.setLengthAtPos(buffer, 6, 0);
        // Send sreen width properties to sever for view files
        Common.setLengthAtPos(buffer, 8, MainActivity.screenWidth);
        Common.setLengthAtPos(buffer, 10, MainActivity.screenHeight);
        if (Common.PP_SETTINGS_GRAY) {
            buffer[12] = 1;
        } else {
            buffer[12] = 0;
        }
        if (Common.PP_SETTINGS_THIS_SLIDE) {
            buffer[13] = 1;
        } else {
            buffer[13] = 0;
        }
        // Client version
        Common.setLengthAtPos(buffer, 14, Common.PHONE_CLIENT_VERSION);
        write(buffer);
    }

    /** Split a string at each \r and put the segments into the given array.
     * An empty segment is stored as a single space.
     * @parame src Whole text
     * @parame arrStrings Array that receives the segments
     * @return number of segments stored
     */
    private int getSubStrings(String src, String[] arrStrings) {
        int count = 0;
        try {
            while (src.length() > 0) {
                int enter = src.indexOf("\r");
                // Handle the case of empty line
                if (enter == 0) {
                    arrStrings[count] = " ";
                    count++;
                    // Increase 1 to skip the \r sign
                    src = src.substring(1 + enter);
                } else if (enter == -1) {
                    // There is only one sentence
                    arrStrings[count] = src;
                    count++;
                    break;
                } else {
                    arrStrings[count] = src.substring(0, enter);
                    count++;
                    // Increase one to skip the \r sign
                    src = src.substring(1 + enter);
                }
                if (count >= Common.PP_MAX_SIZE - 2) {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    public void connectWifi(MainActivity ac, String name, String nullStr) {
        // Every time create a new connection we set mLogFurryFirstPPSlide = false
        mLogFurryFirstPPSlide = false;
        isWiFiConnected = true;
        if (mWifi == null) {
            mWifi = new Wifi(WifiHandler);
            mWifi.setLogic(this);
        }
        mMainActivity = ac;
        mWifi.connect(name, nullStr);
    }

    public void connectBluetooth(MainActivity ac, BluetoothDevice device) {
        // Every time create a new connectio we set mLogFurryFirstPPSlide = false
        mLogFurryFirstPPSlide = false;
        isWiFiConnected = false;
        mMainActivity = ac;
        if (mBluetooth == null) {
            mBluetooth = new Bluetooth(mMainActivity, BluetoothHandler, this);
        }
        mBluetooth.connect(device);
    }

    public void disconnect() {
        // Send the disconnect packet on its own thread
        Writer td = new Writer(new byte[] {0, PACK_DISCONNECT, 0, 0});
        td.start();
        // Wait for thread complete
        try {
            td.join(2000);
        } catch (Exception e) {
        }
        try {
        	if (isWiFiConnected && mWifi != null) {
                mWifi.disconnect();
            } else if (mBluetooth != null) {
                mBluetooth.disconnect();
            }
        } catch (Exception e) {

        }
    }

    public void sendKeyPress(byte KeyCode) {
        byte[] buffer = {0, PACK_KEYPRESS, 0, 1, KeyCode};
        write(buffer);
    }

    /** Send finger swipe packet.
     * @param inPutX X position when touch target
     * @param inPutY Y position when touch target
     * @param lenX Distance moved on X, sign sent separately
     * @param lenY Distance moved on Y, sign sent separately
     * @param direction Swipe direction
     */
    public void sendFingerSwipe(int inPutX, int inPutY, int lenX, int lenY, byte direction) {
        byte[] buffer = new byte[15];
        buffer[0] = 0;
        buffer[1] = PACK_SWIPE;
        int pos = 2;
        // Intent size
        Common.setLengthAtPos(buffer, pos, 11);
        pos += 2;
        // Swipe Direction
        buffer[pos++] = direction;
        // Place we touch in the screen
        Common.setLengthAtPos(buffer, pos, inPutX);
        pos += 2;
        Common.setLengthAtPos(buffer, pos, inPutY);
        pos += 2;
        // Distance move +/- and length
        if (lenX >= 0) {
            buffer[pos++] = 1;
        } else {
            buffer[pos++] = 0;
        }
        Common.setLengthAtPos(buffer, pos, Math.abs(lenX));
        pos += 2;
        if (lenY >= 0) {
            buffer[pos++] = 1;
        } else {
            buffer[pos++] = 0;
        }

        Common.setLengthAtPos(buffer, pos, Math.abs(lenY));
        write(buffer);
    }

    /* 
     * format of packet: type byte[1], size 2 bytes byte[2, 3], flag 1 byte byte[4]
     */
    public void sendDoubleTap(boolean isNewDevice) {
        byte[] buffer = new byte[5];
        buffer[0] = 0;
        buffer[1] = PACK_DOUBLE_TAP;
        int pos = 2;
        // Intent size
        buffer[pos] = 0;
        buffer[pos + 1] = 1;
        pos += 2;
        if (isNewDevice) {
            buffer[pos] = 1;
        } else {
            buffer[pos] = 0;
        }
        write(buffer);
    }

    public void sendSettingsPacket(boolean newSettings, boolean mShowTipsOnce, int mainConnectWay) {        
        byte[] buffer = new byte[7];
        buffer[0] = 0;
        buffer[1] = PACK_SETTINGS;
        int pos = 2;
        // Content length
        buffer[pos] = 0;
        buffer[pos + 1] = 3;
        pos += 2;
        if (newSettings) {
            buffer[pos++] = 1;
        } else {
            buffer[pos++] = 0;
        }

        if (mShowTipsOnce) {
            buffer[pos++] = 1;
        } else {
            buffer[pos++] = 0;
        }

        buffer[pos++] = (byte) mainConnectWay;
        write(buffer);
    }

    /* Use thread to handle writing operations */
    private class Writer extends Thread {
        private byte[] buffer;

        public Writer(byte[] in) {
            buffer = in;
        }

        @Override
        public void run() {
            try {
                if (isWiFiConnected) {
                    mWifi.write(buffer);
                } else {
                    mBluetooth.write(buffer);
                }
            } catch (Exception e) {
            }
        }
    }

    private void write(byte[] buffer) {
        Writer td = new Writer(buffer);
        td.start();
    }

    private void shutDown() {
        // Give our Activity reference back to our instance for garbage collection
        mMainActivity = null;
        mWifi=null;
        mBluetooth=null;
    }
}
