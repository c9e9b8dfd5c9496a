package com.galnedor.P2PCam264;

import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Plays a recording as RealPlayActivity and DownloadRecordService write it: records of "TUTKH264",
 * the length of header and data as 4 little-endian bytes, a 16-byte frame header, then H.264
 * Annex-B data. Each decoded picture goes to the FilePlaybackInterface as R, G, B bytes.
 */
public class FilePlayer {
	private static final String TAG = "FilePlayer";
	private static final byte[] SIGNATURE = "TUTKH264".getBytes();
	private static final int FRAME_HEAD_LEN = 16;
	private static final int FRAME_INTERVAL_MS = 40;
	private static int sLastHandle = 0;

	private String mPath;
	private int mHandle = 0;
	private FilePlaybackInterface mInterface;
	private volatile Thread mThread;

	/** Returns a handle for the file, or 0 when it is not a readable recording. */
	public synchronized int AVOpenFileDecoder(byte[] path) {
		String filePath = new String(path);
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(filePath)))) {
			byte[] signature = new byte[SIGNATURE.length];
			in.readFully(signature);
			if (!Arrays.equals(signature, SIGNATURE))
				return 0;
		} catch (IOException e) {
			Log.v(TAG, "cannot open " + filePath);
			return 0;
		}
		mPath = filePath;
		mHandle = ++sLastHandle;
		return mHandle;
	}

	public void SetFilePlaybackInterface(FilePlaybackInterface playbackInterface) {
		mInterface = playbackInterface;
	}

	public synchronized void AVStartFilePlay(int handle) {
		if (handle == 0 || handle != mHandle || mThread != null)
			return;
		final String path = mPath;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				play(path);
			}
		});
		mThread.start();
	}

	public synchronized void AVStopFilePlay(int handle) {
		Thread thread = mThread;
		mThread = null;
		if (thread != null)
			thread.interrupt();
	}

	public synchronized void AVCloseFileDecoder(int handle) {
		if (handle == mHandle) {
			AVStopFilePlay(handle);
			mHandle = 0;
			mPath = null;
		}
	}

	private void play(String path) {
		H264Decoder decoder = new H264Decoder();
		Transform toRgb = ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB);
		int nValues = 0;
		// The decoder keeps earlier pictures as references, so each picture gets a buffer of its
		// own, sized as the last one was (the first one as the largest size expected).
		int width = 1920, height = 1088;
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			byte[] signature = new byte[SIGNATURE.length];
			byte[] len = new byte[4];
			while (mThread == Thread.currentThread()) {
				in.readFully(signature);
				in.readFully(len);
				int recordLen = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24;
				if (!Arrays.equals(signature, SIGNATURE) || recordLen < FRAME_HEAD_LEN)
					break;
				byte[] record = new byte[recordLen];
				in.readFully(record);
				ByteBuffer data = ByteBuffer.wrap(record, FRAME_HEAD_LEN, recordLen - FRAME_HEAD_LEN);
				Picture yuv;
				try {
					yuv = decoder.decodeFrame(data, Picture.create(width, height, ColorSpace.YUV420J).getData());
				} catch (RuntimeException e) {
					// A damaged frame that the decoder cannot read is skipped.
					Log.v(TAG, "cannot decode a frame of " + path);
					yuv = null;
				}
				if (yuv == null)
					continue;
				width = yuv.getWidth();
				height = yuv.getHeight();
				Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
				toRgb.transform(yuv, rgb);
				FilePlaybackInterface playbackInterface = mInterface;
				if (playbackInterface != null)
					playbackInterface.FilePlaybackCallback(0, toRgb(rgb), rgb.getWidth(), rgb.getHeight(), 0, nValues++);
				Thread.sleep(FRAME_INTERVAL_MS);
			}
		} catch (EOFException e) {
			Log.v(TAG, "end of " + path);
		} catch (IOException e) {
			Log.v(TAG, "cannot read " + path);
		} catch (InterruptedException e) {
			Log.v(TAG, "stopped");
		}
	}

	/** jcodec's interleaved RGB plane holds each value less 128. */
	private static byte[] toRgb(Picture rgb) {
		byte[] plane = rgb.getPlaneData(0);
		byte[] result = new byte[rgb.getWidth() * rgb.getHeight() * 3];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) (plane[i] + 128);
		return result;
	}
}
