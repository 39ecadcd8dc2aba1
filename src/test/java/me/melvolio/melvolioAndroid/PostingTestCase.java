/*
 * Base class for tests of the posting screens. It mounts external storage before each test and
 * offers helpers that answer the gallery picker or camera a screen started with a generated JPEG.
 * It also reads the "refresh" extra a screen returned. The picker and camera helpers act on the
 * next started intent, so they must be called right after the screen starts one.
 */
package me.melvolio.melvolioAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers of the posting tests: photos from the camera or gallery, and what a screen hands back. */
public abstract class PostingTestCase extends ArticleTestCase {

	/** The phone has its storage mounted, where the screens keep their scaled photos. */
	@Before public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The "refresh" a screen hands back (always with RESULT_OK). */
	protected static String refresh(Activity screen) {
		// Fails unless the screen finished with RESULT_OK; the returned extra may be null if the
		// screen set none.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent().getStringExtra("refresh");
	}

	/** The picker the screen started answers with a photo picked from the gallery. */
	protected static void pickFromGallery(Activity screen, String name) throws IOException {
		Intent picker = nextStarted(screen);
		// An 800x600 JPEG is written into the screen's cache dir and returned as a file Uri, as a
		// gallery answer would be.
		File photo = jpeg(new File(screen.getCacheDir(), name), 800, 600);
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** The camera the screen started takes a photo into the file it was given (or none when the camera fails). */
	protected static void takePhoto(Activity screen, boolean succeeds) throws IOException {
		Intent camera = nextStarted(screen);
		// The camera intent carries the output Uri in EXTRA_OUTPUT, and the photo is written at
		// that Uri's path.
		File target = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Deleting first means a failed shot leaves no file behind, even if an earlier test left
		// one at that path.
		target.delete();
		if (succeeds) jpeg(target, 1200, 900);
		// The answer is RESULT_OK with no data in both cases, so the screen can only tell success
		// by whether the file exists.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}
}
