/*
 * Runs the about screen: the app version in the title, sharing, fetching a web password, feedback
 * and partnership messages, clearing the image disc cache, opening the download page, and pulling
 * new wiki plant records into the local store. Two buttons also walk a list of server plant ids,
 * posting one id per request. The two worker threads never touch views themselves; they post
 * numbered messages to the handler built in onCreate, which shows or hides the single spinner
 * dialog and shows toasts or dialogs. Wiki update and cache clearing follow the same pattern:
 * message 1 or 92 shows the spinner, the work runs off the UI thread, and message 2, 3 or 91
 * reports the result. The visibility of the upgrade and wiki update entries comes from MyApp
 * counters, checked both in onCreate and again in onResume.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.DB.Plant;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlatformActionListener because share() registers this activity as the share callback,
 * so share results arrive in onCancel, onComplete and onError below.
 */
@SuppressLint("NewApi")
public class MainAboutActivity extends SherlockActivity implements PlatformActionListener {

	
	/**
	 * Started by clearDiskCatch on its own thread so clearing the disc cache does not block the
	 * UI; message 91 hands control back to the handler, which hides the spinner shown by message
	 * 92 and shows a toast.
	 */
	public class clearDiskThread implements Runnable {
		@Override											
		public void run() {
			ImageLoader imageLoader = myApp.getImageLoader();
			imageLoader.clearDiscCache();
			Message message = new Message();
			message.what = 91;
			handler.sendMessage(message);
		}
	}
	
	//检查更新维基数据，错误，还有pb
	private String updatedWikiNameString=" ";
	/**
	 * Body of the thread started by fetchUpdateDB. It posts the newest local wiki id, stores any
	 * returned plants, and always ends with message 2 (success) or 3 (error) so the spinner from
	 * message 1 is hidden.
	 */
	public class fetchWikiUpdateData implements Runnable {
		@Override
		public void run() {
			String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_wiki_fetch_updated_data);
			HashMap<String, String> myHashMap=new HashMap<String, String>();
			// The newest local wiki id is sent as wikiLastId for the server to compare against.
			myHashMap.put("wikiLastId", ""+myApp.wikiNewestId);
			RequestParams para=myApp.getPostPara(myHashMap);
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(String response) {
			        try {
				        JSONObject jObject = new JSONObject(response);
				        JSONObject dataJson=jObject.getJSONObject("data");
				        // A null item still falls through to message 2, so the success dialog then
				        // lists no names, only the initial space.
				        if (!dataJson.isNull("item")) {
				        	JSONArray plantJson = dataJson.getJSONArray("item");
					        //这个时候，是一个JSONObject的数组
					        ArrayList<Plant> plants=new ArrayList<Plant>();
					        for(int i=0;i<plantJson.length();i++){
					        	JSONObject thePlant = plantJson.getJSONObject(i);
					        	// Each getInt or getString throws JSONException on a missing key,
					        	// which sends message 3. Because addPlant runs only after the
					        	// loop, plants parsed before the bad one are not stored.
					        	Plant plant=new Plant(thePlant.getInt("id"),thePlant.getInt("genus_id"),
					        			MyApp.getPinYin(thePlant.getString("name_cn")),
					        			thePlant.getString("name_cn"),thePlant.getString("name_en"),
					        			thePlant.getString("other_names"),thePlant.getString("home"),
					        			thePlant.getString("description"),thePlant.getString("feed"),
					        			thePlant.getInt("sun"),thePlant.getInt("water"),
					        			thePlant.getInt("grow_season"),thePlant.getInt("grow_difficulty"),
					        			thePlant.getInt("price"), thePlant.getString("icon"),
					        			thePlant.getString("gallery"), thePlant.getString("cover"));
					        	plants.add(plant);
					        	// Each name is followed by a space; for plants A and B the string
					        	// becomes " A B ", which message 2 shows in its dialog.
					        	updatedWikiNameString+=plant.name_cn+" ";
					        }
					        // The whole batch is written at once, and only then is the wiki menu
					        // rebuilt, so the menu reflects the new rows.
					        myApp.mgr.addPlant(plants);
					        myApp.initWikiMenuList();
					    }
				        Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
				    } catch (JSONException e) {
				        Message message = new Message();
						message.what = 3;
						handler.sendMessage(message);
				    }
					
			    }

			    // Network or HTTP errors also send message 3, so the non-cancelable spinner is
			    // hidden in this case too.
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			        super.onFailure(statusCode, headers, responseBody, error);
			        Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
			    }

			    @Override
			    public void onFinish() {
			    	super.onFinish();
			    }
			});
		}
	};
	/**
	 * Resets the name list so names from an earlier run are not shown again. Message 1 is sent
	 * before the thread starts so the spinner is up before any result message can arrive.
	 */
	public void fetchUpdateDB(){
		updatedWikiNameString=" ";
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
		
		Thread newthread = new Thread(new fetchWikiUpdateData());
		newthread.start();
	}
	
	
	View updateWiki;
	//------------处理跳转版本更新页面的代码
	View upgradeApp;
	
	/**
	 * Recomputes both entry visibilities each time the screen returns, since the MyApp counters
	 * may have changed while it was hidden. The JPush onResume call pairs with onPause below.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//检查是否有最新版本
        if(myApp.getNewVersion()>0){
        	upgradeApp.setVisibility(View.VISIBLE);
        }else{
        	upgradeApp.setVisibility(View.GONE);
        }
		
		if(myApp.getNewWikiData()>0){
			updateWiki.setVisibility(View.VISIBLE);
        }else{
        	updateWiki.setVisibility(View.GONE);
        }
		JPushInterface.onResume(this); 
	}
	
	/**
	 * Created in onCreate on the main thread, so every message it handles runs on the UI thread,
	 * even when sent from the worker threads.
	 */
	private Handler handler;
	/**
	 * One dialog shared by the wiki update and cache clearing. Because it cannot be cancelled,
	 * only messages 2, 3 and 91 take it down.
	 */
	private ProgressDialog pbSwitch;  //进度条
	@Override
	protected void onPause()
	{
		super.onPause();
		JPushInterface.onPause(this); 
	} 
	
	MyApp myApp; //保存全局
	
	private Context context;
	/**
	 * Request code passed to checkLoginIfNotGotoLogin when the web password button needs a login
	 * first.
	 */
	static final int LOGIN=1;
    /**
     * Null until fetchDB succeeds. setDB reads it, and does nothing while it is null.
     */
    private int[] tempPlantList;
    /**
     * Index into tempPlantList. Each press of the item-image button sets it to 0, and setDB stops
     * once it reaches the list length.
     */
    private int plantCursor;  //正在处理的plant
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		myApp=(MyApp) this.getApplication();
		context=this;
		
		pbSwitch = new ProgressDialog(this);
		pbSwitch.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Clears the dim flag so the screen behind the spinner is not darkened.
		pbSwitch.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		pbSwitch.setCancelable(false);// 设置是否可以通过点击Back键取消
		pbSwitch.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
		// Message 1 sets this text again after message 92 replaced it with the clearing text.
		pbSwitch.setMessage("升级中");
		
		// Message table: 1 and 92 show the spinner, 2, 3 and 91 hide it and report, and 98 and 99
		// show msg.obj as a dialog or a toast.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
	            switch (msg.what){					
	                case 1:
	                	pbSwitch.setMessage("升级中");
	                	pbSwitch.show();
	                	break;
	                case 2:
		        		// Uses hide rather than dismiss, so the same dialog object can be shown
		        		// again by a later message 1 or 92.
		        		pbSwitch.hide();
		        		//弹出对话框，显示更新的文章标题
		        		AlertDialog.Builder builderSuccess = new AlertDialog.Builder(context);
						builderSuccess.setTitle("更新成功")
								.setMessage("新添加了大全资料："+updatedWikiNameString)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {

											}
										}).show();
		        		// After a successful update the wiki update entry is hidden until onResume
		        		// reads the counter again.
		        		updateWiki.setVisibility(View.GONE);
		        		break;
	                case 3:
		        		pbSwitch.hide();
		        		Toast.makeText(MainAboutActivity.this, "出错了，请稍后重试", Toast.LENGTH_SHORT).show();
		        		break;
	                case 91:
	                	pbSwitch.hide();
		        		Toast.makeText(MainAboutActivity.this, "缓存已清理", Toast.LENGTH_SHORT).show();
		        		break;
	                case 92:
	                	pbSwitch.setMessage("清理中");
	                	pbSwitch.show();
	                	// The spinner is shown before the clearing thread starts, so message 91
	                	// always has a dialog to hide.
	                	clearDiskCatch();
		        		break;
	                case 98:
	                	//弹出对话框，显示错误信息
						AlertDialog.Builder builderShowMsg = new AlertDialog.Builder(context);
						//创建一个显示文本框并居中
						TextView myMsg = new TextView(context);
						// msg.obj must be non-null; getWebPass sends the server's error string
						// here.
						myMsg.setText(msg.obj.toString());
						myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
						
						builderShowMsg.setView(myMsg);
						builderShowMsg.show();
	        			break;
	                case 99:
	                	// Shows the text in msg.obj as a short toast.
	                	Toast.makeText(MainAboutActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
	
	            }
	        }
		};
		
		
		//标题里加上版本号
		TextView title=(TextView)findViewById(R.id.titleTextView);
		String version="";
		try {
			PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, version stays empty and the title is left unchanged.
			version="v"+pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		title.setText(title.getText()+version);
		//所有的按钮点击事件放在这个下面
		//分享按钮
		Button btnInvite=(Button)findViewById(R.id.buttonInvite); 
		btnInvite.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				//分享
				share();
			}
		});		
		//网页密码按钮
		Button btnGetWebPass=(Button)findViewById(R.id.ButtonGetWebPass);
		btnGetWebPass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//如果尚未登陆，则先登陆
				boolean checkMelvolioLogin=myApp.checkLoginIfNotGotoLogin((MainAboutActivity)context, myApp,"","您需要先登陆才能获得网页密码",LOGIN);	
				
				// getWebPass runs only when the login check returns true; otherwise the check
				// handles the redirect to login using the LOGIN request code.
				if(checkMelvolioLogin){
					getWebPass();
				}
			}
		});
		//建议反馈按钮
		Button btnSuggest=(Button)findViewById(R.id.ButtonSuggest);
		btnSuggest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//转到留言页面，并把对方id设为21
				Intent intent = new Intent(context, PageAddSomething.class);
				// Both message buttons address userId "21" and use request code 1; only the title
				// and the prefilled text differ.
				intent.putExtra("userId","21");
				intent.putExtra("type","sendMsg");
				intent.putExtra("title","建议反馈");
				intent.putExtra("defaultContent","（您好！我是产品经理，我们非常希望能够听到您宝贵的建议和反馈^_^）");
				startActivityForResult(intent,1);
			}
		});
		//合作联系按钮
		Button btnContact=(Button)findViewById(R.id.ButtonContact);
		btnContact.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//跳到一个新的页面：PageAddSomething，带上参数
				if(myApp.userIsLogin()){
					Intent intent = new Intent(context, PageAddSomething.class);
					intent.putExtra("userId","21");
					intent.putExtra("type","sendMsg");
					intent.putExtra("title","合作联系");
					intent.putExtra("defaultContent","（您好！如果您想与我们合作，请留言给我们）");
					startActivityForResult(intent,1);
				}else{
					Intent intent = new Intent(context, PageAddSomething.class);
					intent.putExtra("userId","21");
					intent.putExtra("type","sendMsg");
					intent.putExtra("title","合作联系");
					intent.putExtra("defaultContent","（您好！因为您没有登陆，所以请在留言里填上您的联系方式（邮件／手机），以便工作人员能联系到您）");
					startActivityForResult(intent,1);
				}
			}
		});
		//清除硬盘缓存
		Button btnClearCatch=(Button)findViewById(R.id.ButtonClearDisc);
		btnClearCatch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//清理图片硬盘缓存
				new AlertDialog.Builder(context)
					.setTitle("清除图片缓存")
					.setMessage("您浏览过的图片会缓存到手机，这样下次打开不会浪费您的流量。如果您手机存储容量还比较富裕，建议不必清除缓存。")
					.setPositiveButton("开始清除",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// Message 92 makes the handler show the spinner and
												// then start the clearing thread.
												Message message=new Message();
					                			message.what=92;
					                			handler.sendMessage(message);					
											}
										})
										.setNegativeButton("暂不清除",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
													}
												}).show();
			
			}
		});
		
		//检查更新
		upgradeApp=findViewById(R.id.upgradeApp);
        // Same check as in onResume, so the entry is correct on first display.
        if(myApp.getNewVersion()>0){
        	upgradeApp.setVisibility(View.VISIBLE);
        }else{
        	upgradeApp.setVisibility(View.GONE);
        }
		//	点击了升级之后，
		upgradeApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				//用浏览器打开下载地址
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_download_url)));
				startActivity(browserIntent);				
			}
		});
		
		//数据更新图标
		updateWiki=findViewById(R.id.updateWiki);
		if(myApp.getNewWikiData()>0){
			updateWiki.setVisibility(View.VISIBLE);
        }else{
        	updateWiki.setVisibility(View.GONE);
        }
		//	点击了更新数据之后之后
		updateWiki.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//检查数据库最后更新的id，从服务器端抓过来更新
				fetchUpdateDB();
			}
		});
		
		
		//下面的按钮把所有的多肉item导入一遍
		plantCursor=0;
		// Fills tempPlantList. It must finish successfully before the image button below does
		// anything.
		Button fetchDBBtn=(Button)findViewById(R.id.fetchDBData);
		fetchDBBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
	        	fetchDB();
			}
		});
		
		Button setDBBtn=(Button)findViewById(R.id.fetchDBItemImages);
		setDBBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Restarting at 0 makes each press walk the list from its first id.
				plantCursor=0;
	        	setDB();
			}
		});
	}
	
	/**
	 * Posts only the common parameters. A "done" status shows the password and message in a
	 * dialog; any other status routes the server's error text through message 98.
	 */
	public void getWebPass(){
		//连接网址
		String apiUrl = getResources().getString(R.string.api_url) 
				+ getResources().getString(R.string.api_function_about_get_web_pass);
		RequestParams para=myApp.getPostPara(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		        try {
			        JSONObject jObject = new JSONObject(response);
			        JSONObject dataJson=jObject.getJSONObject("data");
			        // A missing status shows nothing at all.
			        if(!dataJson.isNull("status")){
			        	if(dataJson.getString("status").equals("done")){
				        	new AlertDialog.Builder(context).setTitle("密码获得").setMessage("密码是 "+dataJson.getString("password")+","+dataJson.getString("msg"))
														.setPositiveButton("OK",
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog,
																		int which) {
																}
															}).show();
			        	}else{
				        	// A missing error key throws JSONException and falls to the toast
				        	// below.
				        	String errorString = dataJson.getString("error");
	                        Message message = new Message();
							message.what = 98;
							message.obj = errorString;
							handler.sendMessage(message);
			        	}
			        }
			        
			    } catch (JSONException e) {
			        e.printStackTrace();
			        Toast.makeText(MainAboutActivity.this, "get wike data error", Toast.LENGTH_SHORT).show();
			    }
				
		    }

		    // A network failure shows nothing to the user.
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        super.onFailure(statusCode, headers, responseBody, error);
		    }

		    @Override
		    public void onFinish() {
		    	super.onFinish();
		    }
		});

	}
	
	//-----------下面是测试代码，把本地数据库抓过来，一个一个的更新------
	public void fetchDB(){
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_wiki_get_item_info_temp);
		RequestParams para=myApp.getPostPara(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		        try {
			        JSONObject jObject = new JSONObject(response);
			        JSONObject dataJson=jObject.getJSONObject("data");
			        JSONArray plantJson = dataJson.getJSONArray("plant");
			        //这个时候，是一个JSONObject的数组
			        tempPlantList=new int[plantJson.length()];
			        for(int i=0;i<plantJson.length();i++){
			        	JSONObject theP = plantJson.getJSONObject(i);
			        	tempPlantList[i]=theP.getInt("id");
			        }
			    } catch (JSONException e) {
			        e.printStackTrace();
			        Toast.makeText(MainAboutActivity.this, "get wike data error", Toast.LENGTH_SHORT).show();
			    }
				
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        super.onFailure(statusCode, headers, responseBody, error);
		    }

		    @Override
		    public void onFinish() {
		    	super.onFinish();
		    }
		});
	}
	/**
	 * Sends one id per call, then chains the next call from onFinish, so requests run strictly one
	 * at a time. The guard also stops the chain when fetchDB has not succeeded.
	 */
	public void setDB(){
		if(tempPlantList==null || plantCursor>=tempPlantList.length){
			return;
		}
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_wiki_set_item_info_temp);
		HashMap<String, String> myHashMap=new HashMap<String, String>();
		myHashMap.put("id", ""+tempPlantList[plantCursor]);
		RequestParams para=myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		        try {
			        JSONObject jObject = new JSONObject(response);
			        // The parse only checks the response shape; a malformed body shows the toast,
			        // and the chain still continues through onFinish.
			        JSONObject dataJson=jObject.getJSONObject("data");
			    } catch (JSONException e) {
			        e.printStackTrace();
			        Toast.makeText(MainAboutActivity.this, "get wike data error", Toast.LENGTH_SHORT).show();
			    }
			 
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        super.onFailure(statusCode, headers, responseBody, error);
		    }

		    @Override
		    public void onFinish() {
		    	super.onFinish();
		    	//处理完一个之后接着处理下一个
		    	plantCursor+=1;
		    	if(plantCursor<tempPlantList.length){
			    	setDB();
		    	}
		    }
		});
	}
	
	//分享代码
	public void share() {
		// Builds a OnekeyShare with the app name, the share text, the download link and the home
		// page, then attaches an intro image when it can be written to external storage.
		final OnekeyShare oks = new OnekeyShare();
		//分享title
		oks.setNotification(R.drawable.ic_launcher,context.getResources().getString(R.string.app_name));
		// title标题，在印象笔记、邮箱、信息、微信（包括好友、朋友圈和收藏）、人人网和QQ空间和星耀分享使用
		String shareTextContent = context.getResources().getString(R.string.about_share_content);
		oks.setTitle(shareTextContent);
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		String titleUrl = context.getResources().getString(R.string.app_download_url); 
		oks.setTitleUrl(titleUrl);
		//分享文本内容
		// text是分享文本，所有平台都需要这个字段
		oks.setText(shareTextContent);
		//当以上所有的分享都失败，则分享图片，因为有一些分享没url，所以走这个分享
		//首先获取drawable，这里是个图片，我搞个app引导图做diy吧
		Resources rsrc = getResources();
		BitmapFactory.Options o=new BitmapFactory.Options();
		Bitmap bm = BitmapFactory.decodeResource(rsrc,R.drawable.app_intro,o);
		String tempSavePath =  Environment.getExternalStorageDirectory().getAbsolutePath();
		String tempSaveName = "tempToShareAppIntroImage.jpg";
		// The image path is set only if the save reports success; otherwise the share goes ahead
		// with text and links only.
		if(MyApp.savePhotoToSDCard(tempSavePath,tempSaveName,bm)){
			oks.setImagePath(tempSavePath + "/" + tempSaveName);//确保SDcard下面存在此张图片
		}
		// url在微信（包括好友和朋友圈）中使用，否则可以不提供
		oks.setUrl(titleUrl);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getResources().getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(context.getResources().getString(R.string.web_home_url));
		// 启动分享GUI
		oks.setSilent(false);  //是否绕过编辑界面      
		// 执行图文分享
		oks.setCallback((MainAboutActivity) context);
		oks.show(this);
	}	
	@Override
	public void onCancel(Platform arg0, int arg1) {
		
	}
	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		// Logs each completed share with the fixed shareId -100 and the platform's id as
		// shareType.
		addShareLog(-100,arg0.getId());
	}
	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {

	}
	/**
	 * Fire and forget: the response is ignored and failures are not reported to the user.
	 */
	public void addShareLog(int shareId,int shareType){
		
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_share_log);
		HashMap<String, String> myHashMap=new HashMap<String, String>();
		myHashMap.put("shareID", shareId+"");
		myHashMap.put("shareType", shareType+"");
		RequestParams para=myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(String response) {
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        super.onFailure(statusCode, headers, responseBody, error);
		    }

		    @Override
		    public void onFinish() {
		    	super.onFinish();
		    }
		});
	}
	//下面是清除硬盘缓存
	public void clearDiskCatch(){
		// Runs clearDiskThread on a new thread; the result returns through handler message 91.
		Runnable clearRun= new clearDiskThread();
    	Thread newthread = new Thread(clearRun);
    	newthread.start();
	}

	//退出程序对话框
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns true after opening the confirm dialog, so the default back handling does
		// not run; other keys go to super.
		boolean consumed=true;

		if(keyCode == KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this)
			.setTitle(R.string.tab_exit_app_alert_title)
			.setMessage(R.string.tab_exit_app_alert_message)
			.setPositiveButton(R.string.tab_exit_app_alert_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												// Requires this activity to be hosted inside a
												// MainActivity parent, since getParent is cast to it
												// before closing the tabs.
												MainActivity parentTab = ((MainActivity) getParent());
												parentTab.closeTabActivity();
											}
										})
			.setNegativeButton(R.string.tab_exit_app_alert_no, null).show();
		}else{
			consumed=super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

}
