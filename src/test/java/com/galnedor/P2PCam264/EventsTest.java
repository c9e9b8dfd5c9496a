/*
 * Tests one camera's event list and the two actions on an event: downloading its recording through
 * DownloadRecordService, and viewing its picture in ViewRemotePicActivity. Setup adds a camera,
 * opens the list and answers the list request with two events, so every test starts with the
 * motion event in the second row. Replies and frames go in through the camera's deliver methods,
 * and requests are read back from its recorded list.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class EventsTest extends AppTestBase {
	private MyCamera camera;
	private EventListActivity events;
	/**
	 * The motion event's time bytes are kept to compare with later requests and intents.
	 */
	private byte[] motionTime;

	@Before
	public void openTheEventsOfACamera() {
		// These service flags are static, so each test resets them to false.
		DownloadRecordService.isDownload = false;
		DownloadRecordService.ifFailed = false;
		camera = addCamera("Door", "UID-DOOR");
		DeviceInfo dev = DeviceListActivity.DeviceList.get(0);
		Intent intent = new Intent().putExtra("dev_uid", dev.UID).putExtra("dev_uuid", dev.UUID).putExtra("camera_channel", 0)
				.putExtra("view_acc", "admin").putExtra("view_pwd", "1234").putExtra("dev_nickname", "Door");
		events = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();

		Calendar time = Calendar.getInstance();
		time.set(2026, Calendar.DECEMBER, 16, 9, 30, 15);
		motionTime = AVIOCTRLDEFs.STimeDay.parseTime(time.getTimeInMillis());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// The reply holds a little-endian count of 2, then eight time bytes and a four-byte type
		// per event. The first event is type 0x20, one minute later; the second is the motion
		// event, type 0x01.
		reply.writeBytes(Packet.intToByteArray_Little(2));
		reply.writeBytes(AVIOCTRLDEFs.STimeDay.parseTime(time.getTimeInMillis() + 60000));
		reply.writeBytes(new byte[] { 0x20, 0, 0, 0 });
		reply.writeBytes(motionTime);
		reply.writeBytes(new byte[] { 0x01, 0, 0, 0 });
		camera.deliverIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_RESP, reply.toByteArray());
		idle();
	}

	/** Taps the motion event and one of its choices. */
	private void choose(int which) {
		ListView list = events.getListView();
		// Position 1 is the motion event, the second one in the reply.
		list.performItemClick(null, 1, 0);
		// Choice 0 starts the recording download, and choice 1 opens the picture screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void theCamerasEventsOfThePastDayAreListed() {
		Camera.IOCtrl request = camera.mRequests.get(camera.mRequests.size() - 1);
		assertEquals(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ, request.type);
		// The start time is read from bytes 4 to 11 and the end time from bytes 12 to 19. The two
		// share their clock time but differ in date.
		assertEquals(0, request.data[20]);
		String start = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(request.data, 4, 12)).getLocalTime();
		String end = new AVIOCTRLDEFs.STimeDay(Arrays.copyOfRange(request.data, 12, 20)).getLocalTime();
		assertEquals(start.substring(11), end.substring(11));
		assertNotEquals(start.substring(0, 10), end.substring(0, 10));

		ListView list = events.getListView();
		assertEquals(2, list.getCount());
		// Type 0x20 is listed as a temperature alarm and type 0x01 as motion, in reply order.
		assertEquals("Temperature alarm", text(list, 0, android.R.id.text2));
		assertEquals("2026-12-16 09:30:15", text(list, 1, android.R.id.text1));
		assertEquals("Motion detected", text(list, 1, android.R.id.text2));

		choose(1);
		Intent intent = shadowOf(events).getNextStartedActivity();
		assertEquals(ViewRemotePicActivity.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(motionTime, intent.getByteArrayExtra("event_time2"));
		assertEquals("UID-DOOR", intent.getStringExtra("dev_uid"));
	}

	private DownloadRecordService startDownload() {
		choose(0);
		Intent intent = shadowOf(events.getApplication()).getNextStartedService();
		assertEquals(DownloadRecordService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built from the
		// recorded intent and its create and start steps are called here.
		return Robolectric.buildService(DownloadRecordService.class, intent).create().startCommand(0, 1).get();
	}

	/**
	 * Forty bytes: the command at 0 and the result at 4, both little-endian, then the file name
	 * from byte 8, followed by zeros.
	 */
	private static byte[] playbackReply(int command, int result, String name) {
		byte[] reply = new byte[40];
		System.arraycopy(Packet.intToByteArray_Little(command), 0, reply, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(result), 0, reply, 4, 4);
		System.arraycopy(name.getBytes(), 0, reply, 8, name.length());
		return reply;
	}

	@Test
	public void anEventsRecordingIsDownloaded() throws Exception {
		DownloadRecordService service = startDownload();
		Camera.IOCtrl request = camera.mRequests.get(camera.mRequests.size() - 1);
		assertEquals(794, request.type);
		// The request is type 794 with 18 in the play-record content, and the same 18 reappears in
		// the saved file's header below.
		assertArrayEquals(AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 18, 0, motionTime), request.data);

		// Command 16 with result 5 leads the service to connect channel 5 and record the frames
		// that arrive on it.
		camera.deliverIOCtrl(0, 795, playbackReply(16, 5, "EVT_0930.avi"));
		idle();
		assertTrue(camera.isChannelConnected(5));
		byte[] header = new byte[16];
		camera.deliverRawFrame(5, header, new byte[] { 7, 8 });
		camera.deliverRawFrame(0, header, new byte[] { 1 });
		// Command 7 ends the recording: the later channel-5 frame and the channel-0 frame are left
		// out, the end toast shows, and the service stops itself.
		camera.deliverIOCtrl(0, 795, playbackReply(7, 0, ""));
		idle();
		camera.deliverRawFrame(5, header, new byte[] { 9 });
		assertTrue(DownloadRecordService.isDownload);
		assertEquals(service.getString(R.string.tips_download_record_end), ShadowToast.getTextOfLatestToast());
		Intent stopped = shadowOf(service.getApplication()).getNextStoppedService();
		assertEquals(DownloadRecordService.class.getName(), service.getPackageManager().resolveService(stopped, 0).serviceInfo.name);

		// The expected file is the 8-byte marker "TUTKH264", then the bytes 18, 0, 0, 0, then the
		// one kept frame's 16-byte header and its payload.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.writeBytes("TUTKH264".getBytes());
		expected.writeBytes(new byte[] { 18, 0, 0, 0 });
		expected.writeBytes(header);
		expected.writeBytes(new byte[] { 7, 8 });
		File file = new File(Environment.getExternalStorageDirectory(), "Snooperscope/downloadRecord/UID-DOOR/EVT_0930.avi");
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));

		service.onDestroy();
		assertFalse(camera.unregisterIOTCListener(service));
	}

	@Test
	public void aDownloadFailsOnABadChannelOrWithoutAReply() {
		DownloadRecordService service = startDownload();
		// Result 40 fails the download at once, showing the failure toast and setting ifFailed.
		camera.deliverIOCtrl(0, 795, playbackReply(16, 40, "EVT_0930.avi"));
		idle();
		assertEquals(service.getString(R.string.tips_play_record_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(DownloadRecordService.ifFailed);

		ShadowToast.reset();
		// After the failure the toasts are cleared, and five more seconds raise no timeout toast.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		DownloadRecordService.ifFailed = false;
		startDownload();
		// With no reply at all, the timeout toast appears between four and five seconds after the
		// start.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(service.getString(R.string.tips_play_record_timeout), ShadowToast.getTextOfLatestToast());
		assertTrue(DownloadRecordService.ifFailed);
	}

	private ActivityController<ViewRemotePicActivity> viewPicture() {
		choose(1);
		return Robolectric.buildActivity(ViewRemotePicActivity.class, shadowOf(events).getNextStartedActivity()).setup();
	}

	@Test
	public void anEventsPictureIsShownAndSaved() throws Exception {
		// A zone in which it is now 21:30, so that the name's hour is that of the day's second half.
		TimeZone zone = TimeZone.getDefault();
		// offset is the shift that puts the current instant at 21:30. It is taken in 0 to 24
		// hours, then folded into -12 to +12 hours. Example: at 08:00 UTC it is 13.5 hours, folded
		// to -10.5, which gives 21:30 of the previous day.
		long day = 24 * 3600000L, offset = Math.floorMod(21 * 3600000L + 1800000L - System.currentTimeMillis(), day);
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Evening"));
		ViewRemotePicActivity activity = viewPicture().get();
		Camera.IOCtrl request = camera.mRequests.get(camera.mRequests.size() - 1);
		// Opening the picture screen requests type -16775926, with 16 where the download used 18.
		assertEquals(-16775926, request.type);
		assertArrayEquals(AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(0, 16, 0, motionTime), request.data);

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The picture is supplied only after the screen has opened, so the screen must pick it up
		// while it waits.
		Camera.bytPic1 = jpeg.toByteArray();
		ProgressBar bar = activity.findViewById(R.id.progressBar1_pic);
		waitFor(() -> bar.getVisibility() == View.INVISIBLE, 5000);
		assertNotNull(((ImageView) activity.findViewById(R.id.imageView1_remotepic)).getDrawable());
		assertEquals(activity.getString(R.string.txtDownloadSuccess), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Snooperscope/downloadpic/UID-DOOR").listFiles();
		assertEquals(1, saved.length);
		// The saved name is SY_, eight digits, an underscore and six digits, the first two of
		// which are the hour: 21 in the zone set above.
		assertTrue(saved[0].getName(), saved[0].getName().matches("SY_\\d{8}_21\\d{4}\\.jpg"));
		TimeZone.setDefault(zone);
		assertArrayEquals(Camera.bytPic1, Files.readAllBytes(saved[0].toPath()));
		// The screen stops waiting once the picture is shown; its last tick is taken before the next screen opens.
		assertThreadsEnd(ViewRemotePicActivity.class);
		idle();

		Camera.bytPic1 = null;
		viewPicture();
		waitFor(() -> activity.getString(R.string.txtDownloadFailed).equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void aPictureThatCannotBeSavedFailsAndALeftScreenStopsWaiting() throws Exception {
		// A plain file is created where the download folder belongs, so the picture has nowhere to
		// be written.
		File folder = new File(Environment.getExternalStorageDirectory(), "Snooperscope/downloadpic/UID-DOOR");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		Camera.bytPic1 = new byte[] { 1 };
		ViewRemotePicActivity activity = viewPicture().get();
		waitFor(() -> activity.findViewById(R.id.progressBar1_pic).getVisibility() == View.INVISIBLE, 5000);
		assertEquals(activity.getString(R.string.txtDownloadFailed), ShadowToast.getTextOfLatestToast());

		// An empty picture keeps the screen waiting, and destroying that screen must drop its
		// listener and end its threads.
		Camera.bytPic1 = new byte[0];
		ActivityController<ViewRemotePicActivity> waiting = viewPicture();
		waiting.pause().stop().destroy();
		assertFalse(camera.unregisterIOTCListener(waiting.get()));
		assertThreadsEnd(ViewRemotePicActivity.class);
	}
}
