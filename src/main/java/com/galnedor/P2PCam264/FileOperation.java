/*
 * Opens an output file under external storage and appends bytes to it. The two uid constructors
 * use record/<uid>/ with a time-stamped name. The named constructor uses downloadRecord/<uid>/
 * with the given name. Each constructor calls CreateFile, which makes the directories, rejects
 * names that resolve outside them and opens the stream in out. WriteData then appends and counts
 * bytes in nFileLen until Close.
 */
package com.galnedor.P2PCam264;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Opens one output file per instance under external storage; mState tells whether the open and the
 * writes worked, and writes are silently dropped when they did not.
 */
public class FileOperation {
	private final static String TAG = "FileOperation";
	/**
	 * The field initializer runs before any constructor body, so the uid constructors append
	 * "<uid>/" to this base.
	 */
	private String filepath = android.os.Environment
			.getExternalStorageDirectory() + "/Snooperscope/record/";
	FileOutputStream out = null;
	boolean mState = false;
	int nFileLen = 0;
	public int nChannel = 0;
	
	/**
	 * nChannel stays 0 here, so the time-stamped name ends in _CH01.
	 */
	public FileOperation(String uid) {
		filepath = filepath + uid + "/";
		if(!CreateFile(filepath,null))
		{
			Log.v(TAG, "create file failed");
			mState = false;
		}else{
			mState = true;
		}
	}
	
	public FileOperation(String uid, int nChannel) {
		filepath = filepath + uid + "/";
		Log.v(TAG, "filepath =" + filepath);
		// Set before CreateFile, because the time-stamped name prints nChannel+1: a channel of 2
		// gives _CH03.
		this.nChannel = nChannel;
		if(!CreateFile(filepath,null))
		{
			Log.v(TAG, "create file failed");
			mState = false;
		}else{
			mState = true;
		}
	}
	public FileOperation(String uid,String filename){
		// A local variable that hides the field, so the field keeps the record path and this
		// constructor writes under downloadRecord.
		String filepath = android.os.Environment
				.getExternalStorageDirectory() + "/Snooperscope/downloadRecord/";
		filepath = filepath + uid + "/";
		if(!CreateFile(filepath,filename))
		{
			Log.v(TAG, "create file failed");
			mState = false;
		}else{
			mState = true;
		}
		
	}
	public boolean CreateFile(String filepath, String filename) {
		File file = new File(filepath);
		String filename2 = "";
		if (!file.exists()) {
			// The result of mkdirs is not checked; a failure shows up when the file is opened.
			file.mkdirs();
		}
		if(filename ==null)
			filename2 = filepath + getFileNameWithTime();
		else
			filename2 = filepath + filename;
		File destfile = new File(filename2);
		// Canonical paths resolve "..", so a given name such as "../x.avi" resolves outside the
		// folder and is refused.
		if (!isInsideFolder(file, destfile)) {
			Log.v(TAG, "file is outside folder: " + filename2);
			return false;
		}
		// An existing file is not an error, but opening a FileOutputStream on it truncates it, so
		// it is overwritten from the start.
		if (!destfile.exists()) {
			try {
				destfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		if (file.exists()) {
			try {
				out = new FileOutputStream(filename2);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			// A constructor that returns gives a non-null stream, so reaching here means success.
			if (out != null)
				return true;
			else
				return false;
		}
		return false;
	}
	
	private static boolean isInsideFolder(File folder, File target) {
		try {
			String base = folder.getCanonicalPath();
			// The trailing separator stops a sibling with the same prefix from passing: with base
			// ".../rec/", ".../record2/x" is rejected.
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public int GetFileLen() {
		return nFileLen;
	}
	
	/**
	 * Writes len bytes from index 0. nFileLen counts only the writes that succeeded.
	 */
	public void WriteData(byte b[], int len) {
		if (mState) {
			try {
				out.write(b, 0, len);
				nFileLen += len;
			} catch (IOException e) {
				// The file is left short: later writes are dropped and mState tells the failure.
				mState = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * out and mState are left as they are, so the object is not meant for writing after Close.
	 */
	public void Close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private String getFileNameWithTime() {
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH) + 1;
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);
        int mSec = calendar.get(Calendar.SECOND);
        // format %04d --> %d 表示format的参数变量为整型， 04表示输出 整型变量的宽度（girt width） 4位，不足4位的话在前面加0, 
        //例如实际变量值为1234   则宽度为4位， 输出为1234，  例如实际变量值为123   宽度为3 位，而输出格式要求为4位。 
//        所以补0是为了达到输出变量的显示宽度 效果
        return String.format("REC_%04d%02d%02d_%02d%02d%02d_CH%02d.avi",
        		                                                                   mYear, mMonth, mDay,
        		                                                                   mHour, mMinute, mSec,
        		                                                                   nChannel+1);
    }

}
