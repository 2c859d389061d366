/*
 * Runs the app's start screen, where the user connects to a presentation server over Wi-Fi or
 * Bluetooth, and the bound LocalService does the actual connecting. The user can reach a server by
 * scanning a barcode, by a network search, or by typing an IP and port, or can pick a Bluetooth
 * device. Each connect path goes through startActivityForResult to a scanner, server-finder or
 * device-list screen. onActivityResult then passes the chosen address to the service behind an
 * indeterminate progress dialog. The service reports back through a static callback that either
 * dismisses that dialog or posts preload progress text through mHandler. Settings are kept in
 * SharedPreferences and mirrored into static Common fields: init loads them at creation and the
 * settings dialogs read and write them.
 */
package com.quavano.android.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.quavano.android.findserver.FindServerActivity;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Implements AnimationListener so that each intro slide-in animation reports back to
 * onAnimationEnd, which starts the next panel in the chain.
 */
public class MainActivity extends AppCompatActivity implements Animation.AnimationListener {
	
	
	/**
	 * Static handle to the live activity, set in onStart and cleared in shutDown, so it is null
	 * after destruction until the next start.
	 */
	public static MainActivity sAppContext = null;
	
	private static final String APP_TITLE = "PPT Remote";
	private static final String APP_PNAME = "com.quavano.android.presenter";
	/**
	 * Used by app_launched: with zero days and two launches, the rating dialog appears on every
	 * second counted call once a successful presentation is recorded.
	 */
	private static final int DAYS_UNTIL_PROMPT = 0;
	private static final int LAUNCHES_UNTIL_PROMPT = 2;
	
	private static final int MENU_SETTINGS = 0;
	private static final int MENU_HELP = 1;
	private static final int MENU_AUDIO_RECORDING = 2;
	private static final int MENU_RESTART_BT = 3;
	
	/**
	 * Keys for showDialog, removeDialog and onCreateDialog; the activity caches a built dialog per
	 * id, which is why several callers remove an id before showing it to force a rebuild.
	 */
	private static final int DIALOG_PROGRESS_BAR = 0;
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	private static final int DIALOG_FIND_SERVER = 2;
	private static final int DIALOG_NO_WIFI = 3;
	private static final int DIALOG_AUDIO_RECORDING = 4;
	private static final int DIALOG_WIFI_SETTING = 5;
	private static final int DIALOG_HELP = 6;
	private static final int DIALOG_SETTINGS = 7;
	private static final int DIALOG_TRIAL = 9;
	private static final int DIALOG_RATE_APP = 10;
	
	/**
	 * Request codes passed to startActivityForResult and dispatched by onActivityResult.
	 */
	private static final int INTENT_CONNECT_DEVICE = 1;
    private static final int INTENT_ENABLE_BT = 2;
    private static final int INTENT_FIND_SERVER = 3;
    private static final int INTENT_SCAN_BARCODE = 4;
	
    /**
     * Message codes handled by mHandler.handleMessage.
     */
    public static final int MSG_CONNECT_WIFI = 0;
    public static final int MSG_PRELOAD_UI_UPDATE = 5;
    
    /**
     * Action codes that LocalService passes into the UpdateMainCallback installed in onCreate.
     */
    public static final int UI_CALLBACK_DISMISS_PROGRESS_BAR = 0;
    public static final int UI_CALLBACK_PRELOAD_SLIDES = 1;
    
    /**
     * Filled by init from the default display size on each onCreate.
     */
    public static int screenHeight;
	public static int screenWidth;
    
	private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The progress dialog last built by onCreateDialog; pause and stop dismiss it and set it to
     * null, which tells MSG_PRELOAD_UI_UPDATE to show a new one.
     */
    private ProgressDialog mDialog = null;
    
    /**
     * Bound only when the Wi-Fi settings dialog is built (populateWifiSettings), then read by
     * MSG_CONNECT_WIFI and persistWifiSettings, so those readers rely on that dialog having been
     * created first.
     */
    private EditText mIPAdress;
    private EditText mPort;
    /**
     * Bound by populateSettings when the settings dialog is built, and read back by
     * persistSettings when the user presses OK.
     */
    private RadioButton mNotes;
    private RadioButton mNotesImages;
    private RadioButton mPreload;
    private CheckBox mAudioRecording;
    private CheckBox mGrayColors;
    private CheckBox mExitBTOnClose;
    private Button mConnectBluetoothButton;
    
    /**
     * Result of bindService; shutDown unbinds only when this is true and then clears it, so
     * unbinding happens at most once.
     */
    private boolean mIsBound;
    /**
     * Null until onServiceConnected runs and again after a disconnect or shutDown; every connect
     * path checks it and shows internalErrorToast when it is missing.
     */
    private LocalService mLocalService;
    private ServiceConnection mServiceConnection;
    /**
     * Set to this in onStart and handed to the service's connect calls.
     */
    private MainActivity mMainActivity;
    
    /**
     * Intent extra key; when the launching intent carries it, onCreate shows the progress dialog
     * right away.
     */
    public static String INTENT_BUNDLE_PROGRESS_BAR = "INTENT_BUNDLE_PROGRESS_BAR";
    
    /**
     * When true, the manual Wi-Fi button connects at once with an empty IP and port, and
     * MSG_CONNECT_WIFI skips its empty-field check.
     */
    private Boolean mEmulator = false;
    
    private MediaPlayer mPlayer = null;
    
    @Override
	public void onStart() {
        super.onStart();
        
        // The analytics session opened here is closed in onStop, so each visible period counts as
        // one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        Common.log("+++ MAIN ON START +++");
       
        // Set to idle both here and in onResume, so the marker is reset whenever this screen comes
        // back to the foreground.
        Common.runningActivity = Common.ACTIVITY_IDLE;
        
        mMainActivity = this;
        
        sAppContext = this;
    }
    
    @Override
	public void onStop() {
        super.onStop();
        
        FlurryAgent.onEndSession(this);
        
        Common.log("+++ MAIN ON STOP +++");
        
        // Removing the managed dialog as well as dismissing it keeps the activity from restoring a
        // stale progress dialog. Nulling mDialog lets the next preload update build a fresh one.
        // Any failure while dismissing is ignored.
        try {
	        if (mDialog != null) {
	        	removeDialog(DIALOG_PROGRESS_BAR);
	        	mDialog.dismiss();
	        	mDialog = null;
	        }
        } catch (Exception e) {}
    }
    
    @Override
    public void onPause() {
        super.onPause();

        Common.log("+++ MAIN ON PAUSE +++");
        
        // Same teardown as onStop, so the progress dialog is gone as soon as the screen loses
        // focus.
        try {
	        if (mDialog != null) {
	        	removeDialog(DIALOG_PROGRESS_BAR);
	        	mDialog.dismiss();
	        	mDialog = null;
	        }
        } catch (Exception e) {}
    }
    
    @Override
    public void onResume() {
        super.onResume();

        Common.log("+++ MAIN ON RESUME +++");
        
        Common.runningActivity = Common.ACTIVITY_IDLE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Common.log("+++ MAIN ON DESTROY +++");
        
        // Makes the next onCreate play the sliding intro again; onAnimationEnd clears the flag
        // once the last panel has slid in.
        Common.firstLaunch = true;
        
        // Bluetooth is turned off only if the user enabled that option in settings; any error from
        // the adapter is ignored.
        if (Common.SETTINGS_CLOSE_BT_ON_EXIT) {
	        try {
		        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
		        	mBluetoothAdapter.disable();
		        }
	        } catch (Exception e) {}
        }
        
        // Clears the shared slide data and unbinds from the service.
        shutDown();
    }
    
    //Activity entry point
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Common.log("+++ MAIN ON CREATE +++");
        
        setContentView(R.layout.main);
        
        // ------------------------------------------
        // Determine screen size
        // ------------------------------------------
        
        Common.sTablet = Common.isTablet(this);
        // Tablets are locked to landscape. On phones, a screen height of exactly 480 pixels swaps
        // mainImg1 for mainImg2. A smaller height hides both images and re-pads the trial text. A
        // taller screen, for example 800 pixels, keeps the layout unchanged.
        if (Common.sTablet) {
        	//Landscape
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	
        } else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenHeightPixels = dm.heightPixels;
			if (screenHeightPixels <= 480) {
				if (screenHeightPixels == 480) {
					ImageView imageView = (ImageView) findViewById(R.id.mainImg1);
		        	ImageView imageView2 = (ImageView) findViewById(R.id.mainImg2);
		        	imageView.setVisibility(View.GONE);
		        	imageView2.setVisibility(View.VISIBLE);
				} else {
					ImageView imageView = (ImageView) findViewById(R.id.mainImg1);
		        	ImageView imageView2 = (ImageView) findViewById(R.id.mainImg2);
		        	imageView.setVisibility(View.GONE);
		        	imageView2.setVisibility(View.GONE);
		        	
		        	TextView textView = (TextView) findViewById(R.id.mainTrialMode);
		        	textView.setPadding(20, 15, 20, 0);
				}
			}
		}
        
        // Must run before the code below, because it loads the Common settings, including the flag
        // read when deciding on the rating prompt.
        init();
        
        //----------------------------------------------------------
        // Force the overflow menu even on devices with a menu key
        //----------------------------------------------------------
        
        try { 
        	// Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey field to
        	// false, so the overflow menu button appears even on devices with a hardware menu key.
        	// If the field is absent, getDeclaredField throws and the catch leaves the default
        	// behaviour in place.
        	ViewConfiguration config = ViewConfiguration.get(this); 
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey"); 
            if(menuKeyField != null) {
            	menuKeyField.setAccessible(true); 
                menuKeyField.setBoolean(config, false); 
            }
        } catch(Exception ex) {}
        
        
        // -----------------------------
        // Build file name for recording
        // -----------------------------
        
        Common.recordingFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The recording path is the external storage root plus a fixed file name; the audio dialog
        // checks that this file exists before offering playback.
        Common.recordingFileName += "/pptremote.3gp";
       
        
        // --------------------------------------
        // Hide trial message if it's the full app
        // --------------------------------------
        
        if (Common.fullVersion) {
        	// The full version hides the trial-mode banner.
        	TextView textView = (TextView) findViewById(R.id.mainTrialMode);
        	textView.setVisibility(View.GONE);
        }
        
        
        // --------------------------------------------------------
        // Set listeners for connect to server and manual wifi menu
        // --------------------------------------------------------
        
        Button button = (Button) findViewById(R.id.ButtonWiFi);
        // The barcode button opens ScanActivity; the scanned text comes back under
        // INTENT_SCAN_BARCODE and is used as the server IP.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
            		FlurryAgent.logEvent(Common.FLURRY_CONNECT_WIFI_BARCODE_BUTTON);
            		
        			Intent i = new Intent(v.getContext(), ScanActivity.class);
					startActivityForResult(i, INTENT_SCAN_BARCODE);
		        } catch(Exception e) {}
            }
        });
        
        button = (Button) findViewById(R.id.ButtonWiFiManual);
        // Outside emulator mode this first requires Wi-Fi to be enabled with a nonzero local IP,
        // otherwise it shows DIALOG_NO_WIFI. Only then does it open FindServerActivity, whose
        // result arrives under INTENT_FIND_SERVER.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
	            	if (mEmulator) {
	            		if (mLocalService != null) {
	            			mLocalService.connectWifi(mMainActivity, "", "");
	                		showDialog(DIALOG_PROGRESS_BAR);
	            		} else {
	            			internalErrorToast();
	            		}
	            		
	            	} else {
			        	boolean result = hasLocalWifiAddress(v.getContext());
			        	if (result == false) {
			        		showDialog(DIALOG_NO_WIFI);
	            			return ;
			        	}
            		
	            		FlurryAgent.logEvent(Common.FLURRY_CONNECT_WIFI_BUTTON);
	            		
	            		Intent i = new Intent(v.getContext(), FindServerActivity.class);
						startActivityForResult(i, INTENT_FIND_SERVER);
	            	}
		        } catch(Exception e) {}
            }
        });
        
        
        // ------------------------------
        // If first time launch show WiFi
        // ------------------------------
        
        if (Common.firstLaunch) {
        	// On a first launch only the Wi-Fi panel is animated here, with this activity as
        	// listener, so onAnimationEnd slides in the remaining panels one by one. Otherwise the
        	// Bluetooth panel is simply made visible with no animation.
        	MyViewFlipper viewFlipper = (MyViewFlipper) findViewById(R.id.ViewFlipperWiFi);
        	Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_delta1);
        	slideIn.setAnimationListener(this);
        	viewFlipper.setAnimation(slideIn);
        	viewFlipper.showNext();
        	
        } else {
			MyViewFlipper myViewFlipper = (MyViewFlipper) findViewById(R.id.ViewFlipperBluetooth);
			
			myViewFlipper.setVisibility(View.VISIBLE);
        }
        
        
        // ----------------------------------------------
        // Configure Bluetooth button
        // ----------------------------------------------
        
        mConnectBluetoothButton = (Button) findViewById(R.id.ButtonConnectBluetooth);
        // Fetches the default adapter on each click, and does nothing when the device has none. A
        // disabled adapter triggers the system enable request, which continues in the
        // INTENT_ENABLE_BT result. An enabled adapter goes straight to the device list.
        mConnectBluetoothButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        		if (mBluetoothAdapter != null) {
        			
        			if (!mBluetoothAdapter.isEnabled()) {
        		        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		        startActivityForResult(enableBtIntent, INTENT_ENABLE_BT);
        			} else {
        				showWiFiWarning();
        				Intent i = new Intent(v.getContext(), DeviceListActivity.class);
						startActivityForResult(i, INTENT_CONNECT_DEVICE);
        			}
        		}
            }
        });
        
        
        // ---------------------------------
        // Configure "Get Pro" button details
        // ---------------------------------
        
        button = (Button) findViewById(R.id.ButtonGetPro);
        // Opens the store listing of the full-version package through the market scheme.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vv) {
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
        				Uri.parse("market://details?id=com.quavano.android.presenter.fullversion"));
        		startActivity(browserIntent);
            }
        });
        
        
        // ----------------------------------------------------------------
        // Service UI callback interface for updating preload dialog
        // ----------------------------------------------------------------
        
        LocalService.setMainCallback(new UpdateMainCallback() {
			
			// Dismissal is done directly on the calling thread. Preload text is instead posted
			// through mHandler, so handleMessage updates the dialog on the thread that created the
			// handler.
			@Override
			public void updateUICallback(int action, String message) {
				
				switch (action) {
					case MainActivity.UI_CALLBACK_DISMISS_PROGRESS_BAR:
						try {
							mDialog.dismiss();
						} catch (Exception e) {}
						break;
					case MainActivity.UI_CALLBACK_PRELOAD_SLIDES:
						try {
							// The bundle key must match the one handleMessage reads for
							// MSG_PRELOAD_UI_UPDATE.
							Message msg = mHandler.obtainMessage(MainActivity.MSG_PRELOAD_UI_UPDATE);
							Bundle bundle = new Bundle();
							bundle.putString("MSG_PRELOAD_UI_UPDATE", message);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						} catch (Exception e) {}
						break;
				}
			}
		});
        
		
		// ----------------------------
		// Preload service connection
		// ----------------------------
		
		mServiceConnection = new ServiceConnection() {
		    // Until this runs, mLocalService is null, so a button pressed before binding completes
		    // shows the internal error toast.
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        // This is called when the connection with the service has been
		        // established, giving us the service object we can use to
		        // interact with the service.  Because we have bound to a explicit
		        // service that we know is running in our own process, we can
		        // cast its IBinder to a concrete class and directly access it.
		    	mLocalService = ((LocalService.LocalBinder)service).getService();
		    }

		    public void onServiceDisconnected(ComponentName className) {
		        // This is called when the connection with the service has been
		        // unexpectedly disconnected -- that is, its process crashed.
		        // Because it is running in our same process, we should never
		        // see this happen.
		    	mLocalService = null;
		    }
		};
		
		// ----------------------------
		// Bind to the local service
		// ----------------------------

		mIsBound = getApplicationContext().bindService(new Intent(this, LocalService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		
		if (mEmulator) {
			Toast.makeText(this, "Emulator mode is on", Toast.LENGTH_LONG).show();
		}
		
		// The rating prompt is considered only after a successful presentation has been recorded,
		// a flag that init loads from preferences.
		if (Common.PP_SUCCESFULL_PRESENTATION) {
			app_launched(this);
		}
		
		// LocalService starts this screen with it to show the preload's progress
		if (getIntent().hasExtra(INTENT_BUNDLE_PROGRESS_BAR)) {
			showDialog(DIALOG_PROGRESS_BAR);
		}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// ---------------------------------------------------
    	// Promp user if they want to exit the application
    	// ---------------------------------------------------
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// The confirmation dialog is removed before it is shown, so it is rebuilt each time.
        	// Returning true consumes Back, so the activity only finishes when the user picks Yes.
        	try {
        		removeDialog(DIALOG_YES_NO_MESSAGE);
        	} catch (Exception e) {}
        	
        	showDialog(DIALOG_YES_NO_MESSAGE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    //-----------------------------------------------
    // Callback from all the Bluetooth/Wifi activity
    //-----------------------------------------------
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        switch (requestCode) {
        case INTENT_SCAN_BARCODE:
        	if (resultCode == Activity.RESULT_OK) {
        		 // Extras are read only on RESULT_OK; the scanned string is treated as the server
        		 // IP and connected on the default port.
        		 Bundle extras = data.getExtras();
        		 String ip = extras.getString(ScanActivity.INTENT_BARCODE);
        		        		 
        		 connectWifiOnDefaultPort(ip);
        		 
             }
        	break;
        case INTENT_CONNECT_DEVICE://BT
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.INTENT_EXTRA_DEVICE_ADDRESS);
                // Check to see if the address is valid                
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
					// A valid MAC becomes a remote device that the service connects to. The
					// progress dialog is removed and shown again, so mDialog refers to the new
					// instance that the service callback will dismiss.
					BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
					
					if (mLocalService != null) {
	        			mLocalService.connectBluetooth(mMainActivity, device);
		        		 
	        			try {
	            			removeDialog(DIALOG_PROGRESS_BAR);
	            		} catch (Exception e) {}
	            		showDialog(DIALOG_PROGRESS_BAR);
	        		} else {
	        			internalErrorToast();
	        		}
                    
                } else {
                	Toast.makeText(this, R.string.mainactivity_toast_bt_notvalid_address, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        case INTENT_ENABLE_BT://Enable BT
            // Accepting the enable request continues exactly as the Bluetooth button does when the
            // adapter is already on, by opening the device list.
            if (resultCode == Activity.RESULT_OK) {
            	showWiFiWarning();
            	Intent intent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(intent, INTENT_CONNECT_DEVICE);
            } else {
                Toast.makeText(this, R.string.mainactivity_toast_btfailed, Toast.LENGTH_SHORT).show();
            }
            break;
        case INTENT_FIND_SERVER: //WiFi
        	if (resultCode == Activity.RESULT_OK) {
            	Bundle extras = data.getExtras();
                String ip = extras.getString(FindServerActivity.INTENT_EXTRA_IP);
                
                // FindServerActivity returns the NO_SERVER sentinel when its search fails. This
                // path shows the dialog that offers a new search or manual entry, and returns
                // before the request-code-0 check below.
                if (ip.equals(FindServerActivity.NO_SERVER)) {
                	//No server found
	        		showDialog(DIALOG_FIND_SERVER);
                	return ;
                }
                
                connectWifiOnDefaultPort(ip);
            }
        	break;
        }
        // None of the request codes defined here is 0, so this applies to a result from an
        // activity started elsewhere with code 0; if Yes was chosen on the exit prompt, this
        // screen finishes too.
        if (requestCode == 0) {
        	if (Common.closing) {
        		finish();
        	}
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main_menu, menu);

        return true;
    }
    
    @Override  
	public boolean onOptionsItemSelected(MenuItem item) { 
    	
    	// The settings dialog is removed first so that populateSettings reloads its controls from
    	// preferences on every opening. The audio and help dialogs stay cached after their first
    	// build.
    	if (item.getItemId() == R.id.action_settings) {
    		try {
				removeDialog(DIALOG_SETTINGS);
			} catch (Exception e) {}
			showDialog(DIALOG_SETTINGS);
			return true;
    	} else if (item.getItemId() == R.id.action_audio) {
    		showDialog(DIALOG_AUDIO_RECORDING);
    		return true;
    	} else if (item.getItemId() == R.id.action_help) {
    		showDialog(DIALOG_HELP);
    		return true;
    	} else if (item.getItemId() == R.id.action_restart_bt) {
    		restartBluetooth();
    		return true;
    	} else if (item.getItemId() == R.id.action_error_report) {
    		eMail();
    		return true;
    	} else if (item.getItemId() == R.id.action_private_policy) {
    		startActivity(new Intent("android.intent.action.VIEW", 
					Uri.parse("http://www.app-vendor.example/privacy.html")));
    		return true;
    	}
		
		return super.onOptionsItemSelected(item); 
    }
  
    //-------------
    // Misc. methods
    //-------------

    private void internalErrorToast() {
    	Toast.makeText(getApplicationContext(), R.string.mainactivity_internal_error, Toast.LENGTH_LONG).show();
	}
    
    /**
     * Connects to the server at ip on Common.WIFI_DEFAULT_PORT, for the scanned and the found
     * address, behind a new progress dialog.
     */
    private void connectWifiOnDefaultPort(String ip) {
    	// Shared by the barcode and server-search results; the port is always
    	// Common.WIFI_DEFAULT_PORT, never the one saved in manual settings.
    	if (mLocalService != null) {
    		mLocalService.connectWifi(mMainActivity, ip, Common.WIFI_DEFAULT_PORT);
    		try {
    			// Removing before showing forces onCreateDialog to build a new ProgressDialog and
    			// assign it to mDialog.
    			removeDialog(DIALOG_PROGRESS_BAR);
    		} catch (Exception e) {}
    		showDialog(DIALOG_PROGRESS_BAR);
    	} else {
    		internalErrorToast();
    	}
    }
    
    /**
     * Returns false when Wi-Fi is switched off or when the connection info reports IP 0, meaning
     * no address is assigned; otherwise returns true.
     */
    private boolean hasLocalWifiAddress(Context context) {
    	WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = wm.getConnectionInfo();
    	
    	if (wm.isWifiEnabled() == false) {
    		Log.d(Common.TAG, "wifi not enabled");
    		return false;
    	}
        
        if (info.getIpAddress() == 0) {
        	Log.d(Common.TAG, "invalid ip address");
        	return false;
        }
        
        return true;
	}
    
    private void showWiFiWarning() {
	}
    
    /**
     * Acts only if the adapter is on. It shows the progress dialog, disables the adapter, and 6000
     * ms later dismisses the dialog and asks to re-enable. The answer goes through
     * INTENT_ENABLE_BT, so accepting opens the device list. On a device without Bluetooth, the
     * null adapter throws and the exception is swallowed.
     */
    private void restartBluetooth() {
    	
    	try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter.isEnabled()) {
				
				//Disable, and wait 6 seconds before asking to enable again
				
				showDialog(DIALOG_PROGRESS_BAR);
				mBluetoothAdapter.disable();
				new Handler().postDelayed(new Runnable(){
				    public void run() {
				    	try {
							mDialog.dismiss();
						} catch (Exception e) {}
				    	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				        startActivityForResult(enableBtIntent, INTENT_ENABLE_BT);
				    }
				}, (6 * 1000));
			}
		} catch (Exception e) {}
    }
	
    
    //-------------
    // Handler
    //-------------
    
    protected Handler mHandler = new Handler() {
        // The handler is created during field initialization, on the thread that builds the
        // activity, so its messages run on the UI thread.
        @Override
        public void handleMessage(Message msg) {
        	Bundle bundle;
            switch (msg.what) {
            case MSG_CONNECT_WIFI:
            	//----------------------------------------------------
            	// Connect to the server, warn if IP or port is missing
            	//----------------------------------------------------
            	if (!mEmulator) {
            		// A Toast and an early return stop the connection when either field is empty;
            		// in emulator mode empty fields are sent as they are.
            		if (mIPAdress.length() == 0 || mPort.length() == 0) {
	            		Toast.makeText(getApplicationContext(), R.string.mainactivity_toast_noip, Toast.LENGTH_LONG).show();
	            		return ;
	            	}
            	}
            	
            	FlurryAgent.logEvent(Common.FLURRY_CONNECT_WIFI_MANUALLY);
            	
            	if (mLocalService != null) {
            		showDialog(DIALOG_PROGRESS_BAR);
		    		// Here connectWifi runs on a new thread after the progress dialog is shown,
		    		// whereas the scan and search paths call it on the UI thread.
		    		new Thread() {
		                @Override
		                public void run() {
		                	try {
		                		mLocalService.connectWifi(mMainActivity, mIPAdress.getText().toString(), mPort.getText().toString());
		                	} catch (Exception e) {}
		                }
		    		}.start();
            	} else {
        			internalErrorToast();
        		}
            	break;
            case MSG_PRELOAD_UI_UPDATE:
            	// If pause or stop removed the dialog, or it was never shown, showDialog builds a
            	// new one through onCreateDialog, which sets mDialog before setMessage uses it.
            	if (mDialog == null) {
            		showDialog(DIALOG_PROGRESS_BAR);
            	}
            	bundle = msg.getData();
            	String message = (String) bundle.get("MSG_PRELOAD_UI_UPDATE");
            	mDialog.setMessage(message);
            	break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    
    //-----------------------
    // Main dialogs
    //-----------------------
    @Override
	protected Dialog onCreateDialog(int id) {

	    switch (id) {
	    case DIALOG_PROGRESS_BAR:
	        // A new dialog is assigned each time this id is built. It is not cancelable, so it
	        // closes only through the service callback, the Bluetooth restart timer, or pause and
	        // stop.
	        mDialog = new ProgressDialog(this);
		    mDialog.setMessage(getString(R.string.progress_bar));
		    mDialog.setIndeterminate(true);
	        mDialog.setCancelable(false);
	        return mDialog;
	    case DIALOG_YES_NO_MESSAGE:
	    	return new AlertDialog.Builder(this) 
            .setTitle(getString(R.string.mainactivity_yesnodialog)) 
            .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) { 
                	// The closing flag is read in onActivityResult for request code 0 and reset in
                	// shutDown.
                	Common.closing = true;
                	finish();
                } 
            }) 
            .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) { 
                } 
            }) 
            .create();
	    case DIALOG_FIND_SERVER:
	    	FlurryAgent.logEvent(Common.FLURRY_CONNECT_WIFI_NO_SERVER);
	    	
	    	// Shown when the search finds no server. The first button searches again; the second
	    	// opens the manual IP and port dialog, removed first so it reloads the saved values.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	AlertDialog alertDialogWifi = builder.create();
	    	alertDialogWifi.setTitle(getString(R.string.mainactivity_alertdialog_wifi_title));
	    	alertDialogWifi.setMessage(getString(R.string.mainactivity_alertdialog_wifi_text));
	    	
	    	// Set the Buttons
	    	alertDialogWifi.setButton(getString(R.string.mainactivity_alertdialog_wifi_button_search), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		  Intent i = new Intent(MainActivity.this, FindServerActivity.class);
				  startActivityForResult(i, INTENT_FIND_SERVER);
	    	  } });
	    	
	    	alertDialogWifi.setButton2(getString(R.string.mainactivity_alertdialog_wifi_button_manually), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  try {
		    		  removeDialog(DIALOG_WIFI_SETTING);
		    	  } catch (Exception e) {}
		    	  showDialog(DIALOG_WIFI_SETTING);
		      }
		    });
	    	
	        return alertDialogWifi;
	        
	    case DIALOG_NO_WIFI:
	    	// The analytics event fires only when this dialog is built; since this id is not
	    	// removed in this class, that happens once per activity instance.
	    	FlurryAgent.logEvent(Common.FLURRY_CONNECT_WIFI_NO_WIFI);
	    	
	    	builder = new AlertDialog.Builder(this);
	    	AlertDialog alertDialogNoWifi = builder.create();
	    	alertDialogNoWifi.setTitle(getString(R.string.mainactivity_alertdialog_wifi_no_wifi_title));
	    	alertDialogNoWifi.setMessage(getString(R.string.mainactivity_alertdialog_wifi_no_wifi_text));
	    	
	    	// Set the Buttons
	    	alertDialogNoWifi.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		  
	    	  } });
	    	
	        return alertDialogNoWifi;
	    
	    case DIALOG_AUDIO_RECORDING:
	    	
	    	String playback;
	    	
	    	String light = getString(R.string.audio_dialog_txt_light);
	    	String move = getString(R.string.audio_dialog_txt_move);
	    		    	
	    	playback = light + "\n\n" + move + "\n";
	    	
	    	builder = new AlertDialog.Builder(this);
	    	AlertDialog alertDialogRecording = builder.create();
	    	alertDialogRecording.setTitle(getString(R.string.audio_activity_title));
	    	alertDialogRecording.setMessage(playback);
	    	
	    	// Set the Buttons
	    	alertDialogRecording.setButton(getString(R.string.audio_bt_play), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		  // Playback is offered only when the recording file exists; otherwise a Toast
	    		  // reports the missing file.
	    		  File file = new File(Common.recordingFileName);
	    		  if (file.exists()) {
	    			  startPlaying();
	    		  } else {
	    			  Toast.makeText(getApplicationContext(), R.string.audio_no_file, Toast.LENGTH_LONG).show();
	    		  }
	    	  } });
	    	
	    	alertDialogRecording.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    	  
	      } });
	    	
	        return alertDialogRecording;
	    	
	    case DIALOG_SETTINGS:

	    	builder = new AlertDialog.Builder(this);
	    	AlertDialog alertDialogSettings = builder.create();
	    	alertDialogSettings.setTitle(getString(R.string.mainactivity_alertdialog_wifi_settings_performance_title));
	    	
	    	LayoutInflater inflaterSettingsPerformance = LayoutInflater.from(this);
			View settingsViewPerformance = inflaterSettingsPerformance.inflate(R.layout.settings_performance, null);
			populateSettings(settingsViewPerformance);
			alertDialogSettings.setView(settingsViewPerformance);
	    	
	    	// Set the Buttons
	    	alertDialogSettings.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		  // Saves the choices, then pushes the gray, this-slide and connect-mode settings
	    		  // to the server through the service.
	    		  persistSettings();
	    		  if (mLocalService != null) {
		    		  mLocalService.sendSettingsPacket(Common.PP_SETTINGS_GRAY,
      						Common.PP_SETTINGS_THIS_SLIDE,
      						Common.MAIN_CONNECT_WAY);
	    		  } else {
	    			  internalErrorToast();
	    		  }
	    	  } });
	    	
	    	alertDialogSettings.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) { 
	    	  } });
	    	
	        return alertDialogSettings;
	    	
	    case DIALOG_WIFI_SETTING:
	    	builder = new AlertDialog.Builder(this);
	    	AlertDialog alertDialogSettingsWifi = builder.create();
	    	alertDialogSettingsWifi.setTitle(getString(R.string.mainactivity_alertdialog_wifi_settings_wifi_title));
	    	
	    	LayoutInflater inflaterSettingsWifi = LayoutInflater.from(this);
			View settingsViewWifi = inflaterSettingsWifi.inflate(R.layout.settings_connect, null);
	    	// This call binds mIPAdress and mPort, which MSG_CONNECT_WIFI reads after Connect is
	    	// pressed.
	    	populateWifiSettings(settingsViewWifi);
	    	alertDialogSettingsWifi.setView(settingsViewWifi);
	    	
	    	
	    	
	    	// Set the Buttons
	    	alertDialogSettingsWifi.setButton(getString(R.string.button_connect), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    		  persistWifiSettings();
	    		  // Saves both fields before posting the message, so the values typed are also the
	    		  // ones remembered for next time.
	    		  mHandler.sendEmptyMessage(MSG_CONNECT_WIFI);
	    	  } });
	    	
	    	alertDialogSettingsWifi.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) { 
	    	  } });
	    	
	        return alertDialogSettingsWifi;
	        
	    case DIALOG_HELP:
	    	String sHelpText = "";
	    	
	    	// Builds the help text by joining resource strings with blank-line separators,
	    	// starting with the app name and Common.PHONE_CLIENT_VERSION_NAME.
	    	sHelpText += getString(R.string.app_name) + " " + Common.PHONE_CLIENT_VERSION_NAME + "\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_about_email) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_server) + "\n\n";
	    	
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_1) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_2) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_3) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_4) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_5) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_6) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_bluetooth_7) + "\n\n";
	    	
	    	
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_wifi) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_wifi_1) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_wifi_2) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_wifi_3) + "\n\n";
	    	sHelpText += getString(R.string.mainactivity_alertdialog_help_wifi_4) + "\n";
	    	
	    	
	    	builder = new AlertDialog.Builder(this);
	    	AlertDialog alertDialogHelp = builder.create();
	    	alertDialogHelp.setTitle(getString(R.string.mainactivity_alertdialog_help_title));
	    	alertDialogHelp.setMessage(sHelpText);
	    	
	    	// Set the Buttons
	    	alertDialogHelp.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    	  } });
	    	
	    	alertDialogHelp.setButton2(getString(R.string.button_help_online), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  Intent intent = new Intent(Intent.ACTION_VIEW);
				  intent.setData(Uri.parse("http://www.app-vendor.example/help.html"));
				  startActivity(intent);
		      } });
	    	
	    	alertDialogHelp.setButton3(getString(R.string.button_youtube), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  Intent intent = new Intent(Intent.ACTION_VIEW);
				  intent.setData(Uri.parse("http://www.app-vendor.example/youtube.html"));
				  startActivity(intent);
		      } });
	    	
	        return alertDialogHelp;
	        
	    case DIALOG_TRIAL:
	    	String sTrialText = "";
	    	
	    	sTrialText += getString(R.string.server_trial_1) + "\n\n";
	    	sTrialText += getString(R.string.server_trial_2);
	    	
	    	builder = new AlertDialog.Builder(this);
	    	AlertDialog alertTrialDialog = builder.create();
	    	alertTrialDialog.setTitle(getString(R.string.server_trial_title));
	    	alertTrialDialog.setMessage(sTrialText);
	    	
	    	// Set the Buttons
	    	alertTrialDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int which) {
	    	  } });
	    	
	        return alertTrialDialog;
	    case DIALOG_RATE_APP:
	    	// About app user feedback
	    	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    	AlertDialog alertDialog = builder1.create();
	    	
	    	alertDialog.setTitle("User Feedback");
	    	alertDialog.setMessage("If you enjoy using PPT Remote, please take a moment to rate it. We would love to here your feedback.");
	    	// Both buttons set dontshowagain, so app_launched returns early on every later call.
	    	alertDialog.setButton("Feedback", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  // Rate clicked
		    	  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));

		    	  Context mContext = getApplicationContext();
		          SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		          SharedPreferences.Editor editor = prefs.edit();
		          if (editor != null) {
			          editor.putBoolean("dontshowagain", true);
			          // Commit changes
			          editor.commit();
		          }
		      } });
	    	alertDialog.setButton2("No, thanks", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  // Rating declined
		          Context mContext = getApplicationContext();
		          SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		          SharedPreferences.Editor editor = prefs.edit();
		          if (editor != null) {
			          editor.putBoolean("dontshowagain", true);
			          // Commit changes
			          editor.commit();
		          }
		      } });
	    	return alertDialog;
	    default:
	        return null;
	    }
	}
    
    /**
     * Clears the shared slide data, unbinds the service if bound, and resets the static flags, so
     * the next creation starts from a clean state.
     */
    private void shutDown() {
    	
    	//Clear out local cache of memory here
    	Common.title = "";
    	Common.subTitle = "";
    	Common.bmp = null;
    	Common.numNotes = 0;
        Common.notes = null;
        	
        // Runs only when preloadCurrentSlide is above 0. It clears preloadBmp from index 0 up to
        // the count stored for that slide: with current slide 3 and preloadNumText[3] = 5, entries
        // 0 to 4 are cleared before the slide index returns to 0.
        if (Common.preloadCurrentSlide > 0) {
        	for (int i = 0; i < Common.preloadNumText[Common.preloadCurrentSlide]; i++) {
        		Common.preloadBmp[i] = null;
        	}
        	Common.preloadCurrentSlide = 0;
        }
        
        try {
        	if (mIsBound) {
        		getApplicationContext().unbindService(mServiceConnection);
        		mIsBound = false;
        	}
        } catch (Exception e) {}
        
        sAppContext = null;
        // trialCount goes back to 1 and the exit flag is cleared, so a new session does not
        // inherit them.
        Common.trialCount = 1;
        Common.closing = false;
        mLocalService = null;
    }
    
    private void init() {
    	Common.title = "";
    	Common.subTitle = "";
    	Common.bmp = null;
    	Common.numNotes = 0;
        Common.notes = null; 
    	
		// Each setting is read with its current Common value as the default, so a missing key
		// keeps the built-in value. The gallery scale factor is stored as a string, and a
		// non-numeric stored value makes Integer.parseInt throw here.
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
		
		Common.PP_SETTINGS_GRAY = settings.getBoolean(Common.DB_KEY_PP_COLOR, Common.PP_SETTINGS_GRAY);
		Common.PP_SETTINGS_THIS_SLIDE = settings.getBoolean(Common.DB_KEY_PP_THIS_SLIDE, Common.PP_SETTINGS_THIS_SLIDE);
		Common.PP_SETTINGS_PORTRAIT = settings.getBoolean(Common.DB_KEY_PP_ORIENTATION, Common.PP_SETTINGS_PORTRAIT);
		Common.MAIN_CONNECT_WAY = settings.getInt(Common.DB_KEY_MAIN_CONNECT, Common.MAIN_CONNECT_WAY);
		Common.SETTINGS_CLOSE_BT_ON_EXIT = settings.getBoolean(Common.DB_CLOSE_BT_ON_EXIT, Common.SETTINGS_CLOSE_BT_ON_EXIT);
		
		Common.PP_SETTINGS_NOTE_TEXT_SIZE = settings.getString(Common.DB_KEY_PP_NOTE_TEXT_SIZE, Common.PP_SETTINGS_NOTE_TEXT_SIZE);
		
		Common.PP_SETTINGS_GALLERY_SCALE_FACTOR = Integer.parseInt(settings.getString(Common.DB_KEY_PP_GALLERY_SCALE_FACTOR, 
				String.valueOf(Common.PP_SETTINGS_GALLERY_SCALE_FACTOR)));
		
		Common.PP_SUCCESFULL_PRESENTATION = settings.getBoolean(Common.DB_SUCCESSFULL_PRESENTATION, Common.PP_SUCCESFULL_PRESENTATION);
		
		Common.PP_VOLUME_ONLY_CHANGE_SLIDE = settings.getBoolean(Common.DB_VOLUME_ONLY_NEXT_SLIDE, Common.PP_VOLUME_ONLY_CHANGE_SLIDE);
		
		//Get Screen Height
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display's width and height in pixels are stored in the static fields for use by
		// other screens.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		
    }

	/**
	 * Chains the first-launch intro: Wi-Fi, then manual Wi-Fi, then Bluetooth, then Get Pro.
	 * Earlier panels stay visible, so the checks go from the last panel back to the first. Each
	 * new slide-in uses this listener, which brings control back here until Get Pro ends the
	 * chain.
	 */
	public void onAnimationEnd(Animation animation) {
		
		MyViewFlipper myViewFlipperWiFiManual = (MyViewFlipper) findViewById(R.id.ViewFlipperWiFiManual);
		MyViewFlipper myViewFlipperBluetooth = (MyViewFlipper) findViewById(R.id.ViewFlipperBluetooth);
		MyViewFlipper myViewFlipperGetPro = (MyViewFlipper) findViewById(R.id.ViewFlipperGetPro);
		TextView tv = (TextView) findViewById(R.id.mainTrialMode);
		
		if (myViewFlipperGetPro.isShown()) {//Last animation (Get Pro) finished
			
			// After this, onCreate shows the Bluetooth panel directly, until onDestroy sets the
			// flag back to true.
			Common.firstLaunch = false;//After this any luanch we will not see the WiFi menu
			
			tv.setText(getString(R.string.mainactivity_trial_mode_less));
			tv.setVisibility(View.VISIBLE);
			
		} else if (myViewFlipperBluetooth.isShown()) {//Bluetooth shown, slide in Get Pro
			
			Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_delta2);
        	slideIn.setAnimationListener(this);
        	myViewFlipperGetPro.setVisibility(View.VISIBLE);
        	myViewFlipperGetPro.setAnimation(slideIn);
        	myViewFlipperGetPro.showNext();
			
		} else if (myViewFlipperWiFiManual.isShown()) {//Manual WiFi shown, slide in Bluetooth
			
			Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_delta2);
        	slideIn.setAnimationListener(this);
        	myViewFlipperBluetooth.setVisibility(View.VISIBLE);
        	myViewFlipperBluetooth.setAnimation(slideIn);
        	myViewFlipperBluetooth.showNext();
			
		} else if (!myViewFlipperWiFiManual.isShown()) {//First animation finished, slide in manual WiFi
			Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_delta2);
        	slideIn.setAnimationListener(this);
        	myViewFlipperWiFiManual.setVisibility(View.VISIBLE);
        	myViewFlipperWiFiManual.setAnimation(slideIn);
        	myViewFlipperWiFiManual.showNext();
		} 
	}

	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}
	
	private void populateWifiSettings(View v) {
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
		
		mIPAdress = (EditText) v.findViewById(R.id.ipaddress);
		String sIPAddress = settings.getString(Common.DB_KEY_IP, "");
		mIPAdress.setText(sIPAddress);
		
		
		mPort = (EditText) v.findViewById(R.id.port);
		String sPort = settings.getString(Common.DB_KEY_PORT, "");
		mPort.setText(sPort);
		
		// An empty saved port is replaced by the default port and written back at once, so the
		// preference is filled from then on.
		if (mPort.length() == 0) {
			mPort.setText(Common.WIFI_DEFAULT_PORT);
			persistWifiSettings();
		}
	}
	
	private void persistWifiSettings() {
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Common.DB_KEY_IP, mIPAdress.getText().toString());
		editor.putString(Common.DB_KEY_PORT, mPort.getText().toString());
		editor.commit();
	}
   
	private void populateSettings(View v) {
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
		
		mNotes = (RadioButton) v.findViewById(R.id.rbperformancenoimg);
		mNotesImages = (RadioButton) v.findViewById(R.id.rbperformanceimg);
		mPreload = (RadioButton) v.findViewById(R.id.rbperformancepreload);
		
		mAudioRecording = (CheckBox) v.findViewById(R.id.chkAudio);
		// The audio checkbox is restored from preferences but disabled outside the full version.
		boolean audioRecordingFromPreviousRun = settings.getBoolean(Common.DB_KEY_AUDIO_RECORDING, Common.PP_SETTINGS_AUDIO_RECORDING_LIMIT);
		mAudioRecording.setChecked(audioRecordingFromPreviousRun);
		
		if (Common.fullVersion == false) {
    		mAudioRecording.setEnabled(false);
    	}
		
		mGrayColors = (CheckBox) v.findViewById(R.id.chkBlackWhite);
		boolean grayColorsFromPreviousRun = settings.getBoolean(Common.DB_KEY_PP_COLOR, Common.PP_SETTINGS_GRAY);
		mGrayColors.setChecked(grayColorsFromPreviousRun);
		
		mExitBTOnClose = (CheckBox) v.findViewById(R.id.chkExitBTOnClose);
		boolean exitBTOnCloseFromPreviousRun = settings.getBoolean(Common.DB_CLOSE_BT_ON_EXIT, Common.SETTINGS_CLOSE_BT_ON_EXIT);
		mExitBTOnClose.setChecked(exitBTOnCloseFromPreviousRun);
		
		// Maps the saved connect mode to the three radio buttons; any value other than the two
		// slide modes selects preload.
		int selectedNotes = settings.getInt(Common.DB_KEY_MAIN_CONNECT, Common.MAIN_CONNECT_WAY);
		if (selectedNotes == Common.MAIN_CONNECT_SLIDE) {
			mPreload.setChecked(false);
			mNotes.setChecked(true);
			mNotesImages.setChecked(false);
		} else if (selectedNotes == Common.MAIN_CONNECT_SLIDE_IMAGE) {
			mPreload.setChecked(false);
			mNotes.setChecked(false);
			mNotesImages.setChecked(true);
		} else {
			//Make preload default
			mPreload.setChecked(true);
			mNotes.setChecked(false);
			mNotesImages.setChecked(false);
		}
	}
	
	private void persistSettings() {
		SharedPreferences settings = getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Reads the radios in order and falls back to preload when neither of the first two is
		// checked, mirroring populateSettings.
		if (mNotes.isChecked()) {
			Common.MAIN_CONNECT_WAY = Common.MAIN_CONNECT_SLIDE;
		} else if (mNotesImages.isChecked()) {
			Common.MAIN_CONNECT_WAY = Common.MAIN_CONNECT_SLIDE_IMAGE;
		} else {
			Common.MAIN_CONNECT_WAY = Common.MAIN_CONNECT_PRELOAD;
		}
		
		// Updates the Common fields first and then stores those same values, so memory and
		// preferences agree after commit.
		Common.PP_SETTINGS_AUDIO_RECORDING_LIMIT = mAudioRecording.isChecked();
		Common.PP_SETTINGS_GRAY = mGrayColors.isChecked();
		Common.SETTINGS_CLOSE_BT_ON_EXIT = mExitBTOnClose.isChecked();
		
		editor.putInt(Common.DB_KEY_MAIN_CONNECT, Common.MAIN_CONNECT_WAY);
		editor.putBoolean(Common.DB_KEY_AUDIO_RECORDING, Common.PP_SETTINGS_AUDIO_RECORDING_LIMIT);
		editor.putBoolean(Common.DB_KEY_PP_COLOR, Common.PP_SETTINGS_GRAY);
		editor.putBoolean(Common.DB_CLOSE_BT_ON_EXIT, Common.SETTINGS_CLOSE_BT_ON_EXIT);
		
		editor.commit();
	}
    
    private void startPlaying() {

		// Hands the recording file to any audio player through a chooser.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(Common.recordingFileName));

		intent.setDataAndType(uri, "audio/*");
		startActivity(Intent.createChooser(intent, null));
    }
   
    private void eMail() {
    	Intent email = new Intent(android.content.Intent.ACTION_SEND);
		 
		//need this to prompts email client only
		email.setType("plain/text");
		 
		String aEmailList[] = { "support@app-vendor.example" };
		email.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, "PPT Remote Error Report");
		
		 // The mail body is the version line, then the stored error log or a no-log note, then a
		 // prompt asking the user for details.
		 String sErrorLog = "";
		 sErrorLog += "\r\n--- Stored Error Log " + Common.PHONE_CLIENT_VERSION_NAME + " ---\r\n";
		 if (Common.sErrors.equals("")) {
			 sErrorLog += "No stored error log\r\n\r\n";
		 } else {
			 sErrorLog += Common.sErrors + "\r\n\r\n";
		 }
		 sErrorLog += getString(R.string.mainactivity_error_report_user_input) + "\r\n";
		 
		 email.putExtra(android.content.Intent.EXTRA_TEXT, sErrorLog);
		
		//start email intent
		startActivity(Intent.createChooser(email, "App Error Report"));
    }
    
    /**
     * Each call increments launch_count and records the first-launch time once. For example, the
     * first call stores count 1. The second reaches 2, which meets the threshold, and with zero
     * days the time check passes, so the count is reset to 0 and the dialog is shown. All edits
     * are saved by the final commit.
     */
    public void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
         
        SharedPreferences.Editor editor = prefs.edit();
         
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
 
        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
 
        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
            	
            	//Set it back to 0
            	launch_count = 0;
            	editor.putLong("launch_count", 0);
            	
                showRateDialog(mContext, editor);
            }
        }
         
        editor.commit();
    }   
     
    /**
     * Shows the cached rating dialog; its buttons write the dontshowagain preference themselves.
     */
    public void showRateDialog(Context mContext, final SharedPreferences.Editor editor) {
    	showDialog(DIALOG_RATE_APP);
    }

}
