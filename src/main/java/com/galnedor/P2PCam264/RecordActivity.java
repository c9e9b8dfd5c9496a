package com.galnedor.P2PCam264;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnedor.AnyLinkStart.R;

/**
 * The records tab: the cameras listed as in the pictures tab; a tap lists the camera's
 * recordings, from the folder that RealPlayActivity records into.
 */
public class RecordActivity extends ImageViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = (ListView) findViewById(R.id.lstCameraList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				Intent intent = new Intent(RecordActivity.this, LocalFileListActivity.class);
				intent.putExtra("record_path", Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Snooperscope/record/" + DeviceListActivity.DeviceList.get(index).UID);
				startActivity(intent);
			}
		});
	}
}
