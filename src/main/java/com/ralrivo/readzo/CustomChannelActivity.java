/*
 * Shows the active news channels as a drag-and-drop list in which each channel is a group with no
 * children, so the user can reorder channels and toggle their selected flag. Tapping a row flips
 * its selected flag and dropping a row rewrites the sort orders; each change is saved through the
 * repository and sets MainActivity.restartRequested. An "auto_sort" preference, mirrored by a
 * checkbox, disables the list while it is on. Switching it on fetches channels from the server and
 * saves each one with its position in the response as its sort order. The channels list is shared
 * by the click, drop and network handlers and by the adapter, so each handler calls
 * notifyDataSetChanged after changing it.
 */
package com.ralrivo.readzo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.td.news.JsonResponseHandler;
import com.td.news.NewsApi;
import com.td.util.AppPrefs;
import com.td.widget.DragNDropExpandableListView;
import com.td.widget.DropListener;
import com.ralrivo.readzo.db.DatabaseFactory;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Channel;
import com.ralrivo.readzo.view.PresetChannelIcon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomChannelActivity extends BaseActivity {

	private DragNDropExpandableListView channelList;

	/**
	 * Rows shown by the adapter, where the index equals the group position. After onCreate it is
	 * cleared and refilled in place rather than reassigned.
	 */
	ArrayList<Channel> channels = new ArrayList<Channel>();
	ChannelAdapter adapter;
	NewsRepository channelDao;
	ProgressDialog progressDialog;
	AppPrefs settings;
	CheckBox autoSortCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		settings = new AppPrefs(this);
		setContentView(R.layout.activity_custom_channel_list);
		channelDao = new NewsRepository(
				DatabaseFactory.getInstance(CustomChannelActivity.this));

		// If the repository returns no active channels, the database is reset and read once more.
		// If it is still empty, the list simply shows no rows.
		channels = channelDao.getActiveCats();
		// No channels stored yet: reset the database and load again
		if (channels.size() == 0) {
			DatabaseFactory.getInstance(CustomChannelActivity.this)
					.resetDatabase();
			channelDao = new NewsRepository(
					DatabaseFactory.getInstance(CustomChannelActivity.this));
			channels = channelDao.getActiveCats();
		}

		channelList = (DragNDropExpandableListView) findViewById(android.R.id.list);
		channelList.setFastScrollEnabled(true);
		channelList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		channelList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// Flips between 1 and 0, and any stored value other than 1 becomes 1. Returning
				// false leaves the default group handling to the view, and with zero children
				// nothing expands.
				if (channels.get(groupPosition).getSelected() == 1) {
					channels.get(groupPosition).setSelected(0);
				} else {
					channels.get(groupPosition).setSelected(1);
				}
				try {
					channelDao.saveCat(channels.get(groupPosition));
				} catch (Exception e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
				MainActivity.restartRequested = true;
				return false;
			}
		});

		autoSortCheckBox = (CheckBox) findViewById(R.id.auto_sort);

		// Only the stored value "1" counts as on. In that case the list is disabled, so its rows
		// can't be changed by hand while auto sorting is active.
		if (settings.getValue("auto_sort").equals("1")) {
			autoSortCheckBox.setChecked(true);
			channelList.setEnabled(false);

		} else {
			autoSortCheckBox.setChecked(false);
			channelList.setEnabled(true);
		}

		autoSortCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						MainActivity.restartRequested = true;
						if (isChecked) {
							settings.putValue("auto_sort", "1");
							channelList.setEnabled(false);
							// Turning the box on saves the preference and reloads from the server
							// at once. Turning it off keeps the current order and re-enables the
							// list.
							loadChannelsFromServer();
						} else {
							settings.putValue("auto_sort", "0");
							channelList.setEnabled(true);
						}
					}

				});

		adapter = new ChannelAdapter();
		channelList.setAdapter(adapter);
		// Set the drop listener
		channelList.setDropListener(new DropListener() {
			@Override
			public void onDrop(int from, int to) {
				// Moving a row down: rows from+1..to move up one slot, and then the dragged row
				// takes slot "to". For example, from=1 and to=3 gives rows 2 and 3 the orders 1
				// and 2, and row 1 gets order 3. This relies on each row's sort order equalling
				// its list index.
				if (from < to) {
					MainActivity.restartRequested = true;
					for (int i = from + 1; i <= to; i++) {
						channels.get(i).setSortOrder(i - 1);
						try {
							channelDao.saveCat(channels.get(i));
						} catch (Exception e) {

						}
					}
					Channel changed = channels.get(from);
					changed.setSortOrder(to);
					channelDao.saveCat(changed);

				} else if (from > to) {
					MainActivity.restartRequested = true;
					for (int i = to; i < from; i++) {
						channels.get(i).setSortOrder(i + 1);
						try {
							channelDao.saveCat(channels.get(i));
						} catch (Exception e) {

						}
					}
					Channel changed = channels.get(from);
					changed.setSortOrder(to);
					channelDao.saveCat(changed);
				}

				// The list is reloaded from the repository, so the displayed order comes from the
				// saved sort orders rather than an in-memory move.
				channels.clear();
				channels.addAll(channelDao.getActiveCats());
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	static final class ChannelViewHolder {
		TextView nameView;
		PresetChannelIcon iconView;
	}

	/**
	 * Each channel is a childless group. getGroup and getGroupId return placeholders and
	 * hasStableIds is false, so rows are found only by their position in channels.
	 */
	final class ChannelAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return channels.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view,
				ViewGroup viewGroup) {
			ChannelViewHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.channel_list_item,
						viewGroup, false);
				holder = new ChannelViewHolder();
				holder.nameView = (TextView) view
						.findViewById(R.id.nameTextView);
				holder.iconView = (PresetChannelIcon) view
						.findViewById(R.id.iconTextView);

				view.setTag(holder);
			} else {
				holder = (ChannelViewHolder) view.getTag();
			}
			Channel channel = channels.get(groupPosition);

			// The icon style cycles by position modulo 5, so row 7 uses style 2.
			holder.iconView.setChannelIndex(groupPosition % 5);
			holder.nameView.setText(channel.getName());
			holder.iconView.setText(Html.fromHtml(channel.getIconText()));
			holder.iconView.setChecked(channel.getSelected() == 1);
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
				ViewGroup viewGroup) {
			return null;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Dismissal is posted to the UI thread, and any exception is swallowed, such as when no dialog
	 * has been shown yet and progressDialog is null.
	 */
	final void dismissProgress() {

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a progress dialog, then asks NewsApi for the channel list. onParsed rebuilds the list
	 * from the response, and both onParsed and onDone dismiss the dialog.
	 */
	final void loadChannelsFromServer() {

		try {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						progressDialog = ProgressDialog.show(
								CustomChannelActivity.this, "",
								"Đang cập nhật...");
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}

		NewsApi newsApi = new NewsApi(new JsonResponseHandler() {
			@Override
			public void onParsed(JSONObject jsonObject) {
				try {
					// Only a status of 200 is processed. An empty data array leaves the current
					// list untouched, because clear() runs only when at least one item arrived.
					if (jsonObject.getInt("status") == 200) {
						JSONArray array = jsonObject.getJSONArray("data");
						if (array.length() > 0) {
							channels.clear();
						}
						for (int i = 0; i < array.length(); i++) {

							JSONObject channelJson = array.getJSONObject(i);
							Channel chan = new Channel();
							chan.setName(channelJson.getString("name"));
							try {
								// "new_icon" holds a hex code point after a two-character prefix
								chan.setIconText(String.valueOf(Character
										.toChars(Integer.parseInt(channelJson
												.getString("new_icon")
												.substring(2), 16))[0]));
							} catch (Exception e) {
								// A missing or malformed icon leaves the icon text unset, but the
								// channel is still saved and listed.
								e.printStackTrace();
							}
							try {
								chan.setCatId(channelJson.getInt("cat_id"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								chan.setActive(channelJson.getInt("active"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								chan.setSelected(channelJson.getInt("selected"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The sort order is the index in the server array, so the server's
							// order becomes the saved order.
							chan.setSortOrder(i);
							// The url lookup has no inner try. A missing url ends the loop through
							// the outer catch, leaving channels with only the rows added so far.
							chan.setUrl(channelJson.getString("url"));
							try {
								channelDao.saveCat(chan);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Every parsed channel is saved, but only those with active == 1 are
							// shown.
							if (chan.getActive() == 1) {
								channels.add(chan);
							}
						}
					}
				} catch (Exception e) {
				}
				// This block runs whether or not the status was 200 or parsing failed, so the list
				// is refreshed and the dialog closed either way.
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								adapter.notifyDataSetChanged();
								dismissProgress();
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}
			}

			@Override
			public void onDone() {
				dismissProgress();
				super.onDone();
			}

		}, CustomChannelActivity.this);
		newsApi.loadChannels();
	}
}
