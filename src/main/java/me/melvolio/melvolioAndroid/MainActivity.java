/*
 * Hosts the four tab screens in a TabHost and drives it from the bottom RadioGroup. Checking a
 * radio button switches the TabHost to the tab with the matching tag, so both start-up and
 * onNewIntent pick a tab only by checking a button. On a fresh start it also posts for the opening
 * ad and starts the ad page on top of the tabs when the answer carries an image URL. A one-shot
 * location request stores the first fix in MyApp for later screens and then stops the client.
 */
package me.melvolio.melvolioAndroid;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序入口：四个Tab（百科、论坛、我的、更多）的容器，由底部的单选按钮切换。
 * 子Tab通过getParent()取得本页面：查找角标视图，以及退出时调用closeTabActivity()。
 * 启动时显示开屏广告（服务器有广告时），并定位一次（附近的肉友用到）。
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/**
	 * Kept so the location callback, which runs after onCreate has returned, can store the fix.
	 */
	private MyApp myApp;
	private TabHost tabHost;
	private RadioGroup tabGroup;//底部的Tab按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The children look up the badge views through getParent() in their own onCreate, so the
		// layout must be set before the first tab is added (adding it starts that child).
		setContentView(R.layout.activity_main);
		myApp = (MyApp) getApplication();

		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("wiki").setIndicator("百科")
				.setContent(new Intent(this, MainWikiActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("forum").setIndicator("论坛")
				.setContent(new Intent(this, MainForumActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator("我的")
				.setContent(new Intent(this, MainAccountActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator("更多")
				.setContent(new Intent(this, MainAboutActivity.class)));

		tabGroup = (RadioGroup) findViewById(R.id.main_tab_radio_group);
		// The listener is attached before tabGroup.check below, so that first check already
		// switches the TabHost; checking first would leave the wiki tab showing whatever tabID
		// asked for.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//点击底部按钮，切换到对应的Tab
				if (checkedId == R.id.radio_button_main_tab_wiki) {
					tabHost.setCurrentTabByTag("wiki");
				} else if (checkedId == R.id.radio_button_main_tab_forum) {
					tabHost.setCurrentTabByTag("forum");
				} else if (checkedId == R.id.radio_button_main_tab_account) {
					tabHost.setCurrentTabByTag("account");
				} else if (checkedId == R.id.radio_button_main_tab_more) {
					tabHost.setCurrentTabByTag("more");
				}
			}
		});
		// tabID is the id of the radio button to select (sent after a login); the wiki tab by
		// default.
		tabGroup.check(getIntent().getIntExtra("tabID", R.id.radio_button_main_tab_wiki));

		// The opening ad is asked for only on a fresh start: not when the page is recreated, nor
		// when it is reopened on a given tab (after a login).
		if (savedInstanceState == null && !getIntent().hasExtra("tabID")) {
			getOpenAd();
		}

		//定位一次，附近的肉友要用到当前位置
		final LocationClient locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					myApp.setLatitude(location.getLatitude());
					myApp.setLontitude(location.getLongitude());
				}
				locationClient.stop();
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		locationClient.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still return the intent that first
		// created this activity.
		setIntent(intent);
		//已经打开的程序再次被调用时，切换到指定的Tab
		if (intent.hasExtra("tabID")) {
			// RadioGroup ignores a check of the button that is already checked, so asking for the
			// current tab changes nothing.
			tabGroup.check(intent.getIntExtra("tabID", R.id.radio_button_main_tab_wiki));
		}
	}

	/*
	 * 退出整个程序（子Tab确认退出后调用）
	 */
	public void closeTabActivity() {
		finish();
	}

	/*
	 * 向服务器请求开屏广告，有广告就显示在Tab上面
	 */
	private void getOpenAd() {
		// The URL is the base API string with the function path appended; getPostPara(null) sends
		// only the common parameters every request carries.
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_open_ad);
		RequestParams para = myApp.getPostPara(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					// A response without a data object, or one with imgUrl but without adType or
					// adValue, throws JSONException and the ad is skipped.
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					// data is {} when there is no opening ad.
					if (!dataJson.isNull("imgUrl")) {
						Intent intent = new Intent(MainActivity.this, PageOpenAdActivity.class);
						intent.putExtra("imgUrl", dataJson.getString("imgUrl"));
						intent.putExtra("adType", dataJson.getString("adType"));
						intent.putExtra("adValue", dataJson.getString("adValue"));
						startActivity(intent);
					}
				} catch (JSONException e) {
					//广告数据有误时不显示
				}
			}
		});
	}
}
