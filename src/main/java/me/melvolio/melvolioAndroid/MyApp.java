/*
 * Application object that every screen reaches through getApplication(). On first run it fills the
 * local plant database from a bundled JSON asset and builds the wiki menu from it. It holds the
 * logged-in user and the badge counts: the user is loaded from SharedPreferences at start, changed
 * only in memory by the setters and written back only by saveUserSettingToPhone, while the badge
 * counts are never stored. It also builds the common parameters sent with every API post, starts
 * pages from a non-activity context, builds ad banners and supplies helpers for time text, pinyin,
 * image URLs, picked files and bitmaps. In onCreate the database is filled before initWikiMenuList
 * counts from it.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.douban.Douban;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.smssdk.SMSSDK;
import me.melvolio.melvolioAndroid.DB.DBManager;
import me.melvolio.melvolioAndroid.DB.Family;
import me.melvolio.melvolioAndroid.DB.Genus;
import me.melvolio.melvolioAndroid.DB.Plant;

/**
 * 全局公用的Application：数据库、登录用户、图片加载、角标计数、页面跳转和一些工具方法。
 */
public class MyApp extends Application {

	/** 每日一图类型的帖子（wk_article_type），打开每日一图页面 */
	public static final int ARTICLE_TYPE_ONE_PIC_EACH_DAY = 3;
	/** 登录用户保存在这个SharedPreferences文件里 */
	public static final String USER_SETTING_FILE = "userSetting";
	private static final String API_KEY = "melvolio-android";

	/**
	 * Created in onCreate and used for seeding, the wiki menu and the family and genus lookups
	 * below.
	 */
	public DBManager mgr;
	/**
	 * Replaced as a whole by initWikiMenuList, never edited in place.
	 */
	public List<WikiListItem> wikiListItem = new ArrayList<WikiListItem>();
	public int wikiItemCount;
	public int wikiNewestId;
	/**
	 * Null when the font asset cannot be loaded, so users must check for null.
	 */
	public Typeface typeFace;
	/**
	 * Always ends with a slash: the app's external pictures directory, or the internal files
	 * directory when external storage is unavailable, followed by a subfolder.
	 */
	public String imageSavePath;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private int screenWidth;
	private int screenHeight;
	private float density;
	/**
	 * Stays "0" if the package info cannot be read.
	 */
	private String appVersion = "0";
	private String deviceID;

	// 登录用户，保存在手机里
	private int userID;
	private String userUID = "";
	private String userName = "";
	private String userIcon = "";
	private String userPassword = "";
	/**
	 * A platform ID as mapped by switchLoginPlatformFromIDToName; logout resets it to 0.
	 */
	private int userSocialType;
	private int userGetMessageAlert;
	private int userGetCommentAlert;
	private int userAutoSyncToSocial;
	private int userShowLocation;

	// 角标和更新标记，只在内存里
	private int newMessageCount;
	private int newCommentCount;
	private int newFanCount;
	private int newNoticeCount;
	private int newVersion;
	private int newWikiData;

	private double latitude;
	private double lontitude;

	/** 百科左侧菜单的一项 */
	public static class WikiListItem {
		public String type;
		public String showName;
		public int familyId;
		public int genusId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 推送、分享登录、短信验证
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		ShareSDK.initSDK(this);
		SMSSDK.initSDK(this, "melvolio-sms-key", "melvolio-sms-secret");

		// The database must exist before the seed check, and the user must be loaded before any
		// request parameters are built from userID and userUID.
		mgr = new DBManager(this);
		fillWikiFromSeedIfEmpty();
		loadUserSettingFromPhone();

		// Images are cached in memory and on disk; every displayImage call that uses getOptions
		// shares these settings.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// ANDROID_ID can be null on some devices; an empty string is sent instead so the parameter
		// map never holds null.
		deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceID == null) {
			deviceID = "";
		}

		try {
			typeFace = Typeface.createFromAsset(getAssets(), "fonts/DroidSansFallback.ttf");
		} catch (Exception e) {
			typeFace = null;
		}
		File picDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (picDir == null) {
			picDir = getFilesDir();
		}
		imageSavePath = picDir.getAbsolutePath() + "/melvolio/";

		// Runs last, after the seed, because it reads counts and families from the database.
		initWikiMenuList();
	}

	/*
	 * 第一次启动时数据库是空的，用assets里的wiki_seed.json填好科、属和植物
	 */
	private void fillWikiFromSeedIfEmpty() {
		// Families and plants are checked separately. Example: families present but no plants
		// inserts only plants. Genera are inserted only together with families.
		boolean noFamily = mgr.queryFamily().isEmpty();
		boolean noPlant = mgr.getCountAllPlant() == 0;
		if (!noFamily && !noPlant) {
			return;
		}
		try {
			InputStream in = getAssets().open("wiki_seed.json");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copyStream(in, bytes);
			// The asset is read fully into memory and decoded as UTF-8 before parsing.
			JSONObject seed = new JSONObject(bytes.toString("UTF-8"));
			if (noFamily) {
				List<Family> families = new ArrayList<Family>();
				JSONArray familyJson = seed.getJSONArray("family");
				for (int i = 0; i < familyJson.length(); i++) {
					JSONObject f = familyJson.getJSONObject(i);
					families.add(new Family(f.getInt("id"), f.getString("name_cn"), f.getString("name_en"), f.getInt("count")));
				}
				mgr.addFamily(families);
				List<Genus> genera = new ArrayList<Genus>();
				JSONArray genusJson = seed.getJSONArray("genus");
				for (int i = 0; i < genusJson.length(); i++) {
					JSONObject g = genusJson.getJSONObject(i);
					genera.add(new Genus(g.getInt("id"), g.getInt("family_id"), g.getString("name_cn"), g.getString("name_en"), g.getInt("count")));
				}
				mgr.addGenus(genera);
			}
			if (noPlant) {
				List<Plant> plants = new ArrayList<Plant>();
				JSONArray plantJson = seed.getJSONArray("plant");
				for (int i = 0; i < plantJson.length(); i++) {
					JSONObject p = plantJson.getJSONObject(i);
					// The first column is the pinyin of the Chinese name, which other code can
					// sort by.
					plants.add(new Plant(p.getInt("id"), p.getInt("genus_id"), getPinYin(p.getString("name_cn")),
							p.getString("name_cn"), p.getString("name_en"), p.getString("other_names"),
							p.getString("home"), p.getString("description"), p.getString("feed"),
							p.getInt("sun"), p.getInt("water"), p.getInt("grow_season"), p.getInt("grow_difficulty"),
							p.getInt("price"), p.getString("icon"), p.getString("gallery"), p.getString("cover")));
				}
				mgr.addPlant(plants);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 根据数据库重建百科菜单，同时更新条数和最新的百科ID
	 */
	public void initWikiMenuList() {
		// Also called after the database changes, so the counts, the labels and wikiNewestId stay
		// in step with the stored plants.
		wikiItemCount = mgr.getCountAllPlant();
		wikiNewestId = mgr.getMaxWikiId();
		List<WikiListItem> list = new ArrayList<WikiListItem>();
		// Labels carry live counts; with 120 plants the first row reads with (120) after it.
		list.add(menuItem("all", "全部 (" + wikiItemCount + ")"));
		list.add(menuItem("rank", "人气排行榜"));
		list.add(menuItem("like", "我的收藏"));
		list.add(menuItem("title", "按生长季节"));
		list.add(menuItem("seasonWinter", "冬型种 (" + mgr.getCountSeasonPlant(1) + ")"));
		list.add(menuItem("seasonSummer", "夏型种 (" + mgr.getCountSeasonPlant(2) + ")"));
		list.add(menuItem("title", "按养护难度"));
		list.add(menuItem("difficultEasy", "容易养 (" + mgr.getCountDifficultPlant(1) + ")"));
		list.add(menuItem("difficultMiddle", "一般 (" + mgr.getCountDifficultPlant(2) + ")"));
		list.add(menuItem("difficultHard", "难养 (" + mgr.getCountDifficultPlant(3) + ")"));
		list.add(menuItem("title", "按价格"));
		list.add(menuItem("priceLow", "20元以下 (" + mgr.getCountPricePlant(0, 20) + ")"));
		list.add(menuItem("priceMiddle", "20-100元 (" + mgr.getCountPricePlant(20, 100) + ")"));
		list.add(menuItem("priceHigh", "100元以上 (" + mgr.getCountPricePlant(100, 1000) + ")"));
		list.add(menuItem("title", "按科属"));
		// Each family row is followed directly by its genus rows, and both carry the family id, so
		// the menu can filter by either.
		for (Family family : mgr.queryFamily()) {
			WikiListItem familyItem = menuItem("family", family.name_cn);
			familyItem.familyId = family.id;
			list.add(familyItem);
			for (Genus genus : mgr.queryGenusByFamilyId(family.id)) {
				WikiListItem genusItem = menuItem("genus", genus.name_cn);
				genusItem.familyId = family.id;
				genusItem.genusId = genus.id;
				list.add(genusItem);
			}
		}
		// 整个换掉，正在显示的菜单不会读到一半的列表
		wikiListItem = list;
	}

	private static WikiListItem menuItem(String type, String showName) {
		WikiListItem item = new WikiListItem();
		item.type = type;
		item.showName = showName;
		return item;
	}

	/*********************************** 提交参数 ***********************************/

	/** 每个请求都带的参数，加上extra里的参数 */
	public HashMap<String, String> getPostParaMap(HashMap<String, String> extra) {
		// The common keys go in first and extra is merged last, so a key in extra with the same
		// name (for example userID) replaces the common value.
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("deviceType", "android");
		para.put("deviceID", deviceID);
		para.put("deviceToken", JPushInterface.getRegistrationID(this));
		para.put("appVersion", appVersion);
		para.put("userID", userID + "");
		para.put("userUID", userUID);
		para.put("apikey", API_KEY);
		para.put("screenWidth", screenWidth + "");
		para.put("screenHeight", screenHeight + "");
		if (extra != null) {
			para.putAll(extra);
		}
		return para;
	}

	public RequestParams getPostPara(HashMap<String, String> extra) {
		return new RequestParams(getPostParaMap(extra));
	}

	/*********************************** 登录用户 ***********************************/

	public boolean userIsLogin() {
		// 0, the default and the value after logout, means not logged in.
		return userID > 0;
	}

	private void loadUserSettingFromPhone() {
		SharedPreferences sp = getSharedPreferences(USER_SETTING_FILE, Context.MODE_PRIVATE);
		userID = sp.getInt("userID", 0);
		userUID = sp.getString("userUID", "");
		userName = sp.getString("userName", "");
		userIcon = sp.getString("userIcon", "");
		userPassword = sp.getString("userPassword", "");
		userSocialType = sp.getInt("userSocialType", 0);
		userGetMessageAlert = sp.getInt("userGetMessageAlert", 0);
		userGetCommentAlert = sp.getInt("userGetCommentAlert", 0);
		userAutoSyncToSocial = sp.getInt("userAutoSyncToSocial", 0);
		userShowLocation = sp.getInt("userShowLocation", 0);
	}

	/** set方法只改内存，调用这个才保存到手机 */
	public void saveUserSettingToPhone() {
		// All fields go into one edit, and commit writes them before returning.
		getSharedPreferences(USER_SETTING_FILE, Context.MODE_PRIVATE).edit()
				.putInt("userID", userID)
				.putString("userUID", userUID)
				.putString("userName", userName)
				.putString("userIcon", userIcon)
				.putString("userPassword", userPassword)
				.putInt("userSocialType", userSocialType)
				.putInt("userGetMessageAlert", userGetMessageAlert)
				.putInt("userGetCommentAlert", userGetCommentAlert)
				.putInt("userAutoSyncToSocial", userAutoSyncToSocial)
				.putInt("userShowLocation", userShowLocation)
				.commit();
	}

	/** 用社交平台登录，结果回调到ctx（PlatformActionListener） */
	public void login(String loginType, Context ctx) {
		// An existing authorization is removed first, so the user always goes through the platform
		// login again.
		Platform platform = ShareSDK.getPlatform(ctx, loginType);
		if (platform.isValid()) {
			platform.removeAccount();
		}
		platform.SSOSetting(false);
		// ctx must implement PlatformActionListener, or this cast throws ClassCastException;
		// showUser reports its result to that listener.
		platform.setPlatformActionListener((PlatformActionListener) ctx);
		platform.showUser(null);
	}

	/** 退出登录：去掉社交平台的授权（loginType为null时没有），清空用户并保存 */
	public void logout(String loginType, Context ctx) {
		// Resets every field to the same value loadUserSettingFromPhone uses when nothing is
		// stored, then saves, so a restart also starts logged out.
		if (loginType != null) {
			ShareSDK.getPlatform(ctx, loginType).removeAccount();
		}
		userID = 0;
		userUID = "";
		userName = "";
		userIcon = "";
		userPassword = "";
		userSocialType = 0;
		userGetMessageAlert = 0;
		userGetCommentAlert = 0;
		userAutoSyncToSocial = 0;
		userShowLocation = 0;
		saveUserSettingToPhone();
	}

	/**
	 * 已登录返回true；否则打开网页登录页（结果带backFromLogin回到requestCode），返回false
	 */
	public boolean checkLoginIfNotGotoLogin(Activity act, MyApp app, String whatToDoAfterLogin, String loginTitle, int requestCode) {
		if (userIsLogin()) {
			return true;
		}
		// The login page's result comes back to act with requestCode; extraValue carries
		// whatToDoAfterLogin to the page.
		Intent intent = new Intent(act, PageWebViewActivity.class);
		intent.putExtra("url", getString(R.string.api_app_web_url) + getString(R.string.api_web_function_login));
		intent.putExtra("title", loginTitle);
		intent.putExtra("extraValue", whatToDoAfterLogin);
		act.startActivityForResult(intent, requestCode);
		return false;
	}

	/** 社交平台登录后，提交给user_Login的参数 */
	public HashMap<String, String> getLoginParaWithJsonBack(JSONObject showUserResult, Platform platform, boolean ifSync) {
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("loginType", platform.getName());
		para.put("socialType", platform.getId() + "");
		para.put("uid", platform.getDb().getUserId());
		// Nickname and icon come from the showUser result when present, otherwise from the
		// platform's stored user data.
		para.put("nickname", showUserResult.optString("nickname", platform.getDb().getUserName()));
		para.put("icon", showUserResult.optString("icon", platform.getDb().getUserIcon()));
		para.put("token", platform.getDb().getToken());
		para.put("ifSync", ifSync ? "yes" : "no");
		return para;
	}

	public void updateUserInfoByLoginPara(HashMap<String, String> loginPara) {
		// Only changes memory and leaves userID alone; socialType must be a number, as
		// getLoginParaWithJsonBack always writes it.
		userName = loginPara.get("nickname");
		userIcon = loginPara.get("icon");
		userUID = loginPara.get("uid");
		userSocialType = Integer.parseInt(loginPara.get("socialType"));
	}

	/** 平台ID转成平台名（各平台类自己的NAME），不是社交平台返回null */
	public String switchLoginPlatformFromIDToName(int socialType) {
		switch (socialType) {
		case SinaWeibo.ID:
			return SinaWeibo.NAME;
		case QZone.ID:
			return QZone.NAME;
		case Douban.ID:
			return Douban.NAME;
		case Renren.ID:
			return Renren.NAME;
		case Facebook.ID:
			return Facebook.NAME;
		case Twitter.ID:
			return Twitter.NAME;
		default:
			return null;
		}
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setUserUID(String userUID) {
		this.userUID = userUID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public int getUserSocialType() {
		return userSocialType;
	}

	public void setUserSocialType(int userSocialType) {
		this.userSocialType = userSocialType;
	}

	public int getUserGetMessageAlert() {
		return userGetMessageAlert;
	}

	public void setUserGetMessageAlert(int userGetMessageAlert) {
		this.userGetMessageAlert = userGetMessageAlert;
	}

	public int getUserGetCommentAlert() {
		return userGetCommentAlert;
	}

	public void setUserGetCommentAlert(int userGetCommentAlert) {
		this.userGetCommentAlert = userGetCommentAlert;
	}

	public int getUserAutoSyncToSocial() {
		return userAutoSyncToSocial;
	}

	public void setUserAutoSyncToSocial(int userAutoSyncToSocial) {
		this.userAutoSyncToSocial = userAutoSyncToSocial;
	}

	public int getUserShowLocation() {
		return userShowLocation;
	}

	public void setUserShowLocation(int userShowLocation) {
		this.userShowLocation = userShowLocation;
	}

	/*********************************** 页面跳转 ***********************************/

	// 从Application启动页面需要NEW_TASK
	private void startPage(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void goToWeb(String url, String title) {
		Intent intent = new Intent(this, PageWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startPage(intent);
	}

	/** postPara以"key:value"的形式传给网页页面 */
	public void goToWebWithPostPara(String url, String title, HashMap<String, String> para) {
		ArrayList<String> postPara = new ArrayList<String>();
		for (Map.Entry<String, String> entry : para.entrySet()) {
			postPara.add(entry.getKey() + ":" + entry.getValue());
		}
		Intent intent = new Intent(this, PageWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putStringArrayListExtra("postPara", postPara);
		startPage(intent);
	}

	public void goToArticlePage(int articleId, int articleType) {
		Intent intent;
		// The two pages read the id under different extra names: "id" for the daily picture page
		// and "articleID" for the detail page.
		if (articleType == ARTICLE_TYPE_ONE_PIC_EACH_DAY) {
			intent = new Intent(this, PageOnePicEachDayActivity.class);
			intent.putExtra("id", articleId);
		} else {
			intent = new Intent(this, PageArticleDetailActivity.class);
			intent.putExtra("articleID", articleId);
		}
		startPage(intent);
	}

	public void goToUser(int userId) {
		Intent intent = new Intent(this, PageUserHomeActivity.class);
		intent.putExtra("userID", userId);
		startPage(intent);
	}

	/** thatUserId按字符串传，私信页面用parseInt读 */
	public void goToMessageDetail(int thatUserId, String thatUserName) {
		Intent intent = new Intent(this, PageMessageDetailActivity.class);
		intent.putExtra("thatUserId", thatUserId + "");
		intent.putExtra("thatUserName", thatUserName);
		startPage(intent);
	}

	public void goToSendMsgPage(int toUserId, String type, String title) {
		Intent intent = new Intent(this, PageAddSomething.class);
		intent.putExtra("userId", toUserId + "");
		intent.putExtra("type", type);
		intent.putExtra("title", title);
		startPage(intent);
	}

	/*********************************** 广告 ***********************************/

	public static void setGoogleAdBanner(Activity act, LinearLayout container, String adUnitId) {
		// The view is added to the container before loadAd, so it is already laid out when the ad
		// arrives.
		AdView adView = new AdView(act);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(adUnitId);
		container.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	public static void setBaiduAdBanner(Activity act, LinearLayout container, String appSid, String appSec) {
		com.baidu.mobads.AdView.setAppSid(act, appSid);
		com.baidu.mobads.AdView.setAppSec(act, appSec);
		container.addView(new com.baidu.mobads.AdView(act));
	}

	/** 自己的广告：图片加文字，点击打开文章(1)或网页(2)并记录点击 */
	public static void setHomeAdBanner(Context context, final MyApp myApp, LinearLayout container, JSONObject homeAdInfo) throws JSONException {
		View adView = LayoutInflater.from(context).inflate(R.layout.view_model_article_list_ad_item, null);
		TextView adText = (TextView) adView.findViewById(R.id.adText);
		String text = homeAdInfo.getString("wk_text");
		// An empty wk_text hides the caption so only the image shows.
		if (text.equals("")) {
			adText.setVisibility(View.GONE);
		} else {
			adText.setText(text);
		}
		ImageView adImage = (ImageView) adView.findViewById(R.id.adImage);
		myApp.getImageLoader().displayImage(homeAdInfo.getString("wk_img"), adImage, myApp.getOptions());

		final int adId = homeAdInfo.getInt("wk_id");
		int adSubType = homeAdInfo.getInt("wk_ad_sub_type");
		// Subtype 1 opens a post with article type 0, so always the detail page; subtype 2 opens
		// wk_url with an empty title; any other subtype leaves the banner without a click action.
		// Every handled click is also logged.
		if (adSubType == 1) {
			final int postId = homeAdInfo.getInt("wk_post_id");
			adView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myApp.goToArticlePage(postId, 0);
					myApp.addSellerAdClickLogWithAdId(adId);
				}
			});
		} else if (adSubType == 2) {
			final String url = homeAdInfo.getString("wk_url");
			adView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myApp.goToWeb(url, "");
					myApp.addSellerAdClickLogWithAdId(adId);
				}
			});
		}
		container.addView(adView);
	}

	/** 记录广告点击，不管结果 */
	public void addSellerAdClickLogWithAdId(int adId) {
		String apiUrl = getString(R.string.api_url) + getString(R.string.api_function_ad_click_log);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("adId", adId + "");
		// The default handler ignores the response, so a failed log does not reach the user.
		new AsyncHttpClient().post(apiUrl, getPostPara(myHashMap), new AsyncHttpResponseHandler());
	}

	/*********************************** 角标 ***********************************/

	/** 账户角标显示四个未读数之和（0时隐藏），更多角标在有新版本或新百科时显示 */
	public void refreshBadge(View badgeAccount, View badgeMore) {
		if (badgeAccount != null) {
			int count = newMessageCount + newCommentCount + newFanCount + newNoticeCount;
			badgeAccount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			// The badge may be the TextView itself or a container whose badge_number child holds
			// the number. Example: 2 messages and 1 comment show 3. The number is written even
			// when the badge is hidden.
			View number = badgeAccount instanceof TextView ? badgeAccount : badgeAccount.findViewById(R.id.badge_number);
			if (number instanceof TextView) {
				((TextView) number).setText(count + "");
			}
		}
		if (badgeMore != null) {
			// The more badge shows no number, only whether either flag is above 0.
			badgeMore.setVisibility(newVersion > 0 || newWikiData > 0 ? View.VISIBLE : View.GONE);
		}
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public int getNewCommentCount() {
		return newCommentCount;
	}

	public void setNewCommentCount(int newCommentCount) {
		this.newCommentCount = newCommentCount;
	}

	public int getNewFanCount() {
		return newFanCount;
	}

	public void setNewFanCount(int newFanCount) {
		this.newFanCount = newFanCount;
	}

	public int getNewNoticeCount() {
		return newNoticeCount;
	}

	public void setNewNoticeCount(int newNoticeCount) {
		this.newNoticeCount = newNoticeCount;
	}

	public int getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(int newVersion) {
		this.newVersion = newVersion;
	}

	public int getNewWikiData() {
		return newWikiData;
	}

	public void setNewWikiData(int newWikiData) {
		this.newWikiData = newWikiData;
	}

	/** versionName，如"1.0.0" */
	public String getAppVersion() {
		return appVersion;
	}

	/*********************************** 显示和位置 ***********************************/

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	/** 像素 */
	public int getScreenWidth() {
		return screenWidth;
	}

	/** 像素 */
	public int getScreenHeight() {
		return screenHeight;
	}

	public int getPxFromDp(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
		// giving 8.
		return (int) (dp * density + 0.5f);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLontitude() {
		return lontitude;
	}

	public void setLontitude(double lontitude) {
		this.lontitude = lontitude;
	}

	/*********************************** 百科数据 ***********************************/

	/** 相对路径前面加上图片服务器地址，已经是http开头的原样返回 */
	private String imageUrl(String path) {
		// Null is returned as null, and the "http" prefix also covers https. Example: "a/b.jpg"
		// becomes the base URL, a slash, then "a/b.jpg".
		if (path == null || path.startsWith("http")) {
			return path;
		}
		return getString(R.string.oss_image_base_url) + "/" + path;
	}

	public String fetchIconUrlFromWikiPlantData(Plant plant) {
		return imageUrl(plant.icon);
	}

	public String fetchCoverUrlFromWikiPlantData(Plant plant) {
		return imageUrl(plant.cover);
	}

	/** gallery为"大图|小图,大图|小图"，每张图返回{"real":[大图], "icon":[小图]}，路径是相对的 */
	public ArrayList<Object> fetchGalleryInfFromWikiPlantData(Plant plant) {
		ArrayList<Object> gallery = new ArrayList<Object>();
		// Example: "x|y,z" gives two maps, {real:[x], icon:[y]} and {real:[z], icon:[z]}; an entry
		// without a small image uses the large one for both.
		if (plant.gallery.equals("")) {
			return gallery;
		}
		for (String entry : plant.gallery.split(",")) {
			String[] paths = entry.split("\\|");
			HashMap<String, String[]> info = new HashMap<String, String[]>();
			info.put("real", new String[] { paths[0] });
			info.put("icon", new String[] { paths.length > 1 ? paths[1] : paths[0] });
			gallery.add(info);
		}
		return gallery;
	}

	/** 如"景天科 石莲花属" */
	public String fetchFamilyAndGenusInfo(int genusId) {
		Genus genus = mgr.queryGenusById(genusId);
		Family family = mgr.queryFamilyById(genus.family_id);
		// A null family or genus name is left out along with its space, so only the name that
		// exists is shown.
		String info = family.name_cn == null ? "" : family.name_cn + " ";
		return info + (genus.name_cn == null ? "" : genus.name_cn);
	}

	/*********************************** 工具 ***********************************/

	/** 汉字转成小写无声调的拼音，其它字符不变，用于排序 */
	public static String getPinYin(String cn) {
		if (cn == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder pinyin = new StringBuilder();
		// For characters with several readings only the first is used; ü is written as v;
		// characters with no reading, such as Latin letters and digits, are copied unchanged, so
		// "A1" stays "A1".
		for (char c : cn.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (readings != null && readings.length > 0) {
				pinyin.append(readings[0]);
			} else {
				pinyin.append(c);
			}
		}
		return pinyin.toString();
	}

	/** 秒级时间戳转成"刚刚"、"n分钟前"、"n小时前"、"n天前"（30天内），再早的显示日期 */
	public static String getTimeString(long time) {
		// Example: a difference of 7200 seconds gives 2 hours; from 2592000 seconds (30 days) on,
		// a date is shown, in the device's time zone. A timestamp in the future makes diff
		// negative and shows the just-now text.
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		} else if (diff < 86400 * 30) {
			return diff / 86400 + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time * 1000));
	}

	/** "yyyy-MM-dd HH:mm:ss"转成和getTimeString一样的文字 */
	public static String getTimeStringFromTimeString(String timeString) throws ParseException {
		// Parsed in the device's time zone; text in any other format throws ParseException to the
		// caller.
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(timeString);
		return getTimeString(date.getTime() / 1000);
	}

	private static final int[] USER_LEVEL_IDS = { R.drawable.user_level_1, R.drawable.user_level_2, R.drawable.user_level_3,
			R.drawable.user_level_4, R.drawable.user_level_5, R.drawable.user_level_6 };

	/** 等级图标，1到6级，超出的按最近的算 */
	public static int getUserLevelID(int level) {
		// Clamped to 1..6: level 0 or below shows the level-1 icon, and 9 shows the level-6 icon.
		return USER_LEVEL_IDS[Math.max(1, Math.min(level, USER_LEVEL_IDS.length)) - 1];
	}

	// 自定义表情 -> emoji
	private static final String[][] EMOJI = { { "[微笑]", "😊" }, { "[大笑]", "😄" }, { "[哭]", "😢" },
			{ "[害羞]", "😳" }, { "[生气]", "😠" }, { "[爱心]", "❤" }, { "[赞]", "👍" }, { "[花]", "🌸" } };

	/** 将自定义的表情转化成真表情 */
	public String getStringByReplaceSignToEmojiWithEmojiMatch(String text) {
		// Tags are replaced in table order, every occurrence of each.
		for (String[] emoji : EMOJI) {
			text = text.replace(emoji[0], emoji[1]);
		}
		return text;
	}

	/** JPEG质量90保存到dir/name，写成功才返回true */
	public static boolean savePhotoToSDCard(String dir, String name, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		// Missing parent directories are created first; a failed compress deletes the partly
		// written file, so false never leaves a file behind.
		new File(dir).mkdirs();
		File photoFile = new File(dir, name);
		boolean saved = false;
		try {
			FileOutputStream out = new FileOutputStream(photoFile);
			try {
				saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!saved) {
			photoFile.delete();
		}
		return saved;
	}

	/**
	 * 选图返回的Uri（file、content、document）转成文件路径：先查媒体库的_data，
	 * 查不到就把内容复制到缓存目录，返回那个文件
	 */
	public static String getPath(Context context, Uri uri) {
		// File URIs are returned as their path. For other schemes the media store's path is used
		// only if it exists and is readable; otherwise the content is copied to a new cache file
		// named by the current time, and null is returned if copying fails.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (Exception e) {
			// document类的Uri没有_data列
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			copyStream(in, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 复制完关闭输入流
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Only the input stream is closed here; the caller still owns and closes the output.
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/** 缩小解码图片（长边不超过600像素左右） */
	public Bitmap zoomBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the image size, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample doubles while half the current size would still be 600 or more, so the
		// decoded long side lands between 600 and 1199 for larger images. Example: 2400×1800 stops
		// at sample 4 and decodes to 600×450; a 1000 pixel image keeps sample 1.
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= 600) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
