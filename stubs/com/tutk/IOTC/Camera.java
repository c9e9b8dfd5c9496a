package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera SDK's client of one camera. It keeps the real state of the session and
 * its channels and a real listener list. The camera itself is a plain stand-in: it is always
 * reachable and accepts any password, keeps the requests it is sent, and sends nothing by itself.
 * The device-side methods at the end play the camera: they deliver to every listener what a
 * camera would send.
 */
public class Camera {
	/** The event picture the camera last sent; empty until one arrives. */
	public static byte[] bytPic1 = new byte[0];

	/** One IO control request the app sent, as the camera received it. */
	public static class IOCtrl {
		public final int channel;
		public final int type;
		public final byte[] data;

		IOCtrl(int channel, int type, byte[] data) {
			this.channel = channel;
			this.type = type;
			this.data = data;
		}
	}

	private static final int SESSION_MODE_LAN = 2;
	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final Set<Integer> mChannels = new HashSet<Integer>();
	private final Set<Integer> mShowing = new HashSet<Integer>();
	private final Set<Integer> mListening = new HashSet<Integer>();
	private final Set<Integer> mMuted = new HashSet<Integer>();
	private final Map<Integer, Bitmap> mLastFrames = new HashMap<Integer, Bitmap>();
	public final List<IOCtrl> mRequests = new CopyOnWriteArrayList<IOCtrl>();
	private boolean mSessionConnected = false;

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mListeners.remove(listener);
	}

	public void connect(String uid) {
		deliverSessionInfo(1);
		synchronized (this) {
			mSessionConnected = true;
		}
		deliverSessionInfo(2);
	}

	public synchronized void disconnect() {
		mSessionConnected = false;
		mChannels.clear();
		mShowing.clear();
		mListening.clear();
	}

	public void start(int avChannel, String viewAccount, String viewPassword) {
		synchronized (this) {
			if (!mSessionConnected)
				return;
			mChannels.add(avChannel);
		}
		deliverChannelInfo(avChannel, 2);
	}

	public synchronized void stop(int avChannel) {
		mChannels.remove(avChannel);
		mShowing.remove(avChannel);
		mListening.remove(avChannel);
	}

	public synchronized void startShow(int avChannel) {
		if (mChannels.contains(avChannel))
			mShowing.add(avChannel);
	}

	public synchronized void stopShow(int avChannel) {
		mShowing.remove(avChannel);
	}

	public synchronized void startListening(int avChannel) {
		if (mChannels.contains(avChannel))
			mListening.add(avChannel);
	}

	public synchronized void stopListening(int avChannel) {
		mListening.remove(avChannel);
	}

	public void stopSpeaking(int avChannel) {
		// The stand-in never speaks to the camera, so there is nothing to stop.
	}

	public synchronized void SetMute(int avChannel, boolean mute) {
		if (mute)
			mMuted.add(avChannel);
		else
			mMuted.remove(avChannel);
	}

	public synchronized boolean isSessionConnected() {
		return mSessionConnected;
	}

	public synchronized boolean isChannelConnected(int avChannel) {
		return mSessionConnected && mChannels.contains(avChannel);
	}

	public synchronized boolean isShowing(int avChannel) {
		return mShowing.contains(avChannel);
	}

	public synchronized boolean isListening(int avChannel) {
		return mListening.contains(avChannel);
	}

	/** -1 without a session; the stand-in camera is always reached on the local network. */
	public synchronized int getSessionMode() {
		return mSessionConnected ? SESSION_MODE_LAN : -1;
	}

	public void sendIOCtrl(int avChannel, int type, byte[] data) {
		mRequests.add(new IOCtrl(avChannel, type, data));
	}

	public synchronized Bitmap Snapshot(int avChannel) {
		return mLastFrames.get(avChannel);
	}

	// The camera's side, as the SDK hands it to the listeners.

	public void deliverSessionInfo(int resultCode) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveSessionInfo(this, resultCode);
	}

	public void deliverChannelInfo(int avChannel, int resultCode) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveChannelInfo(this, avChannel, resultCode);
	}

	public void deliverIOCtrl(int avChannel, int type, byte[] data) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveIOCtrlData(this, avChannel, type, data);
	}

	public void deliverFrame(int avChannel, Bitmap bmp) {
		synchronized (this) {
			mLastFrames.put(avChannel, bmp);
		}
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveFrameData(this, avChannel, bmp);
	}

	public void deliverFrameInfo(int avChannel, long bitRate, int frameRate, int onlineNm) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveFrameInfo(this, avChannel, bitRate, frameRate, onlineNm, 0, 0);
	}

	public void deliverRawFrame(int avChannel, byte[] framehead, byte[] data) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveOriginalFrameData(this, avChannel, framehead, framehead.length, data, data.length);
	}
}
