/*
 * Shows the offline alarm log as a list. onCreate reads offline_alarm.txt from external storage
 * through getData into the data field, then hands it to MyAdapter, which binds one row per line.
 * The adapter reads data directly, so data must be set before the adapter is attached. The file is
 * read only in onCreate, so later changes to it appear only when the activity is created again.
 */
package com.example.TUTKPushNotification;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnedor.AnyLinkStart.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class OfflineWarnningActivity extends Activity
{
	private List<Map<String, Object>> data = null;
	private List<Map<String, Object>> list;
	private ListView listView;
	public static MyAdapter  adapter;
	
	private ViewHolder holder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_offline_warnning);
		
		listView = (ListView) findViewById(R.id.listView_warming_offline);
		// getData must run before the adapter is built because getCount reads data; with no file
		// it returns an empty list, not null.
		data = getData();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);	
	}
	
	// Each line of the file holds "event,time"
	private List<Map<String, Object>> getData() {
		if(list != null)
		{
			list.clear();
		}
		
		list = new ArrayList<Map<String, Object>>();
		
		// The file sits in Snooperscope/alarm under the external storage root; a missing file
		// raises FileNotFoundException, which the IOException handler catches, leaving the list
		// empty.
		File file = new File(Environment.getExternalStorageDirectory() + "/Snooperscope/alarm/", "offline_alarm.txt");
		try {

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

		String tempString = null;

		// Rows are numbered from 1, so the third line of the file shows as "3: event".
		int count = 1;

		tempString = reader.readLine();

		while (tempString != null) 
		{
			Map<String, Object> map = new HashMap<String, Object>();
			String strMsg = EncodingUtils.getString(tempString.getBytes(), "UTF-8");
			// Each line must hold a comma so that index 1 exists: "Door open,12:00" gives the
			// title "1: Door open" and the time "12:00", and any text after a second comma is
			// dropped.
			String[] strTmp = strMsg.split(",");
			
			map.put("title", count+": "+strTmp[0]);
			
			map.put("time", strTmp[1]);

			list.add(map);
			count++;
			
			
			tempString = reader.readLine();
		}
		reader.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	public class MyAdapter extends  BaseAdapter
	{
		private  LayoutInflater mLayoutInflater = null;
		public MyAdapter(Context ctx)
		{
			mLayoutInflater=LayoutInflater.from(ctx);
		}

		@Override
		public int getCount()
		{
			return data.size();
			
		}

		@Override
		public Object getItem(int position) 
		{
			// Returns the position rather than the row map; getView reads each row from data by
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row already carries its ViewHolder as its tag, so the id lookups run only
			// when a row is first inflated.
			if ( convertView == null )
			{     
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate( R.layout.test_warming, null );     

				holder.title = ( TextView ) convertView.findViewById( R.id.textView_warming_event );     
				holder.time = ( TextView ) convertView.findViewById( R.id.textView_warming_time );    
				holder.nextLine = (TextView)convertView.findViewById(R.id.textView_nextLine);
				convertView.setTag( holder );
			}  
			else
			{     
				holder = ( ViewHolder ) convertView.getTag();  
			}
			
			holder.title.setText( (String)data.get(position).get("title") );
			holder.time.setText((String)data.get(position).get("time"));
			holder.title.setTextColor(Color.BLACK);
			holder.time.setTextColor(Color.BLACK);
			// The shared row layout has a second text line, which stays hidden here because
			// offline alarm rows have no extra text.
			holder.nextLine.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	static class ViewHolder
	{     
		public TextView title;     
		public TextView time;
		public TextView nextLine;
	}
}
