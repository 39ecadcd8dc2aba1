/*
 * Turns server comment data into rows for a comment detail list and binds each row's text,
 * avatars, images and tap actions. AddMoreMessage parses a JSON array into ListItem records and
 * pushes each onto the front of the shared items list. deleteComment removes one record by id, and
 * neither method calls notifyDataSetChanged. getView inflates a new row per call, picking the
 * layout by whether the author is the logged-in user. Taps are routed either to MyOnClickListener
 * maps or to methods cast from context, so context must be a PageCommentDetailActivity for the
 * image, reply and delete taps to work.
 */
package me.melvolio.melvolioAndroid.module;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageCommentDetailActivity;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter keeps the list reference it is given in the constructor or setItems, so the caller
 * and the adapter change the same LinkedList.
 */
public class CommentDetailAdapter extends BaseAdapter{	
	/**
	 * icon is the thumbnail URL loaded into the row, while real is the full-size URL collected
	 * into the array passed to goToGallery.
	 */
	public static class ImageItem{
		public String icon;
		public String real;
	}
	/**
	 * Filled field by field from JSON in AddMoreMessage, so an int field stays 0 and a String
	 * stays null when its key is missing or null. A commentOnCommentId above 0 marks the comment
	 * as a reply and makes getView show the quoted block.
	 */
	public static class ListItem{
		public int commentId;
		public int commentFromId;
		public String commentFromName;
		public String commentFromIcon;
		public int commentToId;
		public String comment;//页面显示的文本
		public int commentArticleId;
		public String commentArticleName;
		public String commentArticleClickToGo;
		public LinkedList<ImageItem> commentImages;
		/**
		 * Boxed so it stays null when wk_c_time is absent, and is handed to MyApp.getTimeString as
		 * is.
		 */
		public Long commentTimeStamp;
		public int commentOnCommentId;
		public String commentOnCommentUserName;
		public int commentOnCommentUseId;
		public String commentOnCommentComment;
		public LinkedList<ImageItem> commentOnCommentImages;
	}
	private Context context;
	public LinkedList<ListItem> getItems() {
		return items;
	}
	public void setItems(LinkedList<ListItem> items) {
		this.items = items;
	}
	public LinkedList<ListItem> items;
	private int thatUserId;
	private String thatUserIcon;
	private MyApp myApp;

	
	public CommentDetailAdapter(Context c,MyApp myApp,LinkedList<ListItem> items){
		this.context = c;
		this.items = items;
		this.myApp = myApp;
	}
	
	/**
	 * Called on every getView with no convertView reuse. The layout depends on whether
	 * commentFromId equals the current user id, so one list mixes two row layouts that must both
	 * contain the ids getView looks up.
	 */
	private View createListItemView(ListItem item){
		LayoutInflater inflater = LayoutInflater.from(context);
		if(item.commentFromId==myApp.getUserID()){
			return inflater.inflate(R.layout.view_model_comment_detail_my_block, null);
		}else{
			return inflater.inflate(R.layout.view_model_comment_detail_its_block, null);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids of existing rows shift by one for each item
		// AddMoreMessage prepends.
		return position;
	}
	
	/**
	 * Each array element is pushed with addFirst, so the array ends up reversed at the top of the
	 * list: for example, [A,B,C] added to [X] gives [C,B,A,X]. A JSONException from a malformed
	 * element stops the loop, but items added before it stay in the list.
	 */
	public void AddMoreMessage(JSONArray dataArr)throws JSONException{
		if(dataArr.length()>0){
			for(int i =0;i<dataArr.length();i++){
				JSONObject msg = dataArr.getJSONObject(i);
				ListItem item = new ListItem();
				if(!msg.isNull("wk_id")){item.commentId = msg.getInt("wk_id");}
				if(!msg.isNull("wk_from_id")){item.commentFromId = msg.getInt("wk_from_id");}
				if(!msg.isNull("wk_from_id_icon")){item.commentFromIcon = msg.getString("wk_from_id_icon");}
				if(!msg.isNull("wk_from_id_name")){item.commentFromName = msg.getString("wk_from_id_name");}
				if(!msg.isNull("wk_to_id")){item.commentToId= msg.getInt("wk_to_id");}
				// An image array that is missing, null or empty leaves commentImages null, which
				// is the single case getView uses to hide the whole image block.
				if(!msg.isNull("wk_from_image_detail")){
					JSONArray commentImageArr = msg.getJSONArray("wk_from_image_detail");
					item.commentImages = new LinkedList<ImageItem>();
					if(commentImageArr.length()>0){
						for(int j=0;j<commentImageArr.length();j++){
							ImageItem imageItem = new ImageItem();
							JSONObject theImage = commentImageArr.getJSONObject(j);
							if(!theImage.isNull("icon")){imageItem.icon = theImage.getString("icon");}
							if(!theImage.isNull("real")){imageItem.real= theImage.getString("real");}
							item.commentImages.add(imageItem);
						}
					}
					else{
						item.commentImages=null;
					}
				}
				else{
					item.commentImages=null;
				}
				if(!msg.isNull("wk_on_comment_id")){item.commentOnCommentId = msg.getInt("wk_on_comment_id");}
				// The quoted comment's name, user id, text and images are read only when
				// wk_on_comment_id is positive; otherwise they keep their defaults.
				if(item.commentOnCommentId>0){
					if(!msg.isNull("wk_on_command_user_name")){item.commentOnCommentUserName = msg.getString("wk_on_command_user_name");}
					if(!msg.isNull("wk_on_command_user_id")){item.commentOnCommentUseId = msg.getInt("wk_on_command_user_id");}
					if(!msg.isNull("wk_on_command_command")){item.commentOnCommentComment = msg.getString("wk_on_command_command");}
					if(!msg.isNull("wk_on_command_image_detail")){
						JSONArray subCommentImageArr = msg.getJSONArray("wk_on_command_image_detail");
						item.commentOnCommentImages = new LinkedList<ImageItem>();
						if(subCommentImageArr.length()>0){
							for(int j=0;j<subCommentImageArr.length();j++){
								ImageItem imageItem = new ImageItem();
								JSONObject theImage = subCommentImageArr.getJSONObject(j);
								if(!theImage.isNull("icon")){imageItem.icon = theImage.getString("icon");}
								if(!theImage.isNull("real")){imageItem.real= theImage.getString("real");}
								item.commentOnCommentImages.add(imageItem);
							}
						}
						else{
							item.commentOnCommentImages=null;
						}
					}
					else{
						item.commentOnCommentImages=null;
					}
				}
				if(!msg.isNull("wk_comment")){item.comment=msg.getString("wk_comment");}
				if(!msg.isNull("wk_article_name")){item.commentArticleName=msg.getString("wk_article_name");}
				if(!msg.isNull("wk_article_id")){item.commentArticleId=msg.getInt("wk_article_id");}
				if(!msg.isNull("wk_click_to_go")){item.commentArticleClickToGo=msg.getString("wk_click_to_go");}
				if(!msg.isNull("wk_c_time")){item.commentTimeStamp=msg.getLong("wk_c_time");}
				items.addFirst(item);
			}
		}
		else{
			return;
		}
	}

	/**
	 * Removes only the first item whose commentId matches. An unknown id leaves the list
	 * unchanged.
	 */
	public void deleteComment(int commentId) {
		for(int i =0;i<items.size();i++){
			if(items.get(i).commentId==commentId){
				items.remove(i);
				break;
			}
		}
	}
	/**
	 * The NewApi suppression covers setTextIsSelectable, which is called only after an SDK 11
	 * check.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = items.get(position);
		View view = createListItemView(item);
		//记录发表时间
		TextView commentTime = (TextView)view.findViewById(R.id.messageBoxDetailTime);
		// A missing timestamp reaches getTimeString as null.
		String timeString = MyApp.getTimeString(item.commentTimeStamp);
		commentTime.setText(timeString);
		//设置头像
		ImageView headIcon = (ImageView)view.findViewById(R.id.headIconImageView);
		ImageLoader headIconLoader = myApp.getImageLoader();
		headIconLoader.displayImage(item.commentFromIcon,headIcon, myApp.getOptions());
		//隐藏等级图标
		View levelIconImageView = view.findViewById(R.id.levelIconImageView);
		// The level icon is hidden on every row.
		levelIconImageView.setVisibility(View.GONE);
		//设置头像的跳转地址
		HashMap<String,String> toUserAuthorMap = new HashMap<String,String>();
		toUserAuthorMap.put("todo", "goToUser");
		toUserAuthorMap.put("userID", item.commentFromId+"");
		MyOnClickListener toUserAuthorListener = new MyOnClickListener(toUserAuthorMap,myApp,context);
		headIcon.setOnClickListener(toUserAuthorListener);
		//绑定文章
		TextView commentPageDetailArticleName=(TextView) view.findViewById(R.id.commentPageDetailArticleName);
		// A missing article name shows a placeholder label, but the tap target below is still
		// bound.
		if(item.commentArticleName==null){
			commentPageDetailArticleName.setText("#文章不存在#");
		}
		else{
			commentPageDetailArticleName.setText(item.commentArticleName);
		}
		// The value "article", or no value, means commentArticleId is the target. Any other value is
		// opened as a web URL, with the article name as its title.
		if(item.commentArticleClickToGo==null || item.commentArticleClickToGo.equals("article")){//代表是ID
			HashMap<String,String> gotoArticleMap = new HashMap<String,String>();
			gotoArticleMap.put("todo","goToArticle");
			gotoArticleMap.put("id", item.commentArticleId+"");
			gotoArticleMap.put("type", "0");
			MyOnClickListener listener = new MyOnClickListener(gotoArticleMap,myApp,context);
			commentPageDetailArticleName.setOnClickListener(listener);
		}
		else{
			HashMap<String,String> gotoArticleMap = new HashMap<String,String>();
			gotoArticleMap.put("todo","goToWeb");
			gotoArticleMap.put("url", item.commentArticleClickToGo);
			gotoArticleMap.put("title",item.commentArticleName);
			MyOnClickListener listener = new MyOnClickListener(gotoArticleMap,myApp,context);
			commentPageDetailArticleName.setOnClickListener(listener);
		}
		//设置回复对象
		View OnCommentBlock = view.findViewById(R.id.commentPageDetailToUserBlock);
		// Only replies fill the quoted block. Its author name opens that user's page, and its text
		// is made selectable on SDK 11 and above.
		if(item.commentOnCommentId>0){
			TextView onCommentUserName = (TextView)OnCommentBlock.findViewById(R.id.commentPageDetailToUserName);
			onCommentUserName.setText(item.commentOnCommentUserName);
			HashMap<String,String> toUserMap = new HashMap<String,String>();
			toUserMap.put("todo", "goToUser");
			toUserMap.put("userID", item.commentOnCommentUseId+"");
			MyOnClickListener toUserListener = new MyOnClickListener(toUserMap,myApp,context);
			onCommentUserName.setOnClickListener(toUserListener);
			TextView onCommentText = (TextView)OnCommentBlock.findViewById(R.id.commentPageDetailToUserContent);
			onCommentText.setText(item.commentOnCommentComment);
			int sdkInt = android.os.Build.VERSION.SDK_INT;
			if(sdkInt>=11){
				onCommentText.setTextIsSelectable(true);
			}
			//设置被回复评论的图片
			View ImageBlock = view.findViewById(R.id.sub_comment_image_block);
			if(item.commentOnCommentImages!=null){
				// The gallery holds at most three full-size URLs. For example, five images give a
				// length-3 array with all three slots shown, while two images give a length-2
				// array and slot 3 is hidden.
				final String [] galleryArr = new String[(item.commentOnCommentImages.size()>3?3:item.commentOnCommentImages.size())];
				for(int i =0;i<galleryArr.length;i++){
					galleryArr[i] = item.commentOnCommentImages.get(i).real;
				}
				for(int i=1;i<=3;i++){
					ImageView commentImage = null;
					 if(i==1){
						commentImage = (ImageView)ImageBlock.findViewById(R.id.msgImageIcon1);
					}
					else if(i==2){
						commentImage = (ImageView)ImageBlock.findViewById(R.id.msgImageIcon2);
					}
					else if(i==3){
						commentImage = (ImageView)ImageBlock.findViewById(R.id.msgImageIcon3);
					}
					// The zero-based slot index is stored as the tag and parsed back in onClick as
					// the gallery start position. It lines up with galleryArr because only slots
					// below the image count get a listener.
					commentImage.setTag(i-1);
					if(item.commentOnCommentImages.size()>=i){//可以显示
						ImageLoader msgImageLoader = myApp.getImageLoader();
						msgImageLoader.displayImage(item.commentOnCommentImages.get(i-1).icon,commentImage,  myApp.getOptions());
						// Every shown thumbnail shares the same galleryArr, so any tap opens the
						// full set at the tapped index.
						commentImage.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								((PageCommentDetailActivity)context).goToGallery(galleryArr,Integer.parseInt(v.getTag().toString()));
							}
						});
					}
					else{
						commentImage.setVisibility(View.GONE);
					}
				}
			}
			else{
				ImageBlock.setVisibility(View.GONE);
			}
		}
		else{//不是回复评论
			OnCommentBlock.setVisibility(View.GONE);
		}
		
		//显示本条评论的图片
		View ImageBlock = view.findViewById(R.id.comment_image_block);
		if(item.commentImages!=null){
			final String[] galleryArr = new String[(item.commentImages.size()>3?3:item.commentImages.size())];
			for(int i =0;i<galleryArr.length;i++){
				galleryArr[i] = item.commentImages.get(i).real;
			}
			for(int i=1;i<=3;i++){
				ImageView commentImage = null;
				 if(i==1){
					commentImage = (ImageView)ImageBlock.findViewById(R.id.msgImageIcon1);
				}
				else if(i==2){
					commentImage = (ImageView)ImageBlock.findViewById(R.id.msgImageIcon2);
				}
				else if(i==3){
					commentImage = (ImageView)ImageBlock.findViewById(R.id.msgImageIcon3);
				}
				commentImage.setTag(i-1);
				if(item.commentImages.size()>=i){//可以显示
					ImageLoader msgImageLoader = myApp.getImageLoader();
					msgImageLoader.displayImage(item.commentImages.get(i-1).icon,commentImage,  myApp.getOptions());
					commentImage.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							((PageCommentDetailActivity)context).goToGallery(galleryArr,Integer.parseInt(v.getTag().toString()));
						}
					});
				}
				else{
					commentImage.setVisibility(View.GONE);
				}
			}
		}
		else{
			ImageBlock.setVisibility(View.GONE);
		}
		//绑定本条评论文本
		TextView commentContentText = (TextView)view.findViewById(R.id.commentPageDetailContent);
		// Text that is null or only whitespace hides the view. The selectable flag below is still
		// set either way.
		if(item.comment==null || item.comment.trim().equals("")){
			commentContentText.setVisibility(View.GONE);
		}
		else{
			commentContentText.setText(item.comment);
		}
		int sdkInt = android.os.Build.VERSION.SDK_INT;
		if(sdkInt>=11){
			commentContentText.setTextIsSelectable(true);
		}
		View btnReply =view.findViewById(R.id.commentPageDetailReply);
		// The reply button is active only on other users' comments. sendInfo joins the author name
		// and text, so a missing field shows up as the string "null".
		if(item.commentFromId!=myApp.getUserID()){
			final int userId=item.commentFromId;
			final int articleId = item.commentArticleId;
			final int commentId = item.commentId;
			final String sendInfo = item.commentFromName+" : "+item.comment;
			OnClickListener toSendCommentListener = new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					((PageCommentDetailActivity)context).goToSendCommentPage(userId,articleId,commentId,sendInfo,"回复评论");
				}
			};
			btnReply.setOnClickListener(toSendCommentListener);
		}else{
			if(btnReply!=null)btnReply.setVisibility(View.GONE);
		}
		
		
		//条目事件
		if(myApp.userIsLogin()){
			if(item.commentFromId==myApp.getUserID()){
				OnClickListener deleteListener = new OnClickListener(){
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("操作");
						final String[] functionNames = new String[]{"删除我这条评论","取消"};
						builder.setItems(functionNames, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen label is matched by its text, so picking the second
								// entry does nothing beyond the dialog closing. The delete itself
								// goes to the activity with this row's commentId.
								if(functionNames[which].equals("删除我这条评论")){
									((PageCommentDetailActivity)context).deleteComment(item.commentId);
								}
							}
						});
						builder.show();
					}
				};
				view.setOnClickListener(deleteListener);
				commentContentText.setOnClickListener(deleteListener);
			}
		}
		return view;
	}
	
    /**
     * Picks a scroll method by API level. SDK 11 and above scroll smoothly to the position with
     * the given top offset, SDK 8 to 10 scroll smoothly but ignore top, and older versions jump
     * with setSelection.
     */
    @SuppressLint("NewApi")
    public static void scrollToPosition(GridView gridView, int position,int top) {
	if(Build.VERSION.SDK_INT>=11){
	    gridView.smoothScrollToPositionFromTop(position, top);
	}
	else{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            gridView.smoothScrollToPosition(position);
        } else {
            gridView.setSelection(position);
        }
	}
    }
}
