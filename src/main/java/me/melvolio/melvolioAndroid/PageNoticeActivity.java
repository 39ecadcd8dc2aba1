/*
 * Lists the user's notices in a grid that only loads more from its end. onCreate wires the back
 * button and the pull listener and starts one GetDataTask for the first page; each later pull-up
 * starts another. Every task sends the wk_id of the last notice in the activity's items list,
 * appends what the server returns to that same list and hands it to the adapter. doInBackground
 * then waits until the request finishes, so onPostExecute can redraw and end the pull indicator.
 * Errors reach the screen as handler message 99.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.module.MessageBoxAdapter;
import me.melvolio.melvolioAndroid.module.NoticeListAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageNoticeActivity extends Activity {
	private MyApp myApp;
	private Context context;
	/**
	 * 0 only for the first load, which is sent as "new"; each pull-up sets 1 ("old"), and nothing
	 * sets it back.
	 */
	private int pullDirection;
	private NoticeListAdapter adapter;
	private GridView mGridView;
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Set true by a task and cleared by its HTTP onFinish; doInBackground polls it.
	 */
	private volatile boolean isFetchingData;
	private TextView tv;
  /**
   * Accumulates every notice received; the same list is passed to the adapter again after each
   * successful load.
   */
  private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
  
	private Handler handler;
	private int thatUserId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_page);
		myApp = (MyApp) getApplication();
		context = this;
		items = new ArrayList<JSONObject>();
		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

		// Built on the UI thread, so message 99 from the HTTP failure callback shows its toast
		// there; a null obj shows nothing.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case 99:
					if (msg.obj != null) {
						Toast.makeText(PageNoticeActivity.this,
								msg.obj.toString(),
								Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		// PULL_FROM_END below means only the pull-up callback fires; the pull-down one is empty.
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				pullDirection = 1;
				new GetDataTask().execute();
			}
		});
		tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setText("加载中");
		mPullRefreshGridView.setEmptyView(tv);
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		adapter = new NoticeListAdapter(this, myApp, new ArrayList<JSONObject>());
		mGridView.setAdapter(adapter);
		pullDirection = 0;
		new GetDataTask().execute();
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
	public void goToArticle(int id,int type){
		myApp.goToArticlePage(id, type);
	}
	  /**
	   * Delegates to MyApp; goToWeb passes an empty page title.
	   */
	  public void goToUserPage(int userId){
		  myApp.goToUser(userId);
	  }
	  public void goToWeb(String url){
		  myApp.goToWeb(url, "");
	  }
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<MessageBoxAdapter.ListItem>> {
		@Override
		protected LinkedList<MessageBoxAdapter.ListItem> doInBackground(Void... params) {
			isFetchingData = true;
			final String apiUrl = getResources().getString(R.string.api_url)
					+ getResources().getString(
							R.string.api_function_get_notice);
			
			// 定义待发送数据HashMap
      String noticeId = "";
      // Stays "" on the first load or when the last notice has no readable wk_id.
      if(items.size() > 0){
        try {
          noticeId = items.get(items.size() - 1).getString("wk_id");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
			HashMap<String, String> myHashMap = new HashMap<String, String>();
			myHashMap.put("noticeID", noticeId);
	        myHashMap.put("getType", pullDirection == 0 ? "new" : "old");	        		
			RequestParams para = myApp.getPostPara(myHashMap);
			AsyncHttpClient client = new AsyncHttpClient();

			client.post(apiUrl, para, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final String s) {
					// The handler was made on the task thread, which has no looper, so this runs on
					// the HTTP thread; the shared list is changed on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
						  try {
								JSONObject jObject = new JSONObject(s);
								JSONObject dataJson = jObject.getJSONObject("data");
								// Any status other than "done" sends message 99 with the server's
								// error text, or with no text when "error" is null.
								if (dataJson.getString("status").equals("done")) {
											JSONArray noticeArr = dataJson.getJSONArray("notice");
                      if (noticeArr.length() > 0) {
                        for (int i = 0; i < noticeArr.length(); i++) {
                          // Appended in server order after the existing notices; nothing is
                          // removed or deduplicated.
                          items.add((JSONObject) noticeArr.get(i));
                        }
                      } 
                      adapter.setItems(items);
								} else {
									Message message = new Message();
									message.what = 99;
									if(!dataJson.isNull("error")){
										message.obj = dataJson.getString("error");
									}
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Message message = new Message();
								message.what = 99;
								message.obj = "出错了，请稍后重试";
								handler.sendMessage(message);
							}
						}
					});
				}

				@Override
				public void onFinish() {
					isFetchingData = false;
					super.onFinish();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					Message message = new Message();
					message.what = 99;
					message.obj = "出错了，请稍后重试";
					handler.sendMessage(message);
				}
			});
			// Polls every 500 ms until onFinish clears the flag, so onPostExecute runs after the
			// response has been handled.
			while (isFetchingData) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}// isFetchingData
			return null;
		}// doInBackground

		@Override
		protected void onPostExecute(LinkedList<MessageBoxAdapter.ListItem> result) {
		  // An empty list after a load swaps the loading text for the no-notices text.
		  if(items.size()==0) {
		    tv.setText("还没有通知");
		  }
			adapter.notifyDataSetChanged();
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
		}// onPostExecute
	}// getDatatask
}
