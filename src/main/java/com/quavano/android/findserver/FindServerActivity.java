package com.quavano.android.findserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.quavano.android.presenter.Common;
import com.quavano.android.presenter.R;

import java.util.ArrayList;

public class FindServerActivity extends Activity implements FindServer.FindServerCallback {
	public static String NO_SERVER = "No Server";
	public static String INTENT_EXTRA_IP = "IP";
	public final static int MSG_UPDATE_UI = 1;
	public static final int MSG_SCAN_DONE = 2;
	public static final int MSG_LAUNCH_IP = 3;
	private FindServer mFindServer;
	/**
	 * mIP.get(i) is the address for list row i in mData, so both lists must grow together.
	 */
	private ArrayList<String> mIP;
	private ArrayList<String> mData;
	private ListView mServerList;
	private Button mNewSearch;
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onStart() {
		super.onStart();
		// Add flurry agent web service
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		Common.log("+++ FindServerActivity ON START +++");
		Common.runningActivity = Common.ACTIVITY_FIND_SERVER;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Flurry agent web services
		FlurryAgent.onEndSession(this);
		Common.log("+++ FindServerActivity ON STOP +++");
		// remove the progressBar from the title bar
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quits the Scanner thread that this screen's FindServer started.
		mFindServer.destory();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.log("+++ FindServerActivity ON CREATE +++");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.find_server);
		setTitle(R.string.findServerActivity_title);
		mIP = new ArrayList<String>();
		mData = new ArrayList<String>();
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mData);
		mNewSearch = (Button) findViewById(R.id.find_server_new_search);
		mNewSearch.setVisibility(View.GONE); // hide it until the end of the search
		mNewSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// No server found, tell the activity to scan again
				i.putExtra(INTENT_EXTRA_IP, NO_SERVER);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		mServerList = (ListView) findViewById(R.id.find_server_list);
		mServerList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				i.putExtra(INTENT_EXTRA_IP, mIP.get(position));

				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		mServerList.setAdapter(mAdapter);
		// show the progressBar in the title bar
		setProgressBarIndeterminateVisibility(true);
		mFindServer = new FindServer(this);
		final byte[] ipAddress = getIpAddress();
		// Without a completed wifi connection no scan starts. onScanDone never arrives, the
		// spinner stays on and the new-search button stays hidden.
		if (ipAddress != null) {
			mIP.clear();
			mData.clear();
			mFindServer.findServer(ipAddress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back key was pressed: cancel the intent
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onServerFound(final String devName, final String ip) {
		// Called on the Scanner thread: the adapter's rows change on the main thread only.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mData.add(devName + ":" + Common.WIFI_DEFAULT_PORT);
				mIP.add(ip);
			}
		});
		mHandler.sendEmptyMessage(MSG_UPDATE_UI);
	}

	@Override
	public void onScanDone() {
		mHandler.sendEmptyMessage(MSG_SCAN_DONE);
	}

	/**
	 * Created during field initialisation on the main thread, so it handles messages on the main
	 * looper.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UI:
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_SCAN_DONE:
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.findServerActivity_select_device);
				// NO_SERVER goes into mIP only, after every found server, so found rows keep their
				// indices and it gets no visible row. A second scan-done message adds it again.
				mIP.add(NO_SERVER);
				mAdapter.notifyDataSetChanged();
				mNewSearch.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns the wifi connection information if the connection is complete
	 * 
	 * @return WifiInfo
	 */
	private WifiInfo getConnectionInfo() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		if (wi != null) {
			// Only a finished supplicant handshake counts; every other state returns null.
			if (wi.getSupplicantState().equals(SupplicantState.COMPLETED)) {
				return wi;
			}
		}
		return null;
	}

	/**
	 * 
	 * Returns the IP address of this device on the wifi network
	 * 
	 * @return byte[]
	 */
	private byte[] getIpAddress() {
		byte[] hostAddress = null;
		WifiInfo wi = getConnectionInfo();
		if (wi != null) {
			// FindServer varies the last element, so it must hold the address's final octet.
			hostAddress = Common.toByteArray(wi.getIpAddress());
		}
		return hostAddress;
	}
}
