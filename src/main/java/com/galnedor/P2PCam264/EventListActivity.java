/*
 * Fetches and lists one camera's events. onCreate copies the device extras into statics, finds the
 * MyCamera with the same UUID, listens to it, and asks on the given channel for the events of the
 * last 24 hours. The reply comes through receiveIOCtrlData to the handler, which parses each event
 * into a row with its display time, type text and raw time bytes. A tap stores the row's raw time
 * in mEvtTime2 before offering the actions, so the download service and the picture screen both
 * act on the chosen event.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.AnyLinkStart.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The events a camera recorded over the past day. A tap on one offers to download its recording
 * (DownloadRecordService, which reads the request from the statics here) or to view its picture.
 */
@SuppressLint("HandlerLeak")
public class EventListActivity extends ListActivity implements IRegisterIOTCListener {
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; the L suffix makes the product a long.
	 */
	private static final long SEARCH_PERIOD_MS = 24L * 60 * 60 * 1000;
	// Per event in the reply: its STimeDay, type and status bytes, and two reserved bytes.
	private static final int EVENT_SIZE = AVIOCTRLDEFs.STimeDay.SIZE + 4;

	/**
	 * Static so that DownloadRecordService can read the current request; each onCreate overwrites
	 * them.
	 */
	public static String mDevUUID;
	public static String mDevUID;
	public static int mCameraChannel;
	public static String mViewAcc;
	public static String mViewPwd;
	public static byte[] mEvtTime2;

	private MyCamera mCamera;
	private final List<Map<String, Object>> mEvents = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		mDevUUID = bundle.getString("dev_uuid");
		mDevUID = bundle.getString("dev_uid");
		mCameraChannel = bundle.getInt("camera_channel");
		mViewAcc = bundle.getString("view_acc");
		mViewPwd = bundle.getString("view_pwd");
		setTitle(bundle.getString("dev_nickname"));

		mAdapter = new SimpleAdapter(this, mEvents, android.R.layout.simple_list_item_2,
				new String[] { "time", "type" }, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(mAdapter);

		// If no camera has this UUID, no request is sent and the list stays empty.
		for (MyCamera camera : DeviceListActivity.CameraList) {
			if (mDevUUID.equalsIgnoreCase(camera.getUUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				long now = System.currentTimeMillis();
				mCamera.sendIOCtrl(mCameraChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseContent(mCameraChannel, now - SEARCH_PERIOD_MS, now, (byte) 0, (byte) 0));
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Set before the dialog opens, because the service gets no extras and reads the chosen
		// event's time from here.
		mEvtTime2 = (byte[]) mEvents.get(position).get("time2");
		new AlertDialog.Builder(this).setItems(R.array.event_actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startService(new Intent(EventListActivity.this, DownloadRecordService.class));
				} else {
					Intent intent = new Intent(EventListActivity.this, ViewRemotePicActivity.class);
					intent.putExtra("event_time2", mEvtTime2);
					intent.putExtra("dev_uuid", mDevUUID);
					intent.putExtra("dev_uid", mDevUID);
					startActivity(intent);
				}
			}
		}).show();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = (byte[]) msg.obj;
			// The reply is a 4-byte little-endian count followed by that many fixed-size events
			// from byte 4; for example event 2 starts at 4 + 2 × EVENT_SIZE, and its type byte
			// comes right after its time.
			int count = Packet.byteArrayToInt_Little(data, 0);
			for (int i = 0; i < count; i++) {
				int offset = 4 + i * EVENT_SIZE;
				byte[] time = Arrays.copyOfRange(data, offset, offset + AVIOCTRLDEFs.STimeDay.SIZE);
				Map<String, Object> event = new HashMap<String, Object>();
				event.put("time", new AVIOCTRLDEFs.STimeDay(time).getLocalTime());
				event.put("type", MainActivity.getEventType(EventListActivity.this, data[offset + AVIOCTRLDEFs.STimeDay.SIZE], false));
				// The raw time bytes are kept so they can go unchanged to the download and picture
				// requests.
				event.put("time2", time);
				mEvents.add(event);
			}
			// Rows are only ever appended, so a second reply would add to the list rather than
			// replace it.
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Passes on only this screen's camera and the list reply; posting it runs the parse on the
		// main thread, where the adapter's data is changed.
		if (camera == mCamera && avIOCtrlMsgType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP)
			handler.obtainMessage(avIOCtrlMsgType, data).sendToTarget();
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
