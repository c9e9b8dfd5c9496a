/*
 * Plays up to four camera streams in a grid of monitors and drives them from a toolbar. Each
 * view's state lives in the static mInfo slot array. onActivityResult fills a slot from the chosen
 * device, StartPlay connects and shows it, and StopPlay tears it down and empties the slot. Camera
 * callbacks arrive through IRegisterIOTCListener, update slot statistics and post messages to
 * handler, which updates the status texts and may reconnect or stop a view. Toolbar actions act on
 * the focused monitor reported by VideoContainer, and recording writes raw frames to a
 * FileOperation inside receiveOriginalFrameData.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.galnedor.AnyLinkStart.R;
import com.galnedor.P2PCamLive.backService;
import com.galnedor.global.MYGlobalYXX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The lint suppressions cover the anonymous Handler subclass held in a field and the String.format
 * call that uses the default locale.
 */
@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class RealPlayActivity extends Activity implements IRegisterIOTCListener
{
	private final String TAG = "RealPlayActivity";
	// These are local message codes for handler. They share msg.what with session and channel
	// result codes and with IOCtrl message types, so a new code must not equal any of those.
	private static final int STS_SNAPSHOT_SCANED = 98;
	private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;

	public LayoutInflater mLayoutInflater;
	// The monitor grid; it also reports the focused view and shows each view's play and record
	// indicators.
	public VideoContainer mVideoContainer;
	public View mRealPlay;
	public FrameLayout mTitlebar;
	public LinearLayout mVideoInfo;
	public LinearLayout mControlBar;

	private TextView txtConnectionStatus;
	private TextView txtConnectionMode;
	private TextView txtResolution;
	private TextView txtFrameRate;
	private TextView txtBitRate;
	private TextView txtOnlineNumber;
	private TextView txtRecState;

	private ImageView mImgRecord;
	private ImageView mImgCapture;
	private ImageView mImgStop;
	private ImageView mImgSound;

	// Sound starts muted. While this is true OpenSound does nothing, and the sound button flips
	// it.
	private boolean mbMute = true;

	// The storage size reported by the device, logged in M units. It stays -1 until a response
	// sets it, and chargeSDCom treats -1 as too small.
	public static int SDCardTotalSize = -1;

	// One slot per monitor, indexed by view number 0 to 3, and null means the monitor is free.
	// Being static, the slots are shared by every instance of this activity.
	public static Info[] mInfo = new Info[4];

	// The camera last started playing; backService listens on it.
	public static MyCamera mCamera;

	// Only logs; the views are built in onCreate.
	public RealPlayActivity()
	{
		Log.v("testMonitor","realPlayActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mLayoutInflater = LayoutInflater.from(this);
		// The root is kept in mRealPlay because FindViews looks up the monitor container through
		// it.
		mRealPlay = mLayoutInflater.inflate(R.layout.realplay, null);
		setContentView(mRealPlay);
		FindViews();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// For each occupied slot this stops talk, listen and video on the selected channel, then
		// detaches the monitor. The slot and its mIsListening flag are kept so that onResume can
		// restore them.
		for(int i = 0; i < 4; i++)
		{

				if(mInfo[i] != null)
				{
					if(mInfo[i].mCamera != null)
					{
						mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
						mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
						mInfo[i].mCamera.stopShow(mInfo[i].mSelectedChannel);
					}

					// The monitor is detached even when the slot has no camera.
					VideoView monitor = mVideoContainer.GetMonitor(i);
					monitor.deattachCamera();
				}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for(int i = 0; i < 4; i++)
		{
			// The monitor and video are restored here, and listening where onPause stopped it.
			if(mInfo[i] != null)
			{
				// Attaching happens even with a null camera; only the stream calls below need one.
				VideoView monitor = mVideoContainer.GetMonitor(i);
				monitor.attachCamera(mInfo[i].mCamera, mInfo[i].mSelectedChannel);

					if(mInfo[i].mCamera != null)
					{
						mInfo[i].mCamera.startShow(mInfo[i].mSelectedChannel);
						if(mInfo[i].mIsListening)
							mInfo[i].mCamera.startListening(mInfo[i].mSelectedChannel);
					}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The slots outlive this activity, so their cameras stop calling it.
		for(int i = 0; i < 4; i++)
		{
			if(mInfo[i] != null && mInfo[i].mCamera != null)
				mInfo[i].mCamera.unregisterIOTCListener(this);
		}
	}

	public void FindViews()
	{
		// The container gets the activity, builds its monitors and is set up with the value 4
		// before the toolbar views are looked up.
		mVideoContainer = (VideoContainer) mRealPlay.findViewById(R.id.realplaymonitorcontainer);
		if(mVideoContainer != null)
		{
			mVideoContainer.SetActivity(this);
			mVideoContainer.LoadViews();
			mVideoContainer.SetInitMode(4);
		}

		mTitlebar = (FrameLayout) findViewById(R.id.realplay_title);
		mVideoInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
		mControlBar = (LinearLayout) findViewById(R.id.realplayvideocontrol);

		txtConnectionStatus = (TextView) findViewById(R.id.txtConnectionStatus);
		txtConnectionMode = (TextView) findViewById(R.id.txtConnectionMode);
		txtResolution = (TextView) findViewById(R.id.txtResolution);
		txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
		txtBitRate = (TextView) findViewById(R.id.txtBitRate);
		txtOnlineNumber = (TextView) findViewById(R.id.txtOnlineNumber);


		mImgRecord = (ImageView) findViewById(R.id.realplay_toolbar_record);
		mImgCapture = (ImageView) findViewById(R.id.realplay_toolbar_capture);
		mImgStop = (ImageView) findViewById(R.id.realplay_toolbar_stop);
		mImgSound = (ImageView) findViewById(R.id.realplay_toolbar_sound);
		// The icon starts as off to match mbMute being true.
		mImgSound.setImageResource(R.drawable.controlbar_speak_off);

		// One listener serves all four toolbar buttons and dispatches on the clicked view's id.
		// Each action works on the focused view from the container.
		mOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(v.getId())
				{
				case R.id.realplay_toolbar_record:
				{
					int view_number = mVideoContainer.GetFocusChannel();
					if(mInfo[view_number] == null)
						return;
					// Recording needs a playing view, and a second press on a recording view stops
					// it.
					if(!mInfo[view_number].bPlay)
						return;
					if(mInfo[view_number].bRecordState)
					{
						StopRecord(view_number);
					}
					else
					{
						if(!isSDCardValid())
						{
							Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
						}
						else
							StartRecord(view_number);
					}
				}
					break;

				case R.id.realplay_toolbar_capture:
				{
					int view_number = mVideoContainer.GetFocusChannel();
					// Snapshots need a slot whose camera has its selected channel connected;
					// otherwise the click does nothing.
					if(mInfo[view_number] == null || mInfo[view_number].mCamera == null || !mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel))
						break;
					if(MYGlobalYXX.existSDcard())
					{
							// Files go to Snooperscope/Snapshot/<device UID>/ under external
							// storage. mkdirs creates the parent chain, and mkdir then creates the
							// UID folder inside it.
							File fileCapture = new File(new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Snooperscope/Snapshot/").toString());
							File fileDst = new File(fileCapture.getAbsolutePath() + "/" + mInfo[view_number].mDevUID);
							if(!fileCapture.exists())
								fileCapture.mkdirs();
							if(!fileDst.exists())
								fileDst.mkdir();

						// The name comes from getFileNameWithTime. Two snapshots taken in the same
						// second on the same channel get the same name, so saveImage replaces the
						// earlier one.
						String file = fileDst.getAbsoluteFile() + "/" + getFileNameWithTime(mInfo[view_number].mSelectedChannel);
						Bitmap bmp = null;
						if(mInfo[view_number].mCamera != null)
						{
							bmp = mInfo[view_number].mCamera.Snapshot(mInfo[view_number].mSelectedChannel);
						}
						Log.v("RealPlayActivity", "capture----1");
						// A null bitmap and a failed save both show the failure toast. On success,
						// handler receives STS_SNAPSHOT_SCANED and shows the done toast.
						if(bmp == null || !saveImage(file, bmp))
						{
							Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_failed), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Log.v("RealPlayActivity", "capture----2");
							Message msg = handler.obtainMessage();
							msg.what = STS_SNAPSHOT_SCANED;
							handler.sendMessage(msg);
							Log.v("RealPlayActivity", "capture----4");
						}
					}
					else
					{
						Toast.makeText(RealPlayActivity.this, getText(R.string.tips_no_sdcard).toString(), Toast.LENGTH_SHORT).show();
					}
				}
					break;
				case R.id.realplay_toolbar_stop:
				{
					int view_number = mVideoContainer.GetFocusChannel();
					if(mInfo[view_number] == null)
						return;
					try
					{
						// The record flag and indicator are cleared first, then StopPlay releases
						// the listener, the streams and the slot.
						mInfo[view_number].bRecordState = false;
						mVideoContainer.SetRecState(view_number, false);
						StopPlay(view_number);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
					break;
				case R.id.realplay_toolbar_sound:
				{
					// Unmuting opens sound on the focused view and mutes the others. Muting stops
					// listening on every slot through CloseSound.
					if(mbMute)
					{
						mbMute = false;
						mImgSound.setImageResource(R.drawable.controlbar_speak_on);
						OpenSound(mVideoContainer.GetFocusChannel());
					}
					else
					{
						mbMute = true;
						mImgSound.setImageResource(R.drawable.controlbar_speak_off);
						for(int i = 0; i < 4; i++)
						{
							CloseSound(i);
						}
					}
				}
					break;
				default:
					break;
				}

			}
		};

		mImgRecord.setOnClickListener(mOnClickListener);
		mImgCapture.setOnClickListener(mOnClickListener);
		mImgStop.setOnClickListener(mOnClickListener);
		mImgSound.setOnClickListener(mOnClickListener);
	}

	// Builds a 12-byte little-endian payload: channel in bytes 0-3, the type argument in bytes 4-7
	// and zeros in bytes 8-11. It is sent as IOCtrl type 784 on AV channel 0 to the focused view's
	// camera. For type 4 the bytes are 01 00 00 00 04 00 00 00 00 00 00 00.
	public void sendRecordRequest(int type)
	{
		int view_number = mVideoContainer.GetFocusChannel();
		int channel = 1;
		byte[] reserved = new byte[4];
		byte[] result = new byte[12];
		byte[] nchannel = Packet.intToByteArray_Little(channel);
		byte[] nrecordType = Packet.intToByteArray_Little(type);
		System.arraycopy(nchannel, 0, result, 0, 4);
		System.arraycopy(nrecordType, 0, result, 4, 4);

		System.arraycopy(reserved, 0, result, 8, 4);
		mInfo[view_number].mCamera.sendIOCtrl(0, 784, result);
	}

	// Asks for confirmation. OK sends record request type 4 to the device and then closes the
	// local recording of view_number; Cancel only dismisses the dialog.
	public void showRecordDialog(final int view_number)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(RealPlayActivity.this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(com.tutk.IOTC.R.string.app_name);
		builder.setMessage(getText(R.string.tips_exit_recording).toString());

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sendRecordRequest(0x04);
				StopRecord(view_number);
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	// Returns false with a toast when SDCardTotalSize is 0 or below 50. For example, 0 gives the
	// none message, while 30 or the initial -1 give the lack message; 50 or more returns true.
	public boolean chargeSDCom()
	{
		if (SDCardTotalSize == 0)
		{
			Toast.makeText(RealPlayActivity.this, getText(R.string.txtSDcardNone), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (SDCardTotalSize < 50)
		{
			Toast.makeText(RealPlayActivity.this, getText(R.string.txtSDcardLack), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// Landscape hides the title, info panel and control bar so the monitors get the screen, and
	// portrait shows them again. Any other orientation leaves them unchanged. requestLayout runs
	// in every case so the container measures again.
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mTitlebar.setVisibility(View.GONE);
			mVideoInfo.setVisibility(View.GONE);
			mControlBar.setVisibility(View.GONE);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mTitlebar.setVisibility(View.VISIBLE);
			mVideoInfo.setVisibility(View.VISIBLE);
			mControlBar.setVisibility(View.VISIBLE);
		}
		mVideoContainer.requestLayout();
	}

	// Created in a field initializer while the activity is built on the main thread. It therefore
	// binds to the main looper, so all its cases run where views may be touched.
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages posted without data, such as the STS codes, get an empty bundle here. For
			// them data is null and the slot falls back to the focused view.
			Bundle bundle = msg.getData();
			// The value is read and discarded; nothing below uses avChannel.
			bundle.getInt("avChannel");
			byte[] data = bundle.getByteArray("data");
			// Session and channel results act on the slot named by the callback's view_number;
			// the messages that name none act on the focused slot.
			int view_number = bundle.containsKey("view_number") ? bundle.getInt("view_number") : mVideoContainer.GetFocusChannel();
			// An empty slot ends handling, so none of the cases below runs for it.
			if(mInfo[view_number] == null)
				return;
			switch(msg.what)
			{
			// Reads the command and result words at offsets 0 and 4. Only result 0 together with
			// command 817 stores the little-endian int at offset 40 as SDCardTotalSize.
			case -16775933:
			{
				int nCmd = Packet.byteArrayToInt_Little(data, 0);
				int result_code = Packet.byteArrayToInt_Little(data, 4);
				if (result_code == 0 && nCmd == 817)
				{
					SDCardTotalSize = Packet.byteArrayToInt_Little(data, 40);
					Log.v(TAG, "SDCardTotalSize = " + SDCardTotalSize + "M");
				}
			}
				break;
			// The same offset 40 is read here without any result check.
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
				SDCardTotalSize = Packet.byteArrayToInt_Little(data, 40);
				Log.v(TAG, "SDCardTotalSize = " + SDCardTotalSize + "M");
				break;

			// Shows connecting only while the session or the selected channel is still down.
			case 1:
				if (!mInfo[view_number].mCamera.isSessionConnected() || !mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel))
				{
					mInfo[view_number].mConnStatus = getText(R.string.connstus_connecting).toString();
					if (txtConnectionStatus != null)
						txtConnectionStatus.setText(mInfo[view_number].mConnStatus);
				}

				break;

			// Shows connected only once both the session and the selected channel are up.
			case 2:
				if (mInfo[view_number].mCamera.isSessionConnected() && mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel))
				{
					mInfo[view_number].mConnStatus = getText(R.string.connstus_connected).toString();
					if (txtConnectionStatus != null)
						txtConnectionStatus.setText(mInfo[view_number].mConnStatus);
				}

				break;

			// Sets the disconnect text, then StopPlay tears the view down and empties its slot.
			// Later messages for that view stop at the null check above.
			case 3:
				mInfo[view_number].mConnStatus = getText(R.string.connstus_disconnect).toString();
				if (txtConnectionStatus != null)
				{
					txtConnectionStatus.setText(mInfo[view_number].mConnStatus);
				}

				StopPlay(view_number);
				break;

			case 4:
				mInfo[view_number].mConnStatus = getText(R.string.connstus_unknown_device).toString();
				if (txtConnectionStatus != null)
					txtConnectionStatus.setText(mInfo[view_number].mConnStatus);
				break;

			case 5:
				mInfo[view_number].mConnStatus = getText(R.string.connstus_wrong_password).toString();
				if (txtConnectionStatus != null)
					txtConnectionStatus.setText(mInfo[view_number].mConnStatus);
				break;

			// Restarts the view from scratch. It stops talk, listen, video and the channel, then
			// drops and reopens the session with the stored UID and account. It shows video again,
			// repeats the three info requests that StartPlay sends, and resumes listening if the
			// slot was listening.
			case 6:
				if(mInfo[view_number].mCamera != null)
				{
					mInfo[view_number].mCamera.stopSpeaking(mInfo[view_number].mSelectedChannel);
					mInfo[view_number].mCamera.stopListening(mInfo[view_number].mSelectedChannel);
					mInfo[view_number].mCamera.stopShow(mInfo[view_number].mSelectedChannel);
					mInfo[view_number].mCamera.stop(mInfo[view_number].mSelectedChannel);
					mInfo[view_number].mCamera.disconnect();
					mInfo[view_number].mCamera.connect(mInfo[view_number].mDevUID);
					mInfo[view_number].mCamera.start(mInfo[view_number].mSelectedChannel, mInfo[view_number].mDevice.View_Account, mInfo[view_number].mDevice.View_Password);
					mInfo[view_number].mCamera.startShow(mInfo[view_number].mSelectedChannel);
					mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
					mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
					mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());

					if (mInfo[view_number].mIsListening == true)
					{
						mInfo[view_number].mCamera.startListening(mInfo[view_number].mSelectedChannel);
					}


				}

				break;

			case 8:
				mInfo[view_number].mConnStatus = getText(R.string.connstus_connection_failed).toString();
				if (txtConnectionStatus != null)
					txtConnectionStatus.setText(mInfo[view_number].mConnStatus);
				break;

			// Posted by the capture button after a successful save.
			case STS_SNAPSHOT_SCANED:
				Toast.makeText(RealPlayActivity.this, getText(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT).show();
				break;

			// Fills the info panel from the focused slot's latest frame stats, with the bitrate
			// followed by Kbps and the mode text taken from getSessionMode.
			case STS_CHANGE_CHANNEL_STREAMINFO:
				if (txtResolution != null)
					txtResolution.setText(String.valueOf(mInfo[view_number].mVideoWidth) + "x" + String.valueOf(mInfo[view_number].mVideoHeight));
				if (txtFrameRate != null)
					txtFrameRate.setText(String.valueOf(mInfo[view_number].mVideoFPS));
				if (txtBitRate != null)
					txtBitRate.setText(String.valueOf(mInfo[view_number].mVideoBPS) + "Kbps");
				if (txtOnlineNumber != null)
					txtOnlineNumber.setText(String.valueOf(mInfo[view_number].mOnlineNm));
				if (txtConnectionMode != null)
				{
					txtConnectionMode.setText(getSessionMode(mInfo[view_number].mCamera.getSessionMode()));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Maps 0, 1 and 2 to the P2P, relay and LAN texts; any other value gives the none text.
	private String getSessionMode(int mode)
	{
		String result;
		if (mode == 0)
			result = getText(R.string.connmode_p2p).toString();
		else if (mode == 1)
			result = getText(R.string.connmode_relay).toString();
		else if (mode == 2)
			result = getText(R.string.connmode_lan).toString();
		else
			result = getText(R.string.connmode_none).toString();
		return result;
	}

	// Needs a filled slot with a camera; otherwise it returns without changing anything.
	public void StartPlay(int view_number)
	{
		if (mInfo[view_number] == null)
			return;

		if(mInfo[view_number].mCamera == null)
			return;


			if (mInfo[view_number].bPlay == true)
			{
				StopPlay(view_number);
				mInfo[view_number].bPlay = true;
			}

		// The monitor is attached and the listener registered before connecting, so callbacks from
		// the new session find this slot.
		VideoView monitor = mVideoContainer.GetMonitor(view_number);
		monitor.attachCamera(mInfo[view_number].mCamera, mInfo[view_number].mSelectedChannel);

		mInfo[view_number].mCamera.registerIOTCListener(this);

		// Connect, start and the info requests happen only when there is no session yet. On a
		// session already open, only the chosen channel is started if it is not yet.
		if (!mInfo[view_number].mCamera.isSessionConnected())
		{
			mInfo[view_number].mCamera.connect(mInfo[view_number].mDevUID);
			mInfo[view_number].mCamera.start(mInfo[view_number].mSelectedChannel, mInfo[view_number].mDevice.View_Account, mInfo[view_number].mDevice.View_Password);

				mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
				mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				mInfo[view_number].mCamera.sendIOCtrl(mInfo[view_number].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
		}
		else if (!mInfo[view_number].mCamera.isChannelConnected(mInfo[view_number].mSelectedChannel))
			mInfo[view_number].mCamera.start(mInfo[view_number].mSelectedChannel, mInfo[view_number].mDevice.View_Account, mInfo[view_number].mDevice.View_Password);

		// After the session work, video is shown, the view is marked as playing and sound follows
		// the current mute setting.
		mInfo[view_number].mCamera.startShow(mInfo[view_number].mSelectedChannel);
		mVideoContainer.SetPlayState(view_number, true);

		mInfo[view_number].bPlay = true;
		OpenSound(view_number);
		// The static field and backService are set on every start, so they follow the most
		// recently started view.
		mCamera = mInfo[view_number].mCamera;
		startService(new Intent(this, backService.class));
		Log.v(TAG, "[StartPlay] [view_number] =" + view_number + "mInfo[view_number].mCamera =" + mInfo[view_number].mCamera.toString() + "[selectchannel]" + mInfo[view_number].mSelectedChannel);
	}

	// Does nothing for an empty slot, a slot without a camera, or a slot that is not playing.
	public void StopPlay(int i)
	{
		if(mInfo[i] == null || mInfo[i].mCamera == null)
			return;

		if(!mInfo[i].bPlay)
			return;

		// An open recording is closed before the camera is released.
		if(mInfo[i].bRecordState)
			StopRecord(i);

		// Callbacks from this camera are dropped before its streams stop.
		mInfo[i].mCamera.unregisterIOTCListener(this);
		mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
		mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
		mInfo[i].mCamera.stopShow(mInfo[i].mSelectedChannel);
		// These branches stop listening and talking again and also clear the matching flags.
		if (mInfo[i].mIsListening == true)
		{
			mInfo[i].mCamera.stopListening(mInfo[i].mSelectedChannel);
			mInfo[i].mIsListening = false;
		}
		if (mInfo[i].mIsSpeaking == true)
		{
			mInfo[i].mCamera.stopSpeaking(mInfo[i].mSelectedChannel);
			mInfo[i].mIsSpeaking = false;
		}
		mInfo[i].bPlay = false;
		// Emptying the slot frees the monitor, and a later onActivityResult creates a fresh Info
		// for it.
		mInfo[i] = null;
		mVideoContainer.SetPlayState(i, false);
		mVideoContainer.GetMonitor(i).deattachCamera();
	}

	// Opens a FileOperation for the slot's UID and channel only when the view plays and no file is
	// open. Frames are then written by receiveOriginalFrameData.
	public void StartRecord(int i)
	{
		if(mInfo[i].bPlay  && mInfo[i].mFile == null)
		{
			mInfo[i].mFile = new FileOperation(mInfo[i].mDevUID,mInfo[i].mSelectedChannel);
			mInfo[i].bRecordState = true;
			mVideoContainer.SetRecState(i, true);
		}
	}

	public synchronized void StopRecord(int i)
	{
		// This method does nothing when no file is open. bRecordState is cleared only together
		// with closing the file. The lock keeps the close from falling into a frame's write.
		if(mInfo[i].mFile != null)
		{
			mInfo[i].mFile.Close();
			mInfo[i].mFile = null;
			mInfo[i].bRecordState = false;
			mVideoContainer.SetRecState(i, false);
		}
	}

	// With sound on, the playing slot nView listens and is unmuted, and every other playing slot
	// is muted. For example, with slots 0 and 2 playing and nView 2, slot 2 starts listening if
	// needed and slot 0 gets SetMute true.
	public void OpenSound(int nView)
	{
		Log.v(TAG, "[opensound] nView =" + nView);
		if (mbMute)
			return;
		for(int i = 0; i < 4; i++)
		{
				if(mInfo[i] != null)
					if(mInfo[i].mCamera != null )
						if(mInfo[i].bPlay)
						{
							if (i == nView)
							{
								if (!mInfo[i].mIsListening)
								{
									mInfo[i].mCamera.startListening(mInfo[i].mSelectedChannel);
									mInfo[i].mIsListening = true;
								}
								mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel, false);
							}
							else
								mInfo[i].mCamera.SetMute(mInfo[i].mSelectedChannel, true);
						}
		}

	}

	// Sends the PTZ command to a playing view, with the command and speed cast to byte. After 1500
	// ms it sends AVIOCTRL_PTZ_STOP with speed 8.
	public void PtzControl(int nView, int ptzCommand, int ptzSpeed)
	{
		if (mInfo[nView] == null)
			return;
		if (mInfo[nView].mCamera == null || !mInfo[nView].bPlay)
			return;
		mInfo[nView].mCamera.sendIOCtrl(mInfo[nView].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) ptzCommand, (byte) ptzSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
		// stop the movement after a short delay
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The slot is checked again because StopPlay may have emptied it during the delay.
				if (mInfo[nView] == null || mInfo[nView].mCamera == null || mInfo[nView].mSelectedChannel < 0)
					return;
				mInfo[nView].mCamera.sendIOCtrl(mInfo[nView].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) AVIOCTRLDEFs.AVIOCTRL_PTZ_STOP, (byte) 0x08, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
			}

		}, 1500);
	}

	// Sends a device info request to a playing view and returns true; otherwise it returns false
	// without sending. The reply reaches handler as IOTYPE_USER_IPCAM_DEVINFO_RESP, which updates
	// SDCardTotalSize.
	public boolean GetTempAndPower(int nView)
	{
		if (mInfo[nView] == null)
			return false;
		if (mInfo[nView].mCamera == null  || !mInfo[nView].bPlay)
			return false;
		mInfo[nView].mCamera.sendIOCtrl(mInfo[nView].mSelectedChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		return true;
	}

	// Stops listening only for a slot that is playing and listening; the mute state is left alone.
	public void CloseSound(int nView)
	{
		if(mInfo[nView] == null)
			return;
		if(mInfo[nView].mCamera == null)
			return;

		if(mInfo[nView].bPlay && mInfo[nView].mIsListening)
		{
			mInfo[nView].mCamera.stopListening(mInfo[nView].mSelectedChannel);
			mInfo[nView].mIsListening = false;
		}
	}

	// Holds the state of one view: device identity, selected channel, the play, record, listen and
	// talk flags, the open record file, the camera, and the latest stream stats.
	public static class Info
	{
		String mDevUID;
		String mDevUUID;
		boolean bPlay;
		boolean bRecordState;
		String mConnStatus = "";
		int mSelectedChannel = 0;
		private boolean mIsListening = false;
		private boolean mIsSpeaking = false;
		private FileOperation mFile;
		int mVideoWidth;
		int mVideoHeight;
		int mVideoFPS;
		long mVideoBPS;
		int mOnlineNm;
		int mFrameCount;
		int mIncompleteFrameCount;
		private MyCamera mCamera;
		private DeviceInfo mDevice;
	}

	// Handles the device chosen for a view. The result bundle carries view_number, dev_uid,
	// dev_uuid, conn_status and camera_channel.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode)
		{
			Bundle bundle = data.getExtras();
			int view_number =bundle.getInt("view_number");
			Log.v(TAG, "view_number =" + view_number);


			// A UID already shown in any slot is refused with a toast, so the same device is not
			// added twice.
			for(int i = 0; i < 4; i++)
			{
				if(mInfo[i] != null)
				{
					Log.v("VideoFrame", i + ":  " +  mInfo[i].mDevUID );
					if(mInfo[i].mDevUID.equals(bundle.getString("dev_uid")))
					{
						Toast.makeText(this,  getText(R.string.tips_task_already_exist).toString(), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			// A view that still plays is stopped first, so its camera is released before the slot
			// takes the new one. A slot that does not play is reused and its fields overwritten.
			StopPlay(view_number);
			if(mInfo[view_number] == null)
			{
				mInfo[view_number] = new Info();
			}
			mInfo[view_number].mDevUID = bundle.getString("dev_uid");
			mInfo[view_number].mDevUUID = bundle.getString("dev_uuid");
			mInfo[view_number].mConnStatus = bundle.getString("conn_status");
			mInfo[view_number].mSelectedChannel = bundle.getInt("camera_channel");

			// The camera and device record are matched on both UID and UUID, ignoring case. When
			// none matches, the field keeps what the slot held, which is null for a new slot.
			for(MyCamera camera :DeviceListActivity.CameraList)
			{
				if(mInfo[view_number].mDevUID.equalsIgnoreCase(camera.getUID()) && mInfo[view_number].mDevUUID.equalsIgnoreCase(camera.getUUID()))
				{
					mInfo[view_number].mCamera = camera;
					break;
				}
			}
			for(DeviceInfo dev : DeviceListActivity.DeviceList)
			{
				if(mInfo[view_number].mDevUID.equalsIgnoreCase(dev.UID) && mInfo[view_number].mDevUUID.equalsIgnoreCase(dev.UUID))
				{
					mInfo[view_number].mDevice = dev;
					break;
				}
			}
			// StartPlay runs on a new thread, so connecting does not block the result callback.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					StartPlay(view_number);
				}
			}).start();
			return;
		}

	}


	// Keeps the latest frame size for each slot showing this camera and channel; handler shows it
	// as the resolution.
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp)
	{
		for(int i = 0; i < 4; i++)
		{
			if(mInfo[i] != null)
				if(mInfo[i].mCamera != null )
					if(mInfo[i].mCamera == camera && avChannel == mInfo[i].mSelectedChannel)
					{
						if(bmp.getWidth() != mInfo[i].mVideoWidth || bmp.getHeight() != mInfo[i].mVideoHeight)
						{
							mInfo[i].mVideoWidth = bmp.getWidth();
							mInfo[i].mVideoHeight = bmp.getHeight();
						}
					}
		}
	}

	// Stores the stats on each matching slot but posts a refresh only for the focused one, since
	// the info panel shows a single view.
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount)
	{
		for(int i = 0; i < 4; i++)
		{
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].mCamera == camera && avChannel == mInfo[i].mSelectedChannel)
			{
				mInfo[i].mVideoFPS = frameRate;
				mInfo[i].mVideoBPS = bitRate;
				mInfo[i].mOnlineNm = onlineNm;
				mInfo[i].mFrameCount = frameCount;
				mInfo[i].mIncompleteFrameCount = incompleteFrameCount;
				if(i == mVideoContainer.GetFocusChannel()){
					Message msg = handler.obtainMessage();
					msg.what = STS_CHANGE_CHANNEL_STREAMINFO;
					handler.sendMessage(msg);
				}
			}
		}
	}
	// Raw RGB frames are not used.
	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight)
	{
	}

	@Override
	public void receiveSessionInfo(Camera camera,int resultCode)
	{
		for(int i = 0; i < 4; i++)
		{
			// Posts one message per slot holding this camera, tagged with that slot's view number;
			// msg.what is the result code itself.
			if(mInfo[i] != null  && mInfo[i].mCamera != null && mInfo[i].mCamera == camera)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("view_number", i);
				Message msg = handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				handler.sendMessage(msg);
				Log.v(TAG, "resultCode =" + resultCode);
				switch (resultCode)
				{
				case 0:
					break;
				// Codes 1 and 2 mark the view as playing, and 3, 6 and 8 mark it stopped. The
				// handler separately updates this slot's status and the status text.
				case 1:
				case 2:
					mVideoContainer.SetPlayState(i, true);
					break;
				case 3:
				case 6:
				case 8:
					mVideoContainer.SetPlayState(i, false);
					break;
				default:
					break;
				}
			}
		}

	}

	// Works like receiveSessionInfo, but only for slots on avChannel, and the bundle also carries
	// the channel.
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode)
	{
		for(int i = 0; i < 4; i++)
		{
			if(mInfo[i] != null  && mInfo[i].mCamera != null && mInfo[i].mCamera == camera  && avChannel == mInfo[i].mSelectedChannel)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel", avChannel);
				bundle.putInt("view_number", i);
				Message msg = handler.obtainMessage();
				msg.what = resultCode;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}

	// Posts the reply once per slot holding this camera. No view_number is added, so handler
	// applies it to the focused view.
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		for(int i = 0; i < 4; i++)
		{
			if(mInfo[i] != null  && mInfo[i].mCamera != null && mInfo[i].mCamera == camera)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("avChannel", avChannel);
				bundle.putByteArray("data", data);

				Message msg = handler.obtainMessage();
				msg.setData(bundle);
				msg.what = avIOCtrlMsgType;
				handler.sendMessage(msg);
			}
		}

	}

	// Appends each frame of a recording slot as one record: the 8 ASCII bytes TUTKH264, a 4-byte
	// little-endian length of header plus payload, then the header, then the payload.
	@Override
	public synchronized void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen)
	{
		for(int i = 0; i < 4; i++)
		{
			if(mInfo[i] != null && mInfo[i].mCamera != null && mInfo[i].mCamera == camera && avChannel == mInfo[i].mSelectedChannel)
			{
				if (mInfo[i].mFile != null)
				{
					// An empty file waits for a frame whose header byte 2 is 1. Earlier frames are
					// dropped, and return leaves the method for that frame.
					if (mInfo[i].mFile.GetFileLen() == 0 && framehead[2] != 0x01)
					{
						return;
					}
					String signature = "TUTKH264";
					int nDataLen = headlen + dataLen ;
					// Example: headlen 16 and dataLen 1000 give 1016, written as F8 03 00 00.
					byte [] datalen  = new byte[]{
					(Integer.valueOf(nDataLen >> 0 & 0xff)).byteValue(),
					(Integer.valueOf(nDataLen >> 8 & 0xff)).byteValue(),
					(Integer.valueOf(nDataLen >> 16 & 0xff)).byteValue(),
					(Integer.valueOf(nDataLen >> 24 & 0xff)).byteValue()
					};
					mInfo[i].mFile.WriteData(signature.getBytes(),signature.length());
					mInfo[i].mFile.WriteData(datalen,4);
					mInfo[i].mFile.WriteData(framehead,headlen);

					mInfo[i].mFile.WriteData(data,dataLen);

				}
			}
		}
	}

	/**
	 * Check if SD card can be used
	 */
	private static boolean isSDCardValid()
	{
		// Only the mounted state counts, so read-only media fail the check.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	// Writes bmp as JPEG at quality 90, replacing any file of the same name, and on success
	// registers it in the media store. A null or empty name, or any exception, gives false.
	private boolean saveImage(String fileName, Bitmap bmp)
	{
		boolean bOK = false;
		if(fileName == null || fileName.length() <= 0)
			return bOK;
		boolean bErr = false;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(fileName,false);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			bErr = true;
			System.out.println("saveImage(.): " + e.getMessage());
		}
		finally
		{
			// The stream is closed again only on the error path, because the normal path already
			// closed it in the try.
			if(bErr)
			{
				if(fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if(bErr)
			return bOK;

		addImageGallery(new File(fileName));
		bOK = true;
		return bOK;
	}



	// Inserts a MediaStore row with the file's absolute path and JPEG type, so gallery apps list
	// the picture.
	private void addImageGallery(File file)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// Builds REC_YYYYMMDD_HHMMSS_CHnn.jpg from the local time, with the channel counted from one.
	// Channel 0 gives the suffix _CH01.jpg.
	private static String getFileNameWithTime(int nChannel)
	{
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);// 获取当前年份

		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份

		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码

		int mHour = c.get(Calendar.HOUR_OF_DAY);// 获取hour

		int mMinute = c.get(Calendar.MINUTE);// 获取minute

		int mSec = c.get(Calendar.SECOND);// 获取second

		return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.jpg", mYear, mMonth, mDay, mHour, mMinute, mSec, nChannel + 1);
	}

	// Assigned in FindViews and shared by the four toolbar buttons.
	public View.OnClickListener mOnClickListener;


}
