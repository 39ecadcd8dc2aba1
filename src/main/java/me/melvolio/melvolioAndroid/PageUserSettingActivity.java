/*
 * Shows four on/off account settings and saves each change on the server before keeping it on the
 * phone. Each box starts from MyApp's stored value and, on click, posts its key with yes or no.
 * Only a reply whose status is done writes the value into MyApp and then to the phone. A failed
 * request, another status or a malformed reply puts the box back and shows a toast. The spinner
 * dialog covers each request from start to finish, so the user cannot start a second save while
 * one is pending.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户设置：私信提醒、评论提醒、同步到社交网络、显示我的位置。
 * 每次修改先保存到服务器，服务器返回done后才保存到手机，否则恢复原来的选择。
 */
public class PageUserSettingActivity extends Activity {

	private MyApp myApp;
	private ProgressDialog pd;//保存中对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		myApp = (MyApp) getApplication();

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("保存中");

		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.pageTitle)).setText("设置");

		// Click listeners, not checked-change ones: putting a box back after a failed save must
		// not send another request.
		bindSetting(R.id.checkBoxMessageAlert, myApp.getUserGetMessageAlert(), "message");
		// Each key must match a branch of setSettingValue. A key with no branch still posts, but a
		// done reply changes nothing in MyApp.
		bindSetting(R.id.checkBoxCommentAlert, myApp.getUserGetCommentAlert(), "comment");
		bindSetting(R.id.checkBoxSyncToSocial, myApp.getUserAutoSyncToSocial(), "social");
		bindSetting(R.id.checkBoxShowLocation, myApp.getUserShowLocation(), "showlocation");
	}

	/*
	 * 开关显示保存的值，点击时保存到服务器
	 */
	private void bindSetting(int boxId, int value, final String settingString) {
		final CheckBox box = (CheckBox) findViewById(boxId);
		// Any positive stored value shows as checked, and zero or a negative value shows as
		// unchecked.
		box.setChecked(value > 0);
		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettingToServer(settingString, box);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/*
	 * 把一项设置保存到服务器；box已经是用户点击后的新状态
	 */
	private void saveSettingToServer(final String type, final CheckBox box) {
		// The click has already toggled the box, so this reads the new choice: a box going from
		// unchecked to checked gives 1, which is sent as "yes".
		final int value = box.isChecked() ? 1 : 0;
		// The dialog is not cancelable, so it blocks further clicks until onFinish hides it on
		// both the success and failure paths.
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(R.string.api_function_user_save_setting);
		HashMap<String, String> thePara = new HashMap<String, String>();
		thePara.put("settingString", type);
		thePara.put("settingValue", value == 1 ? "yes" : "no");
		RequestParams para = myApp.getPostPara(thePara);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				saveFailed(box, value, "出错了，请稍后重试");
			}

			@Override
			public void onFinish() {
				pd.hide();
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					// Only the exact string "done" commits the change. A missing status key throws
					// JSONException and is handled the same way as a refusal.
					if (dataJson.getString("status").equals("done")) {
						// The value is written into MyApp before saveUserSettingToPhone runs, so
						// the copy saved on the phone already includes it.
						setSettingValue(type, value);
						myApp.saveUserSettingToPhone();
					} else {
						saveFailed(box, value, dataJson.isNull("error") ? "出错了，请稍后重试" : dataJson.getString("error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					saveFailed(box, value, "出错了，请稍后重试");
				}
			}
		});
	}

	/*
	 * 保存失败：恢复原来的选择，并提示原因
	 */
	private void saveFailed(CheckBox box, int value, String why) {
		// The value is the choice that failed, so its opposite is the previous state: a failed
		// value of 1 sets the box back to unchecked. A click listener does not fire on setChecked,
		// so no new request is sent.
		box.setChecked(value != 1);
		Toast.makeText(this, why, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Maps a setting key to its MyApp setter. Any other key falls through and is ignored.
	 */
	private void setSettingValue(String type, int value) {
		if (type.equals("message")) {
			myApp.setUserGetMessageAlert(value);
		} else if (type.equals("comment")) {
			myApp.setUserGetCommentAlert(value);
		} else if (type.equals("social")) {
			myApp.setUserAutoSyncToSocial(value);
		} else if (type.equals("showlocation")) {
			myApp.setUserShowLocation(value);
		}
	}
}
