/*
 * Lists notices, each held as a raw JSONObject. getView inflates a row, flags it as new when
 * "wk_if_read" is 0 and shows "wk_info" after emoji replacement in a bundled font. Taps are routed
 * by "wk_type" to PageNoticeActivity together with the notice's "wk_value", so context must be
 * that activity.
 */
package me.melvolio.melvolioAndroid.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageNoticeActivity;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListAdapter extends BaseAdapter {
	public ArrayList<JSONObject> items;
	private Context context;
	private MyApp myApp;
	private int thatUserId;
	private String thatUserIcon;

	public ArrayList<JSONObject> getItems() {
		return items;
	}

	public void setItems(ArrayList<JSONObject> items) {
		this.items = items;
	}

	public NoticeListAdapter(Context context, MyApp myApp, ArrayList<JSONObject> items) {
		this.context = context;
		this.items = items;
		this.myApp = myApp;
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


	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject item = items.get(position);

		LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.activity_notice_page_item, null);

        try {
	        // A JSONException on any required field jumps to the outer catch, leaving the rest of
	        // the row as inflated and without a click listener.
	        int thisReadType = item.getInt("wk_if_read");
	        // INVISIBLE rather than GONE keeps the flag's space, so read and unread rows line up.
	        view.findViewById(R.id.newFlag).setVisibility( thisReadType == 0 ? View.VISIBLE : View.INVISIBLE);

	        TextView noticeText= (TextView)view.findViewById(R.id.text);
			try {
				// The font is loaded from assets again for every row; if loading fails, the text
				// keeps the default typeface.
				Typeface typeFace =Typeface.createFromAsset(context.getResources().getAssets(),"fonts/DroidSansFallback.ttf");
				noticeText.setTypeface(typeFace);
			}
			catch ( Exception e ) {
			}
			noticeText.setText( myApp.getStringByReplaceSignToEmojiWithEmojiMatch(item.getString("wk_info")) );

			// Only the types user, web and article lead anywhere; other rows lose the arrow, and
			// tapping them does nothing.
			if ( ! item.getString("wk_type").equals("user") && ! item.getString("wk_type").equals("web") && ! item.getString("wk_type").equals("article") ){
				view.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
			}

			View.OnClickListener Listener = new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// "wk_value" is read as an int for user and article notices and as a
						// string for web; articles always open with type 0.
						if ( item.getString("wk_type").equals("user") ){
							((PageNoticeActivity)context).goToUserPage(item.getInt("wk_value"));
						}
						else if ( item.getString("wk_type").equals("web") ){
							((PageNoticeActivity)context).goToWeb(item.getString("wk_value"));
						}
						else if ( item.getString("wk_type").equals("article") ){
							((PageNoticeActivity)context).goToArticle(item.getInt("wk_value"), 0);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

				}
			};

			view.setOnClickListener(Listener);
        }
        catch (JSONException e) {
			e.printStackTrace();
		}


		return view;
	}
	/**
	 * Picks the scroll call by SDK level: from API 11 a smooth scroll with a top offset, on 8 to
	 * 10 a smooth scroll, and earlier an instant jump.
	 */
	@SuppressLint("NewApi") public static void scrollToPosition(GridView gridView, int positon, int offset) {
		if (Build.VERSION.SDK_INT >= 11) {
			gridView.smoothScrollToPositionFromTop(positon,offset);
		} else if (Build.VERSION.SDK_INT >= 8) {
			gridView.smoothScrollToPosition(positon);
		} else {
			gridView.setSelection(positon);
		}
	}
}
