/*
 * Shows a paged grid of users fetched from the fan-list endpoint for the user id passed in the
 * "thatUserId" extra, and loads more rows each time the grid is pulled up from its end. onCreate
 * sets up the views and starts one GetDataTask. Each task posts the current item count as the
 * offset, waits for the HTTP callbacks, appends the returned JSON objects to items and gives that
 * list to the adapter. A failed request sends a message with what 99, and the handler turns it
 * into a short toast. setRelationship is a separate public call that posts a follow action and
 * relabels the button it is given.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import me.melvolio.melvolioAndroid.module.UserListAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看他人的粉丝列表
 */
public class PageUserFansListActivity extends Activity {
	/**
	 * Application object; every request here builds its POST parameters through it.
	 */
	private MyApp myApp;
	private Context context;
	private PullToRefreshGridView mPullRefreshGridView;
    /**
     * Inner grid of the pull-to-refresh wrapper, and the view that holds the adapter.
     */
    private GridView mGridView;
    /**
     * Empty view: it shows the loading text until the first fetch ends, and onPostExecute replaces
     * that text if the list is still empty.
     */
    private TextView tv;
    private UserListAdapter adapter;

    /**
     * Built on the main thread in onCreate, so its messages are handled there, where the toast can
     * be shown.
     */
    private Handler handler;
    private int pullDirection;

    /**
     * Volatile because doInBackground sets it on the task thread, an HTTP callback clears it on
     * another thread, and the wait loop reads it.
     */
    private volatile boolean isFetchingData;

    /**
     * Id of the user whose fans are listed; it is 0 when neither the saved state nor the intent
     * carries it.
     */
    private int thatUserId;
    /**
     * 存放异步查询数据
     */
    private ArrayList<JSONObject> items;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_his_fan);

		myApp=(MyApp) getApplication();
        context = this;

        // Read from the bundle on recreation; onSaveInstanceState writes the same key.
        if (savedInstanceState != null) {
            thatUserId = savedInstanceState.getInt("thatUserId");
        } else {
            thatUserId = getIntent().getIntExtra("thatUserId", 0);
        }


        // Starts empty. Its size is sent as the offset of the next request, so it must only grow
        // by appending pages.
        items = new ArrayList<JSONObject>();

		/*
		 * 准备控件
		 */
		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // process incoming messages here
                super.handleMessage(msg);
                switch (msg.what) {
                    // 99 is the only code handled; other codes are ignored. A null obj shows no
                    // toast.
                    case 99:
                        if (msg.obj != null) {
                            Toast.makeText(
                                    PageUserFansListActivity.this,
                                    msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };


		mPullRefreshGridView = (PullToRefreshGridView) this
				.findViewById(R.id.pull_refresh_grid);


        // Adapter and data go on this inner grid, not on the wrapper.
        mGridView = mPullRefreshGridView.getRefreshableView();

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshGridView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<GridView> refreshView) {

                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                        // Pull-up marks the direction and starts a task that fetches the next page
                        // from the current offset.
                        pullDirection = 1;
                        new GetDataTask().execute();
                    }
                });

		tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setText("加载中");
        // The wrapper shows this view whenever the adapter has no rows.
        mPullRefreshGridView.setEmptyView(tv);
        // Pulling works only from the end, so onPullUpToRefresh is the callback that fires.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);


        // The adapter starts with its own empty list, and the first setItems call replaces it with
        // items.
        adapter = new UserListAdapter(this,myApp,new ArrayList<JSONObject>());
        mGridView.setAdapter(adapter);

        pullDirection = 0;
        // First load, sent with offset 0 because items is still empty.
        new GetDataTask().execute();

	}

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the id under the key that onCreate reads back.
        outState.putInt("thatUserId",thatUserId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush is told about resume here and about pause in onPause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode and resultCode are not checked; any returned intent whose extras contain
        // "backFromLogin" shows the toast.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("backFromLogin")) {
            Toast.makeText(
                    context,
                    "登陆成功，请继续之前的操作", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Posts the action for the given user. On a "done" reply it sets the button text from the
     * returned relation code: 1, 2 and 3 each have a label, and any other code such as 0 keeps the
     * default label. For example, relation 2 gives "ta已关注我".
     */
    public void setRelationship(final Button btn,int thatUserId,String action ) {
        String apiUrl = this.getResources().getString(R.string.api_url)
                + this.getResources().getString(
                R.string.api_function_fan_action);

        HashMap<String, String> myHashMap = new HashMap<String,String>();
        // Same "thaUserId" key as in the list request.
        myHashMap.put("thaUserId", thatUserId+"");
        myHashMap.put("fanAction",action);
        RequestParams para = myApp.getPostPara(myHashMap);

        // 发送此url，获取数据

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                Message message = new Message();
                message.what = 99;
                message.obj = "出错了，请稍后重试";

                // The toast is shown through the handler on the main thread.
                handler.sendMessage(message);

            }

            @Override
            public void onFinish() {
                super.onFinish();

            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject all = new JSONObject(response);
                    JSONObject dataJson = all.getJSONObject("data");
                    // Any status other than "done" is treated as a failure.
                    if (dataJson.getString("status").equals("done")) {

                        int backRelation = dataJson.getInt("relation");
                        String fanTitle = "关注ta";
                        if (backRelation == 1) {
                            fanTitle = "已关注ta";
                        } else if (backRelation == 2) {
                            fanTitle = "ta已关注我";
                        } else if (backRelation == 3) {
                            fanTitle = "互相关注中";
                        }

                        btn.setText(fanTitle);

                    } else {
                        Message message = new Message();
                        message.what = 99;
                        // With no "error" field, obj stays null and the handler shows nothing.
                        if (!dataJson.isNull("error")) {
                            message.obj = dataJson.getString("error");
                        }

                        handler.sendMessage(message);

                    }

                } catch (JSONException e) {
                    // Bad JSON or a missing field falls back to the generic retry text.
                    e.printStackTrace();

                    Message message = new Message();
                    message.what = 99;
                    message.obj = "出错了，请稍后重试";

                    handler.sendMessage(message);
                }


            }
        });
    }


    /**
     * The result is always null; the task's real output is what it appends to items.
     */
    private class GetDataTask extends AsyncTask<Void, Void, LinkedList<MessageBoxAdapter.ListItem>> {

        @Override
        protected LinkedList<MessageBoxAdapter.ListItem> doInBackground(
                Void... params) {

            // Set before the request is posted, so the wait loop below does not exit at once.
            isFetchingData = true;

            String apiUrl = getResources().getString(R.string.api_url)
                    + getResources().getString(
                    R.string.api_function_fan_list);


            HashMap<String, String> myHashMap = new HashMap<String,String>();
            myHashMap.put("thaUserId", thatUserId+"");
            // Offset is the number of users already loaded; with 40 in the list it sends "40".
            myHashMap.put("offset", items.size()+"");
            RequestParams para = myApp.getPostPara(myHashMap);

            // 发送此url，获取数据

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(apiUrl, para, new AsyncHttpResponseHandler() {

                @Override
                public void onFinish() {

                    // onFinish runs after both success and failure, so clearing the flag here ends
                    // the wait in either case.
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

                @Override
                public void onSuccess(final String response) {
                    // The handler was made on the task thread, which has no looper, so this runs
                    // on the HTTP thread; the shared list is changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // 解析数据
                            try {
                                JSONObject all = new JSONObject(response);
                                JSONObject dataJson = all.getJSONObject("data");
                                if (dataJson.getString("status").equals("done")) {
                                    JSONArray fansArr = dataJson.getJSONArray("fans");

                                    // Appends each fan object in the server's order. An empty
                                    // array adds nothing, but setItems still runs.
                                    if (fansArr.length() > 0) {
                                        for (int i = 0; i < fansArr.length(); i++) {
                                            items.add((JSONObject) fansArr.get(i));
                                        }
                                    }

                                    // Passes the same list object on every page.
                                    adapter.setItems(items);

                                } else {
                                    Message message = new Message();
                                    message.what = 99;
                                    if (!dataJson.isNull("error")) {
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
            });

            // 等待访问结果
            while (isFetchingData) {
                // Polls every 500 ms and blocks the task thread until the flag is cleared; an
                // interrupt is ignored and polling goes on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(LinkedList<MessageBoxAdapter.ListItem> result) {
            // Call onRefreshComplete when the list has been refreshed.
            if (items.size() == 0) {
                // Only when nothing has loaded; the empty view is shown only while the adapter has
                // no rows.
                tv.setText("还没有粉丝");
            }
            adapter.notifyDataSetChanged();
            // Resets the pull indicator so the user can pull again.
            mPullRefreshGridView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

}
