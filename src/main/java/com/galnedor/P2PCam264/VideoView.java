/*
 * Draws the latest frame of the camera channel attached to it, with a focus border on top.
 * attachCamera makes it a listener, and receiveFrameData keeps only that camera's frames on that
 * channel, storing each bitmap for SingleMonitor's draw. deattachCamera stops the listening.
 * Redraws go through postInvalidate, so the frame callbacks and the state setters can run off the
 * main thread.
 */
package com.galnedor.P2PCam264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;

/**
 * The monitor of one VideoFrame: it draws each picture of the camera channel attached to it, and
 * a border while its frame has the focus.
 */
public class VideoView extends SingleMonitor implements IRegisterIOTCListener {
	/**
	 * Position of its frame in VideoContainer, set once at creation.
	 */
	public int mSerial;
	private MyCamera mCamera;
	private int mChannel;
	private boolean mbFocus = false;
	private final Paint mFocusPaint = new Paint();

	public VideoView(Context context, int serial) {
		super(context, null);
		mSerial = serial;
		mFocusPaint.setColor(Color.rgb(41, 154, 231));
		mFocusPaint.setStyle(Paint.Style.STROKE);
		mFocusPaint.setStrokeWidth(4);
	}

	public void attachCamera(MyCamera camera, int channel) {
		mCamera = camera;
		mChannel = channel;
		// A null camera is stored without registering, so no frame matches until another camera is
		// attached.
		if (camera != null)
			camera.registerIOTCListener(this);
	}

	/**
	 * mChannel is left as it was; clearing mCamera alone is enough to stop frames from matching.
	 */
	public void deattachCamera() {
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
		mCamera = null;
	}

	public void ClearDraw() {
		mBitmap = null;
		postInvalidate();
	}

	public void SetFocusState(boolean bFocus) {
		mbFocus = bFocus;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mbFocus)
			canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, mFocusPaint);
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		// Several views may listen to one camera, so this check keeps each view to its own camera
		// and channel.
		if (camera == mCamera && avChannel == mChannel) {
			mBitmap = bmp;
			postInvalidate();
		}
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
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {
	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {
	}
}
