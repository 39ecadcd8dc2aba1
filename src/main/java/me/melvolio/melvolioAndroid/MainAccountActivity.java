/*
 * Shows the signed-in user's account tab inside a tabbed parent activity, keeps its unread badges
 * current and sends the user on to messages, comments, fans, notices, nearby users, liked items,
 * settings and web pages. Three background runnables post numbered messages to the main-thread
 * handler: one polls the server for unread counts and version/wiki flags, and two redraw badges
 * from the counts stored on the application object. The lifecycle methods stop these loops on
 * pause or stop and start them again on restart or resume, using a null field to mean "not
 * running". Login results, social-platform callbacks, gallery picks and icon uploads all end in
 * server posts whose replies update the application object and refresh this page.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.JsonUtils;
import me.melvolio.melvolioAndroid.module.MyOnClickListener;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAccountActivity extends Activity implements PlatformActionListener, Handler.Callback {
	/**
	 * Poller for unread counts; null means no loop is running, which is the test onCreate,
	 * onRestart and onResume use before starting a new one.
	 */
	private fetchBadgeThread fetchRun;
	/**
	 * Loop that redraws the parent tab's badges every two seconds; nulled and stopped together
	 * with the other two.
	 */
	private updateBadgeViewThread updateRun;
	/**
	 * Loop that redraws this page's per-block badges; started from setAccountPage and restarted on
	 * restart or resume.
	 */
	private updateBadgeAccountThread updateAccountRun;

	/**
	 * Main-thread handler that all three loops post to; messages 1, 2 and 3 come from the loops
	 * and 99 carries toast text.
	 */
	Handler handler;
	LinearLayout maskLayout;

	MyApp myApp;
	ProgressDialog pd;

	private Context context;
	
	/**
	 * Login state as last seen by this page; onResume compares it with the application's current
	 * state to decide whether the page must be redrawn.
	 */
	private boolean userIsLogin;

	/**
	 * Badge views that belong to the parent tab bar, not to this activity's layout.
	 */
	private View badgeAccount;
	private View badgeMore;

	private Button loginBtn;
	private Button logoutBtn;
	private View accountInfoContanner;
	private View accountHead;
	private View accountGotoMyPage;
	private View msgBlock;
	private View cmtBlock;
	private View myFanBlock;
	private View iFanBlock;
	private View noticeBlock;
	private View findNearBlock;
	private Button settingBtn;
	
	private View myLikeOfPost;
	private View myLikeOfPlant;
	
	private View myAccountType;
	private View myAccountCard;
	private View myAccountAd;
	
	private TextView badgeMessage;
	private TextView badgeComment;
	private TextView badgeMyFan;
	private TextView badgeNotice;

	private TextView iFanCount;
	private TextView myFanCount;
	
	private TextView myAccountTypeText;

	/**
	 * Polling loop that asks the handler to fetch badge info first after 100 ms and then every 10
	 * seconds. Clearing isLive ends the loop only after the current sleep, so one more message may
	 * still be posted.
	 */
	public class fetchBadgeThread implements Runnable {

		/**
		 * Volatile so a write from the main thread is seen by the loop thread without locking.
		 */
		public volatile boolean isLive = true;
		public int delayTime = 100;

		@Override
		public void run() {
			while (isLive) {
				try {
					Thread.sleep(delayTime);
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					// Set after the first send, so only the first wait is short; the page gets
					// counts almost at once and then polls slowly.
					delayTime = 10000;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loop that posts message 2 every two seconds, redrawing the parent tab's badges from the
	 * counts already stored on the application.
	 */
	public class updateBadgeViewThread implements Runnable {

		public volatile boolean isLive = true;
		private int delayTime = 2000;

		@Override
		public void run() {
			while (isLive) {
				try {
					Thread.sleep(delayTime);
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loop that posts message 3 first after 100 ms and then every two seconds, redrawing the
	 * badges on this page's blocks.
	 */
	public class updateBadgeAccountThread implements Runnable {

		public volatile boolean isLive = true;
		private int delayTime = 100;

		@Override
		public void run() {
			while (isLive) {
				try {
					Thread.sleep(delayTime);
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
					delayTime = 2000;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Request codes passed to startActivityForResult or to the login check and matched again in
	 * onActivityResult.
	 */
	final static int LOGIN = 96;
	/**
	 * Gallery request used on newer platform levels, whose result needs a persistable URI grant.
	 */
	final static int CHOOSE_PICTURE_44 = 97;
	final static int CHOOSE_PICTURE = 99;
	final static int PHOTO_WITH_CAMERA = 98;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		myApp = (MyApp) getApplication();
		context = this;
		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("发送中");
		// Created here so it is bound to the main thread; the loops call sendMessage from their
		// own threads and this method then runs on the UI thread, where views may be touched.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					getBadgeInfo();
					break;
				case 2:
					myApp.refreshBadge(badgeAccount,badgeMore);
					break;
				case 3:
					refreshBadge();
					break;
				case 99:
					// Message 99 carries its text in obj, so any sender must set obj or toString
					// fails.
					Toast.makeText(MainAccountActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		
		userIsLogin = myApp.userIsLogin();

		// This activity is hosted inside a tab parent, so the tab-bar badge views are looked up on
		// the parent's window; without a parent getParent returns null and this line fails.
		badgeAccount = getParent().findViewById(R.id.main_tab_user_page_badge_account);
		badgeMore = getParent().findViewById(R.id.main_tab_user_page_badge_more);
		myApp.refreshBadge(badgeAccount,badgeMore);
		
		// The null check keeps a second loop from starting if onCreate runs again with the field
		// already set.
		if(updateRun == null) {
			updateRun = new updateBadgeViewThread();
			new Thread(updateRun).start();
		}

		if(fetchRun == null){
			fetchRun = new fetchBadgeThread();
			new Thread(fetchRun).start();
		}

		settingBtn = (Button) findViewById(R.id.btnSetting);
		loginBtn = (Button) findViewById(R.id.accountLoginBtn);
		accountInfoContanner = findViewById(R.id.accountLoggedHead);
		accountHead = findViewById(R.id.accountHeadBlock);
		accountGotoMyPage = findViewById(R.id.accountGoToMyPage);
		msgBlock = findViewById(R.id.accountBtnMsg);
		// Each block includes a badge layout with the same badge_number id, so the badge is looked
		// up inside its own block rather than on the whole window.
		badgeMessage = (TextView) msgBlock
				.findViewById(R.id.badge_number);
		cmtBlock = findViewById(R.id.accountBtnCmt);
		badgeComment = (TextView) cmtBlock
				.findViewById(R.id.badge_number);
		iFanBlock = findViewById(R.id.accountBtnHeFan);
		iFanCount = (TextView) iFanBlock
				.findViewById(R.id.iFanCount);
		myFanBlock = findViewById(R.id.accountBtnHisFan);
		badgeMyFan = (TextView) myFanBlock
				.findViewById(R.id.badge_number);
		myFanCount = (TextView) myFanBlock
				.findViewById(R.id.myFanCount);
		noticeBlock = findViewById(R.id.accountBtnNotice);
		badgeNotice = (TextView) noticeBlock
				.findViewById(R.id.badge_number);
		findNearBlock = findViewById(R.id.accountBtnNearBy);
		
		myAccountType = findViewById(R.id.accountBtnAccountType);
		myAccountTypeText = (TextView)myAccountType.findViewById(R.id.accountBtnAccountTypeText);
		myAccountCard = findViewById(R.id.accountBtnMyCard);
		myAccountAd = findViewById(R.id.accountBtnMyAd);
		
		myLikeOfPost = findViewById(R.id.accountBtnPostILike);
		myLikeOfPlant = findViewById(R.id.accountBtnPlantILike);
		logoutBtn = (Button) findViewById(R.id.MainAccountActivityLogoutButton);
		// Listeners are wired before the first redraw so the page is usable as soon as it is
		// shown.
		setAccountPage();
		refreshAccountPage();
	}

	private void setAccountPage() {
		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingBtnClicked();
			}
		});
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing empty messages makes the login check open the login screen with no
				// prompt; the result comes back under LOGIN.
				myApp.checkLoginIfNotGotoLogin(
						(MainAccountActivity) MainAccountActivity.this.context,
						myApp, "", "", LOGIN);
			}
		});

		ImageView levelImg = (ImageView) accountHead
				.findViewById(R.id.levelIconImageView);
		// The level icon in the shared head layout is not used on this page.
		levelImg.setVisibility(View.GONE);

		accountGotoMyPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myApp.goToUser(myApp.getUserID());
			}
		});

		msgBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				msgBlockClicked();
			}
		});

		cmtBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cmtBlockClicked();
			}
		});

		iFanBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iFanBlockClicked();
			}
		});
		

		myFanBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFanBlockClicked();
			}
		});
		
		noticeBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeBlockClicked();
			}
		});

		findNearBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findNearBlockClicked();
			}
		});
		
		// The three web entries differ only in the path resource and title; each builds a map
		// telling MyOnClickListener to open that URL in a web page with that title.
		String accountTypeUrl = getResources().getString(R.string.api_app_web_url)
				+ getResources().getString(
						R.string.api_web_function_view_my_account_info);
		HashMap<String, String> mapAccountType = new HashMap<String, String>();
		mapAccountType.put("todo", "goToWeb");
		mapAccountType.put("url", accountTypeUrl);
		mapAccountType.put("title", "账户资料");
		MyOnClickListener accountTypelistener = new MyOnClickListener(
				mapAccountType, myApp, context);
		myAccountType.setOnClickListener(accountTypelistener);
		
		String accountCardUrl = getResources().getString(R.string.api_app_web_url)
				+ getResources().getString(
						R.string.api_web_function_view_my_card);
		HashMap<String, String> mapAccountCard = new HashMap<String, String>();
		mapAccountCard.put("todo", "goToWeb");
		mapAccountCard.put("url", accountCardUrl);
		mapAccountCard.put("title", "我的卡券");
		MyOnClickListener accountCardlistener = new MyOnClickListener(
				mapAccountCard, myApp, context);
		myAccountCard.setOnClickListener(accountCardlistener);
		
		String accountAdUrl = getResources().getString(R.string.api_app_web_url)
				+ getResources().getString(
						R.string.api_web_function_view_my_ad);
		HashMap<String, String> mapAccountAd = new HashMap<String, String>();
		mapAccountAd.put("todo", "goToWeb");
		mapAccountAd.put("url", accountAdUrl);
		mapAccountAd.put("title", "广告推广");
		MyOnClickListener accountAdlistener = new MyOnClickListener(
				mapAccountAd, myApp, context);
		myAccountAd.setOnClickListener(accountAdlistener);
		
		myLikeOfPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLikeOfPostClicked();
			}
		});
		
		myLikeOfPlant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myLikeOfPlantClicked();
			}
		});

		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
				// Recording the new state here keeps onResume from redrawing the page a second
				// time for the same logout.
				userIsLogin = myApp.userIsLogin();
			}
		});

		refreshBadge();
		// Started here rather than beside the other two loops in onCreate, so this page's badges
		// begin updating once all its views and listeners exist.
		if(updateAccountRun == null) {
			updateAccountRun = new updateBadgeAccountThread();
			new Thread(updateAccountRun).start();
		}
	}

	/**
	 * Switches between the logged-out view (login button only) and the logged-in view (logout
	 * button, head block and avatar loaded through the shared image loader with the application's
	 * display options).
	 */
	public void refreshAccountPage() {
		if (myApp.userIsLogin()) {
			// 如果已经登陆了
			loginBtn.setVisibility(View.GONE);
			logoutBtn.setVisibility(View.VISIBLE);
			accountInfoContanner.setVisibility(View.VISIBLE);
			ImageView headView = (ImageView) accountHead
					.findViewById(R.id.headIconImageView);
			ImageLoader imageLoader = myApp.getImageLoader();
			imageLoader.displayImage(myApp.getUserIcon(), headView,
					myApp.getOptions());
		} else {
			loginBtn.setVisibility(View.VISIBLE);
			logoutBtn.setVisibility(View.GONE);
			accountInfoContanner.setVisibility(View.GONE);
		}
	}

	/**
	 * Each block handler below runs the login check first; if the user is not logged in the check
	 * opens the login screen under LOGIN and nothing else happens here.
	 */
	public void msgBlockClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent toMessageBoxIntent = new Intent(
					MainAccountActivity.this,
					PageMessageBoxActivity.class);
			startActivity(toMessageBoxIntent);
		}
	}

	public void cmtBlockClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent toCommentIntent = new Intent(
					MainAccountActivity.this,
					PageCommentDetailActivity.class);
			startActivity(toCommentIntent);
		}
	}

	public void iFanBlockClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent intent = new Intent(
					MainAccountActivity.this,
					PageUserHeFanListActivity.class);
			// The fan lists are keyed by user id, so the current user's id is passed in to show
			// their own lists.
			intent.putExtra("thatUserId", myApp.getUserID());
			startActivity(intent);
		}
	}

	public void myFanBlockClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent intent = new Intent(
					MainAccountActivity.this,
					PageUserFansListActivity.class);
			intent.putExtra("thatUserId", myApp.getUserID());
			startActivity(intent);
		}
	}

	/**
	 * The notice page is the only destination on this page reached without a login check.
	 */
	public void noticeBlockClicked() {
		Intent intent = new Intent(MainAccountActivity.this,
				PageNoticeActivity.class);
		startActivity(intent);
	}

	public void findNearBlockClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			// A latitude and longitude of exactly zero both are read as "no fix yet", and the user
			// is told to enable location instead of being sent to an empty nearby list.
			if(myApp.getLatitude() == 0 && myApp.getLontitude() == 0){
				Message message =new Message();
				message.what = 99;
				message.obj = "定位失败，请确认开启了定位功能，或退出app重新打开试试";
				handler.sendMessage(message);
			}else{
				// Zero means the user has not turned on showing their own location, which this
				// page requires before listing nearby users.
				if(myApp.getUserShowLocation() == 0){
					Message message =new Message();
					message.what = 99;
					message.obj = "请先到《设置》页面，打开“显示我的位置”选项";
					handler.sendMessage(message);
				}else{
					Intent intent = new Intent(MainAccountActivity.this,
							PageUserNearbyActivity.class);
					startActivity(intent);
					}
				}
			}
		}
	
	public void myLikeOfPostClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent intent = new Intent(MainAccountActivity.this,
					PagePostILikeActivity.class);
			startActivity(intent);
		}
	}
	
	public void myLikeOfPlantClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent intent = new Intent(MainAccountActivity.this,
					PagePlantILikeActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Converts the stored social login type id to the platform name that the application's logout
	 * expects, then redraws the page in its logged-out form.
	 */
	public void logout() {
		String loginType = myApp.switchLoginPlatformFromIDToName(myApp
				.getUserSocialType());
		myApp.logout(loginType, context);
		refreshAccountPage();
	}

	public void settingBtnClicked() {
		if (myApp.checkLoginIfNotGotoLogin(
				(MainAccountActivity) context, myApp, "", "您需要先登陆", LOGIN)) {
			Intent intent = new Intent(MainAccountActivity.this,
					PageUserSettingActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * The account-badge thread is stopped whether or not the user is logged in, as it is started
	 * in onCreate, and it is started again in onResume and onRestart.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing isLive ends each loop after its current sleep; nulling the field lets onRestart
		// or onResume start a new one.
		if(updateRun != null){
			updateRun.isLive = false;
			updateRun = null;
		}
		if(fetchRun != null){
			fetchRun.isLive = false;
			fetchRun = null;
		}
		if(updateAccountRun != null){
			updateAccountRun.isLive = false;
			updateAccountRun = null;
		}
		JPushInterface.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart is followed by onResume, and the null checks there find these loops already
		// running, so only one of each is created.
		if(updateRun == null) {
			updateRun = new updateBadgeViewThread();
			new Thread(updateRun).start();
		}
		if(fetchRun == null){
			fetchRun = new fetchBadgeThread();
			new Thread(fetchRun).start();
		}
		if(updateAccountRun == null) {
			updateAccountRun = new updateBadgeAccountThread();
			new Thread(updateAccountRun).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is redrawn only when login state changed while it was hidden, for example after
		// logging in from another screen.
		if (userIsLogin != myApp.userIsLogin()) {
			userIsLogin = myApp.userIsLogin();
			refreshAccountPage();
		}
		if(updateRun == null) {
			updateRun = new updateBadgeViewThread();
			new Thread(updateRun).start();
		}
		if(fetchRun == null){
			fetchRun = new fetchBadgeThread();
			new Thread(fetchRun).start();
		}
		if(updateAccountRun == null) {
			updateAccountRun = new updateBadgeAccountThread();
			new Thread(updateAccountRun).start();
		}
		// Fan counts and account type are fetched on every resume so they reflect changes made on
		// other screens.
		getUserInfo();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The same stop as in onPause; after onPause the fields are already null, so this is a
		// no-op unless onPause was skipped.
		if(updateRun != null){
			updateRun.isLive = false;
			updateRun = null;
		}
		if(fetchRun != null){
			fetchRun.isLive = false;
			fetchRun = null;
		}
		if(updateAccountRun != null){
			updateAccountRun.isLive = false;
			updateAccountRun = null;
		}
	}

	/**
	 * Each of the four block badges is hidden when its count is zero and otherwise shows the
	 * number; null checks allow this to run before the views are looked up.
	 */
	public void refreshBadge() {
		int badgeCount = myApp.getNewMessageCount() + myApp.getNewCommentCount()
				+ myApp.getNewFanCount() + myApp.getNewNoticeCount();

		if (badgeMessage != null) {
			if (myApp.getNewMessageCount() == 0) {
				badgeMessage.setVisibility(View.GONE);
			} else {
				badgeMessage.setVisibility(View.VISIBLE);
				badgeMessage.setText(myApp.getNewMessageCount() + "");
			}
		}
		if (badgeComment != null) {
			if (myApp.getNewCommentCount() == 0) {
				badgeComment.setVisibility(View.GONE);
			} else {
				badgeComment.setVisibility(View.VISIBLE);
				badgeComment.setText(myApp.getNewCommentCount() + "");
			}
		}
		if (badgeMyFan != null) {
			if (myApp.getNewFanCount() == 0) {
				badgeMyFan.setVisibility(View.GONE);
			} else {
				badgeMyFan.setVisibility(View.VISIBLE);
				badgeMyFan.setText(myApp.getNewFanCount() + "");
			}
		}
		if (badgeNotice != null) {
			if (myApp.getNewNoticeCount() == 0) {
				badgeNotice.setVisibility(View.GONE);
			} else {
				badgeNotice.setVisibility(View.VISIBLE);
				badgeNotice.setText(myApp.getNewNoticeCount() + "");
			}
		}
	}

	/**
	 * Posts a badge query with neutral values (post and genus "0", empty group string) and stores
	 * every unread count the reply includes; counts missing or null in the reply keep their
	 * previous values.
	 */
	public void getBadgeInfo() {
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(R.string.api_function_all_get_badge_info);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("postId", "0");
		myHashMap.put("groupGenusStr", "");
		myHashMap.put("genusId", "0");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					// Counts are written to the application object, not to views; the two redraw
					// loops pick them up on their next run.
					if (!dataJson.isNull("commentUnread")) {
						myApp.setNewCommentCount(dataJson.getInt("commentUnread"));
					}
					if (!dataJson.isNull("messageUnread")) {
						myApp.setNewMessageCount(dataJson.getInt("messageUnread"));
					}
					if (!dataJson.isNull("newFanUnread")) {
						myApp.setNewFanCount(dataJson.getInt("newFanUnread"));
					}
					if (!dataJson.isNull("noticeUnread")) {
						myApp.setNewNoticeCount(dataJson.getInt("noticeUnread"));
					}
					
					if(!dataJson.isNull("appVersion")){
						// Versions are compared by removing the dots and reading the rest as one
						// integer; "2.1.0" becomes 210 and "2.0.5" becomes 205, so a server value
						// of 2.1.0 against an installed 2.0.5 sets the new-version flag.
						int currentVersion = Integer.parseInt(myApp.getAppVersion().replace(".", ""));
						int newestVersion = Integer.parseInt(dataJson.getString("appVersion").replace(".", ""));
						if(newestVersion > currentVersion){
							myApp.setNewVersion(1);
						}
					}
					
					// The wiki flag is set only when wiki items are already loaded locally; it is
					// 1 when the server's newest id is above the stored one and 0 otherwise.
					if((myApp.wikiItemCount > 0)&&(!dataJson.isNull("wikiNewestId"))){
						int wikiNewestId = dataJson.getInt("wikiNewestId");
						if(myApp.wikiNewestId < wikiNewestId){
						 myApp.setNewWikiData(1);
						}else{
						 myApp.setNewWikiData(0);
						}
					}
				} catch (JSONException e) {
				}
			}
		});
	}

	/**
	 * Fetches the current user's record and fills in the two fan counts and the account-type
	 * label; fields absent from the reply leave the existing text in place.
	 */
	public void getUserInfo() {
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources()
						.getString(R.string.api_function_user_info);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("accountID", myApp.getUserID() + "");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("account")) {
						JSONObject userJson = dataJson.getJSONObject("account");
						if (!userJson.isNull("heFanCount")) {
							iFanCount.setText(userJson.getInt("heFanCount") + "");
						}
						if (!userJson.isNull("fanHeCount")) {
							myFanCount.setText(userJson.getInt("fanHeCount") + "");
						}
						if (!userJson.isNull("accountType")) {
							int accountType = userJson.getInt("accountType");
							// Type 0 shows the player label; any other type shows the business
							// label with the end time text the server sends.
							if(accountType == 0){
								myAccountTypeText.setText("玩家");
							}else{
								String bizEndTimeStamp = userJson.getString("accountBizEndTime");
								myAccountTypeText.setText("商家（" + bizEndTimeStamp + "过期）");
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		});

	}

	/**
	 * Attaches a click listener that shows the mask layer and then starts a login on the given
	 * platform type through the application object.
	 */
	public void setLoginListener(View btn, final String type) {
		View.OnClickListener loginListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 开始执行登陆
				maskLayout.setVisibility(View.VISIBLE);
				myApp.login(type, context);
			}
		};
	
		btn.setOnClickListener(loginListener);
}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled or failed result is dropped before the request code is looked at, so each
		// branch below can assume a successful return.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case LOGIN:
			// A successful return only counts as a login when the returned extras contain
			// backFromLogin; the page is then redrawn and the user is asked to repeat the action
			// that required login.
			if ((data != null) && data.getExtras().containsKey("backFromLogin")) {
				refreshAccountPage();
				Toast.makeText(context, "登陆成功，请继续之前的操作",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case CHOOSE_PICTURE:
		case CHOOSE_PICTURE_44:
			getContentResolver();
			// 照片的原始资源地址
			Uri originalUri = null;
			if (requestCode == CHOOSE_PICTURE) {
				originalUri = data.getData();
			} else if (requestCode == CHOOSE_PICTURE_44) {
				originalUri = data.getData();
				// Only the read and write grant bits from the returned intent are kept, since
				// those are the ones takePersistableUriPermission accepts; the grant keeps the
				// picked document readable later.
				final int takeFlags = data.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(originalUri,
						takeFlags);
			}
			// The picked image is shrunk to a 300-pixel-wide thumbnail saved as newIcon.jpg at the
			// root of external storage, and that file is then uploaded as the new icon.
			String selectedImagePath = MyApp.getPath(context, originalUri);
			String toSavePath = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			getImageThumbnailAndSave(selectedImagePath, 300, toSavePath, "newIcon.jpg");
			String newIconUrl = toSavePath + "/newIcon.jpg";
			sendAddIconRequest(newIconUrl);
			break;
		}
	}

	/**
	 * Replaces the shared handler with one that shows the progress dialog on message 0 and hides
	 * it on 1. After this call the polling loops post to the new handler, so their message 1 hides
	 * the dialog and messages 2, 3 and 99 are not handled.
	 */
	@SuppressLint("HandlerLeak")
	public void runHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Restarts the main tab activity with no animation and asks it, through the tabID extra, to
	 * open on the account tab, so the page is rebuilt with fresh login data.
	 */
	public void refreshSelf() {
		MainAccountActivity.this.finish();
		Intent mainIntent = new Intent(getApplicationContext(),
				MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		mainIntent.putExtra("tabID", R.id.radio_button_main_tab_account);
		startActivity(mainIntent);
	}

	/**
	 * Sends the login parameters built from a social login to the server and, on success, stores
	 * the returned user id, password and notification settings, saves them on the phone and
	 * rebuilds the page.
	 */
	public void registWebisite(HashMap<String, String> thePara) {
		final HashMap<String, String> toSavePara = thePara;
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(R.string.api_function_user_Login);
		RequestParams para = myApp.getPostPara(thePara);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressDialog progress = new ProgressDialog(
						MainAccountActivity.this);
				progress.setMessage("出错了，请重试");
				progress.show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject userJson = new JSONObject(response).getJSONObject("data").getJSONObject("user");
					int userid = userJson.getInt("userid");
					String userpassword = userJson.getString("userpassword");
					String notifyFlag = userJson.getJSONObject("userDetails").getString("wk_notify_set");
					myApp.updateUserInfoByLoginPara(toSavePara);
					myApp.setUserID(userid);
					myApp.setUserPassword(userpassword);
					// The notification setting is one string checked by substring without regard
					// to case; "Message,Comment" turns on message and comment alerts and leaves
					// social sync off.
					myApp.setUserGetMessageAlert(notifyFlag.toLowerCase().contains("message") ? 1 : 0);
					myApp.setUserGetCommentAlert(notifyFlag.toLowerCase().contains("comment") ? 1 : 0);
					myApp.setUserAutoSyncToSocial(notifyFlag.toLowerCase().contains("social") ? 1 : 0);
					myApp.saveUserSettingToPhone();
					refreshSelf();
				} catch (JSONException e) {
					e.printStackTrace();
					ProgressDialog progress = new ProgressDialog(
							MainAccountActivity.this);
					progress.setMessage("出错了，请重试");
					progress.show();
				}
			}
		});
	}

	/**
	 * Sends one named setting to the server with 1 as "yes" and any other value as "no"; on
	 * success the local settings are saved to the phone.
	 */
	public void saveNotifySettingToServer(String type, int value) {
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(R.string.api_function_user_save_setting);
		HashMap<String, String> thePara = new HashMap<String, String>();
		thePara.put("settingString", type);
		thePara.put("settingValue", value == 1 ? "yes" : "no");
		RequestParams para = myApp.getPostPara(thePara);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressDialog progress = new ProgressDialog(
						MainAccountActivity.this);
				progress.setMessage("出错了，请重试");
				progress.show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				myApp.saveUserSettingToPhone();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves any message passed to this callback unhandled.
		return false;
	}

	//调用系统图库选择图片
	private void doOpenGallery() {
		// Up to platform level 19 the plain content picker is used; later levels use the document
		// picker under a separate request code so onActivityResult knows to take a persistable URI
		// grant.
		if (Build.VERSION.SDK_INT <= 19) {
			Intent intent = new Intent();
			intent.setType("image/jpeg");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, CHOOSE_PICTURE); // 从系统表库选择图片
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			startActivityForResult(intent, CHOOSE_PICTURE_44);
		}
	}

	/**
	 * Shrinks the picture through the application's zoom helper, scales it to exactly 300 by 300
	 * (aspect ratio not kept), saves it at the root of external storage and returns that file's
	 * full path.
	 */
	public String resolvePicGetted(String picPath, String saveName) {
		Bitmap newBitmap = myApp.zoomBitmap(picPath);
		String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Bitmap originBitmap = Bitmap.createScaledBitmap(newBitmap, 300, 300, true);
		savePhotoToSDCard(savePath, saveName, originBitmap);
		newBitmap.recycle();
		return savePath + "/" + saveName;
	}
	
	/**
	 * Decodes in two passes: the first reads only the image size, the second decodes a subsampled
	 * bitmap, which is then cut to a thumbnail no wider than thumbSize and saved. A 1200 by 900
	 * image with thumbSize 300 gives a 300 by 225 thumbnail decoded with sample size 4; a
	 * 200-pixel-wide image keeps its size and decodes with sample size 1. Returns the thumbnail
	 * width and height.
	 */
	private int[] getImageThumbnailAndSave(String imagePath, int thumbSize, String toSavePath, String toSaveName) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With this flag set decodeFile returns no bitmap but fills outWidth and outHeight, so the
		// size is known without loading the pixels.
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
		opts.inJustDecodeBounds = false;
		int imgHeight = opts.outHeight;
		int imgWidth = opts.outWidth;
		int thumbHeight = imgHeight;
		int thumbWidth = imgWidth;
		if (imgWidth > thumbSize) {
			thumbWidth = thumbSize;
			thumbHeight = (int) ((float) thumbSize / imgWidth * imgHeight);
		}
		int sampleSize = imgWidth / thumbSize;
		// Images narrower than thumbSize give a quotient of 0, which is raised to 1, meaning full
		// resolution.
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		opts.inSampleSize = sampleSize;
		bitmap = BitmapFactory.decodeFile(imagePath, opts);

		// The recycle option frees the decoded bitmap once the thumbnail has been cut from it.
		Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, thumbHeight,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		savePhotoToSDCard(toSavePath, toSaveName, thumb);
		return new int[] { thumbWidth, thumbHeight };
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 under path/photoName, creating the directory when
	 * needed. Nothing is written unless external storage is mounted, a null bitmap leaves an empty
	 * file, a failed write deletes the file, and the stream is closed in every case.
	 */
	public static void savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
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
	}
	
	public void sendAddIconRequest(String url) {
		// The spinner is shown before the upload and hidden in onFinish, which runs after either
		// success or failure.
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(
						R.string.api_function_update_user_icon);
		// Common post parameters are built with no extra map and the image file is added under the
		// key file.
		RequestParams para = myApp.getPostPara(null);
		File myFile = new File(url);
		try {
			para.put("file", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				ProgressDialog progress = new ProgressDialog(
						MainAccountActivity.this);
				progress.setMessage("出错了，请重试");
				progress.show();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				pd.hide();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("icon")) {
						String icon = dataJson.getString("icon");
						// The new icon URL is stored and saved to the phone before the avatar is
						// reloaded from it, so other screens see the same icon.
						myApp.setUserIcon(icon);
						myApp.saveUserSettingToPhone();
						ImageView headView = (ImageView) accountHead.findViewById(R.id.headIconImageView);
						ImageLoader imageLoader = myApp.getImageLoader();
						imageLoader.displayImage(myApp.getUserIcon(),headView,myApp.getOptions());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// A cancelled or failed social authorization drops the platform's stored account so the
		// next attempt starts over.
		platform.removeAccount();
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// The platform's result map is turned into JSON, combined with the sync-to-social checkbox
		// to build login parameters, and passed to registWebisite; a JSON error drops the platform
		// account as a cancel does.
		JsonUtils ju = new JsonUtils();
		String json = ju.fromHashMap(res);
		try {
			JSONObject jObject = new JSONObject(json);
			CheckBox checkbox = (CheckBox) findViewById(R.id.loginBlockSyncMyActionToSocialCheckBox);
			HashMap<String, String> loginPara = myApp.getLoginParaWithJsonBack(
					jObject, platform, checkbox.isChecked());
			registWebisite(loginPara);
		} catch (JSONException e1) {
			e1.printStackTrace();
			platform.removeAccount();
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		platform.removeAccount();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and replaced by a confirmation dialog; choosing yes asks the tab
		// parent to close, and choosing no just dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(MainAccountActivity.this).setTitle(R.string.tab_exit_app_alert_title)
					.setMessage(R.string.tab_exit_app_alert_message)
					.setPositiveButton(R.string.tab_exit_app_alert_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//用户按了返回键，则直接退出整个程序
							MainActivity parentTab = (MainActivity) getParent();
							parentTab.closeTabActivity();
						}
					}) 
					.setNegativeButton(R.string.tab_exit_app_alert_no,null).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
