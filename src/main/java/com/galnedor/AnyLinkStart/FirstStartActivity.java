/*
 * Splash screen that waits about three seconds before opening MainActivity. A background thread
 * ticks once a second and posts message 0x11 to a handler, which runs reFreshUI on the main
 * thread. The shared isRunning flag stops the thread and ensures MainActivity is started at most
 * once.
 */
package com.galnedor.AnyLinkStart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.galnedor.P2PCam264.MainActivity;

@SuppressLint("HandlerLeak")
public class FirstStartActivity extends Activity {
	private int count = 0;
	private Thread th;
	private volatile boolean isRunning = true;
	// Ticks once per second until the splash screen is left
	private Runnable mRunnable = new Runnable() {
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(1000);
					count++;
					handler.sendEmptyMessage(0x11);
				}     	catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * The handler is created on the main thread along with the activity, so handleMessage runs
	 * there and may update the UI.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0x11:

					reFreshUI();
					break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_connect_succeed);
		th = new Thread(mRunnable);
		th.start();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash early ends the ticks and opens nothing.
		isRunning = false;
	}

	private void reFreshUI() {

		// count reaches 3 on the third tick, about three seconds after onCreate. Clearing
		// isRunning first also ends the ticking loop after its current sleep, and any message
		// still queued then skips this block.
		if (isRunning && count > 2) {
			th = null;
			isRunning = false;
			Intent intent = new Intent(FirstStartActivity.this,MainActivity.class);
			startActivity(intent);
			finish();

		}
	}
}
