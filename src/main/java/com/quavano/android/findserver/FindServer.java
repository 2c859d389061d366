/*
 * Scans the local /24 subnet for devices running the server and reports them through
 * FindServerCallback. findServer posts the base address to a background "Scanner" looper thread,
 * which fills a shared address queue and starts Worker threads that poll it. Worker results and
 * end reports come back as Handler messages, so both callbacks run on the Scanner thread. Call
 * destory to stop that thread when done.
 */
package com.quavano.android.findserver;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.quavano.android.presenter.Common;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Search for available devices on the same wifi network with the server running.
 */
public class FindServer {
	/**
	 * Filled by handleScan and drained by workers from their own threads, so it must be a
	 * concurrent queue.
	 */
	private final Queue<byte[]> mAddressQueue;
	private static final int MSG_SCAN = 0;
	private static final int MSG_SERVER_FOUND = 1;
	private static final int MSG_SCAN_DONE = 2;
	private FindServerCallback mFindServerCallback;
	private Handler mHandler;
	private HandlerThread mHandlerThread;
	private WorkerCallback mWorkerCallback;
	/**
	 * Counts endScan reports since the last handleScan reset it; changed under countScanEnd's
	 * lock.
	 */
	private int scanEndCount;
	private final int TERMINATE_TIME = 8000;

	public interface FindServerCallback {
		void onServerFound(String devName, String ip);

		void onScanDone();
	}

	public FindServer(FindServerCallback callback) {
		mFindServerCallback = callback;
		mHandlerThread = new HandlerThread("Scanner", Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper(), new MsgQueue());
		mAddressQueue = new ConcurrentLinkedQueue<byte[]>();
		mWorkerCallback = new WorkerCallback();
	}

	/**
	 * Only posts the address, so the subnet is built on the Scanner thread and this call returns
	 * at once.
	 */
	public void findServer(byte[] baseAddress) {
		Message msg = mHandler.obtainMessage(MSG_SCAN, baseAddress);
		msg.sendToTarget();
	}

	public void destory() {
		mHandlerThread.getLooper().quit();
	}

	/**
	 * Synchronized because endScan arrives from each worker's own timer thread. Only the exact
	 * match sends MSG_SCAN_DONE, so later reports past the count send nothing.
	 */
	private synchronized void countScanEnd() {
		scanEndCount++;
		if (scanEndCount == Common.WIFI_SCAN_WORKERS) {
			// all the workers have reported an end to their scans
			Message msg = mHandler.obtainMessage(MSG_SCAN_DONE);
			msg.sendToTarget();
		}
	}

	/**
	 * Reports done after 8 s even if some workers never call endScan. onScanDone can therefore
	 * arrive twice: once from here and once from countScanEnd.
	 */
	private void startTerminateTimer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			public void run() {
				try {
					Message msg = mHandler.obtainMessage(MSG_SCAN_DONE);
					msg.sendToTarget();
				} catch (Exception e) {
				}
				timer.cancel();
			}
		}, TERMINATE_TIME); // ms
	}
	private void handleScan(byte[] hostAddress) {
		// add the IPs to the queue
		mAddressQueue.clear();
		scanEndCount = 0; // reset the scan
		Worker[] w = new Worker[Common.WIFI_SCAN_WORKERS];
		for (int i = 0; i < w.length; i++) {
			w[i] = new Worker(mWorkerCallback);
			w[i].setPriority(Thread.MIN_PRIORITY);
		}
		final byte base = hostAddress[hostAddress.length - 1];
		int i = 1;
		while (i < 128) {
			for (int signum = -1; signum <= 1; signum += 2) {
				// Walks outward from the host, alternating sides: with base 10 it adds 9, 11, 8,
				// 12 and so on. Adding 256 keeps the sum non-negative, because a byte is at least
				// -128. Offsets 1 to 127 cover every last octet except the host's own and
				// host+128.
				byte b = (byte) ((base + 256 + signum * i) % 256);
				if (b == 0)
					continue; // do not send to x.y.z.0 IP
				byte[] ipAddress = hostAddress.clone();
				ipAddress[ipAddress.length - 1] = b;
				mAddressQueue.add(ipAddress);
			}
			i++;
		}
		// Started before the workers, so the 8 s deadline counts from here.
		startTerminateTimer();
		for (i = 0; i < w.length; i++) {
			w[i].start();
		}
	}

	private class WorkerCallback implements Worker.WorkerCallback {
		@Override
		public byte[] getIpAddress() {
			return mAddressQueue.poll();
		}

		@Override
		public void onServerFound(String ip, String requestResult) {
			Message msg = mHandler.obtainMessage(MSG_SERVER_FOUND, requestResult + ":" + ip);
			msg.sendToTarget();
		}

		/**
		 * Called when the scan of an IP address has ended.
		 * 
		 */
		@Override
		public void endScan(String ip) {
			countScanEnd();
		}
	}

	private class MsgQueue implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN:
				byte[] hostAddress = (byte[]) msg.obj;
				handleScan(hostAddress);
				return true;
			case MSG_SERVER_FOUND:
				String devNameIp = (String) msg.obj;
				// Splits at the first ':', so a device name containing ':' would break up wrongly.
				int sep = devNameIp.indexOf(":");
				String devName = devNameIp.substring(0, sep);
				String ip = devNameIp.substring(sep + 1, devNameIp.length());
				mFindServerCallback.onServerFound(devName, ip);
				return true;
			case MSG_SCAN_DONE:
				mFindServerCallback.onScanDone();
				return true;
			}
			return false;
		}
	}
}
