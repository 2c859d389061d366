/*
 * Holds app-wide shared state as public static fields that other classes read and write directly.
 * These are preference keys, analytics event names, protocol byte codes, activity and mode IDs,
 * settings with defaults, and per-slide preload arrays. It also has small helpers: big-endian
 * length read and write in byte buffers, little-endian int-to-bytes, dp-to-pixel conversion, debug
 * logging gated by D, error collection reported to Flurry, tablet detection and a first-install
 * check. The class is abstract and all its members are static, so it serves only as a namespace.
 */
package com.quavano.android.presenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Common {
    /**
     * Compile-time switch; while false, log() drops every message.
     */
    public static final boolean D = false;

	
	// --- Preference keys
	public static final String DB_KEY_IP = "IP";
	public static final String DB_KEY_PORT = "PORT";
	public static final String DB_KEY_PORT_CECK = "PORTCHECK";
	public static final String DB_KEY_SERVER_INSTALLED = "SERVERINSTALLED";
	public static final String DB_KEY_MAIN_CONNECT = "MAINCONNECT";
	public static final String DB_KEY_AUDIO_RECORDING = "PPTAUDIORECORDING";
	
	
	public static final String DB_KEY_PP_ORIENTATION = "PPTORIENTATION";
	public static final String DB_KEY_PP_NOTE_TEXT_SIZE = "PPTNOTETEXTSIZE";
	public static final String DB_KEY_PP_THIS_SLIDE = "PPTHISSLIDE";
	public static final String DB_VOLUME_ONLY_NEXT_SLIDE = "PPTVOLUMEONLYNEXTSLIDE";
	public static final String DB_KEY_PP_COLOR = "PPTCOLORS";
	public static final String DB_KEY_PP_GALLERY_SCALE_FACTOR = "PPTGALLERYSCALEFACTOR";
	public static final String DB_CLOSE_BT_ON_EXIT = "CLOSEBTONEXIT";
	public static final String DB_SUCCESSFULL_PRESENTATION = "SUCCESSFULLPRESENTATION";
	public static final String DB_KEY_REGISTERED = "REGISTERED";
	
	
	public static final String PREFS_NAME = "PPTRemote";
	
	/**
	 * Event names for Flurry; logError here uses FLURRY_LOG_ERROR as the error ID.
	 */
	public static final String FLURRY_CONNECT_WIFI = "WIFI_CONNECT";
	public static final String FLURRY_CONNECT_WIFI_BUTTON = "WIFI_CONNECT_BUTTON";
	public static final String FLURRY_CONNECT_WIFI_BARCODE_BUTTON = "WIFI_CONNECT_BARCODE_BUTTON";
	public static final String FLURRY_CONNECT_WIFI_MANUALLY = "WIFI_CONNECT_MANUALLY";
	public static final String FLURRY_CONNECT_WIFI_FAIL_TIMER = "WIFI_CONNECT_FAIL_TIMER";
	public static final String FLURRY_CONNECT_WIFI_NO_SERVER = "WIFI_CONNECT_NO_SERVER";
	public static final String FLURRY_CONNECT_WIFI_NO_WIFI = "WIFI_CONNECT_NO_WIFI";
	public static final String FLURRY_CONNECT_WIFI_DATA = "WIFI_CONNECT_DATA";
	
	public static final String FLURRY_CONNECT_BLUETOOTH = "BLUETOOTH_CONNECT";
	public static final String FLURRY_CONNECT_BLUETOOTH_DATA = "BLUETOOTH_DATA";
	public static final String FLURRY_CONNECT_BLUETOOTH_FAIL = "BLUETOOTH_CONNECT_FAIL";
	public static final String FLURRY_CONNECT_BLUETOOTH_SUCCESS = "BLUETOOTH_CONNECT_SUCCESS";
	public static final String FLURRY_CONNECT_BLUETOOTH_LOST = "BLUETOOTH_CONNECT_LOST";
	
	public static final String FLURRY_OPEN_PRESENTATION = "PRESENTATION_OPEN_SUCCESS";
	public static final String FLURRY_OPEN_PRESENTATION_MAC = "PRESENTATION_OPEN_SUCCESS_MAC";
	public static final String FLURRY_LOG_ERROR = "LOG_ERROR";
	
	// --- TRIAL SETTINGS
	public static int TRIAL_NUM_SLIDES = 10;
	public static int trialCount = 1;
	
    //tag for debug prints
    public static final String TAG = "PPTRemote";
    
    public static boolean fullVersion = false;
    public static int SEVER_VERSION = 0;
    public static final int PHONE_CLIENT_VERSION = 502;
    public static final String PHONE_CLIENT_VERSION_NAME = "v5.2";
    
    /**
     * MODE_NOTES is a compile-time constant, so using it before its declaration still gives 1.
     */
    public static int notesOrImageMode = Common.MODE_NOTES;
    
    public static final int MODE_IMAGE = 0;
    public static final int MODE_NOTES = 1;
    
    /**
     * Volatile, so a write from one thread is seen by others without locking.
     */
    public static volatile boolean closing = false;
    
    public static boolean firstLaunch = true;
    
    /**
     * Sizes the arrays below once, at class load; changing it later does not resize them.
     */
    public static int PP_MAX_SIZE = 500;
    public static String[] slides = new String[PP_MAX_SIZE];
    public static Bitmap bmp;
    public static Bitmap[] preloadBmp = new Bitmap[PP_MAX_SIZE];
    public static String[] preloadTitle = new String[PP_MAX_SIZE];
    public static String[] preloadSubTitle = new String[PP_MAX_SIZE];
    /**
     * Allocates 500 by 500 slots, 250,000 references, when the class loads.
     */
    public static String[][] preloadText = new String[PP_MAX_SIZE][PP_MAX_SIZE];
    public static int[] preloadNumText = new int[PP_MAX_SIZE];
    public static int preloadAnimationDirection;
    public static int PRELOAD_ANIMATION_NO = 0;
    public static int PRELOAD_ANIMATION_RIGHT = 1;
    public static int PRELOAD_ANIMATION_LEFT = 2;
    
    public static int preloadSlideCount;
    public static int preloadCurrentSlide;
    
    public static int MAIN_CONNECT_PRELOAD = 1;
    public static int MAIN_CONNECT_SLIDE = 2;
    public static int MAIN_CONNECT_SLIDE_IMAGE = 3;
    
    /**
     * Defaults to MAIN_CONNECT_SLIDE, one of the three values above.
     */
    public static int MAIN_CONNECT_WAY = MAIN_CONNECT_SLIDE;
    
    // --- Notes activity strings
    public static final String ID_NOTES_ROW = "ID_NOTES_ROW";
    public static final String ID_NOTES_TEXT = "ID_NOTES_TEXT";
    
    public static String subTitle;
    public static String title;
    
    public static int numSlides;
    public static int numNotes;
    public static int numTexts;
    public static String[] notes;
    public static String[] texts;
    
    public static String recordingFileName;
    
    
    public static final int INTENT_ABOUT = 0;
    public static final int INTENT_CONNECT_HELP = 1;
    public static final int INTENT_PP_HELP = 2;
    
    // --- PPT bytes
    public static byte NUM0 = 0x00;
    public static byte NUM1 = 0x01;
    public static byte NUM2 = 0x02;
    public static byte NUM3 = 0x03;
    public static byte NUM4 = 0x04;
    public static byte NUM5 = 0x05;
    public static byte NUM6 = 0x06;
    public static byte NUM7 = 0x07;
    public static byte NUM8 = 0x08;
    public static byte NUM9 = 0x09;
    public static byte NUM_LEFT = 0x0A;
    public static byte NUM_RIGHT = 0x0B;
    public static byte NUM_UP = 0x0C;
    public static byte NUM_DOWN = 0x0D;
    
    /**
     * 0x0E is not assigned; NUM_FIRE follows at 0x0F.
     */
    public static byte NUM_FIRE = 0x0F;
    public static byte KEY_STAR = 0x10;
    
    public static byte GET_SLIDES = 0x11;
    public static byte GO_TO_SLIDE = 0x12;
    
    /**
     * Seconds, as BottomComponent formats them with toTime; dragging keeps playerPos between 0 and
     * playerDuration, which defaults to one hour.
     */
    public static int playerDuration = 3600;
    public static int playerPos = 0;
    
    public static int UPDATE_TYPE_UI = 0;
    public static int UPDATE_TYPE_LIST = 1;
    
    public static int runningActivity;
    
    public static final int ACTIVITY_IDLE = 2;
    public static final int ACTIVITY_IMAGE = 0;
    public static final int ACTIVITY_NOTES = 1;
    public static final int ACTIVITY_TEXT = 3;
    public static final int ACTIVITY_SLIDES = 4;
    public static final int ACTIVITY_ABOUT = 5;
    public static final int ACTIVITY_DEVICE_LIST = 6;
    public static final int ACTIVITY_DURATION = 7;
    public static final int ACTIVITY_SETTINGS = 8;
    public static final int ACTIVITY_SETTINGS_PP = 9;
    public static final int ACTIVITY_FIND_SERVER = 10;
    
    public static String WIFI_DEFAULT_PORT = "53459";
    public static int WIFI_SCAN_WORKERS = 512;
    public static String DEFAULT_DURATION = "60";
    public static int MAX_READ_SIZE = 4096;
    
    public static boolean sTablet = false;
    
    // --- Used filters 
    public static String INTENT_UPDATE_SLIDE = "com.quavano.android.presenter.ACTIVITY_UPDATE_SLIDES";
    public static String INTENT_KEY_SLIDE_LIST = "com.quavano.android.presenter.INTENT_KEY_SLIDE_LIST";
    public static String INTENT_GO_TO_SLIDE = "INTENT_GO_TO_SLIDE";
    
    // --- SETTINGS
    public static boolean PP_SETTINGS_GRAY = false;
    public static boolean PP_SETTINGS_THIS_SLIDE = true;
    public static boolean PP_SETTINGS_PORTRAIT = true;
    public static String PP_SETTINGS_NOTE_TEXT_SIZE = "20";
    public static int PP_SETTINGS_GALLERY_SCALE_FACTOR = 30;
    public static int PP_SETTINGS_GALLERY_PIXEL_HEIGHT = 0;
    public static boolean PP_SUCCESFULL_PRESENTATION = false;
    public static boolean PP_SETTINGS_AUDIO_RECORDING_LIMIT = true;
    public static boolean PP_VOLUME_ONLY_CHANGE_SLIDE = false;
    
    public static boolean SETTINGS_CLOSE_BT_ON_EXIT = false;
    
    public static String sErrors = "";
    
    
    
    
    /**
     * Masks the screen size bits, so both large and xlarge layouts count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    
    /**
     * Reads a 2-byte big-endian unsigned value, e.g. 0x01, 0x2C gives 300. Any exception is
     * swallowed, so a short or null array gives 0, or only the high byte's part if just the second
     * index fails.
     */
    public static int getLengthAtPos(byte[] arr, int pos) {
        int l = 0;
        
        try {
        l += Common.unsignedByteToInt(arr[pos])<<8;
        l += Common.unsignedByteToInt(arr[pos+1])<<0;
        } catch(Exception e) {}
        
        return l;
    }
    
    /**
     * Reads 3 bytes big-endian, e.g. 0x01, 0x00, 0x00 gives 65536; nothing is caught, so an index
     * out of range throws.
     */
    public static int getLengthAtPosLong(byte[] arr, int pos) {
        int l = 0;
        
        l += Common.unsignedByteToInt(arr[pos])<<16;
        l += Common.unsignedByteToInt(arr[pos+1])<<8;
        l += Common.unsignedByteToInt(arr[pos+2])<<0;
        
        return l;
    }
    
    /**
     * Inverse of getLengthAtPos, keeping only the low 16 bits: 70000 (0x11170) is written as 0x11,
     * 0x70 and reads back as 4464.
     */
    public static void setLengthAtPos(byte[] arr, int pos, int l) {
        arr[pos] = (byte) ((l>>8) & 0xFF);
        arr[pos+1] = (byte) (l & 0xFF);
    }
    
    /**
     * Little-endian, lowest byte first, unlike the length helpers: 258 gives {0x02, 0x01, 0x00,
     * 0x00}.
     */
    public static byte[] toByteArray(int value) {
        return new byte[] {
                (byte)(value >> 0),
                (byte)(value >> 8),
                (byte)(value >> 16),
                (byte)(value >> 24)
        };
    }
    
    // --------------------------------------------------
    // Convert DP to Pixel 

    public static float convertDPtoPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is pixels per dp, e.g. 60 dp at 240 dpi is 90 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    } 
    
    
    public static void log(String text) {
        if(D) {
            Log.d(TAG, text);
        }
    }
    
    public static void logError(String message) {
        // Each message is appended as its own CRLF-terminated line and also sent to Flurry.
        Common.sErrors += "ERROR - " + message + "\r\n";
        FlurryAgent.onError(FLURRY_LOG_ERROR, message, "1");
    }
    
    public static int unsignedByteToInt(byte value) {
        // Masks off sign extension so (byte) 0xFF becomes 255 rather than -1.
        return value & 0xff;
    }
    
    //------------------------------------------------------
    // Check if the app has not been updated since it was installed
    public static boolean isFirstTimeInstall(Context context) {
        
        // Stays true if package info cannot be read.
        boolean firstTime = true;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Uses Log.d directly, so these lines print even when D is false.
            Log.d(TAG, "Installed: " + formatter.format(new Date(packageInfo.firstInstallTime)));
            Log.d(TAG, "Updated: " + formatter.format(new Date(packageInfo.lastUpdateTime)));
            // Equal install and update times mean the app has not been updated since it was
            // installed.
            if(packageInfo.firstInstallTime != packageInfo.lastUpdateTime) {
                firstTime = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't get package info");
        }
        
        return firstTime;
    }
	
	
}
