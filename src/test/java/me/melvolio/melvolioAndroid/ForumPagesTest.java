/*
 * Checks two forum pages against the test server: the ranking list, started with no extras, and
 * the picture-of-the-day page reached through MyApp.goToArticlePage. The ranking test builds every
 * row the adapter offers, asserts the section layout and follows clicks to an article and a user
 * page. The picture test opens three posts in turn and checks title, block visibility and image
 * scale type, including a post id with no picture.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import melvolio.backend.Model;

/** The ranking and the picture of the day (the opening ad: MainTabsTest). */
public class ForumPagesTest extends AppTestCase {

	// started as the forum home's pinned 肉友排行榜 row starts it

	@Test public void rankingShowsHotPostsRisingAndTopUsersWhichOpenTheirPages() {
		// The newcomer's post and comment set up the single rising user that the row count below
		// expects at rows[6].
		Model.User newcomer = server.addUser("肉友乙");
		server.addPost(newcomer, 101, "第一次发帖", "……");
		server.addComment(newcomer, server.posts.get(1), "顶");
		PageForumRankingActivity page = start(PageForumRankingActivity.class, null);
		ListView list = (ListView) page.findViewById(R.id.squareList);
		waitFor(() -> list.getAdapter() != null);
		View[] rows = new View[list.getAdapter().getCount()];
		// Calling getView with a null convertView builds each row fresh, so rows off screen are
		// inspected too, not just the visible children.
		for (int i = 0; i < rows.length; i++) rows[i] = list.getAdapter().getView(i, null, list);
		assertEquals(10, rows.length); // title, 4 posts, title, 1 rising user, title, 2 users
		assertEquals("热帖排行", text(rows[0], R.id.squareTitle));
		assertEquals("欢迎来到多肉论坛（新手必读）", text(rows[1], R.id.squarePostTitle));
		assertEquals("肉友上升榜", text(rows[5], R.id.squareTitle));
		assertEquals("肉友乙", text(rows[6], R.id.authorTextView));
		assertEquals("肉友总积分榜", text(rows[7], R.id.squareTitle));
		assertEquals("多肉管理员", text(rows[8], R.id.authorTextView));
		assertEquals("北京", text(rows[8], R.id.authorLocationName));
		rows[1].performClick();
		// Post rows open the article by "articleID", while user rows open PageUserHomeActivity by
		// "userID".
		assertOpens(nextStarted(), PageArticleDetailActivity.class, "articleID", 1);
		rows[6].performClick();
		assertOpens(nextStarted(), PageUserHomeActivity.class, "userID", newcomer.id);
		page.findViewById(R.id.btnBack).performClick();
		assertTrue(page.isFinishing());
	}

	// ---- picture of the day ----

	/** Opens a post of the picture-of-the-day type as the app does (MyApp.goToArticlePage). */
	private static PageOnePicEachDayActivity picture(MyApp app, int id) {
		// goToArticlePage routes by the article type, so the picture type starts
		// PageOnePicEachDayActivity with the id under "id" rather than "articleID".
		app.goToArticlePage(id, MyApp.ARTICLE_TYPE_ONE_PIC_EACH_DAY);
		return follow(assertOpens(nextStarted(), PageOnePicEachDayActivity.class, "id", id));
	}

	@Test public void pictureOfTheDayShowsItsTitleAndImageTurnedWhenWide() throws Exception {
		PageOnePicEachDayActivity a = picture(app, 3);
		TextView title = (TextView) a.findViewById(R.id.title);
		ImageView image = (ImageView) a.findViewById(R.id.bigImage);
		waitFor(() -> title.getText().length() > 0);
		assertEquals("每日一图：静夜", title.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.infoBlock).getVisibility());
		// Post 3's image gets MATRIX scaling, while the 480x640 image added below, taller than
		// wide, gets FIT_CENTER.
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		waitFor(() -> a.imageDownloaded);
		assertNotNull(a.loadedImage);

		server.pictures.add(new JSONObject("{postId:9,title:'每日一图：紫勋',image:{url:'http://127.0.0.1:8765/img/daily/3.jpg',width:480,height:640}}"));
		PageOnePicEachDayActivity tall = picture(app, 9);
		waitFor(() -> text(tall, R.id.title).length() > 0);
		assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) tall.findViewById(R.id.bigImage)).getScaleType());

		// Id 0 has no picture; after pending work settles, the title is expected to stay empty.
		PageOnePicEachDayActivity none = picture(app, 0);
		settle();
		assertEquals("", text(none, R.id.title));
	}
}
