package com.galnedor.P2PCam264;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

/**
 * A camera the user added: its name, UID and UUID, and the streams it reported in its reply to
 * IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ.
 */
public class MyCamera extends Camera implements IRegisterIOTCListener {
	private String mName;
	private String mUID;
	private String mUUID;
	private int[] mStreams = new int[0];

	public MyCamera(String name, String uid, String uuid) {
		mName = name;
		mUID = uid;
		mUUID = uuid;
		registerIOTCListener(this);
	}

	public String getName() {
		return mName;
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	/** One entry per stream, the stream's channel. */
	public int[] getSupportedStream() {
		return mStreams;
	}

	public void resetEventCount() {
		// The screens call this when they start listening; this app keeps no count of new events.
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		if (avIOCtrlMsgType != AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP)
			return;
		int count = Packet.byteArrayToInt_Little(data, 0);
		int[] streams = new int[count];
		for (int i = 0; i < count; i++)
			streams[i] = data[4 + i * 4 + 1];
		mStreams = streams;
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {
	}
}
