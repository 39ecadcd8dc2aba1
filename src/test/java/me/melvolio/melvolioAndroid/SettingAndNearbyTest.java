/*
 * Covers the user settings page and the nearby users page. Settings tests click the four
 * checkboxes and compare the boxes with the app's stored flags and the backend user's notifySet
 * string, also after a restart and after a logout and login. Nearby tests place users on the
 * server and set the device position, then check which users are listed, in what order, and where
 * a row leads.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.baidu.location.LocationClient;

import java.util.List;
import java.util.stream.Collectors;

import me.melvolio.melvolioAndroid.module.FriendNearbyIconGridAdapter;
import melvolio.backend.Model;

import org.junit.Test;

public class SettingAndNearbyTest extends AppTestCase {

	/**
	 * Reads the boxes in a fixed order of message, comment, sync and location, the same order
	 * stored uses, so the two arrays compare element by element.
	 */
	private static boolean[] boxes(Activity settings) {
		int[] ids = { R.id.checkBoxMessageAlert, R.id.checkBoxCommentAlert, R.id.checkBoxSyncToSocial, R.id.checkBoxShowLocation };
		boolean[] checked = new boolean[4];
		for (int i = 0; i < 4; i++) checked[i] = ((CheckBox) settings.findViewById(ids[i])).isChecked();
		return checked;
	}

	/**
	 * A stored flag of 1 counts as on; any other value counts as off.
	 */
	private boolean[] stored() {
		return new boolean[] { app.getUserGetMessageAlert() == 1, app.getUserGetCommentAlert() == 1,
				app.getUserAutoSyncToSocial() == 1, app.getUserShowLocation() == 1 };
	}

	@Test public void eachSettingChangeIsKeptAfterARestartAndOnTheBackend() {
		Model.User me = login("weibo-7", "肉友丁");
		PageUserSettingActivity settings = fromAccountTab(R.id.btnSetting, PageUserSettingActivity.class);
		// The defaults are message and comment alerts on, sync and location off.
		assertArrayEquals(new boolean[] { true, true, false, false }, boxes(settings));
		settings.findViewById(R.id.checkBoxMessageAlert).performClick();
		// Each click waits for its stored flag to flip before the next one, so the backend updates
		// never overlap.
		waitFor(() -> app.getUserGetMessageAlert() == 0);
		settings.findViewById(R.id.checkBoxCommentAlert).performClick();
		waitFor(() -> app.getUserGetCommentAlert() == 0);
		settings.findViewById(R.id.checkBoxSyncToSocial).performClick();
		waitFor(() -> app.getUserAutoSyncToSocial() == 1);
		settings.findViewById(R.id.checkBoxShowLocation).performClick();
		waitFor(() -> app.getUserShowLocation() == 1);
		// The backend keeps only the options that are on, as a comma-separated list.
		assertEquals("social,showlocation", me.notifySet);

		// Running the application's onCreate again stands for a restart; the flags must come back
		// from storage unchanged.
		app.onCreate();
		boolean[] expected = { false, false, true, true };
		assertArrayEquals(expected, stored());
		assertArrayEquals(expected, boxes(start(PageUserSettingActivity.class, null)));

		// logged out and in again (without sync, which the login turns off), the settings are what the backend holds
		tab(startApp(), R.id.radio_button_main_tab_account).findViewById(R.id.MainAccountActivityLogoutButton).performClick();
		// Logging out resets the local show-location flag to 0.
		assertEquals(0, app.getUserShowLocation());
		login("weibo-7", "肉友丁");
		assertEquals("showlocation", me.notifySet);
		// After the new login the boxes follow the backend, where only showlocation is still on.
		assertArrayEquals(new boolean[] { false, false, false, true }, boxes(fromAccountTab(R.id.btnSetting, PageUserSettingActivity.class)));
	}

	@Test public void aRefusedChangeKeepsTheOldValueAndSaysWhy() {
		Model.User me = server.addUser("肉友戊");
		signIn(me);
		// The local flag is on, and changing the server's uid makes the app's session unknown to
		// the backend.
		app.setUserGetMessageAlert(1);
		me.uid = "signed-in-elsewhere";
		PageUserSettingActivity settings = start(PageUserSettingActivity.class, null);
		CheckBox box = (CheckBox) settings.findViewById(R.id.checkBoxMessageAlert);
		box.performClick();
		waitFor(() -> "请先登录".equals(toast()));
		assertEquals("请先登录", toast());
		// The refused change is rolled back: the box stays checked, the stored flag stays 1 and
		// notifySet is unchanged.
		assertTrue(box.isChecked());
		assertEquals(1, app.getUserGetMessageAlert());
		assertEquals("message,comment", me.notifySet);
	}

	@Test public void nearbyFromTheAccountTabShowsTheNearUsersAndOpensOne() {
		Model.User me = server.addUser("我"), near = server.addUser("近邻"), hidden = server.addUser("不公开"),
				far = server.addUser("上海肉友");
		// hidden shares near's position but has no showlocation, so it is not listed; far shows
		// its location but is in Shanghai.
		near.notifySet = far.notifySet = "showlocation";
		near.lat = hidden.lat = 39.91;
		near.lng = hidden.lng = 116.41;
		far.lat = 31.23;
		far.lng = 121.47;
		signIn(me);
		app.setUserShowLocation(1);
		// The device position is set just south-west of near.
		LocationClient.setLocalPosition(39.90, 116.40);

		PageUserNearbyActivity nearby = fromAccountTab(R.id.accountBtnNearBy, PageUserNearbyActivity.class);
		ListView list = (ListView) nearby.findViewById(R.id.userNearbyListView);
		waitFor(() -> list.getChildCount() > 0);
		// Maps each listed entry to its userDetail's wk_user_id, which is 0 when the field is
		// missing.
		List<Integer> shown = ((FriendNearbyIconGridAdapter) list.getAdapter()).getItems().stream()
				.map(u -> u.optJSONObject("userDetail").optInt("wk_user_id")).collect(Collectors.toList());
		assertEquals(List.of(near.id, 21), shown); // the administrator lives nearby too; nearest first
		// Opening the page sends the device position to the server, which stores it on the user.
		assertEquals(39.90, me.lat, 1e-9);
		list.getChildAt(0).findViewById(R.id.item1).performClick();
		assertOpens(nextStarted(nearby), PageUserHomeActivity.class, "userID", near.id);
	}

	@Test public void nobodyNearbySaysSo() {
		signIn(server.addUser("远方肉友"));
		// A far-off position is set directly in the app, so no user, the administrator included,
		// is near enough to list.
		app.setLatitude(29.65);
		app.setLontitude(91.10);
		start(PageUserNearbyActivity.class, null);
		waitFor(() -> toast() != null);
		assertEquals("附近还没有肉友", toast());
	}
}
