/*
 * Tests the compose page PageAddSomething for messages, feedback, comments, new posts and added
 * content. Each test reaches the page through the app's own buttons or navigation where one
 * exists, or starts it with built extras, fills the content field, attaches photos with the
 * inherited camera and gallery helpers and presses send. They then check the toast, the "refresh"
 * result the page leaves, any alert it shows and the records in the backend model. Comments and
 * added content are also handed back to the article as its activity result, to check that the new
 * rows appear.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter;
import me.melvolio.melvolioAndroid.module.CommentDetailAdapter;
import melvolio.backend.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Compose (PageAddSomething): messages, comments, new posts, added content and their photos. */
public class ComposeTest extends PostingTestCase {

	private static EditText content(Activity compose) {
		return (EditText) compose.findViewById(R.id.editTextContent);
	}

	private static void send(Activity compose) {
		compose.findViewById(R.id.page_title_right_send_btn).performClick();
	}

	/** Sends and lets the answer arrive. */
	private static void sendAndWait(Activity compose) {
		send(compose);
		// A successful send finishes the page and a refusal shows an alert, so waiting for either
		// keeps a failing send from hanging the test.
		waitFor(() -> compose.isFinishing() || alert() != null);
	}

	/** The extras of the compose page's new-post form (no screen opens it now). */
	private static Intent newPost(int group) {
		// postType carries the group id the page loads its rules for; the tests pass 100, 101, 102
		// and 126.
		return new Intent().putExtra("type", "newPost").putExtra("postType", group).putExtra("userId", "0").putExtra("title", "发帖");
	}

	private static PageAddSomething messageTo(MyApp app, int userId) {
		app.goToSendMsgPage(userId, "sendMsg", "发私信");
		return follow(opened(PageAddSomething.class));
	}

	@Test public void feedbackFromTheMoreTabReachesTheAdministratorWithAPhoto() throws Exception {
		Activity more = tab(startApp(), R.id.radio_button_main_tab_more);
		more.findViewById(R.id.ButtonSuggest).performClick();
		IntentForResult opened = shadowOf(more).getNextStartedActivityForResult();
		// Feedback is started for a result with request code 1, addressed to user "21" with the
		// greeting as its default content.
		assertEquals(1, opened.requestCode);
		String hello = "（您好！我是产品经理，我们非常希望能够听到您宝贵的建议和反馈^_^）";
		PageAddSomething compose = follow(assertOpens(opened.intent, PageAddSomething.class, "userId", "21", "type", "sendMsg", "title", "建议反馈",
				"defaultContent", hello));
		assertEquals("建议反馈", text(compose, R.id.pageTitle));
		assertEquals(hello, content(compose).getText().toString());
		content(compose).setText("希望加上夜间模式");
		compose.findViewById(R.id.post_page_choose_gallery_image_btn).performClick();
		pickFromGallery(compose, "g.jpg");
		assertEquals(1, ((ViewGroup) compose.findViewById(R.id.post_page_component_image_block)).getChildCount());
		sendAndWait(compose);
		assertEquals("发送成功", toast());
		// A successful send leaves "yes" as the refresh result, so the screen that opened it
		// reloads; leaving by back gives "no".
		assertEquals("yes", refresh(compose));
		Model.Message m = server.messages.get(1);
		assertEquals(21, m.toId);
		assertEquals(0, m.fromId);
		assertEquals("希望加上夜间模式", m.text);
		// The server stores the attached photo at 640 by 480.
		assertEquals(640, m.images.get(0).width);
		assertEquals(480, m.images.get(0).height);
	}

	@Test public void aMessageNeedsContentAndShowsTheServersRefusal() {
		PageAddSomething compose = messageTo(app, server.addUser("肉友乙").id);
		// Content of only spaces counts as empty and is refused locally, before anything is sent.
		content(compose).setText("  ");
		send(compose);
		settle();
		assertEquals("亲你没有输入任何内容哦", toast());
		content(compose).setText("你好");
		sendAndWait(compose);
		assertEquals("请先登录", alertText(alert()));
		// The server's refusal is shown as an alert, and the page stays open so the text is not
		// lost.
		assertFalse(compose.isFinishing());
		assertTrue(server.messages.isEmpty());
	}

	@Test public void aCommentWithACameraPhotoShowsUnderTheArticleAndInMyComments() throws Exception {
		Model.User author = server.addUser("作者");
		Model.Post post = server.addPost(author, 101, "我的静夜", "刚换盆");
		Model.User me = signIn(server.addUser("评论者"));
		PageArticleDetailActivity article = open(post.id);
		article.findViewById(R.id.buttonComment).performClick();
		Intent opened = opened(PageAddSomething.class);
		assertEquals("sendComment", opened.getStringExtra("type"));
		// The comment is addressed to the article's author, whose id travels as a string extra.
		assertEquals(author.id + "", opened.getStringExtra("userId"));
		assertEquals(post.id, opened.getIntExtra("articleId", 0));
		PageAddSomething compose = follow(opened);
		compose.findViewById(R.id.post_page_take_camera_image_btn).performClick();
		takePhoto(compose, true);
		content(compose).setText("很漂亮");
		sendAndWait(compose);
		Model.Comment c = server.commentsOf(post).get(0);
		assertEquals(me.id, c.fromId);
		assertEquals(author.id, c.toId);
		assertEquals("很漂亮", c.text);
		assertEquals(640, c.images.get(0).width);
		String photoUrl = server.url(c.images.get(0).path);

		// Handing the compose page's result back to the article makes it reload and show the new
		// comment row.
		shadowOf(article).receiveResult(opened, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
		waitFor(() -> rowsOf(article, "comment").size() == 1);
		assertEquals("操作成功", toast());
		ArticleDetailActivityListAdapter.ListItem row = rowsOf(article, "comment").get(0);
		assertEquals("很漂亮", row.commentContent);
		assertEquals(photoUrl, row.commentImages.get(0).icon);

		// The same comment is listed in the account tab's comment list with its article's title
		// and photo.
		PageCommentDetailActivity mine = fromAccountTab(R.id.accountBtnCmt, PageCommentDetailActivity.class);
		waitFor(() -> count(mine) == 1);
		CommentDetailAdapter.ListItem listed = (CommentDetailAdapter.ListItem) grid(mine).getAdapter().getItem(0);
		assertEquals("很漂亮", listed.comment);
		assertEquals("我的静夜", listed.commentArticleName);
		assertEquals(photoUrl, listed.commentImages.get(0).icon);
	}

	@Test public void aNewPostFirstShowsTheGroupsRulesOrItsRefusal() {
		signIn(server.addUser("发帖人"));
		PageAddSomething market = start(PageAddSomething.class, newPost(126));
		// nextAlert waits for an alert other than the one passed in, so each later step gets its
		// own dialog rather than an earlier one.
		AlertDialog rules = nextAlert(null);
		assertTrue(alertText(rules).startsWith("你需要同意: 集市发帖规则"));
		// Group 126 pre-fills the content with its template, and declining its rules closes the
		// page.
		assertEquals("出售：\n价格：\n交易方式：", content(market).getText().toString());
		press(rules, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(market.isFinishing());

		PageAddSomething photos = start(PageAddSomething.class, newPost(102));
		AlertDialog notice = nextAlert(rules);
		assertEquals("发帖提示: 发帖提示：晒图请尽量上传自己拍的照片。", alertText(notice));
		// Declining group 102's notice keeps the page open, so sending then hits the empty-title
		// check.
		press(notice, AlertDialog.BUTTON_NEGATIVE);
		send(photos);
		settle();
		assertEquals("标题不能为空哦", toast());

		PageAddSomething header = start(PageAddSomething.class, newPost(100));
		AlertDialog refused = nextAlert(notice);
		assertEquals("不能发帖: 这个版块不能发帖", alertText(refused));
		press(refused, AlertDialog.BUTTON_POSITIVE);
		assertTrue(header.isFinishing());

		// With the server stopped, loading the group's rules fails with an error toast; a new
		// server is then started on the same port for the tests that follow.
		server.stop();
		start(PageAddSomething.class, newPost(101));
		waitFor(() -> toast() != null && toast().startsWith("出错了"));
		assertEquals("出错了，请稍后重试", toast());
		server = melvolio.backend.BackendServer.start(8765);
	}

	@Test public void aNewPostNeedsATitleAndContentAndIsPublished() {
		Model.User me = signIn(server.addUser("发帖人"));
		PageAddSomething compose = start(PageAddSomething.class, newPost(101));
		EditText title = (EditText) compose.findViewById(R.id.editTextTitle);
		// Send gets its listener only once the page has loaded, so pressing earlier would do
		// nothing.
		waitFor(() -> compose.findViewById(R.id.page_title_right_send_btn).hasOnClickListeners());
		send(compose);
		settle();
		// The title is checked before the content, so an empty title is reported first.
		assertEquals("标题不能为空哦", toast());
		title.setText("第一次发帖");
		send(compose);
		settle();
		assertEquals("亲你没有输入任何内容哦", toast());
		content(compose).setText("大家好");
		sendAndWait(compose);
		assertEquals("发送成功", toast());
		assertEquals("yes", refresh(compose));
		Model.Post p = server.post("第一次发帖");
		assertTrue(p.active);
		assertEquals(101, p.groupId);
		assertEquals(me.id, p.authorId);
		assertEquals("大家好", p.content.get(0).optString("content"));
	}

	@Test public void theAuthorAddsContentWithAPhotoFromHisArticle() throws Exception {
		Model.User me = signIn(server.addUser("作者"));
		Model.Post post = server.addPost(me, 101, "我的群生", "第一天");
		PageArticleDetailActivity article = open(post.id);
		authorMenu(article);
		chooseItem("快速增添内容");
		Intent opened = startedForResult(article, PageAddSomething.class, 2, "type", "addPostContent", "title", "增添内容", "userId", "0",
				"info", "", "articleId", post.id).intent;
		PageAddSomething compose = follow(opened);
		assertEquals("增添内容", text(compose, R.id.pageTitle));
		content(compose).setText("第二天长高了");
		compose.findViewById(R.id.post_page_choose_gallery_image_btn).performClick();
		pickFromGallery(compose, "more.jpg");
		sendAndWait(compose);
		assertEquals("发送成功", toast());
		// The post grows from one content entry to three: the new text at index 1 and the photo at
		// index 2.
		assertEquals(3, post.content.size());
		assertEquals("第二天长高了", post.content.get(1).optString("content"));
		assertEquals("image", post.content.get(2).optString("type"));

		shadowOf(article).receiveResult(opened, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
		waitFor(() -> rowsOf(article, "image").size() == 1);
		List<ArticleDetailActivityListAdapter.ListItem> paragraphs = rowsOf(article, "paragraph");
		assertEquals("第二天长高了", paragraphs.get(1).paragraphContent);
	}

	@Test public void atMostTwoPhotosAndARemovedOneFreesItsPlace() throws Exception {
		PageAddSomething compose = messageTo(app, 21);
		ViewGroup strip = (ViewGroup) compose.findViewById(R.id.post_page_component_image_block);
		compose.findViewById(R.id.post_page_take_camera_image_btn).performClick();
		// takePhoto with false gives a capture that cannot be read, reported by a toast with
		// nothing added to the strip.
		takePhoto(compose, false);
		settle();
		assertEquals("添加图片出错了，请缩小一下图片或者换一张试试", toast());
		assertEquals(0, strip.getChildCount());
		compose.findViewById(R.id.post_page_take_camera_image_btn).performClick();
		takePhoto(compose, true);
		compose.findViewById(R.id.post_page_choose_gallery_image_btn).performClick();
		pickFromGallery(compose, "second.jpg");
		assertEquals(2, strip.getChildCount());

		compose.findViewById(R.id.post_page_take_camera_image_btn).performClick();
		compose.findViewById(R.id.post_page_choose_gallery_image_btn).performClick();
		settle();
		// With two photos attached both the camera and the gallery buttons are refused, and no
		// picker or camera is started.
		assertEquals("一次最多只能上传2张照片", toast());
		assertNull(nextStarted(compose));

		// Deleting a photo from the strip frees its place, so a third pick is accepted and two
		// images are held again.
		strip.getChildAt(0).findViewById(R.id.addSomethingDeleteImageBtn).performClick();
		assertEquals(1, strip.getChildCount());
		compose.findViewById(R.id.post_page_choose_gallery_image_btn).performClick();
		pickFromGallery(compose, "third.jpg");
		assertEquals(2, compose.imageData.size());
	}

	@Test public void theKeyboardButtonHidesTheKeyboard() {
		PageAddSomething compose = messageTo(app, 21);
		InputMethodManager keyboard = (InputMethodManager) compose.getSystemService(Context.INPUT_METHOD_SERVICE);
		content(compose).requestFocus();
		shadowOf(compose).setCurrentFocus(content(compose));
		keyboard.showSoftInput(content(compose), 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		compose.findViewById(R.id.post_page_hide_keyboard_image_btn).performClick();
		// The keyboard button hides the soft input that was showing for the focused content field.
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test public void backButtonAndBackKeyLeaveWithoutRefresh() {
		PageAddSomething compose = messageTo(app, 21);
		compose.findViewById(R.id.btnBack).performClick();
		assertTrue(compose.isFinishing());
		assertEquals("no", refresh(compose));
		PageAddSomething again = messageTo(app, 21);
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals("no", refresh(again));
		// Neither the back button nor the back key sends anything.
		assertTrue(server.messages.isEmpty());
	}
}
