/*
 * Tests the live view screen and its channel picker with cameras added through addCamera. The
 * camera objects record what the screen asks of them (channels, showing, listening), and their
 * deliver methods push session, frame, figure and IO control events into every registered
 * listener. A typical test picks a channel through the real picker, feeds events, then checks the
 * text views, the static RealPlayActivity.mInfo slots and the camera's state. Work done on
 * StartPlay's worker thread is awaited through the background service start, and work posted to
 * the main looper through idle. A content provider registered before each test receives the media
 * store insert made by capture.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;
import com.galnedor.P2PCamLive.backService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RealPlayActivityTest extends AppTestBase {

	/** The host's media store rejects the file path that a device's media store takes from an app of the target SDK given. */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Each inserted row's values in insert order; the capture test reads index 0.
		 */
		final List<ContentValues> inserted = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Appends the 1-based insert count to the table URI, so each insert gets its own URI.
			return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Queries, deletes and updates are not served: a null cursor and 0 rows.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final LegacyMediaStore mediaStore = new LegacyMediaStore();

	@Before
	public void useLegacyMediaStore() {
		// Registered under the media authority before each test, so inserts through the content
		// resolver reach this object.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
	}

	/**
	 * Kept so tests can run later lifecycle steps (pause, resume, stop, destroy) on the screen
	 * that open() built.
	 */
	private ActivityController<RealPlayActivity> controller;

	private RealPlayActivity open() {
		controller = Robolectric.buildActivity(RealPlayActivity.class).setup();
		return controller.get();
	}

	private static VideoFrame frame(RealPlayActivity activity, int view) {
		// View numbers index the children of mVideoContainer, each of which is a VideoFrame.
		return (VideoFrame) activity.mVideoContainer.getChildAt(view);
	}

	private static TextView text(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** Taps the view and its add icon, then picks the camera's channel row in DeviceSelectActivity's tree. */
	private void pick(RealPlayActivity activity, int view, int cameraRow, int channelRow) {
		frame(activity, view).performClick();
		frame(activity, view).mImgAdd.performClick();
		// The picker is started with the view number, and the assertion checks that it arrives
		// intact.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(view, request.getIntExtra("view_number", -1));
		DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class, request).setup().get();
		ListView list = select.getListView();
		// The first click expands the camera row and the second picks a row in the grown tree, so
		// channelRow counts the expanded rows, e.g. camera row 0 with its first channel at row 1.
		list.performItemClick(null, cameraRow, 0);
		list.performItemClick(null, channelRow, 0);
		// Picking a channel must finish the picker; its result code and intent are then handed
		// back to the screen as its activity result.
		assertTrue(select.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	private MyCamera playFirstCamera(RealPlayActivity activity) throws Exception {
		MyCamera camera = addCamera("Door", "UID-DOOR");
		// View 0, the first camera row, and that camera's first channel row.
		pick(activity, 0, 0, 1);
		// StartPlay's worker thread starts backService last; then the views it posted to are updated.
		waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null, 3000);
		// idle then runs the view updates the worker posted, before the check.
		idle();
		// mInfo is static and indexed by view number; a playing view has bPlay set.
		assertTrue(RealPlayActivity.mInfo[0].bPlay);
		return camera;
	}

	private static Bitmap solid(int color) {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	@Test
	public void aPickedChannelPlaysWithItsStateAndFiguresUntilStopped() throws Exception {
		RealPlayActivity activity = open();
		MyCamera camera = playFirstCamera(activity);
		assertTrue(camera.isShowing(0));
		assertEquals(View.INVISIBLE, frame(activity, 0).mImgAdd.getVisibility());

		// Result code 2 shows Connected; the frame and then the figures fill in the other fields.
		camera.deliverSessionInfo(2);
		Bitmap picture = solid(Color.BLUE);
		camera.deliverFrame(0, picture);
		camera.deliverFrameInfo(0, 512, 25, 3);
		idle();
		assertEquals("Connected", text(activity, R.id.txtConnectionStatus).getText().toString());
		// The resolution comes from the delivered bitmap's size, 64x48.
		assertEquals("64x48", text(activity, R.id.txtResolution).getText().toString());
		assertEquals("25", text(activity, R.id.txtFrameRate).getText().toString());
		// The bit rate gets a Kbps suffix, and the mode reads LAN because the camera reports a LAN
		// session while connected.
		assertEquals("512Kbps", text(activity, R.id.txtBitRate).getText().toString());
		assertEquals("3", text(activity, R.id.txtOnlineNumber).getText().toString());
		assertEquals("LAN", text(activity, R.id.txtConnectionMode).getText().toString());
		// The monitor holds the delivered bitmap itself, compared by reference.
		assertTrue(activity.mVideoContainer.GetMonitor(0).mBitmap == picture);

		// Code 3 shows Disconnected and frees the view: its slot is cleared, the camera stops
		// showing and the add icon returns.
		camera.deliverSessionInfo(3);
		idle();
		assertEquals("Disconnected", text(activity, R.id.txtConnectionStatus).getText().toString());
		assertNull(RealPlayActivity.mInfo[0]);
		assertFalse(camera.isShowing(0));
		assertEquals(View.VISIBLE, frame(activity, 0).mImgAdd.getVisibility());
	}

	@Test
	public void stopEndsThePlayAndFreesTheView() throws Exception {
		RealPlayActivity activity = open();
		MyCamera camera = playFirstCamera(activity);
		activity.findViewById(R.id.realplay_toolbar_stop).performClick();
		idle();
		assertNull(RealPlayActivity.mInfo[0]);
		assertFalse(camera.isShowing(0));
		assertNull(activity.mVideoContainer.GetMonitor(0).mBitmap);
		// A frame delivered after stop must not reach the monitor.
		camera.deliverFrame(0, solid(Color.RED));
		assertNull(activity.mVideoContainer.GetMonitor(0).mBitmap);
	}

	@Test
	public void aCameraAlreadyShownIsRefused() throws Exception {
		RealPlayActivity activity = open();
		playFirstCamera(activity);
		// Picking Door's same channel for view 1 is refused with a toast; the view stays empty but
		// keeps the focus that the tap in pick gave it.
		pick(activity, 1, 0, 1);
		idle();
		assertEquals(activity.getString(R.string.tips_task_already_exist), ShadowToast.getTextOfLatestToast());
		assertNull(RealPlayActivity.mInfo[1]);
		assertEquals(1, activity.mVideoContainer.GetFocusChannel());
	}

	@Test
	public void aSecondChannelAndCameraPlayInTheirOwnViews() throws Exception {
		RealPlayActivity activity = open();
		MyCamera door = addCamera("Door", "UID-DOOR");
		// In the layout the IO control definitions describe, this reply reports two streams, on
		// channels 0 and 1, so Door lists two channel rows.
		door.deliverIOCtrl(0, com.tutk.IOTC.AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP, new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0 });
		MyCamera yard = addCamera("Yard", "UID-YARD");
		// View 0 gets Door's second channel row, which is channel 1.
		pick(activity, 0, 0, 2);
		// Each StartPlay worker thread starts backService last.
		waitFor(() -> shadowOf(activity.getApplication()).getNextStartedService() != null, 3000);
		// Each getNextStartedService call removes the start it returns, so the next wait needs a
		// start from the next pick.
		assertTrue(door.isChannelConnected(1) && door.isShowing(1));
		// View 1 gets Yard: camera row 1, with its one channel row at 2 once expanded.
		pick(activity, 1, 1, 2);
		waitFor(() -> shadowOf(activity.getApplication()).getNextStartedService() != null, 3000);
		idle();

		frame(activity, 0).performClick();
		// With view 0 focused, dropping Yard's session clears only view 1, while Door keeps
		// playing in view 0.
		yard.deliverSessionInfo(3);
		idle();
		assertTrue(RealPlayActivity.mInfo[0].bPlay && door.isShowing(1));
		assertNull(RealPlayActivity.mInfo[1]);

		// A reconnect brings back the picked channel.
		door.deliverSessionInfo(6);
		idle();
		assertTrue(door.isChannelConnected(1) && door.isShowing(1));
	}

	@Test
	public void aViewThatStillPlaysTakesANewCameraAndLetsTheOldOneGo() throws Exception {
		RealPlayActivity activity = open();
		MyCamera door = playFirstCamera(activity);
		// Takes the first service start off the queue, so the later wait sees only the start from
		// the new pick.
		shadowOf(activity.getApplication()).getNextStartedService();
		MyCamera yard = addCamera("Yard", "UID-YARD");
		// A failed connection shows the add icon again while the view still plays.
		door.deliverSessionInfo(8);
		idle();
		// View 0 gets Yard's channel while it still holds Door.
		pick(activity, 0, 1, 2);
		waitFor(() -> shadowOf(activity.getApplication()).getNextStartedService() != null, 3000);
		idle();
		assertTrue(RealPlayActivity.mInfo[0].bPlay && yard.isShowing(0));
		// Door stops showing channel 0 once its view is taken over.
		assertFalse(door.isShowing(0));
	}

	@Test
	public void theDeviceTreeExpandsAndCollapsesUnderTheTappedRow() {
		MyCamera door = addCamera("Door", "UID-DOOR");
		door.deliverIOCtrl(0, com.tutk.IOTC.AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP, new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0 });
		addCamera("Yard", "UID-YARD");
		DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class,
				new Intent().putExtra("view_number", 2)).setup().get();
		ListView list = select.getListView();
		// Collapsed, the tree has one row per camera.
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 0);
		// Expanding Yard adds its single channel row.
		assertEquals(3, list.getCount());
		list.performItemClick(null, 0, 0);
		// Expanding Door adds its two channel rows below it, and Yard stays expanded: Door,
		// Channel 1, Channel 2, Yard, Yard's channel.
		assertEquals(5, list.getCount());
		assertEquals("Door[UID-DOOR]", titleAt(list, 0));
		assertEquals("Channel 2", titleAt(list, 2));
		assertEquals("Yard[UID-YARD]", titleAt(list, 3));
		// Tapping Door again removes only Door's channel rows.
		list.performItemClick(null, 0, 0);
		assertEquals(3, list.getCount());
		assertEquals("Yard[UID-YARD]", titleAt(list, 1));
		assertEquals("Channel 1", titleAt(list, 2));
		// Camera rows only expand or collapse; nothing finishes the picker until a channel row is
		// picked.
		assertFalse(select.isFinishing());
	}

	private static String titleAt(ListView list, int position) {
		// Builds a fresh row view and reads its title text.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.deviceselectitemtext)).getText().toString();
	}

	@Test
	public void captureSavesTheFocusedViewsPictureAsJpeg() throws Exception {
		RealPlayActivity activity = open();
		MyCamera camera = playFirstCamera(activity);
		View capture = activity.findViewById(R.id.realplay_toolbar_capture);
		capture.performClick();
		// Before any frame arrives the camera has no picture to snapshot, so capture fails.
		assertEquals(activity.getString(R.string.tips_snapshot_failed), ShadowToast.getTextOfLatestToast());

		camera.deliverFrame(0, solid(Color.RED));
		// With storage reported as removed, capture stops at the storage check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		capture.performClick();
		assertEquals(activity.getString(R.string.tips_no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		capture.performClick();
		// The success toast appears only after the posted work has run.
		idle();
		assertEquals(activity.getString(R.string.tips_snapshot_ok), ShadowToast.getTextOfLatestToast());
		File[] files = new File(Environment.getExternalStorageDirectory(), "Snooperscope/Snapshot/UID-DOOR").listFiles();
		assertEquals(1, files.length);
		// The screen hands the saved file's absolute path to the media store as the DATA column.
		assertEquals(files[0].getAbsolutePath(), mediaStore.inserted.get(0).getAsString(MediaStore.Images.Media.DATA));
		// Snapshots are named like recordings (date, time, CH01) but with a jpg extension.
		assertTrue(files[0].getName().matches("REC_\\d{8}_\\d{6}_CH01\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(64, saved.getWidth());
		// A red frame decodes back as mostly red; the loose bounds allow for JPEG loss.
		assertTrue(Color.red(saved.getPixel(10, 10)) > 200 && Color.green(saved.getPixel(10, 10)) < 50);
	}

	@Test
	public void recordWritesFramesFromTheFirstKeyFrame() throws Exception {
		RealPlayActivity activity = open();
		MyCamera camera = playFirstCamera(activity);
		View record = activity.findViewById(R.id.realplay_toolbar_record);
		record.performClick();
		// Recording shows the record icon on the focused view.
		assertEquals(View.VISIBLE, frame(activity, 0).mImgRec.getVisibility());
		// The icon blinks while the view records.
		waitFor(() -> frame(activity, 0).mImgRec.getVisibility() == View.INVISIBLE, 3000);
		waitFor(() -> frame(activity, 0).mImgRec.getVisibility() == View.VISIBLE, 3000);
		// A 16-byte header with byte 2 set marks a key frame; an all-zero one marks a delta.
		byte[] delta = new byte[16];
		byte[] key = new byte[16];
		key[2] = 1;
		// The first delta comes before any key frame and must be dropped; the key frame and the
		// delta after it are written.
		camera.deliverRawFrame(0, delta, new byte[] { 9, 9 });
		camera.deliverRawFrame(0, key, new byte[] { 1, 2, 3 });
		camera.deliverRawFrame(0, delta, new byte[] { 4 });
		// A second click stops recording, hides the icon and must end the blink thread.
		record.performClick();
		assertEquals(View.INVISIBLE, frame(activity, 0).mImgRec.getVisibility());
		assertThreadsEnd(VideoFrame.class);

		File[] files = new File(Environment.getExternalStorageDirectory(), "Snooperscope/record/UID-DOOR").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("REC_\\d{8}_\\d{6}_CH01\\.avi"));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("TUTKH264".getBytes());
		// 19 is 16 header bytes plus 3 data bytes and 17 is 16 plus 1, each as a little-endian
		// int.
		expected.write(new byte[] { 19, 0, 0, 0 });
		expected.write(key);
		expected.write(new byte[] { 1, 2, 3 });
		expected.write("TUTKH264".getBytes());
		expected.write(new byte[] { 17, 0, 0, 0 });
		expected.write(delta);
		expected.write(new byte[] { 4 });
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(files[0].toPath()));

		// Closing the screen while it records ends the blinking.
		record.performClick();
		// Tearing the screen down while it records must still stop the blink thread.
		controller.pause().stop().destroy();
		assertThreadsEnd(VideoFrame.class);
	}

	@Test
	public void soundListensOnTheFocusedViewAndStopsOnAll() throws Exception {
		RealPlayActivity activity = open();
		MyCamera camera = playFirstCamera(activity);
		View sound = activity.findViewById(R.id.realplay_toolbar_sound);
		// Sound acts on the focused view, view 0, which plays channel 0.
		sound.performClick();
		assertTrue(camera.isListening(0));
		// Pausing and resuming the screen keeps listening on.
		controller.pause().resume();
		assertTrue(camera.isListening(0));
		sound.performClick();
		assertFalse(camera.isListening(0));
	}

	@Test
	public void theBackgroundServiceListensOnThePlayingCamera() throws Exception {
		RealPlayActivity activity = open();
		MyCamera camera = playFirstCamera(activity);
		// The screen keeps the playing camera in its static mCamera field.
		assertTrue(RealPlayActivity.mCamera == camera);
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(backService.class.getName(), started.getComponent().getClassName());
		// Runs the started service through create and one start command with the same intent.
		Robolectric.buildService(backService.class, started).create().startCommand(0, 1);
		// Clearing the log first means any match below comes from the delivery that follows.
		ShadowLog.clear();
		// Delivers an IO control message of 912 zero bytes to every listener, including the
		// service's.
		camera.deliverIOCtrl(0, -16775915, new byte[912]);
		idle();
		// On receiving it, the service logs a line containing receive---- under the tag
		// backService.
		assertTrue(ShadowLog.getLogsForTag("backService").stream().anyMatch(log -> log.msg.contains("receive----")));
	}
}
