/*
 * Builds a five-tab screen, one activity per tab, and keeps each tab's icon, text colour and
 * background in step with the selected tab. Tab changes and resumes set the orientation: the
 * live-view tab may rotate, while the other tabs are held in portrait. The tab bar is hidden in
 * landscape and shown in portrait. A back press opens an exit dialog that saves a checkbox flag to
 * shared preferences and then ends the process. Two static helpers turn a device event code into
 * localized text and show a one-button alert.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;

@SuppressLint("NewApi")
@TargetApi(4)
public class MainActivity extends TabActivity {
	private final static String TAG = "MainActivity";
	/**
	 * Set to this activity in onCreate, so it is null until the first onCreate has run.
	 */
	public static Context context;

	public TabHost mTabHost;
	private LinearLayout[] mTabLinearLayout;
	public static TelephonyManager tm;

	/**
	 * This array and the three below are indexed in parallel by tab position 0 to 4, in the order
	 * the tabs are added in onCreate.
	 */
	private final int TAB_IMAGE_NORMATL[] = { R.drawable.tab_device_normal,
			R.drawable.tab_liveview_normal, R.drawable.tab_picture_normal,
			R.drawable.tab_record_normal, R.drawable.tab_about_normal,};

	private final int TAB_IMAGE_PRESSED[] = {
			R.drawable.tab_device_presssed,
			R.drawable.tab_liveview_pressed, R.drawable.tab_picture_pressed,
			R.drawable.tab_record_pressed,R.drawable.tab_about_pressed,};

	private final int TAB_IMAGE_ID[] = { R.id.maintoolbar_device_image,
			R.id.maintoolbar_liveview_image, R.id.maintoolbar_photo_image,
			R.id.maintoolbar_record_image, R.id.maintoolbar_about_image,};

	private final int TAB_TEXT_ID[] = { R.id.maintoolbar_device_text,
			R.id.maintoolbar_liveview_text, R.id.maintoolbar_photo_text,
			R.id.maintoolbar_record_text, R.id.maintoolbar_about_text,};

	@Override
	@SuppressLint("NewApi")
	@TargetApi(4)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "[onCreate]");
		setContentView(R.layout.mainui);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;

		mTabHost = getTabHost();
		mTabWidget = getTabWidget();

		// Each inflated indicator is stored here so the tab listener can change its background by
		// the same index TabHost uses for the tab.
		mTabLinearLayout = new LinearLayout[5];

		mTabLinearLayout[0] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.devicetab, null);
		mTabHost.addTab(mTabHost.newTabSpec("device")
				.setIndicator(mTabLinearLayout[0])
				.setContent(new Intent(this, DeviceListActivity.class)));

		mTabLinearLayout[1] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.liveviewtab, null);
		mTabHost.addTab(mTabHost.newTabSpec("liveview")
				.setIndicator(mTabLinearLayout[1])
				.setContent(new Intent(this, RealPlayActivity.class)));

		mTabLinearLayout[2] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.phototab, null);
		mTabHost.addTab(mTabHost.newTabSpec("photo")
				.setIndicator(mTabLinearLayout[2])
				.setContent(new Intent(this, ImageViewActivity.class)));
		
		mTabLinearLayout[3] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.recordtab, null);
		mTabHost.addTab(mTabHost.newTabSpec("record")
				.setIndicator(mTabLinearLayout[3])
				.setContent(new Intent(this, RecordActivity.class)));

		mTabLinearLayout[4] = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.abouttab, null);
		mTabHost.addTab(mTabHost.newTabSpec("about")
				.setIndicator(mTabLinearLayout[4])
				.setContent(new Intent(this, AboutActivity.class)));

		// The change listener is registered only after this, so tab 0's icon and text are
		// highlighted by hand here.
		SetTabWidgetBackground(0, true);
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The loop runs once per indicator. Only index i == current gets the pressed look,
				// and every other tab is reset.
				for (int i = 0; i < mTabWidget.getChildCount(); i++) {
					// The orientation rule repeats on each pass of the loop, with the same outcome
					// each time.
					if (mTabHost.getCurrentTab() == 1){
						/*handle screen orientation changes*/
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

					}
					else {
						// The check avoids asking again for portrait when portrait is already
						// requested.
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

					if (mTabHost.getCurrentTab() == i) {
						mTabLinearLayout[i]
								.setBackgroundResource(R.drawable.main_bottomtab_bg_pressed);
						SetTabWidgetBackground(i, true);
						mTabLinearLayout[i].invalidate();
					} else {
						// Color.TRANSPARENT is 0, and a resource id of 0 removes the background
						// instead of loading a drawable.
						mTabLinearLayout[i]
								.setBackgroundResource(Color.TRANSPARENT);
						SetTabWidgetBackground(i, false);
					}
				}
			}
		});

		// This applies the tab-bar visibility rule at creation, because onConfigurationChanged
		// runs only on later changes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mTabWidget.setVisibility(View.GONE);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTabWidget.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Hide the tab bar in landscape, show it in portrait

		super.onConfigurationChanged(newConfig);

		// Orientations other than landscape and portrait leave the tab bar's visibility as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			mTabWidget.setVisibility(View.GONE);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mTabWidget.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * nId must be 0 to 4, or the array lookups throw. For example, (2, true) shows the pressed
	 * photo icon and colours the text ARGB(200, 41, 154, 231), a blue with some transparency.
	 * false restores the normal icon and white text.
	 */
	private void SetTabWidgetBackground(int nId, boolean state) {
		ImageView image = (ImageView) findViewById(TAB_IMAGE_ID[nId]);
		image.setImageResource(state?TAB_IMAGE_PRESSED[nId]:TAB_IMAGE_NORMATL[nId]);

		TextView tv = (TextView) findViewById(TAB_TEXT_ID[nId]);
		tv.setTextColor(state ? Color.argb(200, 41,154,231) : Color.WHITE);
	}

	/**
	 * Maps a numeric event code to a localized label. Any code without a case, such as 0x07, keeps
	 * the default motion-pass text. Code 0x00 reads as "all" when isSearch is true and "full-time
	 * recording" otherwise. Codes are grouped in ranges: 0x01 to 0x06, 0x10 to 0x15, and 0x20 to
	 * 0x21.
	 */
	public static final String getEventType(Context context, int eventType,
			boolean isSearch) {
		String result = context.getText(R.string.evttype_motion_pass)
				.toString();
		switch (eventType) {
		case 0x00:
			if (isSearch) {
				result = context.getText(R.string.evttype_all).toString();
			} else {
				result = context.getText(R.string.evttype_fulltime_recording)
						.toString();
			}
			break;

		case 0x01:
			result = context.getText(R.string.evttype_video_motion).toString();
			break;
		case 0x02:
			result = context.getText(R.string.evttype_video_alarm).toString();
			break;
		case 0x03:
			result = context.getText(R.string.evttype_io_alarm).toString();
			break;
		case 0x04:
			result = context.getText(R.string.evttype_video_hand).toString();
			break;

		case 0x05:
			result = context.getText(R.string.evttype_video_resume).toString();
			break;

		case 0x06:
			result = context.getText(R.string.evttype_io_alarm_pass)
					.toString();
			break;

		case 0x10:
			result = context.getText(R.string.evttype_expt_reboot).toString();
			break;

		case 0x11:
			result = context.getText(R.string.evttype_sd_fault).toString();
			break;

		case 0x12:
			result = context.getText(R.string.evttype_volume_alarm).toString();
			break;

		case 0x13:
			result = context.getText(R.string.evttype_power_alarm).toString();
			break;

		case 0x14:
			result = context.getText(R.string.evtttype_volume_alarm_pass)
					.toString();
			break;

		case 0x15:
			result = context.getText(R.string.evttype_power_alarm_pass)
					.toString();
			break;

		case 0x20:
			result = context.getText(R.string.evttype_temp_alarm).toString();
			break;

		case 0x21:
			result = context.getText(R.string.evtttype_temp_alarm_pass)
					.toString();
			break;
		}

		return result;
	}

	public static void showAlert(Context context, CharSequence title,
			CharSequence message, CharSequence btnTitle) {
		// Shows a dialog with a warning icon and one button. The button's listener does nothing,
		// so pressing it only closes the dialog.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dlgBuilder.setTitle(title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(btnTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();
	}

	void quit() {
		// Kills this app's own process at once. No further lifecycle callbacks such as onDestroy
		// run.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	public TabWidget mTabWidget;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "onKeyDown");
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Builds a three-way choice: exit kills the process, run in background moves the task
			// behind other apps, and cancel only closes the dialog.
			Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.dialog_Exit));
			builder.setPositiveButton(getText(R.string.btnExit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							quit();
						}
					});
			builder.setNeutralButton(getText(R.string.btnRunInBackground),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							runOnUiThread(new Runnable() {
								public void run() {
									moveTaskToBack(true);
								}
							});

							// A second moveTaskToBack runs here only when the camera list holds at
							// least one entry.
							if (DeviceListActivity.CameraList.size() > 0) {
								moveTaskToBack(true);
							}

						}

					});

			builder.setNegativeButton(getText(R.string.btnCancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

			// Returning true marks the back key as handled, so the superclass's default back
			// handling does not run.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	public static String regId = "";
	/**
	 * Starts true to match the checkbox, which starts checked. Each checkbox change flips this
	 * flag, and the OK button saves it.
	 */
	public static boolean isChecked = true;
	public static boolean isExit = false;

	public static int count = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;

		// A back-key press is handled here and not passed to super.dispatchKeyEvent, so it reaches
		// showDialog and not the dialog built in onKeyDown. Other keys and the back-key release go
		// through the normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showDialog();
			result = false;
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	public void showDialog() {
		// The preferences file and the key inside it are both named "isChecked".
		final SharedPreferences preferences = getSharedPreferences("isChecked",
				Activity.MODE_PRIVATE);

		final Editor edit = preferences.edit();
		CheckBox check = new CheckBox(MainActivity.this);
		check.setText(getText(R.string.back_receive).toString());

		check.setChecked(true);
		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The static flag is flipped on each change rather than set from the listener's
				// isChecked argument.
				MainActivity.isChecked = !MainActivity.isChecked;
				Log.v("TAG--",MainActivity.isChecked+"");
			}
		});
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.dialog_Exit)
				.setView(check)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Both branches store the static flag, commit it synchronously,
								// finish the activity and exit the JVM. Cancel leaves the flag
								// saved earlier unchanged.
								if (isChecked) {
									edit.putBoolean("isChecked", isChecked);
									edit.commit();
									MainActivity.this.finish();
									System.exit(0);

								} else {
									edit.putBoolean("isChecked", isChecked);
									edit.commit();
									MainActivity.this.finish();
									java.lang.System.exit(0);

								}
							}

						})
				.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "[onResume]:" + mTabHost.getCurrentTab());
		// The orientation rule from the tab listener is applied again here, because returning to
		// this activity does not fire a tab-change event.
		if (mTabHost.getCurrentTab() == 1){
			/*handle screen orientation changes*/
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		}
		else {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "[onStop]");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "[onRestart]");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "[onStart]");
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "[onDestroy]");
		super.onDestroy();
	}
}
