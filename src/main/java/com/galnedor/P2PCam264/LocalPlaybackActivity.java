/*
 * Plays one local recording named by the "file_path" extra. It opens a decoder handle through
 * FilePlayer and registers a callback that writes each decoded frame into the SingleMonitor view,
 * then starts playback. onDestroy stops the decoder and closes it. onCreate must find the views
 * and build the callback before StartPlay, because StartPlay registers whatever mInterface holds
 * at that moment.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galnedor.AnyLinkStart.R;

@SuppressLint("DefaultLocale")
public class LocalPlaybackActivity extends Activity {
	private static final String TAG = "LocalPlaybackActivity";
	String mPlaybackFileName;

	public int mCurrentValues;
	public int mTotalValues;
	/**
	 * Zero means no decoder is open; StartPlay and StopPlay use it to decide whether a close is
	 * needed.
	 */
	public int mFilePlayHandle = 0;
	public int mSpeed = 1;
	public boolean mTracking = false;
	public boolean mbMute = false;
	public boolean mbPlay = false;
	public boolean mbPause = false;
	SingleMonitor mSinglMonitor;
	FilePlayer mFilePlayer;
	FilePlaybackInterface mInterface;

	public View.OnClickListener mOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		mPlaybackFileName = b.getString("file_path");
		Log.v(TAG, "PathFileName =" + mPlaybackFileName);

		setContentView(R.layout.localplayback);

		FindViews();
		InitContent();
		// Built after FindViews, so mSinglMonitor is already set when the first frame arrives, and
		// each frame is passed on with its width and height.
		mInterface = new FilePlaybackInterface() {
			
			@Override
			public void FilePlaybackCallback(int nChannel, byte[] buffer, int width,
					int height, int nType, int nValues) {
				Log.e("aaa", "++++++++++++++++++++======");
				mSinglMonitor.WriteIn(buffer, width, height);
			}
		};
		
		StartPlay();
	}

	public void FindViews() {
		mSinglMonitor = (SingleMonitor) findViewById(R.id.local_playback_video);

		mOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "[onClick]v.getId() =" + v.getId());
			}
		};
	}


	public void InitContent() {
	}

	public void StartPlay() {
		if (mFilePlayer == null) {
			mFilePlayer = new FilePlayer();
		}

		// Closing an existing handle first means a second StartPlay call reopens the file instead
		// of leaving the earlier decoder open.
		if (mFilePlayHandle != 0) {
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}

		/* open video play file */
		mFilePlayHandle = mFilePlayer.AVOpenFileDecoder(mPlaybackFileName.getBytes());

		/* register the callback that receives decoded frames */
		mFilePlayer.SetFilePlaybackInterface(mInterface);

		/* start playing the file */
		mFilePlayer.AVStartFilePlay(mFilePlayHandle);

		mbPlay = true;
	}

	public void StopPlay() {
		// Playback is stopped before the decoder is closed, and this only happens when a handle is
		// open, so repeated calls are harmless.
		if (mFilePlayHandle != 0) {
			mFilePlayer.AVStopFilePlay(mFilePlayHandle);
			mFilePlayer.AVCloseFileDecoder(mFilePlayHandle);
			mFilePlayHandle = 0;
		}
		mbPlay = false;
		mbPause = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on destroy so the decoder does not keep sending frames to a view that is going
		// away.
		StopPlay();
	}
}
