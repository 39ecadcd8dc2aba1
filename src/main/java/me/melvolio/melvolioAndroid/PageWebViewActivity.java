/*
 * Hosts one web page in a WebView and exposes the activity to the page's JavaScript as "android",
 * so pages on the app's own hosts can ask for native work: alerts, navigation, social or phone
 * login, photo upload and sharing. jsCall is the single entry point. It stores the request's
 * values in fields and mostly posts a MSG_* code to the Handler, which does the view work on the
 * main thread; the network callbacks report back the same way. Results reach the page by loading
 * "javascript:" URLs, for example uploadImgFinish(...). A social login runs in this order:
 * loginAction, then onComplete, registWebisite, downloadIcon, uploadIcon, doneLoginIfShare and
 * finally loginActionSuccess, which returns RESULT_OK and closes the page.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.douban.Douban;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.RegisterPage;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.melvolio.melvolioAndroid.module.JsonUtils;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlatformActionListener so ShareSDK share and user-info results arrive in onComplete
 * and onError. The suppressed lint checks cover the enabled JavaScript, the exposed interface and
 * the anonymous Handler.
 */
@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "HandlerLeak" }) public class PageWebViewActivity extends Activity
		implements PlatformActionListener {

	MyApp myApp;
	WebView wv;
	// The first page shown. MSG_REFRESH_ME and a return from login reload this URL, not whatever
	// page is currently displayed.
	String url;
	String title;
	// Added to every POST body as extraValue. It stays "" when the intent has no such extra.
	String extraValue = "";
	private Context context;
	// Entries are "key:value" strings that loadurl appends to the POST body. It stays null when
	// the intent has none.
	ArrayList<String> postPara;

	ImageView loadingIcon;
	// Spins loadingIcon from onPageStarted until onPageFinished clears it.
	RotateAnimation animation;

	// handels
	static final int MSG_CLOSE_SELF = 0;
	// Codes for handler.what. Each one names a job that must run on the main thread after a
	// JavaScript or network callback asks for it.
	static final int MSG_CLOSE_SHOW_ALERT = 1;
	static final int MSG_SHOW_ALERT = 2;
	static final int MSG_SHOW_MSG = 3;
	static final int MSG_REFRESH_ME = 4;
	static final int MSG_UPLOAD_IMG_CALL_BACK = 5;
	static final int MSG_SHOW_LOADING = 6;
	static final int MSG_HIDE_LOADING = 7;
	static final int MSG_BIND_PHONE = 8;
	static final int MSG_GO_TO_URL = 9;
	static final int MSG_GO_TO_REGIST_USER = 10;
	static final int MSG_DOWNLOAD_ICON = 11;
	static final int MSG_UPLOAD_ICON = 12;
	static final int MSG_SIGNUP_DONE = 13;
	// Created in onCreate on the main thread, so handleMessage always runs there, whichever thread
	// sends the message.
	Handler handler;
	// One spinner shared by direct show/hide calls and by MSG_SHOW_LOADING / MSG_HIDE_LOADING.
	// Whoever hides it last wins.
	ProgressDialog progress;

	// results
	static final int LOGIN = 96;
	// Request codes read by onActivityResult. CHOOSE_PICTURE comes from the picker used up to
	// KitKat and CHOOSE_PICTURE_44 from the document picker used on newer systems. LOGIN is passed
	// to checkLoginIfNotGotoLogin.
	static final int CHOOSE_PICTURE_44 = 97;
	static final int PHOTO_WITH_CAMERA = 98;
	static final int CHOOSE_PICTURE = 99;

	// bind phone
	String toDoOnPhoneVerified;

	// socialLogin
	String loginActionType;
	// True only when the page sent ifSync "yes". doneLoginIfShare reads it to decide whether to
	// post the automatic share after a social login.
	boolean ifSync;
	// Put into the result intent by loginActionSuccess, but only when it is not empty.
	String toDoAfterLogin = "";

	// for uploading imgs
	String uploadImgType;
	// Echoed back as the last argument of every uploadImgFinish call, so the page can match each
	// result to its request. uploadImgItemId is sent to the server as itemID.
	String uploadImgFlag;
	int uploadImgItemId;
	// Prefix for the resized upload copy. resolvePicGetted appends the current time in
	// milliseconds and ".jpg", which gives each pick its own file name.
	public String tempImageToUploadNameEx = "melvolioImageToUpload";
	public String tempImageOriginalName = "melvolioImageTemp";

	// share 4 final login
	private String tempIconPath = Environment.getExternalStorageDirectory().toString();
	// A downloaded social avatar is written to this file under tempIconPath, and uploadIcon then
	// sends the same file to the server.
	private String tempIconName = "tempIconToUpload.jpg";

	// from jscall
	String webcellActionUrl;
	// Set by the gotoUrl task. "no" loads the target in this WebView; any other value opens a new
	// page.
	String inNewPage;
	String thePostPara;
	// Built in onComplete on the ShareSDK callback thread and read later on the main thread when
	// MSG_GO_TO_REGIST_USER is handled.
	private HashMap<String, String> loginPara;
	// Set to -99 when the page gives no shareId. onComplete sends it to the share log.
	int shareId;
	// the page shown (set on the UI thread); jsCall answers only pages on our hosts
	volatile String shownUrl;

	// init() must run before the first loadurl because it assigns wv. The handler is built before
	// the page starts loading, so any jsCall that page makes finds it ready.
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_web_view);

		myApp = (MyApp) getApplication();
		context = this;
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage("");

		init();

		// A saved state takes precedence over the intent, so a recreated activity reloads the same
		// first page with the same POST values.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			title = savedInstanceState.getString("title");
			extraValue = savedInstanceState.getString("extraValue");
			postPara = savedInstanceState.getStringArrayList("postPara");
		} else {
			Intent intent = this.getIntent();
			url = intent.getStringExtra("url");
			title = intent.getStringExtra("title");
			// The hasExtra checks keep the defaults: extraValue stays "" and postPara stays null.
			if (intent.hasExtra("extraValue")) {
				extraValue = intent.getStringExtra("extraValue");
			}
			if (intent.hasExtra("postPara")) {
				postPara = intent.getStringArrayListExtra("postPara");
			}
		}
		// show loading logo
		loadingIcon = (ImageView) findViewById(R.id.webViewLoadingIcon);
		// Turns the icon once about its own centre every 1.5 s, repeating until onPageFinished
		// clears the animation.
		animation = new RotateAnimation(
				0,
				360,
				Animation.RELATIVE_TO_SELF,
				0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1500);// 设置动画持续时间
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		animation.setRepeatCount(Animation.INFINITE);
		TextView webViewTitle = (TextView) findViewById(R.id.webViewTitle);
		webViewTitle.setText(title);

		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				finish();
			}
		});

		// Every job that touches views after a background callback is routed through here. msg.obj
		// carries the text or phone number the case needs.
		handler = new Handler() {
			@Override public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_CLOSE_SELF:
					finish();
					break;
				case MSG_SHOW_ALERT:
					// The alert only informs the user: its button closes the dialog and nothing
					// else.
					new AlertDialog.Builder(context).setTitle("提醒")
							.setMessage(msg.obj.toString())
							.setPositiveButton(R.string.alert_confirm_yes,
									new DialogInterface.OnClickListener() {
										@Override public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					break;
				case MSG_CLOSE_SHOW_ALERT:
					// Unlike MSG_SHOW_ALERT, pressing the button here also closes the activity.
					new AlertDialog.Builder(context).setTitle("提醒")
							.setMessage(msg.obj.toString())
							.setPositiveButton(R.string.alert_confirm_yes,
									new DialogInterface.OnClickListener() {
										@Override public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
					break;
				case MSG_SHOW_MSG:
					Toast.makeText(PageWebViewActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				// Reloads the first url with a fresh POST body, so the page sees the updated state
				// after, for example, a phone binding.
				case MSG_REFRESH_ME:
					loadurl(wv, url);
					break;
				// obj is a complete "javascript:..." URL, so loading it runs that function inside
				// the current page.
				case MSG_UPLOAD_IMG_CALL_BACK:
					String jsString = msg.obj.toString();
					wv.loadUrl(jsString);
					break;
				case MSG_SHOW_LOADING:
					progress.show();
					break;
				case MSG_HIDE_LOADING:
					progress.hide();
					break;
				case MSG_BIND_PHONE:
					String phoneNumber = msg.obj.toString();
					bindPhone(phoneNumber);
					break;
				case MSG_GO_TO_URL:
					jsCallBackGotoUrl();
					break;
				// Reads the loginPara field at the moment the message is handled, not when it was
				// sent.
				case MSG_GO_TO_REGIST_USER:
					registWebisite(loginPara);
					break;
				case MSG_DOWNLOAD_ICON:
					downloadIcon();
					break;
				case MSG_UPLOAD_ICON:
					uploadIcon();
					break;
				case MSG_SIGNUP_DONE:
					doneLoginIfShare();
					break;
				}
			}
		};
		// Seeds shownUrl so host checks in jsCall have a value before the first onPageStarted
		// replaces it.
		shownUrl = url;
		loadurl(wv, url);
	}

	// Saves only the four values onCreate needs to rebuild the first request.
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("title", title);
		outState.putString("extraValue", extraValue);
		outState.putStringArrayList("postPara", postPara);
	}

	// JPush is told about each resume and pause of this page.
	@Override protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	// Dismisses the spinner before the window goes away, so no dialog is left attached to a
	// destroyed activity.
	@Override protected void onDestroy() {
		progress.dismiss();
		super.onDestroy();
	}

	// Sets up the WebView: JavaScript on, page-load callbacks that drive the loading icon and
	// shownUrl, downloads handed to another app, and the "android" bridge.
	public void init() {
		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
			// Returns the default answer, so links open inside this WebView and are not handed to
			// a browser.
			@Override public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingIcon.clearAnimation();
				loadingIcon.setVisibility(View.INVISIBLE);
			}

			// Runs for every navigation, redirects included. Updating shownUrl here means jsCall
			// always checks the host of the page now loading.
			@Override public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				shownUrl = url;
				loadingIcon.setVisibility(View.VISIBLE);
				loadingIcon.startAnimation(animation);
			}
		});
		// Any download link is handed to the system as an ACTION_VIEW intent, so another app
		// fetches the file.
		wv.setDownloadListener(new DownloadListener() {
			@Override public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		// The whole activity is exposed as window.android. From Android 4.2 (API 17) on,
		// JavaScript can call only methods marked @JavascriptInterface, which here means jsCall.
		wv.addJavascriptInterface(this, "android");
	}

	// Returns true when the URL's host, after lowercasing, is the app's own domain or any
	// subdomain of it, the fixed IP, or the host of the api_app_web_url resource. The subdomain
	// test needs the leading dot: "a." followed by the domain matches, but a host that merely ends
	// with the domain's letters without the dot does not. A URL with no host returns false.
	private boolean isMelvolioHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("melvolio.me") || host.endsWith(".melvolio.me")
				|| host.equals("42.121.146.134")
				|| host.equals(Uri.parse(getString(R.string.api_app_web_url)).getHost());
	}

	// Pages on the app's own hosts are POSTed device and user parameters; any other URL is a plain
	// GET. Values are joined as raw key=value pairs, so a missing map entry is sent as the text
	// "null", for example "deviceID=null".
	public void loadurl(WebView view, String url) {
		if (isMelvolioHost(url)) {
			HashMap<String, String> thePara = myApp.getPostParaMap(null);
			String postData = "deviceType=" + thePara.get("deviceType")
					+ "&deviceID=" + thePara.get("deviceID") + "&deviceToken="
					+ thePara.get("deviceToken") + "&appVersion="
					+ thePara.get("appVersion") + "&userID="
					+ thePara.get("userID") + "&userUID="
					+ thePara.get("userUID") + "&apikey="
					+ thePara.get("apikey") + "&screenWidth="
					+ thePara.get("screenWidth") + "&screenHeight="
					+ thePara.get("screenHeight") + "&extraValue="
					+ extraValue;
			// Each postPara entry must split on ":" into exactly two parts. For example "tab:new"
			// adds "&tab=new", while "tab" or "a:b:c" is dropped, and an empty entry is skipped.
			if (postPara != null && postPara.size() > 0) {
				for (int i = 0; i < postPara.size(); i++) {
					String tempPost = postPara.get(i);
					if (!tempPost.equals("")) {
						String[] separated = tempPost.split(":");
						if (separated.length == 2) {
							postData += ("&" + separated[0] + "="
									+ separated[1]);
						}
					}
				}
			}
			view.postUrl(url, EncodingUtils.getBytes(postData, "BASE64")); // postData
																			// 如果有中文，记得用URLEncoder编码。直接放到参数里面会有乱码
		} else {
			view.loadUrl(url);
		}
	}

	// Runs on the main thread through MSG_GO_TO_URL and reads the three fields the gotoUrl task
	// stored. For a new page, thePostPara "id:5;tab:new;bad" becomes {id=5, tab=new}: pairs are
	// split on ";" and kept only when they split on ":" into exactly two parts. An empty string
	// gives an empty map.
	public void jsCallBackGotoUrl() {
		if (inNewPage.equals("no")) {
			loadurl(wv, webcellActionUrl);
		} else {
			HashMap<String, String> myHashMap = new HashMap<String, String>();
			if (!thePostPara.equals("")) {
				String[] paraSplit = thePostPara.split(";");
				for (String s : paraSplit) {
					String[] subParaSplit = s.split(":");
					if (subParaSplit.length == 2) {
						myHashMap.put(subParaSplit[0], subParaSplit[1]);
					}
				}
			}
			myApp.goToWebWithPostPara(webcellActionUrl, "", myHashMap);
		}
	}

	// The page passes one JSON string whose "task" names the action. Calls are ignored unless the
	// page currently shown is on an own host. A missing required key throws JSONException, which
	// is only logged, so that task silently does nothing. Tasks that touch views are posted to
	// handler; navigation, login, phone verification and picker tasks are started directly.
	@JavascriptInterface public void jsCall(String data) {
		if (!isMelvolioHost(shownUrl)) {
			return;
		}
		try {
			JSONObject jObject = new JSONObject(data);
			String jsToDo = jObject.getString("task");
			if (jsToDo.equals("alert")) {
				String msg = jObject.getString("msg");
				Message message = new Message();
				message.what = MSG_SHOW_ALERT;
				message.obj = msg;
				handler.sendMessage(message);
			} else if (jsToDo.equals("gotoUrl")) {
				// All three values are stored before the message is sent. A second gotoUrl that
				// arrives before the first is handled overwrites them, so both navigations use the
				// second target.
				webcellActionUrl = jObject.getString("url");
				inNewPage = jObject.getString("inNewPage");
				thePostPara = jObject.getString("postPara");
				Message message = new Message();
				message.what = MSG_GO_TO_URL;
				handler.sendMessage(message);
			} else if (jsToDo.equals("gotoUser")) {
				int userId = jObject.getInt("id");
				myApp.goToUser(userId);
			} else if (jsToDo.equals("gotoArticle")) {
				int articleId = jObject.getInt("id");
				myApp.goToArticlePage(articleId, 0);
			} else if (jsToDo.equals("gotoWiki")) {
				int wikiId = jObject.getInt("id");
				Intent intent = new Intent(this, PagePlantDetailActivity.class);
				intent.putExtra("plantId", wikiId);
				startActivity(intent);
			} else if (jsToDo.equals("showLoading")) {
				Message message = new Message();
				message.what = MSG_SHOW_LOADING;
				handler.sendMessage(message);
			} else if (jsToDo.equals("hideLoading")) {
				Message message = new Message();
				message.what = MSG_HIDE_LOADING;
				handler.sendMessage(message);
			} else if (jsToDo.equals("login")) {
				// Uses the LOGIN request code so that onActivityResult reloads the page when the
				// login screen returns backFromLogin.
				myApp.checkLoginIfNotGotoLogin((PageWebViewActivity) context,
						myApp, "", "", LOGIN);
			} else if (jsToDo.equals("loginAction")) {
				loginActionType = jObject.getString("type");
				toDoAfterLogin = jObject.getString("toDoAfterLogin");
				// Only the exact string "yes" turns on the automatic share after login.
				ifSync = jObject.getString("ifSync").equals("yes");
				loginAction();
			} else if (jsToDo.equals("verifyPhoneNumber")) {
				// isNull is true both for an absent key and for JSON null. In either case
				// "nothing" is stored, which verifySuccess treats like any value other than
				// "login": the verified number goes back to the page.
				if (!jObject.isNull("toDoOnPhoneVerified")) {
					toDoOnPhoneVerified = jObject
							.getString("toDoOnPhoneVerified");
				} else {
					toDoOnPhoneVerified = "nothing";
				}
				verifyPhoneNumber();
			} else if (jsToDo.equals("registSuccess")) {
				final String phoneNumner = jObject.getString("phoneNumber");
				// jsCall runs on the web view's thread: the dialog and the request start on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						checkPhoneOwnerBeforeLoginByPhoneNumner(phoneNumner);
					}
				});
			} else if (jsToDo.equals("uploadImg")) {
				uploadImgType = jObject.getString("type");
				uploadImgFlag = jObject.getString("flag");
				uploadImgItemId = jObject.getInt("itemId");
				uploadImg();
			} else if (jsToDo.equals("close")) {
				String msg = jObject.getString("msg");
				// An empty msg closes the page at once; any other text is shown first, and the
				// page closes when the user confirms.
				if (msg.equals("")) {
					finish();
				} else {
					Message message = new Message();
					message.what = MSG_CLOSE_SHOW_ALERT;
					message.obj = msg;
					handler.sendMessage(message);
				}
			} else if (jsToDo.equals("reloadWebView")) {
				reloadWebView();
			} else if (jsToDo.equals("share")) {
				String shareTitle = jObject.getString("shareTitle");
				String shareUrl = jObject.getString("shareUrl");
				String ifWithAppIntroImg = jObject
						.getString("ifWithAppIntroImg");
				shareId = -99;
				if (!jObject.isNull("shareId")) {
					shareId = jObject.getInt("shareId");
				}
				shareFromWebView(shareTitle, shareUrl, ifWithAppIntroImg);
			} else {
				Message message = new Message();
				message.what = MSG_SHOW_ALERT;
				message.obj = "你的app不支持此功能，请升级到最新版";
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Opens the SMS verification screen. Only RESULT_COMPLETE is acted on; then data is a map
	// holding "country" and "phone", joined as "+" country " " phone, so country "86" and phone
	// "12345" give "+86 12345". Other results are ignored.
	public void verifyPhoneNumber() {
		RegisterPage registerPage = new RegisterPage();
		registerPage.setRegisterCallback(new EventHandler() {
			@Override public void afterEvent(int event, int result, Object data) {
				// 解析注册结果
				if (result == SMSSDK.RESULT_COMPLETE) {
					HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
					String country = (String) phoneMap.get("country");
					String phone = (String) phoneMap.get("phone");
					verifySuccess("+" + country + " " + phone);
				}
			}
		});
		registerPage.show(context);
	}

	public void verifySuccess(String phoneNumber) {
		if (toDoOnPhoneVerified.equals("login")) {
			checkPhoneOwnerBeforeLoginByPhoneNumner(phoneNumber);
		} else {
			sendPhoneNumberToWebView(phoneNumber);
		}
	}

	public void sendPhoneNumberToWebView(String phoneNumber) {
		// The number is placed inside a single-quoted JavaScript string and passed to the page's
		// getPhoneNumberVerified.
		wv.loadUrl("javascript:getPhoneNumberVerified('" + phoneNumber + "');");
	}

	public void newUserOfPhoneNumberToWebViewInit(String phoneNumber) {
		wv.loadUrl("javascript:showNewUserFillFormForPhoneNumber('"
				+ phoneNumber + "');");
	}

	// Shows the spinner, then POSTs the number to getUserInfobyPhoneNumber; onFinish hides the
	// spinner whatever the result. For a known user, the profile is copied into myApp and stored
	// on the phone, and doneLoginIfShare closes this page. For an unknown number the page is asked
	// to show its sign-up form. A status other than "done", or a reply that cannot be parsed,
	// produces a toast.
	public void checkPhoneOwnerBeforeLoginByPhoneNumner(final String phoneNumber) {
		progress.show();

		String methodName = "getUserInfobyPhoneNumber";
		String apiUrl = getResources().getString(R.string.api_url) + methodName;
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("phoneNumber", phoneNumber);

		final RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_SHOW_MSG;
				message.obj = "登录失败，请稍后重试";
				handler.sendMessage(message);
			}

			@Override public void onFinish() {
				super.onFinish();
				progress.hide();
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (dataJson.getString("status").equals("done")) {
						if (dataJson.getString("userExist").equals("yes")) {
							JSONObject userInfo = dataJson
									.getJSONObject("user");
							JSONObject userDetail = userInfo
									.getJSONObject("userDetails");
							int userid = userInfo.getInt("userid");
							String userpassword = userInfo
									.getString("userpassword");
							// wk_notify_set is lowercased, and each flag becomes 1 when the
							// matching word appears anywhere in it. For example, "Message,Social"
							// sets message 1, comment 0, social 1 and showlocation 0.
							String NotifyFlag = userDetail.getString(
									"wk_notify_set").toLowerCase();

							myApp.setUserName(userDetail.getString("wk_nickname"));
							myApp.setUserSocialType(userDetail
									.getInt("wk_type"));
							myApp.setUserIcon(userDetail.getString("wk_icon"));
							myApp.setUserUID(userDetail.getString("wk_uid"));
							myApp.setUserID(userid);
							myApp.setUserPassword(userpassword);
							myApp.setUserGetMessageAlert(NotifyFlag
									.contains("message")
									&& true ? 1 : 0);
							myApp.setUserGetCommentAlert(NotifyFlag
									.contains("comment")
									&& true ? 1 : 0);
							myApp.setUserAutoSyncToSocial(NotifyFlag
									.contains("social")
									&& true ? 1 : 0);
							myApp.setUserShowLocation(NotifyFlag.contains("showlocation") ? 1 : 0);
							myApp.saveUserSettingToPhone();
							doneLoginIfShare();
						} else {
							newUserOfPhoneNumberToWebViewInit(phoneNumber);
						}
					} else {
						Message message = new Message();
						message.what = MSG_SHOW_MSG;
						message.obj = dataJson.getString("error");
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_SHOW_MSG;
					message.obj = "登录失败，请稍后重试";
					handler.sendMessage(message);
				}
			}
		});
	}

	// Asks the server whether the number is already in use. "no" continues to bindPhone through
	// MSG_BIND_PHONE; an already used number shows an alert that closes the page.
	public void checkIfPhoneNumberUserd(final String phoneNumber) {
		progress.show();

		String methodName = getResources().getString(
				R.string.api_function_check_if_phone_number_used);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("phoneNumber", phoneNumber);

		final RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_SHOW_MSG;
				message.obj = "出错了，请稍后重试";
				handler.sendMessage(message);
			}

			@Override public void onFinish() {
				super.onFinish();
				progress.hide();
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (dataJson.getString("status").equals("done")) {
						if (dataJson.getString("used").equals("no")) {
							Message message = new Message();
							message.what = MSG_BIND_PHONE;
							message.obj = phoneNumber;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = MSG_CLOSE_SHOW_ALERT;
							message.obj = "本手机号已被绑定过，请换一个手机号";
							handler.sendMessage(message);
						}
					} else {
						Message message = new Message();
						message.what = MSG_SHOW_MSG;
						message.obj = dataJson.getString("error");
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_SHOW_MSG;
					message.obj = "出错了，请稍后重试";
					handler.sendMessage(message);
				}
			}
		});
	}

	// Saves the number on the server. When the server answers "done", the first url is reloaded so
	// the page shows the new binding.
	public void bindPhone(final String phoneNumber) {
		progress.show();

		String methodName = getResources().getString(
				R.string.api_function_save_user_phone_number);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("phoneNumber", phoneNumber);

		final RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_SHOW_MSG;
				message.obj = "出错了，请稍后重试";
				handler.sendMessage(message);
			}

			@Override public void onFinish() {
				super.onFinish();
				progress.hide();
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (dataJson.getString("status").equals("done")) {
						Message message = new Message();
						message.what = MSG_REFRESH_ME;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = MSG_SHOW_MSG;
						message.obj = dataJson.getString("error");
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_SHOW_MSG;
					message.obj = "出错了，请稍后重试";
					handler.sendMessage(message);
				}
			}
		});
	}

	// start upload img Upload img
	public void uploadImg() {
		doOpenGallery();
	}

	// Only image/jpeg can be picked. The request code records which picker was used, so that
	// onActivityResult knows when it must keep a persistable permission on the returned Uri.
	private void doOpenGallery() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			intent.setType("image/jpeg");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, CHOOSE_PICTURE);
		} else {
			Intent intent;
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			startActivityForResult(intent, CHOOSE_PICTURE_44);
		}
	}

	// Results other than RESULT_OK are ignored, so a cancelled pick sends no uploadImgFinish to
	// the page. For a picture, uploadImgType chooses the path. "normal" saves a copy at most 640
	// wide under a unique name and uploads it with the item id. "icon" writes a copy at most 300
	// wide to newIcon.jpg and uploads it as the user icon. Any other type does nothing.
	@Override protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_PICTURE_44:
			case CHOOSE_PICTURE:
				if (uploadImgType.equals("normal")) {
					Uri originalUri = null;
					String selectedImagePath = null;
					if (requestCode == CHOOSE_PICTURE) {
						originalUri = data.getData();
					} else if (requestCode == CHOOSE_PICTURE_44) {
						originalUri = data.getData();
						// takePersistableUriPermission accepts only flags that were actually
						// granted, so the result intent's flags are masked down to the read and
						// write bits.
						final int takeFlags = data.getFlags()
								& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// Check for the freshest data.
						getContentResolver().takePersistableUriPermission(
								originalUri, takeFlags);
					}
					// MyApp.getPath turns the picked Uri into a file path, because ExifInterface
					// and BitmapFactory below read from files.
					selectedImagePath = MyApp.getPath(context, originalUri);

					String imageLocalUrl = resolvePicGetted(selectedImagePath);
					// "" is resolvePicGetted's failure value. It becomes an error callback that
					// still carries uploadImgFlag.
					if (imageLocalUrl.equals("")) {
						Message message = new Message();
						message.what = MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('error','添加图片出错了，请缩小一下图片或者换一张试试',0,'','','"
								+ uploadImgFlag + "')";
						handler.sendMessage(message);
					} else {
						sendAddImgFromWebViewRequest(imageLocalUrl, "" + uploadImgItemId);
					}
				} else if (uploadImgType.equals("icon")) {
					Uri originalUri = null;
					String selectedImagePath = null;
					if (requestCode == CHOOSE_PICTURE) {
						originalUri = data.getData();
					} else if (requestCode == CHOOSE_PICTURE_44) {
						originalUri = data.getData();
						final int takeFlags = data.getFlags()
								& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						// Check for the freshest data.
						getContentResolver().takePersistableUriPermission(
								originalUri, takeFlags);
					}
					selectedImagePath = MyApp.getPath(context, originalUri);

					String toSavePath = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					boolean ifsuccessfull = getImageThumbnailAndSave(
							selectedImagePath, 300, toSavePath, "newIcon.jpg");
					if (ifsuccessfull) {
						String newIconUrl = toSavePath + "/newIcon.jpg";
						sendAddIconRequest(newIconUrl);
					} else {
						Message message = new Message();
						message.what = MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('error','添加图片出错了，请缩小一下图片或者换一张试试',0,'','','"
								+ uploadImgFlag + "')";
						handler.sendMessage(message);
					}
				}
				break;
			// Reloads the first url only when the login screen's result contains a backFromLogin
			// extra.
			case LOGIN:
				if (data != null) {
					if (data.getExtras().containsKey("backFromLogin")) {
						loadurl(wv, url);
					}
				}
				break;
			}
		}
	}

	// Returns the full path of the resized copy saved in external storage, or "" when the resize
	// or save failed.
	public String resolvePicGetted(String picPath) {
		String savePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String imageToUploadName = tempImageToUploadNameEx + new Date().getTime() + ".jpg";
		boolean ifsuccessfull = getImageThumbnailAndSave(picPath, 640,
				savePath, imageToUploadName);
		if (ifsuccessfull) {
			return savePath + "/" + imageToUploadName;
		} else {
			return "";
		}
	}

	// Reads the EXIF orientation (1, meaning normal, when the tag is missing) and turns it into 0,
	// 90, 180 or 270 degrees. Photos stored sideways use a width limit of 1000 instead of toWidth.
	// Example with toWidth 640 and a normal 4000x3000 photo: the target is 640x480
	// (640/4000*3000), inSampleSize is 4000/640 = 6 (which the decoder takes down to a power of
	// two), and extractThumbnail crops and scales the decoded image to 640x480. A 500-wide photo
	// keeps its size, and its sample size 0 is raised to 1. The result is true only when the file
	// is written.
	private boolean getImageThumbnailAndSave(String imagePath, int toWidth,
			String toSavePath, String toSaveName) {
		// 获取这个图片的宽和高
		boolean ifSuccessfull = true;
		Bitmap bitmap = null;
		try {
			File f = new File(imagePath);
			ExifInterface exif = new ExifInterface(f.getPath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 1);

			int angle = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				angle = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				angle = 270;
			}
			if (orientation == ExifInterface.ORIENTATION_NORMAL) {
				angle = 0;
			}
			Matrix mat = new Matrix();
			mat.postRotate(angle);

			int width = toWidth;
			if (angle == 90 || angle == 270) {
				width = 1000;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 这个isjustdecodebounds很重要
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this decode returns no bitmap; it only fills outWidth
			// and outHeight, so the size is known before the image is loaded into memory.
			bitmap = BitmapFactory.decodeFile(imagePath, options);
			options.inJustDecodeBounds = false;
			int h = options.outHeight;
			int w = options.outWidth;
			int newWidth = w;
			int newHeight = h;
			if (w > width) {
				newWidth = width;
				newHeight = (int) ((float) width / w * h);
			}
			int be = w / width;
			if (be <= 0)
				be = 1;
			options.inSampleSize = be;// 设置缩放比例
			// 重新读入图片，注意将options.inJustDecodeBounds设为false
			bitmap = BitmapFactory.decodeFile(imagePath, options);
			// OPTIONS_RECYCLE_INPUT frees the decoded full-size bitmap once the thumbnail exists.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			// The rotation is applied after scaling, so the matrix works on the small bitmap. The
			// turned copy is what gets saved.
			if (angle != 0) {
				// 这里的bitmap是个新对象。
				Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), mat, true);

				// 释放原始图片占用的内存，防止out of memory异常发生
				bitmap.recycle();

				ifSuccessfull = savePhotoToSDCard(toSavePath, toSaveName, correctBmp);
			} else {
				ifSuccessfull = savePhotoToSDCard(toSavePath, toSaveName, bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
			ifSuccessfull = false;
		}
		return ifSuccessfull;
	}

	// Returns false when external storage is not mounted, when the bitmap is null, or when
	// compression fails. The folder is created if needed and the image is written as JPEG at
	// quality 90. After an exception the partial file is deleted, and the stream is always closed.
	public static boolean savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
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

	// Sends a multipart POST with itemID and the file. Every outcome is reported to the page as
	// uploadImgFinish(status, message, imgId, iconUrl, picUrl, flag). If the file cannot be
	// opened, the exception is only logged and the request goes out without a file part.
	public void sendAddImgFromWebViewRequest(String imageUrl,
			final String itemId) {
		progress.show();

		String methodName = getResources().getString(
				R.string.api_function_update_img_from_webview);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("itemID", itemId);

		final RequestParams para = myApp.getPostPara(myHashMap);
		File myFile = new File(imageUrl);
		try {
			para.put("file", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_UPLOAD_IMG_CALL_BACK;
				message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','"
						+ uploadImgFlag + "')";
				handler.sendMessage(message);
			}

			@Override public void onFinish() {
				super.onFinish();
				progress.hide();
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (dataJson.get("status").equals("done")) {
						String iconUrl = dataJson.getString("iconUrl");
						String picUrl = dataJson.getString("picUrl");
						String imgId = dataJson.getString("imgId");
						Message message = new Message();
						message.what = MSG_UPLOAD_IMG_CALL_BACK;
						// imgId is inserted without quotes, so the page receives it as a
						// JavaScript number. The other values are inserted as quoted strings.
						message.obj = "javascript:uploadImgFinish('success','',"
								+ imgId
								+ ",'"
								+ iconUrl
								+ "','"
								+ picUrl
								+ "','"
								+ uploadImgFlag + "')";
						handler.sendMessage(message);
					} else {
						String errorMsg = dataJson.getString("error");
						Message message = new Message();
						message.what = MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('error','"
								+ errorMsg + "',0,'','','" + uploadImgFlag
								+ "')";
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_UPLOAD_IMG_CALL_BACK;
					message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','"
							+ uploadImgFlag + "')";
					handler.sendMessage(message);
				}
			}
		});
	}

	// Uploads the resized icon. Unlike the item upload, success is judged by a non-null "icon" in
	// the reply rather than by status. The new URL is stored in myApp and passed to the page as
	// both icon and picture, with imgId -1.
	public void sendAddIconRequest(String url) {
		progress.show();

		String methodName = getResources().getString(
				R.string.api_function_update_user_icon);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;

		final RequestParams para = myApp.getPostPara(null);
		File myFile = new File(url);
		try {
			para.put("file", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_UPLOAD_IMG_CALL_BACK;
				message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','"
						+ uploadImgFlag + "')";
				handler.sendMessage(message);
			}

			@Override public void onFinish() {
				super.onFinish();
				progress.hide();
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (!dataJson.isNull("icon")) {
						String iconUrl = dataJson.getString("icon");
						myApp.setUserIcon(iconUrl);
						myApp.saveUserSettingToPhone();
						Message message = new Message();
						message.what = MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('success','',-1,'"
								+ iconUrl
								+ "','"
								+ iconUrl
								+ "','"
								+ uploadImgFlag + "')";
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = MSG_UPLOAD_IMG_CALL_BACK;
						message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','"
								+ uploadImgFlag + "')";
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_UPLOAD_IMG_CALL_BACK;
					message.obj = "javascript:uploadImgFinish('error','上传图片错误，请稍后重试',0,'','','"
							+ uploadImgFlag + "')";
					handler.sendMessage(message);
				}
			}
		});
	}

	// upload img end

	// share start
	public void shareFromWebView(String shareTitle, String shareUrl,
			String ifWithAppIntroImg) {
		// Builds the share sheet with the title used as both title and text, and shareUrl as the
		// link. setSilent(false) shows the platform chooser. The callback is this activity, so a
		// completed share is logged by onComplete with the current shareId.
		OnekeyShare oks = new OnekeyShare();

		// 通知栏标题
		oks.setNotification(R.drawable.ic_launcher,
				context.getResources().getString(R.string.app_name));
		// 分享标题
		oks.setTitle(shareTitle);
		// text是分享文本，所有平台都需要这个字段
		oks.setTitleUrl(shareUrl);
		oks.setText(shareTitle);

		// The bundled intro image is written to external storage and attached only if the save
		// succeeded; otherwise the share goes out without a picture.
		if (ifWithAppIntroImg.equals("yes")) {
			Resources rsrc = getResources();
			BitmapFactory.Options o = new BitmapFactory.Options();
			Bitmap bm = BitmapFactory.decodeResource(rsrc, R.drawable.app_intro,
					o);
			String tempSavePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String tempSaveName = "tempToShareAppIntroImage.jpg";
			boolean ifSavedPicSuc = MyApp.savePhotoToSDCard(tempSavePath,
					tempSaveName, bm);
			if (ifSavedPicSuc) {
				oks.setImagePath(tempSavePath + "/" + tempSaveName);
			}
		}

		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(shareUrl);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getResources().getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(context.getResources().getString(R.string.web_home_url));

		// 启动分享GUI
		oks.setSilent(false);
		oks.setCallback((PageWebViewActivity) context);
		oks.show(this);
	}

	// Records a completed share on the server. The call is fire-and-forget: neither its success
	// nor its failure is shown to the user.
	public void addShareLog(int shareId, int shareType) {
		String methodName = getResources().getString(
				R.string.api_function_share_log);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("shareID", shareId + "");
		myHashMap.put("shareType", shareType + "");
		final RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}

			@Override public void onFinish() {
				super.onFinish();
			}

			@Override public void onSuccess(String response) {
			}
		});
	}

	// share end

	@Override public void onCancel(Platform platform, int action) {
	}

	// ACTION_SHARE logs the share with the platform's id. ACTION_USER_INFOR converts the profile
	// map to JSON, builds the login parameters with the current ifSync value, and hands
	// registration to the main thread. If that parsing fails, the platform account is removed so
	// the next attempt authorizes again, and the user gets a toast.
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		if (action == Platform.ACTION_SHARE) {
			addShareLog(shareId, platform.getId());
		} else if (action == Platform.ACTION_USER_INFOR) {
			JsonUtils ju = new JsonUtils();
			String json = ju.fromHashMap(res);
			try {
				JSONObject jObject = new JSONObject(json);
				loginPara = myApp.getLoginParaWithJsonBack(jObject,
						platform, ifSync);
				Message message = new Message();
				message.what = MSG_GO_TO_REGIST_USER;
				handler.sendMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
				platform.removeAccount();
				Message message = new Message();
				message.what = MSG_HIDE_LOADING;
				handler.sendMessage(message);
				Message message2 = new Message();
				message2.what = MSG_SHOW_MSG;
				message2.obj = "登录失败，请稍后重试，或联系管理员";
				handler.sendMessage(message2);
			}
		}
	}

	// Only share and user-info failures show a toast; errors from any other action are ignored.
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		if (action == Platform.ACTION_SHARE) {
			Message message = new Message();
			message.what = MSG_SHOW_MSG;
			message.obj = "分享失败，请稍后重试，或联系管理员";
			handler.sendMessage(message);
		} else if (action == Platform.ACTION_USER_INFOR) {
			Message message = new Message();
			message.what = MSG_SHOW_MSG;
			message.obj = "登录失败，请稍后重试，或联系管理员";
			handler.sendMessage(message);
		}
	}

	// For each social platform, any stored authorization is removed first, so the user always
	// signs in afresh. showUser(null) then asks for the signed-in user's own profile, which comes
	// back through onComplete or onError as ACTION_USER_INFOR. "Phone" switches to SMS
	// verification in login mode. Any other type does nothing.
	public void loginAction() {
		if (loginActionType.equals("Weibo")) {
			Platform sinaWeibo = ShareSDK.getPlatform(getApplicationContext(),
					SinaWeibo.NAME);
			if (sinaWeibo.isValid()) {
				sinaWeibo.removeAccount();
			}
			sinaWeibo.SSOSetting(false);
			sinaWeibo.setPlatformActionListener((PageWebViewActivity) context);
			sinaWeibo.showUser(null);
		} else if (loginActionType.equals("QQ")) {
			Platform qq = ShareSDK.getPlatform(getApplicationContext(),
					QZone.NAME);
			if (qq.isValid()) {
				qq.removeAccount();
			}
			qq.SSOSetting(false);
			qq.setPlatformActionListener((PlatformActionListener) context);
			qq.showUser(null);
		} else if (loginActionType.equals("Douban")) {
			Platform douban = ShareSDK.getPlatform(getApplicationContext(),
					Douban.NAME);
			if (douban.isValid()) {
				douban.removeAccount();
			}
			douban.SSOSetting(false);
			douban.setPlatformActionListener((PlatformActionListener) context);
			douban.showUser(null);
		} else if (loginActionType.equals("Facebook")) {
			Platform facebook = ShareSDK.getPlatform(getApplicationContext(),
					Facebook.NAME);
			if (facebook.isValid()) {
				facebook.removeAccount();
			}
			facebook.SSOSetting(false);
			facebook.setPlatformActionListener((PlatformActionListener) context);
			facebook.showUser(null);
		} else if (loginActionType.equals("Twitter")) {
			Platform twitter = ShareSDK.getPlatform(getApplicationContext(),
					Twitter.NAME);
			if (twitter.isValid()) {
				twitter.removeAccount();
			}
			twitter.SSOSetting(false);
			twitter.setPlatformActionListener((PlatformActionListener) context);
			twitter.showUser(null);
		} else if (loginActionType.equals("Phone")) {
			toDoOnPhoneVerified = "login";
			verifyPhoneNumber();
		}
	}

	// Shows the spinner and POSTs the social login parameters. The spinner stays up through the
	// avatar download and upload, and each failure path, as well as the end of uploadIcon, hides
	// it. On "done" the user's details and server id and password are stored before
	// MSG_DOWNLOAD_ICON continues the chain. Any other status logs out of the current social type
	// and shows a toast.
	public void registWebisite(final HashMap<String, String> thePara) {
		Message message = new Message();
		message.what = MSG_SHOW_LOADING;
		handler.sendMessage(message);

		String methodName = getResources().getString(
				R.string.api_function_user_Login);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;

		RequestParams para = myApp.getPostPara(thePara);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_HIDE_LOADING;
				handler.sendMessage(message);
				Message message2 = new Message();
				message2.what = MSG_SHOW_MSG;
				message2.obj = "登录失败，请稍后重试，或联系管理员";
				handler.sendMessage(message2);
			}

			@Override public void onFinish() {
				super.onFinish();
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (dataJson.getString("status").equals("done")) {
						JSONObject userJson = dataJson.getJSONObject("user");
						int userid = userJson.getInt("userid");
						String userpassword = userJson
								.getString("userpassword");
						JSONObject userDetailJson = userJson
								.getJSONObject("userDetails");
						String NotifyFlag = userDetailJson.getString(
								"wk_notify_set").toLowerCase();

						myApp.updateUserInfoByLoginPara(thePara);

						myApp.setUserID(userid);
						myApp.setUserPassword(userpassword);
						myApp.setUserGetMessageAlert(NotifyFlag
								.contains("message")
								&& true ? 1 : 0);
						myApp.setUserGetCommentAlert(NotifyFlag
								.contains("comment")
								&& true ? 1 : 0);
						myApp.setUserAutoSyncToSocial(NotifyFlag
								.contains("social")
								&& true ? 1 : 0);
						myApp.setUserShowLocation(NotifyFlag.contains("showlocation") ? 1 : 0);
						myApp.saveUserSettingToPhone();
						Message message = new Message();
						message.what = MSG_DOWNLOAD_ICON;
						handler.sendMessage(message);
					} else {
						String loginType = myApp
								.switchLoginPlatformFromIDToName(myApp
										.getUserSocialType());
						myApp.logout(loginType, context);
						Message message = new Message();
						message.what = MSG_HIDE_LOADING;
						handler.sendMessage(message);
						Message message2 = new Message();
						message2.what = MSG_SHOW_MSG;
						message2.obj = "登录失败，请稍后重试，或联系管理员";
						handler.sendMessage(message2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = MSG_HIDE_LOADING;
					handler.sendMessage(message);
					Message message2 = new Message();
					message2.what = MSG_SHOW_MSG;
					message2.obj = "登录失败，请稍后重试，或联系管理员";
					handler.sendMessage(message2);
				}
			}
		});
	}

	// Fetches the stored avatar URL; a reply whose content type is not one of the listed image
	// types goes to onFailure. A failed download skips the upload but still completes the login,
	// so the avatar never blocks sign-in.
	public void downloadIcon() {
		AsyncHttpClient client = new AsyncHttpClient();

		String[] allowedContentTypes = new String[] { "image/png",
				"image/jpeg", "image/gif", "image/bmp" };
		String iconUrl = myApp.getUserIcon();
		client.get(iconUrl, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override public void onSuccess(byte[] fileData) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0,
						fileData.length);
				// The save result is not checked; uploadIcon then sends whatever file is at that
				// path.
				MyApp.savePhotoToSDCard(tempIconPath, tempIconName, bitmap);
				Message message = new Message();
				message.what = MSG_UPLOAD_ICON;
				handler.sendMessage(message);
			}

			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseData, Throwable error) {
				super.onFailure(statusCode, headers, responseData, error);

				Message message = new Message();
				message.what = MSG_HIDE_LOADING;
				handler.sendMessage(message);

				Message message2 = new Message();
				message2.what = MSG_SIGNUP_DONE;
				handler.sendMessage(message2);
			}
		});
	}

	// Uploads the saved avatar as the user's icon. Success, failure and an unreadable reply all
	// end the same way: the spinner is hidden and MSG_SIGNUP_DONE finishes the login. A returned
	// icon URL is stored only when the reply contains one.
	public void uploadIcon() {
		String methodName = getResources().getString(
				R.string.api_function_user_update_icon);
		String apiUrl = getResources().getString(R.string.api_url) + methodName;
		HashMap<String, String> myHashMap = new HashMap<String, String>();

		final RequestParams para = myApp.getPostPara(myHashMap);
		File myFile = new File(tempIconPath + "/" + tempIconName);
		try {
			para.put("file", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override public void onFinish() {
				super.onFinish();
			}

			@Override public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = MSG_HIDE_LOADING;
				handler.sendMessage(message);
				Message message2 = new Message();
				message2.what = MSG_SIGNUP_DONE;
				handler.sendMessage(message2);
			}

			@Override public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					if (!dataJson.isNull("icon")) {
						String icon = dataJson.getString("icon");
						myApp.setUserIcon(icon);
						myApp.saveUserSettingToPhone();
					}
				} catch (JSONException e) {
				}
				Message message = new Message();
				message.what = MSG_HIDE_LOADING;
				handler.sendMessage(message);
				Message message2 = new Message();
				message2.what = MSG_SIGNUP_DONE;
				handler.sendMessage(message2);
			}
		});
	}

	// Phone logins never post the automatic share. In every case loginActionSuccess runs
	// afterwards and closes this page.
	public void doneLoginIfShare() {
		if (ifSync && !loginActionType.equals("Phone")) {
			pushShare();
		}
		loginActionSuccess();
	}

	// Posts the app's promotional text, download link and, when it could be saved, the intro
	// image. setSilent(true) posts to the single platform the user logged in with, without opening
	// an editor. Nothing is shared when no platform name is found or when it is QZone.
	public void pushShare() {
		OnekeyShare oks = new OnekeyShare();

		// 通知栏标题
		oks.setNotification(R.drawable.ic_launcher,
				context.getResources().getString(R.string.app_name));
		// 分享标题
		String shareTextContent = context.getResources().getString(
				R.string.about_share_content);
		oks.setTitle(shareTextContent);
		// text是分享文本，所有平台都需要这个字段
		String titleUrl = context.getResources().getString(
				R.string.app_download_url);
		oks.setTitleUrl(titleUrl);
		oks.setText(shareTextContent);

		Resources rsrc = getResources();
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap bm = BitmapFactory
				.decodeResource(rsrc, R.drawable.app_intro, o);
		String tempSavePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String tempSaveName = "tempToShareAppIntroImage.jpg";
		boolean ifSavedPicSuc = MyApp.savePhotoToSDCard(tempSavePath,
				tempSaveName, bm);
		if (ifSavedPicSuc) {
			oks.setImagePath(tempSavePath + "/" + tempSaveName);
		}

		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(titleUrl);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getResources().getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(context.getResources().getString(R.string.web_home_url));

		// 启动分享GUI
		oks.setSilent(true);

		String platform = myApp.switchLoginPlatformFromIDToName(myApp
				.getUserSocialType());
		if (platform != null && platform != QZone.NAME) {
			oks.setPlatform(platform);
			oks.setCallback((PageWebViewActivity) context);
			oks.show(this);
		}
	}

	public void loginActionSuccess() {
		Intent intent = new Intent();
		intent.putExtra("backFromLogin", "yes");
		if (!toDoAfterLogin.equals("")) {
			intent.putExtra("whatToDoAfterLogin", toDoAfterLogin);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	// Posts a message instead of loading directly, because jsCall, which calls this, does not run
	// on the main thread.
	public void reloadWebView() {
		Message message = new Message();
		message.what = MSG_REFRESH_ME;
		handler.sendMessage(message);
	}

}
