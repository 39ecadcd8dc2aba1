// Stand-in for SMSSDK's phone verification page: no page and no SMS. show() verifies the local
// phone number (a setting) and reports it to the callback on the main thread.
package cn.smssdk.gui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

public class RegisterPage {
	private static final String DEFAULT_PHONE = "13800000000";
	private static volatile String localPhone = DEFAULT_PHONE;
	private EventHandler callback;

	/** The number show() verifies (country 86); null goes back to the default. */
	public static void setLocalPhone(String phone) {
		localPhone = phone == null ? DEFAULT_PHONE : phone;
	}

	public void setRegisterCallback(EventHandler callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		final EventHandler h = callback;
		if (h == null) {
			return;
		}
		final HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("country", "86");
		data.put("phone", localPhone);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				h.afterEvent(SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE, SMSSDK.RESULT_COMPLETE, data);
			}
		});
	}
}
