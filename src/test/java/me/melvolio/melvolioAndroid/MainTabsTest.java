/*
 * Covers what the tab host itself does: unread badges computed from backend counts, the exit
 * dialog that the back key raises on any tab, and the opening ad. The ad tests publish an ad on
 * the backend and start the app. They capture the ad activity's intent, then start it with
 * follow() so each tap can be checked against the next started intent.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import melvolio.backend.Model;

import org.json.JSONObject;
import org.junit.Test;

/** What the tab host itself does: badges, the exit dialog, the opening ad (switching tabs: AppStartTest). */
public class MainTabsTest extends AppTestCase {

	/** Starts the app with this opening ad at the backend; returns the ad screen's intent, as the app starts it over its tabs. */
	private Intent openingAd(String type, String value) throws Exception {
		String img = server.url("ads/open.png");
		server.openAd = new JSONObject().put("imgUrl", img).put("adType", type).put("adValue", value);
		MainActivity main = startApp();
		// A one-element array lets the lambda given to waitFor store the intent it polls for,
		// since a lambda cannot assign a local variable.
		Intent[] ad = new Intent[1];
		waitFor(() -> (ad[0] = nextStarted(main)) != null);
		// The ad screen must get the image URL, type and value exactly as the backend published
		// them; the checked intent is returned for the caller to start.
		return assertOpens(ad[0], PageOpenAdActivity.class, "imgUrl", img, "adType", type, "adValue", value);
	}

	@Test public void badgesShowTheUnreadCountsTheBackendReports() {
		Model.User me = server.addUser("肉友乙"), other = server.addUser("肉友丙");
		server.addMessage(other, me, "你好");
		server.addMessage(other, me, "在吗");
		server.addComment(other, server.addPost(me, 101, "我的静夜", "刚买的"), "好看");
		server.follow(other, me);
		server.appVersion = "9.9.9";
		signIn(me);

		MainActivity main = startApp();
		TextView account = (TextView) main.findViewById(R.id.main_tab_user_page_badge_account);
		// the wiki tab polls unread messages and comments
		waitFor(() -> account.getText().toString().equals("3"));
		assertEquals(View.VISIBLE, account.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_user_page_badge_more).getVisibility());
		// the account tab adds new fans and notices (a comment and a follow notice)
		tab(main, R.id.radio_button_main_tab_account);
		int all = 3 + server.newFans(me) + server.unreadNotices(me);
		waitFor(() -> account.getText().toString().equals(all + ""));
		assertEquals(6, all);
		assertEquals(all + "", account.getText().toString());
	}

	@Test public void backOnATabAsksToExitAndYesClosesTheApp() {
		MainActivity main = startApp();
		Activity forum = tab(main, R.id.radio_button_main_tab_forum);
		// Back goes to the child tab activity, not the host, yet the host shows the dialog and
		// stays open until Yes is pressed.
		forum.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog().isShowing());
		assertFalse(main.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
		assertTrue(main.isFinishing());
	}

	@Test public void openingAdShowsOverTheTabsAndItsTapOpensItsTarget() throws Exception {
		Model.Post post = server.post("欢迎来到多肉论坛（新手必读）");
		// For an "article" ad the value is the post id as a string; the tap must turn it back into
		// the int extra articleID.
		Intent adIntent = openingAd("article", post.id + "");
		PageOpenAdActivity ad = follow(adIntent);
		ImageView image = (ImageView) ad.findViewById(R.id.imageViewOpenAd);
		waitFor(() -> image.getDrawable() != null);
		assertNotNull(image.getDrawable());
		image.performClick();
		assertOpens(nextStarted(ad), PageArticleDetailActivity.class, "articleID", post.id);
		assertTrue(ad.isFinishing());

		// a web page's or the map's ad
		ad = follow(new Intent(adIntent).putExtra("adType", "web").putExtra("adValue", "http://127.0.0.1:8765/site/spring"));
		ad.findViewById(R.id.imageViewOpenAd).performClick();
		// A "web" ad opens its URL with an empty title. A "map" ad ignores its empty value. In
		// every case the ad screen finishes after the tap.
		assertOpens(nextStarted(ad), PageWebViewActivity.class, "url", "http://127.0.0.1:8765/site/spring", "title", "");
		assertTrue(ad.isFinishing());
		ad = follow(new Intent(adIntent).putExtra("adType", "map").putExtra("adValue", ""));
		ad.findViewById(R.id.imageViewOpenAd).performClick();
		assertOpens(nextStarted(ad), PageShopMapActivity.class);
		assertTrue(ad.isFinishing());
	}

	@Test public void skipClosesTheOpeningAdWithoutFollowingIt() throws Exception {
		PageOpenAdActivity ad = follow(openingAd("article", "1"));
		ad.findViewById(R.id.buttonOpenAdExit).performClick();
		assertTrue(ad.isFinishing());
		// Skipping must start nothing at all, so the app-wide nextStarted() is checked, not just
		// starts from the ad screen.
		assertNull(nextStarted());
	}

	@Test public void noOpeningAdShowsNothing() {
		MainActivity main = startApp();
		// Settling lets pending background work finish, so a late ad launch would still be caught
		// by the null check.
		settle();
		assertNull(nextStarted(main));
	}
}
