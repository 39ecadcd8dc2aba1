/*
 * Turns one JSON response holding three ranked arrays into a flat list for a list view, then draws
 * each entry. generateAdapter walks hotPost, newHotUser and allHotUser in that order. For each
 * non-empty array it adds a title row and then one row per element, storing the result in a static
 * list that every instance reads. getView picks a layout by the row's type string, fills it from
 * the row's JSON, and attaches a MyOnClickListener carrying a small string map.
 */
package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquarePageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Static, so all instances share it and each generateAdapter call replaces it; getCount,
	 * getItem and getView read whichever list was built last.
	 */
	private static LinkedList<ListItem> items ; 
	private MyApp myApp ;
	
	/**
	 * One display row: type is "title", "hotPost", "newHotUser" or "allHotUser"; title rows use
	 * only title, the others use only data.
	 */
	public static class ListItem{
		public String type;
		public String title;
		public JSONObject data;
	}
	
	public SquarePageAdapter(Context context,MyApp myApp ) {
		super();
		this.context = context;
		this.myApp = myApp;
	}
	
	public static SquarePageAdapter generateAdapter(Context context,MyApp myApp,JSONObject data){
		SquarePageAdapter adapter = new SquarePageAdapter(context,myApp);
		items = new LinkedList<ListItem>();
		
		try{
			JSONArray hotPost = data.getJSONArray("hotPost");
			JSONArray newHotUser = data.getJSONArray("newHotUser");
			// All three arrays are fetched before any row is added, so a missing key leaves the
			// fresh list empty; an exception inside a loop keeps the rows added so far.
			JSONArray allHotUser = data.getJSONArray("allHotUser");
			
			// A section with no elements gets no heading either; for example a hotPost array of
			// length 3 adds four rows, one title and three posts.
			if(hotPost.length()>0){
				ListItem theItem = new ListItem();
				theItem.type = "title";
				theItem.title = "热帖排行";
				items.add(theItem);
				for(int i=0;i<hotPost.length();i++){
					JSONObject subData = hotPost.getJSONObject(i);
					ListItem plusItem = new ListItem();
					plusItem.type="hotPost";
					plusItem.data= subData;
					items.add(plusItem);
				}
			}
			
			if(newHotUser.length()>0){
				ListItem theItem = new ListItem();
				theItem.type = "title";
				theItem.title = "肉友上升榜";
				items.add(theItem);
				for(int i=0;i<newHotUser.length();i++){
					JSONObject subData = newHotUser.getJSONObject(i);
					ListItem plusItem = new ListItem();
					plusItem.type="newHotUser";
					plusItem.data= subData;
					items.add(plusItem);
				}
			}
			
			if(allHotUser.length()>0){
				ListItem theItem = new ListItem();
				theItem.type = "title";
				theItem.title = "肉友总积分榜";
				items.add(theItem);
				for(int i=0;i<allHotUser.length();i++){
					JSONObject subData = allHotUser.getJSONObject(i);
					ListItem plusItem = new ListItem();
					plusItem.type="allHotUser";
					plusItem.data= subData;
					items.add(plusItem);
				}
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}		
		return adapter;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position){
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = (ListItem) getItem(position);
		
		
		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutID = 0;
		// Both user ranking types share one layout and are filled by the same branch below.
		if(item.type.equals("title")){
			layoutID = R.layout.model_square_title;
		}else if(item.type.equals("hotPost")){
			layoutID = R.layout.model_square_post_list_item;
		}else if(item.type.equals("newHotUser")){
			layoutID = R.layout.view_model_article_detail_author;
		}else if(item.type.equals("allHotUser")){
			layoutID = R.layout.view_model_article_detail_author;
		}
		
		// A fresh view is inflated on every call and convertView is not reused, so each view's
		// listener and visibility changes start from the layout defaults.
		View view = inflater.inflate(layoutID, null);
		
		
		try{
			ImageLoader imageLoader = myApp.getImageLoader();
			if(item.type.equals("title")){
				TextView title = (TextView) view.findViewById(R.id.squareTitle);
				title.setText(item.title);
			}else if(item.type.equals("hotPost")){
				// Only the first element of the image array is shown; with an empty array the
				// image view keeps what the layout defines.
				JSONArray imgArr = item.data.getJSONArray("image");
				if(imgArr.length()>0){
					JSONObject img = (JSONObject) imgArr.get(0);
					String url = img.getString("url");
					ImageView imageView = (ImageView) view.findViewById(R.id.squarePostImg);
					imageLoader.displayImage(url,imageView,myApp.getOptions());					
				}
				
				JSONObject post = item.data.getJSONObject("basic");
				String title = post.getString("wk_name_cn");
				
				TextView name = ((TextView) view.findViewById(R.id.squarePostTitle));
				name.setText(title);
								
				HashMap<String , String> map = new HashMap<String , String>();
				map.put("todo", "goToArticle");
				map.put("id", post.getString("wk_id"));
				map.put("type", post.getString("wk_article_type"));
				
				MyOnClickListener listener = new MyOnClickListener(map,myApp,context);
				view.setOnClickListener(listener);
				
			}else if(item.type.equals("newHotUser") || item.type.equals("allHotUser")){
				((TextView) view.findViewById(R.id.authorTextView)).setText(item.data.getString("nickname"));
				ImageView imageView = (ImageView) view.findViewById(R.id.headIconImageView);				
				imageLoader.displayImage(item.data.getString("icon"),imageView,myApp.getOptions());
				
				ImageView levelView = (ImageView) view.findViewById(R.id.levelIconImageView);
				// Only a positive level gets an icon, looked up through MyApp.getUserLevelID; zero
				// or below hides the icon view.
				if(item.data.getInt("level")>0){
					levelView.setImageResource(MyApp.getUserLevelID(item.data.getInt("level")));	
				} else {
					levelView.setVisibility(View.GONE);
				}
				boolean ifshowlocation = false;
				// Location shows only when it is non-null, non-empty, and notifySet contains the
				// substring showlocation; a set location with notifySet lacking that word hides
				// the whole location block.
				if(!(item.data.isNull("location")) && !(item.data.getString("location").equals(""))){					
					String noticeFlag = item.data.getString("notifySet");
					if(noticeFlag.indexOf("showlocation")>=0){
						ifshowlocation =true;
					}					
				}
				if(ifshowlocation){
					((TextView) view.findViewById(R.id.authorLocationName)).setText(item.data.getString("location"));
				} else {
					view.findViewById(R.id.locationBlock).setVisibility(View.GONE);
				}
				
				HashMap<String , String> map = new HashMap<String , String>();
				map.put("todo", "goToUser");
				map.put("userID", item.data.getInt("id")+"");
				
				MyOnClickListener listener = new MyOnClickListener(map,myApp,context);
				view.setOnClickListener(listener);
				
				(( Button ) view.findViewById(R.id.btnRelation)).setVisibility(View.GONE);
				(( ImageView ) view.findViewById(R.id.arrow)).setVisibility(View.GONE);
			}

		}catch(JSONException e){
			// A missing key stops filling at that point, but the partly filled view is still
			// returned.
			e.printStackTrace();
		}
		
		return view;
	}

	
}
