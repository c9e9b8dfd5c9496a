/*
 * Fetches a camera's stored picture for one event, shows it and saves it as a JPEG. onCreate reads
 * the event time, UUID and UID from the intent extras. It finds the camera with the matching UUID
 * in DeviceListActivity.CameraList, registers for its callbacks and sends the picture request. A
 * polling thread then sends a message every two seconds, and mHandler runs refreshUI on the UI
 * thread. refreshUI checks the shared Camera.bytPic1, advances the progress bar and, on the first
 * non-empty result, shows and saves the picture. Polling stops when thread is set to null: on
 * failure, after the save, on the back key or in onDestroy.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.galnedor.AnyLinkStart.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class ViewRemotePicActivity extends Activity implements View.OnClickListener,IRegisterIOTCListener {

	private ImageButton btnBack;//返回
	private MyCamera mCamera;
	private ImageView img;
	private ProgressBar bar;
	// The loop in mRunnable runs while this is non-null, and volatile makes the null written by
	// other methods visible to it.
	private volatile Thread thread;
	// Ticks since polling began, used as progress out of 100. There is one tick every two seconds,
	// so after 10 s the bar shows 5.
	private int count = 0;
	int n = 0;
	// Ensures the picture is shown and saved once, even when ticks already queued arrive after
	// polling has stopped.
	public boolean isFirst = true;
	private byte[] bytPic;
	private boolean haveSaved = false;
	public  String            mDevUUID;
	public  String                 mDevUID;
	private byte[] mEvtTime2;
	public  int mCameraChannel;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_view_remote_pic);

		btnBack = (ImageButton) this.findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		img = (ImageView) this.findViewById(R.id.imageView1_remotepic);
		bar = (ProgressBar) this.findViewById(R.id.progressBar1_pic);
		bar.setIndeterminate(false);
		
        Bundle bundle = this.getIntent().getExtras();
        mEvtTime2=bundle.getByteArray("event_time2");
        mDevUUID = bundle.getString("dev_uuid");
        mDevUID = bundle.getString("dev_uid");
		// UUIDs are compared ignoring case. With no match, mCamera stays null, no request is sent
		// and polling still starts.
		for(MyCamera camera : DeviceListActivity.CameraList)
		{
			if(mDevUUID.equalsIgnoreCase(camera.getUUID()))
			{
				mCamera = camera;
				mCamera.registerIOTCListener(this);
		        mCamera.resetEventCount();
		        reqViewPic(new AVIOCTRLDEFs.STimeDay(mEvtTime2));
		        break;
			}
		}
		
		bar.setVisibility(View.VISIBLE);
		bar.setMax(100);
		bar.setProgress(0);//设置进度条开始值
		// 创建耗时线程，通过Handler更新界面
		thread = new Thread(mRunnable);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		thread = null;
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
	}

	/**
	 * 通过返回键结束线程
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // A back key press stops polling and closes the screen, and returns false instead of
	    // passing the event on.
	    boolean flag;
	    if (event.getAction() == KeyEvent.ACTION_DOWN
	            && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	    {
	        thread = null;// 停止线程
	        finish();
	        flag = false;
	    } else {
	        flag = super.dispatchKeyEvent(event);
	    }
	    return flag;
	}

	/**
	 * 模拟按步下载数据
	 */
	private Runnable mRunnable = new Runnable() {
	    public void run() {
	        while (thread != null) {
	            try {
	                Thread.sleep(2000);
	                count++;
	                mHandler.sendMessage(mHandler.obtainMessage());//通知handler的handler message去刷新界面
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	};

	/**
	 * 通过message更新界面
	 */
	private Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        refreshUI();
	    }
	};
	
	/**
	 * 显示图片
	 * @param b
	 */
	private void displayImage(byte[] b)
	{
		Log.v("TAG--","b.length = "+b.length);
		Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		img.setImageBitmap(bitmap);
		
	}
	
	/**
	 * 更新图片下载中的界面，及下载后显示图片
	 */
	private void refreshUI() {
        // Null ends polling with a failure toast. An empty array means nothing has arrived yet, so
        // only the progress moves.
        if(Camera.bytPic1 == null)
        {
        	Toast.makeText(ViewRemotePicActivity.this,getText(R.string.txtDownloadFailed), Toast.LENGTH_SHORT).show();
        	thread = null;
        	return;
        }
        // 更新进度
        if(Camera.bytPic1.length!=0)
        {
            if(isFirst)
            {
               bytPic = Camera.bytPic1;
            	displayImage(Camera.bytPic1);
                bar.setVisibility(View.INVISIBLE);
                // saveToFile writes bytPic, so bytPic must be assigned above before this call.
                saveToFile();
                isFirst = false;
                thread = null;
            }
        }
        bar.setProgress(count);
	}//end refreshUI

	/**
	 * 在线发送获取图片请求
	 * @param mEvtTime
	 */
	public void reqViewPic(AVIOCTRLDEFs.STimeDay mEvtTime) {
		// The request goes out on channel 0. mCameraChannel is never assigned in this class, so it
		// stays 0 unless set from outside. The picture itself is read later from Camera.bytPic1,
		// not from the reply handed to receiveIOCtrlData.
		mCamera.sendIOCtrl(0, -16775926,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(mCameraChannel,
                		16,
                		0, mEvtTime.toByteArray()));
		Log.v("TAG--","send");
		}
	/**
	 * 保存图片到本地sd
	 */
	public void saveToFile(){
		Log.v("TAG--","strUID= "+mDevUID);
		String pathDownStr;
		// There is one folder per device UID. A save at 14:05:09 gives a file name ending in
		// _140509.jpg.
		pathDownStr = Environment.getExternalStorageDirectory()
				+ "/Snooperscope/downloadpic/" + mDevUID;

		String msgTime;
		// "HH" is the 24-hour clock. A second save with the same name replaces the first file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date curDate = new Date();//获取当前时间
		msgTime = sdf.format(curDate);

		File folder = new File(pathDownStr);

		String picName = "SY_" + msgTime;
		try {
			if (!folder.exists()) // 判断文件夹是否存在
				folder.mkdirs(); // 如果不存在则新建文件夹
			File file = new File(folder, picName + ".jpg"); // 在指定的文件夹中创建文件
			OutputStream os = new FileOutputStream(file);
			// The stream is closed in finally even if the write fails. An IOException then leaves
			// haveSaved false, so the failure toast is shown.
			try {
				os.write(bytPic);
				os.flush();
			} finally {
				os.close();
			}
			Log.v("TAG--","图片保存成功！");
			haveSaved = true;
		} catch (FileNotFoundException e) {
			Log.v("TAG--","FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.v("TAG--","Exception");
			e.printStackTrace();
		}
		Toast.makeText(this, getText(haveSaved ? R.string.txtDownloadSuccess : R.string.txtDownloadFailed), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 点击返回按钮关闭界面
	 */
	public void onClick(View view) {
     if(view.equals(btnBack)) {
          finish();
         }
      }
    @Override
	public void receiveSessionInfo(Camera camera, int resultCode){}
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
    	public void handleMessage(Message msg) 
        {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");//接收到返回数据
            int sessionChannel = bundle.getInt("sessionChannel");//接收到session通道

            // Every message type falls to default, so the replies that reach this handler change
            // nothing on screen.
            switch (msg.what) 
            {
            	default:
            		break;
            }   
            super.handleMessage(msg);
	   }
    };
    
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Only replies from the camera found in onCreate are passed on. The channel and data
		// travel in a Bundle and msg.what holds the message type, so the work moves to the
		// handler's thread.
		if(mCamera == camera)
		{
			Bundle bundle = new Bundle();
		    bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData,
			int nWidth, int nHeight) {}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framehead, int headlen, byte[] data, int datalen) {}

}
