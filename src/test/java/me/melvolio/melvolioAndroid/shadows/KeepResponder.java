/*
 * A Robolectric shadow for the library's ResponderHandler class, which it names by string and
 * marks as outside the Android SDK. Its constructor first stores the response handler in a field
 * of the shadow, then runs the real constructor on the real object. The handler therefore stays
 * strongly reachable for as long as the shadow lives.
 */
package me.melvolio.melvolioAndroid.shadows;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * android-async-http 1.4.4 hands each answer to the main looper through a handler holding the app's
 * response handler only weakly: a garbage collection before the looper runs drops the answer. Here it
 * is held strongly, so answers are not lost on a busy machine.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class KeepResponder {
	@RealObject private Object real;
	/**
	 * Nothing reads this field; it only keeps the handler strongly reachable while this shadow
	 * exists.
	 */
	private AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) throws ClassNotFoundException {
		this.responder = responder;
		// Running the real constructor lets the library's own setup still happen; the shadow only
		// adds the extra reference.
		Shadow.invokeConstructor(Class.forName("com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler"), real,
				ClassParameter.from(AsyncHttpResponseHandler.class, responder));
	}
}
