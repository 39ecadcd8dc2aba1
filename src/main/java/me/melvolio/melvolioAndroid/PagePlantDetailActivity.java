/*
 * Shows one plant's encyclopedia page. It loads the plant from the local database by id and draws
 * its text, cover, gallery and care icons. It then asks the server for the likers and for a
 * fresher copy of the plant with ad and like status, saving that copy and redrawing when the
 * database reports an update. The bottom bar offers back, like, buy and share, and the like state
 * in ifILike decides which like button shows and what the next tap sends. Users can also post
 * extra text or a picked JPEG, and network callbacks report back through a Handler where code 98
 * opens a dialog and 99 a toast.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qzone.QZone;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.DB.Plant;
import me.melvolio.melvolioAndroid.imageView.ImagePagerActivity;
import me.melvolio.melvolioAndroid.module.MyOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlantDetailActivity extends Activity implements ImageLoadingListener{
	
	/**
	 * Ten liker slots in the layout; showWhoLikeBlock fills them in order, so at most ten likers
	 * are drawn whatever the server returns.
	 */
	private static int[] whoLikeIconId = {R.id.plantDetailWhoLike1,R.id.plantDetailWhoLike2,R.id.plantDetailWhoLike3,R.id.plantDetailWhoLike4,R.id.plantDetailWhoLike5,R.id.plantDetailWhoLike6,R.id.plantDetailWhoLike7,R.id.plantDetailWhoLike8,R.id.plantDetailWhoLike9,R.id.plantDetailWhoLike10};
	
	private MyApp myApp;
	
	/**
	 * Set once an ad container is filled; displayInPageAd checks for non-null so a second ad is
	 * not placed.
	 */
	private LinearLayout adLayout;
	
	private Context context;
	
	private Handler handler;
	
	/**
	 * The plant currently displayed; displayPlantInf replaces it, and the liker request, server
	 * refresh and share text read its id and names.
	 */
	private Plant plant;
	
	/**
	 * Taken from the saved state or the launching intent, defaulting to 0; the like, upload and
	 * share calls use this id rather than plant.id.
	 */
	private int plantId;
	
	private String familyGenusInfo;
	
	private Button wikiAddInfoBtn;
	
	private Button wikiAddImgBtn;
	
	private Button wkikCorrectBtn;
	
	private View addInfoBlock;
	
	private Button addInfoCancelBtn;
	
	private Button addInfoSendBtn;
	
	private EditText addInfoText;
	
	/**
	 * Whether the current user likes this plant; filled from the server's i_like, flipped by
	 * likePlant after the server confirms, and read by setBottomBtnStyle and both like buttons.
	 */
	private boolean ifILike = false;
	
	/**
	 * Becomes true once the cover bitmap has been written to
	 * wikiShareImageSavePath/wikiShareImageSaveName; share attaches that file only when this is
	 * true.
	 */
	public boolean wikiShareImageSaved = false;
	
	public String wikiShareImageSavePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	public String wikiShareImageSaveName = "tempToShareImage.jpg";
	
	/**
	 * Filled by getProductIntro and read by showProduct, which draws at most the first three
	 * entries.
	 */
	private ArrayList<Product> products = new ArrayList<Product>();  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_plant_detail);
		
		myApp=(MyApp)this.getApplication();
		this.context=this;
		
		// On recreation the saved id wins over the intent, so the same plant is reloaded; a
		// missing intent extra gives 0.
		if (savedInstanceState != null) {
			plantId = savedInstanceState.getInt("plantId");
		}else{
			plantId = getIntent().getIntExtra("plantId", 0);
		}
		
		/*
		 * init the process dialog.
		 */
		this.pd = new ProgressDialog(this);
		this.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back presses and outside taps can't dismiss the dialog; only the request callbacks hide
		// it.
		this.pd.setCancelable(false);
		this.pd.setCanceledOnTouchOutside(false);
		this.pd.setMessage("发送中");
		
		// Code 98 shows msg.obj in a dialog with centred text, 99 as a short toast, and any other
		// code is ignored; both read msg.obj, so senders must set it.
		this.handler=new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
	            switch(msg.what){
		            case 98:
		            	AlertDialog.Builder popupBuilder = new AlertDialog.Builder(context);
		            	TextView myMsg = new TextView(context);
		            	myMsg.setText(msg.obj.toString());
		            	myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		            	popupBuilder.setView(myMsg);
		            	popupBuilder.show();
		            break;
	            	case 99:
	            		Toast.makeText(PagePlantDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
	            	break;
	            }
			}
		};
		
        // Only a plant with a nonzero id is drawn and refreshed from the server; otherwise the
        // page keeps its layout defaults.
        plant = myApp.mgr.queryPlantByPlantId(this.plantId);
        if(plant.id!=0){
            this.displayPlantInf(plant);
            this.getWhoLikeInfo();
            this.getPlantInfoFromServer();
        }
        // The bottom bar is styled and wired even when no plant was found; the buy button then
        // carries that plant as its tag.
        this.setBottomBtnStyle();
        this.setBottomBtnFunction();
        
        wikiAddInfoBtn = (Button)findViewById(R.id.wikiaddinfo);
        wikiAddInfoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// GONE, as set by doneAddInfo, also counts as not visible here, so the next tap
				// shows the block again.
				addInfoBlock.setVisibility(addInfoBlock.getVisibility()==View.VISIBLE?View.INVISIBLE:View.VISIBLE);
				if(addInfoBlock.getVisibility()==View.VISIBLE){
					addInfoText.setFocusable(true);
					addInfoText.requestFocus();
				}
			}
		});
        
        wikiAddImgBtn = (Button)findViewById(R.id.wikiaddimg);
        wikiAddImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doOpenGallery();
			}
		});
        
        wkikCorrectBtn = (Button)findViewById(R.id.wikicorrect);
        addInfoBlock = findViewById(R.id.addInfoBlock);
        addInfoCancelBtn = (Button)addInfoBlock.findViewById(R.id.wikiactioncancelInfo);
        addInfoSendBtn = (Button)addInfoBlock.findViewById(R.id.wikiactionsendinfo);
        
        addInfoText = (EditText)addInfoBlock.findViewById(R.id.wikiactiontextfield);
        
        // Hidden but still taking its space until the add-info button is tapped.
        addInfoBlock.setVisibility(View.INVISIBLE);
        
        addInfoCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				addInfoBlock.setVisibility(View.INVISIBLE);
			}
		});
        
        addInfoSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				sendAddInfo();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps plantId across recreation so onCreate can reload the same plant.
		outState.putInt("plantId", plantId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lifecycle calls the JPush SDK expects in onResume and onPause.
		JPushInterface.onResume(this);
	};
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	};
	
	/**
	 * Runs after a successful text or image post; GONE lets the block fold away and the emptied
	 * field starts fresh next time.
	 */
	protected void doneAddInfo(){
		addInfoText.setText("");
		addInfoBlock.setVisibility(View.GONE);
	}
	
	
	public void sendAddInfo(){
		// Whitespace-only input counts as empty and only produces a toast; no request is sent.
		String contentString = addInfoText.getText().toString().trim();
		if(contentString.equals("")){
			Message message = new Message();
            message.what=99;
            message.obj="请输入内容";
            handler.sendMessage(message);
		}else{
			pd.show();
			String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_wiki_add_more_info);
			HashMap<String,String> myHashMap = new HashMap<String,String>();
			myHashMap.put("itemId", this.plantId+"");
			myHashMap.put("itemIntro", contentString);
			RequestParams para = myApp.getPostPara(myHashMap);
			AsyncHttpClient client = new AsyncHttpClient(); 
			// Five minutes, given in milliseconds.
			client.setTimeout(300000);
			client.post(apiUrl, para, new AsyncHttpResponseHandler(){
				@Override
				public void onFinish() {
					// onFinish hides the dialog whatever the outcome, so onFailure hiding it as
					// well does not matter.
					super.onFinish();
					pd.hide();
				}
				
				@Override
				public void onFailure(Throwable arg0, String arg1) {
					pd.hide();
					Message message = new Message();
		            message.what=99;
		            message.obj="出错了，请稍后重试";
		            handler.sendMessage(message);
				}
				
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject jsonData = new JSONObject(response);
						JSONObject msgData = jsonData.getJSONObject("data");
						if(!msgData.isNull("status")){
							if(msgData.getString("status").equals("done")){
								Message message = new Message();
					            message.what=99;
					            message.obj="添加成功";
					            handler.sendMessage(message);
					            doneAddInfo();
							}else{
								Message message = new Message();
					            message.what=99;
					            message.obj="出错了，请稍后重试";
					            if(!msgData.isNull("error")){
					            	message.obj=msgData.getString("error");
					            }
					            handler.sendMessage(message);
							}
						}
					} catch (JSONException e) {
						Message message = new Message();
			            message.what=99;
			            message.obj="出错了，请稍后重试";
			            handler.sendMessage(message);
					}
				}
			});
		}
	}
	
	/**
	 * display in page ad.
	 */
	public void displayInPageAd(JSONObject inPageAdInfo)throws JSONException{
		// adLayout is assigned only when ifShowAd is positive, so a response with ads off leaves
		// it null and a later response may still place an ad. A missing key throws JSONException
		// to the caller.
		if(adLayout==null){
			boolean ifShowAd = inPageAdInfo.getInt("ifShowAd")>0?true:false;
			String adType = inPageAdInfo.getString("adType");
			if(ifShowAd){
				
				
				adLayout = (LinearLayout)findViewById(R.id.GoogleAdContaner);
				
				// An adType other than google, baidu or home leaves the container empty, yet
				// adLayout stays set so no later ad is placed.
				if(adType.equals("google")){
					String googleAdId = inPageAdInfo.getString("googleAdId_android");
					MyApp.setGoogleAdBanner((Activity)context, adLayout, googleAdId);
				}else if(adType.equals("baidu")){
					String baidAdAppSID = inPageAdInfo.getString("baiduAdID_android_APPSID");
					String baidAdAppSEC = inPageAdInfo.getString("baiduAdID_android_SEC");
					MyApp.setBaiduAdBanner((Activity)context, adLayout, baidAdAppSID, baidAdAppSEC);
				}else if(adType.equals("home")){
					JSONObject homeAdInfo = inPageAdInfo.getJSONObject("homeAdInfo");
					MyApp.setHomeAdBanner(context, myApp, adLayout, homeAdInfo);
				}
			}
		}
	}
	
	
	
	public void displayPlantInf(Plant plant){
		ImageView Cover = (ImageView)findViewById(R.id.plantDetailCover);
		// The cover is the only image loaded with this activity as listener, so onLoadingComplete
		// receives just the cover bitmap.
		String coverUrl = myApp.fetchCoverUrlFromWikiPlantData(plant);
		ImageLoader imageLoader = myApp.getImageLoader();
		imageLoader.displayImage(coverUrl, Cover, myApp.getOptions(), (PagePlantDetailActivity)this.context);
		
		// Makes the title block as tall as the screen minus 49 dp, e.g. a 1920 px screen with
		// getPxFromDp(49) giving 147 yields 1773 px.
		int titleContanerHeight = myApp.getScreenHeight()-(myApp.getPxFromDp(49));
		View titleContaner = findViewById(R.id.plantdetailTitleContaner);
		ViewGroup.LayoutParams	titleContanerParams = titleContaner.getLayoutParams();  
		titleContanerParams.height = titleContanerHeight;  
		titleContaner.setLayoutParams(titleContanerParams);
		
		TextView name_cn = (TextView)titleContaner.findViewById(R.id.plantDetailNameText);
		name_cn.setText(plant.name_cn);
		
		familyGenusInfo = myApp.fetchFamilyAndGenusInfo(plant.genus_id);
		
		TextView familyGenus = (TextView)findViewById(R.id.plantDetailKeshuTextView);
		familyGenus.setText(familyGenusInfo);
		
		
		TextView nameLatin = (TextView)findViewById(R.id.plantDetailLadingTextView);
		// Latin name, other names and origin each show with a Chinese label when non-empty and are
		// removed from layout when empty; an empty description leaves the text view as it was.
		// Each of these fields must be non-null or equals throws.
		if(!plant.name_en.equals("")){
			nameLatin.setText("拉丁名："+plant.name_en);
			nameLatin.setVisibility(View.VISIBLE);
		}else{
			nameLatin.setVisibility(View.GONE);
		}
		
		TextView otherNames = (TextView)findViewById(R.id.plantDetailBiechengTextView);
		if(!plant.other_names.equals("")){
			otherNames.setText("别名："+plant.other_names);
			otherNames.setVisibility(View.VISIBLE);
		}else{
			otherNames.setVisibility(View.GONE);
		}
		
		TextView home = (TextView)findViewById(R.id.plantDetailYuanchanTextView);
		if(!plant.home.equals("")){
			home.setText("原产地："+plant.home);
			home.setVisibility(View.VISIBLE);
		}else{
			home.setVisibility(View.GONE);
		}
		
		TextView info = (TextView)findViewById(R.id.plantDetailInfoTextView);
		if(!plant.description.equals("")){
			info.setText(plant.description);
		}
		
		// Each gallery entry maps "real" and "icon" to string arrays whose element 0 is a path
		// appended to the OSS base URL; the full-size URLs collected here are what the image pager
		// pages through.
		ArrayList<Object> gallery = myApp.fetchGalleryInfFromWikiPlantData(plant);
		String[] galleryUrlArr = new String[gallery.size()];
		for(int i=0;i<gallery.size();i++){
		    @SuppressWarnings("unchecked")
			HashMap<String,String[]> thisImageInfo = (HashMap<String, String[]>) gallery.get(i);
			String[] realInfo = thisImageInfo.get("real");
			galleryUrlArr[i] = getResources().getString(R.string.oss_image_base_url)+"/"+realInfo[0];
		}
		
		// Five square icons per row across the screen width less 40 dp: 1080 px wide with 120 px
		// for 40 dp gives (1080 - 120) / 5 = 192 px. Rows round up, so 7 images give ceil(1.4) = 2
		// rows.
		int galleryIconSize = (myApp.getScreenWidth() - myApp.getPxFromDp(40))/5;
		int galleryRowCount = (int) Math.ceil(gallery.size()/5.0f);
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		
		
		View galleryContaner = findViewById(R.id.wikiGallery);
		((ViewGroup) galleryContaner).removeAllViews();
		for(int i=0;i<galleryRowCount;i++){
			View galleryRowView = inflater.inflate(R.layout.view_model_wiki_plant_detail_image_block_row, null);
			for(int j=0;j<5;j++){
				// Flat index into the gallery; row 1, column 2 is 1*5+2 = 7.
				int galleryIndex = i*5+j;
				View imageBlock;
				switch (j) {
				case 0:
					imageBlock = galleryRowView.findViewById(R.id.wikiDetailGalleryIconBlock1);
					break;
				case 1:
					imageBlock = galleryRowView.findViewById(R.id.wikiDetailGalleryIconBlock2);
					break;
				case 2:
					imageBlock = galleryRowView.findViewById(R.id.wikiDetailGalleryIconBlock3);
					break;
				case 3:
					imageBlock = galleryRowView.findViewById(R.id.wikiDetailGalleryIconBlock4);
					break;
				case 4:
					imageBlock = galleryRowView.findViewById(R.id.wikiDetailGalleryIconBlock5);
					break;
				// j only runs 0 to 4, so this branch just keeps imageBlock definitely assigned
				// under Java's rules.
				default:
					imageBlock = new View(this.context);
					break;
				}
				ViewGroup.LayoutParams	galleryIconParams = imageBlock.getLayoutParams();  
				galleryIconParams.height = galleryIconSize;  
				galleryIconParams.width = galleryIconSize;  
				imageBlock.setLayoutParams(galleryIconParams);
				
				if(galleryIndex < gallery.size()){
					@SuppressWarnings("unchecked")
					HashMap<String,String[]> thisImageInfo = (HashMap<String, String[]>) gallery.get(galleryIndex);
					String[] iconInfo = thisImageInfo.get("icon");
					ImageView icon = (ImageView)imageBlock.findViewById(R.id.plantDetailGalleryImageIcon);
					imageLoader.displayImage(getResources().getString(R.string.oss_image_base_url)+"/"+iconInfo[0], icon, myApp.getOptions());
					// The tag carries the index so the click can open the pager at the tapped
					// picture; the icon in row 1, column 1 opens position 6.
					icon.setTag(galleryIndex);
					icon.setOnClickListener(new OnClickListener(){
                       @Override
					   public void onClick(View thisView){
                            Intent intent = new Intent(PagePlantDetailActivity.this, ImagePagerActivity.class);
                            intent.putExtra("gallery", galleryUrlArr);
                            intent.putExtra("position", Integer.parseInt(thisView.getTag().toString()));
                            startActivity(intent);
                       }
					});
				}else{
					// INVISIBLE keeps the empty slot's width, so the filled icons in the last row
					// stay in their columns.
					imageBlock.setVisibility(View.INVISIBLE);
				}
			}
			((ViewGroup) galleryContaner).addView(galleryRowView, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// water, sun and feed are drawn from the plant shown now; a redraw starts from unlit icons
		this.plant = plant;
		for(int id : new int[]{R.id.water1,R.id.water2,R.id.water3,R.id.water4,R.id.water5}) ((ImageView)findViewById(id)).setImageResource(R.drawable.small_icon_water_no);
		for(int id : new int[]{R.id.sun1,R.id.sun2,R.id.sun3,R.id.sun4,R.id.sun5}) ((ImageView)findViewById(id)).setImageResource(R.drawable.small_icon_sun_no);
		// Each level point lights one more icon: water 3 lights water1 to water3 and leaves water4
		// and water5 unlit; values above 5 light all five, 0 or below none. Sun follows the same
		// rule.
		if(this.plant.water >= 1){
			ImageView water1 = (ImageView)findViewById(R.id.water1);
			water1.setImageResource(R.drawable.small_icon_water_yes);
		}
		if(this.plant.water >= 2){
			ImageView water1 = (ImageView)findViewById(R.id.water2);
			water1.setImageResource(R.drawable.small_icon_water_yes);
		}
		if(this.plant.water >= 3){
			ImageView water1 = (ImageView)findViewById(R.id.water3);
			water1.setImageResource(R.drawable.small_icon_water_yes);
		}
		if(this.plant.water >= 4){
			ImageView water1 = (ImageView)findViewById(R.id.water4);
			water1.setImageResource(R.drawable.small_icon_water_yes);
		}
		if(this.plant.water >= 5){
			ImageView water1 = (ImageView)findViewById(R.id.water5);
			water1.setImageResource(R.drawable.small_icon_water_yes);
		}
		if(this.plant.sun >= 1){
			ImageView sun1 = (ImageView)findViewById(R.id.sun1);
			sun1.setImageResource(R.drawable.small_icon_sun_yes);
		}
		if(this.plant.sun >= 2){
			ImageView sun1 = (ImageView)findViewById(R.id.sun2);
			sun1.setImageResource(R.drawable.small_icon_sun_yes);
		}
		if(this.plant.sun >= 3){
			ImageView sun1 = (ImageView)findViewById(R.id.sun3);
			sun1.setImageResource(R.drawable.small_icon_sun_yes);
		}
		if(this.plant.sun >= 4){
			ImageView sun1 = (ImageView)findViewById(R.id.sun4);
			sun1.setImageResource(R.drawable.small_icon_sun_yes);
		}
		if(this.plant.sun >= 5){
			ImageView sun1 = (ImageView)findViewById(R.id.sun5);
			sun1.setImageResource(R.drawable.small_icon_sun_yes);
		}
		// An empty feed text leaves the view's previous content; the field must be non-null.
		if(!this.plant.feed.equals("")){
			TextView feedInfo = (TextView)findViewById(R.id.plantDetailFeedInfo);
			feedInfo.setText(this.plant.feed);
		}
	}
	
	
	
	
	
	public void getWhoLikeInfo(){
		// Posts likeID = plant.id and, on success, reads data.like_count and data.who_like; any
		// parse error is swallowed and the block stays unchanged.
		String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_like_info_of_id);
		HashMap<String,String> myHashMap = new HashMap<String,String>();
		myHashMap.put("likeID", this.plant.id+"");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient(); 
		client.post(apiUrl, para, new AsyncHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish(); 
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonData = new JSONObject(response);
					JSONObject msgData = jsonData.getJSONObject("data");
					int likeCount = msgData.getInt("like_count");
					JSONArray whosJson = msgData.getJSONArray("who_like");
					showWhoLikeBlock(likeCount,whosJson);
				} catch (JSONException e) {
				}
			}
		});
	}
	

	public void showWhoLikeBlock(int likeCount,JSONArray whos){
		TextView likeTitle = (TextView)findViewById(R.id.plantDetailWhoLikeTitle);
		// e.g. 12 likes show "12人收藏"; 0 or less shows the no-likes text.
		likeTitle.setText(likeCount>0?(likeCount+"人收藏"):"还没有人收藏");
		// An empty liker list leaves all ten slots as the layout defines them; otherwise slots
		// past the list are hidden, e.g. 3 likers show slots 1 to 3 and hide 4 to 10.
		if(whos.length()>0){
			for(int i=0;i<whoLikeIconId.length;i++){
				View icon = findViewById(whoLikeIconId[i]);
				if(whos.length()>i){
					try {
						JSONObject who = (JSONObject)whos.get(i);
						
						
						HashMap<String,String> usermap=new HashMap<String,String>(); 
				        usermap.put("todo", "goToUser"); 
				        usermap.put("userID", who.getString("id")); 
				        MyOnClickListener listener=new MyOnClickListener(usermap,myApp, this.context); 
				        ImageView imageView = (ImageView)icon.findViewById(R.id.headIconImageView);
				        ImageLoader imageLoader = myApp.getImageLoader();
				        imageLoader.displayImage(who.getString("icon"), imageView, myApp.getOptions());
				        
				        ImageView levelView = (ImageView)icon.findViewById(R.id.levelIconImageView);
				        
				        // A positive level picks its badge through MyApp.getUserLevelID; level 0
				        // or below hides the badge.
				        if(who.getInt("level")>0){
				        	levelView.setImageResource(MyApp.getUserLevelID(who.getInt("level")));
						}else{
							levelView.setVisibility(View.GONE);
						}
				        imageView.setOnClickListener(listener);        
				        
						icon.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					icon.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void getPlantInfoFromServer(){
		// Posts plantId and reads data.inPageAdInfo, data.i_like and data.plant in that order, so
		// a missing key stops every later step and the empty catch leaves the page as it was.
		String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_wiki_visit_plant);
		HashMap<String,String> myHashMap = new HashMap<String,String>();
		myHashMap.put("plantId", this.plant.id+"");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient(); 
		client.post(apiUrl, para, new AsyncHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish(); 
			}
			
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					JSONObject dataJson = jObject.getJSONObject("data");
					
					JSONObject inPageAdInfo = dataJson.getJSONObject("inPageAdInfo");
					displayInPageAd(inPageAdInfo);
					
					// Restyles the bottom bar right away so the like button matches the server's
					// state.
					ifILike = dataJson.getInt("i_like")>0?true:false;
					setBottomBtnStyle();
					JSONObject thePlant = dataJson.getJSONObject("plant");
					// Screens under 900 px wide take the small image variants, wider ones the
					// large; the pinyin of the Chinese name is computed here for the stored plant.
					float screenWidth = myApp.getScreenWidth();
					Plant plant = new Plant(
							thePlant.getInt("id"),
							thePlant.getInt("genus_id"),
							MyApp.getPinYin(thePlant.getString("name_cn")),
							thePlant.getString("name_cn"),
							thePlant.getString("name_en"),
							thePlant.getString("other_names"),
							thePlant.getString("home"),
							thePlant.getString("description"),
							thePlant.getString("feed"),
							thePlant.getInt("sun"),
							thePlant.getInt("water"),
							thePlant.getInt("grow_season"),
							thePlant.getInt("grow_difficulty"),
							thePlant.getInt("price"),
							(screenWidth<900?thePlant.getString("icon_small"):thePlant.getString("cover_large")),
							(screenWidth<900?thePlant.getString("gallery_small"):thePlant.getString("gallery_large")),
							(screenWidth<900?thePlant.getString("cover_small"):thePlant.getString("cover_large"))
							);
					// Only a reported update redraws, and displayPlantInf then replaces this.plant
					// with the server copy.
					boolean updated = myApp.mgr.updatePlant(thePlant.getInt("id"),plant);
					if(updated){
						displayPlantInf(plant);
					}
				} catch (JSONException e) {
				}
			}
		});
	}
	
	/*
	 * set bottom button style and function 
	 */
	public void setBottomBtnStyle(){
	    // Each call shows the like button matching the current ifILike, hides the other, and
	    // queues a one-shot pre-draw pass that positions the shown one with buy and share.
	    final Button backButton = (Button)findViewById(R.id.buttonBack);
	    final Button buttonLike;
	    if(this.ifILike){
	    	buttonLike = (Button)findViewById(R.id.buttonLike_yes);
	    	buttonLike.setVisibility(View.VISIBLE);
	    	Button buttonLike_no = (Button)findViewById(R.id.buttonLike);
	    	buttonLike_no.setVisibility(View.INVISIBLE);
	    }else{
	    	buttonLike = (Button)findViewById(R.id.buttonLike);
	    	buttonLike.setVisibility(View.VISIBLE);
	    	Button buttonLike_yes = (Button)findViewById(R.id.buttonLike_yes);
	    	buttonLike_yes.setVisibility(View.INVISIBLE);
	    }
	    final Button buttonBuy = (Button)findViewById(R.id.buttonBuy);
	    final Button buttonShare = (Button)findViewById(R.id.buttonShare);
	    ViewTreeObserver vto = backButton.getViewTreeObserver(); 
        vto.addOnPreDrawListener(new OnPreDrawListener() { 
  
            @Override 
            public boolean onPreDraw() { 
            	backButton.getViewTreeObserver().removeOnPreDrawListener(this);//只设一次，设置LayoutParams会引起重新布局
            	// Measured sizes exist only after layout has run, which is why positions are
            	// computed in the pre-draw pass and not directly.
            	int height = backButton.getMeasuredHeight(); 
            	int width = backButton.getMeasuredWidth();
            	float margin;
        		float screenWidth = myApp.getScreenWidth();
        		boolean ifWandoujia = "baidu".toLowerCase().indexOf("wandoujia") >=0 ? true : false;
        		if(ifWandoujia){
        			margin = (screenWidth - (width*3))/2;
        			LayoutParams likeParams = new LayoutParams(width,height);
        			likeParams.setMargins((int)(width+margin), 0, 0, 0);
        			buttonLike.setLayoutParams(likeParams);

        			buttonBuy.setVisibility(View.GONE);

        			LayoutParams shareParams = new LayoutParams(width,height);
        			shareParams.setMargins((int)(width+margin)*2, 0, 0, 0);
        			buttonShare.setLayoutParams(shareParams);
        		}else{
        			// Four equal buttons with three equal gaps: a 1080 px screen with 200 px
        			// buttons gives margin (1080 - 800) / 3 ≈ 93.3, and the cast truncates 293.3
        			// to 293 before multiplying, so like, buy and share start at 293, 586 and 879
        			// px.
        			margin = (screenWidth - (width*4))/3;

        			LayoutParams likeParams = new LayoutParams(width,height);
        			likeParams.setMargins((int)(width+margin), 0, 0, 0);
        			buttonLike.setLayoutParams(likeParams);

        			LayoutParams buyParams = new LayoutParams(width,height);
        			buyParams.setMargins((int)(width+margin)*2, 0, 0, 0);
        			buttonBuy.setLayoutParams(buyParams);

        			LayoutParams shareParams = new LayoutParams(width,height);
        			shareParams.setMargins((int)(width+margin)*3, 0, 0, 0);
        			buttonShare.setLayoutParams(shareParams);
        		}

                // Returning true lets this frame draw; the new params take effect on the following
                // layout pass.
                return true; 
            } 
        }); 
	}
	
	public void setBottomBtnFunction(){
		
		//back button
		Button backButton = (Button)findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View arg0) {
              finish();
          }
        });
		
		//buy this plant button
		Button buttonBuy = (Button)findViewById(R.id.buttonBuy);
		// The tag is the plant held when the buttons are wired in onCreate; the buy page is opened
		// with its Chinese name and other names as the extra value.
		buttonBuy.setTag(this.plant);
		buttonBuy.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v) {
          	Plant tempPlant = (Plant)v.getTag();
          	String url = getResources().getString(R.string.shop_url)+getResources().getString(R.string.shop_page_item_by_key);
          	goToWeb(url,"导购",tempPlant.name_cn+" "+tempPlant.other_names);
          }
        });
		
		//like this plant button
		Button buttonLike1 = (Button)findViewById(R.id.buttonLike);
		buttonLike1.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View arg0) {
        	  // Only a true result from the login check sends the like; the LOGIN code ties any
        	  // login screen to onActivityResult, which then asks the user to repeat the action.
        	  boolean login = myApp.checkLoginIfNotGotoLogin((PagePlantDetailActivity)context, myApp, "","登陆后就可以收藏啦", LOGIN);
        	  if(login){
        		  // Both like buttons send the opposite of the current state, so one tap likes and
        		  // the next unlikes.
        		  likePlant(!((PagePlantDetailActivity)context).ifILike);
        	  }
          }
        });
		Button buttonLike2 = (Button)findViewById(R.id.buttonLike_yes);
		buttonLike2.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View arg0) {
        	  boolean login = myApp.checkLoginIfNotGotoLogin((PagePlantDetailActivity)context, myApp, "","登陆后就可以收藏啦", LOGIN);
        	  if(login){
        		  likePlant(!((PagePlantDetailActivity)context).ifILike);
        	  }
          }
        });
		
		//share this plant button
		Button buttonShare = (Button)findViewById(R.id.buttonShare);
		buttonShare.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View arg0) {
              share(false);
          }
        });
	}
	
	/*
	 * like btn
	 */
	public void likePlant(final boolean ifLike){
		// Sends likeType "1" to like and "0" to unlike, with likeCategory "10" and plantId as
		// likeID.
		String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_like);
		HashMap<String,String> myHashMap = new HashMap<String,String>();
		myHashMap.put("likeID", this.plantId+"");
		myHashMap.put("likeType", ifLike?"1":"0");
		myHashMap.put("likeCategory", "10");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient(); 
		client.post(apiUrl, para, new AsyncHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish(); 
			}

			@Override
			public void onSuccess(String response) {
				try {
					Log.d("melvolio", response);
					JSONObject jsonData = new JSONObject(response);
					JSONObject msgData = jsonData.getJSONObject("data");
					// On "done" the new state is stored and the bar restyled, and a new like is
					// also shared silently when the user's auto-sync setting is positive; other
					// statuses show the server's error in a dialog.
					if(msgData.getString("status").equals("done")){
						Message message = new Message();
			            message.what=99;
			            message.obj=ifLike?"收藏成功":"收藏已取消";
			            handler.sendMessage(message);
			            ((PagePlantDetailActivity)context).ifILike = ifLike;
			            setBottomBtnStyle();
			            if(ifLike){
			            	if(myApp.getUserAutoSyncToSocial()>0){
			            		share(true);
			            	}
			            }
					}else{
						Message message = new Message();
			            message.what=98;
			            message.obj=msgData.getString("error");
			            handler.sendMessage(message);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
		            message.what=99;
		            message.obj="出错了，请重试";
		            handler.sendMessage(message);
				}
			}
		});
	}
	
	
	/**
	 * show product.
	 */
	public void showProduct(View productView){
		int[] listId = {R.id.product1,R.id.product2,R.id.product3};
		if(this.products.size()>0){
			// Three tiles across the screen less 60 dp and 40 dp: 1080 px with 180 px and 120 px
			// gives (1080 - 180 - 120) / 3 = 260 px square icons.
			int productContentSize = (myApp.getScreenWidth() - myApp.getPxFromDp(60) - myApp.getPxFromDp(40))/3;
			ImageLoader imageLoader = myApp.getImageLoader();
			for(int i=0; i<3; i++){
				// Slots beyond the product count are left as the layout has them.
				if(products.size()>i){
					View theProduct = productView.findViewById(listId[i]);
					Product productData = this.products.get(i);
					
					ImageView icon = (ImageView)theProduct.findViewById(R.id.icon);
					imageLoader.displayImage(productData.icon, icon, myApp.getOptions());
					ViewGroup.LayoutParams	iconParams = icon.getLayoutParams();  
					iconParams.height = productContentSize;  
					iconParams.width = productContentSize;  
					icon.setLayoutParams(iconParams);
					
					((TextView)theProduct.findViewById(R.id.title)).setText(productData.name);
					((TextView)theProduct.findViewById(R.id.price)).setText("￥"+productData.price);
					theProduct.setVisibility(View.VISIBLE);
					
					theProduct.setTag(productData);
					theProduct.setOnClickListener(new OnClickListener(){
                           @Override
    					   public void onClick(View v){
                                Product tempData = (Product)v.getTag();
                            	// The shop page URL ends with "/" and the product id.
                            	String url = getResources().getString(R.string.shop_url)+getResources().getString(R.string.shop_page_item_by_id) + "/" + tempData.id;
                            	goToWeb(url,"导购","");
                           }
					});
					
				}
				
			}
		}
	}
	
	/*
	 * get the detail product intro.
	 */
	public void getProductIntro(String keywords){
		// Posts the keywords and appends each product in data.product to products without clearing
		// it first; nothing is redrawn, so showProduct must be called afterwards to display them.
		String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_product_intro_by_keywords);
		HashMap<String,String> myHashMap = new HashMap<String,String>();
		myHashMap.put("productKeywords", keywords);
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient(); 
		client.post(apiUrl, para, new AsyncHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish(); 
			}

			@Override
			public void onSuccess(String response) {
				try {
					Log.d("melvolio", response);
					JSONObject jsonData = new JSONObject(response);
					JSONObject msgData = jsonData.getJSONObject("data");
					JSONArray productList = msgData.getJSONArray("product");
					if(productList.length()>0){
						for(int i=0;i<productList.length();i++){
							Product product = new Product();
							JSONObject theProduct = productList.getJSONObject(i);
							product.id = theProduct.getInt("id");
							product.name = theProduct.getString("title");
							// The long from the server is widened into the float price field.
							product.price = theProduct.getLong("price");
							product.icon = theProduct.getString("icon");
							products.add(product);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	ProgressDialog pd;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	static final int PHOTO_WITH_CAMERA = 1;// camera
	static final int CHOOSE_PICTURE = 2;
	static final int CHOOSE_PICTURE_44 = 3;
	static final int LOGIN = 4; 
	
	private void doOpenGallery(){
		// API 19 and below use ACTION_GET_CONTENT; newer ones use the document picker, whose URI
		// onActivityResult makes persistable. Both limit the choice to JPEG.
		if (Build.VERSION.SDK_INT <= 19) {
			Intent intent = new Intent();
		    intent.setType("image/jpeg");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    startActivityForResult(intent, CHOOSE_PICTURE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            startActivityForResult(intent, CHOOSE_PICTURE_44);
        }
	}
	
	/**
	 * Uploads the file at imgUrl as multipart field "img" with the plant id; a missing file is
	 * only logged and the request still goes out without it. Responses are handled as in
	 * sendAddInfo, and success also clears and folds the text block.
	 */
	public void sendWikiImg(int wikiId, String imgUrl){
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_wiki_add_more_img);
		HashMap<String,String> myHashMap = new HashMap<String,String>();
		myHashMap.put("itemId", wikiId+"");
		
		RequestParams para = myApp.getPostPara(myHashMap);
		File myFile = new File(imgUrl);
		try {
			para.put("img", myFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient(); 
		client.setTimeout(300000);
		client.post(apiUrl, para, new AsyncHttpResponseHandler(){
			@Override
			public void onFinish() {
				super.onFinish();
				pd.hide();
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
			pd.hide();
			Message message = new Message();
			message.what=99;
			message.obj="出错了，请稍后重试";
			handler.sendMessage(message);
			}
			
			@Override
			public void onSuccess(String response) {
				pd.hide();
				try {
					JSONObject jsonData = new JSONObject(response);
					JSONObject msgData = jsonData.getJSONObject("data");
					if(!msgData.isNull("status")){
						if(msgData.getString("status").equals("done")){
							Message message = new Message();
							message.what=99;
							message.obj="图片添加成功";
							handler.sendMessage(message);
							doneAddInfo();
						}else{
							Message message = new Message();
							message.what=99;
							message.obj="出错了，请稍后重试";
							if(!msgData.isNull("error")){
								message.obj=msgData.getString("error");
							}
							handler.sendMessage(message);
						}
					}
				} catch (JSONException e) {
				Message message = new Message();
				message.what=99;
				message.obj="出错了，请稍后重试";
				handler.sendMessage(message);
				}
			}
		});
	}
	

	/**
	 * 分享功能
	 */
	public void share(boolean ifShareDirectly) {
		OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, context.getResources().getString(R.string.app_name));
		// title标题
		String tileInfo = "多肉植物百科："+plant.name_cn+"("+plant.name_en+"),"+(plant.other_names.equals("")?"":("别名："+plant.other_names));
		oks.setTitle(tileInfo);
		// titleUrl是标题的网络链接
		String titleUrl = context.getResources().getString(R.string.web_melvolio_enter_url)+"/"+"wiki/"+plantId;
		oks.setTitleUrl(titleUrl);
		
		// text是分享文本
		String shareTextContent = tileInfo+" 原文： "+titleUrl+" (分享自手机应用《多肉植物》app 免费下载： "+context.getResources().getString(R.string.app_download_url);
		oks.setText(shareTextContent);
		// imagePath是本地的图片路径
		if(wikiShareImageSaved){
			oks.setImagePath(wikiShareImageSavePath+"/"+wikiShareImageSaveName);
		}
		
		oks.setUrl(titleUrl);
		// site是分享此内容的网站名称
		oks.setSite(context.getResources().getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(context.getResources().getString(R.string.web_home_url));

		// 启动分享GUI
		if(ifShareDirectly){
			oks.setSilent(true);
			String platform = myApp.switchLoginPlatformFromIDToName(myApp.getUserSocialType());
			if(platform == null || platform == QZone.NAME){
				return;
			}
			oks.setPlatform(platform);
		}else{
			oks.setSilent(false);
		}
		
		oks.show(this);
	}
	
	/*
	 * go to the webview
	 */
	public void goToWeb(String url, String title, String extra){
		// Passes url, title and extraValue as extras to PageWebViewActivity.
		Intent intent = new Intent(this.context, PageWebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("extraValue", extra);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) { 
			Uri originalUri = null;
			switch (requestCode) {
			case LOGIN:
				if(data!=null){
	            	Bundle extras = data.getExtras();
	            	if(extras.containsKey("backFromLogin")){
	            		Message message = new Message();
		                message.what=99;
		                message.obj="登陆成功，请继续之前的操作";
		                handler.sendMessage(message);
	            	}
	            }
			break;
			case CHOOSE_PICTURE:
				// The picked content URI is turned into a file path by MyApp.getPath before
				// upload.
				originalUri = data.getData();
				sendWikiImg(plantId, MyApp.getPath(this.context, originalUri));
			break;
			case CHOOSE_PICTURE_44:
				originalUri = data.getData();
				// Keeps only the read and write grant bits the picker returned, the only bits
				// takePersistableUriPermission takes.
				final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(originalUri,takeFlags);//读写权限
                sendWikiImg(plantId, MyApp.getPath(this.context, originalUri));
			break;
			}
		}
	}
	
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Only the cover load reports here; the first completed load is written to external
		// storage and the flag stops later ones, such as the redraw after the server refresh, from
		// writing again. A failed save leaves the flag false so the next cover load retries.
		if(!((PagePlantDetailActivity) this.context).wikiShareImageSaved){
			((PagePlantDetailActivity) this.context).wikiShareImageSaved = MyApp.savePhotoToSDCard(
					((PagePlantDetailActivity) this.context).wikiShareImageSavePath, 
					((PagePlantDetailActivity) this.context).wikiShareImageSaveName, 
					loadedImage);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		
	}

	/**
	 * Shop item drawn by showProduct: id for the shop link, name, price and icon URL.
	 */
	public class Product{
		public int id;
		public String name;
		public float price;
		public String icon;
	}

}
