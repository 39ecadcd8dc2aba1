/*
 * Shows the private-message conversation with one other user in a pull-to-refresh grid, and lets
 * the user send, delete, clear and report. onCreate takes the other user's id and name from saved
 * state or from the launching intent, wires the buttons and starts a GetDataTask. Each task posts
 * a request, waits in the background until the response has been handled, then redraws the grid
 * and scrolls. pullDirection is shared state: callers set it just before creating a task, and the
 * task copies it. Server callbacks that may run off the UI thread reach the screen through the
 * handler's message codes 97, 98 and 99.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;
import me.melvolio.melvolioAndroid.module.MessageDetailAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMessageDetailActivity extends Activity {
	private MyApp myApp;
	private Context context;

	/**
	 * 0 asks the server for newer messages and replaces the list; 1 asks for older ones and keeps
	 * the list. It is set right before each new GetDataTask, which captures it.
	 */
	private int pullDirection;
	private MessageDetailAdapter adapter;

	private GridView mGridView;

	private PullToRefreshGridView mPullRefreshGridView;
	TextView emptyText;


	/**
	 * Set by a running GetDataTask and cleared by its HTTP onFinish; doInBackground polls it to
	 * know when the response has been handled.
	 */
	private volatile boolean isFetchingData;
	/**
	 * Adapter item count taken just before a load changes the list; onPostExecute uses it to keep
	 * the reading position after older messages arrive.
	 */
	private int lastShowedCount;

	private int thatUserId;
	private String thatUserName;


	private Handler handler;
	@SuppressLint("ResourceAsColor")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		myApp = (MyApp)getApplication();
		context = this;
		// After recreation the values come from onSaveInstanceState, so the intent's string extra
		// is parsed only on first launch; Integer.parseInt throws if that extra is missing or not
		// a number.
		if(savedInstanceState != null) {
			thatUserId = savedInstanceState.getInt("thatUserId");
			thatUserName = savedInstanceState.getString("thatUserName");
		}else {
			Intent intent = this.getIntent();
			thatUserId = Integer.parseInt(intent.getStringExtra("thatUserId"));
			thatUserName = intent.getStringExtra("thatUserName");
		}

		// Created on the UI thread in onCreate, so messages sent from HTTP callbacks on other
		// threads are handled on the UI thread, where toasts, dialogs and the adapter can be
		// touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 97 is a confirmed delete: arg1 carries the id of the message removed from the
				// adapter before the grid is redrawn.
				case 97:
					Toast.makeText(
							PageMessageDetailActivity.this,
							"私信已删除",
							Toast.LENGTH_SHORT).show();
					int messageId = msg.arg1;
					adapter.deleteMessage(messageId);
					refreshGridView();
					break;
				// 98 shows the server's error text in a centered dialog; 99 shows a short toast.
				case 98:
					AlertDialog.Builder popupBuilder = new AlertDialog.Builder(
							context);
					TextView myMsg = new TextView(context);
					myMsg.setText(msg.obj.toString());
					myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
					popupBuilder.setView(myMsg);
					popupBuilder.show();
					break;
				case 99:
					Toast.makeText(PageMessageDetailActivity.this,
							msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};

		//返回
		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		Button rightFunctionButton = (Button) findViewById(R.id.btnRightFunction);
		rightFunctionButton.setVisibility(View.VISIBLE);
		rightFunctionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showRightFunction();
			}
		});
		//发送私信
		HashMap<String, String> toSendMsgMap = new HashMap<String, String>();
		toSendMsgMap.put("todo", "sendMsg");
		toSendMsgMap.put("userID", thatUserId + "");
		// Opens the compose screen with request code 1; onActivityResult reloads the newest
		// messages when that screen reports a refresh.
		View.OnClickListener toSendMsgListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PageMessageDetailActivity.this,
						PageAddSomething.class);
				intent.putExtra("userId", thatUserId + "");
				intent.putExtra("type", "sendMsg");
				intent.putExtra("title", "发私信");
				startActivityForResult(intent, 1);
			}
		};
		findViewById(R.id.messageDetailPageBottomBtnBlock).setOnClickListener(toSendMsgListener);
		TextView tv_page_title = (TextView) findViewById(R.id.pageTitle);
		tv_page_title.setText(thatUserName);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		// Pulling down loads older messages; pulling up loads newer ones.
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				pullDirection = 1;
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				pullDirection = 0;
				new GetDataTask().execute();
			}
		});
		// Shown while the adapter is empty; onPostExecute replaces the loading text when a load
		// ends with no messages.
		emptyText = new TextView(this);emptyText.setGravity(Gravity.CENTER);
		emptyText.setTextSize(16);
		emptyText.setText("加载中，私信最多保留最近3个月");
		mPullRefreshGridView.setEmptyView(
				emptyText);

		adapter = new MessageDetailAdapter(this, myApp, new LinkedList<MessageDetailAdapter.ListItem>());
		mGridView.setAdapter(
				adapter);

		// The first load asks for the newest messages.
		pullDirection = 0;
		new GetDataTask().execute();
	}
	@Override
	protected void  	onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("thatUserId", thatUserId);
		outState.putString("thatUserName", thatUserName);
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
	public void showRightFunction(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("选择一项操作");
		// The listener matches the tapped label's text, so renaming an entry here needs the same
		// change in the comparisons below; the last entry only closes the dialog.
		final String[] functionNames = new String[]{"查看ta的主页","清空私信","举报","取消"};
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick( DialogInterface  dialog, int which) {
				if(functionNames[which].equals("查看ta的主页")){
					myApp.goToUser(thatUserId);
				}else if(functionNames[which].equals("清空私信")){
					askToClearMessages();
				}else if(functionNames[which].equals("举报")){
					// The report page address is the web base URL plus "juBaoUser/" and the user
					// id, e.g. id 42 gives base + "juBaoUser/42".
					String jubaoUrl = getResources().getString(R.string.api_app_web_url) + "juBaoUser/" + thatUserId;
					myApp.goToWeb(jubaoUrl, "举报用户");
				}else if(functionNames[which].equals("取消")){

				}
			}
		};
		builder.setItems(functionNames, dialogListener);
		builder.show();
	}

	public void askToClearMessages(){
		// The dialog is not cancelable, so only its two buttons close it, and only the positive
		// one clears.
		new AlertDialog.Builder(context)
		.setTitle("确定清空私信？")
		.setMessage("私信清空后不可恢复")
		.setCancelable(false)
		.setNegativeButton(R.string.alert_confirm_disagree,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}})
			.setPositiveButton(R.string.alert_confirm_agree,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					clearMessages();
				}}).show();
	}
	public void clearMessages(){
		// Nothing is sent when the adapter reports no last item id above zero, such as on an empty
		// list.
		int LastMessageId = adapter.getLastItemId();
		if(LastMessageId > 0){
			final String apiUrl = getResources().getString(R.string.api_url)
					+ "clearAllMsg";
			HashMap<String, String> myHashMap = new HashMap<String, String>();
			myHashMap.put("myId",myApp.getUserID() + "");
			myHashMap.put("itsId",thatUserId + "");
			myHashMap.put("latestMsgId",LastMessageId + "");

			RequestParams para = myApp.getPostPara(myHashMap);
			AsyncHttpClient client = new AsyncHttpClient();

			// Started from a dialog click on the UI thread, so these callbacks can show toasts
			// directly. On status "done" the list is reloaded with direction 0, which clears it
			// first; any other status is ignored.
			client.post(apiUrl, para, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String s) {
					try {
						JSONObject dataJson = new JSONObject(s).getJSONObject("data");
						if (dataJson.getString("status").equals("done")) {
							pullDirection = 0;
							new GetDataTask().execute();
						} 

					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PageMessageDetailActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					Toast.makeText(PageMessageDetailActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * Results go through the handler rather than touching views directly, so this works whatever
	 * thread the response arrives on.
	 */
	public void deleteMessage(final int messageId) {
		final String apiUrl = getResources().getString(R.string.api_url)
				+ getResources().getString(
						R.string.api_function_delete_message);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("msgId", messageId + "");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();

		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String s) {
				try {
					JSONObject dataJson = new JSONObject(s).getJSONObject("data");

					if (dataJson.getString("status").equals("done")) {
						Message message = new Message();
						message.what = 97;
						message.arg1 = messageId;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = 98;
						message.obj = dataJson.getString("error");
						handler.sendMessage(message);

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 99;
					message.obj = "出错了，请重试";
					handler.sendMessage(message);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = 99;
				message.obj = "出错了，请重试";
				handler.sendMessage(message);
			}
		});
	}
	/**
	 * Redraws the grid and ends any pull indicator still showing.
	 */
	public void refreshGridView() {
		adapter.notifyDataSetChanged();
		mPullRefreshGridView.onRefreshComplete();
	}
	/**
	 * Opens the full-screen image pager at the given index of the URL array.
	 */
	public void goToGallery(String[] galleryUrlArr, int position) {
		Intent intent = new Intent(this,
				ImagePagerActivity.class);
		intent.putExtra("gallery",
				galleryUrlArr);
		intent.putExtra("position", position);
		this.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the "refresh" extra from the returned intent; only "yes" triggers a reload of the
		// newest messages.
		if (data.getExtras().getString("refresh").equals("yes")) {
			pullDirection = 0;// 获取更新
			new GetDataTask().execute();
		}
	}

	/**
	 * One load: doInBackground posts the request and sleeps in 500 ms steps until the HTTP
	 * callback's onFinish clears isFetchingData, so onPostExecute runs only after the response was
	 * handled.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<MessageDetailAdapter.ListItem>> {
		// The direction this load was started with; a later pull or reload does not change it.
		private final int direction = pullDirection;
		@Override
		protected LinkedList<MessageDetailAdapter.ListItem> doInBackground(Void... params) {
			isFetchingData = true;
			final String apiUrl = getResources().getString(R.string.api_url)
					+ getResources().getString(
							R.string.api_function_user_get_message_Detail);
			HashMap<String, String> myHashMap = new HashMap<String, String>();
			myHashMap.put("getType", direction == 0 ? "new" : "old");
			// The anchor is the id of the adapter's first item, or "0" when the list is empty, and
			// the same anchor is sent for both directions.
			myHashMap.put("messageID", adapter.getItems().size() == 0 ? "0"	: ((MessageDetailAdapter.ListItem) adapter.getItem(0)).messageId + "");
			myHashMap.put("thatUserID", thatUserId + "");

			RequestParams para = myApp.getPostPara(myHashMap);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(apiUrl, para, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(final String s) {
					// The handler was made on the task thread, which has no looper, so this runs on
					// the HTTP thread; the adapter's list is changed on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
						
								// Taken before the list is cleared or extended, so it is the count
								// that was on screen before this load.
								lastShowedCount = adapter.getItems().size();

								JSONObject jObject = new JSONObject(s);
								Log.d("melvolio", s);
								JSONObject dataJson = jObject.getJSONObject("data");
								// A newer-messages load replaces the whole list rather than
								// merging into it.
								if (direction == 0) {
									adapter.items.clear();
								}
						
								if(!dataJson.isNull("messages")) {
									JSONArray messageJson = dataJson.getJSONArray("messages");
									adapter.AddMoreMessage(messageJson);
								}
								if(!dataJson.isNull("user")) {
									JSONObject thatUserJson = dataJson.getJSONObject("user");
									adapter.setThatUserInfo(thatUserJson);
								} 
						
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(PageMessageDetailActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@Override
				public void onFinish() {
					isFetchingData = false;
					super.onFinish();
				}
			});
			// onFinish follows onSuccess, so the UI runnable is already queued when this loop
			// exits and runs before onPostExecute, which is queued later on the same UI thread.
			while (isFetchingData) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}// isFetchingData
			return null;
		}// doInBackground

		@Override
		protected void onPostExecute(LinkedList<MessageDetailAdapter.ListItem> result) {
			adapter.notifyDataSetChanged();
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);

			if (adapter.items.size() > 0) {
				if (direction == 0) {//加载新私信，跳到列表底部
					mGridView.setSelection(
							adapter.items.size() - 1);
				} else {//加载旧私信，跳到原来的位置
					// Example: 10 messages shown before and 30 now gives index 30 - 10 - 1 = 19,
					// scrolled to with offset 0.
					int firstShowningIndex = adapter.items.size()
							- lastShowedCount - 1;
					MessageDetailAdapter.scrollToPosition(mGridView,
							firstShowningIndex, 0);
				}
			} else {
				// Text of the grid's empty view once a load finishes with nothing.
				emptyText.setText("没有私信");
			}

		}// onPostExecute
	}// getDatatask


}
