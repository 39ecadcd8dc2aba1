/*
 * Shows the user's private messages in a pull-to-refresh grid. Pulling down reloads the newest
 * messages and replaces the list; pulling up appends older ones, using the current item count as
 * the offset. Each load is a GetDataTask whose background thread starts an asynchronous POST and
 * then polls isFetchingData until the HTTP onFinish clears it. onPostExecute then refreshes the
 * grid and ends the pull animation. The right-hand button offers "mark all read", which triggers a
 * fresh pull-down load when it succeeds.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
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

import me.melvolio.melvolioAndroid.module.MessageBoxAdapter;
import me.melvolio.melvolioAndroid.module.MessageBoxAdapter.ListItem;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMessageBoxActivity extends Activity{
	private MyApp myApp;
	private Context context;
	
	private PullToRefreshGridView mPullRefreshGridView;	
	private GridView mGridView;
	private MessageBoxAdapter adapter;
	/**
	 * Written by the task thread and cleared by the HTTP callback, so it is volatile. This one
	 * flag is shared by every GetDataTask.
	 */
	private volatile boolean isFetchingData;
	/**
	 * 0 means load newest and replace the list; 1 means load older and append. Each GetDataTask
	 * copies it when constructed, so it must be set before the task is created.
	 */
	private int pullDirection;
	@SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_message_box);
	    
	    myApp = (MyApp)getApplication();
	    context = this;
	    
	    TextView Title = (TextView) this.findViewById(R.id.pageTitle);
	    Title.setText("私信箱");
	    Button backButton = (Button) findViewById(R.id.btnBack);
	    backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    Button rightFunctionButton = (Button) findViewById(R.id.btnRightFunction);
	    rightFunctionButton.setVisibility(View.VISIBLE);
	    rightFunctionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRightFunction();
			}
		});
	    
	    
		// 初始化 PullToRefreshGridView 的一些属性
	    mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
	    mGridView = mPullRefreshGridView.getRefreshableView();
		// 设置刷新响应事件
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Set before the task is constructed, because the task's field initializer copies
				// it.
				pullDirection = 0;
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				pullDirection = 1;
				new GetDataTask().execute();
			}
		});

	

		//设置空列表的显示样式
		TextView tv = new TextView(this);
	    tv.setGravity(Gravity.CENTER);
	    tv.setTextSize(16);
	    tv.setText("加载中，私信最多保留最近3个月");
	    mPullRefreshGridView.setEmptyView(tv);

	    // 实际的 GridView适配器
	    adapter = new MessageBoxAdapter(this,myApp,new LinkedList<MessageBoxAdapter.ListItem>());
	    mGridView.setAdapter(adapter);
	    //开启异步任务
	    pullDirection = 0;
	    new GetDataTask().execute();
	}
	
	/** 点击操作按钮显示选择框 */
    public void showRightFunction(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("选择一项操作");
    	// The choice is matched by label text, and the second entry does nothing.
    	final String[]  functionNames = {"设置全部为已读","取消"};
    	builder.setItems(functionNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if(functionNames[which].equals("设置全部为已读")){
            		setAllMessagesReaded();
            	}
            	else if(functionNames[which].equals("取消")){
            		
            	}
            }
        });
		builder.show();
    }
    
    public void setAllMessagesReaded(){
    	String apiUrl = getResources().getString(R.string.api_url)+ getResources().getString(R.string.api_function_user_set_all_message_readed);
	    RequestParams para = myApp.getPostPara(null);
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    		
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Toast.makeText(PageMessageBoxActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Json) {
			    String status;
				try {
					status = new JSONObject(Json).getJSONObject("data").getString("status");

				    // On "done" the list is reloaded from the newest messages so their read state
				    // is shown; any other status is silently ignored.
				    if(status.equals("done")){
				    	pullDirection = 0;
				    	new GetDataTask().execute();
				    }
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PageMessageBoxActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
				}
						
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

    private class GetDataTask extends AsyncTask<Void, Void, LinkedList<ListItem>> {
		// The direction this load was started with; a later pull or reload does not change it.
		private final int direction = pullDirection;
		
		@Override
		protected LinkedList<ListItem> doInBackground(Void... params) {
			// Set before the request starts, so the wait loop below does not exit before onFinish
			// clears it.
			isFetchingData = true;
			String apiUrl = getResources().getString(R.string.api_url)+ getResources().getString(R.string.api_function_user_get_message_box);
		    HashMap<String,String> myHashMap = new HashMap<String,String>();
		    // direction 0 asks for the newest messages and 1 asks for older ones. It is read here
		    // and again in onSuccess.
		    myHashMap.put("getType", direction==0?"new":"old");
		    // The current count is the offset; with 20 messages shown, a pull-up sends "20". A
		    // pull-down sends it too, but its success handler clears the list first.
		    myHashMap.put("boxOffset", adapter.getItems().size()+"");
		    RequestParams para = myApp.getPostPara(myHashMap);
		    AsyncHttpClient client = new AsyncHttpClient();
		    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
				
		    @Override
		    public void onFinish() {
		    	isFetchingData = false;
				super.onFinish();
			}
				
			@Override
			public void onSuccess(final String Json) {
				// The handler was made on the task thread, which has no looper, so this runs on the
				// HTTP thread; the adapter's list is changed on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							JSONObject jObject = new JSONObject(Json);
							Log.d("melvolio",Json);
							JSONObject dataJson = jObject.getJSONObject("data");
							if(direction==0){
						    	// Only a pull-down load replaces the list; a pull-up keeps the
						    	// existing items and appends.
						    	adapter.items.clear();
						    }
							// A null or missing messageBox leaves the list as it is, or empty
							// after a pull-down.
							if(!dataJson.isNull("messageBox")){
						    	JSONArray messageJson = dataJson.getJSONArray("messageBox");
						    	adapter.AddMoreMessage(messageJson);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(PageMessageBoxActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
			}
					
		    });
		    // 等待请求结束
		    while(isFetchingData){
		    	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
		    }
		    return null;
		}

		@Override
		protected void onPostExecute(LinkedList<ListItem> result) {
			// Runs after every load, including failed ones, so the pull indicator always stops.
			adapter.notifyDataSetChanged();
			mPullRefreshGridView.onRefreshComplete();

			super.onPostExecute(result);
		}
	
	 }

}
