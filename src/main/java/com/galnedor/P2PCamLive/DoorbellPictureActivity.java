/*
 * Shows a progress bar and keeps showing the latest picture held in Camera.bytPic1. A background
 * thread wakes every two seconds, bumps count and posts an empty message to mHandler. mHandler
 * runs refreshUI on the thread that built the activity, which is the UI thread, so the view
 * updates happen there. The Back key and the back button both finish the activity, and the thread
 * stops once the activity is destroyed.
 */
package com.galnedor.P2PCamLive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tutk.IOTC.Camera;
import com.galnedor.AnyLinkStart.R;

@SuppressLint("HandlerLeak")
public class DoorbellPictureActivity extends Activity implements
		View.OnClickListener {
	private Button btnBack;
	private ImageView img;
	private ProgressBar bar;
	public ListView listView;
	public byte[][] bytPicArr;
	/**
	 * Number of two-second ticks so far. It is written by the background thread and read by
	 * refreshUI as the progress value.
	 */
	private int count = 0;

	/**
	 * 定义Imageview数组和id数组
	 */
	private ImageView[] image;
	private int[] picId;
	int n = 0;
	public boolean isFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化显示视图
		setContentView(R.layout.activity_doorbell_picture);
		btnBack = (Button) findViewById(R.id.button1);
		img = (ImageView) findViewById(R.id.imageView1);

		btnBack = (Button) findViewById(R.id.buttonBack);
		btnBack.setOnClickListener(this);
		// 进度条
		bar = (ProgressBar) findViewById(R.id.progressBar1);
		bar.setIndeterminate(false);
		getIntent().getExtras().getInt("channel");
		// 显示进度条并设置最大进度
		bar.setVisibility(View.VISIBLE);
		// With a maximum of 100 and one step per tick, the bar fills after 100 ticks, about 200
		// seconds. ProgressBar clamps any higher count to 100.
		bar.setMax(100);
		bar.setProgress(0);
		// Started last, after bar exists, because each tick ends in refreshUI touching bar.
		new Thread(mRunnable).start();
	}

	private void initArray() {
		picId = new int[] { R.id.imageView1, R.id.imageView2, R.id.imageView3,
				R.id.imageView4, R.id.imageView5, R.id.imageView6,
				R.id.imageView7, R.id.imageView8, R.id.imageView9,
				R.id.imageView10 };
		image = new ImageView[picId.length];
		for (int i = 0; i < picId.length; i++) {
			image[i] = (ImageView) findViewById(picId[i]);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On key-down, Back finishes the activity and returns false without calling super. Every
		// other key goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finish();
				return false;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	private void displayImage(byte[] bytImage) {
		// decodeByteArray returns null for bytes it cannot decode, and setImageBitmap(null) then
		// clears the image.
		Bitmap bmp = BitmapFactory
				.decodeByteArray(bytImage, 0, bytImage.length);
		img.setImageBitmap(bmp);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnBack)) {
			finish();
		}
	}

	// 每2秒刷新一次图片和进度
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// The ticks end with the screen.
			while (!isDestroyed()) {
				try {
					// The sleep comes first, so the first refresh happens about two seconds after
					// start. An interrupt is logged and the loop goes on.
					Thread.sleep(2000);
					DoorbellPictureActivity.this.count++;
					// The message carries no data. It only signals the UI thread to refresh.
					DoorbellPictureActivity.this.mHandler
							.sendMessage(mHandler.obtainMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshUI();
		};

	};

	private void refreshUI() {
		// An empty array means no picture has arrived yet, and null that none could be had, so
		// the current image is kept.
		if (Camera.bytPic1 != null && Camera.bytPic1.length != 0) {
			displayImage(Camera.bytPic1);

		}
		// Runs on every tick, whether or not a picture was shown.
		bar.setProgress(count);
	}
}
