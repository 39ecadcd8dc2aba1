/*
 * Covers the user's comment list opened from the account tab. It checks the empty state, paging by
 * pull direction, each tap target in a row, replying, and deleting. Tests add posts and comments
 * on the backend, open the screen, and wait on the row count. item() reads the adapter's data
 * directly for fields that rows don't expose as text.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;
import me.melvolio.melvolioAndroid.module.CommentDetailAdapter;
import melvolio.backend.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** My comments (PageCommentDetailActivity): my comments and those to me, opened from the account tab. */
public class MyCommentsTest extends AppTestCase {

	private PageCommentDetailActivity openMyComments() {
		return fromAccountTab(R.id.accountBtnCmt, PageCommentDetailActivity.class);
	}

	private static CommentDetailAdapter.ListItem item(PageCommentDetailActivity page, int i) {
		// Goes through the grid adapter, so it sees the parsed item even for rows not laid out on
		// screen.
		return (CommentDetailAdapter.ListItem) grid(page).getAdapter().getItem(i);
	}

	@Test public void myCommentsShowTheNewestLastOlderOnPullDownAndNewOnPullUp() {
		Model.User me = signIn(server.addUser("我"));
		Model.User other = server.addUser("肉友");
		PageCommentDetailActivity empty = openMyComments();
		waitFor(() -> "没有评论".equals(empty.emptyText.getText().toString()));
		assertEquals("我的评论", text(empty, R.id.pageTitle));
		empty.findViewById(R.id.btnBack).performClick();
		assertTrue(empty.isFinishing());

		Model.Post mine = server.addPost(me, 101, "我的帖子", "内容");
		// There are 22 comments. The first page shows the newest 20 (comments 3 to 22), oldest
		// first, and the grid starts scrolled to the bottom, so position 19 is the last visible
		// one.
		for (int i = 1; i <= 22; i++) server.addComment(other, mine, "评论" + i);
		PageCommentDetailActivity page = openMyComments();
		waitFor(() -> count(page) == 20);
		assertEquals("评论3", item(page, 0).comment);
		assertEquals("评论22", item(page, 19).comment);
		settle();
		assertEquals(19, grid(page).getLastVisiblePosition());

		PullToRefreshGridView list = (PullToRefreshGridView) page.findViewById(R.id.pull_refresh_grid);
		// Pulling down adds the two older comments at the top; pulling up reloads the newest 20,
		// so the new comment ends the list.
		pull(page, true);
		waitFor(() -> !list.isRefreshing());
		assertEquals(22, count(page));
		assertEquals("评论1", item(page, 0).comment);

		server.addComment(other, mine, "评论23");
		pull(page, false);
		waitFor(() -> !list.isRefreshing());
		assertEquals(20, count(page));
		assertEquals("评论23", item(page, 19).comment);
	}

	@Test public void aCommentRowOpensItsArticleItsWritersAndItsPhoto() {
		Model.User me = signIn(server.addUser("我"));
		Model.User other = server.addUser("肉友");
		Model.Post mine = server.addPost(me, 101, "我的帖子", "内容");
		Model.Comment first = server.addComment(me, mine, "欢迎来看");
		Model.Comment reply = server.addComment(other, mine, "好看");
		// The reply points at the user's first comment, so row 1 shows the quoted original beneath
		// it.
		reply.onCommentId = first.id;
		Model.Image photo = new Model.Image();
		photo.path = "upload/reply.jpg";
		reply.images.add(photo);
		PageCommentDetailActivity page = openMyComments();
		waitFor(() -> count(page) == 2);
		View row = row(page, 1);
		assertEquals("好看", text(row, R.id.commentPageDetailContent));
		assertEquals("欢迎来看", text(row, R.id.commentPageDetailToUserContent));

		row.findViewById(R.id.commentPageDetailArticleName).performClick();
		assertEquals(mine.id, opened(PageArticleDetailActivity.class).getIntExtra("articleID", 0));
		row.findViewById(R.id.headIconImageView).performClick();
		assertEquals(other.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));
		// The quoted author's name opens that author's home page, here the signed-in user's.
		row.findViewById(R.id.commentPageDetailToUserName).performClick();
		assertEquals(me.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));
		row.findViewById(R.id.comment_image_block).findViewById(R.id.msgImageIcon1).performClick();
		Intent gallery = opened(ImagePagerActivity.class);
		assertArrayEquals(new String[] { server.url("upload/reply.jpg") }, gallery.getStringArrayExtra("gallery"));
		assertEquals(0, gallery.getIntExtra("position", -1));
	}

	@Test public void aCommentWithoutItsClickTargetStillOpensItsArticle() throws Exception {
		Model.Post mine = server.addPost(signIn(server.addUser("我")), 101, "我的帖子", "内容");
		PageCommentDetailActivity page = openMyComments();
		waitFor(() -> "没有评论".equals(page.emptyText.getText().toString()));
		((CommentDetailAdapter) grid(page).getAdapter()).AddMoreMessage(new JSONArray().put(new JSONObject().put("wk_id", 1)
				.put("wk_article_id", mine.id).put("wk_comment", "好看").put("wk_c_time", System.currentTimeMillis() / 1000)));
		// The row added straight to the adapter has only an id, article id, text and time, with no
		// user or reply fields; its article name must still open the article.
		row(page, 0).findViewById(R.id.commentPageDetailArticleName).performClick();
		assertEquals(mine.id, opened(PageArticleDetailActivity.class).getIntExtra("articleID", 0));
	}

	@Test public void replyingToACommentSendsItAndReloadsTheList() {
		Model.User me = signIn(server.addUser("我"));
		Model.User other = server.addUser("肉友");
		Model.Post mine = server.addPost(me, 101, "我的帖子", "内容");
		Model.Comment theirs = server.addComment(other, mine, "好看");
		PageCommentDetailActivity page = openMyComments();
		waitFor(() -> count(page) == 1);
		row(page, 0).findViewById(R.id.commentPageDetailReply).performClick();
		// Reply opens compose with the other user, the article, the comment and a reply title.
		Intent opened = assertOpens(opened(PageAddSomething.class), PageAddSomething.class, "userId", other.id + "", "articleId", mine.id,
				"commentId", theirs.id, "title", "回复评论");
		// A cancelled result arrives first and must leave the list alone; the real send follows.
		shadowOf(page).receiveResult(opened, Activity.RESULT_CANCELED, null);
		PageAddSomething compose = send(page, opened, "谢谢");
		// The compose screen quotes the comment being answered as name, colon, text.
		assertEquals("肉友 : 好看", text(compose, R.id.post_page_text_info));
		// The server stores the reply as the post's second comment, linked to their comment and
		// addressed to them.
		Model.Comment mineReply = server.commentsOf(mine).get(1);
		assertEquals(theirs.id, mineReply.onCommentId);
		assertEquals(other.id, mineReply.toId);
		waitFor(() -> count(page) == 2);
		assertEquals("谢谢", item(page, 1).comment);
		assertEquals("好看", item(page, 1).commentOnCommentComment);
	}

	@Test public void deletingMyCommentRemovesItAndAGoneOneIsRefused() {
		Model.User me = signIn(server.addUser("我"));
		Model.Post theirs = server.addPost(server.addUser("肉友"), 101, "他的帖子", "内容");
		Model.Comment first = server.addComment(me, theirs, "第一条");
		Model.Comment second = server.addComment(me, theirs, "第二条");
		PageCommentDetailActivity page = openMyComments();
		waitFor(() -> count(page) == 2);
		row(page, 0).performClick();
		// nextAlert(null) waits for the first alert. The menu has no title text, and item 0
		// deletes the comment.
		AlertDialog menu = nextAlert(null);
		assertEquals("操作: ", alertText(menu));
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> count(page) == 1);
		assertEquals("评论已删除", toast());
		assertTrue(first.deleted);

		// Marking the comment deleted on the server makes the delete request come back refused.
		// The refusal is a new alert, and the list keeps its row.
		second.deleted = true;
		row(page, 0).performClick();
		AlertDialog again = nextAlert(menu);
		shadowOf(again).clickOnItem(0);
		assertEquals("评论不存在", alertText(nextAlert(again)));
		assertEquals(1, count(page));
	}
}
