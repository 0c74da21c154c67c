/*
 * Lets the user pick which channels send notifications. Saved picks are read from preferences as a
 * JSON array of id and name pairs into a map keyed by category id. The list shows the active
 * channels from the database and a tap toggles a channel in or out of that map. onPause writes the
 * map back as JSON, so edits persist only when the screen pauses.
 */
package com.ralrivo.readzo;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.util.AppPrefs;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Channel;
import com.ralrivo.readzo.view.PresetChannelIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyChannelActivity extends BaseActivity {
	private ListView listView;
	NewsRepository database;
    ChannelAdapter adapter;
    AppPrefs preferences;
    /**
     * Category id to channel name for the picked channels; the single source of the checked state
     * shown in the list.
     */
    HashMap<Integer, String> selectedChannels = new HashMap<Integer, String>();
    JSONArray channelsJson = new JSONArray();
    ArrayList<Channel> channels = new ArrayList<Channel>();
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = new AppPrefs(getApplicationContext());
		try {
			// Invalid JSON leaves the map empty; an entry without id or name is skipped alone, and
			// a repeated id keeps the later name.
			channelsJson = new JSONArray(preferences.getChannel());
			for(int i=0; i<channelsJson.length(); i++) {
				try
				{
					JSONObject item = channelsJson.getJSONObject(i);
					int id = item.getInt("id"); String name = item.getString("name");
					selectedChannels.put(id, name);
				}
				catch (Exception ex){}
			}
		} catch (Exception e) {}
		setContentView(R.layout.activity_notify_channel_list);
		
		database = new NewsRepository(DatabaseFactory.getInstance(this));
		channels = database.getActiveCats();
		// With no active channels the database is reset and read once more; if it is still empty
		// the list stays empty.
		if(channels.size() == 0) {
			DatabaseFactory.getInstance(this).resetDatabase();
			database = new NewsRepository(DatabaseFactory.getInstance(this));
			channels = database.getActiveCats();
		}

		listView = ((ListView) findViewById(R.id.list));
    	listView.setFastScrollEnabled(true);
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	      {
	    	  // The position indexes channels directly because the adapter shows them in the same
	    	  // order.
	    	  Channel selectedChannel = channels.get(position);
	    	  if(selectedChannels.containsKey(selectedChannel.getCatId()))
	    		  selectedChannels.remove(selectedChannel.getCatId());
	    	  else
	    		  selectedChannels.put(selectedChannel.getCatId(), selectedChannel.getName());
	    	  // Redraws the rows so the icon's checked state follows the toggle.
	    	  adapter.notifyDataSetChanged();
	      }
    	});
    	adapter = new ChannelAdapter();
    	listView.setAdapter(adapter);
	}

	@Override
	protected void onPause()
	{
		try {
			// Rebuilt from scratch on each pause, so removed picks also vanish from the stored
			// value; entries follow the map's iteration order, not the list's.
			this.channelsJson = new JSONArray();
			Iterator it = selectedChannels.entrySet().iterator();
	        while (it.hasNext()) {
	        	try{
			        int id = ((Integer)((Map.Entry)it.next()).getKey()).intValue();
					String name = selectedChannels.get(id);
			        JSONObject item = new JSONObject();
			        item.put("id", id); item.put("name", name);
			        channelsJson.put(item);
	        	} catch (Exception ex) {}
	        }
	        preferences.setChannel(channelsJson.toString());
		} catch (Exception e) {}
		super.onPause();
	}
	

	@Override
	public void onDestroy()
	{
		getLoaderManager().destroyLoader(0);
		super.onDestroy();
	}
	
	/**
	 * Serves rows straight from channels; getItem and getItemId carry no data, so the click
	 * handler looks channels up by position.
	 */
	final class ChannelAdapter extends BaseAdapter
	{
		@Override
		public final int getCount() {
			return channels.size();
		}
	
		@Override
		public final Object getItem(int position) {
			return null;
		}
	
		@Override
		public final long getItemId(int position) {
			return 0L;
		}
	
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
	
			// Inflates only when no recycled row is offered and caches the child views in a
			// ViewHolder tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.channel_list_item,
						parent, false);
	
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				holder.iconView = (PresetChannelIcon) convertView
						.findViewById(R.id.iconTextView);
				holder.sortIcon = convertView.findViewById(R.id.ic_sort);
	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			Channel channel = channels.get(position);
					
			// Icon style cycles through five by position, and the sort handle is hidden on this
			// screen.
			holder.iconView.setChannelIndex(position % 5);
			holder.sortIcon.setVisibility(View.GONE);
			
			holder.nameView.setText(channel.getName());
			holder.iconView.setText(Html.fromHtml(channel.getIconText()));			
			// Checked when the channel's category id is among the picked ones.
			holder.iconView.setChecked(selectedChannels.containsKey(channel.getCatId()));
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static final class ViewHolder {
		TextView nameView;
		PresetChannelIcon iconView;
		View sortIcon;
	}
}
