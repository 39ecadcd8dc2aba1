/*
 * Signs the user in through one of six social platforms, then registers the account with the site
 * and copies the platform avatar to it, returning a result to the caller. Control hops between
 * callbacks through the Handler built in onCreate: codes 2, 3, 4 and 5 chain platform sign-in,
 * site login (registWebisite), avatar download (downloadIcon), upload (uploadIcon) and finishing.
 * Code 1 shows a retry toast and code 6 shows the server's error text. loginPara carries the
 * platform data from onComplete to the code 2 step. The temp icon path and name link the download
 * to the upload, and whatToDoAfterLogin is handed back to the caller on success.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.douban.Douban;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.JsonUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to each platform as its PlatformActionListener, so onComplete, onError and
 * onCancel receive every sign-in result.
 */
public class PageLoginActivityNoUsed extends Activity implements PlatformActionListener,Handler.Callback{

	/**
	 * Holds this activity for the anonymous listeners and dialog builders, where a bare this would
	 * be the inner object.
	 */
	private PageLoginActivityNoUsed activity;
	private MyApp myApp;
	private Handler handler;
	private ProgressDialog pd;
	/**
	 * Written in onComplete just before message 2 is sent, and read when that message is handled.
	 */
	private HashMap<String, String> loginPara;
	/**
	 * Root of external storage; downloadIcon writes tempIconPath/tempIconName there and uploadIcon
	 * reads the same file back.
	 */
	private String tempIconPath = Environment.getExternalStorageDirectory().toString();
	private String tempIconName = "tempIconToUpload.jpg";

	/** 用于记录登陆后需要进行的操作 */
	private String whatToDoAfterLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		myApp = (MyApp)getApplication();
		
		this.activity = this; 
		
		
		// On recreation the value comes from the bundle written in onSaveInstanceState, and the
		// intent extras are not read again.
		if(savedInstanceState != null) {
			whatToDoAfterLogin = savedInstanceState.getString("whatToDoAfterLogin");		
		}
		else
		{
			//得到启动sign in activity的intent
			Intent intent = this.getIntent();		
			//设置登陆页标题
			if(intent.hasExtra("loginTitle")){
				TextView message = (TextView)findViewById(R.id.login_page_title_message);
				message.setText(intent.getStringExtra("loginTitle"));
			}
			if(intent.hasExtra("whatToDoAfterLogin")){
				whatToDoAfterLogin = intent.getStringExtra("whatToDoAfterLogin");
			}
			else{
				// Kept non-null because the code 5 branch calls equals on it; an empty string
				// means the caller asked for no follow-up action.
				whatToDoAfterLogin = "";
			}
		}
		
		// The dialog cannot be cancelled by the user, so it stays up across the whole chain. Each
		// platform button shows it, codes 1 and 6 hide it, and code 5 dismisses it before
		// finishing.
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("登陆中");
		
		//设定显示弹出框是必须的handler
		handler = new Handler(){
			@Override
			public void handleMessage(Message m)
			{
				super.handleMessage(m);
				switch(m.what){
					case 1: //登陆出错
						Toast.makeText(PageLoginActivityNoUsed.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
						pd.hide();
						break;
					case 2: //校验完毕，像多肉注册
						// loginPara was set by onComplete before it sent this message.
						registWebisite(loginPara);
						break;
					case 3: //注册完毕，下载用户icon
						downloadIcon();
						break;
					case 4: //缓存用户icon，开始上传
						uploadIcon();
						break;
					case 5: //上传用户icon完成，直接返回
						Intent intent1 = new Intent();
			    		intent1.putExtra("backFromLogin", "yes");
			    		// The extra is added only when the caller supplied a follow-up action.
			    		if(!whatToDoAfterLogin.equals("")){
			    			intent1.putExtra("whatToDoAfterLogin", whatToDoAfterLogin);
			    		}
			    		setResult(RESULT_OK, intent1);
			    		pd.dismiss();
			    		finish();
						break;
					case 6: //出现未知问题，提醒用户
						pd.hide();
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
						alertDialog
						.setTitle("提示")
						.setMessage(m.obj.toString())
						.setPositiveButton(R.string.alert_confirm_yes, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                }
			            })
			            .show();
						break;
				}
			}

		};

		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/*註冊sinaweibo login button*/
		View btnSinaWeibo = findViewById(R.id.LoginBtnSinaWeibo);
		btnSinaWeibo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				// Every platform button repeats this sequence with its own platform. Any stored
				// authorization is removed so each press starts a fresh sign-in, and this activity
				// becomes the listener. showUser(null) then asks for the signed-in account's
				// profile, which arrives in onComplete, onError or onCancel.
				Platform sinaweibo = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
				if (sinaweibo.isValid()) {
					sinaweibo.removeAccount();
				}
				sinaweibo.SSOSetting(false);
				sinaweibo.setPlatformActionListener(activity);
				sinaweibo.showUser(null);
			}
		});
		
		/*註冊qq login button*/
		View btnQQ = findViewById(R.id.LoginBtnQQ);
		btnQQ.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				Platform qzone = ShareSDK.getPlatform(getApplicationContext(), QZone.NAME);
				if (qzone.isValid()) {
					qzone.removeAccount();
				}
				qzone.SSOSetting(false);
				qzone.setPlatformActionListener(activity);
				qzone.showUser(null);
			}
		});
		
		/*註冊douban login button*/
		View btnDouban = findViewById(R.id.LoginBtnDouban);
		btnDouban.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				Platform douban = ShareSDK.getPlatform(getApplicationContext(), Douban.NAME);
				if (douban.isValid()) {
					douban.removeAccount();
				}
				douban.SSOSetting(false);
				douban.setPlatformActionListener(activity);
				douban.showUser(null);
			}
		});
		
		/*註冊renren login button*/
		View btnRenren = findViewById(R.id.LoginBtnRenren);
		btnRenren.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				Platform renren = ShareSDK.getPlatform(getApplicationContext(), Renren.NAME);
				if (renren.isValid()) {
					renren.removeAccount();
				}
				renren.SSOSetting(false);
				renren.setPlatformActionListener(activity);
				renren.showUser(null);
			}
		});
		
		/*註冊facebook login button*/
		View btnFB = findViewById(R.id.LoginBtnFB);
		btnFB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				Platform facebook = ShareSDK.getPlatform(getApplicationContext(), Facebook.NAME);
				if (facebook.isValid()) {
					facebook.removeAccount();
				}
				facebook.SSOSetting(false);
				facebook.setPlatformActionListener(activity);
				facebook.showUser(null);
			}
		});
		
		/*註冊twitter login button*/
		View btnTwitter = findViewById(R.id.LoginBtnTwitter);
		btnTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pd.show();
				Platform twitter = ShareSDK.getPlatform(getApplicationContext(), Twitter.NAME);
				if (twitter.isValid()) {
					twitter.removeAccount();
				}
				twitter.SSOSetting(false);
				twitter.setPlatformActionListener(activity);
				twitter.showUser(null);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written on every save, so the restore branch in onCreate always finds the key.
		outState.putString("whatToDoAfterLogin", whatToDoAfterLogin);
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
	
	@Override
	public void onCancel(Platform platform, int action) {
		// A cancelled sign-in is reported like an error: code 1 shows a toast and hides the
		// progress dialog.
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}
	
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// The result map is turned into JSON text and parsed back, so getLoginParaWithJsonBack
		// gets a JSONObject. The sync checkbox is read at this moment, not when the button was
		// pressed.
		JsonUtils ju = new JsonUtils();
		String json = ju.fromHashMap(res);
		JSONObject jObject;
		try {
			jObject = new JSONObject(json);
			CheckBox checkbox = ( CheckBox ) findViewById( R.id.loginBlockSyncMyActionToSocialCheckBox );
			loginPara = myApp.getLoginParaWithJsonBack(jObject,platform,checkbox.isChecked());
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
			// The half-finished authorization is dropped so the next attempt starts clean.
			platform.removeAccount();
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}		
	
	}
	
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		platform.removeAccount();
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}
	
	/**
	 * Returns false, reporting the message as not handled; messages are dispatched by the Handler
	 * built in onCreate.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
	/**
	 * Posts the platform login fields to the site's login endpoint. A "done" status stores the
	 * returned user id, password and notification flags on MyApp, saves them and sends code 3. Any
	 * other status logs out of the current social platform and sends code 6 with the server's
	 * error text.
	 */
	public void registWebisite(final HashMap<String, String> thePara){
		String apiUrl = getResources().getString(R.string.api_url)+ getResources().getString(R.string.api_function_user_Login);
		RequestParams para = myApp.getPostPara(thePara);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(String Json) {
				
	    		JSONObject dataJson;
				try {
					dataJson = new JSONObject(Json).getJSONObject("data");
					if(dataJson.getString("status").equals("done")){
						JSONObject user = dataJson.getJSONObject("user");
						int userid = user.getInt("userid");
						String userpassword = user.getString("userpassword");
						
						/*设置用户信息*/
						String NotifyFlag = user.getJSONObject("userDetails").getString("wk_notify_set").toLowerCase();
						
						myApp.updateUserInfoByLoginPara(thePara);
						myApp.setUserID(userid);
						myApp.setUserPassword(userpassword);
						myApp.setUserGetMessageAlert(NotifyFlag.contains("message")?1:0);
						myApp.setUserGetCommentAlert(NotifyFlag.contains("comment")?1:0);
						myApp.setUserAutoSyncToSocial(NotifyFlag.contains("social")?1:0);
						myApp.saveUserSettingToPhone();
						
						Message message = new Message();
						message.what = 3;
						handler.sendMessage(message);
					}
					else
					{
						// The stored social type id is turned into a platform name, because logout
						// takes the name.
						String loginType = myApp.switchLoginPlatformFromIDToName(myApp.getUserSocialType());
						myApp.logout(loginType,activity);
						
						Message message = new Message();
						message.what = 6;
						message.obj = dataJson.getString("error");
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
	    		
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// Any HTTP failure ends the chain with the generic retry toast.
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			
		});
	}
	
	/**
	 * Fetches the URL returned by myApp.getUserIcon(), accepting only PNG, JPEG, GIF or BMP
	 * content types. The bytes are decoded into a Bitmap and saved to the temp path, then code 4
	 * starts the upload.
	 */
	public void downloadIcon(){
		AsyncHttpClient client = new AsyncHttpClient();
		String[] allowedTypes = new String[] { "image/png", "image/jpeg", "image/gif", "image/bmp" };
	    String iconUrl = myApp.getUserIcon();
	    
		client.get(iconUrl, new BinaryHttpResponseHandler(allowedTypes) {
	        @Override
	        public void onSuccess(byte[] fileData) {
	            Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
	            MyApp.savePhotoToSDCard(tempIconPath, tempIconName, bitmap);
	            
	    		Message message = new Message();
				message.what = 4;
				handler.sendMessage(message);
	        }
	        
	        @Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseData, Throwable error) {
				super.onFailure(statusCode, headers, responseData, error);
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
	    });
	    
	}
	
	/**
	 * Sends the saved avatar as a multipart "file" field, alongside the standard post parameters
	 * built from an empty map.
	 */
	public void uploadIcon() {
		String apiUrl = getResources().getString(R.string.api_url)+ getResources().getString(R.string.api_function_user_update_icon);
	    HashMap<String,String> myHashMap = new HashMap<String,String>();
	    RequestParams para = myApp.getPostPara(myHashMap);
	    File myFile = new File(tempIconPath+"/"+tempIconName);
	    try {
			// If the file is missing, the exception is only printed and the request still goes out
			// without the file.
			para.put("file", myFile);
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		}	
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(apiUrl, para, new AsyncHttpResponseHandler(){
	    			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A failed upload still sends code 5, so the sign-in completes and the activity
				// returns RESULT_OK with the old icon.
				super.onFailure(statusCode, headers, responseBody, error);
				
				Message message = new Message();
				message.what = 5;
				handler.sendMessage(message);
			}

			@Override
			public void onSuccess(String Json) {
				pd.hide();
				try{				
					JSONObject dataJson = new JSONObject(Json).getJSONObject("data");	
					// A returned icon URL replaces the stored one and is saved. A missing or null
					// icon sends code 1, which leaves the activity open with a retry toast.
					if(!dataJson.isNull("icon")){
						String icon = dataJson.getString("icon");
			    		myApp.setUserIcon(icon);
			    		myApp.saveUserSettingToPhone();
			    		
						Message message = new Message();
						message.what = 5;
						handler.sendMessage(message);
			    	}
			    	else{
			    		Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
			    	}
					
				}catch(JSONException e){
					
					// A response that cannot be parsed also finishes the sign-in, like a failed
					// upload.
					Message message = new Message();
					message.what = 5;
					handler.sendMessage(message);
				}
			}
					
	    });
    }
}
