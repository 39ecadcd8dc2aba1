package me.melvolio.melvolioAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;

import cn.sharesdk.framework.ShareSDK;
import cn.smssdk.gui.RegisterPage;
import com.baidu.location.LocationClient;

import java.util.function.BooleanSupplier;

import melvolio.backend.BackendServer;
import melvolio.backend.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend replacement on the port api_url names, and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected BackendServer server;
	protected MyApp app;

	@Before public void startBackend() {
		server = BackendServer.start(8765);
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After public void stopBackend() {
		server.stop();
		ShareSDK.setLocalUser(null, null, null);
		RegisterPage.setLocalPhone(null);
		LocationClient.clearLocalPosition();
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive there), at most ~8 s. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets pending work settle when there is nothing specific to wait for. */
	public static void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? new Intent() : intent).setup().get();
	}

	/** Starts the app as the host does: the launcher activity with its four tabs. */
	public static MainActivity startApp() {
		return start(MainActivity.class, null);
	}

	/** Switches the tab host to a tab by its radio button and returns that tab's activity. */
	public static Activity tab(MainActivity main, int radioButtonId) {
		((RadioButton) main.findViewById(radioButtonId)).performClick();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The next activity started from the app (activity or application context), or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static Intent nextStarted(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent != null ? intent : nextStarted();
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Intent intent) {
		try {
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Logs in as a user would: the social sign-in stand-in hands out this identity, and the web login
	 * page's loginAction task logs in at the backend. Returns the backend's user.
	 */
	protected Model.User login(String uid, String nickname) {
		ShareSDK.setLocalUser(uid, nickname, null);
		Intent intent = new Intent().putExtra("url", app.getString(R.string.api_app_web_url) + app.getString(R.string.api_web_function_login)).putExtra("title", "");
		final PageWebViewActivity web = start(PageWebViewActivity.class, intent);
		web.jsCall("{\"task\":\"loginAction\",\"type\":\"Weibo\",\"toDoAfterLogin\":\"\",\"ifSync\":\"no\"}");
		waitFor(() -> web.isFinishing());
		return server.userByUid(uid);
	}
}
