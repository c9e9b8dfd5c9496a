/*
 * Tests the device list tab. Cameras are added through its real add dialog, then the test checks
 * each row's status line and the stream-support exchange that follows connection. It also covers
 * the refusal of a blank UID and the choice dialog that opens a camera's other screens.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;
import com.galnedor.P2PCamLive.DoorbellPictureActivity;
import com.galnedor.P2PCamLive.SendEmailActivity;
import com.example.TUTKPushNotification.OfflineWarnningActivity;
import com.example.TUTKPushNotification.WarningNoticeActivity;
import com.tutk.IOTC.AVIOCTRLDEFs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DeviceListActivityTest extends AppTestBase {

	/**
	 * Fills the latest dialog's four fields, presses its positive button, then idles the main
	 * looper so the new row and its connection are processed.
	 */
	private static void addThroughDialog(DeviceListActivity activity, String name, String uid) {
		activity.findViewById(R.id.btnAddDevice).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtNickName)).setText(name);
		((EditText) dialog.findViewById(R.id.edtUID)).setText(uid);
		((EditText) dialog.findViewById(R.id.edtViewAccount)).setText("admin");
		((EditText) dialog.findViewById(R.id.edtViewPassword)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String rowInfo(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.info)).getText().toString();
	}

	@Test
	public void addedCamerasAreListedConnectedAndAskedForTheirStreams() {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		addThroughDialog(activity, "Door", "UID-DOOR");
		addThroughDialog(activity, "Yard", "UID-YARD");

		ListView list = activity.findViewById(R.id.lstDeviceList);
		assertEquals(2, list.getAdapter().getCount());
		// The status line is the UID, then two spaces, then the connection state.
		assertEquals("UID-YARD  Connected", rowInfo(list, 1));
		MyCamera camera = DeviceListActivity.CameraList.get(1);
		DeviceInfo dev = DeviceListActivity.DeviceList.get(1);
		assertEquals("Yard", camera.getName());
		assertEquals(dev.UUID, camera.getUUID());
		assertTrue(camera.isChannelConnected(0));
		// Once connected, the camera is first asked which streams it supports.
		assertEquals(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, camera.mRequests.get(0).type);

		// Byte 0 gives the stream count, 2, and byte 9 gives the second stream's value, 1.
		byte[] reply = new byte[12];
		reply[0] = 2;
		reply[9] = 1;
		camera.deliverIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP, reply);
		assertEquals(2, camera.getSupportedStream().length);
		assertEquals(1, camera.getSupportedStream()[1]);

		// Session status 5 turns only that camera's row to "Wrong password"; the other row still
		// reads "Connected".
		camera.deliverSessionInfo(5);
		idle();
		assertEquals("UID-YARD  Wrong password", rowInfo(list, 1));
		assertEquals("UID-DOOR  Connected", rowInfo(list, 0));
	}

	@Test
	public void anEmptyUidAddsNothingAndSaysSo() {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// A UID of only spaces counts as empty: nothing is added to either list, and a dialog
		// shows tips_no_uid.
		addThroughDialog(activity, "Door", "  ");
		assertEquals(0, DeviceListActivity.DeviceList.size());
		assertEquals(0, DeviceListActivity.CameraList.size());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(activity.getText(R.string.tips_no_uid), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void aCameraOpensEachOfItsScreens() {
		DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		addThroughDialog(activity, "Door", "UID-DOOR");
		ListView list = activity.findViewById(R.id.lstDeviceList);
		// This order must follow the choice dialog's items, since item i is expected to open
		// screens[i].
		Class<?>[] screens = { EventListActivity.class, SendEmailActivity.class, WarningNoticeActivity.class,
				OfflineWarnningActivity.class, DoorbellPictureActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Each pass taps the row again to get a fresh choice dialog.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals("UID-DOOR", intent.getStringExtra("dev_uid"));
			// Every screen gets both the UID and the UUID that the device list assigned to the
			// camera.
			assertEquals(DeviceListActivity.DeviceList.get(0).UUID, intent.getStringExtra("dev_uuid"));
		}
	}
}
