/*
 * Shows one article and its comments in a pull-to-refresh grid, and lets the user like, vote on,
 * comment on, share, edit, delete or promote it, and upload pictures for embedded web cells. Every
 * server call is a form POST built by myApp.getPostPara. Each response callback parses the "data"
 * object and passes UI work to the shared handler as an MSG_* message, so toasts, dialogs and
 * web-cell script calls run on the main thread. getArticle must succeed first: it creates the
 * adapter, wires the bottom buttons and clears isFetchingMoreCommentData so GetDataTask can page
 * in older comments. Results of started activities come back to onActivityResult, which refetches
 * the article, reports a login, or shrinks a picked image, uploads it and answers the web cell
 * through a JavaScript uploadImgFinish call.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qzone.QZone;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.RegisterPage;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;
import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the image-loading listener, keeping the first loaded bitmap as the share image, and
 * as the share callback, logging completed shares.
 */
@SuppressLint("HandlerLeak") public class PageArticleDetailActivity extends Activity implements ImageLoadingListener, PlatformActionListener {
	private Context context;
	private MyApp myApp;
	/**
	 * Comes from saved state or from the launching intent. Every request in this class names the
	 * article by this value, and a value of 0 or less stops the first load.
	 */
	private int articleID;
	public String articleTitle;
	
	private GridView mGridView;
	private PullToRefreshGridView mPullRefreshGridView;
	private ArticleDetailActivityListAdapter adapter;
	
	static final int ADD_COMMENT = 1;
	static final int ADD_MORE_CONTENT = 2;
	public static final int LOGIN = 3;
	static final int FULL_EDIT = 4;
	public static final int LOGIN_BY_WEBCELL = 5;
	/**
	 * Sent as the userId extra when the bottom comment button opens the comment page. It stays 0
	 * unless something outside this class sets it.
	 */
	public int articleUserId = 0;
    /**
     * Current like state. setBottomBtnStyle shows one of the two like buttons from it, and both
     * buttons pass its negation to likeArticle.
     */
    public boolean i_like;
    /**
     * Guards comment paging: while it is true, pulls and autoReloadMore start no GetDataTask. It
     * is volatile because GetDataTask polls it on its worker thread while the HTTP callback clears
     * it on another thread.
     */
    private volatile boolean isFetchingMoreCommentData;
    /**
     * Set once a page returns fewer than 10 comments. After that autoReloadMore stops fetching,
     * although a manual pull still starts a request.
     */
    private boolean _noMore;
	/**
	 * Shared loading dialog. Requests that show it hide it again in their onFinish.
	 */
	ProgressDialog progress;
	private View theAdView;

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_article_detail);
		
		myApp = (MyApp)this.getApplication();
		context = PageArticleDetailActivity.this;
		// Starts true so that no pull can page comments before getArticle has created the adapter.
		// getArticle's onFinish then sets the real value.
		isFetchingMoreCommentData = true;
		_noMore = false;
		
		// Created in onCreate on the main thread, so messages are handled there. HTTP callbacks
		// and the SMS callback send messages here instead of touching views directly.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case MSG_CLOSE_SELF:
						finish();
						break;
					case MSG_SHOW_MSG:
						Toast.makeText(PageArticleDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case MSG_SHOW_ALERT:
						new AlertDialog.Builder(PageArticleDetailActivity.this.context)
						.setTitle("提醒")
						.setMessage(msg.obj.toString())
						.setPositiveButton(R.string.alert_confirm_yes, new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int whichButton) {
	
							}
						})
						.show();
						break;
					case MSG_CLOSE_SHOW_ALERT:
						new AlertDialog.Builder(PageArticleDetailActivity.this.context)
						.setTitle("提醒")
						.setMessage(msg.obj.toString())
						.setPositiveButton(R.string.alert_confirm_yes, new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
						.show();
						break;
					case MSG_REFRESH_ME:
						// currentInActionWebViewItemId must be the adapter position of the web
						// cell that started the action. An item of any other type is ignored.
						ArticleDetailActivityListAdapter.ListItem theItem = (ArticleDetailActivityListAdapter.ListItem)adapter.getItem(currentInActionWebViewItemId);
						if(theItem.type.equals("webCell")){
							// Reloads the cell's action URL through loadurl, so the page receives
							// fresh session fields, for example after a phone number was bound.
							loadurl(theItem.wv, theItem.webCellActionUrl, null);
						}
						break;
					case MSG_UPLOAD_IMG_CALL_BACK:
						String jsString = msg.obj.toString();
						ArticleDetailActivityListAdapter.ListItem theItemCallBack = (ArticleDetailActivityListAdapter.ListItem)adapter.getItem(currentInActionWebViewItemId);
						if(theItemCallBack.type.equals("webCell")){
							// The message text is a javascript: URL, so loading it runs the
							// uploadImgFinish call inside the web cell's page.
							theItemCallBack.wv.loadUrl(jsString);
						}
						break;
					case MSG_SHOW_LOADING:
						progress.show();
						break;
					case MSG_HIDE_LOADING:
						progress.hide();
						break;
					case MSG_DELETE_COMMENT_SUCCESSFUL:
						Toast.makeText(PageArticleDetailActivity.this, "评论已删除", Toast.LENGTH_SHORT).show();
						int commentId = msg.arg1;
						// The comment is removed from the adapter using the ID carried in arg1.
						// The grid is redrawn without fetching the article again.
						adapter.deleteComment(commentId);
						refreshGridView();
						break;
					case MSG_SHOW_ERROR:
						AlertDialog.Builder popupBuilder=new AlertDialog.Builder(PageArticleDetailActivity.this.context);
						TextView myMsg = new TextView(PageArticleDetailActivity.this.context);
						myMsg.setText(msg.obj.toString());
						myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
						// This builder adds no buttons, so the dialog has no confirm action; the
						// user closes it by cancelling it.
						popupBuilder.setView(myMsg).show();
						break;
					case MSG_BIND_PHONE:
						String phoneNumber = msg.obj.toString();
						bindPhone(phoneNumber);
						break;
					case MSG_GO_TO_URL:
						jsCallBackGotoUrl();
						break;
				}
			}
		};
		
		progress = new ProgressDialog(PageArticleDetailActivity.this);
		progress.setMessage("刷新文章中");
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		// Only a pull from the end of the grid triggers a refresh. Both listener methods page in
		// older comments the same way, through the same guard.
		mPullRefreshGridView.setMode(Mode.PULL_FROM_END);
		mGridView = mPullRefreshGridView.getRefreshableView();

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// A pull during the first load or during another page fetch does nothing.
				if(isFetchingMoreCommentData == false){
					new GetDataTask().execute();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				if(isFetchingMoreCommentData == false){
					new GetDataTask().execute();
				}
			}
		});
		
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setText("加载中");
		tv.setTextColor(R.color.gray);
		mGridView.setEmptyView(tv);
		
		bottomMenu = (LinearLayout)findViewById(R.id.articleDetialBottom);
		
		// Saved state takes priority over the intent, so a recreated activity reloads the same
		// article. onSaveInstanceState writes the key that is read here.
		if(savedInstanceState != null){
			articleID = savedInstanceState.getInt("articleID");
		}
		else{
			articleID = getIntent().getIntExtra("articleID", 0);
		}
		// Only positive IDs are fetched. getIntExtra returns 0 when the extra is missing, and in
		// that case a dialog reports the error instead.
		if(articleID > 0){
			getArticle();
		}
		else{
			ProgressDialog progress = new ProgressDialog(PageArticleDetailActivity.this);
			progress.setMessage("出错了，请重试");
			progress.show();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("articleID", articleID);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// setContext is a static call shared by every instance of this screen, so it is repeated
		// on each resume to point the adapter at the instance now in front.
		ArticleDetailActivityListAdapter.setContext(this);
	    JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	    JPushInterface.onPause(this);
	}

	private LinearLayout bottomMenu;
	/**
	 * Shows exactly one of the two like buttons: the "liked" button when i_like is true, otherwise
	 * the plain one. Call it after every change to i_like.
	 */
	public void setBottomBtnStyle(){
		if(i_like == true){
			Button buttonLike = (Button)findViewById(R.id.buttonLike_yes);
			buttonLike.setVisibility(View.VISIBLE);
			Button buttonTemp = (Button)findViewById(R.id.buttonLike);
			buttonTemp.setVisibility(View.GONE);
		}
		else{
			Button buttonLike = (Button)findViewById(R.id.buttonLike);
			buttonLike.setVisibility(View.VISIBLE);
			Button buttonTemp = (Button)findViewById(R.id.buttonLike_yes);
			buttonTemp.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs after each successful getArticle, so the bottom bar works only once the article is
	 * known. setOnClickListener replaces the previous listener, so repeated calls do not stack
	 * handlers.
	 */
	public void setBottomBtnFunction(){
		Button backButton = (Button)findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button buttonComment = (Button)findViewById(R.id.buttonComment);
		buttonComment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// When the user is not logged in, this click does nothing more. A login result
				// that later arrives under request code LOGIN only shows a toast asking the user
				// to try again.
				if(myApp.checkLoginIfNotGotoLogin((PageArticleDetailActivity)context, myApp, "", "登陆后就可以评论啦", PageArticleDetailActivity.LOGIN) == true){
					goToSendCommentPage(((PageArticleDetailActivity)context).articleUserId, articleID, 0, "", "写评论");
				}
			}
		});
		
		Button buttonLike = (Button)findViewById(R.id.buttonLike);
		buttonLike.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(myApp.checkLoginIfNotGotoLogin((PageArticleDetailActivity)context, myApp, "", "登陆后就可以收藏啦", PageArticleDetailActivity.LOGIN) == true){
					// Both like buttons send the negation of i_like, so one tap toggles the state
					// whichever button is visible.
					likeArticle(!((PageArticleDetailActivity)context).i_like);
				}
			}
		});
		
		Button buttonLike_yes = (Button)findViewById(R.id.buttonLike_yes);
		buttonLike_yes.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(myApp.checkLoginIfNotGotoLogin((PageArticleDetailActivity)context, myApp, "", "登陆后就可以收藏啦", PageArticleDetailActivity.LOGIN) == true){
					likeArticle(!((PageArticleDetailActivity)context).i_like);
				}
			}
		});
		
		Button buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				share(false);
			}
		});
	}
	
	/**
	 * Records which entry point opened the share sheet. onComplete logs the article ID when it is
	 * "bottom" and -99 when it is "webView".
	 */
	public String shareClickedFrom;
	public void share(boolean ifShareDirectly){
		shareClickedFrom = "bottom";
	 	OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, context.getResources().getString(R.string.app_name));
		oks.setTitle(articleTitle);
		// With articleID 123 the link is the web_melvolio_enter_url resource followed by
		// "/article/123". The same link is used for the title, the text and the URL.
		String titleUrl = context.getResources().getString(R.string.web_melvolio_enter_url) + "/" + "article/" + articleID;
		oks.setTitleUrl(titleUrl);
		
		String shareTextContent = articleTitle + " 原文： " + titleUrl + " (分享自手机应用《多肉植物》app 免费下载： " + context.getResources().getString(R.string.app_download_url);
		oks.setText(shareTextContent);

		// The local image exists only after onLoadingComplete has saved a loaded bitmap. Until
		// then no image path is set.
		if(articleShareImageSaved == true){
			oks.setImagePath(articleShareImageSavePath + "/" + articleShareImageSaveName);
		}
		oks.setImageUrl("http://sharesdk.cn/ rest.png");
		
		oks.setUrl(titleUrl);
		
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setSiteUrl(context.getResources().getString(R.string.web_home_url));
		
		// A direct share skips the sheet and posts to the platform the user logged in with. When
		// that platform has no name, or is QZone, the method returns and nothing is shared.
		if(ifShareDirectly == true){
			oks.setSilent(true);
			String platform = myApp.switchLoginPlatformFromIDToName(myApp.getUserSocialType());
			if(platform == null || platform == QZone.NAME){
				return;
			}
			else{
				oks.setPlatform(platform);
			}
		}
		else{
			oks.setSilent(false);
		}
		
		oks.setCallback((PageArticleDetailActivity)context);
		oks.show(this);
		
	}
	
    /**
     * Sends like ("1") or unlike ("0") for this article. i_like and the bottom buttons change only
     * after the server answers "done", so a rejected request leaves the screen as it was.
     */
    public void likeArticle(final boolean ifLike){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_like);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("likeID", "" + articleID);
		myHashMap.put("likeType", ifLike == true ? "1" : "0");
		myHashMap.put("likeCategory", "14");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
		    	// Clears the paging guard and hides the dialog whether the request succeeded or
		    	// failed.
		    	isFetchingMoreCommentData = false;
	    		progress.hide();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					Log.d("melvolio", response);
					
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = ifLike == true ? "收藏成功" : "收藏已取消";
				        handler.sendMessage(message);
				        
				        ((PageArticleDetailActivity)context).i_like = ifLike;
				        setBottomBtnStyle();
				        
				        // Liking also shares silently when the user's social sync setting is above
				        // 0. Unliking never shares.
				        if(ifLike == true && myApp.getUserAutoSyncToSocial() > 0){
				        	share(true);
				        }
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_ERROR;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
	
	/**
	 * Fetches the whole article. It serves as the first load and as the refresh after edits,
	 * pinning, marking and new comments. The first response creates the adapter; later responses
	 * replace its items, so the grid keeps the same adapter.
	 */
	public void getArticle() {
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_article_data);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("postID", articleID + "");
		RequestParams para = myApp.getPostPara(myHashMap);
		
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    		//没拿到文章（出错或文章不存在）就没有列表，也不能加载更多回复
		    	isFetchingMoreCommentData = adapter == null;
	    		progress.hide();
	    	}
	        @Override
	        public void onSuccess(String response) {
				try {
					Log.d("melvolio", response);
					
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					
					// An empty data object means the article is missing: only a toast appears, and
					// the adapter stays null, so paging stays blocked.
					if(dataJson.length() == 0){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = "文章不存在";
			            handler.sendMessage(message);
					}
					else{
						if(adapter == null){
							adapter = ArticleDetailActivityListAdapter.generateAdapter(context, myApp, dataJson);
							mGridView.setAdapter(adapter);
						}
						else{
							adapter.setItems(adapter.setJsonData(dataJson));
						}
						
						// Stored for goToAddFullPostContentPage. A missing key throws, which goes
						// to the catch below and closes the screen.
						genusId = dataJson.getInt("genusId");
						
						setBottomBtnFunction();
						setBottomBtnStyle();
						adapter.notifyDataSetChanged();
						
						// topSign is optional; a null value shows nothing.
						if(dataJson.isNull("topSign") == false){
							String topSignText = dataJson.getString("topSign"); 
							addTopSign(topSignText);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					// A response that cannot be parsed queues this toast and then finishes the
					// activity, because nothing on the screen can work without an article.
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了或文章不存在，请重试";
			        handler.sendMessage(message);
			        
			        ((PageArticleDetailActivity)context).finish();
				}
	        }
	    });
		
	}
	
	public void addTopSign(String topSignText){
		// Text that is blank after trimming shows nothing. A tap on the banner hides it until the
		// next addTopSign call.
		if(topSignText.trim().equals("") == false){
			final View topSignView = findViewById(R.id.artilceTopSignView);
			topSignView.setVisibility(View.VISIBLE);
			TextView topSignTextView = (TextView)topSignView.findViewById(R.id.articleTopSignText);
			topSignTextView.setText(topSignText);
			topSignView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					topSignView.setVisibility(View.GONE);
				}
			});
		}
	}
	
    /**
     * Asks for confirmation before deleteArticle runs. The negative button only closes the dialog.
     */
    public void askIfDeleteArticle(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.article_detail_delete_title)
			.setMessage(R.string.article_detail_delete_info)
			.setPositiveButton(R.string.article_detail_delete_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteArticle();
				}
			}).setNegativeButton(R.string.article_detail_delete_no, null).show();
	}
    
    /**
     * On "done" a toast is queued and the screen closes. A server error is shown in the
     * button-less dialog, and a parse failure shows a generic toast.
     */
    public void deleteArticle(){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_delete_article);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("postId", articleID + "");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
		    	isFetchingMoreCommentData = false;
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = "删除成功"; 
				        handler.sendMessage(message);
				        
				        ((PageArticleDetailActivity)context).finish();
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_ERROR;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
    
    /**
     * Marks the article on the server. On success it refetches the article so the items show the
     * new state.
     */
    public void setPostPlus(){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_set_post_plus);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("postId", articleID + "");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = "加精成功"; 
				        handler.sendMessage(message);
				        
				        getArticle();
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_ERROR;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
    
    /**
     * Sends ifSetPostTop as "yes" or "no". On success the toast matches the direction and the
     * article is refetched.
     */
    public void setPostOnTop(final boolean setItTop){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_set_post_top);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("postId", articleID + "");
		myHashMap.put("ifSetPostTop", setItTop == true ? "yes" : "no");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = setItTop == true ? "置顶成功" : "置顶取消"; 
				        handler.sendMessage(message);
				        
				        getArticle();
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_ERROR;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
    
    /**
     * Adapter position of the item whose counters vote updates on success. Set it before calling
     * vote.
     */
    public int voteItemId;
    /**
     * Sends voteType "1" or "0". On "done" it adds one to vote_good or vote_bad of the item at
     * voteItemId locally instead of refetching; for example, 4 good votes show as 5 after a
     * successful up vote.
     */
    public void vote(final boolean ifGood){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_vote_article);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("voteID", "" + articleID);
		myHashMap.put("voteType", ifGood == true ? "1" : "0");
		myHashMap.put("voteCategory", "14");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
		    	isFetchingMoreCommentData = false;
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = "投票成功"; 
				        handler.sendMessage(message);
				        
				        if(ifGood == true){
				        	int newGood = ((ArticleDetailActivityListAdapter.ListItem)adapter.getItem(((PageArticleDetailActivity)context).voteItemId)).vote_good + 1;
							((ArticleDetailActivityListAdapter.ListItem)adapter.getItem(((PageArticleDetailActivity)context).voteItemId)).vote_good = newGood;
				        }
				        else{
				        	int newBad = ((ArticleDetailActivityListAdapter.ListItem)adapter.getItem(((PageArticleDetailActivity)context).voteItemId)).vote_bad + 1;
							((ArticleDetailActivityListAdapter.ListItem)adapter.getItem(((PageArticleDetailActivity)context).voteItemId)).vote_bad = newBad;
				        }
					    adapter.notifyDataSetChanged();
				        
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_ERROR;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
	
	/**
	 * The result comes back under ADD_MORE_CONTENT and is handled together with FULL_EDIT,
	 * refetching the article when the page reports "refresh".
	 */
	public void goToAddPostContentPage(){
	    Intent intent = new Intent(this, PageAddSomething.class);
	    intent.putExtra("type", "addPostContent");
	    intent.putExtra("title", "增添内容");
	    intent.putExtra("defaultContent", "");
	    intent.putExtra("userId", "0");
	    intent.putExtra("info", "");
	    intent.putExtra("articleId", articleID);
	    startActivityForResult(intent, ADD_MORE_CONTENT);
	}
	
	private int genusId;
	/**
	 * genusId comes from the last successful getArticle and is still 0 if no article has loaded.
	 */
	public void goToAddFullPostContentPage(){
		Intent intent = new Intent(this, PageAddFullPostContentActivity.class);
	    intent.putExtra("articleId", articleID);
	    intent.putExtra("genusId", genusId);
	    intent.putExtra("infoText", "");
	    intent.putExtra("articleTitle", articleTitle);
	    intent.putExtra("pageTitle", "编辑帖子");
		startActivityForResult(intent, FULL_EDIT);
	};
	
	/**
	 * userID is sent as a string extra while the article and comment IDs stay ints. The bottom
	 * comment button passes commentId 0 and an empty info text.
	 */
	public void goToSendCommentPage(int userID, int articleId, int commentId, String info, String title){
		Intent intent = new Intent(this, PageAddSomething.class);
	    intent.putExtra("userId", "" + userID);
	    intent.putExtra("articleId", articleId);
	    intent.putExtra("commentId", commentId);
	    intent.putExtra("info", info);
	    intent.putExtra("type", "sendComment");
	    intent.putExtra("title", title);
	    startActivityForResult(intent, ADD_COMMENT);
	};
	
	/**
	 * These three seller actions open a web page instead of calling the API. Each one posts
	 * actionType and postId to the seller_do page through myApp.goToWebWithPostPara.
	 */
	public void dingArticle(){
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("actionType", "ding");
		para.put("postId", articleID + "");
		gotoWeb(getResources().getString(R.string.api_app_web_url) + "seller_do", "顶一下", para);
	}
	
	public void inPageAdArticle(){
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("actionType", "inPageAd");
		para.put("postId", articleID + "");
		gotoWeb(getResources().getString(R.string.api_app_web_url) + "seller_do", "投放帖子内广告", para);
	}
	
	public void sellerTopArticle(){
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("actionType", "squareTopAd");
		para.put("postId", articleID + "");
		gotoWeb(getResources().getString(R.string.api_app_web_url) + "seller_do", "投放集市顶部广告位", para);
	}
	
	public void gotoWeb(String url, String title, HashMap<String, String> para){
		myApp.goToWebWithPostPara(url, title, para);
	}

    /**
     * Unlike most calls here, a network failure also shows a toast. On success the ID travels in
     * arg1, so the handler removes that comment and redraws the grid on the main thread.
     */
    public void deleteComment(final int commentId){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_delete_comment);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("commentId", commentId + "");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    	}
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
	    		super.onFailure(statusCode, headers, responseBody, error);
	    	
				Message message = new Message();
		    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
		    	message.obj = "出错了，请重试";
		        handler.sendMessage(message);
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_DELETE_COMMENT_SUCCESSFUL;
						message.arg1 = commentId;
						handler.sendMessage(message);
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_ERROR;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
    
    /**
     * Also ends the pull indicator, which keeps showing while a pull is in progress until
     * onRefreshComplete is called.
     */
    public void refreshGridView(){
		adapter.notifyDataSetChanged();
		mPullRefreshGridView.onRefreshComplete();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case LOGIN_BY_WEBCELL:
				// The "backFromLogin" extra marks a finished login. The web cell is reloaded with
				// fresh session post data so that it sees the new user.
				if(data != null && data.getExtras().containsKey("backFromLogin")){
	        		ArticleDetailActivityListAdapter.ListItem theItem = (ArticleDetailActivityListAdapter.ListItem)adapter.getItem(currentInActionWebViewItemId);
					if(theItem.type.equals("webCell")){
						loadurl(theItem.wv, theItem.webCellActionUrl, null);
					}
				}
				break;
			case LOGIN:
				if(data != null && data.getExtras().containsKey("backFromLogin")){
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "登陆成功，请继续之前的操作"; 
			        handler.sendMessage(message);
				}
				break;
			case ADD_COMMENT:
				if(data != null && data.getExtras().containsKey("refresh") && 
						data.getExtras().getString("refresh").equals("yes")){
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "操作成功"; 
			        handler.sendMessage(message);
			        
			        // The whole article is refetched only when fewer than 10 comments are loaded.
			        // With 10 or more loaded the list is left as it is.
			        if(adapter.commentLoaded < 10){
						progress.show();
						getArticle();
			        }
				}
				break;
			case CHOOSE_PICTURE_44:
			case CHOOSE_PICTURE:
				// picking was cancelled
				if(data == null){
					break;
				}
				if(uploadImgType.equals("normal")){
					Uri originalUri = null;
					// Both codes read the picked URI. The document-picker result
					// (CHOOSE_PICTURE_44) also takes a persistable grant; the flags are masked to
					// the read and write bits because takePersistableUriPermission accepts no
					// other flags.
					if(requestCode == CHOOSE_PICTURE){
						originalUri = data.getData();
					}
					else if(requestCode == CHOOSE_PICTURE_44){
						originalUri = data.getData();
						
						int takeFlags = data.getFlags();
						takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  
						
						getContentResolver().takePersistableUriPermission(originalUri,takeFlags); 
					}
					// The chosen file is shrunk to at most 640 pixels wide and saved under a new
					// name. An empty string means that step failed.
					String selectedImagePath = MyApp.getPath(context, originalUri); 
					String imageLocalUrl = resolvePicGetted(selectedImagePath);
					
					if(imageLocalUrl.equals("")){
						Message message = new Message();
						message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
						// Arguments of uploadImgFinish are status, message, image ID, icon URL,
						// picture URL and flag. The flag is escaped so it cannot end the quoted
						// JavaScript string.
						message.obj = "javascript:uploadImgFinish('error','添加图片出错了，请缩小一下图片或者换一张试试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
						handler.sendMessage(message);
					}
					else{
						sendAddImgFromWebViewRequest(imageLocalUrl, uploadImgItemId + "");
					}
				}
				else if(uploadImgType.equals("icon")){
					Uri originalUri = null;
					if(requestCode == CHOOSE_PICTURE){
						originalUri = data.getData();
					}
					else if(requestCode == CHOOSE_PICTURE_44){
						originalUri = data.getData();
						
						int takeFlags = data.getFlags();
						takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  
						
						getContentResolver().takePersistableUriPermission(originalUri,takeFlags); 
					}
					String selectedImagePath = MyApp.getPath(context, originalUri); 
					
					// The icon is shrunk to at most 300 pixels wide and always written to the same
					// file name, so each upload replaces the previous file.
					String toSavePath = Environment.getExternalStorageDirectory().getAbsolutePath();
					String toSaveName = "newIcon.jpg";
					boolean ifsuccessfull = getImageThumbnailAndSave(selectedImagePath, 300, toSavePath, toSaveName);
					if(ifsuccessfull == true){
						String newIconUrl = toSavePath + "/" + toSaveName;
						sendAddIconRequest(newIconUrl);
					}
					else{
						Message message = new Message();
						message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('error','添加图片出错了，请缩小一下图片或者换一张试试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
						handler.sendMessage(message);
					}
				}
				break;
			case ADD_MORE_CONTENT:
			// Both editing pages report a change with "refresh" set to "yes". The article is then
			// refetched with the loading dialog shown, and getArticle's onFinish hides it again.
			case FULL_EDIT:
				if(data != null && data.getExtras().containsKey("refresh") && 
						data.getExtras().getString("refresh").equals("yes")){
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "操作成功"; 
			        handler.sendMessage(message);
					progress.show();
					getArticle();
				}
				break;
	        default:
	        	break;
		}
	}
	
	/**
	 * Opens the full-screen image pager at the tapped position of the given URL array.
	 */
	public void goToGallery(String[] galleryUrlArr, int position){
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("gallery", galleryUrlArr);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	public int getArticleID() {
		return articleID;
	}

	public void setArticleID(int articleID) {
		this.articleID = articleID;
	}

	public View getTheAdView() {
		return theAdView;
	}

	public void setTheAdView(View theAdView) {
		this.theAdView = theAdView;
	}
	
	@Override
	public void onLoadingStarted(String s, View view) {
	}

	@Override
	public void onLoadingFailed(String s, View view, FailReason failReason) {
	}

	/**
	 * The first bitmap that loads successfully is saved as the share image. Once a save succeeds,
	 * later loads skip this step; after a failed save the next load tries again.
	 */
	@Override
	public void onLoadingComplete(String s, View view, Bitmap bitmap) {
		if(((PageArticleDetailActivity)context).articleShareImageSaved == false){
			((PageArticleDetailActivity)context).articleShareImageSaved = MyApp.savePhotoToSDCard(((PageArticleDetailActivity)context).articleShareImageSavePath, ((PageArticleDetailActivity)context).articleShareImageSaveName, bitmap);
		}
	}

	@Override
	public void onLoadingCancelled(String s, View view) {
	}
	
	/**
	 * Reports a finished share to the server. The response and any failure are ignored.
	 */
	public void addShareLog(int shareId, int shareType){
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_share_log);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("shareID", shareId + "");
		myHashMap.put("shareType", shareType + "");
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
	    		super.onFailure(statusCode, headers, responseBody, error);
	    	}
	    	
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    	}
	        @Override
	        public void onSuccess(String response){
			}
	    });
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
	}

	@Override
	public void onComplete(final Platform platform, int action, HashMap<String, Object> arg2) {
		// A share started from a web view is logged with shareID -99; any other share is logged
		// with the article ID. shareType is the numeric ID of the platform.
		addShareLog(shareClickedFrom.equals("webView") ? -99 : articleID, platform.getId());
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
	}
	
	/**
	 * Message codes for handler.what. They reuse numbers from the request codes above, but the two
	 * sets are used separately, so codes only need to be unique within this list.
	 */
	public static final int MSG_CLOSE_SELF = 0;
	public static final int MSG_CLOSE_SHOW_ALERT = 1;
	public static final int MSG_SHOW_ALERT = 2;
	public static final int MSG_SHOW_MSG = 3;
	public static final int MSG_REFRESH_ME = 4;
	public static final int MSG_UPLOAD_IMG_CALL_BACK = 5;
	public static final int MSG_SHOW_LOADING = 6;
	public static final int MSG_HIDE_LOADING = 7;
	public static final int MSG_DELETE_COMMENT_SUCCESSFUL = 8;
	public static final int MSG_SHOW_ERROR = 9;
	public static final int MSG_BIND_PHONE = 10;
	public static final int MSG_GO_TO_URL = 11;
	public Handler handler;
	
	/**
	 * Opens the SMS verification page. A completed verification passes the number on to
	 * checkIfPhoneNumberUserd, and from there to bindPhone through the handler.
	 */
	public void verifyPhoneNumber(){
		RegisterPage registerPage = new RegisterPage();
		registerPage.setRegisterCallback(new EventHandler() {
			public void afterEvent(int event, int result, Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
					String country = (String) phoneMap.get("country");
					String phone = (String) phoneMap.get("phone");
					// Country "1" and phone "5550100" become "+1 5550100", the format sent to both
					// phone endpoints.
					checkIfPhoneNumberUserd("+" + country + " " + phone);
				}
			}
		});
		registerPage.show(context);
	}

	/**
	 * Asks the server whether the number is already bound. "used" equal to "no" sends
	 * MSG_BIND_PHONE; any other value shows an alert whose confirm button closes this screen.
	 */
	public void checkIfPhoneNumberUserd(final String phoneNumber){
		progress.show();
		
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_check_if_phone_number_used);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("phoneNumber", phoneNumber);
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
	    		super.onFailure(statusCode, headers, responseBody, error);
	    	
				Message message = new Message();
		    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
		    	message.obj = "出错了，请稍后重试";
		        handler.sendMessage(message);
	    	}
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    		progress.hide();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						if(dataJson.getString("used").equals("no")){
							Message message = new Message();
					    	message.what = PageArticleDetailActivity.MSG_BIND_PHONE;
					    	message.obj = phoneNumber;
					        handler.sendMessage(message);
						}
						else{
							Message message = new Message();
					    	message.what = PageArticleDetailActivity.MSG_CLOSE_SHOW_ALERT;
					    	message.obj = "本手机号已被绑定过，请换一个手机号";
					        handler.sendMessage(message);
						}
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请稍后重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}
	
	/**
	 * Saves the number for the current user. On success MSG_REFRESH_ME reloads the active web cell
	 * so that the page shows the bound number.
	 */
	public void bindPhone(String phoneNumber){
		progress.show();
		
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_save_user_phone_number);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("phoneNumber", phoneNumber);
		RequestParams para = myApp.getPostPara(myHashMap);

	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
	    		super.onFailure(statusCode, headers, responseBody, error);
	    	
				Message message = new Message();
		    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
		    	message.obj = "出错了，请稍后重试";
		        handler.sendMessage(message);
	    	}
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    		progress.hide();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_REFRESH_ME;
				        handler.sendMessage(message);
					}
					else{
						Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = dataJson.getString("error");
				        handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
			    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
			    	message.obj = "出错了，请稍后重试"; 
			        handler.sendMessage(message);
				}
	        }
	    });
	}

	/**
	 * Set by the web cell before uploadImg. The type "normal" or "icon" chooses the resize and
	 * upload path, the item ID is sent with a normal upload, and the flag is returned in every
	 * uploadImgFinish call so the page can match the answer to its request.
	 */
	public String uploadImgType;
	public int uploadImgItemId;
	public String uploadImgFlag;
	static final int CHOOSE_PICTURE_44 = 97;
	static final int PHOTO_WITH_CAMERA = 98;
	static final int CHOOSE_PICTURE = 99;
	public void uploadImg(){
		doOpenGallery();
	}
	private void doOpenGallery(){
		// Every SDK level takes one of the two branches. From level 20 on, the document picker is
		// used and its result arrives as CHOOSE_PICTURE_44.
		if(Build.VERSION.SDK_INT <= 19){
			Intent intent = new Intent();
			intent.setType("image/jpeg");  
			intent.setAction(Intent.ACTION_GET_CONTENT);
			
     		startActivityForResult(intent, CHOOSE_PICTURE);
		}
		else if(Build.VERSION.SDK_INT == 20 || Build.VERSION.SDK_INT > 20){
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); 
			intent.addCategory(Intent.CATEGORY_OPENABLE);  
			intent.setType("image/jpeg");
			startActivityForResult(intent, CHOOSE_PICTURE_44);  
		}
		
		
	}
	
	/**
	 * Saves a shrunk copy at most 640 pixels wide under the prefix plus the current milliseconds
	 * plus ".jpg", so uploads do not overwrite each other. It returns the full path, or "" on
	 * failure.
	 */
	public String resolvePicGetted(String picPath) {
		String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String imageToUploadName = tempImageToUploadNameEx + new Date().getTime() + ".jpg"; 
		
		boolean ifsuccessfull = getImageThumbnailAndSave(picPath, 640, savePath, imageToUploadName);
		return ifsuccessfull == true ? savePath + "/" + imageToUploadName : "";
	}
	
	@SuppressWarnings("deprecation")
	private boolean getImageThumbnailAndSave(String imagePath, int toWidth, String toSavePath, String toSaveName) {
		boolean ifSuccessfull = true;
		try {
			File f = new File(imagePath);
			ExifInterface exif = new ExifInterface(f.getPath());  
		    // The default is 1 (normal) when the tag is absent. Orientations other than the three
		    // rotations leave the angle at 0.
		    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);  
		    int angle = 0;  
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {         
		        angle = 90;  
		    }  
		    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {  
		        angle = 180;  
		    }  
		    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {  
		        angle = 270;  
		    }  
		    else if(orientation == ExifInterface.ORIENTATION_NORMAL){
			    angle = 0;  
		    }
		    
		    Matrix mat = new Matrix();
			mat.postRotate(angle);
			
			// For a photo stored sideways, the stored width becomes the height after rotation.
			// Such photos get a fixed limit of 1000 instead of the requested width.
			int width = toWidth;
			if (angle == 90 || angle == 270) {
				width = 1000;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions into outWidth and outHeight, without
			// allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			options.inJustDecodeBounds = false; // 这里一定要将其设置回false，因为之前我们将其设置成了true

			int h = options.outHeight;
			int w = options.outWidth;
			int newWidth = w;
			int newHeight = h;
			// Example: a 3000×2000 image with width 640 becomes 640×426, since 640/3000×2000 =
			// 426.7 is truncated. An image no wider than the limit keeps its size.
			if(w > width){
				newWidth = width;
				newHeight = (int) ((float)width / (float)w * h);
			}
			
			// Integer division: 3000/640 gives 4, so the image is decoded at about 750×500 before
			// the final scaling. Images narrower than the limit give 0, which is raised to 1.
			int be = w / width;
			if (be <= 0){
				be = 1;
			}
			options.inSampleSize = be;
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
			
			// extractThumbnail recycles the decoded input. It returns null when decodeFile
			// returned null, which is how an unreadable image is detected.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			if(bitmap == null){//不是能解码的图片
				return false;
			}
			
			if(angle != 0){
				// Applies the EXIF rotation to the scaled bitmap and frees the unrotated one
				// before saving.
				Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
				bitmap.recycle();
				ifSuccessfull = savePhotoToSDCard(toSavePath, toSaveName, correctBmp);
			}
			else{
				ifSuccessfull = savePhotoToSDCard(toSavePath, toSaveName, bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
	        ifSuccessfull = false;
		}
		return ifSuccessfull;
	}
	
	//写成功才返回true
	public static boolean savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
		// Writes a JPEG at quality 90 only when external storage is mounted, creating the folder
		// if needed. It returns true only when compress succeeded; on an exception the partial
		// file is deleted.
		boolean saved = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90,
							fileOutputStream)) {
						fileOutputStream.flush();
						saved = true;
					}
				}
			} catch (FileNotFoundException e) {
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return saved;
	}
	
	
	private static String escapeJsString(String value){
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for(int i = 0, n = text.length(); i < n; i++){
			char c = text.charAt(i);
			if(Character.isLetterOrDigit(c) || " .,:/?=&-_~@#".indexOf(c) >= 0){
				sb.append(c);
			}
			else{
				sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
			}
		}
		return sb.toString();
	}
	
    /**
     * Uploads a shrunk image with the web cell's item ID. Every outcome is reported back through
     * uploadImgFinish so the page never waits without an answer.
     */
    public void sendAddImgFromWebViewRequest(String imageUrl, String itemId){
		progress.show();
		
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_update_img_from_webview);

		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("itemID", itemId);
		RequestParams para = myApp.getPostPara(myHashMap);

		File myFile = new File(imageUrl);
		try {
			// Adding the file throws when the path no longer exists. In that case an error is
			// returned to the page and no request is sent.
			para.put("file", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			//缩好的图片不在了，不发没有图片的请求
			Message message = new Message();
			message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
			message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
			handler.sendMessage(message);
			progress.hide();
			return;
		}
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
	    		super.onFailure(statusCode, headers, responseBody, error);
	    	
				Message message = new Message();
				message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
				message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
				handler.sendMessage(message);
	    	}
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    		progress.hide();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if(dataJson.get("status").equals("done")){
						String iconUrl = dataJson.getString("iconUrl");
						String picUrl = dataJson.getString("picUrl");
						String imgId = String.valueOf(dataJson.getLong("imgId"));
						Message message = new Message();
						message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
						// The image ID comes from getLong, so it is digits only and is passed
						// unquoted; the URLs and the flag are escaped and quoted.
						message.obj = "javascript:uploadImgFinish('success','',"+imgId+",'" + escapeJsString(iconUrl) + "','" + escapeJsString(picUrl) + "','" + escapeJsString(uploadImgFlag) + "')";
						handler.sendMessage(message);
					}
					else{
						String errorMsg = dataJson.getString("error"); 
						Message message = new Message();
						message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('error','" + escapeJsString(errorMsg) + "',0,'','','" + escapeJsString(uploadImgFlag) + "')";
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
					message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
					handler.sendMessage(message);
				}
	        }
	    });
	}
	
    public void sendAddIconRequest(String url){
		progress.show();
		
	    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_update_user_icon);

		// No extra fields are needed: the user is identified by the common parameters that
		// getPostPara adds.
		RequestParams para = myApp.getPostPara(null);
		File myFile = new File(url);
		try {
			para.put("file", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			//缩好的头像不在了，不发没有图片的请求
			Message message = new Message();
			message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
			message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
			handler.sendMessage(message);
			progress.hide();
			return;
		}
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    	@Override
	    	public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
	    		super.onFailure(statusCode, headers, responseBody, error);
	    	
				Message message = new Message();
				message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
				message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
				handler.sendMessage(message);
	    	}
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    		progress.hide();
	    	}
	        @Override
	        public void onSuccess(String response){
	        	try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					// On success the new icon is stored in myApp and persisted before the page is
					// told. The icon URL fills both the icon and picture arguments, with ID -1.
					// When the response has no icon, no script is run.
					if(dataJson.isNull("icon") == false){
						String iconUrl = dataJson.getString("icon");
						
						myApp.setUserIcon(iconUrl);
						myApp.saveUserSettingToPhone();
						
						Message message = new Message();
						message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('success','',-1,'" + escapeJsString(iconUrl) + "','" + escapeJsString(iconUrl) + "','" + escapeJsString(uploadImgFlag) + "')";
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
					Message message = new Message();
					message.what = PageArticleDetailActivity.MSG_UPLOAD_IMG_CALL_BACK;
					message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','" + escapeJsString(uploadImgFlag) + "')";
					handler.sendMessage(message);
				}
	        }
	    });
	}
    
    /**
     * Shares a title and link supplied by a web cell. When asked, it first writes the bundled
     * intro drawable to external storage so it can be attached as the share image.
     */
    public void shareFromWebView(String shareTitle, String shareUrl, String ifWithAppIntroImg){
		shareClickedFrom = "webView";
	 	OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher, context.getResources().getString(R.string.app_name));
		String shareTextContent = shareTitle;
		oks.setTitle(shareTextContent);
		String titleUrl = shareUrl;
		oks.setTitleUrl(titleUrl);
		
		oks.setText(shareTextContent);

		if(ifWithAppIntroImg.equals("yes")){
			Resources rsrc = getResources();
			BitmapFactory.Options o = new BitmapFactory.Options();
			Bitmap bm = BitmapFactory.decodeResource(rsrc, R.drawable.app_intro, o);
			String tempSavePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String tempSaveName = "tempToShareAppIntroImage.jpg";
			// The image path is set only when the temporary file was written. Otherwise the share
			// goes out without an image.
			if(MyApp.savePhotoToSDCard(tempSavePath, tempSaveName, bm) == true){
				oks.setImagePath(tempSavePath + "/" + tempSaveName);
			}
		}
	
		oks.setUrl(titleUrl);
		
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setSiteUrl(context.getResources().getString(R.string.web_home_url));
		
		oks.setSilent(false);
		oks.setCallback((PageArticleDetailActivity)context);
		oks.show(this);
		
	}
    
    /**
     * Adapter position of the web cell that started the current action. MSG_REFRESH_ME, upload
     * callbacks, web-cell logins and jsCallBackGotoUrl all act on the item at this position.
     */
    public int currentInActionWebViewItemId;
    
	/**
	 * Uses webcellActionUrl, inNewPage and thePostPara, which must be set before MSG_GO_TO_URL is
	 * sent. With inNewPage "no" the cell itself loads the URL; otherwise the URL opens on a new
	 * web page with the parsed post fields.
	 */
	public void jsCallBackGotoUrl(){
    	ArticleDetailActivityListAdapter.ListItem theItem = (ArticleDetailActivityListAdapter.ListItem)adapter.getItem(currentInActionWebViewItemId);
		if(theItem.type.equals("webCell")){
			if(inNewPage.equals("no")){
				loadurl(theItem.wv, webcellActionUrl, null);
			}
			else{
				HashMap<String, String> myHashMap = new HashMap<String, String>();
				if(thePostPara.equals("") == false){
					// "a:1;b:2" becomes {a=1, b=2}. A pair without a colon or with more than one,
					// such as "c:1:2", is dropped.
					String[] paraSplit = thePostPara.split(";");
					for(int i = 0, n = paraSplit.length; i < n; i++){
						String[] subParaSplit = paraSplit[i].split(":");
						if(subParaSplit.length == 2){
							myHashMap.put(subParaSplit[0], subParaSplit[1]);
						}
					}
				}
				myApp.goToWebWithPostPara(webcellActionUrl, "", myHashMap);
			}
		}
    }
    
    public String webcellActionUrl;
	public String inNewPage;
	public String thePostPara;
	//$ 我们自己的网站：比较地址里的主机；网页单元格的页面也只有在这些主机上才能调用android接口
	public boolean isMelvolioHost(String url){
		String host = Uri.parse(url).getHost();
		if(host == null){
			return false;
		}
		// Lower-casing with Locale.US makes the comparison independent of the device language. The
		// endsWith check includes the leading dot, so only real subdomains match and not hosts
		// that merely end in the same letters.
		host = host.toLowerCase(Locale.US);
		return host.equals("plantsite.example") || host.endsWith(".plantsite.example") || host.equals("203.0.113.10") || host.equals(Uri.parse(getResources().getString(R.string.api_app_web_url)).getHost());
	}
    /**
     * URLs on our own hosts are loaded by POST with the device and session fields from
     * getPostParaMap, followed by any extra "key:value" entries. Other URLs are loaded by a plain
     * GET and receive none of these fields.
     */
    public void loadurl(WebView view,String url, ArrayList<String> postPara){
		if(isMelvolioHost(url)){
			HashMap<String, String> thePara = myApp.getPostParaMap(null);
			
			String postData = "deviceType=" + thePara.get("deviceType") + "&deviceID=" + thePara.get("deviceID") + "&deviceToken=" + thePara.get("deviceToken") + "&appVersion=" + thePara.get("appVersion") + "&userID=" + thePara.get("userID") + "&userUID=" + thePara.get("userUID") + "&apikey=" + thePara.get("apikey") + "&screenWidth=" + thePara.get("screenWidth") + "&screenHeight=" + thePara.get("screenHeight") + "&extraValue=";
			
			if(postPara != null && postPara.size() > 0){
				for(int i = 0; i < postPara.size(); i++){
					String tempPost = postPara.get(i);
					if(tempPost.equals("") == false){
						// "page:2" appends "&page=2". Empty entries and entries without exactly
						// one colon are skipped.
						String[] separated = tempPost.split(":");
						if(separated.length == 2){
							postData = postData + "&" + separated[0] + "=" + separated[1];
						}
					}
				}
			}
			
			view.postUrl( url, EncodingUtils.getBytes(postData, "BASE64"));
		}
		else{
        	view.loadUrl(url);
		}
    }
    
    /**
     * Paging starts while the grid binds the item four from the end of a list of more than 10
     * items; with 25 items, binding position 21 starts the fetch. It starts nothing while a fetch
     * is running or after the last short page.
     */
    public void autoReloadMore(int position){
    	if(isFetchingMoreCommentData == false && _noMore == false){
	    	if(adapter.getCount() > 10 && position == (adapter.getCount() - 4)){
				new GetDataTask().execute();
	    	}
    	}
    }
    
	/**
	 * Fetches the next page of comments after the last item. The worker thread sets the guard,
	 * sends the request and then waits, so onPostExecute redraws the grid only after the response
	 * has been handled.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<ArticleDetailActivityListAdapter.ListItem>> {
		@Override
		protected LinkedList<ArticleDetailActivityListAdapter.ListItem> doInBackground(Void... params) {
			isFetchingMoreCommentData = true;
			
		    String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_article_more_comment);

			HashMap<String, String> myHashMap = new HashMap<String, String>();
			myHashMap.put("postID", articleID + "");
			// When the last item is not a comment, for example before any comment is loaded, the
			// ID stays 0 and getType becomes "new"; otherwise the page of comments older than that
			// ID is requested.
			ArticleDetailActivityListAdapter.ListItem lastItem = (ArticleDetailActivityListAdapter.ListItem)adapter.getItem(adapter.getItems().size() - 1);
			int lastCommentID = 0;
			if(lastItem.type.equals("comment")){
				lastCommentID = lastItem.commentID;
			}
			myHashMap.put("commentID", lastCommentID + "");
			myHashMap.put("getType", lastCommentID == 0 ? "new" : "old");
			RequestParams para = myApp.getPostPara(myHashMap);

			AsyncHttpClient client = new AsyncHttpClient();
			client.post(apiUrl, para, new AsyncHttpResponseHandler(){
				@Override
				public void onFinish() {
	    			isFetchingMoreCommentData = false;
					super.onFinish();
				}
				@Override
				public void onSuccess(final String response){
					// The request was made on the task's thread, which has no looper, so this runs on
					// the HTTP thread: the comments are added on the UI thread, before onPostExecute.
					runOnUiThread(new Runnable() { public void run() {
					try {
						JSONObject jObject = new JSONObject(response);
						Log.d("melvolio", response);
						
						JSONObject dataJson = jObject.getJSONObject("data");
						if(dataJson.isNull("comment") == false){
							JSONArray commentJson = dataJson.getJSONArray("comment");
							
							adapter.AddMoreComment(commentJson);
							
							// A page of fewer than 10 comments is taken as the last one.
							if(commentJson.length() < 10){
								_noMore = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

			    		Message message = new Message();
				    	message.what = PageArticleDetailActivity.MSG_SHOW_MSG;
				    	message.obj = "出错了，请重试"; 
				        handler.sendMessage(message);
					}
					}});
				}
			});
			
			// Polls every 500 ms until onFinish clears the guard. onFinish runs after onSuccess
			// has scheduled its work on the UI thread, which is why the redraw in onPostExecute
			// comes after the comments were added.
			while(isFetchingMoreCommentData == true){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(LinkedList<ArticleDetailActivityListAdapter.ListItem> result) {
			// Call onRefreshComplete when the list has been refreshed.
			adapter.notifyDataSetChanged();
			mPullRefreshGridView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
	
	/**
	 * State of the share image: set by onLoadingComplete and read by share. The file always goes
	 * to external storage under a fixed name.
	 */
	public boolean articleShareImageSaved = false;
	public String articleShareImageSavePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	public String articleShareImageSaveName = "tempToShareImage.jpg";
	/**
	 * Prefix of the shrunk upload files. resolvePicGetted appends the current milliseconds and
	 * ".jpg".
	 */
	public String tempImageToUploadNameEx = "melvolioImageToUpload";
	public String tempImageOriginalName = "melvolioImageTemp";
		
}
