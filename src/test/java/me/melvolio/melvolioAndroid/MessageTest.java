package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.IOException;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;
import me.melvolio.melvolioAndroid.module.MyOnClickListener;
import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Covers the message box and the conversation screen against the test backend: listing, paging by
 * pull direction, unread handling, malformed replies, sending, the conversation menu, per-message
 * deletion, and avatar and image taps. Most tests sign in first, add messages on the server, open
 * a screen, and poll with waitFor until the list reaches the expected row count.
 */
public class MessageTest extends AppTestCase {

	private PageMessageBoxActivity openBox() {
		return fromAccountTab(R.id.accountBtnMsg, PageMessageBoxActivity.class);
	}

	/**
	 * goToMessageDetail starts the conversation from the app object; opened() picks up that intent
	 * and follow() starts the activity it names.
	 */
	private PageMessageDetailActivity openConversation(Model.User with) {
		app.goToMessageDetail(with.id, with.nickname);
		return follow(opened(PageMessageDetailActivity.class));
	}

	@Test public void boxListsConversationsAndARowOpensOne() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		server.addMessage(b, me, "你好");
		server.addMessage(b, me, "在吗");
		server.addMessage(me, server.addUser("肉友丙"), "早上好");
		PageMessageBoxActivity box = openBox();
		assertEquals("私信箱", text(box, R.id.pageTitle));
		// There are two conversations: B's, with two unread incoming messages, and one the user
		// started with the third user. The new-message count of 2 comes only from B's messages.
		waitFor(() -> count(box) == 2 && app.getNewMessageCount() == 2);
		// Rows are newest first. The outgoing message to the third user was added last, so it
		// takes row 0 and B's conversation sits at row 1.
		View row = row(box, 1);
		assertEquals("肉友乙", text(row, R.id.page_message_box_user_name));
		assertTrue(text(row, R.id.page_message_box_short_desc).endsWith("在吗"));
		assertEquals("2", text(row, R.id.badge_number));
		// A conversation whose last message the user sent has no unread badge.
		assertEquals(View.GONE, row(box, 0).findViewById(R.id.page_message_box_user_unread_count).getVisibility());

		// The tap clears the row badge and the app's new-message count locally, before the
		// conversation screen runs.
		row.performClick();
		assertEquals(View.GONE, row.findViewById(R.id.page_message_box_user_unread_count).getVisibility());
		assertEquals(0, app.getNewMessageCount());
		Intent detail = opened(PageMessageDetailActivity.class);
		assertEquals(b.id + "", detail.getStringExtra("thatUserId"));
		assertEquals("肉友乙", detail.getStringExtra("thatUserName"));

		box.findViewById(R.id.btnBack).performClick();
		assertTrue(box.isFinishing());
	}

	@Test public void pullingRefreshesTheBoxAndLoadsOlderConversations() {
		Model.User me = signIn(server.addUser("肉友甲"));
		// There are 21 senders, one conversation each. The first page holds 20, so pulling up
		// (false) loads the one older conversation, which ends up at index 20.
		for (int i = 0; i < 21; i++) server.addMessage(server.addUser("肉友" + i), me, "第" + i + "条");
		PageMessageBoxActivity box = openBox();
		waitFor(() -> count(box) == 20);
		pull(box, false);
		waitFor(() -> count(box) == 21);
		assertEquals("肉友0", text(row(box, 20), R.id.page_message_box_user_name));
		server.addMessage(server.addUser("新朋友"), me, "新来的");
		// Pulling down (true) reloads from the newest, so the new sender heads the list and the
		// count falls back to one page of 20.
		pull(box, true);
		waitFor(() -> text(row(box, 0), R.id.page_message_box_user_name).equals("新朋友"));
		assertEquals(20, count(box));
	}

	@Test public void markAllReadClearsTheUnreadBadges() {
		Model.User me = signIn(server.addUser("肉友甲"));
		server.addMessage(server.addUser("肉友乙"), me, "你好");
		PageMessageBoxActivity box = openBox();
		waitFor(() -> count(box) == 1);
		box.findViewById(R.id.btnRightFunction).performClick();
		// chooseItem picks the menu entry by its text. The server's unread count for the user must
		// reach 0, not just the row badges.
		chooseItem("设置全部为已读");
		waitFor(() -> row(box, 0).findViewById(R.id.page_message_box_user_unread_count).getVisibility() == View.GONE);
		assertEquals(0, server.unreadMessages(me));
	}

	@Test public void boxShowsARowWithNoTimeAndSaysWhenTheReplyIsNotJson() throws IOException {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		server.addMessage(b, me, "你好");
		PageMessageBoxActivity box = openBox();
		waitFor(() -> count(box) == 1);
		// answerAll makes every request get this body. It is a row with no time field, which must
		// still show its text; then a non-JSON body must give the error toast.
		answerAll("{\"data\":{\"messageBox\":[{\"thatUserID\":" + b.id + ",\"thatUserName\":\"肉友乙\",\"wk_message\":\"在吗\"}]}}");
		pull(box, true);
		waitFor(() -> text(row(box, 0), R.id.page_message_box_short_desc).equals("在吗"));
		assertEquals("在吗", text(row(box, 0), R.id.page_message_box_short_desc));
		answerAll("<html>");
		pull(box, true);
		waitFor(() -> "出错了，请重试".equals(toast()));
		assertEquals("出错了，请重试", toast());
	}

	@Test public void conversationShowsBubblesAndPullsOlderAndNewest() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		// The 25 messages alternate: odd ones go from B to the user, even ones from the user to B.
		for (int i = 1; i <= 25; i++) server.addMessage(i % 2 == 0 ? me : b, i % 2 == 0 ? b : me, "消息" + i);
		PageMessageDetailActivity talk = openConversation(b);
		assertEquals("肉友乙", text(talk, R.id.pageTitle));
		// The first page holds the newest 20 (messages 6 to 25), oldest at the top. Opening the
		// conversation marks everything read on the server.
		waitFor(() -> count(talk) == 20);
		assertEquals("消息25", text(row(talk, 19), R.id.commentPageDetailContent));
		assertEquals("消息6", text(row(talk, 0), R.id.commentPageDetailContent));
		assertEquals(0, server.unreadMessages(me));
		// Here pulling down loads older messages, the opposite of the box, bringing in messages 1
		// to 5. Pulling up reloads the newest 20, so the count drops back to 20.
		pull(talk, true);
		waitFor(() -> count(talk) == 25);
		assertEquals("消息1", text(row(talk, 0), R.id.commentPageDetailContent));
		server.addMessage(b, me, "最新的");
		pull(talk, false);
		waitFor(() -> count(talk) == 20);
		assertEquals("最新的", text(row(talk, 19), R.id.commentPageDetailContent));

		talk.findViewById(R.id.btnBack).performClick();
		assertTrue(talk.isFinishing());
	}

	@Test public void conversationShowsAMessageWithNoTextAndSaysWhenTheReplyIsNotJson() throws IOException {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		// The text is nulled after creation, so the reply holds a message with no text and the row
		// hides its content view.
		server.addMessage(b, me, "").text = null;
		PageMessageDetailActivity talk = openConversation(b);
		waitFor(() -> count(talk) == 1);
		assertEquals(View.GONE, row(talk, 0).findViewById(R.id.commentPageDetailContent).getVisibility());
		answerAll("<html>");
		pull(talk, false);
		waitFor(() -> "出错了，请重试".equals(toast()));
		assertEquals("出错了，请重试", toast());
	}

	@Test public void writingFromTheConversationSendsAndReloadsIt() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		PageMessageDetailActivity talk = openConversation(b);
		waitFor(() -> empty(talk).equals("没有私信"));
		talk.findViewById(R.id.messageDetailPageBottomBtnBlock).performClick();
		Intent compose = opened(PageAddSomething.class);
		assertEquals(b.id + "", compose.getStringExtra("userId"));
		assertEquals("sendMsg", compose.getStringExtra("type"));
		assertEquals("发私信", compose.getStringExtra("title"));
		// send() completes the compose screen for this intent. The conversation then reloads, and
		// the server's only message must come from the user.
		send(talk, compose, "你的石莲真漂亮");
		waitFor(() -> count(talk) == 1);
		assertEquals("你的石莲真漂亮", text(row(talk, 0), R.id.commentPageDetailContent));
		assertEquals(me.id, server.messages.values().iterator().next().fromId);
	}

	@Test public void menuOpensTheirPageReportsAndClearsTheConversation() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		Model.Message m1 = server.addMessage(b, me, "你好");
		Model.Message m2 = server.addMessage(me, b, "你好呀");
		PageMessageDetailActivity talk = openConversation(b);
		waitFor(() -> count(talk) == 2);
		talk.findViewById(R.id.btnRightFunction).performClick();
		chooseItem("查看ta的主页");
		assertEquals(b.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));
		talk.findViewById(R.id.btnRightFunction).performClick();
		chooseItem("举报");
		Intent report = opened(PageWebViewActivity.class);
		// The report page URL is the app web base string resource plus juBaoUser/ and the other
		// user's id.
		assertEquals(app.getString(R.string.api_app_web_url) + "juBaoUser/" + b.id, report.getStringExtra("url"));
		assertEquals("举报用户", report.getStringExtra("title"));

		talk.findViewById(R.id.btnRightFunction).performClick();
		chooseItem("清空私信");
		assertEquals("确定清空私信？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> count(talk) == 0);
		// Clearing deletes only on the user's side: B's message is marked deleted for its
		// recipient, the user's own for its sender, and B's sender flag stays false.
		assertTrue(m1.deletedByTo && m2.deletedByFrom);
		assertFalse(m1.deletedByFrom);
	}

	@Test public void tappingMyMessageDeletesItOrShowsTheRefusal() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		server.addMessage(b, me, "你好");
		Model.Message mine = server.addMessage(me, b, "你好呀");
		Model.Message gone = server.addMessage(me, b, "再见");
		PageMessageDetailActivity talk = openConversation(b);
		waitFor(() -> count(talk) == 3);
		// Row 0 is B's message, so tapping it shows no dialog; only the user's own messages offer
		// deletion.
		row(talk, 0).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		row(talk, 1).performClick();
		assertEquals("操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		chooseItem("删除我这条私信");
		waitFor(() -> count(talk) == 2);
		assertEquals("私信已删除", toast());
		assertTrue(mine.deletedByFrom);

		// Marking the message deleted directly on the server makes the app's delete request come
		// back refused, and the refusal appears in a dialog.
		gone.deletedByFrom = true;
		row(talk, 1).performClick();
		chooseItem("删除我这条私信");
		waitFor(() -> shadowOf(dialog()).getView() != null);
		assertEquals("私信不存在", alertText(dialog()));

		// With the server stopped, the delete fails with the error toast. The server is started
		// again on the same port afterwards.
		server.stop();
		row(talk, 1).performClick();
		chooseItem("删除我这条私信");
		waitFor(() -> "出错了，请重试".equals(toast()));
		assertEquals("出错了，请重试", toast());
		server = BackendServer.start(8765);
	}

	@Test public void avatarsOpenUsersAndImagesOpenTheGallery() {
		Model.User me = signIn(server.addUser("肉友甲"));
		Model.User b = server.addUser("肉友乙");
		Model.Message m = server.addMessage(b, me, "");
		// B's message carries four images and no text, to check image handling in the conversation
		// rows.
		for (int i = 1; i <= 4; i++) {
			Model.Image img = new Model.Image();
			img.path = "upload/" + i + ".jpg";
			m.images.add(img);
		}
		server.addMessage(me, b, "好看");
		PageMessageDetailActivity talk = openConversation(b);
		waitFor(() -> count(talk) == 2);
		row(talk, 0).findViewById(R.id.headIconImageView).performClick();
		assertEquals(b.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));
		row(talk, 1).findViewById(R.id.headIconImageView).performClick();
		assertEquals(me.id, opened(PageUserHomeActivity.class).getIntExtra("userID", 0));

		// Tapping the second icon opens the gallery with three URLs on the image base, at position
		// 1.
		row(talk, 0).findViewById(R.id.msgImageIcon2).performClick();
		Intent gallery = opened(ImagePagerActivity.class);
		assertEquals(3, gallery.getStringArrayExtra("gallery").length);
		assertEquals(server.imgBase + "/upload/2.jpg", gallery.getStringArrayExtra("gallery")[1]);
		assertEquals(1, gallery.getIntExtra("position", -1));
	}

	@Test public void sendMsgListenerOpensTheComposePage() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("todo", "sendMsg");
		map.put("userID", "21");
		View button = new View(app);
		button.setOnClickListener(new MyOnClickListener(map, app, app));
		button.performClick();
		Intent compose = opened(PageAddSomething.class);
		assertEquals("21", compose.getStringExtra("userId"));
		assertEquals("sendMsg", compose.getStringExtra("type"));
		assertEquals("发私信", compose.getStringExtra("title"));
	}
}
