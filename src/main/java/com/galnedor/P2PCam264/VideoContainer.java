package com.galnedor.P2PCam264;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

/**
 * The live view's monitors: four VideoFrames in a grid. A tap on a frame gives it the focus; a tap
 * on the focused frame's add icon asks DeviceSelectActivity for the camera channel to show there.
 */
public class VideoContainer extends MonitorContainer {
	private RealPlayActivity mActivity;
	private VideoFrame[] mFrames = new VideoFrame[4];
	private int mFocus = 0;
	private int mMode = 4;

	public VideoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetActivity(RealPlayActivity activity) {
		mActivity = activity;
	}

	public void LoadViews() {
		for (int i = 0; i < mFrames.length; i++) {
			final int view_number = i;
			mFrames[i] = new VideoFrame(getContext(), i);
			mFrames[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SetFocus(view_number);
				}
			});
			mFrames[i].mImgAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, DeviceSelectActivity.class);
					intent.putExtra("view_number", view_number);
					mActivity.startActivityForResult(intent, 0);
				}
			});
			addView(mFrames[i], new LayoutParams(0, 0));
		}
		SetFocus(0);
	}

	/** nMode frames, a square number of them, share the container in a grid; the others are hidden. */
	public void SetInitMode(int nMode) {
		mMode = nMode;
		for (int i = 0; i < mFrames.length; i++)
			mFrames[i].setVisibility(i < nMode ? View.VISIBLE : View.GONE);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int columns = (int) Math.sqrt(mMode);
		int width = MeasureSpec.getSize(widthMeasureSpec) / columns;
		int height = MeasureSpec.getSize(heightMeasureSpec) / columns;
		for (int i = 0; i < mMode; i++) {
			LayoutParams params = (LayoutParams) mFrames[i].getLayoutParams();
			params.width = width;
			params.height = height;
			params.leftMargin = (i % columns) * width;
			params.topMargin = (i / columns) * height;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void SetFocus(int view_number) {
		mFocus = view_number;
		for (int i = 0; i < mFrames.length; i++)
			mFrames[i].SetFocusState(i == view_number);
	}

	public int GetFocusChannel() {
		return mFocus;
	}

	public VideoView GetMonitor(int i) {
		return mFrames[i].GetMonitor();
	}

	public void SetRecState(int i, boolean bRec) {
		mFrames[i].SetRecState(bRec);
		if (bRec)
			mFrames[i].startRecord();
	}

	public void SetPlayState(int i, boolean bPlay) {
		mFrames[i].SetPlayState(bPlay);
	}
}
