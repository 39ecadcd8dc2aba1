/*
 * Lists the plants the current user has liked. startSwitch shows a blocking spinner and runs
 * fetchWikiData on a new thread. That thread posts the account id to the API and waits until the
 * reply is handled, while generateUserLikeWiki rebuilds the plants field by looking up each
 * returned id in the local plant database. The thread then messages the handler, which hides the
 * spinner and either binds the list to the grid or shows a retry toast. The plants field is the
 * state shared between the HTTP callback and the handler.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.DB.Plant;
import me.melvolio.melvolioAndroid.module.WikiILikeIconGridAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlantILikeActivity extends Activity {
    private GridView plantGridView;
    private WikiILikeIconGridAdapter iconAdapter;

    private ProgressDialog pbSwitch;
    private Handler handler;

    private Context context;
    private MyApp myApp;

    public MyApp.WikiListItem selectedMenuItem;
    private ArrayList<Plant> plants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wiki_i_like);
        myApp = (MyApp) getApplication();
        context = this;

        selectedMenuItem = new MyApp.WikiListItem();
        selectedMenuItem.type = "like";

        pbSwitch = new ProgressDialog(this);
        pbSwitch.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Clearing the dim flag keeps the grid behind the spinner at full brightness.
        pbSwitch.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        pbSwitch.setCancelable(false);
        pbSwitch.setCanceledOnTouchOutside(false);
        pbSwitch.setMessage("加载中");

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Code 1 means a plant list was read and code 2 means none was; both first hide
                // the spinner.
                switch(msg.what){
                    case 1:
                        pbSwitch.hide();
                        bindSwitchData();
                        break;
                    case 2:
                        pbSwitch.hide();
                        Toast.makeText(PagePlantILikeActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        plantGridView = (GridView) findViewById(R.id.wikiShowGridView);
        // Loads once at creation; onResume does not refetch.
        startSwitch();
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
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        pbSwitch.dismiss();
        super.onDestroy();
    }

    public void startSwitch(){
        pbSwitch.show();
        // Scrolls the grid back to the first cell before the new data arrives.
        plantGridView.setSelection(0);

        fetchWikiData runFetch = new fetchWikiData();
        new Thread(runFetch).start();
    }

    /**
     * The adapter is built and attached on the first call only; later calls replace its items and
     * notify the grid.
     */
    public void bindSwitchData(){
        boolean needSetAdapter = false;
        if(iconAdapter == null){
            needSetAdapter = true;
            iconAdapter = new WikiILikeIconGridAdapter(context, myApp);
        }
        iconAdapter.setItems(plants);
        if(needSetAdapter){
            plantGridView.setAdapter(iconAdapter);
        }
        iconAdapter.notifyDataSetChanged();
    }

    public class fetchWikiData implements Runnable{
        /**
         * The flag is volatile because onFinish clears it on the HTTP callback's thread while run
         * polls it on the worker thread.
         */
        volatile boolean fetchingFromServer = false;

        @Override
        public void run() {
            // The flag is raised before the request is sent, so the wait loop below cannot exit
            // before the request finishes.
            fetchingFromServer = true;

            String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_wiki_user_like);
            HashMap<String,String> myHashMap = new HashMap<String,String>();
            // The user id is sent as decimal text.
            myHashMap.put("accountID", myApp.getUserID() + "");
            RequestParams para = myApp.getPostPara(myHashMap);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(apiUrl, para, new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {
                    super.onFinish();
                    fetchingFromServer = false;
                }
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject mainjson = new JSONObject(response);
                        JSONObject dataJson = mainjson.getJSONObject("data");
                        // Without a likeWiki array, plants keeps its previous value, which is null
                        // on the first load and leads to code 2.
                        if(!dataJson.isNull("likeWiki")){
                            JSONArray likeJson = dataJson.getJSONArray("likeWiki");
                            generateUserLikeWiki(likeJson);
                        }
                    } catch (JSONException e){}
                }
            });

            // Checks every 500 ms until onFinish clears the flag; the handler message is not sent
            // before then.
            while(fetchingFromServer){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
            }
            // Sent after every finished request, so the spinner always closes; with no list read
            // (a failed request or a malformed reply) the retry toast is shown instead.
            Message message = new Message();
            message.what = plants == null ? 2 : 1;
            handler.sendMessage(message);
        }
    }

    /**
     * The method replaces plants with a new list. Each server entry is looked up by id in the
     * local database, then its id and Chinese name are overwritten from the reply. Entries whose
     * local icon is null are dropped: if the server returns ids 3 and 7 and plant 7 has no icon,
     * only plant 3 is listed. A JSON error partway through leaves a non-null partial list, which
     * the worker then reports as code 1.
     */
    public void generateUserLikeWiki(JSONArray likeJson) throws JSONException {
        plants = new ArrayList<Plant>();
        for(int i=0; i<likeJson.length(); i++){
            JSONObject itemJson = likeJson.getJSONObject(i);
            Plant thePlant = myApp.mgr.queryPlantByPlantId(itemJson.getInt("id"));
            thePlant.id = itemJson.getInt("id");
            thePlant.name_cn = itemJson.getString("name");
            if(thePlant.icon != null){
                plants.add(thePlant);
            }
        }
    }

    /**
     * The detail screen reads the plant id from the "plantId" extra.
     */
    public void gotoPlantPage(int id){
        Intent intent = new Intent(this, PagePlantDetailActivity.class);
        intent.putExtra("plantId", id);
        startActivity(intent);
    }
}
