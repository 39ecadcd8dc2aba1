/*
 * Shows a single picture post: the post id comes from saved state or the launching intent, and a
 * positive id triggers one POST request to the API. The reply fills the title text and asks the
 * app's image loader to draw the picture into bigImage, with this activity as the loading
 * listener. When loading completes, the listener callback keeps the bitmap and sets
 * imageDownloaded. The id is the only value written to saved state, so a rotation refetches the
 * post.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PageOnePicEachDayActivity extends Activity implements ImageLoadingListener {
    MyApp myApp;
    /**
     * Post id sent as postID; it stays 0 when the intent carries no "id" extra, and then no
     * request is made.
     */
    int id;
    String title;
    /**
     * Set to true only by onLoadingComplete, after loadedImage has been stored.
     */
    boolean imageDownloaded = false;
    Bitmap loadedImage;
    View infoView;
    ImageView bigImage;
    /**
     * Kept so the HTTP callback can pass this activity to the image loader as its
     * ImageLoadingListener.
     */
    Context me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_pic_each_day);
        myApp = (MyApp) getApplication();
        me = this;

        // 如果之前进行过屏幕旋转操作
        // 则取出 onSavaInstanceState 来保存的对象
        if(savedInstanceState != null){
            this.id = savedInstanceState.getInt("id");
        }else{
            // Defaults to 0, which the id > 0 check below treats as nothing to load.
            this.id = getIntent().getIntExtra("id",0);
        }

        infoView = findViewById(R.id.infoBlock);
        // The info block starts hidden and only togglerInfo changes its visibility.
        infoView.setVisibility(View.GONE);

        bigImage = (ImageView)findViewById(R.id.bigImage);

        bigImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            }
        });

        View downLoad = findViewById(R.id.down);
        downLoad.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
            }
        });

        View share = findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {}
        });

        // Ids of 0 or below leave the screen without a title or image.
        if(id > 0){
            getData();
        }
    }

    /**
     * 旋转过程中保存用于恢复的对象
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or a recreated activity falls back to
        // the intent id.
        outState.putInt("id", this.id);
    }

    /**
     * The endpoint is the concatenation of two string resources, and the id is sent as decimal
     * text through the app's getPostPara. The callback fills the title and starts the image load.
     */
    public void getData(){
        String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_one_pic_each_day);
        HashMap<String,String> myHashMap = new HashMap<String,String>();
        myHashMap.put("postID", this.id + "");
        RequestParams para = myApp.getPostPara(myHashMap);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject mainjson = new JSONObject(response);
                    JSONObject dataJson = mainjson.getJSONObject("data");
                    // A missing or null thePic leaves both the title and the image untouched.
                    if(!dataJson.isNull("thePic")){
                        JSONObject picJson = dataJson.getJSONObject("thePic");
                        title = picJson.getString("title");
                        ((TextView) infoView.findViewById(R.id.title)).setText(title);
                        JSONObject theImageInfo = picJson.getJSONObject("image");
                        int w = theImageInfo.getInt("width");
                        int h = theImageInfo.getInt("height");
                        // A landscape image, for example 800 by 600, is turned -90 degrees about
                        // the centre of the drawable the view holds at this point. A square or
                        // portrait image keeps the view's default scale type.
                        if(w > h){
                            Matrix matrix = new Matrix();
                            bigImage.setScaleType(ImageView.ScaleType.MATRIX);
                            matrix.postRotate((float)-90.0, bigImage.getDrawable().getBounds().width()/2, bigImage.getDrawable().getBounds().height()/2);
                            bigImage.setImageMatrix(matrix);
                        }
                        ImageLoader imageLoader = myApp.getImageLoader();
                        // Passing the activity as the listener routes the finished bitmap to
                        // onLoadingComplete below.
                        imageLoader.displayImage(theImageInfo.getString("url"), bigImage, myApp.getOptions(), (ImageLoadingListener) me);
                    }
                } catch (JSONException e){
                }
            }
        });
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, switches the block to VISIBLE, and
     * VISIBLE switches it to GONE.
     */
    public void togglerInfo(){
        if(infoView.getVisibility() == View.VISIBLE){
            infoView.setVisibility(View.GONE);
        }else{
            infoView.setVisibility(View.VISIBLE);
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
        // The bitmap is stored before the flag is raised, so code that sees imageDownloaded true
        // also finds loadedImage set.
        this.loadedImage = loadedImage; 
        imageDownloaded = true;
    }
    
    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
