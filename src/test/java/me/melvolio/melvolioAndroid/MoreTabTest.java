/*
 * Covers the More tab: the version title and upgrade link, the wiki data update, the invite share,
 * the web password, business contact, clearing the image cache, the developer plant walk, and the
 * exit dialog. Most tests start the app, switch to the tab through more(), and click its buttons.
 * Results are then checked as started intents, dialogs, toasts, or state on the backend and in the
 * app.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import melvolio.backend.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The More tab (its feedback: ComposeTest). */
public class MoreTabTest extends AppTestCase {

	/**
	 * Kept as a field so tests can check that the tab host, not the tab, finishes on exit.
	 */
	MainActivity main;

	MainAboutActivity more() {
		main = startApp();
		return (MainAboutActivity) tab(main, R.id.radio_button_main_tab_more);
	}

	/**
	 * Returns null while no dialog exists, so waitFor can poll it before one appears.
	 */
	String dialogTitle() {
		return dialog() == null ? null : shadowOf(dialog()).getTitle().toString();
	}

	@Test public void titleShowsTheVersionAndANewerAppIsOfferedForDownload() {
		// The backend offers 1.0.1 while the app reports 1.0.0. Waiting until the app records the
		// newer version before opening the tab ensures the upgrade view is visible.
		server.appVersion = "1.0.1";
		main = startApp();
		waitFor(() -> app.getNewVersion() > 0);
		MainAboutActivity about = (MainAboutActivity) tab(main, R.id.radio_button_main_tab_more);
		assertEquals(app.getString(R.string.app_name) + "v1.0.0", text(about, R.id.titleTextView));
		View upgrade = about.findViewById(R.id.upgradeApp);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		Intent download = nextStarted(about);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(app.getString(R.string.app_download_url), download.getDataString());
	}

	@Test public void wikiUpdateStoresTheNewPlantsOnceAndNamesThem() throws Exception {
		main = startApp();
		waitFor(() -> app.getNewWikiData() > 0);
		MainAboutActivity about = (MainAboutActivity) tab(main, R.id.radio_button_main_tab_more);
		View update = about.findViewById(R.id.updateWiki);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		waitFor(() -> "更新成功".equals(dialogTitle()));
		// The expected text lists the names of plants 7 and 8, each with a space before and after.
		String names = " " + server.plants.get(7).data.getString("name_cn") + " " + server.plants.get(8).data.getString("name_cn") + " ";
		assertEquals("更新成功: 新添加了大全资料：" + names, alertText(dialog()));
		// The local store grows from 6 plants to 8. The newest id and the "all" list entry follow,
		// and the update button hides.
		assertEquals(8, app.mgr.getCountAllPlant());
		assertEquals(8, app.wikiNewestId);
		assertEquals("全部 (8)", app.wikiListItem.get(0).showName);
		assertEquals(View.GONE, update.getVisibility());

		dialog().dismiss();
		update.performClick();
		waitFor(() -> "更新成功".equals(dialogTitle()) && dialog().isShowing());
		// A second update finds nothing new: the list is empty and the count stays at 8, so plants
		// are stored once.
		assertEquals("更新成功: 新添加了大全资料： ", alertText(dialog()));
		assertEquals(8, app.mgr.getCountAllPlant());
	}

	@Test public void wikiUpdateWithAnIncompletePlantStoresNothingAndSaysSo() throws Exception {
		// Plant 9 has only an id and a name. One incomplete plant makes the whole update fail, so
		// the count stays at 6 and plants 7 and 8 are not stored either.
		Model.Plant broken = new Model.Plant();
		broken.id = 9;
		broken.data = new JSONObject().put("id", 9).put("name_cn", "残缺");
		server.plants.put(9, broken);
		MainAboutActivity about = more();
		about.findViewById(R.id.updateWiki).performClick();
		waitFor(() -> "出错了，请稍后重试".equals(toast()));
		assertEquals("出错了，请稍后重试", toast());
		assertEquals(6, app.mgr.getCountAllPlant());
	}

	@Test public void inviteSharesTheAppAndLogsTheShare() {
		MainAboutActivity about = more();
		about.findViewById(R.id.buttonInvite).performClick();
		waitFor(() -> server.shareLogs.size() == 1);
		// The invite is logged on the server with item id -100 and value "1".
		assertEquals(-100, server.shareLogs.get(0).itemId);
		assertEquals("1", server.shareLogs.get(0).value);
	}

	@Test public void webPasswordAsksToLogInFirstThenShowsThePasswordOrTheRefusal() {
		MainAboutActivity about = more();
		about.findViewById(R.id.ButtonGetWebPass).performClick();
		// A guest is sent to a web page whose title asks them to log in first.
		assertOpens(nextStarted(about), PageWebViewActivity.class, "title", "您需要先登陆才能获得网页密码");

		Model.User u = login("weibo-pass", "要密码");
		about.findViewById(R.id.ButtonGetWebPass).performClick();
		waitFor(() -> "密码获得".equals(dialogTitle()));
		assertEquals("密码获得: 密码是 " + u.webPassword + ",网站登录的用户名是你的用户ID " + u.id, alertText(dialog()));

		// Changing the stored uid so it no longer matches the server user makes the backend
		// refuse. The refusal comes in a dialog with an empty title.
		app.setUserUID("not-" + u.uid);
		about.findViewById(R.id.ButtonGetWebPass).performClick();
		waitFor(() -> dialogTitle() != null && dialogTitle().isEmpty());
		assertEquals("请先登录", alertText(dialog()));
	}

	@Test public void businessContactAsksGuestsForTheirContact() {
		MainAboutActivity about = more();
		about.findViewById(R.id.ButtonContact).performClick();
		Intent compose = nextStarted(about);
		// The compose screen targets user 21. A guest's default text asks for contact details; a
		// signed-in user gets a shorter text.
		assertEquals("21", compose.getStringExtra("userId"));
		assertEquals("合作联系", compose.getStringExtra("title"));
		assertEquals("（您好！因为您没有登陆，所以请在留言里填上您的联系方式（邮件／手机），以便工作人员能联系到您）", compose.getStringExtra("defaultContent"));
		signIn(server.addUser("合作方"));
		about.findViewById(R.id.ButtonContact).performClick();
		assertEquals("（您好！如果您想与我们合作，请留言给我们）", nextStarted(about).getStringExtra("defaultContent"));
	}

	@Test public void clearingTheImageCacheAsksFirstThenEmptiesIt() throws Exception {
		// A file is written at the disc cache path for a known key, so the clear can be checked by
		// the file's existence.
		File cached = app.getImageLoader().getDiscCache().get("http://127.0.0.1:8765/img/plants/1/icon.jpg");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		MainAboutActivity about = more();
		about.findViewById(R.id.ButtonClearDisc).performClick();
		assertEquals("清除图片缓存", dialogTitle());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "缓存已清理".equals(toast()));
		assertEquals("缓存已清理", toast());
		assertFalse(cached.exists());
	}

	@Test public void developerButtonsWalkEveryPlantIdThroughTheBackend() {
		MainAboutActivity about = more();
		// The first click, before any plant data is loaded, sends nothing. After fetchDBData fills
		// tempPlantList, each click sends one item info set per plant id 1 to 8, so two clicks
		// give 16 with ids cycling 1 to 8.
		about.findViewById(R.id.fetchDBItemImages).performClick();
		about.findViewById(R.id.fetchDBData).performClick();
		waitFor(() -> ReflectionHelpers.getField(about, "tempPlantList") != null);
		about.findViewById(R.id.fetchDBItemImages).performClick();
		waitFor(() -> server.itemInfoSets.size() == 8);
		about.findViewById(R.id.fetchDBItemImages).performClick();
		waitFor(() -> server.itemInfoSets.size() == 16);
		for (int i = 0; i < 16; i++) {
			assertEquals(i % 8 + 1, server.itemInfoSets.get(i).itemId);
		}
	}

	@Test public void backKeyAsksBeforeLeavingTheApp() {
		MainAboutActivity about = more();
		about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.tab_exit_app_alert_title), dialogTitle());
		assertFalse(main.isFinishing());
		// Unlike the host test, the host finishes at once on Yes, with no waiting.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
