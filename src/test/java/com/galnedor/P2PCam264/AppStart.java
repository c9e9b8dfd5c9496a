/*
 * Starts the app under Robolectric as a device would. It launches the splash screen, pumps the
 * main looper until the splash finishes, then starts MainActivity with the intent the splash sent.
 * The main window's decor view is drawn into a bitmap and saved as a PNG under target/. Every
 * visible, non-empty TextView in the view tree is then printed in depth-first order.
 */
package com.galnedor.P2PCam264;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.FirstStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The app's start in its host (not a test): launches FirstStartActivity, lets the splash hand over
 * to MainActivity, writes the screen to target/start.png and prints the texts it shows.
 * Run by name: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostShadows.ShadowTabActivity.class, TabHostShadows.ShadowTabHost.class,
		TabHostShadows.ShadowTabSpec.class, TabHostShadows.ShadowLocalActivityManager.class })
public class AppStart {
	@Test
	public void start() throws Exception {
		FirstStartActivity splash = Robolectric.buildActivity(FirstStartActivity.class).setup().get();
		// There is no timeout, so this run waits for as long as the splash does not call finish.
		while (!splash.isFinishing()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The splash's own intent is reused, so MainActivity gets whatever extras the splash put
		// in it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The target folder must already exist, because FileOutputStream does not create
		// directories.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png; it shows:");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Hidden views and empty texts are skipped, and isShown also checks the visibility of
		// every ancestor.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
