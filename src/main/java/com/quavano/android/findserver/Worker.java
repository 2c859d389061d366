package com.quavano.android.findserver;

import com.quavano.android.presenter.Common;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scans a single IP for a running server. The connection is closed after 3 seconds.
 * 
 */
class Worker extends Thread {
	private WorkerCallback mCallback;

	public interface WorkerCallback {
		byte[] getIpAddress();

		void onServerFound(String ip, String requestResult);

		void endScan(String ip);
	}

	public Worker(WorkerCallback callback) {
		mCallback = callback;
	}

	@Override
	public void run() {
		// Each worker scans one address and exits. On an empty queue it returns without endScan,
		// so it adds nothing to the done count.
		byte[] hostAddress = mCallback.getIpAddress();
		if (hostAddress == null) { // no more IP to examine
			return;
		} else {
			try {

				final String ip = InetAddress.getByAddress(hostAddress).getHostAddress();

				DetectServer scan = new DetectServer();
				scan.scan(ip, Common.WIFI_DEFAULT_PORT);
			} catch (UnknownHostException e) {
			}
		}
	}

	private class DetectServer implements Runnable {
		// Constants
		// 3 seconds to wait for a device to confirm that it is a server
		private final int SCAN_TIME = 3000; // ms
		private Socket mSocket;
		private String mIP;
		private InputStream mIn;
		private OutputStream mOut;

		/**
		 * The 3 s timer starts before connecting and always reports endScan, even if the connect
		 * failed or is still blocking, since each close swallows its own error. Closing the socket
		 * also ends a connect that still blocks and the read in run(). The timer then cancels its
		 * thread.
		 */
		private DetectServer() {

			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				public void run() {
					try {
						endScan();
						mCallback.endScan(mIP);
					} catch (Exception e) {
					}
					timer.cancel();
				}
			}, SCAN_TIME); // ms
		}

		@Override
		public void run() {
			// One read of up to 1000 bytes. Any non-empty reply counts as a server, and its UTF-8
			// text becomes the device name.
			byte[] tmpIn = new byte[1000];
			int amtAvail;
			try {
				amtAvail = mIn.read(tmpIn, 0, 1000);
				if (amtAvail > 0) {
					String msg = new String(tmpIn, 0, amtAvail, "UTF-8");
					mCallback.onServerFound(mIP, msg);
				}
			} catch (Exception e) {
			}
		}

		public void scan(String ip, String port) {
			int i_port;
			int CONTACT_SERVER_DONE = 7;
			try {
				i_port = Integer.parseInt(port);
			} catch (Exception e) {
				try {
					i_port = Integer.parseInt(Common.WIFI_DEFAULT_PORT);
				} catch (Exception ee) {
					// The constructor's timer still reports endScan for this worker.
					return;
				}
			}
			try {
				mIP = ip;
				Common.log(ip);
				mSocket = new Socket();
				mSocket.connect(new InetSocketAddress(ip, i_port));
				// Streams are assigned before the reader thread starts because run() reads mIn.
				mOut = mSocket.getOutputStream();
				mIn = mSocket.getInputStream();
				new Thread(this).start();
				// reply to the socket (bytes count + function call)
				byte[] tmpOut = { 0, (byte) CONTACT_SERVER_DONE, 0, 0 };
				mOut.write(tmpOut);
				mOut.flush();
			} catch (Exception e) {
			}
		}

		public void endScan() {
			try {
				mOut.close();
			} catch (Exception e) {
			}
			try {
				mIn.close();
			} catch (Exception e) {
			}
			try {
				mSocket.close();
			} catch (Exception e) {
			}
		}
	}
}
