/*
 * Shows the files in a recording folder whose path arrives as the "record_path" extra. Names are
 * sorted and then reversed, so names that sort last appear first. A tap opens
 * LocalPlaybackActivity with the full file path. A long press asks for confirmation, then deletes
 * the file and its row. RECORD_FILES is shared by setRecordPath, the adapter and both listeners,
 * and it must be filled before the adapter is attached because the adapter counts and indexes it
 * directly.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalFileListActivity extends Activity {
	
	public static final String TAG = "LocalFileListActivity";
	
    private static final int DEFAULT_LIST_SIZE = 20;
    
	/**
	 * Holds full paths of the form "<recordPath>/<name>"; the list position equals the row
	 * position in the adapter, and 20 is only the starting capacity.
	 */
	final List<String> RECORD_FILES = new ArrayList<String>(DEFAULT_LIST_SIZE);
	
	private String strUID, recordPath;
	
	private ListView mListView;
	private FileAdpter mFileAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();
		
		Bundle b = this.getIntent().getExtras();
		// The intent must carry extras containing "record_path"; the adapter later strips this
		// exact prefix from every entry.
		recordPath = b.getString("record_path");
		strUID = b.getString("");
		Log.v(TAG, "++++++++++recordPath ="+recordPath);
		
		setRecordPath(recordPath);
		
		setContentView(R.layout.localfilelist_view);
		
	    mListView = (ListView) findViewById(R.id.lstLocalFileList);          //本地文件
	    mFileAdapter = new FileAdpter(this);
	    
	    mListView.setAdapter(mFileAdapter);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The row position indexes RECORD_FILES directly, which works because the adapter
				// shows the list in the same order.
				intent.putExtra("file_path", RECORD_FILES.get(position));
				intent.setClass(LocalFileListActivity.this, LocalPlaybackActivity.class);
				LocalFileListActivity.this.startActivity(intent);
			}
	    });
	    
	    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Deletion also calls notifyDataSetChanged, so it is posted to the UI
							// thread.
							runOnUiThread(new Runnable() {
								public void run() {
									mFileAdapter.deleteReordAtPosition(position);
								}
							});
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(LocalFileListActivity.this);
				builder.setMessage(getResources().getString(R.string.dlgAreYouSureToDeleteThisRecord))
				       .setPositiveButton(getResources().getString(R.string.dlgDeleteRecordYes), dialogClickListener)
				       .setNegativeButton(getResources().getString(R.string.dlgDeleteRecordNo), dialogClickListener).show();
				
				// Returning true consumes the long press, so the ordinary item click does not also
				// start playback.
				return true;
			}
	    	
	    });
	}
	
	/**
	 * Clears the list before refilling it, so repeated calls do not duplicate entries, and a
	 * missing, unreadable or empty folder leaves it empty. Example: entries "b", "c", "a" sort to
	 * a, b, c and are reversed to c, b, a.
	 */
	public final synchronized void setRecordPath(String path) {
		RECORD_FILES.clear();
		File folder = new File(path);
		String[] images = folder.list();
		
		if (images == null ||
			images.length <= 0) {
			return;
		}
		
		Arrays.sort(images);
		for(String tmpFilePath : images) {
			// Joining with a single "/" is what lets getView recover the bare name by cutting
			// recordPath.length() + 1 characters.
			RECORD_FILES.add(new StringBuilder(path).append("/").append(tmpFilePath).toString());
		}
		
		Collections.reverse(RECORD_FILES);
	}

	public class FileAdpter extends BaseAdapter {
		private Context mContext;
		
		private LayoutInflater mInflater;

		public FileAdpter(Context c) {
			mContext = c;	
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return RECORD_FILES.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The row layout and its ViewHolder are created once per new view; recycled views keep
			// their tag.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.localplaybacklistitem, null);  
				viewHolder holder = new viewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.localplaybackitem_text);
				holder.tvInfo = (TextView) convertView.findViewById(R.id.localplaybackitem_info);
				holder.check = (CheckBox) convertView.findViewById(R.id.localplaybackitem_delete);

				convertView.setTag(holder);
			}
			
			viewHolder holder = (viewHolder) convertView.getTag();
			
			String PathFileName = RECORD_FILES.get(position);
			// With recordPath "/r" and entry "/r/x.mp4", this cuts 3 characters and leaves
			// "x.mp4".
			String FileName = PathFileName.substring(recordPath.length() + 1);
			
			holder.tvTitle.setText(FileName);
			// date and time are taken from fixed positions in the file name
			String FileInfo = String.format("%s:%s-%s-%s %s:%s:%s", 
											getString(R.string.time),
											FileName.substring(4,8),
											FileName.substring(8,10),
											FileName.substring(10,12),
											FileName.substring(13,15),
											FileName.substring(15,17),
											FileName.substring(17,19)
				);
			// The date comes from characters 4–7, 8–9 and 10–11 and the time from 13–14, 15–16 and
			// 17–18, skipping character 12, so a name shorter than 19 characters throws
			// StringIndexOutOfBoundsException.
			holder.tvInfo.setText(FileInfo);

			return convertView;
		}
		
		/**
		 * The entry is removed from the list and the view refreshed even when File.delete() fails;
		 * the return value only reports whether the file was actually deleted.
		 */
		public final boolean deleteReordAtPosition(int position) {
			boolean retVal;
			File file = new File(RECORD_FILES.get(position));
			retVal = file.delete();
			RECORD_FILES.remove(position);
			notifyDataSetChanged();
			return retVal;
		} 
	}
	
	public class viewHolder
	{
		public TextView tvTitle;
		public TextView tvInfo;
		public CheckBox check;
	}
}
