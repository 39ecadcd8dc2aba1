package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.util.List;

import melvolio.backend.Model;

import org.junit.Test;

/** My liked plants (jobs.md §4), opened from the account tab. */
public class PlantILikeTest extends AppTestCase {

	private PagePlantILikeActivity page;
	private GridView grid;

	/** A logged-in user who liked 黄丽, then 花月夜 (on the backend only), then 静夜; the page opened from the account tab. */
	private void openFromAccountTab() {
		Model.User u = server.addUser("收藏者");
		app.setUserID(u.id);
		app.setUserUID(u.uid);
		app.saveUserSettingToPhone();
		WikiTabTest.like(server, u, 4);
		WikiTabTest.like(server, u, 7);
		WikiTabTest.like(server, u, 1);
		Activity account = tab(startApp(), R.id.radio_button_main_tab_account);
		account.findViewById(R.id.accountBtnPlantILike).performClick();
		page = follow(nextStarted(account));
		grid = (GridView) page.findViewById(R.id.wikiShowGridView);
		waitFor(() -> grid.getAdapter() != null);
	}

	@Test public void itShowsMyLikedPlantsThatTheLocalWikiHas() {
		openFromAccountTab();
		assertEquals(List.of("静夜", "黄丽"), WikiTabTest.cells(grid, R.id.wikiName));
	}

	@Test public void aLikedPlantOpensItsPage() {
		openFromAccountTab();
		grid.getAdapter().getView(1, null, grid).performClick();
		Intent intent = nextStarted(page);
		assertEquals(PagePlantDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, intent.getIntExtra("plantId", 0));
	}
}
