/*
 * Checks the liked-plants page opened from the account tab. A signed-in user likes three plants on
 * the backend, and the grid must list only those the local wiki holds, with a click on a cell
 * opening that plant's detail page.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.widget.GridView;

import java.util.List;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;

/** My liked plants, opened from the account tab. */
public class PlantILikeTest extends AppTestCase {

	private PagePlantILikeActivity page;
	private GridView grid;

	/** A logged-in user who liked 黄丽, then 花月夜 (on the backend only), then 静夜; the page opened from the account tab. */
	private void openFromAccountTab() {
		Model.User u = signIn(server.addUser("收藏者"));
		// Plants are liked in the order 4, 7, 1; plant 7 exists on the backend only.
		for (int plant : new int[] { 4, 7, 1 }) like(u, BackendServer.PLANT, plant);
		page = fromAccountTab(R.id.accountBtnPlantILike, PagePlantILikeActivity.class);
		grid = (GridView) page.findViewById(R.id.wikiShowGridView);
		waitFor(() -> grid.getAdapter() != null);
	}

	@Test public void itShowsMyLikedPlantsThatTheLocalWikiHas() {
		openFromAccountTab();
		// The grid shows plant 1 before plant 4, the reverse of the order they were liked in, and
		// plant 7 is left out.
		assertEquals(List.of("静夜", "黄丽"), WikiTabTest.cells(grid, R.id.wikiName));
	}

	@Test public void aLikedPlantOpensItsPage() {
		openFromAccountTab();
		grid.getAdapter().getView(1, null, grid).performClick();
		// Position 1 is plant 4.
		assertOpens(nextStarted(page), PagePlantDetailActivity.class, "plantId", 4);
	}
}
