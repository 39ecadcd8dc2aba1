/*
 * Runs the screen for writing a new post or editing an existing one as a list of title, text,
 * image and link blocks held by a FullPostPageAdapter. On start it asks the server whether posting
 * or editing is allowed. It may then show a notice or agreement dialog before it loads the
 * editable content and enables the send button. Blocks are changed through an action menu, a
 * separate part editor activity, the gallery or the camera, and those results come back through
 * onActivityResult. Sending uploads pending local images one at a time, then posts the title and
 * content. Network callbacks report back by posting numbered messages to one Handler, which starts
 * the next step.
 */
package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.module.FullPostPageAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are per-screen state shared by the network callbacks, the handler and the editing
 * methods. The adapter stays null until the content load succeeds.
 */
public class PageAddFullPostContentActivity extends Activity {

    private Context context;
    private MyApp myApp;
    private ListView listView;
    private FullPostPageAdapter adapter;
    /**
     * Next id handed out to newly inserted blocks by getNewDataIdentify. It is restored from saved
     * state or the intent, so numbering continues from the value left by the caller or by the
     * previous instance.
     */
    private int dataIdentifyIndex = 0;
    /**
     * Cap on local images waiting to upload. It is checked only when an image block is about to
     * get a new picture.
     */
    private int allowedImgUploadCount = 8;
    /**
     * Spinner shown during uploads and the final post. It cannot be dismissed by the user, so only
     * the code's own hide calls remove it.
     */
    ProgressDialog progress;
    /**
     * Disabled until the content load succeeds, because its click handler reads the adapter.
     */
    private Button sendBtn;

    /**
     * Id of the image block waiting for a gallery or camera result. It is set just before either
     * picker starts and is read back in onActivityResult to target the same block.
     */
    private int tempModifiedItemId = 0;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct from ADD_COMMENT, ADD_MORE_CONTENT and LOGIN below.
     */
    static final int PHOTO_WITH_CAMERA = 5; // 从相机获取
    static final int CHOOSE_PICTURE = 4; // 从相册获取
    static final int CHOOSE_PICTURE_44 = 6; // 从相册获取 for versions above 4.4

    /**
     * Progress counters for one send. uploadingCount is the number of pending images plus one for
     * the content post. uploadingNow counts finished steps starting from 1.
     */
    private int uploadingCount = 0;
    private int uploadingNow = 0;

    /**
     * articleId 0 means a new post, and any other value means an existing post edited in place.
     * The value decides both the start-up check and the postType that is sent.
     */
    private int articleId;
    private int genusId;
    /**
     * Text passed to the adapter when it is built. For a new post it is replaced by the server's
     * default content.
     */
    private String infoText;
    private String articleTitle;
    private String pageTitle;
    private Handler handler;

    /**
     * ifCanAddLink decides whether inserting a link is allowed or the seller verification alert
     * appears instead. ifShowAddLink decides whether link entries appear in the menus, and it is
     * also passed to the adapter.
     */
    private boolean ifCanAddLink;
    private boolean ifShowAddLink;

    /**
     * Request codes: ADD_MORE_CONTENT is used for the part editor and LOGIN for a login screen
     * result.
     */
    static final int ADD_COMMENT = 1;
    static final int ADD_MORE_CONTENT = 2;
    static final int LOGIN = 3;

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_full_post);

        final Intent intent;

        myApp = (MyApp)getApplication();
        context = this;

        this.dataIdentifyIndex = 0;

        // One spinner dialog is reused for every upload and for the final post. Its message is
        // overwritten with a percentage during image uploads.
        this.progress = new ProgressDialog(this);
        this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progress.setCancelable(false);
        this.progress.setCanceledOnTouchOutside(false);
        this.progress.setMessage("");


        this.sendBtn = ((Button) this.findViewById(R.id.btnSend));
        this.sendBtn.setEnabled(false);
        this.sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // An empty title or empty content stops here with a toast, before any counter
                // changes or the button is disabled.
                if(PageAddFullPostContentActivity.this.adapter.getTitleString().equals("")) {
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "标题不能为空";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);
                    return;
                }

                int allContentCount = PageAddFullPostContentActivity.this.adapter.getContentCount();
                if(allContentCount == 0) {
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "内容不能为空";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);
                    return;
                }

                // Example: two local images pending give uploadingCount 3 and uploadingNow 1. With
                // integer division the first upload shows 33% and the second shows 66%.
                PageAddFullPostContentActivity.this.uploadingCount = 1;
                PageAddFullPostContentActivity.this.uploadingCount = PageAddFullPostContentActivity.this.uploadingCount + PageAddFullPostContentActivity.this.adapter.getNeedToUploadImgCount();

                PageAddFullPostContentActivity.this.uploadingNow = 1;

                // Off while this send runs; every failure turns it back on.
                PageAddFullPostContentActivity.this.sendBtn.setEnabled(false);
                // Starts the chain. sendImg uploads one image and posts message 1 to repeat, or
                // posts message 2 once nothing is left, which runs sendPostString.
                PageAddFullPostContentActivity.this.sendImg();
            }
        });

        this.listView = (ListView)findViewById(R.id.addFullPostlistView);


        // Saved state takes priority over the intent, so a recreated screen keeps the same ids and
        // counter. The editor blocks are not in the bundle; they are rebuilt by the server load
        // that the start-up check below triggers again.
        if(savedInstanceState != null) {
            this.articleId = savedInstanceState.getInt("articleId");
            this.genusId = savedInstanceState.getInt("genusId");
            this.infoText = savedInstanceState.getString("infoText");
            this.articleTitle = savedInstanceState.getString("articleTitle");
            this.pageTitle = savedInstanceState.getString("pageTitle");
            this.dataIdentifyIndex = savedInstanceState.getInt("dataIdentifyIndex");
        } else {
            intent = this.getIntent();
            this.articleId = intent.getIntExtra("articleId", 0);
            this.genusId = intent.getIntExtra("genusId", 0);
            this.infoText = intent.getStringExtra("infoText");
            this.articleTitle = intent.getStringExtra("articleTitle");
            this.pageTitle = intent.getStringExtra("pageTitle");
            this.dataIdentifyIndex = intent.getIntExtra("dataIdentifyIndex", 0);
        }

        // Network callbacks and validation steps report through this handler by message code. Code
        // 1 uploads the next image, 2 posts the content, 93 loads the editable content, 94 to 96
        // show the start-up dialogs, 98 shows an alert and 99 a toast.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1: // 上传单张图片
                        PageAddFullPostContentActivity.this.sendImg();
                        break;
                    case 2: // 发表文章内容
                        PageAddFullPostContentActivity.this.sendPostString();
                        break;
                    case 93: // 获取能否发帖
                        PageAddFullPostContentActivity.this.getPostAvailableFunction();
                        break;
                    case 94: // 不能发帖
                        // Cannot-post dialog with no cancel option. Its only button leaves the
                        // screen and returns refresh no.
                        new AlertDialog.Builder(PageAddFullPostContentActivity.this.context)
                                .setTitle("不能发帖")
                                .setMessage(msg.obj.toString())
                                .setCancelable(false)
                                .setNegativeButton(R.string.alert_confirm_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        PageAddFullPostContentActivity.this.goBackToPre(false);
                                    }
                                }).show();
                        break;

                    case 95: // 判断是否同意二次确认框
                        // Agreement dialog. Disagreeing leaves the screen; agreeing continues to
                        // the content load exactly as code 93 does.
                        new AlertDialog.Builder(PageAddFullPostContentActivity.this.context)
                                .setTitle("你需要同意")
                                .setMessage(msg.obj.toString())
                                        .setCancelable(false)
                                        .setNegativeButton(R.string.alert_confirm_disagree, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                PageAddFullPostContentActivity.this.goBackToPre(false);
                                            }
                                        }).setPositiveButton(R.string.alert_confirm_agree, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                PageAddFullPostContentActivity.this.getPostAvailableFunction();
                                            }
                                        }).show();
                        break;

                    case 96: // 判断是否显示发帖提示
                        // Notice with centered text. Its only button continues to the content
                        // load, so the editor opens only after the notice is acknowledged.
                        AlertDialog.Builder popupBuilder = new AlertDialog.Builder(PageAddFullPostContentActivity.this.context);
                        TextView myMsg = new TextView(PageAddFullPostContentActivity.this.context);
                        myMsg.setText(msg.obj.toString());
                        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
                        popupBuilder.setView(myMsg);
                        popupBuilder.setTitle("发帖提示");
                        popupBuilder.setCancelable(false);
                        popupBuilder.setNegativeButton(R.string.alert_confirm_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        PageAddFullPostContentActivity.this.getPostAvailableFunction();
                                    }
                                })
                                .show();
                        break;
                    case 98: // 显示alert
                        // Plain alert showing server error text. Unlike the start-up dialogs, it
                        // has no buttons.
                        AlertDialog.Builder myBuilder = new AlertDialog.Builder(PageAddFullPostContentActivity.this.context);
                        TextView myTv = new TextView(PageAddFullPostContentActivity.this.context);
                        myTv.setText(msg.obj.toString());
                        myTv.setGravity(Gravity.CENTER_HORIZONTAL);
                        myBuilder.setView(myTv);
                        myBuilder.show();
                        break;
                    case 99: // 显示toast
                        Toast.makeText(PageAddFullPostContentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };


        // The back button and onBackPressed both leave through goBackToPre(false), so backing out
        // returns RESULT_OK with refresh no.
        Button backBtn = (Button)this.findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PageAddFullPostContentActivity.this.goBackToPre(false);
            }
        });

        ((TextView)this.findViewById(R.id.pageTitle)).setText(this.pageTitle);

        // A new post is checked against its category and an existing one by its id. Both checks
        // reach the content load only through the handler; a failure shows a toast and leaves the
        // send button disabled.
        if(this.articleId == 0) {
            this.checkIfCanAddPost(this.genusId);
        } else {
            this.checkIfCanModifyPost(this.articleId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only these scalar values are saved, and onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        outState.putInt("articleId", this.articleId);
        outState.putInt("genusId", this.genusId);
        outState.putString("infoText", this.infoText);
        outState.putString("articleTitle", this.articleTitle);
        outState.putString("pageTitle", this.pageTitle);
        outState.putInt("dataIdentifyIndex", this.dataIdentifyIndex);
    }

    // 检查能否发帖
    public void checkIfCanAddPost(int postGenus) {
        // The API address is the base URL resource plus a function path resource.
        // MyApp.getPostPara builds the request parameters from the map.
        String apiUrl = this.getResources().getString(R.string.api_url) + this.getResources().getString(R.string.api_function_check_if_can_add_post);
        HashMap<String, String> myHashMap = new HashMap<String, String>();
        myHashMap.put("genusId", postGenus + "");
        RequestParams para = this.myApp.getPostPara(myHashMap);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Message message = new Message();
                message.what = 99;
                message.obj = "出错了，请稍后重试";
                PageAddFullPostContentActivity.this.handler.sendMessage(message);
            }

            @Override
            public void onSuccess(String response) {
                // Expects a response of the form {"data":{"status":...}}. With status done, all
                // six fields below are read with getString, so a missing one throws JSONException
                // and ends in the retry toast.
                try {
                    JSONObject rootJson = new JSONObject(response);
                    JSONObject dataJson = rootJson.getJSONObject("data");
                    String status = dataJson.getString("status");

                    if(status.equals("done")) {
                        String ifICanPost = dataJson.getString("ifICanPost");
                        String canNotPostReason = dataJson.getString("canNotPostReason");
                        String ifShowPostAlertBeforePost = dataJson.getString("ifShowPostAlertBeforePost");
                        String theShowPostAlertBeforePost = dataJson.getString("theShowPostAlertBeforePost");
                        String ifShowPostAlertBeforePostAskToAgree = dataJson.getString("ifShowPostAlertBeforePostAskToAgree");
                        String theDefaultContent = dataJson.getString("theDefaultContent");

                        // Each flag counts only when it is the exact string yes; any other value
                        // takes the else branch.
                        if(ifICanPost.equals("yes")) {

                            // The server's default content replaces the intent text before the
                            // content load builds the adapter.
                            PageAddFullPostContentActivity.this.infoText = theDefaultContent;

                            if(ifShowPostAlertBeforePost.equals("yes")) {
                                // Notice yes plus agree yes shows the agree-or-leave dialog (95),
                                // and notice yes alone shows a one-button notice (96). No notice
                                // goes straight to the content load (93), and a refusal shows the
                                // reason and leaves (94).
                                if(ifShowPostAlertBeforePostAskToAgree.equals("yes")) {
                                    // 二次确认框
                                    Message message = new Message();
                                    message.what = 95;
                                    message.obj = theShowPostAlertBeforePost;
                                    PageAddFullPostContentActivity.this.handler.sendMessage(message);

                                } else {
                                    // 提示框
                                    Message message = new Message();
                                    message.what = 96;
                                    message.obj = "发帖提示：" + theShowPostAlertBeforePost;
                                    PageAddFullPostContentActivity.this.handler.sendMessage(message);
                                }
                            } else {
                                Message message = new Message();
                                message.what = 93;
                                PageAddFullPostContentActivity.this.handler.sendMessage(message);
                            }

                        } else {
                            Message message = new Message();
                            message.what = 94;
                            message.obj = canNotPostReason;
                            PageAddFullPostContentActivity.this.handler.sendMessage(message);
                        }
                    } else {
                        Message message = new Message();
                        message.what = 94;
                        message.obj = dataJson.getString("error");
                        PageAddFullPostContentActivity.this.handler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "出错了，请重试";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);
                }
            }
        });
    }

    // 检查能否修改帖子
    public void checkIfCanModifyPost(int thePostId) {
        // Editing only needs status done. Unlike the add check, no notice, agreement or default
        // content is read here, so infoText keeps the value from the intent.
        String apiUrl = this.getResources().getString(R.string.api_url) + this.getResources().getString(R.string.api_function_check_if_can_modify_post);

        HashMap<String, String> myHashMap = new HashMap<String, String>();
        myHashMap.put("postId", thePostId + "");

        RequestParams para = this.myApp.getPostPara(myHashMap);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                Message message = new Message();
                message.what = 99;
                message.obj = "出错了，请稍后重试";
                PageAddFullPostContentActivity.this.handler.sendMessage(message);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject rootJson = new JSONObject(response);
                    JSONObject dataJson = rootJson.getJSONObject("data");
                    String status = dataJson.getString("status");

                    if(status.equals("done")) {
                        Message message = new Message();
                        message.what = 93;
                        PageAddFullPostContentActivity.this.handler.sendMessage(message);

                    } else {
                        Message message = new Message();
                        message.what = 94;
                        message.obj = dataJson.getString("error");
                        PageAddFullPostContentActivity.this.handler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "出错了，请重试";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);
                }
            }
        });
    }

    // 返回上一级
    public void goBackToPre(boolean successfulPost) {
        // The result code is always RESULT_OK. Only the refresh extra, yes or no, tells the caller
        // whether a post was saved.
        Intent intent = new Intent();
        intent.putExtra("refresh", successfulPost ? "yes" : "no");
        setResult(RESULT_OK, intent);

        this.finish();
    }

    // 获取发帖可用功能
    public void getPostAvailableFunction() {
        // Sends both ids so the response can carry the existing article for an edit, or an empty
        // article for a new post, together with the link permissions.
        String apiUrl = this.getResources().getString(R.string.api_url) + this.getResources().getString(R.string.api_function_get_post_available_function);
        HashMap<String, String> myHashMap = new HashMap<String, String>();
        myHashMap.put("articleId", this.articleId + "");
        myHashMap.put("genusId", this.genusId + "");
        RequestParams para = this.myApp.getPostPara(myHashMap);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {

            // Hides the spinner whether the request succeeds or fails. A network failure gets no
            // other handling here, so sending stays disabled.
            @Override
            public void onFinish() {
                super.onFinish();
                PageAddFullPostContentActivity.this.progress.hide();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Log.d("shopapp", response);

                    JSONObject rootJson = new JSONObject(response);
                    JSONObject dataJson = rootJson.getJSONObject("data");

                    // An empty data object is treated as a missing article. The toast shows and
                    // the button stays disabled.
                    if (dataJson.length() == 0) {
                        Message message = new Message();
                        message.what = 99;
                        message.obj = "文章不存在";
                        PageAddFullPostContentActivity.this.handler.sendMessage(message);

                    } else {
                        // The adapter is built only once. A later call keeps the blocks already
                        // edited and just refreshes the list and enables sending.
                        if(PageAddFullPostContentActivity.this.adapter == null) {

                            try {
                                // Both flags are read with getBoolean, so a missing or non-boolean
                                // value jumps to the inner catch.
                                PageAddFullPostContentActivity.this.ifCanAddLink = dataJson.getBoolean("ifCanAddLink");
                                PageAddFullPostContentActivity.this.ifShowAddLink = dataJson.getBoolean("ifShowAddLink");

                                JSONObject article = dataJson.getJSONObject("article");
                                // A non-empty article means an edit, and its title and content
                                // array fill the adapter. An empty article means a new post with a
                                // blank title and no content blocks.
                                if(article.length() > 0) {
                                    String title = article.getString("title");
                                    JSONArray contentJson = article.getJSONArray("content");

                                    PageAddFullPostContentActivity.this.adapter = FullPostPageAdapter.generateAdapter(context, PageAddFullPostContentActivity.this.myApp, PageAddFullPostContentActivity.this.infoText, title, PageAddFullPostContentActivity.this.ifShowAddLink);

                                    ArrayList<FullPostPageAdapter.ListItem> items = new ArrayList<FullPostPageAdapter.ListItem>();
                                    // Each element becomes a block through
                                    // generateContentDataFromJson. Elements of an unknown type
                                    // give null and are skipped.
                                    for (int i = 0; i < contentJson.length(); i++) {
                                        JSONObject subContenJson = contentJson.getJSONObject(i);
                                        FullPostPageAdapter.ListItem item = generateContentDataFromJson(subContenJson);
                                        if(item != null) {
                                            items.add(generateContentDataFromJson(subContenJson));
                                        }
                                    }
                                    PageAddFullPostContentActivity.this.adapter.addContentItems(items);

                                    PageAddFullPostContentActivity.this.listView.setAdapter(PageAddFullPostContentActivity.this.adapter);
                                } else {

                                    String title = "";
                                    PageAddFullPostContentActivity.this.adapter = FullPostPageAdapter.generateAdapter(context, PageAddFullPostContentActivity.this.myApp, PageAddFullPostContentActivity.this.infoText, title, PageAddFullPostContentActivity.this.ifShowAddLink);

                                    ArrayList<FullPostPageAdapter.ListItem> items = new ArrayList<FullPostPageAdapter.ListItem>();
                                    PageAddFullPostContentActivity.this.listView.setAdapter(PageAddFullPostContentActivity.this.adapter);
                                }

                            } catch (JSONException e) {
                                Message message = new Message();
                                message.what = 99;
                                message.obj = "出错了或文章不存在，请重试";
                                PageAddFullPostContentActivity.this.handler.sendMessage(message);
                                e.printStackTrace();
                                // The editor isn't set up, so sending stays disabled.
                                return;
                            }

                        }

                        // Reached on the first build and on any later call. This is the only place
                        // the send button is switched on before a first send.
                        adapter.notifyDataSetChanged();
                        PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "出错了或文章不存在，请重试";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);
                    ((PageAddFullPostContentActivity) context).finish();
                }
            }
        });
    }

    // 获取需要上传的图片数据
    public FullPostPageAdapter.ListItem getNeedToUploadImgData() {
        // The adapter chooses the next block whose picture still needs uploading. sendImg treats a
        // null result as "all uploaded".
        return this.adapter.getNeedToUploadImgData();
    }


    // 上传单个图片
    public void sendImg() {

        // Each call uploads at most one image. The chain continues only from the success callback,
        // so the uploads run one after another.
        final FullPostPageAdapter.ListItem tempImgData = this.getNeedToUploadImgData();

        if(tempImgData != null) {
            this.progress.show();
            // The percentage is uploadingNow * 100 / uploadingCount with integer division.
            this.progress.setMessage(this.uploadingNow * 100 / this.uploadingCount + "%");

            String apiUrl = PageAddFullPostContentActivity.this.getResources().getString(R.string.api_url) + PageAddFullPostContentActivity.this.getResources().getString(R.string.api_function_send_post_add_single_img);
            // No extra fields are sent: only the base parameters from MyApp.getPostPara plus the
            // image file.
            RequestParams para = PageAddFullPostContentActivity.this.myApp.getPostPara(null);

            // While a block is still local, item.value holds the path of its resized JPEG.
            File myFile = new File(tempImgData.value);
            try {
                para.put("imageFileUploaded", myFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The local copy is gone: the send stops here, as a failed upload does.
                Message message = new Message();
                message.what = 99;
                message.obj = "上传图片失败，请稍后再试";
                this.handler.sendMessage(message);
                this.progress.hide();
                this.sendBtn.setEnabled(true);
                return;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // Three-minute timeout for a single image upload.
            client.setTimeout(180000);
            client.post(apiUrl, para, new AsyncHttpResponseHandler() {

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onFailure(Throwable throwable, String responseString) {
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "上传图片失败，请稍后再试";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);

                    PageAddFullPostContentActivity.this.progress.hide();
                    PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                }

                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject rootJson = new JSONObject(response);
                        JSONObject dataJson = rootJson.getJSONObject("data");

                        if(dataJson.isNull("status") == false) {
                            String status = dataJson.getString("status");
                            if (status.equals("done")) {

                                // Counted before the next message is posted, so the next call
                                // shows the higher percentage.
                                PageAddFullPostContentActivity.this.uploadingNow++;

                                JSONObject uploadedImgData = dataJson.getJSONObject("imgResult");

                                // Stores the server's url, id and size on the block before asking
                                // for the next image.
                                PageAddFullPostContentActivity.this.updateImgDataToBeUploaded(uploadedImgData, tempImgData);

                                Message message = new Message();
                                message.what = 1;
                                message.obj = "上传下一个图片";
                                PageAddFullPostContentActivity.this.handler.sendMessage(message);

                            } else {
                                // A server refusal ends the chain. The error shows in an alert and
                                // sending can be tried again.
                                PageAddFullPostContentActivity.this.progress.hide();

                                Message message = new Message();
                                message.what = 98;
                                message.obj = dataJson.getString("error");
                                PageAddFullPostContentActivity.this.handler.sendMessage(message);

                                PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                            }
                        }
                    } catch (JSONException e1) {
                        Message message = new Message();
                        message.what = 99;
                        message.obj = "出错了！请稍后再试";
                        PageAddFullPostContentActivity.this.handler.sendMessage(message);

                        PageAddFullPostContentActivity.this.progress.hide();
                        PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                    }

                }
            });
        } else {

            // Nothing is left to upload, which includes a post with no images at all, so the
            // handler moves on to the content post.
            Message message = new Message();
            message.what = 2;
            message.obj = "图片上传完毕,上传内容";
            this.handler.sendMessage(message);
        }

    }

    // 发布文章内容
    public void sendPostString() {

        // The spinner stays up until the response arrives. On success the screen closes.
        this.progress.show();

        String apiUrl = PageAddFullPostContentActivity.this.getResources().getString(R.string.api_url) + PageAddFullPostContentActivity.this.getResources().getString(R.string.api_function_send_post_article_content);
        HashMap<String, String> myHashMap = new HashMap<String, String>();

        myHashMap.put("postTitle", PageAddFullPostContentActivity.this.adapter.getTitleString());
        // The adapter turns the blocks, which by now carry server image data, into the content
        // string.
        myHashMap.put("postContent", PageAddFullPostContentActivity.this.adapter.getNeedToUploadPostContentString());
        // postType is old whenever articleId is positive, so an edit updates the same post id. A
        // new post sends postId 0.
        myHashMap.put("postType", PageAddFullPostContentActivity.this.articleId > 0 ? "old" : "new");
        myHashMap.put("postCategory", PageAddFullPostContentActivity.this.genusId + "");
        myHashMap.put("postId", PageAddFullPostContentActivity.this.articleId + "");

        RequestParams para = PageAddFullPostContentActivity.this.myApp.getPostPara(myHashMap);

        AsyncHttpClient client = new AsyncHttpClient();
        // Two-minute timeout for the content post.
        client.setTimeout(120000);
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable throwable, String responseString) {
                Message message = new Message();
                message.what = 99;
                message.obj = "发帖失败，请稍后再试";
                PageAddFullPostContentActivity.this.handler.sendMessage(message);

                PageAddFullPostContentActivity.this.progress.hide();
                PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
            }

            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject rootJson = new JSONObject(response);
                    JSONObject dataJson = rootJson.getJSONObject("data");

                    if (dataJson.isNull("status") == false) {
                        String status = dataJson.getString("status");
                        if (status.equals("done")) {

                            // Stores the server's id for the post before closing with refresh yes.
                            PageAddFullPostContentActivity.this.articleId = dataJson.getInt("postID");
                            PageAddFullPostContentActivity.this.goBackToPre(true);

                        } else {

                            String errorString = dataJson.getString("error");
                            // One exact server error text gets the seller verification alert
                            // instead of the generic alert. Any other wording, even slightly
                            // different, shows the generic alert.
                            if(errorString.equals("发帖失败！普通用户两天内在集市限发一贴。")) {
                                PageAddFullPostContentActivity.this.showAlertToBeVerifiedSeller(R.string.alert_not_allowed_to_post_normal_seller);
                                PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                            } else {
                                Message message = new Message();
                                message.what = 98;
                                message.obj = errorString;
                                PageAddFullPostContentActivity.this.handler.sendMessage(message);

                                PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                            }
                        }
                    }

                    // Runs after every parsed response, including the success path that has
                    // already closed the screen.
                    PageAddFullPostContentActivity.this.progress.hide();

                } catch (JSONException e) {

                    PageAddFullPostContentActivity.this.progress.hide();

                    Message message = new Message();
                    message.what = 99;
                    message.obj = "出错了！请稍后再试";
                    PageAddFullPostContentActivity.this.handler.sendMessage(message);

                    PageAddFullPostContentActivity.this.sendBtn.setEnabled(true);
                }
            }
        });
    }


    // 更新图片数据有id和url
    public void updateImgDataToBeUploaded(JSONObject backData, FullPostPageAdapter.ListItem item) throws JSONException {
        // Turns a local image block into an uploaded one. value switches from the local path to
        // the server url, and the id and size come from the server response.
        item.value = backData.getString("url");
        item.imgType = "uploaded";
        item.imgUploadedId = backData.getInt("id");
        item.imgWidth = backData.getInt("width");
        item.imgHeight = backData.getInt("height");

        this.adapter.updateItem(item);
    }

    // on item clicked
    public void update(FullPostPageAdapter.ListItem item) {

        // The title block opens the part editor directly, label and tool blocks are ignored, and
        // paragraph, image and link blocks get the edit menu.
        if(item.type.equals("titleContent")) {
            Intent intent = new Intent(this, PageAddFullPostContentPartActivity.class);
            intent.putExtra("partIndex", item.id);
            intent.putExtra("title", "标题");
            intent.putExtra("type", item.type);
            intent.putExtra("value", item.value);
            intent.putExtra("linkString", "");
            intent.putExtra("linkUrl", "");
            // The editor returns its text through onActivityResult under ADD_MORE_CONTENT, keyed
            // by partIndex.
            startActivityForResult(intent, this.ADD_MORE_CONTENT);
        } else if(item.type.equals("infoTitle") || item.type.equals("infoContent") || item.type.equals("titleTitle") || item.type.equals("contentTitle") || item.type.equals("tool")) {
            // do nothing
        } else {
            this.showEditActionSheet(item.type, item.id);
        }
    }

    // 生成编辑菜单选项
    public String[] getShowEditActionSheetMenuPara(String type) {
        // Menu labels double as action keys, because actionSheetClicked matches these exact
        // strings, so a label change must be made in both places. The cancel label matches nothing
        // and does nothing.
        String[] functionNames = null;
        if(type == "paragraph") {
            if(ifShowAddLink) {
                functionNames = new String[]{"修改本段文字", "删除本段文字", "在下面插入文字", "在下面插入图片", "在下面插入链接", "取消"};
            } else {
                functionNames = new String[]{"修改本段文字", "删除本段文字", "在下面插入文字", "在下面插入图片", "取消"};
            }
        }else if(type == "image") {
            if(ifShowAddLink) {
                functionNames = new String[]{"替换图片", "删除图片", "在下面插入文字", "在下面插入图片", "在下面插入链接", "取消"};
            } else {
                functionNames = new String[]{"替换图片", "删除图片", "在下面插入文字", "在下面插入图片", "取消"};
            }
        }else if(type == "link") {
            if(ifShowAddLink) {
                functionNames = new String[]{"修改本链接", "删除本链接", "在下面插入文字", "在下面插入图片", "在下面插入链接", "取消"};
            } else {
                functionNames = new String[]{"修改本链接", "删除本链接", "在下面插入文字", "在下面插入图片", "取消"};
            }
        }
        return functionNames;
    }

    // 显示编辑菜单
    public void showEditActionSheet(String theType, int theId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("编辑");

        final int theId2 = theId;
        // Captured as finals so the click listener can map the chosen row back to its label and
        // block id.
        final String[] functionNames = this.getShowEditActionSheetMenuPara(theType);

        builder.setItems(functionNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                PageAddFullPostContentActivity.this.actionSheetClicked(functionNames[which], theId2);
            }
        });
        builder.show();
    }

    // 处理菜单选项：编辑文字 编辑图片 编辑链接 删除 插入 拍照 打开相册
    public void actionSheetClicked(String functionName, int theId) {

        // Modify, delete and insert labels each come in paragraph, image and link forms. The two
        // picker labels come from the image chooser in modifyThisBlock.
        if(functionName.equals("修改本段文字") || functionName.equals("替换图片") || functionName.equals("修改本链接")) {
            this.modifyThisBlock(theId);
        } else if(functionName.equals("删除本段文字") || functionName.equals("删除图片") || functionName.equals("删除本链接")) {
            this.deleteData(theId);
        } else if(functionName.equals("在下面插入文字") || functionName.equals("在下面插入图片") || functionName.equals("在下面插入链接")) {
            // The insert label maps to a block type: text to paragraph, picture to image, and link
            // to link.
            this.add(functionName.equals("在下面插入文字") ? "paragraph" : functionName.equals("在下面插入图片") ? "image" : "link", theId);
        } else if(functionName.equals("从相册添加")) {
            // The block id is remembered because the picture comes back later in onActivityResult.
            this.tempModifiedItemId = theId;
            this.doOpenGallery();
        } else if(functionName.equals("拍摄照片")) {
            this.tempModifiedItemId = theId;
            this.doTakePhoto();
        }
    }

    /**
     * Opens the editor that suits the block. Text and links go to the part editor, and images get
     * a choice of gallery or camera.
     */
    public void modifyThisBlock(int theId) {

        FullPostPageAdapter.ListItem item = this.adapter.getItemById(theId);

        if(item.type.equals("paragraph")) {
            Intent intent = new Intent(this, PageAddFullPostContentPartActivity.class);
            intent.putExtra("partIndex", item.id);
            intent.putExtra("title", "文字");
            intent.putExtra("type", item.type);
            intent.putExtra("value", item.value);
            intent.putExtra("linkString", "");
            intent.putExtra("linkUrl", "");
            startActivityForResult(intent, this.ADD_MORE_CONTENT);
        } else if(item.type.equals("link")) {
            Intent intent = new Intent(this, PageAddFullPostContentPartActivity.class);
            intent.putExtra("partIndex", item.id);
            intent.putExtra("title", "链接");
            intent.putExtra("type", item.type);
            intent.putExtra("value", item.value);
            // For a link, value holds the url, so both value and linkUrl carry it while linkString
            // carries the visible text.
            intent.putExtra("linkString", item.linkText);
            intent.putExtra("linkUrl", item.value);
            startActivityForResult(intent, this.ADD_MORE_CONTENT);
        } else if(item.type.equals("image")) {

            // Example: with 8 local images already waiting, the count equals the limit and the
            // chooser is refused with a toast. With 7 waiting, the chooser opens.
            if(this.getNeedToUploadImgCount() >= this.allowedImgUploadCount) {

                Message message = new Message();
                message.what = 99;
                message.obj = "一次最多只能上传" + this.allowedImgUploadCount + "张照片，请先发表再编辑可添加更多图片。";
                this.handler.sendMessage(message);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("选择");

                final int theId2 = theId;
                final String[] functionNames = {"从相册添加", "拍摄照片", "取消"};

                builder.setItems(functionNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PageAddFullPostContentActivity.this.actionSheetClicked(functionNames[which], theId2);
                    }
                });
                builder.show();
            }
        }
    }

    // 删除
    public void deleteData(int theId) {
        // Removes the block from the adapter and redraws the list at once.
        this.adapter.deleteItem(theId);
        this.adapter.notifyDataSetChanged();
    }

    // 增加
    public void add(String type, int afterId) {
        // The new block gets a fresh id and empty fields for its type. An image block starts as
        // local with zero size until a picture is chosen.
        FullPostPageAdapter.ListItem item = new FullPostPageAdapter.ListItem();
        item.id = this.getNewDataIdentify();
        item.status = "";
        item.type = type;
        if(type.equals("paragraph")) {
            item.value = "";
        } else if(type.equals("image")) {
            item.value = "";
            item.imgType = "local";
            item.imgUploadedId = 0;
            item.imgWidth = 0;
            item.imgHeight = 0;
        } else if(type.equals("link")) {
            item.value = "";
            item.linkText = "";
        }

        // Without link permission the link block is not inserted and the verification alert shows.
        // Every other case inserts the block after afterId and opens its editor at once.
        if(type.equals("link") && this.ifCanAddLink == false) {
            this.showAlertToBeVerifiedSeller(R.string.alert_verify_seller_request_Content);
        } else {
            this.adapter.addNewItem(item, afterId);

            this.modifyThisBlock(item.id);
        }
    }

    // 完成增加
    public void doneAdd(FullPostPageAdapter.ListItem item) {
        // The adapter's updateItem takes the returned block for the block with the same id, then
        // the list redraws.
        this.adapter.updateItem(item);
        this.adapter.notifyDataSetChanged();
    }

    public void showAlertToBeVerifiedSeller(int stringId) {
        // The negative button opens the seller verification web page with actionType askVerify.
        // The positive button only closes the dialog.
        new AlertDialog.Builder(PageAddFullPostContentActivity.this)
                .setTitle(R.string.alert_verify_seller_request_title)
                .setMessage(stringId)
                .setNegativeButton(R.string.alert_verify_seller_request_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HashMap<String, String> para = new HashMap<String, String>();
                        para.put("actionType", "askVerify");
                        gotoWeb(getString(R.string.api_app_web_url) + "seller_do", "商家认证", para);
                    }
                })
                .setPositiveButton(R.string.alert_verify_seller_request_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 取消
                    }
                }).show();
    }

    public int getNewDataIdentify() {
        // Post-increment: with dataIdentifyIndex 7 this returns 7 and leaves the field at 8, so
        // two calls never return the same value.
        return this.dataIdentifyIndex++;
    }

    // 跳转到网页
    public void gotoWeb(String url, String title, HashMap<String, String> para) {
        // Delegates to MyApp, which opens the page with the given post parameters.
        this.myApp.goToWebWithPostPara(url, title, para);
    }

    // 从json 生成数据
    public FullPostPageAdapter.ListItem generateContentDataFromJson(JSONObject subContenJson) throws JSONException {
        // Any type other than paragraph, link or image returns null, and a missing type key throws
        // JSONException.
        FullPostPageAdapter.ListItem item = null;
        if(subContenJson.getString("type").equals("paragraph")) {
            item = FullPostPageAdapter.generateParagraphItem(subContenJson);
        } else if(subContenJson.getString("type").equals("link")) {
            item = FullPostPageAdapter.generateLinkItem(subContenJson);
        } else if(subContenJson.getString("type").equals("image")) {
            item = FullPostPageAdapter.generateImageItem(subContenJson);
        }

        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String type;

        // Each case builds a complete replacement block and hands it to doneAdd, which updates the
        // block with the same id.
        switch(requestCode) {

            case CHOOSE_PICTURE: // 从相册获取图片
            case CHOOSE_PICTURE_44: // for versions above 4.4
                // A null intent leaves the block unchanged.
                if(data != null) {
                    Uri originalUri = null;
                    if (requestCode == CHOOSE_PICTURE) {
                        originalUri = data.getData();
                    } else if (requestCode == CHOOSE_PICTURE_44) {
                        originalUri = data.getData();
                        // Keeps only the read and write grant bits of the result and persists the
                        // access the picker granted for this document URI.
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
                    }

                    // MyApp.getPath turns the content URI into a file path the decoder can open.
                    String theImagePath = MyApp.getPath(context, originalUri);

                    String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    Long tsLong = System.currentTimeMillis() / 1000;
                    String ts = tsLong.toString();
                    // Example: timestamp 1234 seconds and block id 5 give the name
                    // tempImg12345.jpg in the external storage root.
                    String saveImgName = "tempImg" + ts + this.tempModifiedItemId + ".jpg";

                    // Scales the image to at most 640 wide, or 1000 before a quarter turn, applies
                    // the EXIF rotation and writes the JPEG. Index 0 is 1 only when the file was
                    // written; indexes 1 and 2 hold the saved width and height.
                    int[] imgSize = getImageThumbnailAndSave(theImagePath, 640, savePath, saveImgName);
                    if(imgSize[0] == 1) {
                        FullPostPageAdapter.ListItem item = new FullPostPageAdapter.ListItem();
                        item.id = this.tempModifiedItemId;
                        item.status = "visible";
                        item.type = "image";
                        item.value = savePath + "/" + saveImgName;
                        item.imgType = "local";
                        item.imgUploadedId = 0;
                        item.imgWidth = imgSize[1];
                        item.imgHeight = imgSize[2];
                        this.doneAdd(item);
                    } else {
                        Message message = new Message();
                        message.what = 99;
                        message.obj = "添加图片错误，请缩小图片或者换一张试试";
                        this.handler.sendMessage(message);
                    }
                }
                break;
            case PHOTO_WITH_CAMERA:
                // The camera writes to this fixed file, which doTakePhoto sets as EXTRA_OUTPUT.
                // Each capture overwrites it, while the resized copy gets its own timestamped
                // name.
                String picPath = Environment.getExternalStorageDirectory() + "/shopappTempCamera.jpg";
                String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();
                String saveImgName = "tempImg" + ts + this.tempModifiedItemId + ".jpg";
                int[] imgSize = getImageThumbnailAndSave(picPath, 640, savePath, saveImgName);
                if(imgSize[0] == 1) {
                    FullPostPageAdapter.ListItem item = new FullPostPageAdapter.ListItem();
                    item.id = this.tempModifiedItemId;
                    item.status = "visible";
                    item.type = "image";
                    item.value = savePath + "/" + saveImgName;
                    item.imgType = "local";
                    item.imgUploadedId = 0;
                    item.imgWidth = imgSize[1];
                    item.imgHeight = imgSize[2];
                    this.doneAdd(item);

                } else {
                    Message message = new Message();
                    message.what = 99;
                    message.obj = "添加图片错误，请缩小图片或者换一张试试";
                    this.handler.sendMessage(message);
                }
                break;
            case ADD_MORE_CONTENT:
                if(data != null) {
                    // backType picks the block type, and any value other than titleContent or
                    // paragraph is treated as a link. backId is the partIndex that was sent out.
                    type = data.getStringExtra("backType");
                    FullPostPageAdapter.ListItem item = new FullPostPageAdapter.ListItem();
                    item.id = data.getIntExtra("backId", 0);
                    if(type.equals("titleContent")) {
                        item.type = "titleContent";
                        item.value = data.getStringExtra("backText");
                        item.status = "visible";
                    } else if(type.equals("paragraph")) {
                        item.type = "paragraph";
                        item.value = data.getStringExtra("backText");
                        item.status = "visible";
                    } else {
                        item.type = "link";
                        item.value = data.getStringExtra("backUrlLink");
                        item.linkText = data.getStringExtra("backUrlText");
                        item.status = "visible";
                    }

                    this.doneAdd(item);
                }
                break;
            case LOGIN:
                if(data != null) {
                    Bundle myBundle = data.getExtras();
                    // Only a result carrying backFromLogin produces the toast; other extras are
                    // ignored.
                    if (myBundle.containsKey("backFromLogin")) {
                        Message message = new Message();
                        message.what = 99;
                        message.obj = "登陆成功，请继续之前的操作";
                        this.handler.sendMessage(message);
                    }
                }
                break;
        }
    }

    public int getNeedToUploadImgCount() {
        return this.adapter.getNeedToUploadImgCount();
    }

    private void doOpenGallery() {
        // KitKat and older use ACTION_GET_CONTENT. Newer versions use ACTION_OPEN_DOCUMENT, whose
        // result is handled under CHOOSE_PICTURE_44, where the URI permission is persisted. Both
        // ask only for JPEG images.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            this.startActivityForResult(intent, CHOOSE_PICTURE);

        } else { // 大于4.4的版本
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            this.startActivityForResult(intent, CHOOSE_PICTURE_44);
        }
    }

    private void doTakePhoto() {

        // 进入照相界面
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Points the camera app at a fixed file on external storage, which onActivityResult reads
        // back from the same path.
        Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"shopappTempCamera.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        this.startActivityForResult(intent, PHOTO_WITH_CAMERA); // 用户点击了从照相机获取

    }

    /**
     * Writes the bitmap as JPEG at quality 90 under path, creating the folder if needed. When
     * external storage is not mounted, nothing is written. A null bitmap leaves an empty file. On
     * a write error the partial file is deleted. Returns true only when the JPEG was written.
     */
    public static boolean savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {
        boolean saved = false;
        FileOutputStream fileOutputStream = null;
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The target file is created inside the directory made above; a name that already
            // exists is overwritten.
            final File photoFile = new File(path, photoName);
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    if (photoBitmap.compress(Bitmap.CompressFormat.JPEG,
                            90, fileOutputStream)) {
                        fileOutputStream.flush();
                        // saved becomes true only when compress reports success. A false result
                        // leaves the file in place but returns false.
                        saved = true;
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    // 获得缩略图
    private int[] getImageThumbnailAndSave(String imagePath, int width, String theSavePath, String theSaveImgName) {
        // Result layout is saved flag, width, height. Width and height are filled whenever
        // decoding gets that far, and an IOException, for example from reading EXIF data, leaves
        // all three at zero.
        int[] returnInt = new int[3];
        returnInt[0] = 0;
        returnInt[1] = 0;
        returnInt[2] = 0;

        try {
            File file = new File(imagePath);

            ExifInterface exif = new ExifInterface(file.getPath());
            // Only the three plain rotation tags set an angle. Mirrored and other orientations are
            // treated as 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            } else if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                angle = 0;
            }

            Matrix mat = new Matrix();
            mat.postRotate(angle);

            // 压缩
            int tempWidth = width;
            // Rotated photos are limited to 1000 pixels across their stored width, which becomes
            // the height after turning.
            if(angle == 90 || angle == 270) {
                tempWidth = 1000;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, so the full image is not decoded just to learn
            // it.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            options.inJustDecodeBounds = false;
            int h = options.outHeight;
            int w = options.outWidth;
            int beWidth = w;
            int beHeight = h;
            // Example: a 4000x3000 photo at angle 0 targets 640x480, since 640 / 4000 * 3000 =
            // 480. Images no wider than the limit keep their size.
            if (w > tempWidth) {
                beWidth = tempWidth;
                beHeight = (int) ((float) tempWidth / w * h);
            }
            // The sample factor is the whole-number width ratio, so 4000 / 640 gives 6. A 500-wide
            // image gives 0, which is raised to 1 so the image is decoded at full size.
            int be = options.outWidth / tempWidth;
            if (be <= 0) {
                be = 1;
            }
            options.inSampleSize = be;
            Bitmap showImg = BitmapFactory.decodeFile(imagePath, options);

            // extractThumbnail scales and centre-crops the reduced bitmap to the exact target
            // size. OPTIONS_RECYCLE_INPUT lets the decoded bitmap be recycled afterwards.
            showImg = ThumbnailUtils.extractThumbnail(showImg, beWidth, beHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if(showImg == null) {
                // Not an image the decoder can read.
                return returnInt;
            }
            boolean saved;
            if(angle != 0) {
                // The rotated copy is made with the EXIF angle and filtering, and the unrotated
                // thumbnail is recycled straight away.
                Bitmap theCurrentRotateImg = Bitmap.createBitmap(showImg, 0, 0, showImg.getWidth(), showImg.getHeight(), mat, true);
                showImg.recycle();

                saved = savePhotoToSDCard(theSavePath, theSaveImgName, theCurrentRotateImg);
            } else {

                saved = savePhotoToSDCard(theSavePath, theSaveImgName, showImg);
            }
            // Example: a 4000x3000 photo tagged ROTATE_90 targets 1000x750 before turning and
            // reports width 750 and height 1000.
            returnInt[0] = saved ? 1 : 0;
            // A 90 or 270 degree turn swaps the saved width and height.
            returnInt[1] = (angle == 90 || angle == 270) ? beHeight : beWidth;
            returnInt[2] = (angle == 90 || angle == 270) ? beWidth : beHeight;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnInt;
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through goBackToPre(false), the same as the on-screen back
        // button.
        this.goBackToPre(false);
    }

}
