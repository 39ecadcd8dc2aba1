package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import melvolio.backend.Model;

import org.junit.Test;

/** The tab host's own jobs: badges, the exit dialog, the opening ad (switching tabs: AppStartTest). */
public class MainTabsTest extends AppTestCase {

	/** Logs a backend user in the quick way (for screens other than the login page). */
	static void signIn(MyApp app, Model.User u) {
		app.setUserID(u.id);
		app.setUserUID(u.uid);
		app.saveUserSettingToPhone();
	}

	/** waitFor, three times as long: the first start in a fresh JVM on a busy machine is slow. */
	static void patiently(BooleanSupplier condition) {
		for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) waitFor(condition);
	}

	/** Waits for the next activity the app starts. */
	static Intent waitForStart(Activity from) {
		Intent[] next = new Intent[1];
		patiently(() -> (next[0] = nextStarted(from)) != null);
		return next[0];
	}

	@Test public void badgesShowTheUnreadCountsTheBackendReports() {
		Model.User me = server.addUser("肉友乙"), other = server.addUser("肉友丙");
		server.addMessage(other, me, "你好");
		server.addMessage(other, me, "在吗");
		server.addComment(other, server.addPost(me, 101, "我的静夜", "刚买的"), "好看");
		server.follow(other, me);
		server.appVersion = "9.9.9";
		signIn(app, me);

		MainActivity main = startApp();
		TextView account = (TextView) main.findViewById(R.id.main_tab_user_page_badge_account);
		// the wiki tab polls unread messages and comments
		patiently(() -> account.getText().toString().equals("3"));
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
		forum.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog().isShowing());
		assertFalse(main.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(main::isFinishing);
		assertTrue(main.isFinishing());
	}

	@Test public void openingAdShowsOverTheTabsAndItsTapOpensItsTarget() throws Exception {
		Model.Post post = server.post("欢迎来到多肉论坛（新手必读）");
		server.openAd.put("adType", "article").put("adValue", post.id + "");
		MainActivity main = startApp();
		Intent adIntent = waitForStart(main);
		assertEquals(PageOpenAdActivity.class.getName(), adIntent.getComponent().getClassName());
		assertEquals(server.openAd.getString("imgUrl"), adIntent.getStringExtra("imgUrl"));
		PageOpenAdActivity ad = follow(adIntent);
		ad.findViewById(R.id.imageViewOpenAd).performClick();
		Intent target = nextStarted(ad);
		assertEquals(PageArticleDetailActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(post.id, target.getIntExtra("articleID", 0));
		assertTrue(ad.isFinishing());
	}

	@Test public void noOpeningAdShowsNothing() {
		server.openAd = null;
		MainActivity main = startApp();
		settle();
		assertNull(nextStarted(main));
	}
}
