/*
 * Tests the web cell an article can hold: cell() adds a "webcell" entry to a new post's content,
 * opens the article and takes the object the cell's WebView registered as "android". Each test
 * passes JSON tasks to that bridge's jsCall, as the page would, and checks the dialogs, started
 * screens, WebView loads and backend state that follow. The fields a and wv are set by cell() and
 * read by later helpers such as picker() and pick(), so cell() must run first in every test.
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

import java.io.File;
import java.util.List;

import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter.ListItem;

import melvolio.backend.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** An article's web cell and the tasks its page hands to android.jsCall. */
public class ArticleWebCellTest extends ArticleTestCase {
	/**
	 * The cell page the bridge answers; aCellPageOnAnotherHostIsLoadedPlain shows that a page on
	 * another host, even one naming this address in its query, gets no answer.
	 */
	static final String CELL = "http://127.0.0.1:8765/web/cell/vote";

	private PageArticleDetailActivity a;
	private WebView wv;

	/** Opens an article holding a web cell, shows the cell and returns what its page calls as "android". */
	private ListItem cell() throws Exception {
		return cell(CELL);
	}

	private ListItem cell(String action) throws Exception {
		Model.Post post = server.addPost(server.user(21), 101, "投票：最喜欢的景天", "请在下面投票。");
		// The cell goes after the post's text, so the article has a "webCell" row for row() to
		// find.
		post.content.add(new JSONObject().put("type", "webcell").put("action", action));
		a = open(post.id);
		wv = (WebView) row(a, "webCell").findViewById(R.id.webViewCell);
		// The registered interface is the row's own ListItem, which is why the bridge is typed as
		// one.
		return (ListItem) shadowOf(wv).getJavascriptInterface("android");
	}

	/** The page calls android.jsCall(json). */
	private static void js(ListItem bridge, String json) {
		// Tests write JSON with single quotes to avoid escaping in Java strings; a message
		// containing an apostrophe would be turned into a double quote as well.
		bridge.jsCall(json.replace('\'', '"'));
		settle();
	}

	@Test public void alertsAndUnknownTasksShowAReminder() throws Exception {
		ListItem bridge = cell();
		js(bridge, "{'task':'alert','msg':'投票成功'}");
		assertEquals("提醒: 投票成功", alertText(dialog()));
		js(bridge, "{'task':'dance'}");
		assertEquals("提醒: 你的app不支持此功能，请升级到最新版", alertText(dialog()));
	}

	@Test public void gotoUrlReloadsTheCellOrOpensAPageWithItsParameters() throws Exception {
		ListItem bridge = cell();
		// With inNewPage "no" the URL is posted into the same WebView, not opened as a new screen.
		js(bridge, "{'task':'gotoUrl','url':'http://127.0.0.1:8765/web/cell/result','inNewPage':'no','postPara':''}");
		assertEquals("http://127.0.0.1:8765/web/cell/result", web(wv).postedUrl);
		js(bridge, "{'task':'gotoUrl','url':'http://127.0.0.1:8765/web/vote','inNewPage':'yes','postPara':'voteId:3;choice:2'}");
		Intent page = assertOpens(nextStarted(), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/web/vote", "title", "");
		// postPara "voteId:3;choice:2" is split at ';' into two "key:value" extras; they are
		// sorted because their order is not checked.
		assertEquals(List.of("choice:2", "voteId:3"), page.getStringArrayListExtra("postPara").stream().sorted().toList());
	}

	@Test public void gotoUserArticleAndWikiOpenThem() throws Exception {
		ListItem bridge = cell();
		js(bridge, "{'task':'gotoUser','id':21}");
		assertOpens(nextStarted(), PageUserHomeActivity.class, "userID", 21);
		js(bridge, "{'task':'gotoArticle','id':2}");
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", 2);
		js(bridge, "{'task':'gotoWiki','id':5}");
		assertOpens(nextStarted(), PagePlantDetailActivity.class, "plantId", 5);
	}

	@Test public void aCellPageOnAnotherHostIsLoadedPlainAndGetsNoAnswerFromTheBridge() throws Exception {
		String other = "http://localhost:8765/shop?from=127.0.0.1";
		ListItem bridge = cell(other);
		// Zero posts and the plain URL as last load show the other-host page was loaded with
		// loadUrl, not posted.
		assertEquals(0, web(wv).posts);
		assertEquals(other, shadowOf(wv).getLastLoadedUrl());
		js(bridge, "{'task':'gotoUser','id':21}");
		assertNull(nextStarted());

		bridge = cell();
		// Navigating away from the cell's host mid-session turns the bridge off, and returning to
		// CELL at onPageStarted turns it back on.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://localhost:8765/shop", null);
		js(bridge, "{'task':'gotoUser','id':21}");
		assertNull(nextStarted());
		shadowOf(wv).getWebViewClient().onPageStarted(wv, CELL, null);
		js(bridge, "{'task':'gotoUser','id':21}");
		assertOpens(nextStarted(), PageUserHomeActivity.class, "userID", 21);
	}

	@Test public void showAndHideLoading() throws Exception {
		ListItem bridge = cell();
		js(bridge, "{'task':'showLoading'}");
		android.app.ProgressDialog loading = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The message checked is the one the loading dialog shows.
		assertEquals("刷新文章中", shadowOf(loading).getMessage().toString());
		js(bridge, "{'task':'hideLoading'}");
		assertFalse(loading.isShowing());
	}

	@Test public void loginFromTheCellReloadsItAsTheNewUser() throws Exception {
		ListItem bridge = cell();
		js(bridge, "{'task':'login'}");
		// A login task starts the login screen for a result with LOGIN_BY_WEBCELL as its request
		// code.
		assertEquals(PageArticleDetailActivity.LOGIN_BY_WEBCELL, gate(a).requestCode);
		js(bridge, "{'task':'login'}");
		// Cleared so the check below proves a fresh post after login rather than the first load.
		web(wv).postedUrl = null;
		Model.User me = loginFrom(a, gate(a).intent, "weibo-88", "肉友丁");
		settle();
		assertEquals(CELL, web(wv).postedUrl);
		// The reload posts the cell again with the new user's id among its form fields.
		assertTrue(web(wv).postedData.contains("&userID=" + me.id + "&"));
		// peek leaves the queue intact, so the next assert can see that a login task after sign-in
		// queued no new screen.
		IntentForResult last = shadowOf(a).peekNextStartedActivityForResult();
		js(bridge, "{'task':'login'}");
		assertSame(last, shadowOf(a).peekNextStartedActivityForResult());
	}

	@Test public void verifiedPhoneIsBoundAndTheCellReloadedUnlessAnotherUserHasIt() throws Exception {
		Model.User me = signIn(server.addUser("肉友乙"));
		ListItem bridge = cell();
		// Sets the number the SMS verification page reports as verified.
		cn.smssdk.gui.RegisterPage.setLocalPhone("13900000001");
		web(wv).postedUrl = null;
		js(bridge, "{'task':'verifyPhoneNumber'}");
		// Binding and reloading happen asynchronously, so the test waits for the cell's next post.
		waitFor(() -> web(wv).postedUrl != null);
		// The stored number carries the "+86 " prefix before the digits reported.
		assertEquals("+86 13900000001", me.phone);
		assertEquals(CELL, web(wv).postedUrl);

		signIn(server.addUser("肉友丙"));
		// A second user verifying the same number is refused, and confirming the alert closes the
		// article.
		js(cell(), "{'task':'verifyPhoneNumber'}");
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("提醒: 本手机号已被绑定过，请换一个手机号", alertText(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	private IntentForResult picker(ListItem bridge, String type) {
		// The flag and itemId sent here come back in the page's answer and the stored image.
		js(bridge, "{'task':'uploadImg','type':'" + type + "','flag':'pic1','itemId':7}");
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertEquals("image/jpeg", picker.intent.getType());
		assertEquals(97, picker.requestCode);
		return picker;
	}

	private String pick(IntentForResult picker, File file) {
		String before = shadowOf(wv).getLastLoadedUrl();
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Waits for a new load rather than a fixed time, because the upload answers
		// asynchronously.
		waitFor(() -> shadowOf(wv).getLastLoadedUrl() != before);
		return shadowOf(wv).getLastLoadedUrl();
	}

	@Test public void uploadedImagesAndIconsAreHandedBackToThePage() throws Exception {
		// Storage is marked mounted before picking so the photo can be handled; jpeg() writes an
		// 800 by 600 test image.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = jpeg(new File(app.getCacheDir(), "photo.jpg"), 800, 600);
		Model.User me = signIn(server.addUser("肉友乙"));
		ListItem bridge = cell();
		String js = pick(picker(bridge, "normal"), photo);
		Model.Image img = server.images.values().iterator().next();
		// A "normal" upload is stored under the itemId the page sent.
		assertEquals(7, img.itemId);
		String url = "http://127.0.0.1:8765/img/" + img.path;
		// The answer names the image id, its URL twice and the page's flag "pic1".
		assertEquals("javascript:uploadImgFinish('success','',"+ img.id + ",'" + url + "','" + url + "','pic1')", js);

		// An "icon" upload becomes the user's icon, stored both on the server and in the app, and
		// is answered with id -1.
		js = pick(picker(bridge, "icon"), photo);
		assertEquals(me.icon, app.getUserIcon());
		assertTrue(js, js.startsWith("javascript:uploadImgFinish('success','',-1,'" + me.icon + "'"));
	}

	@Test public void aPickedFileThatIsNoImageIsReportedAndACancelledPickSendsNothing() throws Exception {
		signIn(server.addUser("肉友乙"));
		ListItem bridge = cell();
		shadowOf(a).receiveResult(picker(bridge, "normal").intent, Activity.RESULT_CANCELED, null);
		settle();
		// A cancelled pick sends no script to the page at all.
		assertNull(shadowOf(wv).getLastLoadedUrl());
		// gone.jpg is never created, so reading it fails and the page gets an error with id 0
		// while the server stores nothing.
		String js = pick(picker(bridge, "normal"), new File(app.getCacheDir(), "gone.jpg"));
		assertTrue(js, js.startsWith("javascript:uploadImgFinish('error','添加图片出错了，请缩小一下图片或者换一张试试',0"));
		assertTrue(server.images.isEmpty());
	}

	@Test public void closeEndsTheArticleAtOnceOrAfterItsMessage() throws Exception {
		// An empty message closes the article at once; a non-empty one shows an alert first and
		// closes only when it is confirmed.
		js(cell(), "{'task':'close','msg':''}");
		assertTrue(a.isFinishing());
		js(cell(), "{'task':'close','msg':'投票已结束'}");
		assertFalse(a.isFinishing());
		assertEquals("提醒: 投票已结束", alertText(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test public void shareFromTheCellIsLoggedAsAPageShare() throws Exception {
		js(cell(), "{'task':'share','shareTitle':'投票','shareUrl':'http://127.0.0.1:8765/site/vote','ifWithAppIntroImg':'yes'}");
		// The share is logged asynchronously, so the test waits for the first log entry.
		waitFor(() -> !server.shareLogs.isEmpty());
		assertEquals(-99, server.shareLogs.get(0).itemId);
	}
}
