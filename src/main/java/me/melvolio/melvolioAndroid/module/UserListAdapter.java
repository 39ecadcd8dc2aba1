/*
 * Renders a list of user rows, each a JSON object with a nested userDetail and an integer relation
 * code, into the author layout with a follow button. getView fills the name, avatar and optional
 * location from userDetail, makes the row open that user's page, and labels the button from the
 * relation code. Tapping the button asks the hosting activity to follow or unfollow. This happens
 * only when the host is one of the two user-list activities and the login check passes. The action
 * is chosen from the button's current text.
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

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageUserFansListActivity;
import me.melvolio.melvolioAndroid.PageUserHeFanListActivity;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Public and also replaceable through setItems; the adapter keeps the reference it is given,
	 * so getCount follows later changes to that list.
	 */
	public ArrayList<JSONObject> items ; 
	private MyApp myApp ;
	
	
	public ArrayList<JSONObject> getItems() {
		return items;
	}

	public void setItems(ArrayList<JSONObject> items) {
		this.items = items;
	}

	public UserListAdapter(Context context, MyApp myApp, ArrayList<JSONObject> items) {
		super();
		this.context = context;
		this.items = items;
		this.myApp = myApp;
	}
	
	private View createListItemView(){
		LayoutInflater inflater = LayoutInflater.from(context);
				
		View view = inflater.inflate(R.layout.view_model_article_detail_author, null);
		
		return view;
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
		JSONObject item = items.get(position);
		
		// A new view is inflated per row, so each button gets its own listener bound to this row's
		// user id.
		View view = createListItemView();
		
		try{
			final JSONObject userDetail = item.getJSONObject("userDetail");
			((TextView) view.findViewById(R.id.authorTextView)).setText(userDetail.getString("wk_nickname"));
			
			
			
			/*
				当前肉友和详情页的人的关系
					0是无关系
					1是当前关注详情页面的人
					2是详情页面的人 关注当前人
					3是二人互相关注
			*/
			ImageLoader imageLoader = myApp.getImageLoader();
			ImageView imageView = (ImageView) view.findViewById(R.id.headIconImageView);
			
			imageLoader.displayImage(userDetail.getString("wk_icon"),imageView,myApp.getOptions());
			
			ImageView levelView = (ImageView) view.findViewById(R.id.levelIconImageView);
			// Level icons are always hidden in this list.
			levelView.setVisibility(View.GONE);
			
			
			boolean ifshowlocation = false;
			// wk_location must be non-null and non-empty and wk_notify_set must contain
			// showlocation; otherwise locationBlock is hidden.
			if(!(userDetail.isNull("wk_location")) && !(userDetail.getString("wk_location").equals(""))){					
				String noticeFlag = userDetail.getString("wk_notify_set");
				if(noticeFlag.indexOf("showlocation")>=0){
					ifshowlocation =true;
				}					
			}
			if(ifshowlocation){
				((TextView) view.findViewById(R.id.authorLocationName)).setText(userDetail.getString("wk_location"));
			} else {
				view.findViewById(R.id.locationBlock).setVisibility(View.GONE);
			}
			
			HashMap<String , String> map = new HashMap<String , String>();
			map.put("todo", "goToUser");
			map.put("userID", userDetail.getInt("wk_user_id")+"");
			
			MyOnClickListener listener = new MyOnClickListener(map,myApp,context);
			view.setOnClickListener(listener);
			
			
			

			String relationBtnText = "关注ta";
			
			// Codes other than 1 to 3, including 0, keep the default follow label.
			int relation = item.getInt("relation");
			if(relation == 1){
				relationBtnText="已关注ta";
			} else if(relation == 2){
				relationBtnText = "ta已关注我";
			} else if(relation == 3){
				relationBtnText = "互相关注中";
			}
			final Button relationBtn = (Button) view.findViewById(R.id.btnRelation);
			final int thatUserId = userDetail.getInt("wk_user_id");
			
			relationBtn.setText(relationBtnText);
			relationBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {

					// The outer check fixes which activity hosts the list, and that activity's
					// setRelationship is the one reached inside; any other context makes the tap
					// do nothing.
					if(context instanceof PageUserFansListActivity){
						if(myApp.checkLoginIfNotGotoLogin(((PageUserFansListActivity)context), myApp, "", "登陆就可以关注了", 2)){
							String action = "fan";
							// The action is read from the label, so once setRelationship changes
							// the text the next tap goes the other way: the followed or mutual
							// label sends cancelFan, any other label sends fan.
							if(relationBtn.getText().equals("已关注ta") || relationBtn.getText().equals("互相关注中")){
								action = "cancelFan";
							}
							if(context instanceof PageUserFansListActivity){
								((PageUserFansListActivity)context).setRelationship(relationBtn, thatUserId, action);
							} else if(context instanceof PageUserHeFanListActivity){
								((PageUserHeFanListActivity)context).setRelationship(relationBtn, thatUserId, action);
							}	
						}
					} else {
						if(context instanceof PageUserHeFanListActivity){
							if(myApp.checkLoginIfNotGotoLogin(((PageUserHeFanListActivity)context), myApp, "", "登陆就可以关注了", 2)){
								String action = "fan";
								if(relationBtn.getText().equals("已关注ta") || relationBtn.getText().equals("互相关注中")){
									action = "cancelFan";
								}
								if(context instanceof PageUserFansListActivity){
									((PageUserFansListActivity)context).setRelationship(relationBtn, thatUserId, action);
								} else if(context instanceof PageUserHeFanListActivity){
									((PageUserHeFanListActivity)context).setRelationship(relationBtn, thatUserId, action);
								}	
							}
						}
					}					
				}
			});
			

		}catch(JSONException e){
			// On a missing key the row is returned partly filled, possibly with no click listener
			// or button label set.
			e.printStackTrace();
		}
		
		return view;
	}
}
