package me.melvolio.melvolioAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.melvolio.melvolioAndroid.module.ArticleDetailActivityListAdapter;
import me.melvolio.melvolioAndroid.module.CommentDetailAdapter;
import melvolio.backend.Model;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers of the posting tests: a signed-in user, photos from the camera or gallery, pulling a list. */
public abstract class PostingTestCase extends AppTestCase {

	/** The phone has its storage mounted, where the screens keep their scaled photos. */
	@Before public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Makes a backend user the app's logged-in user (as the login page leaves it). */
	protected Model.User signIn(Model.User u) {
		app.setUserID(u.id);
		app.setUserUID(u.uid);
		app.setUserName(u.nickname);
		app.saveUserSettingToPhone();
		return u;
	}

	/**
	 * Runs the main looper until the condition holds (at most ~35 s), idling every millisecond: the
	 * HTTP library (android-async-http 1.4.4) keeps its answer handlers only weakly, so an answer
	 * left waiting in the queue across a garbage collection is lost.
	 */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 35000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idleAWhile(1);
	}

	/** Lets pending work settle (AppTestCase.settle, idling more often). */
	public static void settle() {
		idleAWhile(500);
	}

	private static void idleAWhile(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen the app started, skipping any others started before it. */
	protected static Intent started(Class<? extends Activity> cls) {
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** The alert dialog on screen now (not a progress dialog), or null. */
	protected static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Waits for an alert dialog other than the given one. */
	protected static AlertDialog nextAlert(AlertDialog previous) {
		await(() -> alert() != null && alert() != previous);
		assertNotNull("no dialog", alert());
		return alert();
	}

	/** Presses one of an alert's buttons (its click arrives through the main looper). */
	protected static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		settle();
	}

	/** An alert's title and its text (the message, or the text view set as its content). */
	protected static String alertText(AlertDialog d) {
		ShadowAlertDialog s = shadowOf(d);
		CharSequence text = s.getView() instanceof TextView ? ((TextView) s.getView()).getText() : s.getMessage();
		return (s.getTitle() == null || s.getTitle().length() == 0 ? "" : s.getTitle() + ": ") + text;
	}

	/** The rows the article page shows. */
	protected static ArticleDetailActivityListAdapter articleRows(PageArticleDetailActivity article) {
		return (ArticleDetailActivityListAdapter) ((PullToRefreshGridView) article.findViewById(R.id.pull_refresh_grid)).getRefreshableView().getAdapter();
	}

	/** Opens an article as its list row does, and waits for it. */
	protected static PageArticleDetailActivity openArticle(int id) {
		PageArticleDetailActivity article = start(PageArticleDetailActivity.class, new Intent().putExtra("articleID", id));
		await(() -> articleRows(article) != null);
		return article;
	}

	/** The author taps the edit button of his article's author row; returns the menu it opens. */
	protected static AlertDialog authorMenu(PageArticleDetailActivity article) {
		ArticleDetailActivityListAdapter rows = articleRows(article);
		for (int i = 0; i < rows.getCount(); i++) {
			if ("authorFunction".equals(((ArticleDetailActivityListAdapter.ListItem) rows.getItem(i)).type)) {
				rows.getView(i, null, null).findViewById(R.id.articleAuthorEdit).performClick();
			}
		}
		return nextAlert(null);
	}

	/** The "refresh" a screen hands back (always with RESULT_OK). */
	protected static String refresh(Activity screen) {
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getStringExtra("refresh");
	}

	/** The article's rows of one type, in order. */
	protected static List<ArticleDetailActivityListAdapter.ListItem> rowsOf(PageArticleDetailActivity article, String type) {
		List<ArticleDetailActivityListAdapter.ListItem> out = new ArrayList<>();
		ArticleDetailActivityListAdapter rows = articleRows(article);
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			ArticleDetailActivityListAdapter.ListItem item = (ArticleDetailActivityListAdapter.ListItem) rows.getItem(i);
			if (type.equals(item.type)) out.add(item);
		}
		return out;
	}

	/** My comments' list and its rows. */
	protected static PullToRefreshGridView commentList(PageCommentDetailActivity page) {
		return (PullToRefreshGridView) page.findViewById(R.id.pull_refresh_grid);
	}

	protected static CommentDetailAdapter commentRows(PageCommentDetailActivity page) {
		return (CommentDetailAdapter) commentList(page).getRefreshableView().getAdapter();
	}

	/** Writes a real JPEG of the given size. */
	protected static File jpeg(File file, int width, int height) throws IOException {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The picker the screen started answers with a photo picked from the gallery. */
	protected static void pickFromGallery(Activity screen, String name) throws IOException {
		Intent picker = nextStarted(screen);
		File photo = jpeg(new File(screen.getCacheDir(), name), 800, 600);
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** The camera the screen started takes a photo into the file it was given (or none when the camera fails). */
	protected static void takePhoto(Activity screen, boolean succeeds) throws IOException {
		Intent camera = nextStarted(screen);
		File target = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		target.delete();
		if (succeeds) jpeg(target, 1200, 900);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** A finger drags a pull-to-refresh list down (from its start) or up (from its end) and lets go. */
	protected static void pull(View list, boolean down) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = down ? 10 : list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			y += down ? 40 : -40;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
	}
}
