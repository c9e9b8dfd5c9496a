package com.galnedor.P2PCam264;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** What the screens' tests share: a fresh app state with storage mounted, and cameras added as a user adds them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void resetApp() {
		DeviceListActivity.DeviceList.clear();
		DeviceListActivity.CameraList.clear();
		Arrays.fill(RealPlayActivity.mInfo, null);
		Camera.bytPic1 = new byte[0];
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Adds a camera through the devices tab; the camera answers the stream request with one stream. */
	protected static MyCamera addCamera(String name, String uid) {
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.addDevice(name, uid, "admin", "1234");
		idle();
		MyCamera camera = DeviceListActivity.CameraList.get(DeviceListActivity.CameraList.size() - 1);
		camera.deliverIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_RESP, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 });
		return camera;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for each thread that runs one of the class's own runnables to end; fails if one goes on. */
	protected static void assertThreadsEnd(Class<?> type) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().startsWith(type.getName() + "$")) {
					thread.join(3000);
					assertFalse(type.getSimpleName() + "'s thread still runs", thread.isAlive());
					break;
				}
	}

	/** Idles the main looper until the condition holds, for work done on the app's own threads. */
	protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}
}
