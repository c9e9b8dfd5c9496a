/*
 * Tests the screens that open for one camera. The mail settings screen reads its settings from a
 * camera reply, checks them and sends them back. The alarm and offline notice lists read
 * comma-separated lines from files under external storage. The doorbell screen shows the picture
 * held in Camera.bytPic1. Replies are built by hand at fixed byte offsets and fed in through the
 * camera's deliver methods, and what the screens send is read back from its recorded requests.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.TUTKPushNotification.OfflineWarnningActivity;
import com.example.TUTKPushNotification.WarningNoticeActivity;
import com.galnedor.AnyLinkStart.R;
import com.galnedor.P2PCamLive.DoorbellPictureActivity;
import com.galnedor.P2PCamLive.SendEmailActivity;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CameraScreensTest extends AppTestBase {

	/**
	 * The text's bytes are copied without a terminator, and the zeroed buffer supplies the
	 * trailing zero. text.length() equals the byte count here because the texts are ASCII.
	 */
	private static void put(byte[] data, int offset, String text) {
		System.arraycopy(text.getBytes(), 0, data, offset, text.length());
	}

	private static String field(SendEmailActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a zero-terminated string from offset; if no zero follows, the scan runs past the end
	 * and throws ArrayIndexOutOfBoundsException.
	 */
	private static String at(byte[] data, int offset) {
		int end = offset;
		while (data[end] != 0)
			end++;
		return new String(Arrays.copyOfRange(data, offset, end));
	}

	@Test
	public void mailSettingsAreReadCheckedAndSentBack() {
		MyCamera camera = addCamera("Door", "UID-DOOR");
		ActivityController<SendEmailActivity> screen = Robolectric.buildActivity(SendEmailActivity.class, new Intent()
				.putExtra("dev_uid", "UID-DOOR").putExtra("dev_uuid", camera.getUUID())).setup();
		SendEmailActivity activity = screen.get();
		// Opening the screen makes type -16775916 the camera's latest request, and the reply below
		// answers it with type -16775915.
		assertEquals(-16775916, camera.mRequests.get(camera.mRequests.size() - 1).type);

		byte[] reply = new byte[912];
		// Port 25 is written little-endian at offset 8 and comes back as the text "25" in the port
		// field. Byte 14 set to 1 is what leaves checkBox1 checked.
		System.arraycopy(Packet.intToByteArray_Little(25), 0, reply, 8, 4);
		reply[14] = 1;
		put(reply, 16, "me@mail.test");
		put(reply, 144, "one@mail.test");
		put(reply, 528, "smtp.mail.test");
		put(reply, 656, "me");
		put(reply, 784, "secret");
		camera.deliverIOCtrl(0, -16775915, reply);
		idle();
		assertEquals("smtp.mail.test", field(activity, R.id.edtServerName));
		assertEquals("25", field(activity, R.id.edtServerPort));
		assertEquals("me", field(activity, R.id.edtUserName));
		assertEquals("secret", field(activity, R.id.edtPassword));
		assertEquals("one@mail.test", field(activity, R.id.ediEmail1));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());

		((EditText) activity.findViewById(R.id.ediEmail3)).setText("three@mail.test");
		activity.findViewById(R.id.btnSend).performClick();
		Camera.IOCtrl sent = camera.mRequests.get(camera.mRequests.size() - 1);
		assertEquals(-16775918, sent.type);
		assertEquals(912, sent.data.length);
		// In the sent buffer most fields sit four bytes lower than in the reply: the port moves
		// from 8 to 4, the recipient from 144 to 140, the server from 528 to 524 and the password
		// from 784 to 780.
		assertEquals(25, Packet.byteArrayToInt_Little(sent.data, 4));
		assertEquals(1, sent.data[10]);
		assertEquals(0, sent.data[11]);
		assertEquals("me", at(sent.data, 12));
		assertEquals("one@mail.test", at(sent.data, 140));
		assertEquals("three@mail.test", at(sent.data, 396));
		assertEquals("smtp.mail.test", at(sent.data, 524));
		assertEquals("secret", at(sent.data, 780));

		// The camera's acknowledgement, type -16775917 with eight zero bytes, makes the screen
		// show the save message.
		camera.deliverIOCtrl(0, -16775917, new byte[8]);
		idle();
		assertEquals(activity.getString(R.string.txtSaveMessage), ShadowToast.getTextOfLatestToast());

		// An empty server name is refused before anything is sent: the toast appears and the
		// request count stays the same.
		int requests = camera.mRequests.size();
		((EditText) activity.findViewById(R.id.edtServerName)).setText("");
		activity.findViewById(R.id.btnSend).performClick();
		assertEquals("服务器名称不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, camera.mRequests.size());

		screen.pause().stop().destroy();
		// False here shows that destroying the screen has already taken it off the camera's
		// listeners.
		assertFalse(camera.unregisterIOTCListener(activity));
	}

	/**
	 * folder is either a camera UID with a trailing slash, or empty for the file shared by all
	 * cameras.
	 */
	private static File alarmFile(String folder, String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "Snooperscope/alarm/" + folder + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static TextView rowText(ListView list, int position, int id) {
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void alarmNoticesAreReadFromTheCamerasFile() throws Exception {
		// Each line is "event,time". The second event is split after its exclamation mark, and the
		// rest shows on an extra row line indented by five spaces.
		alarmFile("UID-DOOR/", "alarm.txt", "Motion,10:05\nYour room temperature is high!Open a window,10:07\n");
		WarningNoticeActivity activity = Robolectric.buildActivity(WarningNoticeActivity.class,
				new Intent().putExtra("dev_uid", "UID-DOOR")).setup().get();
		ListView list = activity.findViewById(R.id.listView_warming);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1. Motion", rowText(list, 0, R.id.textView_warming_event).getText().toString());
		// The first event has no second part, so its extra line is hidden.
		assertEquals(View.GONE, rowText(list, 0, R.id.textView_nextLine).getVisibility());
		assertEquals("2. Your room temperature is high!", rowText(list, 1, R.id.textView_warming_event).getText().toString());
		assertEquals("10:07", rowText(list, 1, R.id.textView_warming_time).getText().toString());
		assertEquals("     Open a window", rowText(list, 1, R.id.textView_nextLine).getText().toString());
		// A file with events raises no toast, while the empty file below raises
		// tips_no_warning_event.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		alarmFile("UID-YARD/", "alarm.txt", "");
		Robolectric.buildActivity(WarningNoticeActivity.class, new Intent().putExtra("dev_uid", "UID-YARD")).setup();
		assertEquals(activity.getString(R.string.tips_no_warning_event), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineNoticesAreReadFromTheSharedFile() throws Exception {
		alarmFile("", "offline_alarm.txt", "Door offline,10:05\n");
		OfflineWarnningActivity activity = Robolectric.buildActivity(OfflineWarnningActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView_warming_offline);
		assertEquals(1, list.getAdapter().getCount());
		// Offline rows number their events as "1: ", where the alarm rows use "1. ".
		assertEquals("1: Door offline", rowText(list, 0, R.id.textView_warming_event).getText().toString());
		assertEquals("10:05", rowText(list, 0, R.id.textView_warming_time).getText().toString());
	}

	@Test
	public void theDoorbellPictureIsShownWithTheProgressBar() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The JPEG is 40 pixels wide, so a shown drawable of width 40 proves this picture was
		// decoded.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Camera.bytPic1 = jpeg.toByteArray();
		ActivityController<DoorbellPictureActivity> screen = Robolectric.buildActivity(DoorbellPictureActivity.class,
				new Intent().putExtra("channel", 0)).setup();
		DoorbellPictureActivity activity = screen.get();
		ImageView image = activity.findViewById(R.id.imageView1);
		// Right after setup nothing is shown yet, because the picture is loaded off the main
		// thread.
		assertEquals(null, image.getDrawable());
		waitFor(() -> image.getDrawable() != null, 5000);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		ProgressBar bar = activity.findViewById(R.id.progressBar1);
		// Progress is 1 once the first picture is shown, and the next round, finding no picture,
		// raises it to 2.
		assertEquals(1, bar.getProgress());
		// No picture to be had: the last one stays.
		Camera.bytPic1 = null;
		waitFor(() -> bar.getProgress() == 2, 5000);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		activity.findViewById(R.id.buttonBack).performClick();
		assertTrue(activity.isFinishing());
		screen.pause().stop().destroy();
		// After back and destroy, each thread still running one of the activity's inner-class
		// runnables must end within three seconds.
		assertThreadsEnd(DoorbellPictureActivity.class);
	}
}
