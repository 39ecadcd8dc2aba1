/*
 * Tests the web view page: which URLs get a form of device and user parameters posted to them and
 * which are loaded plainly, and how the page handles each JSON task that page scripts send through
 * jsCall. The view helper reads what the PostingWebView shadow recorded: the number of posts, the
 * posted URL and body, and the last loaded URL. settle and waitFor let queued UI work and backend
 * calls finish before the asserts. A task's result reaches the page as a javascript: URL loaded
 * into the web view, and that is what several tests compare. The login tests also check the app's
 * stored user and the result the page hands back to its caller.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.smssdk.gui.RegisterPage;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.shadows.PostingWebView;
import melvolio.backend.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** The web view and the tasks its pages hand it through android.jsCall. */
public class WebViewTest extends AppTestCase {

	/** What the page's web view was posted. */
	static PostingWebView view(Activity page) {
		// Passes the page's webview through web to get the PostingWebView record of what that view
		// was posted and loaded.
		return web(page.findViewById(R.id.webview));
	}

	String url(String page) {
		// Pages under api_app_web_url are the app's own and are posted the parameter form; the
		// first test shows that other hosts are only loaded.
		return app.getString(R.string.api_app_web_url) + page;
	}

	PageWebViewActivity open(String url) {
		app.goToWeb(url, "页面");
		// app.goToWeb starts the page itself, so the intent is taken from the app rather than from
		// an activity.
		return follow(nextStarted());
	}

	@Test public void ourPagesArePostedTheDeviceParametersAndOtherPagesAreLoadedPlain() {
		PageWebViewActivity start = open(url("view_my_ad"));
		// Nobody is signed in, so this starts the login page; its body carries userID=0, an empty
		// userUID and the given "comment" as extraValue.
		app.checkLoginIfNotGotoLogin(start, app, "comment", "请先登录", 1);
		String login = view(follow(nextStarted(start))).postedData;
		// The body is passed as the assert message so that a failure prints it.
		assertTrue(login, login.contains("&userID=0&userUID=&") && login.endsWith("&extraValue=comment"));

		Model.User u = server.addUser("肉友网");
		signIn(u);
		HashMap<String, String> para = new HashMap<String, String>();
		para.put("itemId", "5");
		app.goToWebWithPostPara(url("view_my_card"), "我的名片", para);
		PageWebViewActivity page = follow(nextStarted());
		assertEquals("我的名片", text(page, R.id.webViewTitle));
		assertEquals(url("view_my_card"), view(page).postedUrl);
		String body = view(page).postedData;
		assertTrue(body, body.startsWith("deviceType=android&deviceID="));
		// The body keeps a fixed order: device fields, appVersion, the signed-in user's id and
		// uid, apikey, screen size, then extraValue, with the caller's own parameters appended
		// last.
		assertTrue(body, body.contains("&appVersion=1.0.0&userID=" + u.id + "&userUID=" + u.uid + "&apikey=melvolio-android&screenWidth="));
		assertTrue(body, body.endsWith("&extraValue=&itemId=5"));

		PageWebViewActivity other = open("http://localhost:8765/other");
		// A host outside the app's web URL is loaded with no post, so the post count stays 0.
		assertEquals(0, view(other).posts);
		assertEquals("http://localhost:8765/other", view(other).getLastLoadedUrl());
		// An APK download is handed to the system as an ACTION_VIEW intent on the download URL.
		view(other).getDownloadListener().onDownloadStart(app.getString(R.string.app_download_url), "", "", "application/vnd.android.package-archive", 1);
		Intent download = nextStarted(other);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(app.getString(R.string.app_download_url), download.getDataString());
	}

	@Test public void backButtonClosesThePage() {
		PageWebViewActivity page = open(url("view_my_ad"));
		page.findViewById(R.id.btnBack).performClick();
		assertTrue(page.isFinishing());
	}

	@Test public void loginTaskOpensTheLoginPageAndReloadsThePageAsTheUser() {
		PageWebViewActivity page = open(url("view_my_account_info"));
		assertTrue(view(page).postedData.contains("&userID=0&"));
		page.jsCall("{\"task\":\"login\"}");
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		// The login task starts the login page for a result with request code 96; once loginFrom
		// returns, the page is posted a second time, now with the new user's id.
		assertEquals(96, started.requestCode);
		assertEquals(url("login"), started.intent.getStringExtra("url"));
		Model.User u = loginFrom(page, started.intent, "weibo-96", "肉友登");
		assertEquals(2, view(page).posts);
		assertTrue(view(page).postedData.contains("&userID=" + u.id + "&"));
	}

	@Test public void alertAndUnknownTasksShowAReminder() {
		PageWebViewActivity page = open(url("view_my_ad"));
		page.jsCall("{\"task\":\"alert\",\"msg\":\"已保存\"}");
		settle();
		assertEquals("提醒: 已保存", alertText(dialog()));
		// A task name the page does not know gets the upgrade reminder, not an error.
		page.jsCall("{\"task\":\"scanCode\"}");
		settle();
		assertEquals("提醒: 你的app不支持此功能，请升级到最新版", alertText(dialog()));
	}

	@Test public void gotoUrlLoadsHereOrInANewPageWithItsParameters() {
		PageWebViewActivity page = open(url("view_my_ad"));
		// With inNewPage "no" the same view posts the new URL, which makes its second post; with
		// "yes" a new page is started, and postPara "itemId:7" becomes "&itemId=7" at the end of
		// that page's body.
		page.jsCall("{\"task\":\"gotoUrl\",\"url\":\"" + url("add_wiki") + "\",\"inNewPage\":\"no\",\"postPara\":\"\"}");
		settle();
		assertEquals(url("add_wiki"), view(page).postedUrl);
		assertEquals(2, view(page).posts);

		page.jsCall("{\"task\":\"gotoUrl\",\"url\":\"" + url("shop/item") + "\",\"inNewPage\":\"yes\",\"postPara\":\"itemId:7\"}");
		settle();
		PageWebViewActivity next = follow(nextStarted());
		assertEquals(url("shop/item"), view(next).postedUrl);
		assertTrue(view(next).postedData.endsWith("&itemId=7"));
	}

	@Test public void pageLinksOpenAUserAnArticleAndAPlant() {
		PageWebViewActivity page = open(url("view_my_ad"));
		page.jsCall("{\"task\":\"gotoUser\",\"id\":21}");
		assertOpens(nextStarted(page), PageUserHomeActivity.class, "userID", 21);
		page.jsCall("{\"task\":\"gotoArticle\",\"id\":3}");
		assertOpens(nextStarted(page), PageArticleDetailActivity.class, "articleID", 3);
		page.jsCall("{\"task\":\"gotoWiki\",\"id\":2}");
		assertOpens(nextStarted(page), PagePlantDetailActivity.class, "plantId", 2);
	}

	@Test public void aPageOnAnotherHostThatALinkLedToGetsNoAnswerFromTheBridge() {
		PageWebViewActivity page = open(url("view_my_ad"));
		WebView wv = (WebView) page.findViewById(R.id.webview);
		// Starting a page on another host makes the bridge ignore tasks until a page on the app's
		// URL starts again.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://localhost:8765/shop", null);
		page.jsCall("{\"task\":\"gotoUser\",\"id\":21}");
		assertNull(nextStarted());
		shadowOf(wv).getWebViewClient().onPageStarted(wv, url("view_my_ad"), null);
		page.jsCall("{\"task\":\"gotoUser\",\"id\":21}");
		assertOpens(nextStarted(page), PageUserHomeActivity.class, "userID", 21);
	}

	@Test public void loadingTasksShowAndHideTheSpinner() {
		PageWebViewActivity page = open(url("view_my_ad"));
		page.jsCall("{\"task\":\"showLoading\"}");
		settle();
		assertTrue(page.progress.isShowing());
		page.jsCall("{\"task\":\"hideLoading\"}");
		settle();
		assertFalse(page.progress.isShowing());
	}

	@Test public void eachSocialPlatformLogsInAsItsOwnType() {
		// Each platform name must create a backend user of its own type: QQ 2, Douban 3, Facebook
		// 5, Twitter 6. Each round opens a fresh login page, which finishes once the app is signed
		// in as that user.
		String[] types = { "QQ", "Douban", "Facebook", "Twitter" };
		int[] ids = { 2, 3, 5, 6 };
		for (int i = 0; i < types.length; i++) {
			ShareSDK.setLocalUser("uid-" + types[i], "肉友" + types[i], null);
			PageWebViewActivity page = open(url("login"));
			page.jsCall("{\"task\":\"loginAction\",\"type\":\"" + types[i] + "\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
			waitFor(() -> page.isFinishing());
			assertEquals(ids[i], server.userByUid("uid-" + types[i]).type);
			assertEquals(server.userByUid("uid-" + types[i]).id, app.getUserID());
		}
	}

	@Test public void refusedSocialLoginShowsTheFailureToast() {
		// An empty uid from ShareSDK counts as a refused login: a toast is shown, nobody is signed
		// in and the page stays open.
		ShareSDK.setLocalUser("", "无名", null);
		PageWebViewActivity page = open(url("login"));
		page.jsCall("{\"task\":\"loginAction\",\"type\":\"Weibo\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
		waitFor(() -> "登录失败，请稍后重试，或联系管理员".equals(toast()));
		assertEquals("登录失败，请稍后重试，或联系管理员", toast());
		assertFalse(app.userIsLogin());
		assertFalse(page.isFinishing());
	}

	@Test public void verifiedPhoneNumberIsHandedToThePage() {
		RegisterPage.setLocalPhone("13900000009");
		PageWebViewActivity page = open(url("view_my_account_info"));
		page.jsCall("{\"task\":\"verifyPhoneNumber\"}");
		settle();
		// The verified number reaches the page with a "+86 " prefix, through
		// getPhoneNumberVerified.
		assertEquals("javascript:getPhoneNumberVerified('+86 13900000009');", view(page).getLastLoadedUrl());
	}

	@Test public void aPageCanLogInTheOwnerOfAVerifiedPhoneNumber() {
		Model.User u = server.addUser("手机肉友");
		u.phone = "+86 13900000002";
		RegisterPage.setLocalPhone("13900000002");
		PageWebViewActivity page = open(url("view_my_account_info"));
		page.jsCall("{\"task\":\"verifyPhoneNumber\",\"toDoOnPhoneVerified\":\"login\"}");
		waitFor(page::isFinishing);
		assertEquals(u.id, app.getUserID());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("yes", shadowOf(page).getResultIntent().getStringExtra("backFromLogin"));
		assertFalse(shadowOf(page).getResultIntent().hasExtra("whatToDoAfterLogin"));
	}

	@Test public void phoneLoginOfANewUserRegistersOnThePageThenLogsIn() throws Exception {
		RegisterPage.setLocalPhone("13900000001");
		PageWebViewActivity page = open(url("login"));
		page.jsCall("{\"task\":\"loginAction\",\"type\":\"Phone\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
		waitFor(() -> view(page).getLastLoadedUrl() != null);
		// No user has this number yet, so the page is asked to show its new-user form and nobody
		// is signed in.
		assertEquals("javascript:showNewUserFillFormForPhoneNumber('+86 13900000001');", view(page).getLastLoadedUrl());
		assertFalse(app.userIsLogin());

		// the page's form registers the number at the backend, then hands it back
		HttpURLConnection c = (HttpURLConnection) new URL(url("register_phone")).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("phoneNumber=" + URLEncoder.encode("+86 13900000001", "UTF-8") + "&nickname=" + URLEncoder.encode("手机肉友", "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		// the web view calls the bridge on its own thread
		Thread bridge = new Thread(() -> page.jsCall("{\"task\":\"registSuccess\",\"phoneNumber\":\"+86 13900000001\"}"));
		bridge.start();
		// Joining first ensures the task has been handed over before the test waits for the page
		// to finish.
		bridge.join();
		waitFor(() -> page.isFinishing());
		Model.User u = server.userByPhone("+86 13900000001");
		assertEquals(u.id, app.getUserID());
		// The nickname registered at the backend becomes the stored userName in USER_SETTING_FILE.
		assertEquals("手机肉友", app.getSharedPreferences(MyApp.USER_SETTING_FILE, 0).getString("userName", ""));
		assertEquals("yes", shadowOf(page).getResultIntent().getStringExtra("backFromLogin"));
	}

	@Test public void uploadImgSendsThePickedImageOrNewAvatarAndTellsThePage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Model.User u = server.addUser("传图肉友");
		signIn(u);
		File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), 800, 600);
		PageWebViewActivity page = open(url("add_wiki"));
		// A "normal" upload starts an image picker for a result; the picked file is uploaded with
		// itemId 4, and the page gets uploadImgFinish with the image id, its URL twice and the
		// flag "g1".
		page.jsCall("{\"task\":\"uploadImg\",\"type\":\"normal\",\"flag\":\"g1\",\"itemId\":4}");
		IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor(() -> view(page).getLastLoadedUrl() != null);
		Model.Image img = server.images.values().iterator().next();
		assertEquals(4, img.itemId);
		String url = server.imgBase + "/" + img.path;
		assertEquals("javascript:uploadImgFinish('success',''," + img.id + ",'" + url + "','" + url + "','g1')", view(page).getLastLoadedUrl());

		page.jsCall("{\"task\":\"uploadImg\",\"type\":\"icon\",\"flag\":\"me\",\"itemId\":0}");
		pick = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The last loaded URL is already set by the first upload, so the wait looks for this
		// call's flag "me" instead.
		waitFor(() -> view(page).getLastLoadedUrl().endsWith("'me')"));
		// An "icon" upload reports id -1 with the user's new icon URL, and the app's stored icon
		// changes to it.
		assertEquals("javascript:uploadImgFinish('success','',-1,'" + u.icon + "','" + u.icon + "','me')", view(page).getLastLoadedUrl());
		assertEquals(u.icon, app.getUserIcon());
	}

	@Test public void closeTaskClosesThePageAtOnceOrAfterItsMessage() {
		PageWebViewActivity page = open(url("view_my_ad"));
		// An empty msg closes the page at once; with a message, an alert is shown first and the
		// page finishes only when its positive button is pressed.
		page.jsCall("{\"task\":\"close\",\"msg\":\"\"}");
		assertTrue(page.isFinishing());
		PageWebViewActivity other = open(url("view_my_ad"));
		other.jsCall("{\"task\":\"close\",\"msg\":\"已提交\"}");
		settle();
		assertFalse(other.isFinishing());
		assertEquals("提醒: 已提交", alertText(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(other.isFinishing());
	}

	@Test public void reloadTaskPostsThePageAgain() {
		PageWebViewActivity page = open(url("view_my_ad"));
		page.jsCall("{\"task\":\"reloadWebView\"}");
		settle();
		assertEquals(2, view(page).posts);
		assertEquals(url("view_my_ad"), view(page).postedUrl);
	}

	@Test public void shareTaskLogsTheShareOrShowsTheFailure() {
		PageWebViewActivity page = open(url("view_my_ad"));
		page.jsCall("{\"task\":\"share\",\"shareTitle\":\"看看这盆\",\"shareUrl\":\"" + url("view_my_ad") + "\",\"ifWithAppIntroImg\":\"yes\",\"shareId\":12}");
		waitFor(() -> server.shareLogs.size() == 1);
		page.jsCall("{\"task\":\"share\",\"shareTitle\":\"看看\",\"shareUrl\":\"" + url("view_my_ad") + "\",\"ifWithAppIntroImg\":\"no\"}");
		waitFor(() -> server.shareLogs.size() == 2);
		// A share with shareId 12 is logged with itemId 12; a share without shareId is logged with
		// -99, and its value is the SinaWeibo platform id.
		assertEquals(12, server.shareLogs.get(0).itemId);
		assertEquals(-99, server.shareLogs.get(1).itemId);
		assertEquals(SinaWeibo.ID + "", server.shareLogs.get(1).value);
		// A share error reported by the platform callback shows the failure toast.
		page.onError(ShareSDK.getPlatform(page, SinaWeibo.NAME), Platform.ACTION_SHARE, new RuntimeException());
		settle();
		assertEquals("分享失败，请稍后重试，或联系管理员", toast());
	}
}
