/*
 * Shows the cameras as a two-level expandable list and returns the chosen camera channel to the
 * caller. initialData builds two flat lists from DeviceListActivity's static lists: group starts
 * with one row per camera, and child holds the camera rows and their channel rows. group is both
 * the visible rows and the adapter's backing list. A click on a camera row inserts its channel
 * rows into group, or removes them, and then notifies the adapter. A click on a channel row ends
 * the activity with RESULT_OK and an Intent holding uid, uuid, channel and view number.
 */
package com.galnedor.P2PCam264;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends ListActivity {
	
	private static final String TAG = "DeviceSelectActivity";
	/**
	 * Rows currently on screen, in display order; the adapter reads this same list, so changing it
	 * and then calling notifyDataSetChanged is how the tree expands and collapses.
	 */
	private ArrayList<DeviceSelectListItem> group = new ArrayList<DeviceSelectListItem>();
	/**
	 * Every row, camera and channel alike. Expansion copies the matching rows from here into
	 * group, so collapsed rows are not lost.
	 */
	private ArrayList<DeviceSelectListItem> child = new ArrayList<DeviceSelectListItem>();
	private TreeViewAdapter treeViewAdapter = null;
	public int mViewNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceselectlist);
		// getExtras() returns null when the starting Intent has no extras, and this line then
		// throws; the caller must supply "view_number".
		mViewNumber = getIntent().getExtras().getInt("view_number");
		// Fills group before the adapter is built and attached, so the first layout already shows
		// the camera rows.
		initialData();
		treeViewAdapter = new TreeViewAdapter(DeviceSelectActivity.this,
				R.layout.deviceselectitem, group);
		setListAdapter(treeViewAdapter);
		this.registerForContextMenu(getListView());
	}

	private void initialData() {
		int nCount=0;
		// The loop is bounded by DeviceList but indexes CameraList, so CameraList must hold at
		// least as many entries as DeviceList.
		for (int i = 0; i < DeviceListActivity.DeviceList.size(); i++) {
			MyCamera camera = DeviceListActivity.CameraList.get(i);
			
			String title = String.valueOf(camera.getName()) + "[" + 
					camera.getUID() +"]";
			// The same camera-row object goes into both lists, so flags set on it through group
			// are seen in child too.
			DeviceSelectListItem t = new DeviceSelectListItem(camera.getUID(),
					title, false, true, "00", 0, false);
			group.add(t);
			child.add(t);
			for (int j = 0; j < camera.getSupportedStream().length ; j++) {
				// Labels count from 1 while SetChannel below keeps j from 0; with three streams
				// the rows read "<channel> 1" to "<channel> 3" for channels 0 to 2.
				String strNew = String.format("%s %d", getString(R.string.channel), j + 1);
				// The id comes from nCount, which runs across all cameras: a camera with two
				// streams gives ids "0" and "1", and the next camera's first channel gets "2".
				t = new DeviceSelectListItem(String.valueOf(nCount), strNew,
						        true, false, camera.getUID(), 1, false);
				nCount++;	
				t.setCamera(camera);
				t.SetChannel(j);
				child.add(t);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// A row without children is a channel row; it carries the camera and channel that
		// initialData set on it.
		if (group.get(position).isHasChild() == false) {
			Bundle bundle = new Bundle();
		    bundle.putString("dev_uid", group.get(position).camera.getUID());
		    bundle.putString("dev_uuid", group.get(position).camera.getUUID());
		    bundle.putInt("camera_channel", group.get(position).GetChannel());
		    bundle.putInt("view_number", mViewNumber);
		    Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		    finish();

		}
		// Expanding inserts each child whose parent matches this row's id, one level deeper and
		// collapsed.
		if (!group.get(position).isExpanded()) {
			group.get(position).setExpanded(true);
			int level = group.get(position).getLevel();
			int n = 0;
			level += 1;
			for (int i = 0; i < child.size(); i++) {
				DeviceSelectListItem temp = child.get(i);
				if (temp.getParent() == group.get(position).getId()) {
					temp.setLevel(level);
					temp.setExpanded(false);
					Log.v(TAG, "group_add" + temp.getTitle());
					// The offset n keeps the inserted rows in their child-list order directly
					// below the parent: with the parent at 2, they land at 3, 4, 5.
					group.add(position + 1 + n, temp);
					n++;
				}
			}
			treeViewAdapter.notifyDataSetChanged();
			return;
		}

		// Collapsing removes the run of following rows whose level is deeper than this row's,
		// stopping at the first row at the same level or shallower, which is the next camera.
		group.get(position).setExpanded(false);
		DeviceSelectListItem temp = group.get(position);
		ArrayList<DeviceSelectListItem> _record = new ArrayList<DeviceSelectListItem>();
		int k = position + 1;
		while (k < group.size()) {
			if (temp.getLevel() >= group.get(k).getLevel()) {
				break;
			} else {
				_record.add(group.get(k));
			}
			k++;
		}
		// The removed rows stay in child, so a later expand brings them back.
		group.removeAll(_record);
		treeViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Draws each row of the shared group list. It indents the row by its level and picks the icon
	 * from the hasChild and expanded flags.
	 */
	private class TreeViewAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private List<DeviceSelectListItem> mFileList;
		/**
		 * Decoded once per adapter, so every row reuses the same three bitmaps.
		 */
		private Bitmap imgHe, imgKai, imgCamera;

		public TreeViewAdapter(Context context, int textViewResourceId,
				List<DeviceSelectListItem> objects) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			mFileList = objects;
			imgHe = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.tree_close);
			imgKai = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.tree_open);
			imgCamera = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.device);
		}

		@Override
		public int getCount() {
			// The count comes from the shared list, not from ArrayAdapter's own storage, because
			// the super constructor was given no objects.
			return mFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.deviceselectitem,
						null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(R.id.deviceselectitemtext);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.deviceselectitemicon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int level = mFileList.get(position).getLevel();
			// Left padding is 25 px per level plus one: 25 for a camera row at level 0, 50 for a
			// channel row at level 1.
			holder.icon.setPadding(25 * (level + 1),
					holder.icon.getPaddingTop(), 0,
					holder.icon.getPaddingBottom());
			holder.text.setText(mFileList.get(position).getTitle());
			// Channel rows show the device icon; camera rows show the closed or open icon
			// according to isExpanded.
			if (mFileList.get(position).isHasChild() == false) {
				holder.icon.setImageBitmap(imgCamera);
			} else if ((mFileList.get(position).isHasChild() == true)
					&& (mFileList.get(position).isExpanded() == false)) {
				holder.icon.setImageBitmap(imgHe);
			} else if ((mFileList.get(position).isHasChild() == true)
					&& (mFileList.get(position).isExpanded() == true)) {
				holder.icon.setImageBitmap(imgKai);
			}
			return convertView;
		}

	}
	/**
	 * Caches the two child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		TextView text;
	}
}
