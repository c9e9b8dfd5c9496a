/*
 * Lists the alarm events logged for one device. onCreate takes the device UID from the launching
 * intent, getData reads that device's alarm.txt into the data field, and MyAdapter renders one row
 * per line. When the file is missing or empty, a long toast says there are no warning events. Room
 * temperature rows are split across two text lines, while other rows use one line and hide the
 * second.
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
import android.widget.Toast;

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

public class WarningNoticeActivity extends Activity 
{
	private List<Map<String, Object>> data = null;
	private List<Map<String, Object>> list;
	private ListView listView;
	public static MyAdapter  adapter;
	
	private String strUID;
	
	private ViewHolder holder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_warning_notice);
		
		// The intent must carry a "dev_uid" extra; it names the per-device folder, so it has to be
		// set before getData runs.
		strUID = getIntent().getExtras().getString("dev_uid");
		listView = (ListView) findViewById(R.id.listView_warming);
		data = getData();
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		// After getData, list and data are the same object, so this tests the rows just loaded.
		if(list.isEmpty())
		{
			Toast.makeText(this, getText(R.string.tips_no_warning_event).toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	// Each line of the device's alarm file holds "event,time"
	private List<Map<String, Object>> getData() 
	{
		if(list != null)
		{
			list.clear();
		}
		
		list = new ArrayList<Map<String, Object>>();
		
		// The path is Snooperscope/alarm/<uid>/alarm.txt under external storage; an absent file is
		// caught as an IOException and yields an empty list, which triggers the toast.
		File file = new File(Environment.getExternalStorageDirectory() + "/Snooperscope/alarm/" + strUID, "alarm.txt");
		try {

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

		String tempString = null;

		int count = 1;

		tempString = reader.readLine();

		while (tempString != null) 
		{
			Map<String, Object> map = new HashMap<String, Object>();
			String strMsg = EncodingUtils.getString(tempString.getBytes(), "UTF-8");
			String[] strTmp = strMsg.split(",");
			
			// Titles are numbered with a dot, e.g. "2. Motion detected" for the second line of the
			// file.
			map.put("title", count+". "+strTmp[0]);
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
			// The shared holder field is reassigned on every call, so it always points at the
			// holder of the row being bound.
			if ( convertView == null )
			{     
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate( R.layout.test_warming, null );     

				holder.title = ( TextView ) convertView.findViewById( R.id.textView_warming_event );
				holder.time = ( TextView ) convertView.findViewById( R.id.textView_warming_time );
				holder.nextTemp = (TextView)convertView.findViewById(R.id.textView_nextLine);
				convertView.setTag( holder );
			}  
			else
			{     
				holder = ( ViewHolder ) convertView.getTag();  
			}
			
			
			// Temperature warnings show the part after "!" on a second line
			if(data.get(position).get("title").toString().contains("Your room temperature"))
			{
				// Example: "4. Your room temperature is high!Now 31C" gives the title "4. Your
				// room temperature is high!" and the second line "     Now 31C". The title needs
				// an "!" followed by text so that index 1 exists.
				String[] strTmp1 = ((String)data.get(position).get("title")).split("!");
				holder.title.setText( strTmp1[0]+"!");					
				holder.time.setText((String)data.get(position).get("time"));	
				holder.nextTemp.setText("     "+strTmp1[1]);
				holder.nextTemp.setTextColor(Color.BLACK);
				holder.nextTemp.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.title.setText( (String)data.get(position).get("title") );			
				holder.time.setText((String)data.get(position).get("time"));
				// Hiding the second line matters because a recycled row may have shown a
				// temperature line before.
				holder.nextTemp.setVisibility(View.GONE);
			}

		
			holder.title.setTextColor(Color.BLACK);
			holder.time.setTextColor(Color.BLACK);
			
			return convertView;
		}
	}
	static class ViewHolder
	{     
		public TextView title;     
		public TextView time;
		public TextView nextTemp;
	}
}
