/*
 * Loads ranking data from the server once when the page opens and shows it in a list.
 * getSquareData posts an empty parameter map through myApp.getPostPara, and on a "done" status it
 * builds a SquarePageAdapter from the response's data object and sets it on the list. A reply with
 * any other status, or one that fails to parse, leaves the list without an adapter, so it stays
 * blank.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.SquarePageAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class PageForumRankingActivity extends Activity {
	private SquarePageAdapter adapter;
	private Context context;
	//my app
	private MyApp myApp;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_square);
		myApp=(MyApp) this.getApplication();
		context=this;
		
        //set back button
        Button backButton=(Button) this.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        listView=(ListView)findViewById(R.id.squareList);
        
        //get square data
        getSquareData();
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
	
	public void getSquareData(){
		String apiUrl=getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_get_rank_page_data);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		
		RequestParams para=myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
    	client.post(apiUrl, para,new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}	

			@Override
			public void onSuccess(String response){
				try {
					JSONObject dataJson=new JSONObject(response).getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						// A new adapter is built from each response, not merged into an existing
						// one.
						adapter=SquarePageAdapter.generateAdapter(context, myApp,dataJson);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e1) {}
			}
		});
	}
}
