/*
 * Lays out a JSONArray of forum groups as a list whose rows each hold three fixed blocks, so row r
 * shows entries 3r to 3r+2. The public type field picks the behaviour. With 1, every block
 * switches the forum category through MainForumActivity. With 2, blocks are tinted by their
 * wk_show_level and only level-1 blocks open the new-post page. Any other value only shows names.
 */
package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.melvolio.melvolioAndroid.MainForumActivity;
import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumCategoryListAdapter extends BaseAdapter {

	private JSONArray MyGroupData;
	private MyApp myApp;
	private Context context;
	/**
	 * Read on every getView call, so set it before the list draws; left at 0 it adds no tinting
	 * and no click listeners.
	 */
	public int type;

	public ForumCategoryListAdapter(Context theContext, MyApp theMyApp,
			JSONArray theMyGroupData) {
		context = theContext;
		myApp = theMyApp;
		MyGroupData = theMyGroupData;

	}

	public int getCount() {
		int theCount = 0;
		if (MyGroupData != null) {
			// Rows round up: 7 groups give ceil(2.33) = 3 rows, the last holding one group. A null
			// array gives no rows.
			theCount = (int) Math.ceil(MyGroupData.length() / 3f);
		}
		return theCount;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutID = R.layout.model_group_name_row_3_light;

		View view = inflater.inflate(layoutID, null);

		// Each block gets a third of 280dp as its width, whatever the screen width.
		int newGroupIconHeight = (int) (myApp.getPxFromDp(280) / 3f);

		// Find Views
		View group1 = view.findViewById(R.id.squareNewGroupBlock1);
		View group2 = view.findViewById(R.id.squareNewGroupBlock2);
		View group3 = view.findViewById(R.id.squareNewGroupBlock3);

		// SetSize
		group1.getLayoutParams().width = newGroupIconHeight;
		group2.getLayoutParams().width = newGroupIconHeight;
		group3.getLayoutParams().width = newGroupIconHeight;

		// get Parameters
		int start = position * 3;

		// The try wraps the whole loop, so a missing key in one entry stops that block midway and
		// leaves the row's later blocks without text or listeners.
		try {
			for (int i = 0; i < 3; i++) {
				View theGroup = null;
				if (i == 0) {
					theGroup = group1;
				} else if (i == 1) {
					theGroup = group2;
				} else if (i == 2) {
					theGroup = group3;
				}

				// Slots past the end stay INVISIBLE rather than GONE, so the other blocks keep
				// their width and place. For row 2 of 7 groups, the slots for entries 7 and 8 are
				// hidden.
				if ((start + i) > MyGroupData.length() - 1) {
					theGroup.setVisibility(View.INVISIBLE);
				} else {
					final JSONObject data = MyGroupData.getJSONObject(start + i);
					theGroup.setVisibility(View.VISIBLE);
					int theGrouplevel = data.getInt("wk_show_level");
					if (type == 2) {
						if (theGrouplevel == 2) {
							theGroup.setBackgroundColor(Color.TRANSPARENT);
						} else {
							theGroup.setBackgroundColor(0xFFCCEDE3);
						}
					}

					TextView theGroupNameTextView = (TextView) theGroup
							.findViewById(R.id.groupWithNameName);
					theGroupNameTextView
							.setText(data.getString("wk_name_cn"));

					if (type == 1) {
						theGroup.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								try {
									((MainForumActivity) context)
											.switchCategory(
													data.getInt("wk_id"),
													data.getString("wk_name_cn"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} else if (type == 2) {
						if (theGrouplevel == 1) {
							theGroup.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									try {
										if (context instanceof MainForumActivity) {
											((MainForumActivity) context)
													.goToSendNewPostPage(data);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return view;
	}

}
