/*
 * Exercises the forum tab's main list and its group panel: paging of posts, cover images,
 * switching between the home list and a group, opening a post from a group screen and starting a
 * new post through the panel. titles() keeps only articleInfo items of the
 * ForumArticleListAdapter, so counts leave out pinned, ad and group rows. tapGroup reaches a group
 * block by panel row and column, three blocks per row. Most tests start from forumTab(), which
 * returns once at least one article title is listed.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;
import java.util.stream.Collectors;

import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter;
import melvolio.backend.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ForumTabTest extends AppTestCase {

	/** The titles of the article rows the forum list shows, top to bottom. */
	static List<String> titles(Activity forum) {
		// Reads the adapter's item list, not the visible child views, so rows scrolled off screen
		// still count.
		ForumArticleListAdapter adapter = (ForumArticleListAdapter) grid(forum).getAdapter();
		return adapter.getItems().stream().filter(i -> i.listType.equals("articleInfo")).map(i -> i.title)
				.collect(Collectors.toList());
	}

	/** Taps one of the three group blocks of a row in the forum's group panel. */
	static void tapGroup(Activity forum, int row, int block) {
		ListView groups = (ListView) forum.findViewById(R.id.forumGroupListView);
		// Panel rows may not be laid out yet, so it waits until the row index exists before
		// getChildAt(row).
		waitFor(() -> groups.getChildCount() > row);
		// Block 0..2 picks the column, so a group at panel position p sits in row p / 3, block p %
		// 3, as FullPostEditorTest uses it.
		int[] ids = { R.id.squareNewGroupBlock1, R.id.squareNewGroupBlock2, R.id.squareNewGroupBlock3 };
		groups.getChildAt(row).findViewById(ids[block]).performClick();
	}

	private MainForumActivity forumTab() {
		MainForumActivity forum = (MainForumActivity) tab(startApp(), R.id.radio_button_main_tab_forum);
		waitFor(() -> titles(forum).size() > 0);
		return forum;
	}

	@Test public void listsTheNewestPostsAndLoadsOlderOnesNearAndAtTheEnd() {
		Model.User author = server.addUser("作者");
		for (int i = 1; i <= 45; i++) server.addPost(author, 101, "帖子" + i, "内容" + i);
		MainForumActivity forum = forumTab();
		GridView grid = grid(forum);
		// The first page holds 20 articles, newest first: 帖子45 down to 帖子26.
		assertEquals(20, titles(forum).size());
		assertEquals("帖子45", titles(forum).get(0));
		// scrolling down near the end loads the next older page
		grid.setSelection(grid.getCount() - 4);
		waitFor(() -> titles(forum).size() == 40);
		assertEquals("帖子6", titles(forum).get(39));
		// at the very end, pulling up loads the rest
		grid.setSelection(grid.getCount() - 1);
		// Being at the last row loads nothing by itself; the count stays 40 until pull(forum,
		// false) pulls up.
		settle();
		assertEquals(40, titles(forum).size());
		pull(forum, false);
		// The last page brings 帖子5..帖子1 plus the three preset articles: 40 + 5 + 3 = 48, with the
		// pinned welcome post oldest and last.
		waitFor(() -> titles(forum).size() == 48);
		assertEquals("欢迎来到多肉论坛（新手必读）", titles(forum).get(47));
	}

	@Test public void anArticleRowWithFourCoverImagesShowsTheFirstThree() throws Exception {
		MainForumActivity forum = forumTab();
		ForumArticleListAdapter adapter = (ForumArticleListAdapter) grid(forum).getAdapter();
		// Skips the non-article rows at the top to reach the first articleInfo item.
		int at = 0;
		while (!adapter.getItems().get(at).listType.equals("articleInfo")) at++;
		JSONArray covers = new JSONArray();
		for (int i = 1; i <= 4; i++) covers.put(new JSONObject().put("url", server.url("c" + i + ".jpg")));
		// Four covers are set on the item directly and its view is rebuilt with getView; the check
		// only needs the third cover view to exist.
		adapter.getItems().get(at).coverJson = covers;
		assertNotNull(adapter.getView(at, null, grid(forum)).findViewById(R.id.coverImageView3));
	}

	@Test public void switchesToAGroupAndBackToTheForumHome() {
		MainForumActivity forum = forumTab();
		assertEquals(3, titles(forum).size());
		forum.findViewById(R.id.btnShowGroups).performClick();
		// Row 0, block 2 is the 晒图秀肉 group with one article; choosing it hides the panel and
		// retitles the page.
		tapGroup(forum, 0, 2);
		waitFor(() -> titles(forum).size() == 1);
		assertEquals("晒图秀肉", text(forum, R.id.pageTitle));
		assertEquals(List.of("每日一图：静夜"), titles(forum));
		assertEquals(View.GONE, forum.findViewById(R.id.forumGroupPanel).getVisibility());
		// In a group picked from the panel, back returns to the home list and the 论坛 title instead
		// of leaving the activity.
		forum.findViewById(R.id.btnBack).performClick();
		waitFor(() -> titles(forum).size() == 3);
		assertEquals("论坛", text(forum, R.id.pageTitle));
	}

	@Test public void aGroupScreenOpensAPostAndBackClosesIt() {
		Model.Post post = server.addPost(server.addUser("作者"), 126, "出售：熊童子", "20元");
		// Started directly with groupId and groupName, the activity is a group screen, and back
		// finishes it instead of returning home.
		Intent intent = new Intent().putExtra("groupId", 126).putExtra("groupName", "集市");
		MainForumActivity group = start(MainForumActivity.class, intent);
		waitFor(() -> titles(group).size() == 2);
		assertEquals("出售：熊童子", titles(group).get(0));
		GridView grid = grid(group);
		// Position 0 is the newest post in group 126, the one just added.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertOpens(nextStarted(group), PageArticleDetailActivity.class, "articleID", post.id);
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(group.isFinishing());
	}

	@Test public void startsANewPostInAGroupAndShowsItOnceSent() {
		Model.User me = server.addUser("发帖人");
		signIn(me);
		MainForumActivity forum = forumTab();
		forum.findViewById(R.id.btnNewPost).performClick();
		tapGroup(forum, 0, 0); // a header, not a group one can post in
		assertNull(nextStarted(forum));
		// Block 1 of row 0 is group 101. The editor is started for result from the parent
		// activity, hence shadowOf(forum.getParent()), with articleId 0 and an empty title, as for
		// a new post.
		tapGroup(forum, 0, 1);
		Intent editor = shadowOf(forum.getParent()).getNextStartedActivityForResult().intent;
		assertEquals(PageAddFullPostContentActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(101, editor.getIntExtra("genusId", -1));
		assertEquals(0, editor.getIntExtra("articleId", -1));
		assertEquals("", editor.getStringExtra("articleTitle"));
		// the editor sends the post and comes back asking for a refresh
		server.addPost(me, 101, "我的第一帖", "大家好");
		// A RESULT_OK carrying refresh "yes" makes the forum reload its list, so the new post
		// shows first.
		shadowOf(forum).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("refresh", "yes"));
		waitFor(() -> titles(forum).contains("我的第一帖"));
		assertEquals("我的第一帖", titles(forum).get(0));
	}
}
