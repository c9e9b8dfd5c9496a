/*
 * Keeps the app-wide camera lists and drives them from this tab. The add dialog builds a
 * DeviceInfo and a MyCamera together and appends both at the same index. It then connects the
 * camera and asks it for its streams. Each camera's session results go to the handler with the
 * camera as the message object, become a status string on the DeviceInfo at the camera's index,
 * and redraw the list. A tap on a row opens an action dialog whose choice picks the next screen,
 * with the camera's identifiers sent as intent extras.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.galnedor.AnyLinkStart.R;
import com.galnedor.P2PCamLive.DoorbellPictureActivity;
import com.galnedor.P2PCamLive.SendEmailActivity;
import com.example.TUTKPushNotification.OfflineWarnningActivity;
import com.example.TUTKPushNotification.WarningNoticeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The devices tab: lists the cameras with their connection state, adds a camera, and opens the
 * screens of the camera tapped. DeviceList and CameraList hold the cameras at the same positions
 * for as long as the app runs.
 */
@SuppressLint("HandlerLeak")
public class DeviceListActivity extends Activity implements IRegisterIOTCListener {

	/**
	 * Static, so the lists outlive this activity; any add or remove must touch both lists at the
	 * same index, because the handler maps a camera's position in CameraList to the DeviceInfo at
	 * that position.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();

	/**
	 * Reads DeviceList directly, so notifyDataSetChanged must follow each change to that list.
	 */
	private DeviceListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicelist);

		ListView listView = (ListView) findViewById(R.id.lstDeviceList);
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDeviceActions(position);
			}
		});
		findViewById(R.id.btnAddDevice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDevice();
			}
		});
		// Cameras added before this activity was created get this instance as a listener, so their
		// session results reach the handler too.
		for (MyCamera camera : CameraList)
			camera.registerIOTCListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the cameras stop calling into a destroyed activity.
		for (MyCamera camera : CameraList)
			camera.unregisterIOTCListener(this);
	}

	private void showAddDevice() {
		final View form = LayoutInflater.from(this).inflate(R.layout.add_device, null);
		new AlertDialog.Builder(this).setTitle(R.string.txtAddDevice).setView(form)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the UID is trimmed; the name, account and password are passed
						// exactly as typed.
						addDevice(getText(form, R.id.edtNickName), getText(form, R.id.edtUID).trim(),
								getText(form, R.id.edtViewAccount), getText(form, R.id.edtViewPassword));
					}
				}).show();
	}

	private static String getText(View form, int id) {
		return ((EditText) form.findViewById(id)).getText().toString();
	}

	public void addDevice(String nickName, String uid, String viewAccount, String viewPassword) {
		// An empty UID only shows an alert; nothing is added to either list.
		if (uid.length() == 0) {
			MainActivity.showAlert(this, getText(R.string.txtAddDevice), getText(R.string.tips_no_uid), getText(R.string.ok));
			return;
		}
		// A fresh random UUID ties the DeviceInfo and the MyCamera together; EventListActivity
		// finds the camera by comparing it, ignoring case.
		String uuid = UUID.randomUUID().toString();
		// Status starts as the connecting text until a session result replaces it, and every
		// camera added here uses channel 0.
		DeviceInfo dev = new DeviceInfo(uuid, nickName, uid, viewAccount, viewPassword, getText(R.string.connstus_connecting).toString(), 0);
		MyCamera camera = new MyCamera(nickName, uid, uuid);
		// Both appends happen before the adapter is notified, so getView never sees the lists out
		// of step.
		DeviceList.add(dev);
		CameraList.add(camera);
		adapter.notifyDataSetChanged();

		// Registered before connect, so session results from this connection reach the handler.
		camera.registerIOTCListener(this);
		camera.connect(uid);
		camera.start(dev.ChannelIndex, viewAccount, viewPassword);
		// MyCamera parses the reply itself and stores the stream list that getSupportedStream
		// returns.
		camera.sendIOCtrl(dev.ChannelIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
	}

	private void showDeviceActions(final int position) {
		new AlertDialog.Builder(this).setTitle(DeviceList.get(position).NickName)
				.setItems(R.array.device_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Looks the entry up again by position when the choice is made.
						DeviceInfo dev = DeviceList.get(position);
						Intent intent = new Intent();
						intent.putExtra("dev_uid", dev.UID);
						intent.putExtra("dev_uuid", dev.UUID);
						// which is the index in R.array.device_actions: 0 opens the event list
						// with the full login details, 1 to 3 get only the UID and UUID, and any
						// other index opens the doorbell pictures with the channel.
						switch (which) {
						case 0:
							intent.putExtra("dev_nickname", dev.NickName);
							intent.putExtra("conn_status", dev.Status);
							intent.putExtra("view_acc", dev.View_Account);
							intent.putExtra("view_pwd", dev.View_Password);
							intent.putExtra("camera_channel", dev.ChannelIndex);
							intent.setClass(DeviceListActivity.this, EventListActivity.class);
							break;
						case 1:
							intent.setClass(DeviceListActivity.this, SendEmailActivity.class);
							break;
						case 2:
							intent.setClass(DeviceListActivity.this, WarningNoticeActivity.class);
							break;
						case 3:
							intent.setClass(DeviceListActivity.this, OfflineWarnningActivity.class);
							break;
						default:
							intent.putExtra("channel", dev.ChannelIndex);
							intent.setClass(DeviceListActivity.this, DoorbellPictureActivity.class);
							break;
						}
						startActivity(intent);
					}
				}).show();
	}

	/** Session result codes, as RealPlayActivity reads them, shown as the camera's state. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// indexOf compares with equals, so a message for a camera no longer in CameraList is
			// dropped.
			int index = CameraList.indexOf(msg.obj);
			if (index < 0)
				return;
			int status;
			// msg.what is the session result code; only 1 to 5 and 8 change the text, for example
			// 5 sets the wrong-password string, and any other code leaves the status as it was.
			switch (msg.what) {
			case 1:
				status = R.string.connstus_connecting;
				break;
			case 2:
				status = R.string.connstus_connected;
				break;
			case 3:
				status = R.string.connstus_disconnect;
				break;
			case 4:
				status = R.string.connstus_unknown_device;
				break;
			case 5:
				status = R.string.connstus_wrong_password;
				break;
			case 8:
				status = R.string.connstus_connection_failed;
				break;
			default:
				return;
			}
			DeviceList.get(index).Status = getText(status).toString();
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
		// The handler was created with this activity on the main thread, so the list update runs
		// there whatever thread this callback comes on.
		handler.obtainMessage(resultCode, camera).sendToTarget();
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {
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

	private class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DeviceListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return DeviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return DeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; the adapter has no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated only when none is given.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.simple_device_list, null);
			DeviceInfo dev = DeviceList.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(dev.NickName);
			((TextView) convertView.findViewById(R.id.info)).setText(dev.UID + "  " + dev.Status);
			return convertView;
		}
	}
}
