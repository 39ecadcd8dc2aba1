/*
 * Shows a Baidu map of nearby shops fetched from a server, plus the user's own position. onCreate
 * builds the map, marker overlay and message handler, then startLocation asks for a single
 * location fix. MyLocationListener passes that fix to the handler, which centres the map and loads
 * shops. Each later map move starts a delayed shopFetchThread, and the shared counter loadIndex
 * makes only the latest move fetch. Fetched shops are kept in myShopHashMap by wk_id and drawn as
 * OverlayTest markers, and tapping a marker looks the shop up there to build a popup.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.MyOnClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PageShopMapActivity extends Activity {
	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there even when the location
	 * callback sends from elsewhere.
	 */
	private Handler handler;
	public MyApp myApp;
	public LocationClient mLocationClient = null;
	public PageShopMapActivity me;
	public BDLocationListener myListener = new MyLocationListener();
	BMapManager mBMapMan = null;
	MapView mMapView = null; 
	MapController mMapController = null;
	/**
	 * The single overlay that holds every shop marker; its item order must match its own snippet
	 * list for taps to resolve.
	 */
	OverlayTest itemOverlay = null; 
	/**
	 * The popup currently open, kept so a tap on empty map can hide it.
	 */
	PopupOverlay popNow=null;
	/**
	 * Keyed by wk_id with the shop's JSONObject as value; it prevents duplicate markers and is
	 * where popups read their data.
	 */
	HashMap<String, Object> myShopHashMap=new HashMap<String, Object>();
	/**
	 * Bumped on every map move and set to -1 in onDestroy; a delayed fetch runs only if its own
	 * index still equals this value.
	 */
	volatile int loadIndex=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (MyApp) this.getApplication();
		me=this;
		
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		
		 // The manager is initialised before setContentView inflates the MapView, and is also
		 // passed to regMapViewListener below.
		 mBMapMan=new BMapManager(getApplication());
	     mBMapMan.init(null);
	        
		setContentView(R.layout.activity_page_shop_map);
		mMapView=(MapView)findViewById(R.id.bmapsView);
        mMapView.setBuiltInZoomControls(true);
        
        mMapController=mMapView.getController();
        // Degrees are scaled to integer micro-degrees, e.g. 39.915 * 1E6 = 39915000.
        GeoPoint point =new GeoPoint((int)(39.915 * 1E6), (int)(116.404 * 1E6));
		mMapController.setCenter(point);
		mMapController.setZoom(11);
		
		
		// Both move-end and animation-end events start a fetch, so panning, zooming and animateTo
		// all reload shops for the new view.
		MKMapViewListener mapViewListener = new MKMapViewListener(){

			@Override
			public void onMapMoveFinish(){
				loadIndex++;
				shopFetchThread fetchRun=new shopFetchThread();
				fetchRun.fetchIndex=loadIndex;
				new Thread(fetchRun).start();
			}
			@Override
			public void onClickMapPoi(MapPoi arg0) {
				
			}
			@Override
			public void onGetCurrentMap(Bitmap b) {
				
			}
			@Override
			public void onMapAnimationFinish() {
				loadIndex++;
				shopFetchThread fetchRun=new shopFetchThread();
				fetchRun.fetchIndex=loadIndex;
				new Thread(fetchRun).start();
			}
			@Override
			public void onMapLoadFinish() {
				
			}
		};
		mMapView.regMapViewListener(mBMapMan, mapViewListener);
		

		 Drawable mark= getResources().getDrawable(R.drawable.android);
		 itemOverlay = new OverlayTest(mark,mMapView);
		 // Clearing first leaves the shop overlay as the only overlay at start; showMyLocation
		 // adds its own overlay later.
		 mMapView.getOverlays().clear();
		 mMapView.getOverlays().add(itemOverlay);
		 
		 
		 Button btnBack = (Button) findViewById(R.id.btnBack);
		 btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		 TextView pageTitle = (TextView) findViewById(R.id.pageTitle);
		 pageTitle.setText("我附近的店铺／大棚");
		 
		 
		 findViewById(R.id.mapBottomShopRequest).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The extras configure PageAddSomething to send a message prefilled with a
					// template asking for the shop's details.
					Intent intent=new Intent(me, PageAddSomething.class);
					intent.putExtra("userId", "21");
					intent.putExtra("type", "sendMsg");
					intent.putExtra("title", "添加店铺申请");
					intent.putExtra("defaultContent", "请发送以下内容：\n店铺／大棚全名：\n详细地址：\n简单介绍（30字以内）：\n网店地址（如果有）：\n联系电话：\n如果有商店图标请上传一张，并上传一张所在位置的地图截图，方便我们更精确定位");
					
					startActivityForResult(intent, 1);
				}
			});
		 
		 // Message codes: 99 only shows a toast; 1 (no fix) shows a toast and centres on the
		 // default point; 2 (fix stored in myApp) centres on it and marks it.
		 handler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) { 
					case 99:
						Toast.makeText(PageShopMapActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(PageShopMapActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						showMap(39.915,116.404);
						break;
					case 2:
						showMap(myApp.getLatitude(),myApp.getLontitude());
						showMyLocation(myApp.getLatitude(),myApp.getLontitude());
						break;
					}
				}
			};
		// Called after the handler is assigned, so location callbacks always find a non-null
		// handler.
		startLocation();
	}
	public void startLocation(){
		LocationClientOption option = new LocationClientOption();
		// Requests high-accuracy mode with bd09ll coordinates, the same degrees the map's
		// GeoPoints are scaled from.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
        mLocationClient.start();
        
        locationFetchThread fetchRun=new locationFetchThread();
        new Thread(fetchRun).start();
	}
	/**
	 * Polls every 3 seconds until the client reports it has started, then requests one location
	 * and stops the client, so only a single fix is sought.
	 */
	public class locationFetchThread implements Runnable{
		public boolean isLive=true;
		public int delayTime=3000;
		@Override
		public void run() {
			while(isLive){
				try{
					Thread.sleep(delayTime);
					if(mLocationClient!=null&&mLocationClient.isStarted()){
						mLocationClient.requestLocation();
						mLocationClient.stop();
						isLive=false;
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		
	}
	// Fetches shops once after the delay, only if no newer map move happened meanwhile
	public class shopFetchThread implements Runnable{
		public boolean isLive=true;
		public int delayTime=2000;
		public int fetchIndex=0;
		@Override
		public void run() {
			while(isLive){
				try{
					Thread.sleep(delayTime);
					if(fetchIndex==loadIndex){
						// The map is read and its markers drawn on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getShopNearby();
							}
						});
					}
					// Set whether or not a fetch happened, so the loop body runs once unless sleep
					// is interrupted.
					isLive=false;
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Centres the map and fetches shops at once, without waiting for the move-end debounce.
	 */
	public void showMap(double latitude,double longitude){
		GeoPoint point =new GeoPoint((int)(latitude*1e6),(int)(longitude*1e6));
		mMapController.setCenter(point);
		getShopNearby();
	}
	public void getShopNearby(){
		// Stops fetching after onDestroy has set loadIndex to -1.
		if(loadIndex>=0){
			float divide=1e6f;
			GeoPoint point=mMapView.getMapCenter();
			float latitude=(float) point.getLatitudeE6()/divide;
			float longitude=(float) point.getLongitudeE6()/divide;
			// Spans come back in micro-degrees; dividing gives degrees, e.g. 120000 becomes 0.12,
			// sent with the centre so the server can bound the visible area.
			float LatSpan=(float)mMapView.getLatitudeSpan()/divide;
			float LngSpan=(float)mMapView.getLongitudeSpan()/divide;
			
			String apiUrl=getResources().getString(R.string.api_url)+getResources().getString(R.string.api_function_get_shop_nearby);
			
			HashMap<String, String> myHashMap=new HashMap<String, String>();
			myHashMap.put("latitude", new StringBuilder().append(latitude).toString());
			myHashMap.put("longitude", new StringBuilder().append(longitude).toString());
			myHashMap.put("spanLatitude", new StringBuilder().append(LatSpan).toString());
			myHashMap.put("spanLongitude", new StringBuilder().append(LngSpan).toString());
			
			RequestParams para = myApp.getPostPara(myHashMap);
			 
			 AsyncHttpClient client=new AsyncHttpClient();
			 client.post(apiUrl, para, new AsyncHttpResponseHandler(){
				 @Override
				 public void onFinish() {
					super.onFinish();
				}
				 
				 
				@Override
				 public void onSuccess(String response) {
					try {
						JSONObject jsonObject=new JSONObject(response);
						JSONObject dataJson=jsonObject.getJSONObject("data");
						if(!dataJson.isNull("shop")){
							JSONArray shops=dataJson.getJSONArray("shop");
							addShop(shops);
						}
					} catch (JSONException e) {
						
					}
					
				}
			});
		}
	}
	/**
	 * Only shops whose wk_id is not yet stored are drawn, so overlapping fetches from nearby views
	 * add no duplicate markers.
	 */
	public void addShop(JSONArray shops) throws JSONException{
		if(shops.length()>0){
			for(int i = 0; i < shops.length(); i++) {
				JSONObject theShop = shops.getJSONObject(i);
				if(!myShopHashMap.containsKey(theShop.getString("wk_id"))){
					myShopHashMap.put(theShop.getString("wk_id"), theShop);
					showShopPoint(theShop);
				}
			}
		}
	}
	/**
	 * Adds a new location overlay each time, then animates to the point; the animation end also
	 * triggers a shop fetch through the map listener.
	 */
	public void showMyLocation(double latitude,double longitude){
		
		MyLocationOverlay myLocationOverlay = new MyLocationOverlay(mMapView);
		LocationData locData = new LocationData();
		
		locData.latitude=latitude;
		locData.longitude=longitude;
		locData.direction = 2.0f;
		myLocationOverlay.setData(locData);
		
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();
		mMapView.getController().animateTo(new GeoPoint((int)(locData.latitude*1e6),(int)(locData.longitude*1e6)));
	}
	/**
	 * Keeps each item's snippet (the shop's wk_id) in insertion order, so the index passed to
	 * onTap maps back to a shop in myShopHashMap.
	 */
	class OverlayTest extends ItemizedOverlay<OverlayItem>{
		private ArrayList<String> overlayItemList = new ArrayList<String>();
		
		public OverlayTest(Drawable mark,MapView mapView){
			super(mark,mapView);
		}
		protected boolean onTap(int index){
			try {
				showPopup(overlayItemList.get(index));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		/**
		 * A tap elsewhere on the map hides any open popup; returning false leaves the tap
		 * unhandled for other listeners.
		 */
		public boolean onTap(GeoPoint pt,MapView mapView){
			super.onTap(pt, mapView);
			if(popNow!=null){
				popNow.hidePop();
			}
			return false;
		}
		/**
		 * Both lists grow together here; adding items by any other path would shift the
		 * index-to-id mapping.
		 */
		@Override
		public void addItem(OverlayItem item) {
			super.addItem(item);
			overlayItemList.add(item.getSnippet());
		}
	}
	public void showShopPoint(JSONObject theShop) throws JSONException{
		double mLat1 = theShop.getDouble("wk_latitude") ;
		double mLon1 = theShop.getDouble("wk_longitude") ;
		Drawable mark;
		// Shops whose type is exactly 店铺 get one marker image, and every other type gets the
		// second.
		if(theShop.getString("wk_shop_type").equals("店铺")){
			mark= getResources().getDrawable(R.drawable.mapsigndian);
		}else{
			mark= getResources().getDrawable(R.drawable.mapsignpeng);
		}
		
	 	GeoPoint shopP=new GeoPoint((int)(mLat1*1e6),(int)(mLon1*1e6));
		// The title is the shop name and the snippet is wk_id, which OverlayTest records to find
		// the shop again on tap.
		OverlayItem shopItem = new OverlayItem(shopP,theShop.getString("wk_shop_name"),theShop.getString("wk_id"));
		
		shopItem.setMarker(mark);
		
		itemOverlay.addItem(shopItem);
		
		mMapView.refresh();
	}
	@SuppressLint("NewApi")
	public void showPopup(String mapKey) throws JSONException{
		
		
		PopupOverlay pop = new PopupOverlay(mMapView,new PopupClickListener(){
			@Override
			public void onClickedPopup(int index) {
			}
		});
		// The key always comes from a drawn marker, and addShop stores a shop before drawing it,
		// so the lookup finds an entry.
		JSONObject theShop=(JSONObject) myShopHashMap.get(mapKey);
		double mLat1 = theShop.getDouble("wk_latitude") ;
		double mLon1 = theShop.getDouble("wk_longitude") ;
		GeoPoint shopPoint =new GeoPoint((int)(1e6*mLat1), (int)(1e6*mLon1));
        
		
		
		
		LayoutInflater inflater=LayoutInflater.from(me);
		View popView = inflater.inflate(R.layout.activity_page_shop_map_popup, null);
		
		String imgUrl=theShop.getString("wk_shop_icon");
		ImageView ImageView=(ImageView)popView.findViewById(R.id.shopImg);
		// An empty icon URL hides the image view; otherwise the app's shared image loader loads it
		// asynchronously.
		if(imgUrl.equals("")){
			ImageView.setVisibility(View.GONE);
		}else{
			ImageLoader imageLoader=myApp.getImageLoader();
			imageLoader.displayImage(imgUrl,ImageView,myApp.getOptions());
		}
		
		
		
		TextView shopName=(TextView)popView.findViewById(R.id.shopName);
		shopName.setText(theShop.getString("wk_shop_name"));
		// setTextIsSelectable exists only from API 11, hence the version checks around each text
		// field.
		if (android.os.Build.VERSION.SDK_INT >= 11){   
			shopName.setTextIsSelectable(true);
		}
		
		TextView shopIntro=(TextView)popView.findViewById(R.id.shopIntro);
		shopIntro.setText(theShop.getString("wk_shop_intro"));
		if (android.os.Build.VERSION.SDK_INT >= 11){   
			shopIntro.setTextIsSelectable(true);
		}
		
		TextView shopContact=(TextView)popView.findViewById(R.id.shopContact);
		shopContact.setText(theShop.getString("wk_address"));
		if (android.os.Build.VERSION.SDK_INT >= 11){   
			shopContact.setTextIsSelectable(true);
		}

		Button shopSeller=(Button)popView.findViewById(R.id.shopSellerBtn);
		
		// The seller button hands MyOnClickListener a goToUser action with the shop owner's id.
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("todo", "goToUser");
		map.put("userID", theShop.getString("wk_shop_owner_id"));
		MyOnClickListener listener=new MyOnClickListener(map, myApp, me);
		shopSeller.setOnClickListener(listener);
		
    	pop.showPopup(popView, shopPoint, 64);
    	// Remembered so the next tap on bare map can hide this popup.
    	popNow=pop;
	}
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location becomes message 1, which falls back to the default centre; otherwise
			// the coordinates are stored in myApp before message 2 reads them back.
			if (location == null){
				Message message = new Message();
				message.what = 1;
				message.obj = "无法获得当前位置";
				handler.sendMessage(message);
			}else{
				myApp.setLatitude(location.getLatitude());
				myApp.setLontitude(location.getLongitude());
				Message message = new Message();
				message.what = 2;
				message.obj = "定位成功";
				handler.sendMessage(message);
			}
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	}
	
	@Override
	protected void onDestroy(){
		// Makes any pending delayed fetch fail its index check and blocks getShopNearby before the
		// map view is destroyed.
		loadIndex=-1;
		mMapView.destroy();
	     // Nulling the manager lets onPause and onResume skip it afterwards.
	     if(mBMapMan!=null){
	         mBMapMan.destroy();
	         mBMapMan=null;
	     }
	     super.onDestroy();
	}
	@Override
	protected void onPause(){
	     // Pausing and resuming forward to both the map view and the manager, so map work stops
	     // while the activity is hidden.
	     mMapView.onPause();
	     if(mBMapMan!=null){
	         mBMapMan.stop();
	     }
	     super.onPause();
	}
	@Override
	protected void onResume(){
	     mMapView.onResume();
	     if(mBMapMan!=null){
	         mBMapMan.start();
	     }
	     super.onResume();
	}
}
