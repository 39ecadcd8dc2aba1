/*
 * Shows a full-screen ad image whose URL, type and target value arrive as intent extras, or from
 * saved state after recreation. Tapping the image opens the target that matches the ad type and
 * then closes this screen. The exit button only closes it. onSaveInstanceState writes the same
 * three keys that onCreate reads.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PageOpenAdActivity extends Activity {
    MyApp myApp;
    Context me;
    String imgUrl;
    String adType;
    String adValue;

    ImageView bgImage;
    Button exitBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_ad);
        myApp = (MyApp) getApplication();
        me = this;
        // 如果之前进行过屏幕旋转操作
        // 则取出 onSavaInstanceState 来保存的对象
        if(savedInstanceState != null){
            imgUrl = savedInstanceState.getString("imgUrl");
            adType = savedInstanceState.getString("adType");
            adValue = savedInstanceState.getString("adValue");
        }else{
            Intent intent = getIntent();
            imgUrl = intent.getStringExtra("imgUrl");
            adType = intent.getStringExtra("adType");
            adValue = intent.getStringExtra("adValue");
        }

        bgImage = (ImageView) findViewById(R.id.imageViewOpenAd);
        ImageLoader imageLoader = myApp.getImageLoader();
        // The image loads asynchronously with the app's shared display options.
        imageLoader.displayImage(imgUrl, bgImage, myApp.getOptions());

        bgImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // The fields are read at tap time, so values restored after a rotation are the
                // ones used.
                adClickedWithAdType(adType, adValue);
            }
        });

        exitBtn = (Button)findViewById(R.id.buttonOpenAdExit);
        exitBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * 旋转过程中保存用于恢复的对象
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imgUrl", imgUrl);
        outState.putString("adType", adType);
        outState.putString("adValue", adValue);
    }

    /**
     * The type selects the target. "article" parses the value as an integer id, so "42" opens
     * article 42 with 0 as the second argument. "web" opens the value as a URL with an empty
     * title, and "map" starts the shop map screen. Any other type only closes the ad. For
     * "article", the value must be decimal digits, or parseInt throws before finish is reached.
     */
    private void adClickedWithAdType(String theAdType, String theAdValue) {
        if(theAdType.equals("article")){
            int articleId = Integer.parseInt(theAdValue);
            myApp.goToArticlePage(articleId, 0);
        }
        else if(theAdType.equals("web")){
            myApp.goToWeb(theAdValue, "");
        }
        else if(theAdType.equals("map")){
            Intent intent = new Intent(me, PageShopMapActivity.class);
            startActivity(intent);
        }
        // Runs after every branch, so the ad screen is closed once the target has been launched.
        finish();
    }
}
