/*
 * Checks the first screen after launch: the application is MyApp, the wiki tab is current and its
 * grid fills with six rows, and each tab's radio button switches the tab host to its own activity.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.widget.GridView;

import org.junit.Test;

public class AppStartTest extends AppTestCase {

	@Test public void appStartsOnItsTabsWithTheWikiShowingPlants() {
		MainActivity main = startApp();
		assertTrue(main.getApplication() instanceof MyApp);
		MainWikiActivity wiki = (MainWikiActivity) main.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) wiki.findViewById(R.id.wikiShowGridView);
		// The adapter may still be null when the wiki first shows, so the condition checks it
		// before reading the count.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("全部 (6)", text(wiki, R.id.btn_show_wiki_menu));
		assertTrue(tab(main, R.id.radio_button_main_tab_forum) instanceof MainForumActivity);
		assertTrue(tab(main, R.id.radio_button_main_tab_account) instanceof MainAccountActivity);
		assertTrue(tab(main, R.id.radio_button_main_tab_more) instanceof MainAboutActivity);
		assertTrue(tab(main, R.id.radio_button_main_tab_wiki) instanceof MainWikiActivity);
	}
}
