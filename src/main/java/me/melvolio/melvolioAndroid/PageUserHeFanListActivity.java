/*
 * Shows a paged grid of users fetched from the follow-list endpoint for the user id passed in the
 * "thatUserId" extra, and loads more rows when the grid is pulled up from its end. onCreate builds
 * the views and runs one GetDataTask. The task sends the number of items already held as the
 * offset, blocks until the HTTP callbacks finish, appends the returned JSON objects to items, and
 * hands that list to the adapter. A failed request is sent to the handler as a message with what
 * 99 and shown as a short toast. setRelationship, called from outside, posts a follow action and
 * sets the text of the button passed in.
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
 * 查看他人的关注列表
 */
public class PageUserHeFanListActivity extends Activity {
    /**
     * Application object that builds the POST parameters for every request here.
     */
    private MyApp myApp;
    private Context context;
    private PullToRefreshGridView mPullRefreshGridView;
    /**
     * Inner grid of the pull-to-refresh view, and the view that holds the adapter.
     */
    private GridView mGridView;
    /**
     * Empty view. It shows loading text until the first fetch completes, then no-follows text if
     * no rows arrived.
     */
    private TextView tv;
    private UserListAdapter adapter;

    /**
     * Created on the main thread, so messages sent from HTTP threads are handled there and toasts
     * appear on the UI.
     */
    private Handler handler;
    private int pullDirection;

    /**
     * Volatile because one thread sets it, an HTTP callback clears it, and the task's wait loop
     * reads it.
     */
    private volatile boolean isFetchingData;

    /**
     * Id whose follow list is shown; it is 0 if neither the saved bundle nor the intent supplies
     * it.
     */
    private int thatUserId;
    /**
     * 存放异步查询数据
     */
    private ArrayList<JSONObject> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_he_fan);

        myApp = (MyApp) getApplication();
        context = this;

        // A recreated activity takes the id from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            thatUserId = savedInstanceState.getInt("thatUserId");
        } else {
            thatUserId = getIntent().getIntExtra("thatUserId", 0);
        }


        // Only ever appended to, because its size becomes the offset of the next request.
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
                    // Only code 99 is acted on, and only when obj is not null.
                    case 99:
                        if (msg.obj != null) {
                            Toast.makeText(
                                    PageUserHeFanListActivity.this,
                                    msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };


        mPullRefreshGridView = (PullToRefreshGridView) this
                .findViewById(R.id.pull_refresh_grid);


        // The adapter is attached to this inner grid.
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
                        // Each pull-up starts a task that asks for the rows after the ones already
                        // loaded.
                        pullDirection = 1;
                        new GetDataTask().execute();
                    }
                });

        tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        tv.setText("加载中");
        // The wrapper shows this view while the adapter is empty.
        mPullRefreshGridView.setEmptyView(tv);
        // Pulling works only from the end, so only the pull-up callback runs.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);


        // The adapter's initial empty list is replaced by items at the first setItems call.
        adapter = new UserListAdapter(this, myApp, new ArrayList<JSONObject>());
        mGridView.setAdapter(adapter);

        pullDirection = 0;
        // First load: items is empty, so the offset is 0.
        new GetDataTask().execute();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onCreate reads back.
        outState.putInt("thatUserId", thatUserId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush gets resume and pause calls in step with the activity.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request and result codes are ignored; the toast depends only on a "backFromLogin"
        // extra.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("backFromLogin")) {
            Toast.makeText(
                    context,
                    "登陆成功，请继续之前的操作", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Posts the action for thatUserId. A "done" reply carries a relation code that picks the
     * button text: 1, 2 or 3 each choose their own label, and other codes leave the default label.
     * For example, relation 3 gives "互相关注中".
     */
    public void setRelationship(final Button btn, int thatUserId, String action) {
        String apiUrl = this.getResources().getString(R.string.api_url)
                + this.getResources().getString(
                R.string.api_function_fan_action);

        HashMap<String, String> myHashMap = new HashMap<String, String>();
        // Key name "thaUserId" matches the list request.
        myHashMap.put("thaUserId", thatUserId + "");
        myHashMap.put("fanAction", action);
        RequestParams para = myApp.getPostPara(myHashMap);

        // 发送此url，获取数据

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                Message message = new Message();
                message.what = 99;
                message.obj = "出错了，请稍后重试";

                // The toast goes through the handler so it appears on the main thread.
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
                    // Only status "done" counts as success.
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
                        // If the reply has no "error" field, obj stays null and no toast appears.
                        if (!dataJson.isNull("error")) {
                            message.obj = dataJson.getString("error");
                        }

                        handler.sendMessage(message);

                    }

                } catch (JSONException e) {
                    // Unparseable JSON or a missing key shows the generic retry text.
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
     * Returns null; its effect is the rows it appends to items.
     */
    private class GetDataTask extends AsyncTask<Void, Void, LinkedList<MessageBoxAdapter.ListItem>> {

        @Override
        protected LinkedList<MessageBoxAdapter.ListItem> doInBackground(
                Void... params) {

            // Raised before posting so the polling loop waits for this request.
            isFetchingData = true;

            String apiUrl = getResources().getString(R.string.api_url)
                    + getResources().getString(
                    R.string.api_function_he_fan_list);


            HashMap<String, String> myHashMap = new HashMap<String, String>();
            myHashMap.put("thaUserId", thatUserId + "");
            // Offset equals rows already held; after 25 rows the next request sends "25".
            myHashMap.put("offset", items.size() + "");
            RequestParams para = myApp.getPostPara(myHashMap);

            // 发送此url，获取数据

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(apiUrl, para, new AsyncHttpResponseHandler() {

                @Override
                public void onFinish() {

                    // Cleared on both success and failure, because onFinish follows either
                    // callback, so the wait loop always ends.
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

                                    // Appends each returned object in order. An empty page adds
                                    // nothing, but the adapter is still given the list.
                                    if (fansArr.length() > 0) {
                                        for (int i = 0; i < fansArr.length(); i++) {
                                            items.add((JSONObject) fansArr.get(i));
                                        }
                                    }

                                    // The same items list is passed on every page.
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
                // Checks the flag every 500 ms, holding the task thread; interrupts are ignored.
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
                // Text for a list that has no rows at all; it is visible only while the adapter is
                // empty.
                tv.setText("还没有关注");
            }
            adapter.notifyDataSetChanged();
            // Ends the pull animation so the next pull-up can start another page.
            mPullRefreshGridView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

}
