/*
 * Shows the app's version, read from the installed package's versionName, inside the about
 * screen's text.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;

/**
 * The about tab: the app's name and version.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Starts empty so that the text is still set if the package lookup throws.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.txtVersion, version));
	}
}
