/*
 * Downloads one recorded event from a camera into a file. onStartCommand copies the device and
 * event fields from EventListActivity's statics, finds the matching MyCamera in
 * DeviceListActivity.CameraList, registers as its listener and sends an IO control request. A
 * five-second timer gives up if no playback channel has arrived by then. IO control replies are
 * posted to a Handler on the main thread. The start reply sets mPlaybackChannel, opens the file
 * and starts the channel, and the end reply closes the file and stops the service. Raw frames for
 * that channel come into receiveOriginalFrameData and are appended. The outcome is published
 * through the static flags isDownload and ifFailed.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.AnyLinkStart.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DownloadRecordService extends Service implements IRegisterIOTCListener {
	/**
	 * A local message code posted by receiveFrameInfo; the handler ignores it.
	 */
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
	private MyCamera mCamera = null;
	private String mfilename = null;
	private final int MEDIA_STATE_STOPPED= 0;
    private final int MEDIA_STATE_PLAYING = 1;
    private final int MEDIA_STATE_OPENING =3;
	/**
	 * -1 means no playback channel yet or any more. Frame callbacks filter on it, and the timeout
	 * checks it.
	 */
	private int mPlaybackChannel = -1;
	/**
	 * OPENING lets the start reply through and arms the timeout; STOPPED and PLAYING make a late
	 * start reply be ignored.
	 */
	private int mMediaState = MEDIA_STATE_STOPPED;
	/**
	 * Static, so these results outlast this service instance and can be read by other classes.
	 */
	public static boolean isDownload = false;
	private String mDevUUID;
	private String mDevUID;
	private int mCameraChannel;
	private String mViewAcc;
	private String mViewPwd;
	private AVIOCTRLDEFs.STimeDay mEvtTime;
	private int mVideoWidth;
	private int mVideoHeight;
	int mCount = 0;
	private FileOperation mFile = null;
	public static boolean ifFailed = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.v("OnCreate", "----------------OnCreate-------------------");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		Log.v("onStartCommand", "----------------onStartCommand----------------");
		// mDevUUID must be non-null, because the lookup loop below calls equalsIgnoreCase on it.
		mDevUUID = EventListActivity.mDevUUID;
		mDevUID = EventListActivity.mDevUID;
		mCameraChannel = EventListActivity.mCameraChannel;
		mViewAcc = EventListActivity.mViewAcc;
		mViewPwd = EventListActivity.mViewPwd;
		// The request below calls mEvtTime.toByteArray(), so when no event time is given, mEvtTime
		// must already hold one.
		if (EventListActivity.mEvtTime2 != null)
			mEvtTime = new AVIOCTRLDEFs.STimeDay(EventListActivity.mEvtTime2);

		// Takes the first camera whose UUID matches, ignoring case. Registering here is why
		// onDestroy unregisters.
		for (MyCamera camera : DeviceListActivity.CameraList) {
			
			if (mDevUUID.equalsIgnoreCase(camera.getUUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				mCamera.resetEventCount();
				break;
			}
		}
		
		if (mCamera != null){
			Log.v("tag", "send request");
			mCamera.sendIOCtrl(0, 794,
					AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
							18, 0,
							mEvtTime.toByteArray()));
			mMediaState = MEDIA_STATE_OPENING;
			
			// give up if playback has not started within 5 seconds
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					
					if (mPlaybackChannel < 0 && mMediaState == MEDIA_STATE_OPENING) {
						mMediaState = MEDIA_STATE_STOPPED;
						ifFailed = true;
						stopService(new Intent("com.download_record").setPackage(getPackageName()));
						Toast.makeText(DownloadRecordService.this, getText(R.string.tips_play_record_timeout),
								Toast.LENGTH_SHORT).show();
					}
				}
			}, 1000 * 5);
		}
		// START_STICKY lets the system restart the service after it is killed.
		return START_STICKY;
	}
	@SuppressLint("NewApi")
	@Override
  public void receiveFrameData(Camera camera, final int avChannel, Bitmap bmp) {
		// Frames from other cameras or channels are dropped; only the last decoded frame size is
		// kept.
		if (mCamera != camera || avChannel != mPlaybackChannel)
			return;
		if (bmp == null)
			return;
		mVideoWidth = bmp.getWidth();
		mVideoHeight = bmp.getHeight();
		Log.v("getRecord", "-----bmp-size = " + bmp.getByteCount());
		Log.v("getRecord", "bitmap-width = " + bmp.getWidth());
		Log.v("getRecord", "bitmap-height = " + bmp.getHeight());
	}
	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory and returns the bytes; a failed flush
	 * or close is only logged.
	 */
	public byte[] getBitmapByte(Bitmap bitmap){
		 ByteArrayOutputStream out = new ByteArrayOutputStream();
		 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		 try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 return out.toByteArray();
		}
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, final int avChannel,
			long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		// Bundles the stream statistics and posts them to the main thread under
		// STS_CHANGE_CHANNEL_STREAMINFO.
		if (mCamera != camera || avChannel != mPlaybackChannel)
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putInt("videoFPS", frameRate);
		bundle.putLong("videoBPS", bitRate);
		bundle.putInt("frameCount", frameCount);
		bundle.putInt("inCompleteFrameCount", incompleteFrameCount);

		Message msg = handler.obtainMessage();
		msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, final int avChannel,
		final int avIOCtrlMsgType, byte[] data) {
		// Replies from this camera are posted with msg.what set to the reply type, so
		// handleMessage can switch on it. The payload travels in the bundle under "data".
		if (mCamera != camera)
			return;

		Bundle bundle = new Bundle();
		bundle.putInt("sessionChannel", avChannel);
		bundle.putByteArray("data", data);
		Message msg = new Message();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
		}
	
	/**
	 * Reads bytes up to the first zero and casts each to a char: {'a','b',0,'c'} gives "ab".
	 */
	private static String getString(byte[] data) {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0)
				break;
			sBuilder.append((char) data[i]);
		}

		return sBuilder.toString();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			switch (msg.what) {
			case STS_CHANGE_CHANNEL_STREAMINFO:

				break;
			case 795: {
				// playback reply: command at offset 0, result at offset 4
				int command = Packet.byteArrayToInt_Little(data, 0);
				int result = Packet.byteArrayToInt_Little(data, 4);
				switch (command) {
				case 7:
					System.out.println("AVIOCTRL_RECORD_PLAY_END");
					// Listening, display and the channel are stopped before the next request is
					// sent.
					if (mPlaybackChannel >= 0 && mCamera != null) {
						mCamera.stopListening(mPlaybackChannel);
						mCamera.stopShow(mPlaybackChannel);
						mCamera.stop(mPlaybackChannel);
						mCamera.sendIOCtrl(0, 794,
								AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
										1, 0,
										mEvtTime.toByteArray()));
					}
					// Frames are written on the camera's thread, so the file is closed and the channel
					// let go under the same lock; no later frame opens a new file. Without a file, or
					// after a failed write, nothing whole was downloaded.
					synchronized (DownloadRecordService.this) {
						isDownload = mFile != null && mFile.mState;
						if (mFile != null)
							mFile.Close();
						mFile = null;
						mPlaybackChannel = -1;
					}
					// ifFailed is the inverse of isDownload, so exactly one of them reports the
					// outcome.
					ifFailed = !isDownload;
					Log.i("getRecord", "下载完毕");
					// Stopping the service leads to onDestroy, which unregisters the listener.
					stopService(new Intent("com.download_record").setPackage(getPackageName()));
					Toast.makeText(DownloadRecordService.this, getText(isDownload ? R.string.tips_download_record_end : R.string.tips_play_record_failed),
						Toast.LENGTH_LONG).show();
					mMediaState = MEDIA_STATE_STOPPED;
					break;

				case 16:
					System.out.println("AVIOCTRL_RECORD_PLAY_START");
					// A start reply that arrives after the timeout, or after a first start, is
					// ignored.
					if (mMediaState != MEDIA_STATE_OPENING)
					break;
					 
					// Only 0 to 31 is accepted as a playback channel; a result of -1 or 32 ends
					// the download as a failure.
					if(result < 0 || result > 31){
						Toast.makeText(DownloadRecordService.this, getText(R.string.tips_play_record_failed), Toast.LENGTH_SHORT).show();
						ifFailed = true;
						mMediaState = MEDIA_STATE_STOPPED;
						stopService(new Intent("com.download_record").setPackage(getPackageName()));
						break;
					}
					mPlaybackChannel = result;
					mMediaState = MEDIA_STATE_PLAYING;
					byte info[] = new byte[32];
					// The name field is the 32 bytes from offset 8, so data must be at least 40
					// bytes long or arraycopy throws.
					System.arraycopy(data, 8, info, 0, 32);
					// Looks for "avi" at any offset from 0 to 28. On a match the name is the whole
					// field up to its first zero, not just from the match, so "rec01.avi\0..."
					// gives "rec01.avi". With no match, mfilename keeps its earlier value.
					for(int i = 0; i < (32 - 3); i++){
						if( (char)info[i] == 'a' &&
						    (char)info[i+1] == 'v' &&
						    (char)info[i+2] == 'i'	){
							mfilename = getString(info);
							
							// Opened only once; a frame that arrived first may already have
							// created the file.
							if(mFile == null){
								Log.e("tag", "Uid=="+mDevUID+"recname=" + mfilename);
								mFile = new FileOperation(mDevUID,mfilename);
								}
								break;
							}
						}
						
					if (mCamera != null) {
						// Starting the channel with the view credentials is what makes frames
						// arrive at the callbacks above.
						mCamera.start(mPlaybackChannel, mViewAcc, mViewPwd);
						mCamera.startShow(mPlaybackChannel);
						mCamera.startListening(mPlaybackChannel);
					}
									
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Synchronized on this service, like the block in the end reply that closes the file.
	 */
	@Override
	public synchronized void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framehead, int headlen, byte[] data, int dataLen){
		// Like the frame callbacks above, only this camera's playback channel is written. If no
		// name has arrived yet, FileOperation falls back to a time-based name.
		if (mCamera != camera || avChannel != mPlaybackChannel)
			return;
		if (mFile == null) {
			Log.e("tag", "Uid=" + mDevUID + "filename=" + mfilename);
			mFile = new FileOperation(mDevUID, mfilename);
		}
		Log.v("frame", "data.length = " + data.length);
		String signature = "TUTKH264";
		// Each record is the 8-byte signature, then a 4-byte little-endian length of header plus
		// payload, then the header, then the payload. A length of 300 (0x12C) is written as 2C 01
		// 00 00.
		int nDataLen = headlen + dataLen;
		byte[] datalen = new byte[] { 
	            Integer.valueOf((nDataLen >> 0) & 0xFF).byteValue(), // 整数右移N位
	            Integer.valueOf((nDataLen >> 8) & 0xFF).byteValue(), 
	            Integer.valueOf((nDataLen >> 16) & 0xFF).byteValue(), 
	            Integer.valueOf((nDataLen >> 24) & 0xFF).byteValue() };
		// The signature is ASCII, so its char length equals its byte length.
		mFile.WriteData(signature.getBytes(), signature.length());
		mFile.WriteData(datalen, 4);
		mFile.WriteData(framehead, headlen);
		mFile.WriteData(data, dataLen);
	}
	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth,
		                   int nHeight){
		// RGB frames are not used in this download.
		return;
	}
	
	}
