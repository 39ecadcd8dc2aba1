/*
 * Shows users near the phone's stored location as a list of avatars. onCreate sets up the back
 * button, the title and a spinner dialog, then makes one call to getNearbyUsers. That call posts
 * the latitude and longitude kept in MyApp and handles the reply on the HTTP client's callbacks. A
 * reply with a users array becomes a FriendNearbyIconGridAdapter on the list, and any other
 * outcome ends in a toast. The dialog is shown before the request and hidden in onFinish.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.FriendNearbyIconGridAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的肉友：把我的位置发给服务器，显示附近公开了位置的用户头像，点击进入对方主页。
 */
public class PageUserNearbyActivity extends Activity {

	private MyApp myApp;
	private ProgressDialog pd;//加载中对话框
	/**
	 * Gets its adapter only when a reply with a users array arrives, so it stays empty until then
	 * and after any error.
	 */
	private ListView userListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_nearby);
		myApp = (MyApp) getApplication();

		// The dialog cannot be cancelled by touch or back, so the screen stays blocked until
		// onFinish hides it.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("加载中");

		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.pageTitle)).setText("附近的肉友");

		userListView = (ListView) findViewById(R.id.userNearbyListView);

		// The request runs only here, once per creation, so returning to the screen does not
		// refresh the list.
		getNearbyUsers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The push SDK's onResume and onPause calls are kept in pairs with the activity's own
		// lifecycle.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/*
	 * 把我的位置发给服务器，获取附近的用户
	 */
	private void getNearbyUsers() {
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(R.string.api_function_user_nearby);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		// Both values are turned into strings by concatenation, so whatever MyApp holds is sent as
		// is, even a default it was never given.
		myHashMap.put("latitude", myApp.getLatitude() + "");
		myHashMap.put("longitude", myApp.getLontitude() + "");
		// MyApp builds the posted parameters from this map.
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				showToast("出错了，请稍后重试");
			}

			@Override
			public void onFinish() {
				// The client calls onFinish after either onSuccess or onFailure, so the dialog is
				// hidden on every path.
				pd.hide();
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					// A reply is expected to look like {"data":{"users":[...]}} or
					// {"data":{"error":"..."}}. A missing data object or a non-object entry throws
					// JSONException, and that ends in the generic toast below.
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("users")) {
						JSONArray usersJson = dataJson.getJSONArray("users");
						ArrayList<JSONObject> items = new ArrayList<JSONObject>();
						for (int i = 0; i < usersJson.length(); i++) {
							items.add(usersJson.getJSONObject(i));
						}
						// An empty array still reaches the adapter, so the list is set to show
						// nothing and the toast explains why.
						if (items.size() == 0) {
							showToast("附近还没有肉友");
						}
						// The adapter reads its items without a null check, so they are set
						// before it is attached.
						FriendNearbyIconGridAdapter adapter = new FriendNearbyIconGridAdapter(PageUserNearbyActivity.this, myApp);
						adapter.setItems(items);
						userListView.setAdapter(adapter);
					} else {
						// With no users key, the server's error text is shown if it sent one, and
						// the generic message if not.
						showToast(dataJson.isNull("error") ? "出错了，请稍后重试" : dataJson.getString("error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("出错了，请稍后重试");
				}
			}
		});
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
