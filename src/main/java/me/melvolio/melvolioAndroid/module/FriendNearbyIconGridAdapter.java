package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendNearbyIconGridAdapter extends BaseAdapter {

	private ArrayList<JSONObject> items;
	private MyApp myApp;
	private Context context;

	public FriendNearbyIconGridAdapter(Context theContext, MyApp theMyApp) {
		context = theContext;
		myApp = theMyApp;
	}

	@Override
	public int getCount() {
		// Rows round up: 5 items give ceil(1.67) = 2 rows.
		return (int) Math.ceil(items.size() / 3f);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<JSONObject> getItems() {
		return items;
	}

	public void setItems(ArrayList<JSONObject> items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int start = position * 3;
		// end is clamped to the last index, so with 5 items row 1 covers indexes 3 and 4 and slot
		// 5 is hidden.
		int end = position * 3 + 2;
		if (end > items.size() - 1) {
			end = items.size() - 1;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutID = R.layout.activity_user_nearby_row;

		View view = inflater.inflate(layoutID, null);

		// A third of the screen width, used below as each slot's height.
		int blockSize = myApp.getScreenWidth() / 3;

		int index = 0;

		for (int i = start; i <= start + 2; i++) {
			View rowItem;
			if (index == 0) {
				rowItem = view.findViewById(R.id.item1);
			} else if (index == 1) {
				rowItem = view.findViewById(R.id.item2);
			} else {
				rowItem = view.findViewById(R.id.item3);
			}

			ViewGroup.LayoutParams rowItemLayout = rowItem.getLayoutParams();
			rowItemLayout.height = blockSize;
			if (i > end) {
				rowItem.setVisibility(View.INVISIBLE);
			} else {
				JSONObject itemBlock = items.get(i);
				ImageLoader imageLoader = myApp.getImageLoader();

				// The try sits inside the loop, so a bad entry only leaves its own slot unfilled;
				// index still advances to the next slot.
				try {
					JSONObject item = itemBlock.getJSONObject("userDetail");
					// Hide the Title
					TextView title = (TextView) rowItem.findViewById(R.id.text);
					title.setVisibility(View.GONE);
					// Set the Icon
					ImageView imageView = (ImageView) rowItem
							.findViewById(R.id.icon);
					String iconUrl = item.getString("wk_icon");
					imageLoader.displayImage(iconUrl, imageView,
							myApp.getOptions());

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("todo", "goToUser");
					map.put("userID",
							String.valueOf(item.getInt("wk_user_id")));
					MyOnClickListener listener = new MyOnClickListener(map,
							myApp, context);
					rowItem.setOnClickListener(listener);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			index++;

		}

		return view;
	}
}
