/*
 * Prints the wiki tab's menu label and the Chinese names of the plants in its grid, after starting
 * the app the way the tests do. It is a manual check against a running backend.
 */
package me.melvolio.melvolioAndroid;

import android.widget.GridView;
import android.widget.TextView;

import me.melvolio.melvolioAndroid.DB.Plant;
import me.melvolio.melvolioAndroid.module.WikiIconGridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher activity in Robolectric, as the host starts it, against the backend
 * replacement already running on this machine (README), and prints what the wiki tab shows.
 * Not part of the test run: `mvn -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test public void run() {
		MainActivity main = AppTestCase.startApp();
		MainWikiActivity wiki = (MainWikiActivity) main.getLocalActivityManager().getCurrentActivity();
		GridView grid = (GridView) wiki.findViewById(R.id.wikiShowGridView);
		// Waits until the adapter exists and holds at least one plant, so the printed list is not
		// empty because of timing.
		AppTestCase.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		System.out.println("Wiki tab: " + ((TextView) wiki.findViewById(R.id.btn_show_wiki_menu)).getText());
		// The cast to WikiIconGridAdapter is needed for getItems and fails if the grid holds
		// another adapter type.
		for (Plant plant : ((WikiIconGridAdapter) grid.getAdapter()).getItems()) {
			System.out.println("  " + plant.name_cn);
		}
	}
}
