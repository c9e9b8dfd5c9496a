/*
 * Shows one camera channel's video with overlays, and blinks a record icon while recording.
 * LoadViews stacks a full-size VideoView with three overlays: a centred add icon, a centred
 * spinner and a bottom-right record icon. The state setters change which overlays are visible. For
 * recording, SetRecState sets the flag and startRecord launches a thread that sends mHandler a
 * message each second. mHandler then calls refreshUI on the thread that built the view. The thread
 * runs until thRecord stops pointing at it, which happens through SetRecState(false), detachment
 * or another startRecord.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galnedor.AnyLinkStart.R;

@SuppressLint("HandlerLeak") 
public class  VideoFrame  extends FrameLayout {
	public VideoView 	mMonitor;
	public int 				mSearial = 0;
	public boolean 			mbFocus = false;
	public boolean 			mbMax = false;
	public boolean 			mbPlay = false;
	public ImageView 	mImgAdd;
	public ProgressBar mProcessBar;
	public ImageView  mImgRec;
	public Context             mContext;
	private Paint mPaint;
	/**
	 * The loop in mRunnable runs only while this field still holds its own thread, and volatile
	 * makes a clearing from another thread visible to that loop.
	 */
	private volatile Thread thRecord;
	/**
	 * Read by refreshUI on each tick. While false, a tick hides the icon even if the thread is
	 * still running.
	 */
	private boolean isRecording = false;
	
	public VideoFrame(Context context, int nSearial) {
		 super(context);
		 mContext = context;
		 mSearial = nSearial;
		 mPaint =new Paint();//初始化
		 mPaint.setAntiAlias(true);
		 mPaint.setColor(Color.RED);
		 mPaint.setStyle(Paint.Style.STROKE);//空心
		 mPaint.setStrokeWidth(2);//线宽为2
		 LoadViews();
	}
	public VideoFrame(Context context, AttributeSet attrs, int nSearial) {
		super(context, attrs);
		mContext = context;
		mSearial = nSearial;
		 mPaint =new Paint();//初始化
		 mPaint.setAntiAlias(true);
		 mPaint.setColor(Color.RED);
		 mPaint.setStyle(Paint.Style.STROKE);//空心
		 mPaint.setStrokeWidth(2);//线宽为2
		 LoadViews();
	}
	public VideoFrame(Context context, AttributeSet attrs, int defStyle, int nSearial) {
		super(context, attrs, defStyle);
		mContext = context;
		mSearial = nSearial;
		 mPaint =new  Paint();//初始化
		 mPaint.setAntiAlias(true);
		 mPaint.setColor(Color.RED);
		 mPaint.setStyle(Paint.Style.STROKE);//空心
		 mPaint.setStrokeWidth(2);//线宽为2
		 LoadViews();
	}
	/**
	 * Later children draw on top, so the video sits underneath and the add icon, spinner and
	 * record icon sit over it.
	 */
	public void LoadViews(){
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.gravity = Gravity.CENTER;
		mMonitor = new VideoView(mContext,mSearial);
		addView(mMonitor, layout);
		//
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.CENTER;
		mImgAdd = new ImageView(mContext);
		mImgAdd.setImageResource(R.drawable.add_normal);
		mImgAdd.setClickable(true);
		addView(mImgAdd, layout);
		//
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.CENTER;
		mProcessBar = new ProgressBar(mContext);
		addView(mProcessBar, layout);
		mProcessBar.setVisibility(View.INVISIBLE);
		//record
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		mImgRec = new ImageView(mContext);
		mImgRec.setImageResource(R.drawable.controlbar_record_start);
		mImgRec.setVisibility(View.INVISIBLE);
		addView(mImgRec, layout);
	}
	
	/**
	 * Only focus makes the add icon clickable, and the monitor hears about the change after this
	 * frame is redrawn.
	 */
	public void SetFocusState(boolean bFocus){
		mbFocus = bFocus;
		if(mbFocus){
			mImgAdd.setImageResource(R.drawable.add_clicked);
			mImgAdd.setClickable(true);//点了之后是可以再点一次的
		}else{
			this.setBackgroundColor(Color.rgb(120,120, 120));
			mImgAdd.setImageResource(R.drawable.add_normal);
			mImgAdd.setClickable(false);
		}
		this.invalidate();
		mMonitor.SetFocusState(bFocus);
	}
	/**
	 * The icon changes are posted to the icon so they run on the UI thread, which lets callers on
	 * other threads use this. The monitor's drawing is cleared first in both cases.
	 */
	public void SetPlayState(boolean bPlay){
		mbPlay = bPlay;
		mMonitor.ClearDraw();
		if(mbPlay){
			mImgAdd.post(new Runnable(){
				@Override
				public void run() {
					mImgAdd.setVisibility(View.INVISIBLE);		}});
		}else{
			mImgAdd.post(new Runnable(){
				@Override
				public void run() {
					mImgAdd.setVisibility(View.VISIBLE);	}});
		}
	}
	/**
	 * This only sets the flag and the icon. Blinking also needs startRecord. Turning recording off
	 * clears thRecord, which ends the blink loop.
	 */
	public void SetRecState(boolean bRec){
		Log.v("bRec","----------------"+bRec);
		isRecording = bRec;
		if(bRec){
			
			mImgRec.setVisibility(View.VISIBLE);
		}else{
			mImgRec.setVisibility(View.INVISIBLE);
			thRecord = null;
		}
	}
	
	/**
	 * Whole seconds decide the blink: at 1001 s n is odd and the icon hides, and at 1002 s it
	 * shows.
	 */
	private void refreshUI() {
		if (!isRecording) {
			mImgRec.setVisibility(View.INVISIBLE);
		} else {
			int n = (int) (System.currentTimeMillis() / 1000);
			if (n % 2 == 0) {
				mImgRec.setVisibility(View.VISIBLE);
				mImgRec.setBackgroundResource(R.drawable.controlbar_record_start);
			} else if (n % 2 == 1){
				mImgRec.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Returns false with a toast when RealPlayActivity.SDCardTotalSize is 0 or below 50. For
	 * example, 30 gives the second toast, and 50 or more returns true.
	 */
	public boolean chargeSDCom(){
		boolean f = true;
		if(RealPlayActivity.SDCardTotalSize == 0){
			Toast.makeText(mContext, R.string.txtSDcardNone, Toast.LENGTH_SHORT).show();
			f = false;
		} else if(RealPlayActivity.SDCardTotalSize < 50) {
			Toast.makeText(mContext, R.string.txtSDcardLack, Toast.LENGTH_SHORT).show();
			f = false;
		}
		
		return f;
		
	}
	public void startRecord(){
		// mRunnable loops while thRecord is its own thread, so clearing or replacing it ends the
		// loop after the current one-second sleep.
		thRecord = null;
		thRecord = new Thread(mRunnable);
		thRecord.start();
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			while(thRecord == Thread.currentThread()) {
				try {
					for (int i = 0; i < 4; i++) {
					}
					Thread.sleep(1000);
					mHandler.sendMessage(mHandler.obtainMessage());//通知handler的handler message去刷新界面
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Built without a looper argument, so it binds to the thread that creates the view and runs
	 * refreshUI there.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshUI();
        }
	};
	
	/**
	 * When the busy state ends, the add icon comes back only if nothing is playing.
	 */
	public void SetBusyState(boolean bBusy){
		if(bBusy){
			mProcessBar.setVisibility(View.VISIBLE);
			mImgAdd.setVisibility(View.INVISIBLE);
		}
		else{
			mProcessBar.setVisibility(View.INVISIBLE);
			if(!mbPlay)
			mImgAdd.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * postInvalidate lets this be called off the UI thread.
	 */
	public void SetMax(boolean bMax){
		mbMax = bMax;
		this.postInvalidate();
	}
	public VideoView GetMonitor(){
		return mMonitor;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The blinking ends with the screen.
		thRecord = null;
	}
	
	
}
