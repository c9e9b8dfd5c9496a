/*
 * Lists the devices held in DeviceListActivity's static lists and, when a row is tapped, opens
 * that device's snapshot gallery. The tap handler builds the folder path from external storage
 * plus "Snooperscope/Snapshot/" plus the device UID. If the folder lists any entry, it starts
 * GridViewGalleryActivity with the UID and the folder path; otherwise it shows a short toast. The
 * adapter reads DeviceList and CameraList by the same position, so the two lists must stay
 * index-aligned and CameraList must be at least as long as DeviceList.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnedor.AnyLinkStart.R;

import java.io.File;

public class ImageViewActivity extends Activity {

	public LayoutInflater mLayoutInflater = null;
	public View mDeviceSelect = null;
	private ListView listView;

	private DeviceListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLayoutInflater = LayoutInflater.from(this);
		mDeviceSelect = mLayoutInflater.inflate(R.layout.imageviewer,null);
		
		setContentView(mDeviceSelect);
		
		setupView();
	}
	
	private void setupView() {
		setContentView(mDeviceSelect);
		
		listView = (ListView) findViewById(R.id.lstCameraList);
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listViewOnItemClickListener);
	}
	
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id)
		{
			// Positions at or past the end of DeviceList are ignored, so a tap on a row that is no
			// longer backed by the list does nothing.
			if(index < DeviceListActivity.DeviceList.size())
			{
				//Camera click
				Bundle bundle=new Bundle();
				bundle.putString("dev_uid", DeviceListActivity.DeviceList.get(index).UID);
				bundle.putString("dev_uuid", DeviceListActivity.DeviceList.get(index).UUID);
				bundle.putString("dev_nickname", DeviceListActivity.DeviceList.get(index).NickName);
				bundle.putString("conn_status", DeviceListActivity.DeviceList.get(index).Status);
				bundle.putString("view_acc", DeviceListActivity.DeviceList.get(index).View_Account);
				bundle.putString("view_pwd", DeviceListActivity.DeviceList.get(index).View_Password);
				bundle.putInt("camera_channel", DeviceListActivity.DeviceList.get(index).ChannelIndex);
				
				StringBuilder strBld = new StringBuilder();
				// For a device with UID "X1" this gives "<external
				// storage>/Snooperscope/Snapshot/X1", one folder per device.
				strBld.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/").append("Snooperscope/Snapshot/").append(DeviceListActivity.DeviceList.get(index).UID);
				File folder = new File(strBld.toString());
				
				// list() returns null when the folder does not exist or cannot be read, and any
				// entry, a subfolder included, counts as a snapshot here.
				String[] images = folder.list();
				if(images != null && 
				   images.length > 0 ) {
					Intent intent = new Intent();
					// The gallery receives the UID under "snap" and the absolute folder path under
					// "images_path".
					intent.putExtra("snap", DeviceListActivity.DeviceList.get(index).UID);
					intent.putExtra("images_path", folder.getAbsolutePath());
					intent.setClass(ImageViewActivity.this, GridViewGalleryActivity.class);
					ImageViewActivity.this.startActivity(intent);
				} else {
					CharSequence noFiles = ImageViewActivity.this.getText(R.string.tips_no_snapshot_found);
					Toast.makeText(ImageViewActivity.this, noFiles.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Reads the static device lists live on every call, so the row count and contents follow
	 * DeviceList, and the row id is the position.
	 */
	private class DeviceListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public DeviceListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return DeviceListActivity.DeviceList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return DeviceListActivity.DeviceList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			DeviceInfo dev = DeviceListActivity.DeviceList.get(position);
			// Taken from CameraList at the same index as the DeviceInfo, so an index present in
			// DeviceList but missing from CameraList throws here.
			MyCamera baseCamera = DeviceListActivity.CameraList.get(position);
			ViewHolder holder;

			if(dev == null || baseCamera == null)
				return null;

			// A new row is inflated and its views cached in a ViewHolder tag only the first time;
			// recycled rows reuse that tag and skip the findViewById lookups.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.simple_device_list, null);

				holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.title);

				holder.info = (TextView) convertView.findViewById(R.id.info);

				holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
				
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}


			// Every row, new or recycled, has its name and UID rewritten, so a reused view never
			// shows the previous device's text.
			if(holder != null)
			{
				holder.title.setText(dev.NickName);

				holder.info.setText(dev.UID);

				holder.eventLayout.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
					}
				});
			}

			return convertView;
		}
	}
	
	public final class ViewHolder
	{
		public TextView title;
		public TextView info;
		public FrameLayout eventLayout;
	}
}
