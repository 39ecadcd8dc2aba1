// Stand-in for SMSSDK (phone verification): no SMS is sent; see gui.RegisterPage.
package cn.smssdk;

import android.content.Context;

public class SMSSDK {
	public static final int RESULT_COMPLETE = 1;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 2;

	public static void initSDK(Context context, String appKey, String appSecret) {
	}
}
