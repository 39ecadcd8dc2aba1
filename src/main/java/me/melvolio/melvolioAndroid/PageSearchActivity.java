/*
 * Runs a search screen: a keyword arrives from saved state, the launching intent or the text box,
 * is posted to the server's search endpoint, and the JSON reply is parsed into three lists of
 * plants, users and articles that are then drawn as separate sections. Control moves through the
 * handler: the search button sends message 2, which shows the dialog and calls getSearch. The HTTP
 * callback fills the shared lists and sends 3 on success or 1 on failure. Message 3 runs
 * showResult, which builds the views and ends by sending 4 to hide the keyboard.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.MyOnClickListener;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageSearchActivity extends Activity {
	/**
	 * Holds the same object as this, so anonymous listeners and the handler can reach the activity
	 * as a whole.
	 */
	private PageSearchActivity activity;
	private MyApp myApp;
	private Handler handler;
	private ProgressDialog pd;
	/**
	 * Starts as an empty string so the equals checks in onCreate work when neither saved state nor
	 * the intent supplies a keyword. getSearch reads this field, not the text box.
	 */
	private String searchKey = "";
	EditText keyText;
	/**
	 * Filled by the HTTP success callback and read by showResult. Each list is cleared before
	 * refilling, so a new search replaces the old results rather than adding to them.
	 */
	public ArrayList<PlantInfo> plants;
	public ArrayList<UserInfo> users;
	public ArrayList<ArticleInfo> articles;
	/**
	 * Section containers start hidden. showResult shows only those whose list has entries.
	 */
	private View plantV;
	private View userV;
	private View articleV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_search);
		myApp = (MyApp) getApplication();
		activity = this;
		// A saved keyword from a recreated activity takes priority over the intent extra, which is
		// read only on a fresh start.
		if (savedInstanceState != null) {
			this.searchKey = savedInstanceState.getString("searchKey");
		}else{
			Intent intent = getIntent();
			if(intent.hasExtra("searchKey")){
				this.searchKey = intent.getStringExtra("searchKey");
			}
		} 
		this.plants = new ArrayList<PlantInfo>();
		this.users = new ArrayList<UserInfo>();
		this.articles = new ArrayList<ArticleInfo>();
		this.plantV = findViewById(R.id.plant);
		this.plantV.setVisibility(View.GONE);
		this.userV = findViewById(R.id.user);
		this.userV.setVisibility(View.GONE);
		this.articleV = findViewById(R.id.article);
		this.articleV.setVisibility(View.GONE);
		// Not cancelable, so the user cannot dismiss it while a request is pending. Message 1 or 3
		// hides it.
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("搜索中");
		keyText = (EditText) findViewById(R.id.searchEditText);
		if(!this.searchKey.equals("")){
			keyText.setText(searchKey);
		}
		// Message codes: 99 shows obj as a toast, 1 reports an error and hides the dialog, 2
		// starts a search, 3 hides the dialog and draws results, 4 hides the soft keyboard. The
		// handler is created on the UI thread in onCreate, so its work runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 99:// toast
					Toast.makeText(PageSearchActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					Toast.makeText(PageSearchActivity.this, "出错了，请重试",
							Toast.LENGTH_SHORT).show();
					pd.hide();
					break;
				case 2:
					pd.show();
					getSearch();
					break;
				case 3:
					pd.hide();
					showResult();
					break;
				case 4:
					InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
               	  	// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
               	  	inputManager.hideSoftInputFromWindow(keyText.getWindowToken(),
                             InputMethodManager.HIDE_NOT_ALWAYS);
					break;
				}
			}
		};

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageSearchActivity.this.finish();
			}
		});
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check uses trimmed text, so input made only of spaces counts as empty. The
				// user gets a prompt toast and focus moves back to the box.
				if (keyText.getText().toString().trim().equals("")) {
					Message message = new Message();
					message.what = 99;
					message.obj = "请输入关键字";
					handler.sendMessage(message);
					keyText.setFocusable(true);
					keyText.requestFocus();
				} else {
					// The trimmed keyword is stored before message 2 because getSearch takes its
					// word from this field.
					searchKey = keyText.getText().toString().trim();
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
			}
		});
		//如果已经有关键词了
		if(!this.searchKey.trim().equals("")){
			// A keyword passed in starts the search at once. This calls getSearch directly, not
			// through message 2, so the progress dialog is not shown for this first request.
			getSearch();
			keyText.clearFocus();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the last keyword so a recreated activity can restore it.
		outState.putString("searchKey", searchKey);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The JPush SDK's onResume and onPause calls are paired with the activity's own lifecycle.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * Sends the keyword as parameter "word" to the base API URL joined with the search function
	 * path, both read from resources. myApp.getPostPara turns the map into request parameters. The
	 * post is asynchronous, so results come back only through the callbacks below.
	 */
	public void getSearch() {
		HashMap<String, String> thePara = new HashMap<String, String>();
		thePara.put("word", searchKey);
		String apiUrl = getResources().getString(R.string.api_url);
		apiUrl = apiUrl + getResources().getString(R.string.api_function_search);
		RequestParams para = this.myApp.getPostPara(thePara);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// 1.failure
				Message message = new Message();
				// Message 1 tells the user to retry and hides the dialog.
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					JSONObject searchJson = dataJson
							.getJSONObject("searchResult");
					// plant
					plants.clear();
					// isNull is true both for an absent key and for a JSON null, so either one
					// leaves that list empty.
					if (!searchJson.isNull("wiki")) {
						JSONArray thePlants = searchJson.getJSONArray("wiki");
						if (thePlants.length() > 0) {
							for (int i = 0; i < thePlants.length(); i++) {
								JSONObject plantJson = thePlants
										.getJSONObject(i);
								PlantInfo thePlant = new PlantInfo();
								// Missing fields keep Java defaults: id 0 and null strings.
								if (!plantJson.isNull("wk_id")) {
									thePlant.id = plantJson.getInt("wk_id");
								}
								if (!plantJson.isNull("iconInfo")) {
									JSONObject iconJson = plantJson
											.getJSONObject("iconInfo");
									// The icon URL is the image base URL, then "/", then the
									// icon's wk_name. For example, base "B" and name "a.jpg" give
									// "B/a.jpg".
									thePlant.icon = getResources().getString(
											R.string.oss_image_base_url);
									thePlant.icon = thePlant.icon
											+ "/"
											+ iconJson.getString("wk_name");
								}
								if (!plantJson.isNull("wk_name_cn")) {
									thePlant.name = plantJson
											.getString("wk_name_cn");
								}
								plants.add(thePlant);
							}
						}
					}
					// user
					users.clear();
					if (!searchJson.isNull("user")) {
						JSONArray theUsers = searchJson.getJSONArray("user");
						if (theUsers.length() > 0) {
							for (int i = 0; i < theUsers.length(); i++) {
								JSONObject userJson = theUsers
										.getJSONObject(i);
								UserInfo theUser = new UserInfo();
								if (!userJson.isNull("wk_user_id")) {
									theUser.id = userJson.getInt("wk_user_id");
								}
								if (!userJson.isNull("wk_nickname")) {
									theUser.name = userJson.getString("wk_nickname");
								}
								if (!userJson.isNull("wk_icon")) {
									theUser.icon = userJson.getString("wk_icon");
								}
								users.add(theUser);
							}
						}
					}
					// article
					articles.clear();
					if (!searchJson.isNull("article")) {
						JSONArray theArticles = searchJson.getJSONArray("article");
						if (theArticles.length() > 0) {
							for (int i = 0; i < theArticles.length(); i++) {
								JSONObject articleJson = theArticles.getJSONObject(i);
								ArticleInfo theArticle = new ArticleInfo();
								if (!articleJson.isNull("wk_id")) {
									theArticle.id = articleJson.getInt("wk_id");
								}
								if (!articleJson.isNull("wk_name_cn")) {
									theArticle.name = articleJson.getString("wk_name_cn");
								}
								articles.add(theArticle);
							}
						}
					}

					// Sent only after all three lists are filled, so showResult never sees a
					// half-parsed reply.
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
				} catch (JSONException e) {
					// A parse error can leave some lists partly filled. Message 1 does not draw
					// them, but a later showResult would.
					e.printStackTrace();
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * Expects the three lists to be filled. Sends message 4 to hide the keyboard whether or not
	 * anything was found.
	 */
	public void showResult() {
		// When nothing is found, a toast is shown and the sections keep whatever visibility and
		// content they already had.
		if (plants.size() == 0 && users.size() == 0 && articles.size() == 0) {
			Message message = new Message();
			message.what = 99;
			message.obj = "没有搜索到任何资料，请换一个关键词试试";
			handler.sendMessage(message);
		} else {
			LayoutInflater inflater = LayoutInflater.from(this.activity);
			if (plants.size() == 0) {
				this.plantV.setVisibility(View.GONE);
			} else {
				this.plantV.setVisibility(View.VISIBLE);
				View viewContent = this.plantV.findViewById(R.id.plantBlock);
				((ViewGroup) viewContent).removeAllViews();
				for (int i = 0; i < plants.size(); i++) {
					// Declared final so the click listener can capture this plant and open it by
					// id.
					final PlantInfo p = plants.get(i);
					View view = inflater.inflate(R.layout.view_model_wiki_plant_block, null);
			 		// Fits three tiles per row across the screen minus 20dp. For example, a
			 		// 1080px-wide screen at density 3 loses 60px, giving (1080 - 60) / 3 = 340px
			 		// per tile.
			 		int blockSize = (myApp.getScreenWidth() - myApp.getPxFromDp(20))*1/3;
					//wiki名称
			 		TextView title = (TextView)view.findViewById(R.id.wikiName);
			 		title.setText(p.name);
					ViewGroup.LayoutParams textParams = title.getLayoutParams();
					textParams.width = blockSize;
					title.setLayoutParams(textParams);
					//预览图
					ImageView imageView = (ImageView)view.findViewById(R.id.wikiIcon);
					ImageLoader imageLoader = myApp.getImageLoader();
					imageLoader.displayImage(p.icon, imageView, myApp.getOptions());	        
					//预览图尺寸
					ViewGroup.LayoutParams iamgeParams = imageView.getLayoutParams();
					iamgeParams.width = blockSize;
					iamgeParams.height = blockSize;
					imageView.setLayoutParams(iamgeParams);
					//点击事件
					view.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							gotoPlantPage(p.id);
						}
						
					});
					((ViewGroup)viewContent).addView(view);
					//计算位置set margin
					int top = (int) (Math.floor(i / 3) * (title.getLineHeight() + blockSize));
					int left = (i % 3) * blockSize;
        	  		// Read after addView, because a view inflated with a null root has no parent
        	  		// layout params until it is added. The cast relies on plantBlock supplying
        	  		// RelativeLayout params.
        	  		RelativeLayout.LayoutParams relativeParams = (LayoutParams) view.getLayoutParams();
					relativeParams.setMargins(left, top, 0, 0);
					view.setLayoutParams(relativeParams);
				}
			}
			//user
			if (users.size() == 0) {
				this.userV.setVisibility(View.GONE);
			} else {
				this.userV.setVisibility(View.VISIBLE);
				View viewContent = this.userV.findViewById(R.id.userBlock);
				((ViewGroup) viewContent).removeAllViews();
				for (int i = 0; i < users.size(); i++) {
					final UserInfo u = users.get(i);
					View view = inflater.inflate(R.layout.view_model_article_detail_account, null);
					RelativeLayout accoutClickView = (RelativeLayout) view.findViewById(R.id.articleContentAccountClick);
					((TextView)view.findViewById(R.id.accountTextView)).setText(u.name);
					//预览图
					ImageView imageView = (ImageView)view.findViewById(R.id.commentPageDetailToUserBlock);
					ImageLoader imageLoader = myApp.getImageLoader();
					imageLoader.displayImage(u.icon, imageView, myApp.getOptions());	        
					//点击事件
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("todo", "goToUser");
					// A user with no id in the reply passes "0" here.
					map.put("userID", u.id+"");
					MyOnClickListener listener = new MyOnClickListener(map,myApp,activity);
					accoutClickView.setOnClickListener(listener);
					((ViewGroup)viewContent).addView(view);
				}
			}
			//article
			if (articles.size() == 0) {
				this.articleV.setVisibility(View.GONE);
			} else {
				this.articleV.setVisibility(View.VISIBLE);
				View viewContent = this.articleV.findViewById(R.id.articleBlock);
				((ViewGroup) viewContent).removeAllViews();
				for (int i = 0; i < articles.size(); i++) {
					final ArticleInfo p = articles.get(i);
					View view = inflater.inflate(R.layout.view_model_article_detail_article, null);
					RelativeLayout articleClickView = (RelativeLayout) view.findViewById(R.id.articleContentArticleClick);
					((TextView)view.findViewById(R.id.articleTextView)).setText(p.name);
					//点击事件
					int articleID = p.id;
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("todo", "goToArticle");
					map.put("id", articleID+"");
					map.put("type", "0");
					// this and activity are the same object at this point.
					MyOnClickListener listener = new MyOnClickListener(map,myApp,this);
					articleClickView.setOnClickListener(listener);
					((ViewGroup)viewContent).addView(view);
				}
			}
		}
		// Runs in both the empty and non-empty branches.
		Message msg = new Message();
		msg.what = 4;
		handler.sendMessage(msg);
	}
	
	/**
	 * Opens the plant detail screen, passing the id under "plantId". A plant without wk_id opens
	 * with id 0.
	 */
	public void gotoPlantPage(int id){
		Intent intent = new Intent(this, PagePlantDetailActivity.class);
		intent.putExtra("plantId", id);
		startActivity(intent);
	}
	
	
	/**
	 * Opens the web view screen with the url, title and extra value as intent extras.
	 */
	public void goToWeb(String url,String title,String extra){
    	Intent intent = new Intent(activity, PageWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("extraValue", extra);
		startActivity(intent);
	}
	
	/**
	 * A plain result holder. Fields not present in the JSON stay null or 0.
	 */
	static public class  PlantInfo{
		public String icon;
		public int id;
		public String name;
	}
	
	static public class  UserInfo{
		public String icon;
		public String name;
		public int id;
	}
	
	static public class  ArticleInfo{
		public String name;
		public int id;
	}
	
	static public class  ProductInfo{
		public String icon;
		public String name;
		public String price;
		public int id;
	}
}
