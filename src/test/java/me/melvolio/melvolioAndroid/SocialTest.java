/*
 * Drives two users through the app against the local backend and checks that a follow, a private
 * message and a post comment from one show up for the other. followWriteAndComment acts on another
 * user's home page, and sees checks what the logged-in user finds in the message box, the notices
 * and the fans list. The single test switches logins so that each user first acts and then looks
 * at what the other did. The relation label in the second round differs from the first because by
 * then both users follow each other.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.widget.Button;

import melvolio.backend.Model;

import org.junit.Test;

/** Two users exchange messages, follow each other and comment on each other's posts, and see it all. */
public class SocialTest extends AppTestCase {

	/** On that user's home: follows them, writes them a message and comments on their post. */
	private void followWriteAndComment(Model.User that, String message, String comment) {
		app.goToUser(that.id);
		PageUserHomeActivity home = follow(opened(PageUserHomeActivity.class));
		// Three rows are expected here: the header at row 0, the ad row that the home test finds
		// at row 1, and the user's single post at row 2, which is the row clicked further down.
		waitFor(() -> count(home) == 3);
		Button fan = (Button) row(home, 0).findViewById(R.id.buttonFanHim);
		String before = fan.getText().toString();
		fan.performClick();
		// Waiting for any change of label, not for a fixed text, lets the same helper serve both
		// the first follow and the follow-back, which end on different labels.
		waitFor(() -> !fan.getText().toString().equals(before));
		PageMessageDetailActivity talk = open(row(home, 0).findViewById(R.id.buttonSendMsg), PageMessageDetailActivity.class);
		talk.findViewById(R.id.messageDetailPageBottomBtnBlock).performClick();
		send(talk, opened(PageAddSomething.class), message);
		grid(home).performItemClick(row(home, 2), 2, 2);
		PageArticleDetailActivity article = follow(opened(PageArticleDetailActivity.class));
		waitFor(() -> article.findViewById(R.id.buttonComment).hasOnClickListeners());
		article.findViewById(R.id.buttonComment).performClick();
		send(article, opened(PageAddSomething.class), comment);
	}

	/** What the logged-in user sees: the message box, the notices and the fans list. */
	private void sees(Model.User other, String message, String fanLabel, String... noticeTexts) {
		PageMessageBoxActivity box = fromAccountTab(R.id.accountBtnMsg, PageMessageBoxActivity.class);
		waitFor(() -> count(box) == 1);
		assertEquals(other.nickname, text(row(box, 0), R.id.page_message_box_user_name));
		assertTrue(text(row(box, 0), R.id.page_message_box_short_desc).endsWith(message));
		// The badge counts unread messages from that user, and each round sends exactly one.
		assertEquals("1", text(row(box, 0), R.id.badge_number));
		PageNoticeActivity notices = fromAccountTab(R.id.accountBtnNotice, PageNoticeActivity.class);
		waitFor(() -> count(notices) == noticeTexts.length);
		// The notices come newest first: the helper follows before it comments, so the comment
		// notice is expected at row 0 and the follow notice after it.
		for (int i = 0; i < noticeTexts.length; i++) assertEquals(noticeTexts[i], text(row(notices, i), R.id.text));
		PageUserFansListActivity fans = fromAccountTab(R.id.accountBtnHisFan, PageUserFansListActivity.class);
		waitFor(() -> count(fans) == 1);
		assertEquals(other.nickname, text(row(fans, 0), R.id.authorTextView));
		assertEquals(fanLabel, text(row(fans, 0), R.id.btnRelation));
	}

	@Test public void twoUsersMessageFollowAndCommentOnEachOther() {
		Model.User b = login("weibo-b", "肉友乙");
		Model.User a = login("weibo-a", "肉友甲");
		Model.Post postOfA = server.addPost(a, 101, "甲的石莲", "开花了");
		Model.Post postOfB = server.addPost(b, 101, "乙的玉露", "很透");

		followWriteAndComment(b, "你好，乙", "真透亮");
		assertEquals("真透亮", server.commentsOf(postOfB).get(0).text);

		login("weibo-b", "肉友乙");
		// b does not follow a yet, so a's row in b's fans list carries the one-way label "ta已关注我".
		sees(a, "你好，乙", "ta已关注我", "肉友甲 评论了你的帖子《乙的玉露》", "肉友甲 关注了你");
		followWriteAndComment(a, "你好，甲", "好看");

		login("weibo-a", "肉友甲");
		// b has now followed a back, so the same row shows the mutual label.
		sees(b, "你好，甲", "互相关注中", "肉友乙 评论了你的帖子《甲的石莲》", "肉友乙 关注了你");
		assertEquals("好看", server.commentsOf(postOfA).get(0).text);
	}
}
