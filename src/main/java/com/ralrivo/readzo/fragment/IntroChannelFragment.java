/*
 * Fetches the channel list from the news service, merges it with stored selections and shows up to
 * twelve active channels in a grid where a tap toggles the channel's selection. onCreate sizes the
 * icons from the screen and opens the repository. onCreateView wires the buttons and the grid,
 * then calls loadChannels. The response handler rebuilds the shared channels list, saves each
 * channel and posts finishLoadingRunnable to hide the progress bar and unlock paging. On failure
 * it reloads up to five times, 200 ms apart, before showing the retry button.
 */
package com.ralrivo.readzo.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.news.JsonResponseHandler;
import com.td.news.NewsApi;
import com.ralrivo.readzo.IntroActivity;
import com.ralrivo.readzo.R;
import com.ralrivo.readzo.db.NewsRepository;
import com.ralrivo.readzo.model.Channel;
import com.ralrivo.readzo.view.PresetChannelIcon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IntroChannelFragment extends Fragment {

	ViewGroup rootView;
	Button nextButton;
	Button backButton;

	GridView gridView;
	ChannelAdapter adapter;
	View progressBar;
	NewsRepository channelStore;
	Handler handler = new Handler();
	/**
	 * Icon size and margin in pixels, computed once in onCreate; they stay 0 if that computation
	 * throws.
	 */
	int iconSize = 0;
	int iconMargin = 0;
	/**
	 * If these are set before onCreate, the display is not queried and the given values are used.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	/**
	 * Counts automatic reloads after failures; only the retry button resets it.
	 */
	int retryCount = 0;
	View retryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Example on a 1080x1920 screen: the smaller side is 1080, the icon is (int)(194.4 +
			// 0.5) = 194 and the margin is (int)(32.4 + 0.5) = 32. Adding 0.5 rounds to the
			// nearest pixel.
			if (this.screenHeight == 0 || this.screenWidth == 0) {
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				this.screenWidth = display.getWidth(); // deprecated
				this.screenHeight = display.getHeight(); // deprecated
			}
			int smallerDimension = Math.min(screenWidth, screenHeight);
			float sizePercent = 0.18f;
			float marginPercent = 0.03f;
			iconSize = (int) (smallerDimension * sizePercent + 0.5f);
			iconMargin = (int) (smallerDimension * marginPercent + 0.5f);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// If opening fails, channelStore stays null; later saveCat and getCatById calls then
			// throw inside their own try blocks and are only printed.
			channelStore = new NewsRepository((NewsRepository.open(getActivity())));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Four columns in landscape and three otherwise; before onCreateView gridView is null,
			// and the resulting exception is caught and printed.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.gridView.setNumColumns(4);
			} else {
				this.gridView.setNumColumns(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across view recreation, so on later calls it is detached from any
		// old parent first; a view can have only one parent, and adding it again would throw.
		if (this.rootView == null) {
			this.rootView = (ViewGroup) inflater.inflate(
					R.layout.scr_intro_secondview, container, false);
		} else if (this.rootView.getParent() != null) {
			((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
		}
		nextButton = (Button) rootView.findViewById(R.id.welcomeNextButton);
		backButton = (Button) rootView.findViewById(R.id.welcomeBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity) IntroChannelFragment.this.getActivity())
						.setPage(0);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity) IntroChannelFragment.this.getActivity())
						.setPage(2);
			}
		});
		this.retryButton = this.rootView.findViewById(R.id.retryBtn);
		this.retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting the counter grants five fresh automatic reloads before the button
				// reappears.
				IntroChannelFragment.this.retryCount = 0;
				IntroChannelFragment.this.retryButton.setVisibility(View.GONE);
				loadChannels();
			}
		});

		gridView = (GridView) rootView.findViewById(R.id.gridview);
		adapter = new ChannelAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Any value other than 1 becomes 1. The change is saved at once so it survives a
				// reload, then the grid is redrawn.
				if (channels.get(position).getSelected() == 1) {
					channels.get(position).setSelected(0);
				} else
					channels.get(position).setSelected(1);
				try {
					channelStore.saveCat(channels.get(position));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				adapter.notifyDataSetChanged();

			}
		});
		progressBar = rootView.findViewById(R.id.progressBar);

		loadChannels();

		return rootView;
	}

	/**
	 * Shows the progress bar and starts one request. Results reach the views only through handler
	 * posts and runOnUiThread.
	 */
	void loadChannels() {
		progressBar.setVisibility(View.VISIBLE);
		new NewsApi(new JsonResponseHandler() {
			@Override
			public void onParsed(JSONObject json) {
				json.toString();
				try {
					// Only status 200 rebuilds the list; any other status, or a parse exception,
					// falls through to the retry step below.
					if (json.getInt("status") == 200) {
						JSONArray channelJSONs = json.getJSONArray("data");
						// The list is cleared before parsing, so an exception partway through
						// leaves only the channels added so far.
						channels.clear();
						for (int i = 0; i < channelJSONs.length(); i++) {
							JSONObject channelJSON = channelJSONs
									.getJSONObject(i);
							Channel channel = new Channel();
							channel.setName(channelJSON.getString("name"));

							// Example: "0xE001" loses "0x", "E001" parses as 57345, and that char
							// becomes the icon text. A malformed value leaves the icon text unset.
							try {
								// the icon is a hex code point after a two-character prefix
								channel.setIconText(String.valueOf(Character.toChars(Integer
										.parseInt(
												channelJSON
														.getString("new_icon")
														.substring(2), 16))[0]));

							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								channel.setCatId(channelJSON.getInt("cat_id"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								channel.setActive(channelJSON.getInt("active"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sort order is the position in the response, counting inactive
							// channels too.
							channel.setSortOrder(i);
							channel.setUrl(channelJSON.getString("url"));
							// the first twelve channels start subscribed; a stored channel keeps the
							// user's choice
							if (i < 12)
								channel.setSelected(1);
							else
								channel.setSelected(0);
							try {
								// A channel already stored overrides the default selection above
								// with the user's earlier choice.
								Channel stored = channelStore.getCatById(channel.getCatId());
								if (stored != null)
									channel.setSelected(stored.getSelected());
								channelStore.saveCat(channel);
							} catch (Exception exc) {

								exc.printStackTrace();
							}

							// Inactive channels are still saved but never enter the list, so the
							// grid does not show them.
							if (channel.getActive() == 1)
								channels.add(channel);
						}

						// Returning here skips the retry step, which runs only when the response
						// was not used.
						handler.post(finishLoadingRunnable);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// With the counter at 0 to 4 another load is scheduled, so at most five reloads
				// follow the first attempt. After that the retry button is shown.
				if (retryCount < 5) {
					retryCount += 1;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							IntroChannelFragment.this.loadChannels();
						}
					}, 200);
				} else {
					try {
						IntroChannelFragment.this.getActivity().runOnUiThread(
								new Runnable() {
							@Override
									public void run() {
										try {
											IntroChannelFragment.this.retryButton
													.setVisibility(View.VISIBLE);
										} catch (Exception exc) {
										}
									}

								});
					} catch (Exception exc) {
					}
					// The finish step also runs after giving up, so the progress bar hides and
					// paging unlocks even with an empty list.
					handler.post(finishLoadingRunnable);
				}
			}

			// onDone applies the same reload-or-give-up step as a failed response.
			@Override
			public void onDone() {
				super.onDone();
				if (retryCount < 5) {
					retryCount += 1;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							IntroChannelFragment.this.loadChannels();
						}
					}, 200);
				} else {
					try {
						IntroChannelFragment.this.getActivity().runOnUiThread(
								new Runnable() {
							@Override
									public void run() {
										try {
											IntroChannelFragment.this.retryButton
													.setVisibility(View.VISIBLE);
										} catch (Exception exc) {
										}
									}

								});
					} catch (Exception exc) {
					}
					handler.post(finishLoadingRunnable);
				}
			}

		}, getActivity()).loadChannels();
	}

	/**
	 * Posted through handler, then moved to the UI thread. Once the fragment is detached,
	 * getActivity returns null and the exception is swallowed.
	 */
	Runnable finishLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						try {
							// An empty list shows a short toast instead of refreshing the grid;
							// paging is unlocked in both cases.
							if (channels.size() == 0)
								Toast.makeText(getActivity(),
										"Kết nối không thành công!",
										Toast.LENGTH_SHORT).show();
							else
								adapter.notifyDataSetChanged();
							((IntroActivity) getActivity()).unlockPaging();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
			} catch (Exception exc) {
			}
		}

	};

	/**
	 * Shared by the response handler, the grid click listener and the adapter, all of which index
	 * it by grid position.
	 */
	ArrayList<Channel> channels = new ArrayList<Channel>();

	static final class ViewHolder {
		TextView nameView;
		PresetChannelIcon iconView;
		TextView checkView;
	}

	final class ChannelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Caps the grid at twelve cells. With 15 active channels only the first 12 appear,
			// though all 15 were saved.
			return channels.size() <= 12 ? channels.size() : 12;
		}

		@Override
		public Object getItem(int position) {
			// The click listener reads channels by position, so getItem and getItemId are not
			// relied on.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Icon size and margin are applied only when a cell is first inflated; recycled cells
			// keep the parameters they already have.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.introduction_channel_cell, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.nameTextView);
				holder.iconView = (PresetChannelIcon) convertView
						.findViewById(R.id.iconTextView);
				holder.checkView = (TextView) convertView
						.findViewById(R.id.checkTextView);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.iconView
						.getLayoutParams();
				params.height = iconSize;
				params.width = iconSize;
				params.setMargins(0, iconMargin, 0, 0);

				holder.iconView.setLayoutParams(params);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			Channel channel = channels.get(position);
			// The icon gets a one-based index, so the first cell is 1.
			holder.iconView.setChannelIndex(position + 1);
			holder.nameView.setText(channel.getName());
			holder.iconView.setText(Html.fromHtml(channel.getIconText()));
			holder.iconView.setChecked(channel.getSelected() == 1);

			return convertView;
		}
	}
}
