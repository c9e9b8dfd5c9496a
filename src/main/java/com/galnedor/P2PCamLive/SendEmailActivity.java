/*
 * Lets the user read and change the mail settings held by a camera. onCreate finds the camera by
 * uuid and uid, registers this activity as its listener and asks for the current settings. The
 * reply reaches receiveIOCtrlData, is posted to handler, and is parsed into the fields and edit
 * boxes. Send reads the boxes (getFromText), validates them (chargeIfCorrect), and packs and sends
 * a 912-byte record (sendEmail). Parsing and sending share the same fields, so values the form
 * does not show, such as channel, iCount and move, go back out exactly as last received.
 */
package com.galnedor.P2PCamLive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.AnyLinkStart.R;
import com.galnedor.P2PCam264.DeviceInfo;
import com.galnedor.P2PCam264.DeviceListActivity;
import com.galnedor.P2PCam264.MyCamera;

@SuppressLint("HandlerLeak")
public class SendEmailActivity extends Activity implements View.OnClickListener,
		IRegisterIOTCListener {

	private static final String TAG = "SendEmailActivity";
	private MyCamera mCamera;
	/**
	 * Starts at 1. It is replaced by byte 15 of a reply and set to 0 by Send before packing.
	 */
	private char isTest = 1;
	private String strServerName, strServerPort, strUserName, strUserPassword,
			strEmail1, strEmail2, strEmail3;
	private EditText edtServerName, edtServerPort, edtUserName, edtUserPassword,
			edtEmail1, edtEmail2, edtEmail3;
	private CheckBox check;
	private Button btSend, btBack;

	/**
	 * Each array is 128 zero bytes after init. getFromText replaces it with a getBytes array as
	 * long as its string.
	 */
	private byte[] sedEmail, recEmail1, recEmail2, recEmail3, smtpServer, smtpUser,
			smtpPswd;
	/**
	 * Stays 0 until a reply sets it from the reply's first four bytes. It is sent back at offset
	 * 0.
	 */
	private int channel;
	private int iPort;// 以下为uint32_t
	/**
	 * iCount and move are set only from a reply and are echoed at offsets 8 and 9.
	 */
	private char iCount, move;
	private char nDataEnc;
	private byte[] reserved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_email);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// 初始化
		init();

		// 获取传递过来的参数
		Bundle bundle = this.getIntent().getExtras();
		String uuid = bundle.getString("dev_uuid");
		String uid = bundle.getString("dev_uid");
		// The extras must carry non-null dev_uuid and dev_uid, and a camera matching both must be
		// listed. Otherwise mCamera stays null, and sendEmailRequest dereferences it.
		for (MyCamera camera : DeviceListActivity.CameraList) {
			if (uuid.equalsIgnoreCase(camera.getUUID())
					&& uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}

		for (DeviceInfo dev : DeviceListActivity.DeviceList) {
			if (uuid.equalsIgnoreCase(dev.UUID)
					&& uid.equalsIgnoreCase(dev.UID)) {
				break;
			}
		}

		// 填放内容的控件
		edtServerName = (EditText) findViewById(R.id.edtServerName);
		edtServerPort = (EditText) findViewById(R.id.edtServerPort);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtUserPassword = (EditText) findViewById(R.id.edtPassword);
		edtEmail1 = (EditText) findViewById(R.id.ediEmail1);
		edtEmail2 = (EditText) findViewById(R.id.ediEmail2);
		edtEmail3 = (EditText) findViewById(R.id.ediEmail3);
		check = (CheckBox) findViewById(R.id.checkBox1);
		btSend = (Button) findViewById(R.id.btnSend);
		btBack = (Button) findViewById(R.id.btnBack);
		btSend.setOnClickListener(this);
		btBack.setOnClickListener(this);
		// 获取IPC中的Email
		sendEmailRequest();
		Log.v("sendEmail", "send");

		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (check.isChecked()) {

				} else {

				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mCamera is null when no camera matched.
		if (mCamera != null)
			mCamera.unregisterIOTCListener(this);
	}

	// 请求获取邮箱设置
	private void sendEmailRequest() {
		// The request carries nothing from the fields. The form is filled later, when handler gets
		// a message of type -16775916's reply case, -16775915.
		mCamera.sendIOCtrl(0, -16775916,
				AVIOCTRLDEFs.SMsAVIoctrlGetEmailJingMngReq.parseContent());

	}

	// 变量的初始化
	private void init() {
		// Also run before each reply is parsed, so fields the reply does not reach stay zeroed.
		sedEmail = new byte[128];
		recEmail1 = new byte[128];
		recEmail2 = new byte[128];
		recEmail3 = new byte[128];
		smtpServer = new byte[128];
		smtpUser = new byte[128];
		smtpPswd = new byte[128];
		reserved = new byte[4];

	}

	// 从输入框中获取字符串
	private void getFromText() {
		strServerName = edtServerName.getText().toString();
		strServerPort = edtServerPort.getText().toString();
		try {
			// For example, "25" gives 25. Text that is not an integer, including "" or " 25",
			// gives 0. Empty text is then rejected by chargeIfCorrect.
			iPort = Integer.valueOf(strServerPort);
		} catch (NumberFormatException e) {
			iPort = 0;
		}
		strUserName = edtUserName.getText().toString();
		strUserPassword = edtUserPassword.getText().toString();
		strEmail1 = edtEmail1.getText().toString();
		strEmail2 = edtEmail2.getText().toString();
		strEmail3 = edtEmail3.getText().toString();
		check.isChecked();

		smtpServer = strServerName.getBytes();
		smtpUser = strUserName.getBytes();
		smtpPswd = strUserPassword.getBytes();
		// The sender slot is filled from the user name box.
		sedEmail = strUserName.getBytes();
		recEmail1 = strEmail1.getBytes();
		recEmail2 = strEmail2.getBytes();
		recEmail3 = strEmail3.getBytes();
	}

	// 字符串合法检测并提示
	private boolean chargeIfCorrect() {
		boolean strIsOK = true;
		String strMsg = "";
		// Checks run in order and only the first failure is reported. With both server and port
		// empty, only the server message is shown.
		if (strServerName.length() == 0) {
			strIsOK = false;
			strMsg = "服务器名称不能为空";
		} else if (strServerPort.length() == 0) {
			strIsOK = false;
			strMsg = "端口号不能为空";
		} else if (strUserName.length() == 0) {
			strIsOK = false;
			strMsg = "用户名不能为空";
		} else if (strUserPassword.length() == 0) {
			strIsOK = false;
			strMsg = "密码不能为空";
		} else if (strEmail1.length() == 0 && strEmail2.length() == 0
				&& strEmail3.length() == 0) {
			strIsOK = false;
			strMsg = "请至少填写一个收件人邮箱";
		}

		if (strIsOK == false)
			Toast.makeText(SendEmailActivity.this, // 上下文
					strMsg, // 显示的内容
					Toast.LENGTH_LONG).show();
		return strIsOK;
	}

	// 发送邮件
	private void sendEmail() {

		// Layout: channel at offset 0, port at 4, one byte each for iCount, move, nDataEnc and
		// isTest at 8 to 11, seven 128-byte string slots from 12 to 907, and reserved at 908 to
		// 911.
		byte[] result = new byte[912];// 结构体的大小

		byte[] nchannel = Packet.intToByteArray_Little(channel);
		byte[] niPort = Packet.intToByteArray_Little(iPort);

		System.arraycopy(nchannel, 0, result, 0, 4);
		System.arraycopy(niPort, 0, result, 4, 4);

		if (check.isChecked()) {
			nDataEnc = 1;
		} else {
			nDataEnc = 0;
		}

		result[8] = (byte) iCount;
		result[9] = (byte) move;
		result[10] = (byte) nDataEnc;
		result[11] = (byte) isTest;

		// A string shorter than 128 bytes leaves the rest of its slot zero, which ends it for a
		// zero-terminated read like getString. An empty box leaves the whole slot zero.
		System.arraycopy(sedEmail, 0, result, 12, sedEmail.length);
		System.arraycopy(recEmail1, 0, result, 140, recEmail1.length);
		System.arraycopy(recEmail2, 0, result, 268, recEmail2.length);
		System.arraycopy(recEmail3, 0, result, 396, recEmail3.length);
		System.arraycopy(smtpServer, 0, result, 524, smtpServer.length);
		System.arraycopy(smtpUser, 0, result, 652, smtpUser.length);
		System.arraycopy(smtpPswd, 0, result, 780, smtpPswd.length);
		// reserved is only ever assigned in init, so these four bytes are always zero.
		System.arraycopy(reserved, 0, result, 908, reserved.length);

		this.mCamera.sendIOCtrl(0, -16775918, result);
	}

	// 响应按钮事件
	@Override
	public void onClick(View v) {
		if (v.equals(btBack)) {
			finish();
		} else if (v.equals(btSend)) {

			// This is set before validation, so it stays 0 even when the send is refused.
			isTest = 0;
			// true为1认为是测试邮件，0认为是正常邮件
			getFromText();
			if (chargeIfCorrect())
				sendEmail();

		}
	}

	// 声明handler
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");

			switch (msg.what) {

			case -16775915:
				// The reply has a 16-byte header: channel, a result code at 4, port at 8, and four
				// bytes at 12 to 15. Strings start at 16 and step by 128 up to 784, ending at 912.
				// Data shorter than 16 bytes throws before the try. The buffers are made anew, as
				// Send may have replaced them with shorter arrays, so a short tail leaves the
				// remaining fields empty.
				channel = Packet.byteArrayToInt_Little(data, 0);
				int result = Packet.byteArrayToInt_Little(data, 4);
				iPort = Packet.byteArrayToInt_Little(data, 8);
				iCount = (char) data[12];
				move = (char) data[13];
				nDataEnc = (char) data[14];
				isTest = (char) data[15];
				Log.v(TAG, "[received Email]channel =" + channel);
				Log.v(TAG, "[received Email]result_code =" + result);
				Log.v(TAG, "[received Email]iPort =" + iPort);
				Log.v(TAG, "[received Email]iCount =" + iCount);
				Log.v(TAG, "[received Email]move =" + move);
				Log.v(TAG, "[received Email]nDataEnc =" + nDataEnc);
				Log.v(TAG, "[received Email]isTest =" + isTest);

				init();
				int scanNum = 16;
				// Copies run in field order, so a short reply fills fields up to the first copy
				// that does not fit. For a 600-byte reply, sedEmail through recEmail3 are filled,
				// since they end at byte 528. smtpServer needs bytes up to 656, so the copy
				// throws, and smtpServer, smtpUser and smtpPswd stay zeroed.
				try {

					System.arraycopy(data, scanNum, sedEmail, 0, 128);
					scanNum += 128;

					System.arraycopy(data, scanNum, recEmail1, 0, 128);
					scanNum += 128;

					System.arraycopy(data, scanNum, recEmail2, 0, 128);
					scanNum += 128;

					System.arraycopy(data, scanNum, recEmail3, 0, 128);
					scanNum += 128;

					System.arraycopy(data, scanNum, smtpServer, 0, 128);
					scanNum += 128;

					System.arraycopy(data, scanNum, smtpUser, 0, 128);
					scanNum += 128;

					System.arraycopy(data, scanNum, smtpPswd, 0, 128);

					Log.v(TAG, "[received Email]sedEmail =" + sedEmail);
					Log.v(TAG, "[received Email]recEmail1 =" + recEmail1);
					Log.v(TAG, "[received Email]recEmail2 =" + recEmail2);
					Log.v(TAG, "[received Email]recEmail3 =" + recEmail3);
					Log.v(TAG, "[received Email]smtpServer =" + smtpServer);
					Log.v(TAG, "[received Email]smtpUser =" + smtpUser);
					Log.v(TAG, "[received Email]smtpPswd =" + smtpPswd);
				} catch (Exception e) {

				}
				// 以上为接收的正确数据

				if (nDataEnc == 0) {
					check.setChecked(false);
				} else {
					check.setChecked(true);
				}

				Log.v("email1", "channel =" + String.valueOf(channel));
				Log.v("email1", "sedEmail = " + getString(sedEmail));
				Log.v("email1", "recEmail1 = " + getString(recEmail1));
				Log.v("email1", "recEmail2 = " + getString(recEmail2));
				Log.v("email1", "recEmail3 = " + getString(recEmail3));
				Log.v("email1", "smtpServer = " + getString(smtpServer));
				Log.v("email1", "smtpUser = " + getString(smtpUser));
				Log.v("email1", "smtpPswd = ***");
				Log.v("email1", "nDataEnc " + String.valueOf(nDataEnc));
				Log.v("email1", "\n---------------------------");

				edtServerName.setText(getString(smtpServer));
				// A port of 0, including the initial value, is shown as "0".
				edtServerPort.setText(String.valueOf(iPort));
				edtUserName.setText(getString(smtpUser));
				edtUserPassword.setText(getString(smtpPswd));
				edtEmail1.setText(getString(recEmail1));
				edtEmail2.setText(getString(recEmail2));
				edtEmail3.setText(getString(recEmail3));

				break;

			case -16775917:
				// The result code is read at offset 4. Only 0 gets a toast, and any other code
				// gives no feedback.
				int resultSet = Packet.byteArrayToInt_Little(data, 4);
				if (resultSet == 0) {
					Log.v(TAG, "saved successful");
					Toast.makeText(SendEmailActivity.this,
							getText(R.string.txtSaveMessage), Toast.LENGTH_LONG)
							.show();
				}
			}
		}

	};

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {

		// Replies from other cameras are dropped. handler was built on the UI thread, so
		// handleMessage can update the views.
		if (this.mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", sessionChannel);
			bundle.putByteArray("data", data);

			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate,
			int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel,
			byte[] framehead, int headlen, byte[] data, int dataLen) {

	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData,
			int nWidth, int nHeight) {

	}

	// 将以0结尾的字节数组转换为字符串
	private static String getString(byte[] data) {

		// Scans to the first zero byte or to the end of the array. {'a','b',0,'c'} gives "ab", and
		// an array that starts with a zero gives "".
		int i;

		for (i = 0; i < data.length; i++) {

			if (data[i] == 0)
				break;

		}

		// Decoded in the platform charset that getFromText encodes with.
		return new String(data, 0, i);
	}

}
