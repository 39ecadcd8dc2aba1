/*
 * Shows one user's comments in a pull-to-refresh grid, fetched from the server and deleted on
 * request. GetDataTask posts a fetch and waits on its background thread until the HTTP callback
 * finishes. The JSON is merged into the adapter on the UI thread, and onPostExecute redraws the
 * grid and picks where to scroll. The shared pullDirection field tells both request and callback
 * whether newest or older comments are wanted. Server callbacks report back through the handler:
 * code 97 for a done delete, 98 for a server error text and 99 for a generic toast.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import me.melvolio.melvolioAndroid.module.CommentDetailAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageCommentDetailActivity extends Activity{
    /**
     * Set true by the background task and cleared from the HTTP client's onFinish on another
     * thread; volatile makes that write visible to the task's polling loop.
     */
    private volatile boolean isFetchingData;
    TextView emptyText;
    private Context context;
    //my app
    private MyApp myApp;
    //handler
    private Handler handler;
    //variables for grid view 
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;
    private CommentDetailAdapter adapter;
    //0 fetches new comments (first load, pull up), 1 fetches older comments (pull down)
    private int pullDirection;
    //used to remember the position of new added message;
    private int lastShowedCount;

    @Override
    @SuppressLint("ResourceAsColor") public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_comment_detail);
        myApp=(MyApp) this.getApplication();
        context=this;
        
        handler=new Handler(){
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    // The deleted id arrives in arg1, so the adapter drops that item locally
                    // without refetching the list.
                    case 97:
                    	Toast.makeText(PageCommentDetailActivity.this, "评论已删除", Toast.LENGTH_SHORT).show();
                    	int commentId=msg.arg1;
                    	adapter.deleteComment(commentId);
                    	refreshGridView();
                    break;
                    case 98:
	                    // The server's error text is shown centred in a dialog, not a toast, so it
	                    // stays until dismissed.
	                    AlertDialog.Builder popupBuilder = new AlertDialog.Builder(context);
	                    TextView myMsg = new TextView(context);
	                    myMsg.setText(msg.obj.toString());
	                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
	                    popupBuilder.setView(myMsg);
	                    popupBuilder.show();
                    break;
                    case 99:
                    	Toast.makeText(PageCommentDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };
 
        //set back button
        Button backButton=(Button) this.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        //set page title
        TextView pageTitle=(TextView) this.findViewById(R.id.pageTitle);
        pageTitle.setText(R.string.user_comment_detail_title);
 
        //pull to refresh grid
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        mGridView = mPullRefreshGridView.getRefreshableView();
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				pullDirection=1;
				new GetDataTask().execute();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				pullDirection=0;
				new GetDataTask().execute();
			}
        });
        
        //show loading text when data has not been fetched
        emptyText=new TextView(this);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setTextSize(16);
        emptyText.setText("加载中");
        // The grid shows this view whenever the adapter is empty; its text is changed in
        // onPostExecute if a fetch still leaves the list empty.
        mPullRefreshGridView.setEmptyView(emptyText);
        
        //init adapter with an empty list
        adapter=new CommentDetailAdapter(this,myApp,new LinkedList<CommentDetailAdapter.ListItem>());
        mGridView.setAdapter(adapter);
        
        //get data
        pullDirection=0;
        // With the adapter still empty, this first fetch sends commentID "0" and type "new".
        new GetDataTask().execute();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Tells the JPush library the page is in the foreground; onPause makes the matching call.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
    
	/**
	 * 	Post request for comments, because of async connection, we have to use pullDirection variables to indicate the status 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<CommentDetailAdapter.ListItem>> {
		
        @Override
        protected LinkedList<CommentDetailAdapter.ListItem> doInBackground(Void... params) {
        	//set status
        	isFetchingData=true;
        	
			String apiUrl=getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_user_get_comment_detail);
			HashMap<String,String> myHashMap=new HashMap<String,String>();
			myHashMap.put("getType",(pullDirection==0)?"new":"old");
			// The reference id is the first item in the adapter, or "0" when the list is empty,
			// whichever direction is asked for.
			myHashMap.put("commentID", (adapter.getItems().size()==0)?"0":((CommentDetailAdapter.ListItem) adapter.getItem(0)).commentId+"");
			RequestParams para=myApp.getPostPara(myHashMap);
			AsyncHttpClient client = new AsyncHttpClient();
        	client.post(apiUrl, para,new AsyncHttpResponseHandler() {
				@Override
				public void onFinish() {
					isFetchingData=false;
					super.onFinish();
				}	
				@Override
				public void onSuccess(final String response){
					// The request was made on the task's thread, which has no looper, so this runs on
					// the HTTP thread: the list changes on the UI thread, before onPostExecute.
					runOnUiThread(new Runnable() { public void run() {
					try {
						// Taken before the clear below, so for a "new" fetch it holds the size of
						// the list being replaced.
						lastShowedCount=adapter.getItems().size();
						JSONObject jObject = new JSONObject(response);
						Log.d("melvolio", response);
						JSONObject dataJson=jObject.getJSONObject("data");
						// A "new" fetch replaces the whole list with the response; an "old" fetch
						// keeps the current items and adds the returned ones.
						if(pullDirection==0){
							//fetching new comments, clear all current data
							adapter.items.clear();
						}
                        // A null or missing comments entry leaves the list as it is, which for a
                        // "new" fetch means empty.
                        if(!dataJson.isNull("comments")){
	                        JSONArray commentsJson=dataJson.getJSONArray("comments");
	                        adapter.AddMoreMessage(commentsJson);
                        }
					} catch (JSONException e) {
						e.printStackTrace();
						Message message=new Message();
						message.what=99;
						message.obj="出错了，请重试";
						handler.sendMessage(message);
					}
					}});
				}
			});
        	
        	//have to wait for data get finished.
        	while(isFetchingData){
        		try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
        	}
			// The result is unused: the data already lives in the adapter, and onPostExecute reads
			// it from there.
			return null;
        }
        
        @Override
        protected void onPostExecute(LinkedList<CommentDetailAdapter.ListItem> result) {
			adapter.notifyDataSetChanged();
            mPullRefreshGridView.onRefreshComplete();
            super.onPostExecute(result);
            if(adapter.items.size()>0){
	            if(pullDirection==0){
	            	// A "new" fetch scrolls to the last item.
	            	mGridView.setSelection(adapter.items.size()-1);
	            }else{
	            	// For an "old" fetch the offset is the number of added items minus one: with
	            	// 10 shown before and 25 after, it scrolls to position 14.
	            	int position=adapter.items.size()-lastShowedCount-1;
	            	CommentDetailAdapter.scrollToPosition(mGridView, position, 0);
	            }
            }else{
            	emptyText.setText("没有评论");
            }
        }
    }
    
	public void deleteComment(int commentId){
		String apiUrl=getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_delete_comment);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("commentId", (commentId+""));
		RequestParams para=myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
    	client.post(apiUrl, para,new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}	
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
    			super.onFailure(statusCode, headers, responseBody, error);
				Message message=new Message();
				message.what=99;
				message.obj="出错了，请重试";
				handler.sendMessage(message);
			}

			@Override
			public void onSuccess(String response){
				JSONObject dataJson;
				try {
					dataJson=new JSONObject(response).getJSONObject("data");
					// Only a status of "done" counts as success; any other status has its error
					// text shown, and a reply without data, status or error falls to the generic
					// toast.
					if(dataJson.getString("status").equals("done")){
						Message message=new Message();
						message.what=97;
						// The id goes back in arg1 so the handler, on the UI thread, removes the
						// matching item.
						message.arg1=commentId;
						handler.sendMessage(message);
					}else{
						Message message=new Message();
						message.what=98;
						message.obj=dataJson.getString("error");
						handler.sendMessage(message);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Message message=new Message();
					message.what=99;
					message.obj="出错了，请重试";
					handler.sendMessage(message);
				}
			}
		});
	}

	public void refreshGridView(){
		adapter.notifyDataSetChanged();
        // Also ends any pull indicator still showing.
        mPullRefreshGridView.onRefreshComplete();
	}
	
	public void goToSendCommentPage(int userID,int articleId,int commentId,String info,String title){
		Intent i=new Intent(this,PageAddSomething.class);
		// userId is sent as a string while articleId and commentId stay ints, so the started page
		// must read them with the matching getters.
		i.putExtra("userId",userID+"");
		i.putExtra("articleId", articleId);
		i.putExtra("commentId", commentId);
		i.putExtra("info", info);
		i.putExtra("type", "sendComment");
		i.putExtra("title", title);
		// Request code 1, but onActivityResult does not check the code.
		startActivityForResult(i, 1);
	}
	
	public void goToGallery(String[] galleryUrlArr,int position){
		Intent i = new Intent(this, ImagePagerActivity.class);
		i.putExtra("gallery", galleryUrlArr);
		i.putExtra("position", position);
		startActivity(i);
	}
	
   /**
    * this will happen when focus returns from the started activity.
    */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the started page finishes without setting a result, for example on
		// back.
		Bundle bundle=data==null?null:data.getExtras();
        String refresh=bundle==null?null:bundle.getString("refresh");
        // Only "yes" reloads, and it reloads the newest comments from scratch. A page left with
        // no result or no refresh extra reloads nothing.
        if("yes".equals(refresh)){
		    //new message, fetch new comments
			pullDirection=0;
	        new GetDataTask().execute();
        }
	}
}
