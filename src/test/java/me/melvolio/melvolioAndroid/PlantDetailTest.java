/*
 * Exercises the plant detail page in Robolectric against the backend server the base test case
 * runs. Each test opens the page with a plantId extra, either directly through open or by clicking
 * a wiki grid cell. It then drives the page's buttons and checks views, toasts, dialogs, started
 * intents and what the server recorded. RecordedShare replaces OnekeyShare.show so the share test
 * can read the content map the page built. The page field must be set by open or follow before
 * text or resourceOf is used.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The plant page. */
@Config(shadows = PlantDetailTest.RecordedShare.class, instrumentedPackages = "cn.sharesdk.onekeyshare")
public class PlantDetailTest extends AppTestCase {

	/** Keeps what the app hands the share stand-in (its content), which shows nothing when no callback is set. */
	@Implements(OnekeyShare.class)
	public static class RecordedShare {
		/**
		 * Static so a test can read it without holding the OnekeyShare instance; it keeps its last
		 * value across tests, so it is only meaningful after a share click in the same test.
		 */
		public static HashMap<String, Object> shown;
		/**
		 * Robolectric injects the OnekeyShare object being shadowed; its private "content" field
		 * holds the map the page filled in before showing.
		 */
		@RealObject private OnekeyShare real;

		/**
		 * Replaces show entirely, so no share sheet is drawn; the content map is read by
		 * reflection at the moment the page would display it.
		 */
		@Implementation
		protected void show(Context context) {
			shown = ReflectionHelpers.getField(real, "content");
		}
	}

	/**
	 * Set by open or by follow in the grid test; text and resourceOf read from it, so it must be
	 * set before they are called.
	 */
	private PagePlantDetailActivity page;

	/** Opens the page as the wiki grid and the search do: extra plantId, then waits for the backend's answers. */
	private PagePlantDetailActivity open(int plantId) {
		page = start(PagePlantDetailActivity.class, new Intent().putExtra("plantId", plantId));
		// Waits for exactly one recorded plant visit on the server and a non-empty likers title,
		// so both backend answers have been drawn; asserting any earlier would race the
		// asynchronous loading.
		waitFor(() -> server.plantVisits.size() == 1 && text(R.id.plantDetailWhoLikeTitle).length() > 0);
		return page;
	}

	/**
	 * Throws ClassCastException if the id does not name a TextView.
	 */
	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the Robolectric shadow of the ImageView's drawable which resource it was created from,
	 * so water and sun levels can be compared as drawable ids.
	 */
	private int resourceOf(int imageViewId) {
		return shadowOf(((ImageView) page.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	@Test public void openedFromTheWikiGridItShowsThePlantItsLikersAndTheBackendsNewerRecord() throws Exception {
		Model.User fan = server.addUser("粉丝");
		like(fan, BackendServer.PLANT, 1);
		// Changes the backend's record for plant 1 so that values drawn from the backend can be
		// told apart from the locally stored record; water 1 and sun 5 are later checked as icons.
		server.plants.get(1).data.put("description", "新的介绍").put("name_en", "Echeveria x").put("other_names", "新别名")
				.put("home", "新产地").put("feed", "新的养护").put("water", 1).put("sun", 5);
		// The main activity hosts its tabs through a LocalActivityManager, and at start the
		// current one is the wiki tab.
		MainWikiActivity wiki = (MainWikiActivity) startApp().getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) wiki.findViewById(R.id.wikiShowGridView);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals("虹之玉", WikiTabTest.cells(grid, R.id.wikiName).get(0)); // hongzhiyu comes first by pinyin
		grid.getAdapter().getView(2, null, grid).performClick(); // 静夜
		// assertOpens checks that the started intent targets the detail page with plantId 1, and
		// follow makes that activity the page under test.
		page = follow(assertOpens(nextStarted(wiki), PagePlantDetailActivity.class, "plantId", 1));
		// The new description appearing means the backend's record has arrived and been drawn.
		waitFor(() -> text(R.id.plantDetailInfoTextView).equals("新的介绍"));
		assertEquals("静夜", text(R.id.plantDetailNameText));
		assertEquals("景天科 石莲花属", text(R.id.plantDetailKeshuTextView));
		assertEquals("拉丁名：Echeveria x", text(R.id.plantDetailLadingTextView)); // the newer record is drawn over the stored one
		assertEquals("别名：新别名", text(R.id.plantDetailBiechengTextView));
		assertEquals("原产地：新产地", text(R.id.plantDetailYuanchanTextView));
		assertEquals("新的养护", text(R.id.plantDetailFeedInfo));
		assertEquals(1, ((ViewGroup) page.findViewById(R.id.wikiGallery)).getChildCount());
		// With water 1, the first water icon gets the "yes" drawable and the second the "no" one;
		// sun 5 fills up to the fifth sun icon.
		assertEquals(R.drawable.small_icon_water_yes, resourceOf(R.id.water1));
		assertEquals(R.drawable.small_icon_water_no, resourceOf(R.id.water2));
		assertEquals(R.drawable.small_icon_sun_yes, resourceOf(R.id.sun5));
		assertEquals("1人收藏", text(R.id.plantDetailWhoLikeTitle));
		// One liker means the first avatar slot is shown and the second is GONE.
		assertEquals(View.VISIBLE, page.findViewById(R.id.plantDetailWhoLike1).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.plantDetailWhoLike2).getVisibility());
		// The newer record is not only drawn but also written to the local store read through
		// app.mgr.
		assertEquals("新的介绍", app.mgr.queryPlantByPlantId(1).description);
		// Opening through the grid still leads to exactly one visit on the server.
		assertEquals(1, server.plantVisits.size());
		assertEquals("多肉专用配土，买二送一", text(page.findViewById(R.id.GoogleAdContaner), R.id.adText));
	}

	/**
	 * Two clicks: the first shows the panel, the second leaves it INVISIBLE rather than GONE.
	 */
	@Test public void theAddInfoButtonTogglesItsPanel() {
		open(1);
		View panel = page.findViewById(R.id.addInfoBlock);
		page.findViewById(R.id.wikiaddinfo).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		page.findViewById(R.id.wikiaddinfo).performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test public void cancelHidesTheAddInfoPanel() {
		open(1);
		page.findViewById(R.id.wikiaddinfo).performClick();
		page.findViewById(R.id.wikiactioncancelInfo).performClick();
		assertEquals(View.INVISIBLE, page.findViewById(R.id.addInfoBlock).getVisibility());
	}

	@Test public void addedInfoGoesToTheBackend() {
		open(3);
		page.findViewById(R.id.wikiaddinfo).performClick();
		((EditText) page.findViewById(R.id.wikiactiontextfield)).setText(" 夏天要通风 ");
		page.findViewById(R.id.wikiactionsendinfo).performClick();
		waitFor(() -> "添加成功".equals(toast()));
		// The sent text is trimmed of its surrounding spaces, and itemId is the plant id the page
		// was opened with.
		assertEquals("夏天要通风", server.plantInfos.get(0).value);
		assertEquals(3, server.plantInfos.get(0).itemId);
		// After a successful send the panel is GONE, unlike the toggle and cancel, which leave it
		// INVISIBLE.
		assertEquals(View.GONE, page.findViewById(R.id.addInfoBlock).getVisibility());
	}

	@Test public void aRefusalGivingNoReasonIsToldAsAnError() throws Exception {
		open(3);
		// From here every request gets this body, so the send is refused without a reason and the
		// page falls back to its generic error toast.
		answerAll("{\"data\":{\"status\":\"error\"}}"); // a backend that refuses with no "error" field
		page.findViewById(R.id.wikiaddinfo).performClick();
		((EditText) page.findViewById(R.id.wikiactiontextfield)).setText("夏天要通风");
		page.findViewById(R.id.wikiactionsendinfo).performClick();
		waitFor(() -> toast() != null);
		assertEquals("出错了，请稍后重试", toast());
	}

	@Test public void blankInfoIsNotSent() {
		open(3);
		page.findViewById(R.id.wikiaddinfo).performClick();
		((EditText) page.findViewById(R.id.wikiactiontextfield)).setText("  ");
		page.findViewById(R.id.wikiactionsendinfo).performClick();
		// Nothing is sent, so there is no server answer to wait for; settle only lets pending UI
		// work run before the toast is read.
		settle();
		assertEquals("请输入内容", toast());
		assertTrue(server.plantInfos.isEmpty());
	}

	@Test public void aPickedImageIsUploadedForThePlant() throws Exception {
		signIn(server.addUser("传图者"));
		open(2);
		page.findViewById(R.id.wikiaddimg).performClick();
		// The add-image button starts the system document picker for a result.
		ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A5");
		// A 4x3 JPEG is encoded in memory and registered under the picked content Uri, so the page
		// reads these bytes through the content resolver.
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		waitFor(() -> "图片添加成功".equals(toast()));
		assertEquals(1, server.plants.get(2).images.size());
		// The stored image is 4 wide, the width of the JPEG that was picked.
		assertEquals(4, server.plants.get(2).images.get(0).width);
	}

	@Test public void aLikersAvatarOpensTheirHome() {
		Model.User fan = server.addUser("粉丝");
		like(fan, BackendServer.PLANT, 4);
		open(4);
		// The head icon inside the first liker slot is what opens that user's home.
		page.findViewById(R.id.plantDetailWhoLike1).findViewById(R.id.headIconImageView).performClick();
		assertOpens(nextStarted(page), PageUserHomeActivity.class, "userID", fan.id);
	}

	@Test public void backClosesThePage() {
		open(1);
		page.findViewById(R.id.buttonBack).performClick();
		assertTrue(page.isFinishing());
	}

	@Test public void buyOpensTheShopSearchForThePlant() {
		open(1);
		page.findViewById(R.id.buttonBuy).performClick();
		// extraValue carries the plant's Chinese name and its alias, separated by a space.
		assertOpens(nextStarted(page), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/shop/item_by_key", "title", "导购",
				"extraValue", "静夜 德氏石莲花");
	}

	@Test public void likeAndUnlikeSwapTheButtons() {
		Model.User u = signIn(server.addUser("收藏者"));
		open(5);
		page.findViewById(R.id.buttonLike).performClick();
		waitFor(() -> "收藏成功".equals(toast()));
		assertTrue(server.liked(u, BackendServer.PLANT, 5));
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonLike_yes).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.buttonLike).getVisibility());
		page.findViewById(R.id.buttonLike_yes).performClick();
		waitFor(() -> "收藏已取消".equals(toast()));
		assertFalse(server.liked(u, BackendServer.PLANT, 5));
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonLike).getVisibility());
	}

	@Test public void aRefusedLikeIsShownInADialog() {
		Model.User u = signIn(server.addUser("收藏者"));
		open(5);
		// The server already holds this like, so the page's like request is refused, and the
		// refusal text is shown in an alert dialog.
		like(u, BackendServer.PLANT, 5); // liked meanwhile, elsewhere
		page.findViewById(R.id.buttonLike).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("你已经收藏过了", alertText(dialog()));
	}

	@Test public void likingLoggedOutGoesThroughTheLoginPageAndBack() {
		open(5);
		page.findViewById(R.id.buttonLike).performClick();
		// Liking while logged out starts the login page for a result, with request code 4 and a
		// title explaining why.
		ShadowActivity.IntentForResult gate = gate(page);
		assertEquals(4, gate.requestCode);
		assertEquals("登陆后就可以收藏啦", gate.intent.getStringExtra("title"));
		// Completes the login with that account id and nickname and hands the result back to the
		// plant page.
		loginFrom(page, gate.intent, "weibo-9", "新肉友");
		settle();
		assertEquals("登陆成功，请继续之前的操作", toast());
		assertTrue(app.userIsLogin());
	}

	@Test public void shareHandsThePlantToTheShareSheet() {
		open(1);
		page.findViewById(R.id.buttonShare).performClick();
		// The title joins the Chinese name, the Latin name in parentheses and the alias; the url
		// is the site's wiki page for plant id 1.
		assertEquals("多肉植物百科：静夜(Echeveria derenbergii),别名：德氏石莲花", RecordedShare.shown.get("title"));
		assertEquals("http://127.0.0.1:8765/site/wiki/1", RecordedShare.shown.get("url"));
	}
}
