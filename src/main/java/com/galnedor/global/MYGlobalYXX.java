package com.galnedor.global;

import android.os.Environment;

public class MYGlobalYXX {
	/** True when external storage is mounted and writable. */
	public static boolean existSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
