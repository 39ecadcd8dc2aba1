/*
 * Renders one chat thread between the signed-in user and one other user. setThatUserInfo records
 * the other user's id and avatar, and getView uses them to choose each row's avatar and profile
 * link. AddMoreMessage parses message JSON and prepends each entry; getView picks a left or right
 * layout by sender and shows up to three image thumbnails. For the user's own messages, getView
 * also offers a delete dialog. Image taps and deletes cast context to PageMessageDetailActivity,
 * which then calls back into deleteMessage.
 */
package me.melvolio.melvolioAndroid.module;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageMessageDetailActivity;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailAdapter extends BaseAdapter {
	public LinkedList<ListItem> items;
	private Context context;
	private MyApp myApp;
	/**
	 * Stays 0 until setThatUserInfo finds "wk_user_id"; getView compares each sender against it.
	 */
	private int thatUserId;
	private String thatUserIcon;

	public LinkedList<ListItem> getItems() {
		return items;
	}

	public void setItems(LinkedList<ListItem> items) {
		this.items = items;
	}
	/**
	 * Because AddMoreMessage prepends, the last element is the first entry of the earliest batch
	 * added, unless it was deleted; an empty list gives 0.
	 */
	public int getLastItemId(){
		int lastItemId = 0;
		if ( items.size() > 0 ){
			lastItemId = items.getLast().messageId;
		}
		return lastItemId;
	}

	public MessageDetailAdapter(Context context, MyApp myApp, LinkedList<ListItem> items) {
		this.context = context;
		this.items = items;
		this.myApp = myApp;
	}

	private View createListItemView(ListItem item) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = null;
		// Messages sent by the signed-in user get the "my" layout; all others get the other
		// layout.
		if ( item.messageFromId == myApp.getUserID() ){
			view = inflater.inflate(R.layout.view_model_message_detail_my_block, null);
		}
		else {
			view = inflater.inflate(R.layout.view_model_message_detail_its_block, null);
		}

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

	public void setThatUserInfo(JSONObject thatUser) throws JSONException{
		if (!thatUser.isNull("wk_user_id")) {
			this.thatUserId = thatUser.getInt("wk_user_id");
		}
		if (!thatUser.isNull("wk_icon")) {
			this.thatUserIcon = thatUser.getString("wk_icon");
		}
	}
	/**
	 * Each entry is added at the front, so an array [A, B, C] added to an empty list yields [C, B,
	 * A]; missing fields keep their defaults.
	 */
	public void AddMoreMessage(JSONArray dataArr) throws JSONException {
		if (dataArr.length() > 0) {
			for (int i = 0; i < dataArr.length(); i++) {
				JSONObject msg = dataArr.getJSONObject(i);
				MessageDetailAdapter.ListItem item = new MessageDetailAdapter.ListItem();

				if (!msg.isNull("wk_id")) {
					item.messageId = msg.getInt("wk_id");
				}
				if (!msg.isNull("wk_from_id")) {
					item.messageFromId = msg.getInt("wk_from_id");
				}
				if (!msg.isNull("wk_to_id")) {
					item.messageToId = msg.getInt("wk_to_id");
				}
				if (!msg.isNull("wk_c_time")) {
					// Read as a number and passed straight to getTimeString, unlike the date
					// string parsed in MessageBoxAdapter.
					item.messageTimestamp = msg.getLong("wk_c_time");
				}
				if (!msg.isNull("wk_message")) {
					item.messageContent = msg.getString("wk_message");
				}

				if (!msg.isNull("wk_image_detail")) {
					JSONArray imageArrJson = msg.getJSONArray("wk_image_detail");
					// An empty image array is treated like a missing one: messageImages stays null
					// and getView hides the image block.
					if ( imageArrJson.length() > 0 ){
						item.messageImages = new LinkedList<MessageDetailAdapter.ImageItem>();
						for ( int j = 0; j < imageArrJson.length(); j++ ){
							JSONObject theImage = imageArrJson.getJSONObject(j);
							MessageDetailAdapter.ImageItem image = new MessageDetailAdapter.ImageItem();
							if (!theImage.isNull("icon")) {
								image.icon = theImage.getString("icon");
							}
							if (!theImage.isNull("real")) {
								image.real = theImage.getString("real");
							}
							item.messageImages.add(image);
						}
					}
					else {
						item.messageImages = null;
					}
				}
				else {
					item.messageImages = null;
				}

				items.addFirst(item);
			}
		}
	}
	/**
	 * Removes only the first row with that id; an unknown id leaves the list unchanged, and
	 * observers are not notified here.
	 */
	public void deleteMessage(int messageId){
		for ( int i = 0; i < items.size(); i++ ){
			if ( items.get(i).messageId == messageId ){
				items.remove(i);
				break;
			}
		}
	}
	/**
	 * convertView is ignored; each call inflates a fresh view chosen by createListItemView.
	 */
	@SuppressLint("NewApi") public View getView(int position, View convertView, ViewGroup parent) {

		ListItem item = items.get(position);
		View view = createListItemView(item);

		TextView messageBoxDetailTime = (TextView)view.findViewById(R.id.messageBoxDetailTime);
		messageBoxDetailTime.setText(MyApp.getTimeString(item.messageTimestamp));


		HashMap<String, String> toUserAuthorMap = new HashMap<String,String>();

		ImageView headIconImageView = (ImageView)view.findViewById(R.id.headIconImageView);
		ImageLoader imageLoader = myApp.getImageLoader();
		// Only messages from the other user show their avatar and link to their profile; every
		// other message uses the signed-in user's icon and id.
		if ( item.messageFromId == thatUserId ){
			imageLoader.displayImage(thatUserIcon, headIconImageView, myApp.getOptions());
			toUserAuthorMap.put("userID", thatUserId+"");
		}
		else {
			imageLoader.displayImage(myApp.getUserIcon(), headIconImageView, myApp.getOptions());
			toUserAuthorMap.put("userID", myApp.getUserID()+"");
		}
		toUserAuthorMap.put("todo", "goToUser");
		View.OnClickListener toUserAuthorListener = new MyOnClickListener(toUserAuthorMap,myApp,context);

		headIconImageView.setOnClickListener(toUserAuthorListener);


		View ImageBlock = view.findViewById(R.id.msg_image_block);
		if (item.messageImages != null) {
			// galleryArr holds at most three full-size URLs, e.g. 5 images give an array of 3;
			// images past the third are never shown.
			final int maxImage = 3;
			//分配内存
			final String[] galleryArr = new String[item.messageImages.size()> maxImage ? maxImage : item.messageImages.size()];
			for (int j = 0; j < galleryArr.length; j++){
				galleryArr[j] = item.messageImages.get(j).real;
			}


			ImageView messageImage;
			// Slots 1 to 3 map to three fixed ImageViews; each slot's zero-based tag becomes the
			// gallery's starting index when tapped.
			for ( int i= 1; i <= maxImage; i++ ){
				messageImage = null;
				if (i==1){
					messageImage = (ImageView)view.findViewById(R.id.msgImageIcon1);
				}
				else if (i==2){
					messageImage = (ImageView)view.findViewById(R.id.msgImageIcon2);
				}
				else if (i==3){
					messageImage = (ImageView)view.findViewById(R.id.msgImageIcon3);
				}

				messageImage.setTag(i-1);

				// Slots beyond the image count are hidden, e.g. with 2 images slot 3 is gone.
				if (item.messageImages.size()>= i){
					ImageLoader msgImageLoader = myApp.getImageLoader();
					msgImageLoader.displayImage(item.messageImages.get(i-1).icon, messageImage, myApp.getOptions());
					messageImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							((PageMessageDetailActivity)context).goToGallery(galleryArr, Integer.parseInt(v.getTag().toString()));
						}
					});
				}
				else {
					messageImage.setVisibility(View.GONE);
				}
			}
		}
		else {
			ImageBlock.setVisibility(View.GONE);
		}

		TextView contentText = (TextView)view.findViewById(R.id.commentPageDetailContent);

		// Text that is missing (an image-only message), empty or only whitespace hides the view.
		if ( item.messageContent == null || item.messageContent.trim().equals("") ){
			contentText.setVisibility(View.GONE);
		}else
		{
			contentText.setText(item.messageContent);
		}
		// setTextIsSelectable exists only from API 11, hence the version check and the NewApi
		// suppression.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			contentText.setTextIsSelectable(true);
		}


		// The delete menu is offered only to a signed-in user and only on their own messages.
		if ( myApp.userIsLogin() ){
			if ( item.messageFromId == myApp.getUserID() ){
				View.OnClickListener deleteMenuListener = new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("操作");
						final String[] functionNames={"删除我这条私信", "取消"};
						builder.setItems(functionNames,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the first option deletes, by passing this row's messageId
								// to the activity; choosing the second just closes the dialog.
								if (functionNames[which].equals("删除我这条私信")) {
									((PageMessageDetailActivity)context).deleteMessage(item.messageId);
								}
							}
						});
						builder.show();
					}
				};

				view.setOnClickListener(deleteMenuListener);
				// The text view gets the same listener so a tap on the message text also opens the
				// menu.
				contentText.setOnClickListener(deleteMenuListener);
			}
		}

		return view;
	}

	/**
	 * Uses the best scroll call the SDK level has: from API 11 a smooth scroll with a top offset,
	 * on 8 to 10 a smooth scroll without the offset, and below that an instant jump.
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

	public static class ImageItem
	{
		public String icon;
		public String real;
	}
	public static class ListItem {
		public int messageId;
		public int messageFromId;
		public int messageToId;
		public LinkedList<ImageItem> messageImages;
		public long messageTimestamp;
		public String messageContent;

	}
}
