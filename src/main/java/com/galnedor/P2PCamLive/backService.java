/*
 * Ties its lifetime to a camera taken from RealPlayActivity when a start command arrives. It
 * registers as that camera's listener and unregisters in onDestroy. Callbacks from that camera are
 * turned into Messages for handler.
 */
package com.galnedor.P2PCamLive;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.galnedor.P2PCam264.RealPlayActivity;
import com.galnedor.P2PCam264.MyCamera;

/**
 * Listens on RealPlayActivity.mCamera while started. IO control replies are passed to handler,
 * which only logs them.
 */
public class backService extends Service implements IRegisterIOTCListener {

	private MyCamera mCamera;

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("onBind", "----------------onBind-------------------");
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		Log.v("OnCreate", "----------------OnCreate-------------------");
		super.onCreate();
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		Log.v("onStartCommand", "----------------onStartCommand----------------");

		// The camera is read again on every start command. If RealPlayActivity.mCamera is null at
		// that moment, nothing is registered and no replies arrive.
		mCamera = RealPlayActivity.mCamera;
		if (mCamera != null) {
			Log.v("registerIOTCListener", "succeed");
			mCamera.registerIOTCListener(this);
		} 

		// START_STICKY has the system recreate the service after it is killed. The restart intent
		// may be null, and it is not used here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		Log.v("onDestroy", "onDestroy");
		System.out.println("service is destroy");
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			bundle.getByteArray("data");

			switch (msg.what) {
			// 接收到邮件回传数据
			case -16775915:
				Log.v("backService", "--------------receive------------");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		Log.v("backService", "-------------------receiveIOCtrlData----------------------");
		// Only the camera captured in onStartCommand is forwarded. Calls from other cameras are
		// only logged.
		if (this.mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
		
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
		
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {
		
	}

}
