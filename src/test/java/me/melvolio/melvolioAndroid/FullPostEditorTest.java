/*
 * Tests the full post editor and its block editor against the test server. The editor holds a post
 * as a list of FullPostPageAdapter blocks (title, tool, paragraph, image, link, infoContent). The
 * helpers find visible blocks by type, rebuild their row views and click tool buttons. They drive
 * the block editor by following its started intent, filling fields, saving, and passing the result
 * back to the editor with receiveResult. Order matters: the result must come back through the same
 * intent that started the block editor. Sending is enabled only once the editor has loaded, which
 * open() waits for.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.melvolio.melvolioAndroid.module.FullPostPageAdapter;
import melvolio.backend.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The full post editor (PageAddFullPostContentActivity) and its block editor (PageAddFullPostContentPartActivity). */
public class FullPostEditorTest extends PostingTestCase {

	/** The extras the forum's "发帖" panel gives the editor for a group. */
	private static Intent newPostIn(int group) {
		// articleId 0 marks a new post, and genusId is the group it goes into.
		return new Intent().putExtra("articleId", 0).putExtra("genusId", group).putExtra("infoText", "")
				.putExtra("articleTitle", "").putExtra("pageTitle", "发帖");
	}

	/** The extras the article page's "修改帖子内容" gives the editor. */
	private static Intent edit(Model.Post post) {
		// A non-zero articleId makes the editor load the existing post with this title and group;
		// a successful load is what enables btnSend.
		return new Intent().putExtra("articleId", post.id).putExtra("genusId", post.groupId).putExtra("infoText", "")
				.putExtra("articleTitle", post.title).putExtra("pageTitle", "编辑帖子");
	}

	private static PageAddFullPostContentActivity open(Intent extras) {
		PageAddFullPostContentActivity editor = start(PageAddFullPostContentActivity.class, extras);
		waitFor(() -> editor.findViewById(R.id.btnSend).isEnabled());
		return editor;
	}

	private static FullPostPageAdapter blocks(Activity editor) {
		return (FullPostPageAdapter) ((ListView) editor.findViewById(R.id.addFullPostlistView)).getAdapter();
	}

	/** The visible blocks of one type, in order. */
	private static List<FullPostPageAdapter.ListItem> blocksOf(Activity editor, String type) {
		List<FullPostPageAdapter.ListItem> out = new ArrayList<>();
		for (int i = 0; i < blocks(editor).getCount(); i++) {
			FullPostPageAdapter.ListItem item = (FullPostPageAdapter.ListItem) blocks(editor).getItem(i);
			// Blocks whose status is not "visible" are left out, so the index n in row() counts
			// only shown blocks of that type.
			if (type.equals(item.type) && "visible".equals(item.status)) out.add(item);
		}
		return out;
	}

	/** The row the list shows for the n-th visible block of a type. */
	private static View row(Activity editor, String type, int n) {
		FullPostPageAdapter.ListItem wanted = blocksOf(editor, type).get(n);
		// Matches by identity. The loop has no bound because the wanted item was just taken from
		// the same adapter.
		for (int i = 0;; i++) {
			if (blocks(editor).getItem(i) == wanted) return blocks(editor).getView(i, null, (ListView) editor.findViewById(R.id.addFullPostlistView));
		}
	}

	private static void tool(Activity editor, int button) {
		// The tool buttons (text, image, link) live in the row of the one "tool" block.
		row(editor, "tool", 0).findViewById(button).performClick();
	}

	/** Writes the text in the block editor the screen just opened, saves it and hands it back. */
	private static void writeText(Activity editor, String text) {
		// The editor starts the block editor itself, so the next started intent is both the one to
		// follow and the one to reply to in save().
		Intent opened = nextStarted(editor);
		PageAddFullPostContentPartActivity part = follow(opened);
		((EditText) part.findViewById(R.id.editTextContent)).setText(text);
		save(editor, opened, part);
	}

	private static void writeLink(Activity editor, String text, String url) {
		Intent opened = nextStarted(editor);
		PageAddFullPostContentPartActivity part = follow(opened);
		assertEquals("链接", text(part, R.id.pageTitle));
		((EditText) part.findViewById(R.id.linkTextEdit)).setText(text);
		((EditText) part.findViewById(R.id.linkUrlField)).setText(url);
		save(editor, opened, part);
	}

	private static void save(Activity editor, Intent opened, Activity part) {
		part.findViewById(R.id.page_title_right_send_btn).performClick();
		// Saving must finish the block editor. Its result intent is then delivered to the editor
		// against the intent that opened it, which is how the block appears or changes.
		assertTrue(part.isFinishing());
		shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, shadowOf(part).getResultIntent());
	}

	/** Adds an image block from the gallery through the "选择" dialog. */
	private static void addImageFromGallery(Activity editor, String name) throws Exception {
		tool(editor, R.id.btnAddImg);
		// In the add-image chooser, item 0 is the gallery and item 1 the camera, which the image
		// test uses.
		AlertDialog choose = alert();
		assertEquals("选择: ", alertText(choose));
		shadowOf(choose).clickOnItem(0);
		pickFromGallery(editor, name);
	}

	private static void publish(Activity editor) {
		editor.findViewById(R.id.btnSend).performClick();
		// Publishing ends either with the editor finishing or with a dialog such as the seller
		// prompt, so the test waits for whichever comes first.
		waitFor(() -> editor.isFinishing() || alert() != null);
	}

	@Test public void aNewMarketPostFromTheForumTabAsksToAgreeThenOpensTheEditor() {
		signIn(server.addUser("卖家"));
		MainForumActivity forum = (MainForumActivity) tab(startApp(), R.id.radio_button_main_tab_forum);
		forum.findViewById(R.id.btnNewPost).performClick();
		// The market group's index in the server's group list gives its panel cell: row index / 3,
		// block index % 3.
		int market = server.groups.indexOf(server.group(126));
		ForumTabTest.tapGroup(forum, market / 3, market % 3);
		Intent opened = opened(PageAddFullPostContentActivity.class);
		assertEquals(126, opened.getIntExtra("genusId", 0));
		PageAddFullPostContentActivity editor = follow(opened);
		assertEquals("发帖", text(editor, R.id.pageTitle));
		// Sending stays off until the market rules are agreed to. Agreeing then loads the market
		// template into an infoContent block and enables btnSend.
		assertFalse(editor.findViewById(R.id.btnSend).isEnabled());
		AlertDialog rules = nextAlert(null);
		assertTrue(alertText(rules).startsWith("你需要同意: 集市发帖规则"));
		press(rules, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> editor.findViewById(R.id.btnSend).isEnabled());
		assertTrue(blocksOf(editor, "infoContent").get(0).value.startsWith("出售：\n价格：\n交易方式：\n"));
		assertEquals("", blocks(editor).getTitleString());
		assertNotNull(row(editor, "titleContent", 0).findViewById(R.id.btnAddTitle));
	}

	@Test public void theAuthorEditsHisPostFromTheArticleAndOthersAreRefused() {
		Model.User me = signIn(server.addUser("作者"));
		Model.Post post = server.addPost(me, 101, "旧标题", "旧内容");
		PageArticleDetailActivity article = open(post.id);
		AlertDialog menu = authorMenu(article);
		chooseItem("修改帖子内容");
		// The author menu starts the editor for result with request code 4 and the post's id,
		// group, title and page title. Following that intent opens the editor on the existing
		// post.
		PageAddFullPostContentActivity editor = follow(startedForResult(article, PageAddFullPostContentActivity.class, 4, "articleId", post.id,
				"genusId", 101, "infoText", "", "articleTitle", "旧标题", "pageTitle", "编辑帖子").intent);
		waitFor(() -> editor.findViewById(R.id.btnSend).isEnabled());
		assertEquals("旧标题", blocks(editor).getTitleString());
		assertEquals("旧内容", blocksOf(editor, "paragraph").get(0).value);

		Model.Post theirs = server.addPost(server.addUser("别人"), 101, "别人的帖子", "内容");
		// For someone else's post the editor shows the refusal dialog, and dismissing it leaves
		// with refresh "no".
		PageAddFullPostContentActivity refused = start(PageAddFullPostContentActivity.class, edit(theirs));
		AlertDialog d = nextAlert(menu);
		assertEquals("不能发帖: 只有作者可以修改帖子", alertText(d));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("no", refresh(refused));
	}

	@Test public void anAnswerWithoutTheLinkFlagsSaysSoAndKeepsSendingOff() throws Exception {
		Intent extras = edit(server.addPost(signIn(server.addUser("作者")), 101, "题", "文"));
		// Every server answer is a bare status without the link flags, so loading fails with the
		// retry toast and sending stays off.
		answerAll("{\"data\":{\"status\":\"done\"}}");
		PageAddFullPostContentActivity editor = start(PageAddFullPostContentActivity.class, extras);
		waitFor(() -> "出错了或文章不存在，请重试".equals(toast()));
		assertEquals("出错了或文章不存在，请重试", toast());
		assertFalse(editor.findViewById(R.id.btnSend).isEnabled());
	}

	@Test public void theTitleAndTextAreWrittenInTheBlockEditor() {
		signIn(server.addUser("发帖人"));
		PageAddFullPostContentActivity editor = open(newPostIn(101));
		int titleId = blocksOf(editor, "titleContent").get(0).id;
		row(editor, "titleContent", 0).findViewById(R.id.btnAddTitle).performClick();
		Intent opened = nextStarted(editor);
		// partIndex carries the block's id so the saved text is written back to that same block.
		assertEquals(titleId, opened.getIntExtra("partIndex", -1));
		assertEquals("标题", opened.getStringExtra("title"));
		assertEquals("titleContent", opened.getStringExtra("type"));
		PageAddFullPostContentPartActivity part = follow(opened);
		assertEquals("保存", text(part, R.id.page_title_right_send_btn));
		((EditText) part.findViewById(R.id.editTextContent)).setText("  我的\n第一盆  ");
		save(editor, opened, part);
		assertEquals("我的第一盆", blocks(editor).getTitleString());
		assertEquals("我的第一盆", text(row(editor, "titleContent", 0), R.id.articleTitleTextView));

		tool(editor, R.id.btnAddText);
		assertEquals("文字", shadowOf(editor).peekNextStartedActivity().getStringExtra("title"));
		writeText(editor, "第一段");
		assertEquals("第一段", text(row(editor, "paragraph", 0), R.id.paragraphTextView));
	}

	@Test public void theBlockEditorRefusesEmptyTextAndIncompleteLinksAndCancels() {
		// The block editor is started directly with the extras the editor would pass: partIndex,
		// title, type, value and the two link fields.
		Intent text = new Intent().putExtra("partIndex", 7).putExtra("title", "文字").putExtra("type", "paragraph")
				.putExtra("value", "").putExtra("linkString", "").putExtra("linkUrl", "");
		PageAddFullPostContentPartActivity part = start(PageAddFullPostContentPartActivity.class, text);
		((EditText) part.findViewById(R.id.editTextContent)).setText(" \n ");
		part.findViewById(R.id.page_title_right_send_btn).performClick();
		settle();
		assertEquals("不能发空内容", toast());
		assertFalse(part.isFinishing());
		part.findViewById(R.id.btnBack).performClick();
		assertTrue(part.isFinishing());
		// Leaving by back sets no result, so the editor would have nothing to apply.
		assertNull(shadowOf(part).getResultIntent());

		Intent link = new Intent(text).putExtra("partIndex", 8).putExtra("title", "链接").putExtra("type", "link")
				.putExtra("value", "http://a.example/").putExtra("linkString", "旧链接").putExtra("linkUrl", "http://a.example/");
		PageAddFullPostContentPartActivity linkPart = start(PageAddFullPostContentPartActivity.class, link);
		EditText linkText = (EditText) linkPart.findViewById(R.id.linkTextEdit);
		EditText linkUrl = (EditText) linkPart.findViewById(R.id.linkUrlField);
		assertEquals("旧链接", linkText.getText().toString());
		linkText.setText(" ");
		linkPart.findViewById(R.id.page_title_right_send_btn).performClick();
		settle();
		assertEquals("链接文字不能为空", toast());
		linkText.setText("我的店");
		// The link text is fixed first so the next send gets past it to the URL check, which also
		// treats a lone line break as empty.
		linkUrl.setText("\n");
		linkPart.findViewById(R.id.page_title_right_send_btn).performClick();
		settle();
		assertEquals("链接地址不能为空", toast());
		assertFalse(linkPart.isFinishing());
		linkPart.onBackPressed();
		assertTrue(linkPart.isFinishing());
		assertNull(shadowOf(linkPart).getResultIntent());
	}

	@Test public void imagesComeFromTheGalleryOrCameraUpToEightPending() throws Exception {
		signIn(server.addUser("发帖人"));
		PageAddFullPostContentActivity editor = start(PageAddFullPostContentActivity.class, newPostIn(102));
		AlertDialog notice = nextAlert(null);
		assertEquals("发帖提示: 发帖提示：晒图请尽量上传自己拍的照片。", alertText(notice));
		press(notice, AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> editor.findViewById(R.id.btnSend).isEnabled());
		addImageFromGallery(editor, "p0.jpg");
		FullPostPageAdapter.ListItem first = blocksOf(editor, "image").get(0);
		assertEquals("local", first.imgType);
		// The gallery image p0.jpg is 640x480 and is kept as a local image until the post is sent.
		assertEquals(640, first.imgWidth);
		assertEquals(480, first.imgHeight);
		row(editor, "image", 0).performClick();
		// Tapping an image block offers 替换图片 first. The second click picks the gallery in the
		// chooser that follows, and the replacement is a new block object while the count stays
		// one.
		assertEquals("替换图片", shadowOf(alert()).getItems()[0]);
		shadowOf(alert()).clickOnItem(0);
		shadowOf(alert()).clickOnItem(0);
		pickFromGallery(editor, "p1.jpg");
		assertEquals(1, blocksOf(editor, "image").size());
		assertNotSame(first, blocksOf(editor, "image").get(0));

		tool(editor, R.id.btnAddImg);
		shadowOf(alert()).clickOnItem(1);
		// A failed photo adds no block and shows the error toast; the next attempt succeeds and
		// makes two images.
		takePhoto(editor, false);
		settle();
		assertEquals("添加图片错误，请缩小图片或者换一张试试", toast());
		tool(editor, R.id.btnAddImg);
		shadowOf(alert()).clickOnItem(1);
		takePhoto(editor, true);
		assertEquals(2, blocksOf(editor, "image").size());

		// Six more gallery images bring the count from 2 to 8, the limit.
		for (int i = 2; i < 8; i++) addImageFromGallery(editor, "p" + i + ".jpg");
		assertEquals(8, blocksOf(editor, "image").size());
		Dialog last = ShadowDialog.getLatestDialog();
		tool(editor, R.id.btnAddImg);
		settle();
		assertEquals("一次最多只能上传8张照片，请先发表再编辑可添加更多图片。", toast());
		// At 8 images the add-image button only shows a toast: no new dialog appears and no picker
		// starts.
		assertSame(last, ShadowDialog.getLatestDialog());
		assertNull(nextStarted(editor));
	}

	@Test public void linksAreForVerifiedSellersOthersAreAskedToVerify() {
		Model.User me = signIn(server.addUser("普通用户"));
		PageAddFullPostContentActivity editor = open(newPostIn(101));
		tool(editor, R.id.btnAddLink);
		AlertDialog ask = nextAlert(null);
		assertEquals("商家认证: 只有认证商家才可以添加链接，现在去认证吗？", alertText(ask));
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		Intent web = opened(PageWebViewActivity.class);
		assertEquals(app.getString(R.string.api_app_web_url) + "seller_do", web.getStringExtra("url"));
		assertEquals("商家认证", web.getStringExtra("title"));
		assertEquals(List.of("actionType:askVerify"), web.getStringArrayListExtra("postPara"));
		assertTrue(blocksOf(editor, "link").isEmpty());

		me.accountType = 1;
		PageAddFullPostContentActivity seller = open(newPostIn(101));
		tool(seller, R.id.btnAddLink);
		writeLink(seller, "进店看看", "http://127.0.0.1:8765/shop/item/3");
		assertEquals("进店看看", text(row(seller, "link", 0), R.id.articleTextView));
		assertEquals("http://127.0.0.1:8765/shop/item/3", blocksOf(seller, "link").get(0).value);
	}

	@Test public void aBlocksMenuEditsDeletesAndInsertsBelowIt() {
		Model.User me = signIn(server.addUser("作者"));
		Model.Post post = server.addPost(me, 101, "两段", "一");
		// A second paragraph is appended to the stored content, so the edited post opens with
		// paragraphs 一 and 二.
		post.content.add(new JSONObject(java.util.Map.of("type", "paragraph", "content", "二")));
		PageAddFullPostContentActivity editor = open(edit(post));
		row(editor, "paragraph", 0).performClick();
		AlertDialog menu = alert();
		// The menu indexes clicked below follow this order: 0 modify, 1 delete, 2 insert text.
		assertArrayEquals(new CharSequence[] { "修改本段文字", "删除本段文字", "在下面插入文字", "在下面插入图片", "在下面插入链接", "取消" },
				shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
		Intent modify = nextStarted(editor);
		assertEquals("一", modify.getStringExtra("value"));
		// A canceled modify returns no data and leaves the paragraph unchanged.
		shadowOf(editor).receiveResult(modify, Activity.RESULT_CANCELED, null);

		row(editor, "paragraph", 0).performClick();
		// Inserting text below paragraph 0 places the new block between 一 and 二.
		shadowOf(alert()).clickOnItem(2);
		writeText(editor, "一点五");
		List<String> texts = new ArrayList<>();
		for (FullPostPageAdapter.ListItem b : blocksOf(editor, "paragraph")) texts.add(b.value);
		assertEquals(List.of("一", "一点五", "二"), texts);

		// Paragraph 1 is now 一点五, and deleting it leaves 一 and 二.
		row(editor, "paragraph", 1).performClick();
		shadowOf(alert()).clickOnItem(1);
		assertEquals(2, blocksOf(editor, "paragraph").size());
		assertEquals("二", blocksOf(editor, "paragraph").get(1).value);
	}

	@Test public void publishingNeedsATitleAndContent() {
		signIn(server.addUser("发帖人"));
		PageAddFullPostContentActivity editor = open(newPostIn(101));
		// The title is checked before the content, so a post with only a title still fails, on
		// content.
		editor.findViewById(R.id.btnSend).performClick();
		settle();
		assertEquals("标题不能为空", toast());
		row(editor, "titleContent", 0).findViewById(R.id.btnAddTitle).performClick();
		writeText(editor, "只有标题");
		editor.findViewById(R.id.btnSend).performClick();
		settle();
		assertEquals("内容不能为空", toast());
		assertFalse(editor.isFinishing());
	}

	@Test public void aSecondMarketPostWithinTwoDaysAsksToBecomeAVerifiedSeller() {
		Model.User me = signIn(server.addUser("卖家"));
		PageAddFullPostContentActivity editor = start(PageAddFullPostContentActivity.class, newPostIn(126));
		press(nextAlert(null), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> editor.findViewById(R.id.btnSend).isEnabled());
		row(editor, "titleContent", 0).findViewById(R.id.btnAddTitle).performClick();
		writeText(editor, "出售：第二盆");
		tool(editor, R.id.btnAddText);
		writeText(editor, "价格：20元");
		// The first market post is put on the server just before publishing. That makes this send
		// the second within two days, so it is refused with the seller prompt and nothing is
		// stored.
		server.addPost(me, 126, "出售：第一盆", "刚发的");
		AlertDialog before = alert();
		publish(editor);
		AlertDialog ask = nextAlert(before);
		assertEquals("商家认证: 普通用户两天内在集市只能发一贴，认证商家不受此限制，现在去认证吗？", alertText(ask));
		assertFalse(editor.isFinishing());
		assertNull(server.post("出售：第二盆"));
	}

	@Test public void backButtonAndBackKeyLeaveTheEditorWithoutRefresh() {
		signIn(server.addUser("发帖人"));
		PageAddFullPostContentActivity editor = open(newPostIn(101));
		editor.findViewById(R.id.btnBack).performClick();
		// Both ways out give refresh "no", so the caller is not asked to reload.
		assertEquals("no", refresh(editor));
		PageAddFullPostContentActivity again = open(newPostIn(101));
		again.onBackPressed();
		assertEquals("no", refresh(again));
	}

	@Test public void aPostWithTextImageAndLinkIsStoredFromTheMarkupAndShowsBlockByBlock() throws Exception {
		Model.User seller = signIn(server.addUser("多肉小铺"));
		seller.accountType = 1;
		PageAddFullPostContentActivity editor = open(newPostIn(101));
		row(editor, "titleContent", 0).findViewById(R.id.btnAddTitle).performClick();
		writeText(editor, "新到的熊童子");
		tool(editor, R.id.btnAddText);
		writeText(editor, "今天到货");
		addImageFromGallery(editor, "bear.jpg");
		tool(editor, R.id.btnAddLink);
		writeLink(editor, "进店看看", "http://127.0.0.1:8765/shop/item/3");
		publish(editor);
		// A successful publish finishes the editor with refresh "yes".
		assertEquals("yes", refresh(editor));

		Model.Post post = server.post("新到的熊童子");
		assertEquals(seller.id, post.authorId);
		// Three stored blocks in order: the paragraph, the uploaded image by id and the link; the
		// title is stored on the post itself.
		assertEquals(3, post.content.size());
		assertEquals("今天到货", post.content.get(0).getString("content"));
		Model.Image image = server.images.get(post.content.get(1).getInt("id"));
		assertEquals(640, image.width);
		assertEquals("进店看看", post.content.get(2).getString("linkstring"));

		// The article page shows the same blocks one by one, with the image URL built from the
		// stored image's path.
		PageArticleDetailActivity article = open(post.id);
		assertEquals("新到的熊童子", rowsOf(article, "title").get(0).title);
		assertEquals("今天到货", rowsOf(article, "paragraph").get(0).paragraphContent);
		assertEquals(server.url(image.path), rowsOf(article, "image").get(0).imageUrl);
		assertEquals(640, rowsOf(article, "image").get(0).imageWidth);
		assertEquals("进店看看", rowsOf(article, "link").get(0).linkString);
		assertEquals("http://127.0.0.1:8765/shop/item/3", rowsOf(article, "link").get(0).linkUrl);
	}
}
