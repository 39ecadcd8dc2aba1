/*
 * Builds the conversation-list rows: AddMoreMessage turns a JSON array of per-user conversation
 * summaries into ListItem records and appends them to the shared items list. getView inflates a
 * new row for a position and fills in the name, time-prefixed last message, avatar, level icon and
 * unread badge. It then attaches a MyOnClickListener whose "goToMessageDetail" map carries the
 * data needed to open that conversation. AddMoreMessage does not notify the adapter's observers,
 * so a caller must call notifyDataSetChanged after appending for the list to redraw.
 */
package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxAdapter extends BaseAdapter {
	/**
	 * The caller's list itself is stored, not a copy, so rows appended here are visible to whoever
	 * passed it in.
	 */
	public LinkedList<ListItem> items;
	private Context context;
	private MyApp myApp;

	public LinkedList<ListItem> getItems() {
		return items;
	}

	public void setItems(LinkedList<ListItem> items) {
		this.items = items;
	}

	public MessageBoxAdapter(Context context, MyApp myApp, LinkedList<ListItem> items) {
		this.context = context;
		this.items = items;
		this.myApp = myApp;
	}

	/**
	 * The item is not consulted, so every row uses the same layout; inflating with a null parent
	 * means the layout's root params are not applied.
	 */
	private View createListItemView(ListItem item) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = null;

		view = inflater.inflate(R.layout.view_model_message_box_grid, null);

		return view;
	}
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A field that is absent or JSON null keeps its default (0 for ints, null for strings); an
	 * empty array adds nothing.
	 */
	public void AddMoreMessage(JSONArray dataArr) throws JSONException {
		if (dataArr.length() > 0) {
			for (int i = 0; i < dataArr.length(); i++) {
				JSONObject msg = dataArr.getJSONObject(i);
				MessageBoxAdapter.ListItem item = new MessageBoxAdapter.ListItem();

				if (!msg.isNull("thatUserID")) {
					item.userId = msg.getInt("thatUserID");
				}
				if (!msg.isNull("thatUserName")) {
					item.userName = msg.getString("thatUserName");
				}
				if (!msg.isNull("thatUserIcon")) {
					item.userIcon = msg.getString("thatUserIcon");
				}
				if (!msg.isNull("thatUserLevel")) {
					item.userLevel = msg.getInt("thatUserLevel");
				}
				if (!msg.isNull("unreadMessageCount")) {
					item.unreadCount = msg.getInt("unreadMessageCount");
				}
				if (!msg.isNull("wk_message")) {
					item.messageDesc = msg.getString("wk_message");
				}
				if (!msg.isNull("wk_c_time")) {
					String timeStr = msg.getString("wk_c_time");
					// The pattern is parsed in the device's default time zone; the locale only
					// affects symbol names.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					Date date;
					try {
						date = formatter.parse(timeStr);
						// Stored as whole seconds in a string, e.g. a parse yielding 1500000000123
						// ms stores "1500000000", which getView turns back into a long.
						item.timestamp = (date.getTime()/1000) + "";
					} catch (ParseException e) {
						// On a parse failure timestamp stays null, and getView then shows the
						// message without a time.
						e.printStackTrace();
					}
				}

				// New entries go to the end, after rows already in the list.
				items.add(item);
			}
		}
	}

	/**
	 * convertView is never reused, so each call inflates and binds a fresh row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ListItem item = items.get(position);
		View view = createListItemView(item);


		TextView userName = (TextView)view.findViewById(R.id.page_message_box_user_name);
		userName.setText(item.userName);

		TextView shortDesc = (TextView)view.findViewById(R.id.page_message_box_short_desc);

		// A missing or unparsable time (timestamp null) shows the message without a time.
		shortDesc.setText((item.timestamp == null ? "" : MyApp.getTimeString(Long.parseLong(item.timestamp)) + " ") + item.messageDesc );


		ImageView headIconImageView = (ImageView)view.findViewById(R.id.headIconImageView);
		ImageLoader imageLoader = myApp.getImageLoader();
		imageLoader.displayImage(item.userIcon, headIconImageView, myApp.getOptions());

		ImageView levelIconImageView = (ImageView)view.findViewById(R.id.levelIconImageView);

		// A level of 0, including a missing level, hides the icon.
		if ( item.userLevel > 0 ){
			levelIconImageView.setImageResource(MyApp.getUserLevelID(item.userLevel));
		}
		else {
			levelIconImageView.setVisibility(View.GONE);
		}

		View view_unread_count = view.findViewById(R.id.page_message_box_user_unread_count);
		// With no unread messages the whole badge container is hidden, not just its number.
		if ( item.unreadCount > 0 ){
			TextView badge = (TextView) view_unread_count.findViewById(R.id.badge_number);
			badge.setText(item.unreadCount + "");
		}
		else {
			view_unread_count.setVisibility(View.GONE);
		}


		// All values are strings; MyOnClickListener parses the numeric ones back with
		// Integer.parseInt.
		HashMap<String, String> map = new HashMap<String,String>();
		map.put("todo", "goToMessageDetail");

		map.put("thatUserId", item.userId+"");
		map.put("thatUserName", item.userName);
		map.put("thatUserUnreadMessageCount", item.unreadCount+"");
		// The badge container's resource id lets the listener find and hide the badge inside the
		// clicked row.
		map.put("thatUserUnreadMessageBadgeId", R.id.page_message_box_user_unread_count+"");

		View.OnClickListener Listener = new MyOnClickListener(map,myApp,context);
		view.setOnClickListener(Listener);

		return view;
	}

	public static class ListItem {
		public int userId;
		public String userName;
		public String timestamp;
		public String userIcon;
		public String messageDesc;
		public int unreadCount;
		public int userLevel;
	}
}
