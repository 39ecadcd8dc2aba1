/*
 * Exercises the article detail page against the test backend. Each test seeds posts, users,
 * comments, likes or ads on the server and opens the page through ArticleTestCase's open. It then
 * checks the rows, login gates, menus, and the intents or backend changes that taps produce. Rows
 * are looked up by kind, or by a condition on their item, through row, item and art. Toasts and
 * backend effects arrive only after HTTP tasks finish, so most checks wait first with waitFor or
 * waitToast.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;
import me.melvolio.melvolioAndroid.shadows.PostingWebView;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The article page (PageArticleDetailActivity and its rows). */
public class ArticleDetailTest extends ArticleTestCase {
	/**
	 * Base URLs for the backend's web and site paths, on the port the backend listens on.
	 */
	static final String WEB = "http://127.0.0.1:8765/web/", SITE = "http://127.0.0.1:8765/site/";

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
	}

	/** Opens the post menu (管理) and returns its entries. */
	private static List<CharSequence> menu(Activity a) {
		return Arrays.asList(shadowOf(authorMenu(a)).getItems());
	}

	private static void choose(Activity a, String entry) {
		// The menu must be open first, because chooseItem acts on the latest alert dialog.
		authorMenu(a);
		chooseItem(entry);
	}

	private static void waitToast(String text) {
		// The assertion after the wait makes a timeout fail with both the expected and the actual
		// text shown.
		waitFor(() -> text.equals(toast()));
		assertEquals(text, toast());
	}

	private Model.Post postBy(Model.User author, int group) {
		// Each call adds a new post to the given group with the same title and content.
		return server.addPost(author, group, "我的静夜", "刚入手的静夜。");
	}

	private static boolean has(Activity a, String comment) {
		// True when any item on the page carries exactly this comment text.
		return art(a, i -> comment.equals(i.commentContent)) != null;
	}

	@Test public void openingAnArticleShowsItsTitleAuthorContentVotesAndComments() {
		Model.User reader = server.addUser("肉友乙");
		Model.Post post = server.addPost(server.user(21), 101, "春天怎么给静夜浇水", "见干见湿，别淋雨。");
		// The reader's vote of 1 is what makes the vote row show 1.
		post.votes.put(reader.id, 1);
		server.addComment(reader, post, "学到了");
		PageArticleDetailActivity a = open(post.id);
		assertEquals("春天怎么给静夜浇水", text(row(a, "title"), R.id.articleTitleTextView));
		assertEquals("多肉管理员", text(row(a, "author"), R.id.authorTextView));
		assertEquals("见干见湿，别淋雨。", text(row(a, "paragraph"), R.id.paragraphTextView));
		assertEquals("1", text(row(a, "vote"), R.id.buttonGood));
		assertEquals("肉友乙", text(row(a, "comment"), R.id.commentUserName));
		assertEquals("学到了", text(row(a, "comment"), R.id.commentContentTextView));
		// The backend serves an in-page ad unless a test clears it, so the ad row is present here.
		assertNotNull(item(a, "inPageAd"));
	}

	@Test public void anArticleThatCannotBeShownSaysSo() {
		// Started with an empty intent, the page has no article to load, and its progress dialog
		// shows the error text.
		start(PageArticleDetailActivity.class, null);
		assertEquals("出错了，请重试", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		PageArticleDetailActivity gone = open(999);
		waitToast("文章不存在");
		// with no article there is nothing to load more of: pulling starts no load
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception on another thread during the pull goes to this handler. The previous
		// handler is put back in finally so later tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			pull(gone, false);
			settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertNull(crash[0]);
		// With an empty ad object instead of the default one, article 1 fails to show, and the
		// page finishes with the combined error toast.
		server.inPageAd = new JSONObject();
		PageArticleDetailActivity a = open(1);
		assertTrue(a.isFinishing());
		assertEquals("出错了或文章不存在，请重试", toast());
	}

	@Test public void tappingTheTopSignHidesIt() {
		server.posts.get(1).topSign = "本帖内容已更新";
		PageArticleDetailActivity a = open(1);
		View sign = a.findViewById(R.id.artilceTopSignView);
		assertEquals("本帖内容已更新", text(sign, R.id.articleTopSignText));
		assertEquals(View.VISIBLE, sign.getVisibility());
		sign.performClick();
		assertEquals(View.GONE, sign.getVisibility());
	}

	@Test public void moreCommentsLoadOnPullAndNearTheEndUntilAShortPage() {
		// With no ad row, the row count depends only on the article and its comments.
		server.inPageAd = null;
		Model.User reader = server.addUser("肉友乙");
		Model.Post post = postBy(server.user(21), 101);
		for (int i = 1; i <= 5; i++) server.addComment(reader, post, "评论" + i);
		PageArticleDetailActivity a = open(post.id);
		// Ten rows are five article rows plus the five comments.
		assertEquals(10, grid(a).getCount());
		for (int i = 6; i <= 17; i++) server.addComment(reader, post, "评论" + i);
		// Pulling at the end loads the next page of comments, which must reach at least comment
		// 15.
		pull(a, false);
		waitFor(() -> has(a, "评论15"));
		loadsDone();
		nearTheEnd(a);
		waitFor(() -> has(a, "评论17"));
		loadsDone();
		// 5 article rows plus 17 comments make 22, so every comment so far is on the page.
		assertEquals(22, grid(a).getCount());
		// that page was short: drawing the end no longer loads, pulling still does
		server.addComment(reader, post, "评论18");
		nearTheEnd(a);
		loadsDone();
		assertFalse(has(a, "评论18"));
		pull(a, false);
		waitFor(() -> has(a, "评论18"));
		assertTrue(has(a, "评论18"));
	}

	/** Draws the fourth row from the end, as scrolling there does (the list then loads more by itself). */
	private static void nearTheEnd(Activity a) {
		// With 22 rows, this is the item at position 18.
		row(a, grid(a).getAdapter().getItem(grid(a).getCount() - 4));
		settle();
	}

	/** Comment loads run one after another, each polling every 500 ms: lets any queued one finish. */
	private static void loadsDone() {
		// Four settles of about half a second each cover a queued load and its polling.
		for (int i = 0; i < 4; i++) settle();
	}

	@Test public void backClosesTheArticle() {
		PageArticleDetailActivity a = open(1);
		a.findViewById(R.id.buttonBack).performClick();
		assertTrue(a.isFinishing());
	}

	// sending and coming back from the compose page: ComposeTest

	@Test public void commentAsksForLoginThenOpensTheCommentPage() {
		PageArticleDetailActivity a = open(1);
		a.findViewById(R.id.buttonComment).performClick();
		IntentForResult login = gate(a);
		// The gate must use the request code the page checks when the login result comes back.
		assertEquals(PageArticleDetailActivity.LOGIN, login.requestCode);
		assertEquals("登陆后就可以评论啦", login.intent.getStringExtra("title"));
		// The login result goes back to the article page, which shows its continue toast before
		// the second tap.
		loginFrom(a, login.intent, "weibo-77", "肉友丙");
		waitToast("登陆成功，请继续之前的操作");
		a.findViewById(R.id.buttonComment).performClick();
		// Request code 1 with the extras the compose page needs. userId is the string "21" while
		// the ids are ints, and assertOpens compares with equals, so the types must match.
		startedForResult(a, PageAddSomething.class, 1, "userId", "21", "articleId", 1, "commentId", 0, "info", "",
				"type", "sendComment", "title", "写评论");
	}

	@Test public void likeAndUnlikeTheArticle() {
		PageArticleDetailActivity a = open(1);
		a.findViewById(R.id.buttonLike).performClick();
		assertEquals("登陆后就可以收藏啦", gate(a).intent.getStringExtra("title"));
		// Signing in directly skips the gate, so the second tap acts at once.
		Model.User me = signIn(server.addUser("肉友乙"));
		a.findViewById(R.id.buttonLike).performClick();
		waitToast("收藏成功");
		assertTrue(server.liked(me, BackendServer.ARTICLE, 1));
		// Once liked, the like button hides and the liked button takes its place.
		assertEquals(View.GONE, a.findViewById(R.id.buttonLike).getVisibility());
		a.findViewById(R.id.buttonLike_yes).performClick();
		waitToast("收藏已取消");
		assertFalse(server.liked(me, BackendServer.ARTICLE, 1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonLike).getVisibility());
	}

	@Test public void shareIsLoggedWithTheArticleAndPlatform() {
		open(1).findViewById(R.id.buttonShare).performClick();
		waitFor(() -> !server.shareLogs.isEmpty());
		// The log records article 1 as its item, with value "1".
		assertEquals(1, server.shareLogs.get(0).itemId);
		assertEquals("1", server.shareLogs.get(0).value);
	}

	@Test public void voteUpCountsOnceMore() {
		Model.Post post = postBy(server.user(21), 101);
		PageArticleDetailActivity a = open(post.id);
		// Not signed in, the first tap opens the login gate instead of voting.
		click(row(a, "vote"), R.id.buttonGood);
		assertEquals("登陆后就可以表态了", gate(a).intent.getStringExtra("title"));
		signIn(server.addUser("肉友乙"));
		click(row(a, "vote"), R.id.buttonGood);
		waitToast("投票成功");
		assertEquals(1, server.votes(post, 1));
		assertEquals("1", text(row(a, "vote"), R.id.buttonGood));
	}

	@Test public void aVoteAfterComingBackFromALinkedArticleCountsForTheArticleOnScreen() throws Exception {
		signIn(server.addUser("肉友乙"));
		Model.Post linked = postBy(server.user(21), 101), post = postBy(server.user(21), 101);
		post.content.add(new JSONObject().put("type", "article").put("articleid", linked.id).put("articlename", "另一篇").put("articletype", 0));
		// The page is started through the app rather than an activity, so its intent is taken from
		// the application's queue.
		app.goToArticlePage(post.id, 0);
		// The controller is kept so the test can drive the first page's lifecycle as the linked
		// page covers and uncovers it.
		ActivityController<PageArticleDetailActivity> shown = Robolectric.buildActivity(PageArticleDetailActivity.class, nextStarted()).setup();
		PageArticleDetailActivity a = shown.get();
		waitFor(() -> grid(a).getAdapter() != null);
		click(row(a, "article"), R.id.articleContentArticleClick);
		// Pauses and stops the first page before the linked one starts, as happens when it is
		// covered.
		shown.pause().stop();
		PageArticleDetailActivity b = follow(assertOpens(nextStarted(a), PageArticleDetailActivity.class, "articleID", linked.id));
		waitFor(() -> grid(b).getAdapter() != null);
		b.findViewById(R.id.buttonBack).performClick();
		shown.restart().resume();
		click(row(a, "vote"), R.id.buttonGood);
		waitToast("投票成功");
		assertEquals(1, server.votes(post, 1));
		// The vote counts only for the article on screen, not for the linked one visited in
		// between.
		assertEquals(0, server.votes(linked, 1));
	}

	@Test public void aLinkedArticleLeftBeforeItLoadsLeavesTheVoteWithTheArticleOnScreen() throws Exception {
		signIn(server.addUser("肉友乙"));
		Model.Post linked = postBy(server.user(21), 101), post = postBy(server.user(21), 101);
		post.content.add(new JSONObject().put("type", "article").put("articleid", linked.id).put("articlename", "另一篇").put("articletype", 0));
		app.goToArticlePage(post.id, 0);
		ActivityController<PageArticleDetailActivity> shown = Robolectric.buildActivity(PageArticleDetailActivity.class, nextStarted()).setup();
		PageArticleDetailActivity a = shown.get();
		waitFor(() -> grid(a).getAdapter() != null);
		click(row(a, "article"), R.id.articleContentArticleClick);
		shown.pause().stop();
		// no idling of the main looper until the first page is back: the linked article arrives after that
		PageArticleDetailActivity b = Robolectric.buildActivity(PageArticleDetailActivity.class, nextStarted(a)).create().start().resume().get();
		b.onBackPressed();
		shown.restart().resume();
		// The linked page's load is allowed to land only now, after the first page is back on top.
		waitFor(() -> grid(b).getAdapter() != null);
		click(row(a, "vote"), R.id.buttonGood);
		waitToast("投票成功");
		assertEquals(1, server.votes(post, 1));
		assertEquals(0, server.votes(linked, 1));
	}

	// each comment written in one visit shows after the reload that follows it

	@Test public void everyCommentWrittenInOneVisitShows() {
		signIn(server.addUser("肉友乙"));
		PageArticleDetailActivity a = open(postBy(server.user(21), 101).id);
		for (int i = 1; i <= 5; i++) {
			a.findViewById(R.id.buttonComment).performClick();
			// The compose intent is read from the article page's starts-for-result queue, one per
			// tap.
			send(a, shadowOf(a).getNextStartedActivityForResult().intent, "评论" + i);
			// Copied into a local because the lambda below cannot capture the changing loop
			// variable.
			String written = "评论" + i;
			waitFor(() -> has(a, written));
			assertTrue(written, has(a, written));
		}
	}

	@Test public void postMenuOffersWhatAuthorOrAdministratorMay() {
		Model.Post mine = postBy(signIn(server.addUser("肉友乙")), 101);
		assertEquals(List.of("删除", "快速增添内容", "修改帖子内容", "取消"), menu(open(mine.id)));
		signIn(server.user(21));
		// Signed in as user 21, the same post offers the feature and pin entries instead of the
		// author's editing entries.
		assertEquals(List.of("删除", "加精", "置顶", "取消"), menu(open(mine.id)));
		signIn(server.addUser("肉友丙"));
		View edit = row(open(mine.id), "authorFunction").findViewById(R.id.articleAuthorEdit);
		// A third user gets no edit control: it has zero width and no click listener.
		assertEquals(0, edit.getLayoutParams().width);
		assertFalse(edit.hasOnClickListeners());
	}

	@Test public void authorDeletesThePostAfterConfirming() {
		Model.Post post = postBy(signIn(server.addUser("肉友乙")), 101);
		PageArticleDetailActivity a = open(post.id);
		choose(a, "删除");
		AlertDialog confirm = dialog();
		assertEquals("帖子删除后不可恢复，确定删除吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals("删除成功", toast());
		// The backend marks the post as deleted rather than dropping it.
		assertTrue(post.deleted);
	}

	@Test public void administratorFeaturesThePost() {
		Model.Post post = postBy(server.addUser("肉友乙"), 101);
		signIn(server.user(21));
		PageArticleDetailActivity a = open(post.id);
		choose(a, "加精");
		waitToast("加精成功");
		assertTrue(post.plus);
		waitFor(() -> item(a, "authorFunction").ifPlus);
		// After featuring, the feature entry no longer appears in the menu.
		assertEquals(List.of("删除", "置顶", "取消"), menu(a));
	}

	@Test public void administratorPinsAndUnpinsThePost() {
		Model.Post post = postBy(server.addUser("肉友乙"), 101);
		signIn(server.user(21));
		PageArticleDetailActivity a = open(post.id);
		choose(a, "置顶");
		waitToast("置顶成功");
		assertTrue(post.top);
		waitFor(() -> item(a, "authorFunction").ifTop);
		// After pinning, the pin entry becomes the unpin entry.
		choose(a, "取消置顶");
		waitToast("置顶取消");
		assertFalse(post.top);
	}

	// the post menu's editor: FullPostEditorTest; its quick add: ComposeTest

	@Test public void theSellerButtonOpensTheEditorAndItsResultReloadsTheArticle() {
		Model.Post sale = postBy(signIn(server.addUser("肉友乙")), 126);
		PageArticleDetailActivity b = open(sale.id);
		click(row(b, "authorFunction"), R.id.sellerFunctionModifyIt);
		// Request code 4, with the article and its group as extras.
		IntentForResult e = startedForResult(b, PageAddFullPostContentActivity.class, 4, "articleId", sale.id, "genusId", 126);
		sale.title = "我的静夜（已售）";
		// A "refresh" of "yes" in the result makes the page reload, so the changed title on the
		// server reaches articleTitle.
		shadowOf(b).receiveResult(e.intent, Activity.RESULT_OK, new Intent().putExtra("refresh", "yes"));
		waitToast("操作成功");
		waitFor(() -> "我的静夜（已售）".equals(b.articleTitle));
		assertEquals("我的静夜（已售）", b.articleTitle);
	}

	@Test public void sellerBumpsTheirPostOnTheSellerPage() {
		Model.Post sale = postBy(signIn(server.addUser("肉友乙")), 126);
		View seller = row(open(sale.id), "authorFunction");
		click(seller, R.id.sellerFunctionDingIt);
		Intent web = assertOpens(nextStarted(), PageWebViewActivity.class, "url", WEB + "seller_do", "title", "顶一下");
		// The post parameters are key:value strings, and sorting makes the check independent of
		// their order.
		assertEquals(List.of("actionType:ding", "postId:" + sale.id), web.getStringArrayListExtra("postPara").stream().sorted().toList());
		PostingWebView page = web(follow(web).findViewById(R.id.webview));
		assertEquals(WEB + "seller_do", page.postedUrl);
		// The web view posts them as form fields joined with &, so each one is checked by
		// substring.
		assertTrue(page.postedData, page.postedData.contains("&actionType=ding") && page.postedData.contains("&postId=" + sale.id));

		// The same row view also carries a delete button, which asks for the same confirmation as
		// the post menu's delete.
		click(seller, R.id.sellerFunctionDelete);
		assertEquals("帖子删除后不可恢复，确定删除吗？", shadowOf(dialog()).getMessage().toString());
	}

	@Test public void reportOpensTheReportPageForOthersPostsOnly() {
		click(row(open(1), "authorFunction"), R.id.articleUserJuBao);
		assertOpens(nextStarted(), PageWebViewActivity.class, "url", WEB + "jubao/1", "title", "举报");
		signIn(server.user(21));
		// Signed in as user 21, the author of post 1, the report button is hidden.
		assertEquals(View.GONE, row(open(1), "authorFunction").findViewById(R.id.articleUserJuBao).getVisibility());
	}

	@Test public void authorCardOpensTheAuthor() {
		row(open(1), "author").performClick();
		assertOpens(nextStarted(), PageUserHomeActivity.class, "userID", 21);
	}

	@Test public void embeddedAccountArticleLinkAndImageLinksOpenTheirTargets() throws Exception {
		Model.Post post = postBy(server.user(21), 101);
		String image = "linkImageUrl:'',width:10,height:10,";
		// Each entry is a fragment with unquoted keys and single quotes, which the org.json parser
		// accepts.
		for (String item : new String[] { "type:'account',userid:21,username:'多肉管理员',usericon:'',userlevel:1",
				"type:'article',articleid:2,articlename:'出售',articletype:0", "type:'link',linkurl:'" + SITE + "wiki',linkstring:'百科'",
				"type:'imageLink'," + image + "linkurl:'" + SITE + "a',linkType:'url'",
				"type:'imageLink'," + image + "linkurl:'2',linkType:'article',linkArticleType:0",
				"type:'imageLink'," + image + "linkurl:'abc',linkType:'article',linkArticleType:0" }) {
			post.content.add(new JSONObject("{" + item + "}"));
		}
		PageArticleDetailActivity a = open(post.id);
		click(row(a, "account"), R.id.articleContentAccountClick);
		assertOpens(nextStarted(), PageUserHomeActivity.class, "userID", 21);
		click(row(a, "article"), R.id.articleContentArticleClick);
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", 2);
		click(row(a, "link"), R.id.articleContentLinkClick);
		assertOpens(nextStarted(), PageWebViewActivity.class, "url", SITE + "wiki", "title", "百科");
		// Several image-link rows share one kind, so each row is picked by a condition on its
		// item.
		row(a, art(a, i -> "url".equals(i.imageLinkType))).performClick();
		// For a URL image link, the page title is a fixed string, not taken from the link.
		assertOpens(nextStarted(), PageWebViewActivity.class, "url", SITE + "a", "title", "google");
		row(a, art(a, i -> "2".equals(i.imageLinkUrl))).performClick();
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", 2);
		row(a, art(a, i -> "abc".equals(i.imageLinkUrl))).performClick();
		// A link URL that is not a number opens article 0.
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", 0);
	}

	@Test public void contentImageOpensTheGallery() {
		click(row(open(1), "image"), R.id.articleImageView);
		Intent g = assertOpens(nextStarted(), ImagePagerActivity.class, "position", 0);
		assertArrayEquals(new String[] { "http://127.0.0.1:8765/img/posts/1/1.jpg" }, g.getStringArrayExtra("gallery"));
	}

	@Test public void commentUsersAndImagesOpenTheirPages() {
		Model.User b = server.addUser("肉友乙"), c = server.addUser("肉友丙");
		Model.Post post = postBy(server.user(21), 101);
		Model.Comment first = server.addComment(b, post, "好看"), reply = server.addComment(c, post, "同意");
		// Setting onCommentId makes this comment a reply to the first one.
		reply.onCommentId = first.id;
		for (int i = 1; i <= 4; i++) {
			Model.Image img = new Model.Image();
			img.path = "upload/c" + i + ".jpg";
			reply.images.add(img);
		}
		PageArticleDetailActivity a = open(post.id);
		View row = row(a, art(a, i -> i.commentID == reply.id));
		// Each pair is a view id and the user id its tap must open: the avatar and name open the
		// replier, and the replied-to name opens the first commenter.
		for (int[] view : new int[][] { { R.id.headIconImageView, c.id }, { R.id.commentUserName, c.id }, { R.id.onCommandUserNameTextView, b.id } }) {
			click(row, view[0]);
			assertOpens(nextStarted(), PageUserHomeActivity.class, "userID", view[1]);
		}
		click(row.findViewById(R.id.articleCommentImageArr), R.id.msgImageIcon2);
		Intent g = assertOpens(nextStarted(), ImagePagerActivity.class, "position", 1);
		// Four images are attached but the gallery holds three, and position 1 is c2.
		assertEquals(3, g.getStringArrayExtra("gallery").length);
		assertEquals("http://127.0.0.1:8765/img/upload/c2.jpg", g.getStringArrayExtra("gallery")[1]);
	}

	@Test public void replyToACommentAsksForLoginThenOpensTheReplyPage() {
		Model.User b = server.addUser("肉友乙");
		Model.Comment comment = server.addComment(b, server.posts.get(1), "怎么浇水？");
		PageArticleDetailActivity a = open(1);
		click(row(a, "comment"), R.id.commentReplyArrow);
		assertEquals("登陆后就可以回复评论了", gate(a).intent.getStringExtra("title"));
		signIn(server.addUser("肉友丙"));
		click(row(a, "comment"), R.id.commentReplyArrow);
		// userId here is the replied-to commenter's id as a string, and info carries that
		// comment's text.
		startedForResult(a, PageAddSomething.class, 1, "userId", b.id + "", "articleId", 1, "commentId", comment.id, "info", "怎么浇水？",
				"type", "sendComment", "title", "回复评论");
	}

	@Test public void deleteMyOwnCommentOnly() {
		Model.User me = signIn(server.addUser("肉友乙"));
		Model.Post post = postBy(server.user(21), 101);
		Model.Comment other = server.addComment(server.user(21), post, "欢迎"), mine = server.addComment(me, post, "写错了");
		PageArticleDetailActivity a = open(post.id);
		// Only the signed-in user's own comment row has a click listener.
		assertFalse(row(a, art(a, i -> i.commentID == other.id)).hasOnClickListeners());
		row(a, art(a, i -> i.commentID == mine.id)).performClick();
		assertEquals(List.of("删除我这条评论", "取消"), Arrays.asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		waitToast("评论已删除");
		assertTrue(mine.deleted);
		// The deleted comment also disappears from the page's list.
		assertNull(art(a, i -> i.commentID == mine.id));
	}

	@Test public void homeAdOpensItsArticleOrPageAndIsCounted() throws Exception {
		row(open(1), "inPageAd").performClick();
		// The default ad opens article 2 and is logged as an ad click on item 3.
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", 2);
		waitFor(() -> server.adClicks.size() == 1);
		assertEquals(3, server.adClicks.get(0).itemId);
		// Setting sub type 2 with a URL and id makes the next page open that URL in the web page,
		// logged under id 4.
		server.inPageAd.getJSONObject("homeAdInfo").put("wk_ad_sub_type", 2).put("wk_id", 4).put("wk_url", SITE + "soil");
		row(open(1), "inPageAd").performClick();
		assertOpens(nextStarted(), PageWebViewActivity.class, "url", SITE + "soil", "title", "");
		waitFor(() -> server.adClicks.size() == 2);
		assertEquals(4, server.adClicks.get(1).itemId);
	}

	@Test public void webCellPostsTheDeviceParametersToTheWebPagesAndHandlesDownloadsAndErrors() throws Exception {
		Model.User me = signIn(server.addUser("肉友乙"));
		Model.Post post = postBy(server.user(21), 101);
		post.content.add(new JSONObject().put("type", "webcell").put("action", WEB + "cell/vote"));
		View cell = row(open(post.id), "webCell");
		WebView wv = (WebView) cell.findViewById(R.id.webViewCell);
		assertEquals(WEB + "cell/vote", web(wv).postedUrl);
		// The posted form starts with the device type and carries the signed-in user's id and uid
		// between & separators.
		assertTrue(web(wv).postedData, web(wv).postedData.startsWith("deviceType=android&"));
		assertTrue(web(wv).postedData.contains("&userID=" + me.id + "&userUID=" + me.uid + "&"));

		// A download started in the cell is handed to a VIEW intent for its URL.
		shadowOf(wv).getDownloadListener().onDownloadStart("http://127.0.0.1:8765/download/melvolio.apk", "", "", "", 1);
		Intent download = nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8765/download/melvolio.apk", download.getDataString());

		// Error code -2 on the cell's own URL replaces the web view with the failure text.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "", WEB + "cell/vote");
		assertEquals("加载失败，请退出重试", text(cell, R.id.textViewWebCellLoading));
		assertEquals(View.GONE, wv.getVisibility());
	}
}
