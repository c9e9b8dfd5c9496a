/*
 * Tests the launch and the tabbed main screen. It checks the splash's delayed hand-over to
 * MainActivity, and the tab colours and screen orientation as tabs change. It also covers the
 * hidden tab bar in landscape, the exit dialog opened by the back key, and the about tab. The tabs
 * run under the TabHost shadows named in the class configuration.
 */
package com.galnedor.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.FirstStartActivity;
import com.galnedor.AnyLinkStart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShadows.ShadowTabActivity.class, TabHostShadows.ShadowTabHost.class,
		TabHostShadows.ShadowTabSpec.class, TabHostShadows.ShadowLocalActivityManager.class })
public class MainActivityTest {

	@Test
	public void splashOpensMainAfterAboutThreeSeconds() throws Exception {
		FirstStartActivity splash = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		long start = System.currentTimeMillis();
		// The looper is pumped in real time for at most six seconds, and the splash must finish
		// after at least 2.5 of them.
		while (!splash.isFinishing() && System.currentTimeMillis() - start < 6000) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		long elapsed = System.currentTimeMillis() - start;
		assertTrue(splash.isFinishing());
		assertTrue("handed over after " + elapsed + " ms", elapsed >= 2500);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Only one activity is started; a second lookup finds none.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	private static int pixel(ImageView image) {
		// Reads the top-left pixel of the icon's bitmap, whose colour tells the plain look from
		// the pressed one.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void switchingTabsShowsTheTabAndMovesThePressedLook() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView deviceImage = main.findViewById(R.id.maintoolbar_device_image);
		ImageView photoImage = main.findViewById(R.id.maintoolbar_photo_image);
		TextView photoText = main.findViewById(R.id.maintoolbar_photo_text);
		// At start the devices tab is current: its icon has the pressed colour, and the photo icon
		// keeps the plain one.
		assertEquals(Color.rgb(0, 200, 200), pixel(deviceImage));
		assertEquals(Color.rgb(70, 120, 70), pixel(photoImage));
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof DeviceListActivity);

		// Selecting tab 2, the image tab, locks the screen to portrait, and tab 1, the live view,
		// sets it back to unspecified.
		main.mTabHost.setCurrentTab(2);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ImageViewActivity);
		assertTrue(main.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView().isShown());
		// The pressed look moves: the photo icon and text take the highlight colours, while the
		// devices icon turns plain and its text white.
		assertEquals(Color.rgb(40, 230, 40), pixel(photoImage));
		assertEquals(Color.argb(200, 41, 154, 231), photoText.getCurrentTextColor());
		assertEquals(Color.rgb(70, 110, 110), pixel(deviceImage));
		assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.maintoolbar_device_text)).getCurrentTextColor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

		main.mTabHost.setCurrentTab(1);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RealPlayActivity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeHidesTheTabBar() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Under the land qualifier, the tab widget is gone from the layout.
		assertEquals(View.GONE, main.mTabWidget.getVisibility());
	}

	@Test
	public void exitDialogShowsItsCheckBoxAndCancelKeepsTheAppAndTheSavedFlag() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A back key press opens the exit dialog instead of closing the app.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's custom view is the check box itself.
		CheckBox check = (CheckBox) shadowOf(dialog).getView();
		assertEquals(main.getString(R.string.back_receive), check.getText().toString());
		assertTrue(check.isShown());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
		// Cancel writes nothing: the isChecked preferences hold no isChecked key.
		assertFalse(main.getSharedPreferences("isChecked", Context.MODE_PRIVATE).contains("isChecked"));
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.mTabHost.setCurrentTab(4);
		AboutActivity about = (AboutActivity) main.getLocalActivityManager().getCurrentActivity();
		assertTrue(((TextView) about.findViewById(R.id.txtVersion)).getText().toString().endsWith("1.0"));
		// The label the system reports for the app must match the app_name string.
		assertEquals(main.getString(R.string.app_name), about.getPackageManager().getApplicationLabel(about.getApplicationInfo()));
	}
}
