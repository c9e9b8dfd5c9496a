/*
 * Tests the snapshot gallery and the recording list and playback screens against files the tests
 * write into external storage beforehand. folder builds the per-camera directory, JPEGs come from
 * a blank bitmap, and writeRecording encodes solid-colour frames with jcodec into the framed
 * record layout. Each test drives the screens the way a user would: row clicks that start the next
 * activity, then a real long press and a delete dialog. Playback is checked by polling the decoded
 * bitmap's centre pixel, since decoding does not run on the test thread.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

public class PicturesAndRecordsTest extends AppTestBase {

	/**
	 * Returns the app's external-storage folder for one kind ("Snapshot" or "record") and camera
	 * UID, creating any missing parents so files can be written before an activity reads them.
	 */
	private static File folder(String kind, String uid) {
		File folder = new File(Environment.getExternalStorageDirectory(), "Snooperscope/" + kind + "/" + uid);
		folder.mkdirs();
		return folder;
	}

	private static void clickRow(ListView list, int position) {
		// Builds a fresh row view from the adapter and passes it to performItemClick, so the
		// list's own item-click listener runs as if that row were tapped.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	@Test
	public void aCamerasSnapshotsOpenInTheGallery() throws Exception {
		addCamera("Door", "UID-DOOR");
		addCamera("Yard", "UID-YARD");
		// Only Door gets snapshots and Yard's folder is never made, so Yard's row must report that
		// none were found.
		File snapshots = folder("Snapshot", "UID-DOOR");
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		for (String name : new String[] { "a.jpg", "b.jpg" })
			try (FileOutputStream out = new FileOutputStream(new File(snapshots, name))) {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		ImageViewActivity pictures = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
		ListView cameras = pictures.findViewById(R.id.lstCameraList);
		// Rows follow the order the cameras were added: Door at 0, Yard at 1.
		clickRow(cameras, 1);
		assertEquals(pictures.getString(R.string.tips_no_snapshot_found), ShadowToast.getTextOfLatestToast());
		clickRow(cameras, 0);
		Intent intent = shadowOf(pictures).getNextStartedActivity();
		assertEquals("UID-DOOR", intent.getStringExtra("snap"));

		GridViewGalleryActivity gallery = Robolectric.buildActivity(GridViewGalleryActivity.class, intent).setup().get();
		GridView grid = gallery.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid);
		// The grid holds thumbnails: 160 is a quarter of the 640-pixel width the JPEGs were
		// written at.
		assertEquals(160, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Makes a 64x64 frame of one colour by filling every RGB triple and converting it to YUV420J
	 * for the encoder; jcodec keeps samples as signed bytes offset by 128, so 127 is full
	 * intensity and -128 is none, which leaves green always at zero.
	 */
	private static Picture solid(int red, int blue) {
		Picture rgb = Picture.create(64, 64, ColorSpace.RGB);
		byte[] plane = rgb.getPlaneData(0);
		for (int i = 0; i < plane.length; i += 3) {
			plane[i] = (byte) red;
			plane[i + 1] = -128;
			plane[i + 2] = (byte) blue;
		}
		Picture yuv = Picture.create(64, 64, ColorSpace.YUV420J);
		ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
		return yuv;
	}

	/** Solid pictures, encoded as H.264 and written in the record format: red, then blue after the damaged one (its bits flipped). */
	private static void writeRecording(File file, int frames, int damaged) throws Exception {
		Picture red = solid(127, -128), blue = solid(-128, 127);
		H264Encoder encoder = H264Encoder.createH264Encoder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames; i++) {
			// With damaged = -1 every frame is red; otherwise frames up to and including the
			// damaged one are red and later ones blue, so 4 frames with damaged 1 give red, red
			// (damaged), blue, blue.
			Picture yuv = damaged >= 0 && i > damaged ? blue : red;
			ByteBuffer encoded = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv))).getData();
			// Only the bytes between position and limit are the frame; the backing array can be
			// longer.
			byte[] data = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
			// The damaged frame keeps its first six bytes and has every later byte inverted.
			for (int j = 6; i == damaged && j < data.length; j++)
				data[j] = (byte) ~data[j];
			byte[] header = new byte[16];
			// Byte 2 of the 16-byte frame header marks a key frame, and only frame 0 gets it, the
			// same layout RealPlayActivityTest expects from a live recording.
			header[2] = (byte) (i == 0 ? 1 : 0);
			// The length field counts the header plus the data and is written little-endian, e.g.
			// a 100-byte frame gives 116, written as 116, 0, 0, 0 after the 8-byte tag.
			int length = header.length + data.length;
			out.write("TUTKH264".getBytes());
			out.write(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
			out.write(header);
			out.write(data);
		}
		try (FileOutputStream fileOut = new FileOutputStream(file)) {
			out.writeTo(fileOut);
		}
	}

	@Test
	public void recordingsAreListedNewestFirstDeletedAndPlayed() throws Exception {
		addCamera("Door", "UID-DOOR");
		File records = folder("record", "UID-DOOR");
		// The older file, by the timestamp in its name, is written first, so the list order cannot
		// come from write order.
		File older = new File(records, "REC_20261201_101500_CH01.avi");
		writeRecording(older, 2, -1);
		writeRecording(new File(records, "REC_20261202_080005_CH01.avi"), 3, -1);

		RecordActivity recordTab = Robolectric.buildActivity(RecordActivity.class).setup().get();
		clickRow((ListView) recordTab.findViewById(R.id.lstCameraList), 0);
		Intent intent = shadowOf(recordTab).getNextStartedActivity();
		// The record tab passes the camera's record folder, not a file, to the file list.
		assertEquals(records.getAbsolutePath(), intent.getStringExtra("record_path"));

		LocalFileListActivity fileList = Robolectric.buildActivity(LocalFileListActivity.class, intent).setup().get();
		ListView list = fileList.findViewById(R.id.lstLocalFileList);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("REC_20261202_080005_CH01.avi", ((TextView) row.findViewById(R.id.localplaybackitem_text)).getText().toString());
		// The info line is built from the date and time fields in the file name.
		assertEquals("Time:2026-12-02 08:00:05", ((TextView) row.findViewById(R.id.localplaybackitem_info)).getText().toString());

		// A long press on the older row: the finger stays down past the long-press time, then lifts.
		android.view.View olderRow = list.getChildAt(1);
		// The centre of the second row's on-screen view; sending the touch through
		// dispatchTouchEvent lets the list's own long-press detection run.
		float x = olderRow.getWidth() / 2f, y = olderRow.getTop() + olderRow.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper by twice the long-press timeout lets the posted long-press
		// check fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// A long press must not open playback; it opens a confirmation dialog, whose positive
		// button deletes.
		assertNull(shadowOf(fileList).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(older.exists());

		// Only the newer recording is left, at row 0.
		clickRow(list, 0);
		ActivityController<LocalPlaybackActivity> playback = Robolectric.buildActivity(LocalPlaybackActivity.class,
				shadowOf(fileList).getNextStartedActivity()).setup();
		SingleMonitor monitor = playback.get().findViewById(R.id.local_playback_video);
		// Polls for up to five seconds for the first decoded bitmap.
		waitFor(() -> monitor.mBitmap != null, 5000);
		int pixel = monitor.mBitmap.getPixel(32, 32);
		// The centre pixel must be close to pure red; its hex value is the failure message.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 220 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);
		playback.destroy();
		// Destroying the screen closes the player and sets its handle back to 0.
		assertEquals(0, playback.get().mFilePlayHandle);
		// The deleted file can no longer be opened, so the decoder returns a 0 handle.
		assertEquals(0, new FilePlayer().AVOpenFileDecoder(older.getPath().getBytes()));
	}

	@Test
	public void playbackSkipsAFrameThatCannotBeDecoded() throws Exception {
		File file = new File(folder("record", "UID-DOOR"), "REC_20261203_120000_CH01.avi");
		// Frame 1 is damaged and frames 2 and 3 are blue, so a blue picture can only appear if
		// decoding goes on past the frame that fails.
		writeRecording(file, 4, 1);
		LocalPlaybackActivity playback = Robolectric.buildActivity(LocalPlaybackActivity.class,
				new Intent().putExtra("file_path", file.getPath())).setup().get();
		SingleMonitor monitor = playback.findViewById(R.id.local_playback_video);
		// The wait fails unless a blue frame is shown within five seconds.
		waitFor(() -> monitor.mBitmap != null && Color.blue(monitor.mBitmap.getPixel(32, 32)) > 220, 5000);
	}
}
