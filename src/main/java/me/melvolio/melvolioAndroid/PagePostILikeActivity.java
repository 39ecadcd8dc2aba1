/*
 * Shows a pull-to-refresh grid of forum articles requested with postGenusId -3, and opens an
 * article or a web page when one is tapped. Each load runs a GetDataTask. Its background step
 * posts the request, polls isFetchingData until the HTTP client's onFinish clears it, and returns
 * the shared mListItems. The reply's article blocks become ListItems that are appended to that
 * list on the UI thread. onPostExecute then hands the list to the adapter and ends the refresh
 * animation. Request and parse failures are reported through the activity's handler as message 99,
 * which shows a toast.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter;
import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter.ListItem;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PagePostILikeActivity extends Activity {
	private MyApp myApp;
	
    static final int MENU_SET_MODE = 0;
    
    /**
     * A single list shared by the adapter, the parsing callback and every GetDataTask; it is never
     * cleared.
     */
    private LinkedList<ListItem> mListItems;
    private ForumArticleListAdapter mAdapter;
    private GridView mGridView;
    private Handler handler;
    /**
     * 0 requests newer posts ("new") and 1 requests older ones ("old"); the refresh listener sets
     * it before each GetDataTask reads it.
     */
    private int pullDireciton = 0;
    /**
     * Raised in doInBackground, cleared in the HTTP onFinish callback, and polled by the
     * background thread, so it is declared volatile.
     */
    private volatile Boolean isFetchingData;
    
    private Context context;
    private PullToRefreshGridView mPullRefreshGridView;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_post_i_like);
		myApp = (MyApp) getApplication();
	    context = this;
	    
	    // Created in onCreate on the main thread, so the toast for message 99 is shown on the UI
	    // thread with the text carried in msg.obj.
	    handler = new Handler(){
		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        switch(msg.what){
		            case 99:
		            	Toast.makeText(PagePostILikeActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
		            	break;
		        }
		    }
		};
		
		Button backButton = (Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            	finish();
            }
        });
	    
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        mGridView = mPullRefreshGridView.getRefreshableView();
        // Only the pull-up gesture is enabled, so user refreshes go through onPullUpToRefresh and
        // ask for older posts.
        mPullRefreshGridView.setMode(Mode.PULL_FROM_END);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	            // The click position indexes the adapter's items directly. Only "articleInfo"
	            // items react: an empty or "article" click_to_go opens the in-app article, and any
	            // other value is opened as a web address with the item's title.
	            ListItem theItem = mAdapter.getItems().get(arg2);
	            if(theItem.listType.equals("articleInfo")){
	            	if(theItem.click_to_go.equals("") || theItem.click_to_go.equals("article")){
	            		goToArticle(theItem.id, theItem.articleType);
	            	}else{
	            		myApp.goToWeb(theItem.click_to_go, theItem.title);
	            	}
	            }
	        }
	    });
	    // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            	pullDireciton = 0;
                new GetDataTask().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            	pullDireciton = 1;
                new GetDataTask().execute();
            }
        });
	    
        mListItems = new LinkedList<ListItem>();
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        tv.setText("加载中");
        // The grid shows this text whenever the list is empty, which includes after a failed first
        // load.
        mPullRefreshGridView.setEmptyView(tv);
        mAdapter = new ForumArticleListAdapter(this, myApp, mListItems);
        mGridView.setAdapter(mAdapter);
        isFetchingData = false;
        // The first load uses the initial pullDireciton of 0, so it asks for new posts with
        // lastPostID -1.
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
	
	public void goToArticle(int id, int type){
		myApp.goToArticlePage(id, type);
	}
	
    private class GetDataTask extends AsyncTask<Void, Void, LinkedList<ListItem>> {

        @Override
        protected LinkedList<ListItem> doInBackground(Void... params) {
        	
        	isFetchingData = true;
        	
        	String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_forum_main);
	        HashMap<String,String> myHashMap = new HashMap<String,String>();
	        // A pull-up with a last item of id 120 sends refreshType "old" and lastPostID "120". A
	        // pull-down, or an empty list, sends "new" and "-1".
	        myHashMap.put("refreshType", pullDireciton == 0 ? "new":"old");
	        if(pullDireciton == 0 || mListItems.isEmpty()){
	        	myHashMap.put("lastPostID", "-1");
	        }else{
	        	myHashMap.put("lastPostID", mListItems.getLast().id + "");
	        }
	        myHashMap.put("postGenusId", "-3");
	        RequestParams para = myApp.getPostPara(myHashMap);
	        AsyncHttpClient client = new AsyncHttpClient();
	        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		        @Override
		        public void onFinish() {
		        	// The flag is cleared before super.onFinish. Once it is false, the polling
		        	// loop in doInBackground returns.
		        	isFetchingData = false;
		            super.onFinish();
		        }
		        @Override
		        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
		            super.onFailure(statusCode, headers, responseBody, error);
		            Message message = new Message();
		            message.what = 99;
		            message.obj = "出错了，请稍后重试";
		            handler.sendMessage(message);
		        }
		        @Override
		        public void onSuccess(String response) {
		        	try {
		                JSONObject mainJson = new JSONObject(response);
		                JSONObject dataJson = mainJson.getJSONObject("data");
		                
		                JSONArray listBlockFromServer = dataJson.getJSONArray("listBlock");
		                for(int x=0; x<listBlockFromServer.length(); x++){
		                    JSONObject theBlock = listBlockFromServer.getJSONObject(x);
		                    // Blocks of any type other than "article" are skipped.
		                    if(theBlock.getString("type").equals("article")){
		                        JSONObject articleItemJson = theBlock.getJSONObject("data");
		                        
		                        final ListItem theItem = new ListItem();
		                        theItem.listType = "articleInfo";
		                        
		                        JSONObject articleItemBasic = articleItemJson.getJSONObject("basic");
		                        // Each field is copied only when its key is present and not null,
		                        // so missing values keep the ListItem defaults.
		                        if(!articleItemBasic.isNull("wk_id")){
		                            theItem.id = articleItemBasic.getInt("wk_id");
		                        }
		                        if(!articleItemBasic.isNull("wk_plus")){
		                            theItem.plus = articleItemBasic.getInt("wk_plus");
		                        }
		                        if(!articleItemJson.isNull("author")){
		                            // The inner try gives an empty author name, rather than
		                            // dropping the whole reply, when author is not an object or
		                            // has no nickname.
		                            try{
		                                JSONObject articleAuthor = articleItemJson.getJSONObject("author");
		                                theItem.authorName = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(articleAuthor.getString("nickname"));
		                            }catch(JSONException e){
		                                theItem.authorName = "";
		                            }
		                        }
		                        if(!articleItemBasic.isNull("wk_avalible_time")){
		                            theItem.timeString = articleItemBasic.getString("wk_avalible_time");
		                        }
		                        if(!articleItemJson.isNull("image")){
		                            // A non-array image value leaves coverJson null instead of
		                            // aborting the parse.
		                            try{
		                                theItem.coverJson = articleItemJson.getJSONArray("image");
		                            }catch(JSONException e){
		                                theItem.coverJson = null;
		                            }
		                        }
		                        if(!articleItemJson.isNull("i_visit_status")){
		                            theItem.readStatus = articleItemJson.getInt("i_visit_status");
		                        }
		                        if(!articleItemBasic.isNull("wk_name_cn")){
		                            theItem.title = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(articleItemBasic.getString("wk_name_cn"));
		                        }
		                        if(!articleItemJson.isNull("belong")){
		                            theItem.belong = articleItemJson.getString("belong");
		                        }
		                        if(!articleItemJson.isNull("hot")){
		                            theItem.hot = articleItemJson.getInt("hot");
		                        }
		                        if(!articleItemBasic.isNull("wk_vote_good_count")){
		                            theItem.good = articleItemBasic.getInt("wk_vote_good_count");
		                        }
		                        if(!articleItemBasic.isNull("wk_vote_bad_count")){
		                            theItem.bad = articleItemBasic.getInt("wk_vote_bad_count");
		                        }
		                        if(!articleItemJson.isNull("comment")){
		                            theItem.comment = articleItemJson.getInt("comment");
		                        }
		                        if(!articleItemBasic.isNull("wk_like_count")){
		                            theItem.like = articleItemBasic.getInt("wk_like_count");
		                        }
		                        if(!articleItemBasic.isNull("wk_article_type")){
		                            theItem.articleType = articleItemBasic.getInt("wk_article_type");
		                        }
		                        if(!articleItemBasic.isNull("wk_flag_img")){
		                        	theItem.flag = articleItemBasic.getString("wk_flag_img");
		                        }else{
		                        	theItem.flag = "";
		                        }
		                        if(!articleItemBasic.isNull("wk_click_to_go")){
		                        	theItem.click_to_go = articleItemBasic.getString("wk_click_to_go");
		                        }else{
		                        	theItem.click_to_go = "";
		                        }
		                        // Items are appended in server order for both directions, on the UI
		                        // thread: the handler was made on the task thread, which has no
		                        // looper, so this runs on the HTTP thread.
		                        runOnUiThread(new Runnable() {
		                            public void run() {
		                                mListItems.addLast(theItem);
		                            }
		                        });
		                    }
		                }
		            } catch (JSONException e) {
		                // A JSON error stops parsing the rest of the reply; items already queued
		                // for appending are kept.
		                e.printStackTrace();
		                Message message = new Message();
		    	        message.what = 99;
		    	        message.obj = "出错了，请稍后重试";
		    	        handler.sendMessage(message);
		            }
		        }
		    });
        	
        	// Waits in 500 ms steps. The appends are queued to the main thread before onFinish
        	// clears the flag, so they run before onPostExecute.
        	while(isFetchingData){
				try {Thread.sleep(500);
				} catch (InterruptedException e) {}
			}
        	
        	return mListItems;
        }

        @Override
        protected void onPostExecute(LinkedList<ListItem> result) {
        	
        	// The adapter gets the same shared list instance, so earlier items stay and new ones
        	// show after them.
        	mAdapter.setItems(result);
        	mAdapter.notifyDataSetChanged();
        	// Ends the pull indicator whether or not the request succeeded.
        	mPullRefreshGridView.onRefreshComplete();

            super.onPostExecute(result);
        }
    }
}
