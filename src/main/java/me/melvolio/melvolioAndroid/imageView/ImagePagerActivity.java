/*
 * Shows a swipeable gallery of image URLs passed in the starting Intent, opening at a given index
 * and keeping that index when the activity is recreated. Each page loads its image through the
 * application's shared ImageLoader, with this activity as the load listener, so finished bitmaps
 * are cached per URL. A page's download and share buttons load the image again, write it to
 * external storage and register it with the media scanner. The results go back through a Handler,
 * which shows a toast or opens the OnekeyShare dialog on the saved file. Tapping an image closes
 * the activity.
 */
package me.melvolio.melvolioAndroid.imageView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qzone.QZone;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

/**
 * 显示大图，可浏览
 * 
 */
public class ImagePagerActivity extends Activity implements ImageLoadingListener,PlatformActionListener{

	/**
	 * Key under which onSaveInstanceState stores the current page and onCreate reads it back.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";

	ViewPager pager;
	private String[] imageUrls;
	private Context activityContext;
	private Handler handler;
	private MyApp myApp;
	/**
	 * One slot per URL, at the same index as imageUrls; onLoadingComplete fills a slot the first
	 * time its URL finishes.
	 */
	private Bitmap[] imageData;
	/**
	 * MSG_SHOW_MSG carries toast text in obj; MSG_SHARE carries the saved image's local path in
	 * obj.
	 */
	private static final int MSG_SHOW_MSG = 0, MSG_SHARE = 1;

	/**
	 * Default share title, replaced when the Intent carries a "title" extra.
	 */
	private String shareTilte = "多肉美图";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);

		this.myApp = (MyApp)getApplication();
		activityContext = this;
		// The Handler is created in onCreate, so it runs on the main thread, and loader callbacks
		// post toasts and share requests through it.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case MSG_SHOW_MSG:
					Toast.makeText(ImagePagerActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case MSG_SHARE:
					// Opens the share dialog with the platform picker, because ifShareDirectly is
					// false.
					share(msg.obj.toString(),false);
				default:
					break;
				}
			}
			
		};
		
		// The Intent must carry a "gallery" string array; "position" defaults to 0 and "title" is
		// optional.
		Bundle bundle = getIntent().getExtras();
		imageUrls = bundle.getStringArray("gallery");
		int pagerPosition = bundle.getInt("position", 0);
		if(bundle.containsKey("title"))
			shareTilte = bundle.getString("title");
		imageData = new Bitmap[imageUrls.length];
		// When the activity is recreated, the saved page index overrides the "position" extra.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(imageUrls,activityContext,this.myApp));
		pager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
	}

	/*
	 * 将图片保存进入sd卡
	 */
	public String saveImgToDisk(Bitmap loadedImage) {

		String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/melvolio/";
		// The file name is the current millisecond count, for example 1234567890123.jpeg, so two
		// saves rarely share a name.
		String localImageSavePath = myApp.imageSavePath;
		String localImageSaveName = System.currentTimeMillis() + ".jpeg";
		MyApp.savePhotoToSDCard(localImageSavePath, localImageSaveName, loadedImage);
				
		 // 其次把文件插入到系统图库  
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
        // The full path is imageSavePath joined directly to the file name, with no separator added
        // here.
        Uri uri = Uri.fromFile(new File(localImageSavePath+localImageSaveName));  
        intent.setData(uri);  
        // Asks the media scanner to index the new file, so it shows up in the system gallery.
        activityContext.sendBroadcast(intent);  
        
		// Returns the same path that the share flow passes to OnekeyShare as the image path.
		return localImageSavePath+localImageSaveName;
	}

	/**
	 * Builds a share with the title, text plus the app download link, the local image file and the
	 * site info. A direct share goes silently to the platform of the user's social login;
	 * otherwise the picker is shown.
	 */
	public void share(String imageUrl, boolean ifShareDirectly)
	{
		OnekeyShare oks = new OnekeyShare();
        oks.setNotification(R.drawable.ic_launcher, activityContext.getResources().getString(R.string.app_name));
		oks.setTitle(shareTilte);
		String appDownloadUrl = activityContext.getResources().getString(R.string.app_download_url);
		oks.setTitleUrl(appDownloadUrl);
		oks.setText(shareTilte + " 分享自手机应用《多肉植物》app 免费下载： "
					+ activityContext.getResources().getString(R.string.app_download_url));
		   
		oks.setImagePath(imageUrl);
		oks.setUrl(appDownloadUrl);
		oks.setSite(activityContext.getResources().getString(R.string.app_name));
		oks.setSiteUrl(activityContext.getResources().getString(R.string.web_home_url));
		
		if(ifShareDirectly)
		{
			oks.setSilent(true);
			String platformName = myApp.switchLoginPlatformFromIDToName(myApp.getUserSocialType());
			
			// A direct share stops here, showing nothing, when the login type maps to no platform
			// name or to QZone.NAME.
			if(platformName == null || platformName == QZone.NAME) return;			
			oks.setPlatform(platformName);
		}
		else oks.setSilent(false);

		//add callback for share action
		oks.setCallback((ImagePagerActivity)activityContext);
		oks.show(this);
	}	
	
	
	/**
	 * Builds one page per URL, each holding the image view with its download, share and
	 * close-on-tap handlers.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;
		private Context context;
		private MyApp myApp;

		ImagePagerAdapter(String[] images, Context context, MyApp myApp) {
			this.images = images;
			inflater = getLayoutInflater();
			this.context = context;
			this.myApp = myApp;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view returned by instantiateItem is also its key object, so removing it
			// drops the page.
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Inflated without attaching, so that it can be added at index 0 below.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

			ImageLoader imageLoader = myApp.getImageLoader();
			
			// Passing the activity as listener lets onLoadingComplete cache the bitmap for this
			// URL.
			imageLoader.displayImage(images[position], imageView, myApp.getOptions(),(ImagePagerActivity) context);

			view.addView(imageLayout, 0);
			
			//按钮监听
			Button download = (Button)view.findViewById(R.id.download);
			// A final copy, so that the anonymous listeners below can use the loader.
			final ImageLoader imageLoader2 = imageLoader;
			download.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Loads the full bitmap for this page's URL separately from the view that is
					// shown, then saves it to disk.
					imageLoader2.loadImage(images[position],new ImageLoadingListener(){

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							Message msg = new Message();
							msg.what = MSG_SHOW_MSG;
							msg.obj = "保存失败，请稍后重试";
							handler.sendMessage(msg);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {
							((ImagePagerActivity) context).saveImgToDisk(bitmap);
							// The "saved" toast is sent only after saveImgToDisk has returned.
							Message msg = new Message();
							msg.what = MSG_SHOW_MSG;
							msg.obj = "已保存";
							handler.sendMessage(msg);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
						
					});
				}});
			
			Button share = (Button)view.findViewById(R.id.share);
			share.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					imageLoader2.loadImage(images[position],new ImageLoadingListener(){

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							Message msg = new Message();
							msg.what = MSG_SHOW_MSG;
							msg.obj = "分享失败，请稍后重试";
							handler.sendMessage(msg);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {
							// The image is saved first, so that share gets a local file path
							// rather than a URL.
							String localImagePath = ((ImagePagerActivity) context).saveImgToDisk(bitmap);
							Message msg = new Message();
							msg.what = MSG_SHARE;
							msg.obj = localImagePath;
							handler.sendMessage(msg);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
						
					});
				}});

			// A tap anywhere on the page closes the gallery.
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImagePagerActivity.this.finish();
				}
			});
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches because each page view is its own key object.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	//保存 图像的实现接口
	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
		// Only the first matching URL gets the bitmap, and an existing one is kept. With URLs [a,
		// b, a], loading a fills imageData[0] only.
		for(int i=0; i<imageUrls.length; i++)
		{
			if(imageUri.equals(imageUrls[i]))
			{
				if(imageData[i] == null)
				{
					this.imageData[i] = loadedImage;
				}
				break;
			}
		}
		
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	/**
	 * The share callbacks are empty, so the user sees no result message after a share.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
	}

	@Override
	public void onError(Platform platform, int action, Throwable error) {
	}

}
