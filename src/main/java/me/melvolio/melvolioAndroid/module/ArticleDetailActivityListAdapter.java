/*
 * Turns an article-detail JSON object into an ordered list of typed rows and draws each row for a
 * ListView on the article page. generateAdapter builds an adapter, setJsonData walks the JSON in a
 * fixed order and calls the static generate methods to make one ListItem per row, and getView
 * inflates a layout chosen by each row's type. The static context and myApp fields are shared by
 * every instance and by the static generators, so a constructor or setContext call must run before
 * any generator or getView. Row clicks, web-cell JavaScript calls and menu choices go to the
 * PageArticleDetailActivity held in context. That activity also receives page state such as the
 * title, author id, like flag, vote row position and the single shared ad view.
 */
package me.melvolio.melvolioAndroid.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageArticleDetailActivity;
import me.melvolio.melvolioAndroid.PagePlantDetailActivity;
import me.melvolio.melvolioAndroid.R;
import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailActivityListAdapter extends BaseAdapter
{
	/**
	 * Static, so every adapter instance and every static generator reads the same activity. The
	 * last constructor run on a non-finishing activity, or the last setContext call, decides which
	 * page receives clicks, dialogs and bridge calls.
	 */
	private static Context context;
	/**
	 * Static for the same reason: generateTitleItem, generateParagraphItem and generateCommentItem
	 * use it for emoji replacement, so a constructor must have run before any of them.
	 */
	private static MyApp myApp;
	/**
	 * Rows in display order. It stays null until setItems is called, and getCount, getItem and
	 * getView all need it set.
	 */
	private LinkedList<ListItem> items;
	/**
	 * Read from the JSON "id" in setJsonData and used only to build the report page URL in
	 * getView.
	 */
	private int postId;
	/**
	 * Number of comment rows added so far. setJsonData resets it to 0 and counts its comments, and
	 * AddMoreComment adds one for each appended comment.
	 */
	public int commentLoaded = 0;
	/**
	 * Ad settings for this page. It stays null when the JSON has no inPageAdInfo object, and null
	 * skips both the top and the middle ad block in setJsonData.
	 */
	private JSONObject inPageAdInfo;
	
	/**
	 * Casts c to Activity, so passing a context that is not an Activity throws ClassCastException
	 * before anything is stored.
	 */
	public ArticleDetailActivityListAdapter(Context c,MyApp app)
	{
		//已经离开的文章页（文章在返回后才拿到）不接管前台文章页的行和网页按钮
		if(!((Activity)c).isFinishing()){
			// When the activity is finishing, the static context keeps whichever activity it held
			// before, while myApp is always replaced.
			context = c;		
		}
		myApp = app;
	}
	
	//$ 用来生成文章详情页面的adapter
	public static ArticleDetailActivityListAdapter generateAdapter(Context theContext,MyApp theMyApp, JSONObject data) throws JSONException 
	{		
		// The constructor runs before setJsonData, so the static context that the generators cast
		// to PageArticleDetailActivity is already in place.
		ArticleDetailActivityListAdapter adapter = new ArticleDetailActivityListAdapter(theContext,theMyApp);
		
		// setJsonData returns the rows without storing them; setItems attaches them, and only
		// after that can the list query the adapter.
		LinkedList<ListItem> items = adapter.setJsonData(data);
		adapter.setItems(items);
		
        return adapter;
	}
	
	//$ 文章页回到前台时调用：行和网页的按钮重新对这个页面操作
	public static void setContext(Context c)
	{
		// Replaces the shared context for every adapter instance at once, because the field is
		// static.
		context = c;
	}
	
	//# 用json来组织列表内容
	public static class ListItem
	{
		/**
		 * Sequential id given when the row is built. jsCall copies it to the activity so the
		 * activity knows which web cell made the call.
		 */
		public int listItemId; 
		/**
		 * Selects the row layout in getView. Only the fields filled by the matching generate
		 * method carry meaning for a given type; the rest keep Java defaults.
		 */
		public String type;
		public String title;
		public int groupId;
		public String authorDesc;
		public String authorIcon;
		public String authorNickName;
		public int authorID;
		public String authorSocialHomePage;
		public String authorLocation;
		public int authorLevel;
		public int authorType;
		public String topInfoText;	
		public String imageTitle;
		public String imageUrl;
		public String linkUrl;
		public String linkString;
		public String articleName;
		public int articleID;
		public int articleType;
		public String accountUserName;
		public String accountUserIcon;
		public int accountID;
		public int accountUserLevel;
		public String paragraphContent;
		public int imageID;
		public int imageWidth;
		public int imageHeight;
		public String videoHtml;
		public int videoWidth;
		public int videoHeight;
		public String imageLinkUrl;
		public String imageLinkImageUrl;
		public String imageLinkType;
		public int imageLinkWidth;
		public int imageLinkHeight;
		public int imageLinkArticleType;
		public String commentFromIcon;
		public int commentID;
		public String commentFromName;
		public String commentContent;
		public String commentTime;
		public int commentFrom;
		public int commentFromLevel;
		public int commentTo;
		/**
		 * Null when the JSON has no image array or an empty one, so getView tests for null rather
		 * than for size zero.
		 */
		public LinkedList<ImageItem> commentImages;
		public LinkedList<ImageItem> commentOnCommentImages;
		public String commentOnCommentContent;
		public String commentFromUserLocaion;
		public String commentOnUserName;
		public int commentOnUserID;
		/**
		 * Positive when this comment replies to another. generateCommentItem forces it to 0 when
		 * no replied-to user is given, and getView shows the quoted block only when it is above 0.
		 */
		public int commentOnComment;
		public int commentArticle;
		
		/**
		 * 1 when the paragraph JSON carries a fontColor object, 0 otherwise; the three colour
		 * fields that follow are read only when this is 1.
		 */
		public int paragraphHaveFontColor;
		public int paragraphFontColorRed;
		public int paragraphFontColorGreen;
		public int paragraphFontColorBlue;
		/**
		 * Same rule as the font colour flag, for the backgroundColor object, and set independently
		 * of it.
		 */
		public int paragraphHaveBackgroundColor;
		public int paragraphBackgroundColorRed;
		public int paragraphBackgroundColorGreen;
		public int paragraphBackgroundColorBlue;
		public String postTime;//发表时间
		public boolean isAuthor;//是否是作者
		public boolean ifImAdmin;
		public boolean ifTop;//是否置顶过了
		public boolean ifPlus;//是否加精过
		
		public int vote_good;
		public int vote_bad;
		
		public String webCellActionUrl;
		/**
		 * The web-cell view built the first time getView reaches this row. It is reused afterwards
		 * so the page is not set up and reloaded on every scroll.
		 */
		public View tempwebCellView;
		public WebView wv;
		/**
		 * Action URL with a random long appended, made in generateWebCellItem.
		 */
		public String webViewFlag;
		/**
		 * Declared volatile because WebViewClient callbacks write it, and jsCall reads it on the
		 * thread the WebView uses for JavaScript bridge calls.
		 */
		public volatile String shownUrl;//$ 网页单元格正在显示的页面（在主线程里记下）
		
		// "android" <----is where the "bridge" name comes from
	    @JavascriptInterface
	    public void jsCall(String data) { 
	    	//$ 跳到别的网站的页面不能调用
	    	if(!((PageArticleDetailActivity)context).isMelvolioHost(shownUrl)){
	    		// Calls from a page whose current URL fails the activity's host check are dropped
	    		// before any activity state changes.
	    		return;
	    	}
	    
	    	((PageArticleDetailActivity)context).currentInActionWebViewItemId = this.listItemId;    	
	    	
	    	// The payload is a JSON object whose "task" string picks the action. A missing key or
	    	// malformed JSON ends in the catch, and the call then does nothing further. Alerts,
	    	// gotoUrl, the loading indicator and close-with-message are posted to the activity's
	    	// handler as Messages, because bridge methods do not run on the main thread.
	    	try {
				JSONObject jObject = new JSONObject(data);
				String jsToDo = jObject.getString("task");
				if(jsToDo.equals("alert")){
					String msg = jObject.getString("msg");
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_SHOW_ALERT;
					message.obj = msg;
					((PageArticleDetailActivity)context).handler.sendMessage(message);
				}else if(jsToDo.equals("gotoUrl")){
					((PageArticleDetailActivity)context).webcellActionUrl = jObject.getString("url");
					((PageArticleDetailActivity)context).inNewPage = jObject.getString("inNewPage");
					((PageArticleDetailActivity)context).thePostPara = jObject.getString("postPara");
					// The target URL, inNewPage and postPara are stored on the activity before the
					// message is sent, so the handler must read them from the activity; the
					// message carries only its what code.
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_GO_TO_URL;
					((PageArticleDetailActivity)context).handler.sendMessage(message);
				}else if(jsToDo.equals("gotoUser")){
					// gotoUser and gotoArticle pass the id straight to myApp; a missing or
					// non-integer id ends in the catch.
					int userId = jObject.getInt("id");
					myApp.goToUser(userId);
				}else if(jsToDo.equals("gotoArticle")){
					int articleId = jObject.getInt("id");
					myApp.goToArticlePage(articleId, 0);
				}else if(jsToDo.equals("gotoWiki")){
					int wikiId = jObject.getInt("id");
					// gotoWiki opens the plant detail page with the id under the extra "plantId",
					// started from the static context.
					Intent intent = new Intent(context, PagePlantDetailActivity.class); 
					intent.putExtra("plantId", wikiId);
					context.startActivity(intent);  
				}else if(jsToDo.equals("showLoading")){
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_SHOW_LOADING;
					((PageArticleDetailActivity)context).handler.sendMessage(message);
				}else if(jsToDo.equals("hideLoading")){
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_HIDE_LOADING;
					((PageArticleDetailActivity)context).handler.sendMessage(message);
				}else if(jsToDo.equals("login")){
					myApp.checkLoginIfNotGotoLogin((PageArticleDetailActivity)context,myApp,"", "",PageArticleDetailActivity.LOGIN_BY_WEBCELL);
				}else if(jsToDo.equals("verifyPhoneNumber")){
					((PageArticleDetailActivity)context).verifyPhoneNumber();
				}else if(jsToDo.equals("uploadImg")){
					((PageArticleDetailActivity)context).uploadImgType = jObject.getString("type");
					((PageArticleDetailActivity)context).uploadImgFlag = jObject.getString("flag");
					((PageArticleDetailActivity)context).uploadImgItemId = jObject.getInt("itemId");
					((PageArticleDetailActivity)context).uploadImg();
				}else if(jsToDo.equals("close")){
					// An empty msg finishes the activity at once; any other text is sent with
					// MSG_CLOSE_SHOW_ALERT instead, and the handler deals with it.
					String msg = jObject.getString("msg");
					if(msg.equals("")){
						((PageArticleDetailActivity) context).finish();
					}else{
						Message message = new Message();
						message.what = PageArticleDetailActivity.MSG_CLOSE_SHOW_ALERT;
						message.obj = msg;
						((PageArticleDetailActivity)context).handler.sendMessage(message);
					}
				}else if(jsToDo.equals("share")){
					String shareTitle = jObject.getString("shareTitle");
					String shareUrl = jObject.getString("shareUrl");
					String ifWithAppIntroImg = jObject.getString("ifWithAppIntroImg");
					((PageArticleDetailActivity)context).shareFromWebView(shareTitle,shareUrl,ifWithAppIntroImg);
					
				}else{
					// Any task not listed above shows an alert telling the user to upgrade the
					// app.
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_SHOW_ALERT;
					message.obj = "你的app不支持此功能，请升级到最新版";
					((PageArticleDetailActivity)context).handler.sendMessage(message);
				}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}	   
	    	
	    }
	}
	
	/**
	 * Thumbnail (icon) and full-size (real) URL of one comment image. Either may stay null when
	 * its JSON value is null.
	 */
	public static class ImageItem
	{
		public String icon;
		public String real;
	}
	/**
	 * Rows are appended in a fixed order: top ad, title, author actions, author card, top info,
	 * content blocks, middle ad, vote, comments. Each row takes the next listItemId, counting from
	 * 0. Most sections sit in their own try, so a missing key drops only that section. The ad
	 * blocks and the topInfo read are outside any try, so a JSONException there leaves the method.
	 */
	public LinkedList<ListItem> setJsonData(JSONObject data) throws JSONException 
	{
		LinkedList<ListItem> theItems = new LinkedList<ListItem>();
		int templistItemId = 0;
		commentLoaded = 0;//重新加载时从头数页面上的回复
		
		int i;
		
		// getInt throws when "id" is absent, so a payload without an id builds no rows at all.
		postId = data.getInt("id");
		
		//############################
		//$ 广告信息
		//$ 判断是否是广告的信息
		try{
			// A missing inPageAdInfo leaves the field as it was, which is null for a new adapter,
			// so no ad rows are added.
			this.inPageAdInfo = data.getJSONObject("inPageAdInfo");
		}catch (JSONException j){
			j.printStackTrace();
		}
		// i_like becomes true for any value above 0; a missing key sets it to false.
		try{
			((PageArticleDetailActivity)context).i_like = (data.getInt("i_like") > 0 ?true:false);
		}catch (JSONException j){
			j.printStackTrace();
			((PageArticleDetailActivity)context).i_like = false;
		}		
		//############################
		//$ 广告
		if(this.inPageAdInfo != null){
			//$ 如果有广告信息
			boolean ifShowAd;
			// ifShowAd counts as on when above 0. An adType other than google, baidu or home adds
			// no row even when ads are on.
			if(inPageAdInfo.getInt("ifShowAd")>0){
				ifShowAd = true;
			}else{
				ifShowAd = false;
			}
			String adType = inPageAdInfo.getString("adType");// "google","baidu","home"
			String adPosition = inPageAdInfo.getString("adPosition");// "top","middle"
			// This block only handles the "top" position; "middle" is handled after the content
			// rows.
			if(ifShowAd == true&&adPosition.equals("top")){
				
				if(adType.equals("google")){
					String googleAdId = inPageAdInfo.getString("googleAdId_android");
					ListItem titleItem = generateGoogleAdItem(googleAdId);
					titleItem.listItemId = templistItemId;
					templistItemId++;
					theItems.add(titleItem);
				}else if(adType.equals("baidu")){
					String baidAdAppSID = inPageAdInfo.getString("baiduAdID_android_APPSID");
					String baidAdAppSEC = inPageAdInfo.getString("baiduAdID_android_SEC");
					ListItem titleItem = generateBaiduAdItem(baidAdAppSID,baidAdAppSEC);
					titleItem.listItemId = templistItemId;
					templistItemId++;
					theItems.add(titleItem);
				}else if(adType.equals("home")){
					JSONObject homeAdInfo = inPageAdInfo.getJSONObject("homeAdInfo");
					ListItem titleItem = generateHomeAdItem(homeAdInfo);
					titleItem.listItemId = templistItemId;
					templistItemId++;
					theItems.add(titleItem);
				}
			}
		}//$ end if(this.inPageAdInfo != null){
		
		
		//############################
		//$ 标题
		try{
			// The title after emoji replacement is what gets copied to the activity's
			// articleTitle.
			ListItem titleItem = generateTitleItem(data.getString("title"));
			titleItem.listItemId = templistItemId;
			templistItemId++;
			theItems.add(titleItem);
			
			((PageArticleDetailActivity)context).articleTitle = titleItem.title;
			
		}catch (JSONException j){
			j.printStackTrace();
		}
				
		//############################
		//$ 作者的作用按钮
		try{
			JSONObject authorJson = data.getJSONObject("author");
			// A null author id skips the author action row, and the author id reaches the activity
			// only in that branch.
			if(authorJson.isNull("id") == false){
				
				// groupInfo, time, ifImAdmin, ifTop and ifPlus are all required here; if any one
				// is missing the whole author action row is dropped.
				JSONObject groupInfo = data.getJSONObject("groupInfo");
				int groupId = groupInfo.getInt("wk_id");				

				int authorId = authorJson.getInt("id");
				
				String postTime = data.getString("time");
				String ifImAdminStr = data.getString("ifImAdmin");
				String ifTopStr = data.getString("ifTop");
				String ifPlusStr = data.getString("ifPlus");
				
				// isAuthor compares the author id with the logged-in user id, and each of the
				// three flags is true only for the exact string "yes".
				ListItem authorFunctionItem = generateAuthorFunctionItem(
						authorId == myApp.getUserID(), postTime, groupId,
						ifImAdminStr.equals("yes"), ifTopStr.equals("yes"),
						ifPlusStr.equals("yes"));				

				authorFunctionItem.listItemId = templistItemId;
				templistItemId++;
				theItems.add(authorFunctionItem);

				((PageArticleDetailActivity)context).articleUserId = authorId;
			
			}//$ if(authorJson.isNull("id") == false){
		}catch (JSONException j){
			j.printStackTrace();
		}		
		
	

		//############################
		//$ 作者的名牌
		try{
			// The author JSON is read again so the name card is still built when the action row
			// above failed on a missing groupInfo or time.
			JSONObject authorJson = data.getJSONObject("author");
			if(authorJson.isNull("id") == false){
				//##---------------------------
				//$ 作者名牌
				//$ 填值
				ListItem authorItem = generateAuthorItem(authorJson);
				authorItem.listItemId = templistItemId;
				templistItemId++;
				theItems.add(authorItem);
			}
		}catch (JSONException j){
			j.printStackTrace();
		}
		
		
		//############################
		//$ 顶部信息
		if(data.isNull("topInfo") == false){
			
			// topInfo lines become one text row. A non-null value that is not an array throws out
			// of setJsonData, because this block has no try.
			ListItem infoItem = generateTopInfoItem(data.getJSONArray("topInfo"));
			infoItem.listItemId = templistItemId;
			templistItemId++;
			theItems.add(infoItem);
			
		}
				
		//############################
		//$ 插入的内容
		JSONArray contentJson;
		try{
			// One bad content entry, such as a missing type or a missing required field, ends the
			// loop because the catch is outside it. Earlier content rows stay and later ones are
			// lost.
			contentJson = data.getJSONArray("content");
			for(i=0;i<contentJson.length();i++){
				JSONObject subContenJson = contentJson.getJSONObject(i);
				ListItem contentItem;
				if(subContenJson.getString("type").equals("paragraph")){
					contentItem = generateParagraphItem(subContenJson);
				}else if(subContenJson.getString("type").equals("account")){
					contentItem = generateAccountItem(subContenJson);
				}else if(subContenJson.getString("type").equals("article")){
					contentItem = generateArticleItem(subContenJson);
				}else if(subContenJson.getString("type").equals("link")){
					contentItem = generateLinkItem(subContenJson);
				}else if(subContenJson.getString("type").equals("video")){
					contentItem = generateVideoItem(subContenJson);
				}else if(subContenJson.getString("type").equals("imageLink")){
					contentItem = generateImageLinkItem(subContenJson);
				}else if(subContenJson.getString("type").equals("image")){
					contentItem = generateImageItem(subContenJson);
				}else if(subContenJson.getString("type").equals("webcell")){
					contentItem = generateWebCellItem(subContenJson);
				}
				else{
					// Unknown types still get a row, so the user sees the notSupport layout
					// instead of a gap.
					contentItem = new ListItem();
					contentItem.type = "notSupport";
				}
				contentItem.listItemId = templistItemId;
				templistItemId++;
				theItems.add(contentItem);
			}//$ end for
			
			
		}catch (JSONException j){
			j.printStackTrace();
		}
		
		
		
		//############################
		//$ 广告
		if(this.inPageAdInfo != null){
			//$ 如果有广告信息
			boolean ifShowAd;
			if(inPageAdInfo.getInt("ifShowAd")>0){
				ifShowAd = true;
			}else{
				ifShowAd = false;
			}
			String adType = inPageAdInfo.getString("adType");// "google","baidu","home"
			String adPosition = inPageAdInfo.getString("adPosition");// "top","middle"
			// Same ad choice as the top block, for the "middle" position after the content.
			if(ifShowAd == true&&adPosition.equals("middle")){
				
				if(adType.equals("google")){
					String googleAdId = inPageAdInfo.getString("googleAdId_android");
					ListItem titleItem = generateGoogleAdItem(googleAdId);
					titleItem.listItemId = templistItemId;
					templistItemId++;
					theItems.add(titleItem);
				}else if(adType.equals("baidu")){
					String baidAdAppSID = inPageAdInfo.getString("baiduAdID_android_APPSID");
					String baidAdAppSEC = inPageAdInfo.getString("baiduAdID_android_SEC");
					ListItem titleItem = generateBaiduAdItem(baidAdAppSID,baidAdAppSEC);
					titleItem.listItemId = templistItemId;
					templistItemId++;
					theItems.add(titleItem);
				}else if(adType.equals("home")){
					JSONObject homeAdInfo = inPageAdInfo.getJSONObject("homeAdInfo");
					ListItem titleItem = generateHomeAdItem(homeAdInfo);
					titleItem.listItemId = templistItemId;
					templistItemId++;
					theItems.add(titleItem);
				}
			}
		}//$ end if(this.inPageAdInfo != null){
		
		//############################
		//$ 投票区块及作用按钮
		try{
			// Both counts are required; if either is missing no vote row is added and voteItemId
			// keeps its previous value. voteItemId is the vote row's position: with title, two
			// author rows and three content blocks it is 6, which also equals its listItemId since
			// both count from 0.
			ListItem voteItem = generateVoteItem(data.getInt("vote_good_count"),data.getInt("vote_bad_count"));
			voteItem.listItemId = templistItemId;
			templistItemId++;
			theItems.add(voteItem);
			
			//$ 投票组建的位置
			((PageArticleDetailActivity)context).voteItemId = theItems.size() - 1;
		}catch (JSONException j){
			j.printStackTrace();
		}	
		
		//############################
		//$ 各种回复
		try{
			JSONObject comment = data.getJSONObject("comment");
			JSONArray commentsJson = comment.getJSONArray("comments");
			// commentLoaded counts only comments actually added, so a failure midway leaves it at
			// the number read before the error.
			for(i=0;i<commentsJson.length();i++){ 
				JSONObject subCommentJson = commentsJson.getJSONObject(i);
				
				ListItem commentItem = generateCommentItem(subCommentJson);
				commentItem.listItemId = templistItemId;
				templistItemId++;
				theItems.add(commentItem);
				commentLoaded ++;
			}
			
		}catch (JSONException j){
			j.printStackTrace();
		}	
		//############################
		return theItems;	
		
	}
	
	public void AddMoreComment(JSONArray commentsJson) throws JSONException{
		// New ids continue after the last row's listItemId. The list must already hold at least
		// one row, or getItem(-1) throws.
		int templistItemId = ((ListItem) getItem(this.items.size() - 1)).listItemId + 1;
		
		// Rows are appended to the existing list in place, and no change notification is sent
		// here.
		for(int i=0;i<commentsJson.length();i++){ 
			JSONObject subCommentJson = commentsJson.getJSONObject(i);
				ListItem commentItem = generateCommentItem(subCommentJson);
			commentItem.listItemId = templistItemId;
			templistItemId++;
			items.add(commentItem);
			this.commentLoaded ++;
		}		
	}
	
	/**
	 * width, height, url, id and title are all required; a missing one throws to the caller, which
	 * ends the content loop.
	 */
	public static ListItem generateImageItem(JSONObject j) throws JSONException{
		
		ListItem theItem = new ListItem();
		theItem.type = "image";
		theItem.imageWidth = j.getInt("width");
		theItem.imageHeight = j.getInt("height");
		theItem.imageUrl = j.getString("url");
		theItem.imageID = j.getInt("id");
		theItem.imageTitle = j.getString("title");		
		return theItem;
	}
	
	public static ListItem generateImageLinkItem(JSONObject j) throws JSONException{		
		ListItem theItem = new ListItem();
		theItem.type = "imageLink";
		theItem.imageLinkUrl  = j.getString("linkurl");		
		theItem.imageLinkImageUrl  = j.getString("linkImageUrl");
		theItem.imageLinkWidth  = j.getInt("width");
		theItem.imageLinkHeight  = j.getInt("height");
		theItem.imageLinkType  = j.getString("linkType");
		// linkArticleType is read only for article links, so url links need not carry it.
		if(theItem.imageLinkType.equals("article")){
			theItem.imageLinkArticleType  = j.getInt("linkArticleType"); 
		}
				
		return theItem;
	}
	
	public static ListItem generateVideoItem(JSONObject j) throws JSONException{		
		ListItem theItem = new ListItem();
		theItem.type = "video";
		theItem.videoHtml = j.getString("videoHtml");
		theItem.videoWidth = j.getInt("width");
		theItem.videoHeight = j.getInt("height");
		return theItem;
	}
	
	public static ListItem generateLinkItem(JSONObject j) throws JSONException{		
		ListItem theItem = new ListItem();
		theItem.type = "link";		
		theItem.linkUrl  = j.getString("linkurl");		
		theItem.linkString = j.getString("linkstring");	
	
		return theItem;
	}
	
	public static ListItem generateArticleItem(JSONObject j) throws JSONException{		
		ListItem theItem = new ListItem();
		theItem.type = "article";		
		theItem.articleID = j.getInt("articleid");
		theItem.articleName = j.getString("articlename");
		theItem.articleType = j.getInt("articletype");		
		return theItem;
	}
	
	
	public static ListItem generateAccountItem(JSONObject j) throws JSONException{		
		ListItem theItem = new ListItem();
		theItem.type = "account";
		
		theItem.accountID = j.getInt("userid");
		theItem.accountUserName = j.getString("username");
		theItem.accountUserIcon = j.getString("usericon");
		theItem.accountUserLevel = j.getInt("userlevel");
	
		return theItem;
	}
	

	/**
	 * Uses the static myApp for emoji replacement, so a constructor must have run before this is
	 * called.
	 */
	public static ListItem generateParagraphItem(JSONObject paragraph) throws JSONException{
		ListItem theItem = new ListItem();
		theItem.type = "paragraph";
		//$ 将自定义的表情转化成真表情
		theItem.paragraphContent =  myApp.getStringByReplaceSignToEmojiWithEmojiMatch(paragraph.getString("content"));
		//$ 是否有颜色
		if(paragraph.isNull("fontColor")==false){
			// The presence of fontColor sets the flag. Red, green and blue must then all exist, or
			// the whole paragraph fails.
			theItem.paragraphHaveFontColor = 1;
			JSONObject colorObject = paragraph.getJSONObject("fontColor");
			theItem.paragraphFontColorRed = colorObject.getInt("red");
			theItem.paragraphFontColorGreen = colorObject.getInt("green");
			theItem.paragraphFontColorBlue = colorObject.getInt("blue");
		}else{
			theItem.paragraphHaveFontColor = 0;
		}
		// Background colour follows the same rule, independently of the font colour.
		if(paragraph.isNull("backgroundColor")==false){
			theItem.paragraphHaveBackgroundColor = 1;
			JSONObject colorObject = paragraph.getJSONObject("backgroundColor");
			theItem.paragraphBackgroundColorRed = colorObject.getInt("red");
			theItem.paragraphBackgroundColorGreen = colorObject.getInt("green");
			theItem.paragraphBackgroundColorBlue = colorObject.getInt("blue");
		}else{
			theItem.paragraphHaveBackgroundColor = 0;
		}
		
		return theItem;		
	}
	
	/**
	 * Builds a comment row from the server fields. Reply-to details and image lists are optional;
	 * every other field is required.
	 */
	public static ListItem generateCommentItem(JSONObject comment) throws JSONException{
		
		ListItem theItem = new ListItem();
		theItem.type = "comment";		
		
		theItem.commentID = comment.getInt("wk_id");
		theItem.commentFrom = comment.getInt("wk_from_id");
		theItem.commentTo = comment.getInt("wk_to_id");
		theItem.commentOnComment = comment.getInt("wk_on_comment_id");
		theItem.commentArticle = comment.getInt("wk_article_id");			
		// Kept as a string; getView parses it with Long.parseLong, so it must hold a numeric time
		// value.
		theItem.commentTime = comment.getString("wk_c_time");
		theItem.commentContent = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(comment.getString("wk_comment"));
		theItem.commentFromIcon =  comment.getString("wk_from_id_icon");
		theItem.commentFromName = comment.getString("wk_from_id_name");
		theItem.commentFromLevel = comment.getInt("wk_from_id_level");
		
		// Location is shown only when it is non-null, non-empty, and the user's
		// wk_from_id_notify_set string contains "showlocation". Otherwise the field is set to the
		// empty string, never null.
		boolean ifshowlocation = false;
		if(comment.isNull("wk_from_id_location")==false){
			if(comment.getString("wk_from_id_location").equals("") == false){
				//$ 如果用户设置了显示位置
				if(comment.getString("wk_from_id_notify_set").indexOf("showlocation")>=0){
					ifshowlocation = true;
				}
				
			}
		}
		if(ifshowlocation == true){
			theItem.commentFromUserLocaion = comment.getString("wk_from_id_location");
		}else{
			theItem.commentFromUserLocaion = "";
		}//$ end 	theItem.commentFromUserLocaion
		
		//$ 被回复的评论
		if(comment.isNull("wk_on_command_user_id")==false){
			
			// Once the replied-to user id is present, that user's name and the replied-to content
			// are also required.
			theItem.commentOnUserName =  comment.getString("wk_on_command_user_name");
			theItem.commentOnUserID = comment.getInt("wk_on_command_user_id");
			theItem.commentOnCommentContent = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(comment.getString("wk_on_command_command"));
			
			if(comment.isNull("wk_on_command_image_detail")==false){
				JSONArray subCommentImageArr = comment.getJSONArray("wk_on_command_image_detail");
				theItem.commentOnCommentImages = new LinkedList<ImageItem>();
				// An empty array ends as null, the same as a missing one, so getView only needs
				// the null test.
				if(subCommentImageArr.length()>0){
					for(int j=0;j<subCommentImageArr.length();j++){
						ImageItem imageItem = new ImageItem();
						JSONObject theImage = subCommentImageArr.getJSONObject(j);
						if(theImage.isNull("icon")==false){
							imageItem.icon = theImage.getString("icon");
						}
						if(theImage.isNull("real")==false){
							imageItem.real = theImage.getString("real");
						}
						theItem.commentOnCommentImages.add(imageItem);
					}			
				}
				else{
					theItem.commentOnCommentImages = null;
				}
			}
			else{
				theItem.commentOnCommentImages = null;
			}
			
		}//$ end 	if(comment.isNull("wk_on_command_user_id")==false){
		else{
			// With no replied-to user the reply id is forced to 0, so getView hides the quoted
			// block whatever the server sent.
			theItem.commentOnComment = 0;
		}
		if(comment.isNull("wk_from_image_detail")==false){
			JSONArray commentImageArr = comment.getJSONArray("wk_from_image_detail");
			theItem.commentImages = new LinkedList<ImageItem>();
			// Comment images follow the same rule: empty or missing gives null, otherwise every
			// array entry is kept, even beyond three.
			if(commentImageArr.length()>0){
				for(int j=0;j<commentImageArr.length();j++){
					ImageItem imageItem = new ImageItem();
					JSONObject theImage = commentImageArr.getJSONObject(j);
					if(theImage.isNull("icon")==false){
						imageItem.icon = theImage.getString("icon");
					}
					if(theImage.isNull("real")==false){
						imageItem.real = theImage.getString("real");
					}
					theItem.commentImages.add(imageItem);
				}			
			}
			else{
				theItem.commentImages = null;
			}
		}
		else{
			theItem.commentImages = null;
		}

		return theItem;
	}// end generateCommentItem
	
	/**
	 * Unlike comment rows, authorLocation stays null when it is not shown, and getView tests for
	 * null.
	 */
	public static ListItem generateAuthorItem(JSONObject author) throws JSONException{		
		ListItem theItem = new ListItem();
		theItem.type = "author";
		
		theItem.authorID = author.getInt("id");
		theItem.authorNickName = author.getString("nickname");
		theItem.authorIcon = author.getString("icon");
		theItem.authorSocialHomePage = author.getString("url");
		theItem.authorDesc = author.getString("desc");
		theItem.authorType = author.getInt("type");		
		theItem.authorLevel = author.getInt("level");
		// Location needs a non-null, non-empty value and "showlocation" inside notifySet.
		if(author.isNull("location")==false){
			if(author.getString("location").equals("") == false){
				//$ 如果用户设置了显示位置
				if(author.getString("notifySet").indexOf("showlocation")>=0){
					theItem.authorLocation = author.getString("location");
				}
				
			}
		}
		
				
		return theItem;
	}

	public static ListItem generateTitleItem(String title) 
	{
		ListItem theItem = new ListItem();
		theItem.type = "title";
		// Uses the static myApp, so it needs a prior constructor call.
		theItem.title = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(title);
		return theItem;
	}
	
	public static ListItem generateWebCellItem(JSONObject j) throws JSONException 
	{
		ListItem theItem = new ListItem();
		Random random=new Random(); 
		theItem.type = "webCell";
		theItem.webCellActionUrl = j.getString("action");
		// For action "a" and a random value of 42 the flag is "a42"; a negative random value adds
		// a minus sign.
		theItem.webViewFlag = theItem.webCellActionUrl + random.nextLong();
		return theItem;
	}
	
	public static ListItem generateTopInfoItem(JSONArray j) throws JSONException 
	{
		ListItem theItem = new ListItem();
		theItem.type = "topInfo";
		String infoText = "";
		// Joins the lines with a newline between them and none at the end: ["a","b"] gives "a\nb",
		// and an empty array gives an empty string.
		for(int i=0;i<j.length();i++){
			infoText += j.getString(i);			
			
			if(i<j.length()-1){
				infoText += "\n";
			}
			
		}
		theItem.topInfoText = infoText;
		return theItem;
	}
	
	
	//$ googe广告
	public static ListItem generateGoogleAdItem(String adId) 
	{
		// The row carries no view of its own; getView fetches the shared ad view from the
		// activity.
		ListItem theItem = new ListItem();
		theItem.type = "inPageAd";
		
		
		// The ad view is built once per activity. When the activity already holds one, it is
		// reused and the ad id passed here is ignored.
		View theAdView = ((PageArticleDetailActivity)context).getTheAdView();
		if(theAdView == null){
			//$ 产生广告的view
			View inflaterLayout = null;
			inflaterLayout =  LayoutInflater.from(context).inflate(R.layout.view_model_article_detail_google_ad_block, null);
			MyApp.setGoogleAdBanner((Activity)context, (LinearLayout)inflaterLayout,adId);
			theAdView = inflaterLayout;
			((PageArticleDetailActivity)context).setTheAdView(theAdView);
		}
		return theItem;
	}
	//$ 同上
	public static ListItem generateBaiduAdItem(String AppSID,String AppSec) 
	{
		ListItem theItem = new ListItem();
		theItem.type = "inPageAd";
		
		View theAdView = ((PageArticleDetailActivity)context).getTheAdView();
		if(theAdView == null){
			//$ 产生广告的view
			View inflaterLayout = null;
			// Uses the same layout as the Google banner.
			inflaterLayout =  LayoutInflater.from(context).inflate(R.layout.view_model_article_detail_google_ad_block, null);
			
			MyApp.setBaiduAdBanner((Activity)context, (LinearLayout)inflaterLayout,AppSID,AppSec);
			theAdView = inflaterLayout;
			((PageArticleDetailActivity)context).setTheAdView(theAdView);
		}
		return theItem;
	}
	
	//$ 同上
	public static ListItem generateHomeAdItem(JSONObject homeAdInfo) throws JSONException 
	{
		ListItem theItem = new ListItem();
		theItem.type = "inPageAd";
		

		// Also reused when any ad view exists, whichever generator made it.
		View theAdView = ((PageArticleDetailActivity)context).getTheAdView();
		if(theAdView == null){
			//$ 填值
			View inflaterLayout = null;
			inflaterLayout =  LayoutInflater.from(context).inflate(R.layout.view_model_article_list_ad_item, null);
			
			TextView adText = (TextView)inflaterLayout.findViewById(R.id.adText);
			//$ 广告文字
			
			String text = homeAdInfo.getString("wk_text");
			// Empty ad text hides the text view rather than leaving a blank line.
			if(text.equals("") == false){
				adText.setText(text);
			}else{
				adText.setVisibility(View.GONE);
			}
			//$ 广告图片
			String imgUrl = homeAdInfo.getString("wk_img");
			ImageView imageView = (ImageView)inflaterLayout.findViewById(R.id.adImage);
			ImageLoader imageLoader = myApp.getImageLoader();	
			imageLoader.displayImage(imgUrl, imageView,myApp.getOptions());
			
			// Sub-type 1 opens an article and 2 opens a web page; both log the click with the ad's
			// wk_id. Any other sub-type gets no click listener.
			int adSubType = homeAdInfo.getInt("wk_ad_sub_type");
			if(adSubType == 1){// 1 文章
				final int pageId = homeAdInfo.getInt("wk_post_id");
				final int adId = homeAdInfo.getInt("wk_id");
				inflaterLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myApp.goToArticlePage(pageId, 0);
						
						myApp.addSellerAdClickLogWithAdId(adId);
					}
				});	
			}else if(adSubType == 2){// 2 链接
				
				final String adGotoUrl = homeAdInfo.getString("wk_url");
				final int adId = homeAdInfo.getInt("wk_id");
				
				inflaterLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						myApp.goToWeb(adGotoUrl, "");
						
						myApp.addSellerAdClickLogWithAdId(adId);
					}
				});	
			}
			
			theAdView = inflaterLayout;
			((PageArticleDetailActivity)context).setTheAdView(theAdView);
		}//$ end if(theAdView == null){
		return theItem;
	}
	
	public static ListItem generateVoteItem(int vote_good,int vote_bad) 
	{
		ListItem theItem = new ListItem();
		theItem.type = "vote";
		theItem.vote_good = vote_good;
		theItem.vote_bad = vote_bad;
		
		return theItem;
	}
	/**
	 * Stores the flags that getView uses to choose the action layout and the menu entries.
	 */
	public static ListItem generateAuthorFunctionItem(boolean ifAuthor,String time,int groupId,boolean ifImAdmin,boolean ifTop,boolean ifPlus) 
	{
		ListItem theItem = new ListItem();
		theItem.type = "authorFunction";
		theItem.postTime = time;
		theItem.isAuthor = ifAuthor;
		theItem.groupId = groupId;
		theItem.ifImAdmin = ifImAdmin;
		theItem.ifTop = ifTop;
		theItem.ifPlus = ifPlus;
		return theItem;
	}
	/**
	 * How many items are in the data set represented by this Adapter.
	 * 
	 * @return Count of items.
	 */
	@Override
	public int getCount() {
		// Throws if setItems has not been called.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Get the row id associated with the specified position in the list.
	 * 
	 * @param position
	 *            The position of the item within the adapter's data set whose
	 *            row id we want.
	 * @return The id of the item at the specified position.
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when deleteComment removes a row.
		return position;
	}

	/**
	 * Builds the view for the item at the given position according to its type.
	 * convertView is not reused; web cells keep their own cached view.
	 */
	@SuppressLint("NewApi") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = items.get(position);

		// Inflates from the static context, so rows always belong to whichever activity that field
		// holds at the time.
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflaterLayout = null;
		
		if(item.type.equals("title")){//$ 如果是标题
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_title, null);			
			TextView theTitle = (TextView)inflaterLayout.findViewById(R.id.articleTitleTextView);
			try {
				// Any failure setting the custom typeface is ignored and the default font stays.
				theTitle.setTypeface(myApp.typeFace);
			   } catch (Exception e) {

			   }
			theTitle.setText(item.title);	
			
			
		}
		else if(item.type.equals("inPageAd")){//$ 如果是广告组件
			// Returns the single ad view the activity holds, built earlier by one of the ad
			// generators.
			inflaterLayout = ((PageArticleDetailActivity)context).getTheAdView();
			
		}
		else if(item.type.equals("topInfo")){//$ 如果是申明一下
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_top_info, null);			
			TextView theText = (TextView)inflaterLayout.findViewById(R.id.topInfoText);
			try {
				theText.setTypeface(myApp.typeFace);
			   } catch (Exception e) {

			   }
			theText.setText(item.topInfoText);	
		}
		else if(item.type.equals("authorFunction")){//$ 如果是作者的作用板块
			
			// Group 126 with the viewer as author gets the alternate layout with delete, modify
			// and ding buttons; everyone else gets the general action layout.
			if(item.groupId==126 && item.isAuthor==true){

				inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_author_function_seller, null);							
				
				
				Button deleteBtn = (Button)inflaterLayout.findViewById(R.id.sellerFunctionDelete);
				deleteBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {						
						((PageArticleDetailActivity)context).askIfDeleteArticle();	
					}//$ end 	public void onClick(View arg0) {
				});
				
				Button modifyBtn = (Button)inflaterLayout.findViewById(R.id.sellerFunctionModifyIt);
				modifyBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {						
						((PageArticleDetailActivity)context).goToAddFullPostContentPage();	
					}
				});
				
				Button dingBtn = (Button)inflaterLayout.findViewById(R.id.sellerFunctionDingIt);
				dingBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						( (PageArticleDetailActivity) context).dingArticle();
					}//$ end 	public void onClick(View arg0) {
				});
				
				
				Button inPageAdBtn = (Button)inflaterLayout.findViewById(R.id.sellerFunctionAdInPage);
				// The two ad buttons are hidden but still wired to the activity.
				inPageAdBtn.setVisibility(View.GONE);
				inPageAdBtn.setOnClickListener(new OnClickListener() {//$ 对这篇文章进行插页广告轰炸
					@Override
					public void onClick(View arg0) {
						( (PageArticleDetailActivity) context).inPageAdArticle();
					}//$ end 	public void onClick(View arg0) {
				});

				Button sellerTopAdBtn = (Button)inflaterLayout.findViewById(R.id.sellerFunctionAdTopOfSquare);
				sellerTopAdBtn.setVisibility(View.GONE);
				sellerTopAdBtn.setOnClickListener(new OnClickListener() {//$ 对这篇文章进行详情页顶部置顶广告
					@Override
					public void onClick(View arg0) {
						( (PageArticleDetailActivity) context).sellerTopArticle();
					}//$ end 	public void onClick(View arg0) {
				});
			}
			else{
				inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_author_function, null);							

			
				//$ 如果他是作者
				Button editBtn = (Button)inflaterLayout.findViewById(R.id.articleAuthorEdit);
				// When the viewer is neither author nor admin, the edit button is collapsed to
				// zero width instead of hidden, and no menu is attached.
				if(item.isAuthor == false && item.ifImAdmin==false){
					ViewGroup.LayoutParams para = editBtn.getLayoutParams();
					para.width = 0;
					editBtn.setLayoutParams(para);
				}else{
					editBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The dialog is built from the static context at click time, so it
							// opens on whichever activity that field holds then.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);

							builder.setTitle("选择一项操作");


							// The menu set depends on isAuthor, ifImAdmin and ifPlus. The plus
							// entry appears only for admins on posts not yet plussed, and the top
							// entry's label flips with ifTop.
							final String[] functionNames_IsAuthor_NotAdmin  = new String[]{ "删除","快速增添内容", "修改帖子内容", "取消"};
							final String[] functionNames_IsAuthor_IsAdmin_IsPlus  = new String[]{ "删除",(item.ifTop==true?"取消置顶":"置顶"),"快速增添内容", "修改帖子内容", "取消"};
							final String[] functionNames_IsAuthor_IsAdmin_NotPlus  = new String[]{ "删除","加精",(item.ifTop==true?"取消置顶":"置顶"),"快速增添内容", "修改帖子内容", "取消"};
							final String[] functionNames_NotAuthor_NotAdmin  = new String[]{ };		
							final String[] functionNames_NotAuthor_IsAdmin_IsPlus  = new String[]{ "删除",(item.ifTop==true?"取消置顶":"置顶"), "取消"};
							final String[] functionNames_NotAuthor_IsAdmin_NotPlus  = new String[]{ "删除","加精",(item.ifTop==true?"取消置顶":"置顶"), "取消"};
							
							

							// functionNames repeats the choice passed to setItems below, so which
							// indexes the same array the dialog shows. For example, an author and
							// admin on a plussed, topped post gets the five-entry list, and which
							// 1 is the un-top label.
							final String[] functionNames  = (item.isAuthor==true?(item.ifImAdmin==false?functionNames_IsAuthor_NotAdmin:((item.ifPlus==true)?functionNames_IsAuthor_IsAdmin_IsPlus:functionNames_IsAuthor_IsAdmin_NotPlus))
									:(item.ifImAdmin==true?(item.ifPlus==true?functionNames_NotAuthor_IsAdmin_IsPlus:functionNames_NotAuthor_IsAdmin_NotPlus):functionNames_NotAuthor_NotAdmin));


							builder.setItems(  (item.isAuthor==true?(item.ifImAdmin==false?functionNames_IsAuthor_NotAdmin:((item.ifPlus==true)?functionNames_IsAuthor_IsAdmin_IsPlus:functionNames_IsAuthor_IsAdmin_NotPlus))
									:(item.ifImAdmin==true?(item.ifPlus==true?functionNames_NotAuthor_IsAdmin_IsPlus:functionNames_NotAuthor_IsAdmin_NotPlus):functionNames_NotAuthor_NotAdmin)), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {


									// The action is chosen by comparing label text, so each label
									// here must match its array entry exactly.
									if(functionNames[which].equals("删除")){
										( (PageArticleDetailActivity) context).askIfDeleteArticle();
									}else if(functionNames[which].equals("加精")){
										( (PageArticleDetailActivity) context).setPostPlus();
									}else if(functionNames[which].equals("置顶")){
										( (PageArticleDetailActivity) context).setPostOnTop(true );
									}else if(functionNames[which].equals("取消置顶")){
										( (PageArticleDetailActivity) context).setPostOnTop( false );
									}														
									else if(functionNames[which].equals("快速增添内容")){
										( (PageArticleDetailActivity) context).goToAddPostContentPage();
									}
									else if(functionNames[which].equals( "修改帖子内容" )){
										( (PageArticleDetailActivity) context).goToAddFullPostContentPage();
									}	
									else if(functionNames[which].equals("取消")){
									}	


								}
							});
							builder.show();
						}//$ end 	public void onClick(View arg0) {
					});
				}//$ eds else
				Button jubaoBtn = (Button)inflaterLayout.findViewById(R.id.articleUserJuBao);
				//$ 如果是自己的，就不显示举报
				if(item.isAuthor)
				{
					// Authors get no report button.
					jubaoBtn.setVisibility(View.GONE);			
				}else{
					jubaoBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The report URL is the api_app_web_url resource plus "jubao/" and
							// postId; with postId 57 it ends in "jubao/57".
							String jubaoUrl=context.getResources().getString(R.string.api_app_web_url)+"jubao/"+postId;
							myApp.goToWeb(jubaoUrl,"举报");
						}//$ end 	public void onClick(View arg0) {
					});
				}
			}
			//$ ================================
			//$ 显示发表时间
			TextView theTitle = (TextView)inflaterLayout.findViewById(R.id.time);
			// Both action layouts must contain the time view, since this runs after either branch.
			theTitle.setText(item.postTime);			
		}
		else if(item.type.equals("paragraph")){//$ 如果是文本
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_paragraph, null);			
			TextView theText = (TextView)inflaterLayout.findViewById(R.id.paragraphTextView);			
			
			//$ 字体
			try {
				    theText.setTypeface(myApp.typeFace);
				   } catch (Exception e) {

				   }
			
			theText.setText(item.paragraphContent);	
			//$ 字体颜色
			if(item.paragraphHaveFontColor == 1){
				// Colours apply only when the paragraph JSON carried them; Color.rgb takes the
				// three 0 to 255 components.
				theText.setTextColor(Color.rgb(item.paragraphFontColorRed, item.paragraphFontColorGreen, item.paragraphFontColorBlue));
			}
			if(item.paragraphHaveBackgroundColor == 1){
				theText.setBackgroundColor(Color.rgb(item.paragraphBackgroundColorRed, item.paragraphBackgroundColorGreen, item.paragraphBackgroundColorBlue));
			}
			
			// Selectable text needs API 11 or later, so older devices skip it.
			if(Build.VERSION.SDK_INT >= 11){
				theText.setTextIsSelectable(true);  
			}
		}
		
		else if(item.type.equals("image")){//$ 如果是图片
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_image, null);			
			ImageView imageView = (ImageView)inflaterLayout.findViewById(R.id.articleImageView);
			ImageLoader imageLoader = myApp.getImageLoader();	
			imageLoader.displayImage(item.imageUrl, imageView,myApp.getOptions(),(PageArticleDetailActivity)context);
			//$ 图片外面的文字
			
			TextView theImageText = (TextView)inflaterLayout.findViewById(R.id.articleImageDesTextView);
			ViewGroup.LayoutParams para = theImageText.getLayoutParams();
			// An empty title hides the caption.
			if(item.imageTitle.equals("")){
				theImageText.setVisibility(View.GONE);
			}else{
				theImageText.setText(item.imageTitle);
			}
			
			// The gallery opens with this single image at position 0.
			final String[] galleryUrlArr = new String[1];
			galleryUrlArr[0] = item.imageUrl;
			
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View thisView) {
					Intent intent = new Intent(context, ImagePagerActivity.class);
					intent.putExtra("gallery", galleryUrlArr);
					intent.putExtra("position", 0);		
					context.startActivity(intent);  							
				}//$ end of on click	
			});
			
		}//$end//$ 如果是图片
		else if(item.type.equals("imageLink")){//$ 如果是链接图片
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_image_link, null);	
			float screenWidth = myApp.getScreenWidth();
			// The declared size is doubled, then scaled down to screen width keeping the ratio:
			// 300x200 becomes 600x400, and on a 480-wide screen that becomes 480x320.
			float imageW = item.imageLinkWidth*2;
			float imageH = item.imageLinkHeight*2;
			if(screenWidth < imageW){
				imageH = imageH*(screenWidth/imageW);
				imageW = screenWidth;
			}
			
			ImageView imageView = (ImageView)inflaterLayout.findViewById(R.id.articleImageView);	
			
			ImageLoader imageLoader = myApp.getImageLoader();	
			imageLoader.displayImage(item.imageLinkImageUrl, imageView,myApp.getOptions());
			
			ViewGroup.LayoutParams iamgeParams = imageView.getLayoutParams();
			iamgeParams.width = (int) imageW;
			iamgeParams.height = (int) imageH;
			imageView.setLayoutParams(iamgeParams);
			
			
			// url links open a web page and article links open an article; any other link type
			// gets no click handler.
			if(item.imageLinkType.equals("url")){
				HashMap theMap = new HashMap();
				theMap.put("todo", "goToWeb");
				theMap.put("url",item.imageLinkUrl);
				theMap.put("title","google");
				MyOnClickListener listener = new MyOnClickListener(theMap,myApp,context);
				inflaterLayout.setOnClickListener(listener);
			}else if(item.imageLinkType.equals("article")){
				int articleID = 0;
				try{
					// A non-numeric link value leaves articleID at 0.
					articleID = Integer.parseInt(item.imageLinkUrl);
				}catch(NumberFormatException e){
					
				}
				HashMap theMap = new HashMap();
				theMap.put("todo", "goToArticle");
				theMap.put("id",articleID+"");		
				theMap.put("type", item.imageLinkArticleType+"");
				theMap.put("todo", "goToArticle");
				MyOnClickListener listener = new MyOnClickListener(theMap,myApp,context);
				inflaterLayout.setOnClickListener(listener);
			}	
		}//$end//$ 如果是链接图片
		
		else if(item.type.equals("account")){//$ 如果是用户
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_account, null);			
			RelativeLayout accoutClickView = (RelativeLayout)inflaterLayout.findViewById(R.id.articleContentAccountClick);
			
			TextView theText = (TextView)inflaterLayout.findViewById(R.id.accountTextView);
			theText.setText(item.accountUserName);
			
			ImageView imageView = (ImageView)inflaterLayout.findViewById(R.id.commentPageDetailToUserBlock);
			ImageLoader imageLoader = myApp.getImageLoader();	
			imageLoader.displayImage(item.accountUserIcon, imageView,myApp.getOptions());
			
			
			HashMap theMap = new HashMap();
			theMap.put("todo", "goToUser");
			theMap.put("userID",item.accountID+"");
			MyOnClickListener listener = new MyOnClickListener(theMap,myApp,context);
			accoutClickView.setOnClickListener(listener);
			
			
		}
		else if(item.type.equals("article")){//$ 如果是文章
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_article, null);					
			RelativeLayout articleClickView = (RelativeLayout)inflaterLayout.findViewById(R.id.articleContentArticleClick);
			
			TextView theText = (TextView)inflaterLayout.findViewById(R.id.articleTextView);
			theText.setText(item.articleName);
			
			final int articleID = item.articleID;
			

			HashMap theMap = new HashMap();
			theMap.put("todo", "goToArticle");
			theMap.put("id",articleID+"");		
			theMap.put("type", item.articleType+"");
			MyOnClickListener listener = new MyOnClickListener(theMap,myApp,context);
			articleClickView.setOnClickListener(listener);
			
		}
		else if(item.type.equals("link")){//$ 如果是链接
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_link, null);					
			RelativeLayout linkClickView = (RelativeLayout)inflaterLayout.findViewById(R.id.articleContentLinkClick);
			
			TextView theText = (TextView)inflaterLayout.findViewById(R.id.articleTextView);
			theText.setText(item.linkString);
			
			HashMap theMap = new HashMap();
			theMap.put("todo", "goToWeb");
			theMap.put("url",item.linkUrl);
			theMap.put("title",item.linkString);
			MyOnClickListener listener = new MyOnClickListener(theMap,myApp,context);
			linkClickView.setOnClickListener(listener);
			
		}

		else if(item.type.equals("webCell")){//$ 如果是自定义html

			// A cached view keeps its WebView and loaded page, so the setup below runs only once
			// per web-cell row.
			if(item.tempwebCellView != null){
				inflaterLayout = item.tempwebCellView;
			}else{
			
				inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_web_cell, null);	
				
				final TextView loadingText = (TextView)inflaterLayout.findViewById(R.id.textViewWebCellLoading);
				
				item.wv = (WebView)inflaterLayout.findViewById(R.id.webViewCell); 
				item.wv.getSettings().setJavaScriptEnabled(true);
				item.wv.setWebChromeClient(new WebChromeClient());
				
				item.wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				// Exposes this row's ListItem to page scripts under the name "android", so jsCall
				// receives calls from this cell's page only.
				item.wv.addJavascriptInterface(item,  "android");
				item.wv.setWebViewClient(new WebViewClient() {
				    @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				        return super.shouldOverrideUrlLoading(view, url);
				    }
					
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						// Recording each started URL lets jsCall check the page actually shown,
						// including after navigation inside the cell.
						item.shownUrl = url;
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						
						loadingText.setVisibility(View.GONE);
					}

				     @Override
				     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
						 super.onReceivedError(view, errorCode, description, failingUrl);						
						 // On a load error the WebView is hidden and the loading text turns into a
						 // red failure message.
						 loadingText.setText("加载失败，请退出重试");
						 loadingText.setTextColor(Color.RED);
						 item.wv.setVisibility(View.GONE);
				     }
				    
				});	
				item.wv.setDownloadListener(new DownloadListener()
		        {

		                @Override
		                public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength)
		                {
		                        // Downloads are handed to whichever app handles ACTION_VIEW for
		                        // that URL.
		                        Intent i = new Intent(Intent.ACTION_VIEW);
		                        i.setData(Uri.parse(url));
		                        context.startActivity(i);
		                }
		        });
				
				
				// Set before loading so jsCall has a URL to check even before the first
				// onPageStarted.
				item.shownUrl = item.webCellActionUrl;
				((PageArticleDetailActivity)context).loadurl(item.wv, item.webCellActionUrl, null);
				
			//$ 保存本view
				item.tempwebCellView = inflaterLayout;
			}//$ end if(item.tempwebCellView != null){	
		}// end if(item.type.equals("webCell")){//$ 如果是自定义html
		
		

		
		else if(item.type.equals("author")){//$ 如果是作者签名
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_author, null);	
						
			//$ 昵称
			TextView theFromName = (TextView)inflaterLayout.findViewById(R.id.authorTextView);
			theFromName.setText(item.authorNickName);
			//$ 头像
			ImageView imageView = (ImageView)inflaterLayout.findViewById(R.id.headIconImageView);
			ImageLoader imageLoader = myApp.getImageLoader();	
			imageLoader.displayImage(item.authorIcon, imageView,myApp.getOptions());		

			//$ 等级
			ImageView levelView = (ImageView)inflaterLayout.findViewById(R.id.levelIconImageView);
			// A level of 0 or below hides the level icon.
			if(item.authorLevel>0){
				levelView.setImageResource(MyApp.getUserLevelID(item.authorLevel));
			}else{
				levelView.setVisibility(View.GONE);
			}
			
			// Null means generateAuthorItem decided not to show a location.
			if(item.authorLocation!=null){//$ 如果有地址
				TextView theText = (TextView)inflaterLayout.findViewById(R.id.authorLocationName);
				theText.setText(item.authorLocation);
			}else{
				View loView = inflaterLayout.findViewById(R.id.locationBlock);
				loView.setVisibility(View.GONE);
			}
			
			HashMap theMap = new HashMap();
			theMap.put("todo", "goToUser");
			theMap.put("userID",item.authorID+"");
			OnClickListener listener = new MyOnClickListener(theMap,myApp,context);
			inflaterLayout.setOnClickListener(listener);
			
			//##---------------------------
			//$ 隐藏关系按钮和箭头
			Button btn = (Button)inflaterLayout.findViewById(R.id.btnRelation);
			// The relation button and arrow in the author layout are hidden on this page.
			btn.setVisibility(View.GONE);
			
			
			ImageView arrow = (ImageView)inflaterLayout.findViewById(R.id.arrow);
			arrow.setVisibility(View.GONE);
			
		}
		
		else if(item.type.equals("vote")){//$ 如果是投票
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_vote, null);	
			
			//$ 方便对象
			Button buttonGood = (Button)(inflaterLayout ).findViewById(R.id.buttonGood);
			
			//$ 赞的数量
			buttonGood.setText(item.vote_good+"");
			
			// Only the good button is wired; vote(true) runs only when the login check passes.
			buttonGood.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {// 用户点赞的按钮您电击后的反应						
					
					if(myApp.checkLoginIfNotGotoLogin((PageArticleDetailActivity)context, myApp, "","登陆后就可以表态了",PageArticleDetailActivity.LOGIN)){
						((PageArticleDetailActivity)context).vote(true);	
				}
					
				}//$ end 	public void onClick(View arg0) {
			});
			
		}//$ end if(item.type.equals("vote")){//$ 如果是投票
		
		
		else if(item.type.equals("comment")){//$ 如果是评论
		    			
			inflaterLayout =  inflater.inflate(R.layout.commnet_article_contaner, null);	

			//$ 准备参数组
			HashMap theMap = new HashMap();
			theMap.put("todo", "goToUser");
			theMap.put("userID",item.commentFrom+"");
			// One listener opens the commenter's profile from both the avatar and the name.
			final OnClickListener listener = new MyOnClickListener(theMap,myApp,context);
			
			
			//$ 填值
			// 头像
			ImageView imageView = (ImageView)inflaterLayout.findViewById(R.id.headIconImageView);
			ImageLoader imageLoader = myApp.getImageLoader();	
			imageLoader.displayImage(item.commentFromIcon, imageView,myApp.getOptions());
			//$ 等级
			ImageView levelView = (ImageView)inflaterLayout.findViewById(R.id.levelIconImageView);
			if(item.commentFromLevel>0){
				levelView.setImageResource(MyApp.getUserLevelID(item.commentFromLevel));
			}else{
				levelView.setVisibility(View.GONE);
			}
			imageView.setOnClickListener(listener);
			//$ 名字
			TextView commentUserTextView = (TextView)inflaterLayout.findViewById(R.id.commentUserName);
			commentUserTextView.setText(item.commentFromName);
			TextView timeView = (TextView)inflaterLayout.findViewById(R.id.commentTime);
			// commentTime must parse as a long, otherwise building this row throws.
			timeView.setText(MyApp.getTimeString(Long.parseLong(item.commentTime)));
			commentUserTextView.setOnClickListener(listener);
			
			//$ 地址			
			if(item.commentFromUserLocaion.equals("")==false){
				TextView theText = (TextView)inflaterLayout.findViewById(R.id.authorLocationName);
				theText.setText(item.commentFromUserLocaion);
			}else{
				View loView = inflaterLayout.findViewById(R.id.locationBlock);
				loView.setVisibility(View.GONE);
			}			

			//##---------------------------
			//$ 回复按钮
			View btn  = inflaterLayout.findViewById(R.id.commentReplyArrow);
			
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {					
					
					// After a login check, replying passes the commenter id, the article id, and
					// this comment's id and content to the activity's send page.
					if(myApp.checkLoginIfNotGotoLogin((PageArticleDetailActivity)context, myApp, "","登陆后就可以回复评论了",PageArticleDetailActivity.LOGIN)){
						( (PageArticleDetailActivity) context).goToSendCommentPage(item.commentFrom,( (PageArticleDetailActivity) context).getArticleID(), item.commentID,item.commentContent,"回复评论");
					}
					
				}//$ end 	public void onClick(View arg0) {
			});

			
			//$ 评论的样子
			LinearLayout subLayout = (LinearLayout)inflaterLayout.findViewById(R.id.includeSubComment);
			//$ 二级引用的填值
			if(item.commentOnComment>0){

				// Quoted-comment fields are filled only when commentOnComment is above 0, which it
				// never is when no replied-to user was given.
				TextView commentOnUserTextView = (TextView)inflaterLayout.findViewById(R.id.onCommandUserNameTextView);
				commentOnUserTextView.setText(item.commentOnUserName);				

				TextView theContent = (TextView)inflaterLayout.findViewById(R.id.onCommandContentTextView);					
				// Quoted content made only of spaces hides its text view.
				if(item.commentOnCommentContent.trim().equals("")){					
					theContent.setVisibility(View.GONE);
				}else{
					
					//$ 字体
					try {
						   theContent.setTypeface(myApp.typeFace);
						   } catch (Exception e) {

						   }						
					theContent.setText(item.commentOnCommentContent);
				}			
				if(Build.VERSION.SDK_INT >= 11){
					theContent.setTextIsSelectable(true);  
				}
				
				
				HashMap onusermap = new HashMap();
				onusermap.put("todo", "goToUser");
				onusermap.put("userID",item.commentOnUserID+"");
				final OnClickListener onUserlistener = new MyOnClickListener(onusermap,myApp,context);				
				commentOnUserTextView.setOnClickListener(onUserlistener);
				
				
				
				//$ 被回复评论的图片（最多三张）
				View ImageBlock =   inflaterLayout.findViewById(R.id.articleSubCommentImageArr);
				if(item.commentOnCommentImages != null){
					
					// At most three thumbnails: the gallery array holds min(size, 3) full-size
					// URLs.
					int iamgeNum = item.commentOnCommentImages.size()>3?3:item.commentOnCommentImages.size();
					
					//$ 为gallery做准备
					String[] galleryArr = new String[iamgeNum];
					int i;
					for(i=0;i<galleryArr.length;i++){
						galleryArr[i] = item.commentOnCommentImages.get(i).real;						
					}
					
					// Slots 1 to 3 map to fixed image views, and each slot's tag is its zero-based
					// index, which a click uses as the gallery start. With two images, slots 1 and
					// 2 show and slot 3 is hidden.
					for( i = 1; i <= 3; i++ ) {
						ImageView commentImage = null;
						if(i==1){
							commentImage =  (ImageView) ImageBlock.findViewById(R.id.msgImageIcon1);
						}else if(i==2){
							commentImage =  (ImageView) ImageBlock.findViewById(R.id.msgImageIcon2);
						}else if(i==3){
							commentImage =  (ImageView) ImageBlock.findViewById(R.id.msgImageIcon3);
						}
						
						commentImage.setTag(i-1);
						
						if(item.commentOnCommentImages.size()>= i){
							//$  - 小图
							ImageLoader msgImageLoader = myApp.getImageLoader();
							msgImageLoader.displayImage(item.commentOnCommentImages.get(i-1).icon, commentImage,myApp.getOptions());						
							
							
							commentImage.setOnClickListener(new  OnClickListener() {	
								
								@Override
								public void onClick(View v) {
									((PageArticleDetailActivity)context). goToGallery(galleryArr, Integer.parseInt(v.getTag().toString()));
								}
							});	
							
						}else{
							commentImage.setVisibility(View.GONE);
						}					
					}
					
				}
				else{
					//$ 如果没有图片
					ImageBlock.setVisibility(View.GONE);
				}			
				
			}
			else{//$ 如果没有评论的评论的样子
				subLayout.setVisibility(View.GONE);
			}		
			
			TextView theContent = (TextView)inflaterLayout.findViewById(R.id.commentContentTextView);					
			// Content made only of spaces hides the main text view; its typeface and selectable
			// setting follow the same rules as the quoted text.
			if(item.commentContent.trim().equals("")){					
				theContent.setVisibility(View.GONE);
			}else{
				
				//$ 字体
				try {
					    theContent.setTypeface(myApp.typeFace);
					   } catch (Exception e) {

					   }					
				theContent.setText(item.commentContent);
			}
			if(Build.VERSION.SDK_INT >= 11){
				theContent.setTextIsSelectable(true);  
			}

			//$ 大图
			View ImageBlock =   inflaterLayout.findViewById(R.id.articleCommentImageArr);
			if(item.commentImages != null){
				
				// The commenter's own images use the same three-slot rule as the quoted images.
				int iamgeNum = item.commentImages.size()>3?3:item.commentImages.size();
				
				//$ 为gallery做准备
				final String[] galleryArr = new String[iamgeNum];
				int i;
				for(i=0;i<galleryArr.length;i++){
					galleryArr[i] = item.commentImages.get(i).real;						
				}
				
				for( i = 1; i <= 3; i++ ) {
					ImageView commentImage = null;
					if(i==1){
						commentImage =  (ImageView) ImageBlock.findViewById(R.id.msgImageIcon1);
					}else if(i==2){
						commentImage =  (ImageView) ImageBlock.findViewById(R.id.msgImageIcon2);
					}else if(i==3){
						commentImage =  (ImageView) ImageBlock.findViewById(R.id.msgImageIcon3);
					}
					
					commentImage.setTag(i-1);
					
					if(item.commentImages.size()>= i){
						//$  - 小图
						ImageLoader msgImageLoader = myApp.getImageLoader();
						msgImageLoader.displayImage(item.commentImages.get(i-1).icon, commentImage,myApp.getOptions());						
						
						
						commentImage.setOnClickListener(new  OnClickListener() {	
								
							@Override
							public void onClick(View v) {
								((PageArticleDetailActivity)context). goToGallery(galleryArr, Integer.parseInt(v.getTag().toString()));
							}
						});	
					}else{
						commentImage.setVisibility(View.GONE);
					}				
				}
				
			}
			else{
				//$ 如果没有大图
				ImageBlock.setVisibility(View.GONE);
			}
			
			// When logged in, a tap on one's own comment row or its content text opens a delete
			// menu.
			if(myApp.userIsLogin() && item.commentFrom == myApp.getUserID()){
				
				final OnClickListener deleteListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						
						builder.setTitle("操作");

						
						final String[] functionNames = new String[]{"删除我这条评论","取消"};

						builder.setItems(functionNames, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							    
								// Only the delete label acts; the cancel label just closes the
								// dialog.
								if(functionNames[which].equals("删除我这条评论")){
									((PageArticleDetailActivity) context).deleteComment(item.commentID);
								}
							}
						});
						builder.show();
					}
				};
				
				//$ 自己的评论可以删除
				inflaterLayout.setOnClickListener(deleteListener);
				theContent.setOnClickListener(deleteListener);
				
			}
			
			
		}//$ end if(item.type.equals("comment")){//$ 如果是评论
		
		else if(item.type.equals("notSupport")){
			
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_not_support, null);			
		
		}
		else{
			
			// Any other type falls back to the title layout showing the type string itself.
			inflaterLayout =  inflater.inflate(R.layout.view_model_article_detail_title, null);			
			TextView theTitle = (TextView)inflaterLayout.findViewById(R.id.articleTitleTextView);
			theTitle.setText(item.type );	
			
		}
		

		
		// Every built row passes its position to the activity's autoReloadMore.
		if(context instanceof  PageArticleDetailActivity){
			((PageArticleDetailActivity)context).autoReloadMore(position);
		}
        return inflaterLayout;
	}


	
	/********************************************************
	 * Various getters/setting
	 */
	public LinkedList<ListItem> getItems() {
		return items;
	}
	public void setItems(LinkedList<ListItem> items) {
		// Replaces the rows without a change notification.
		this.items = items;
	}
	
	public void deleteComment(int commentId){
		
		// Removes only the first comment row with that id and stops. Other rows keep their
		// listItemId, and commentLoaded is left unchanged.
		for(int i=0;i<this.items.size();i++){
			ListItem item = items.get(i);
			if(item.type.equals("comment") && item.commentID== commentId){
				
				items.remove(i);
				
				break;
				
			}
		}		
		
	}
}
