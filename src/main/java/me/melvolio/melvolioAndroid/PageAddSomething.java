/*
 * Composes and sends one of four kinds of content, chosen by the "type" extra: a private message
 * ("sendMsg"), a comment on an article ("sendComment"), a new post ("newPost") or extra content
 * added to an existing post ("addPostContent"). Each kind can carry up to allowedUploadCount
 * photos. onCreate reads the parameters and builds the views. For a new post it first asks the
 * server through checkIfCanAddPost, whose reply reaches initAddSomethingPage through the Handler;
 * the other types initialise at once. Photos pass from the camera or gallery through
 * onActivityResult, resolvePicGetted, getImageThumbnailAndSave and savePhotoToSDCard into
 * imageData, and the send methods attach each file from that list. Network results come back as
 * Handler messages, and a successful send closes the page through goBackToPre.
 */
package me.melvolio.melvolioAndroid;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The send button does nothing until initAddSomethingPage sets its listener. For a new post, that
 * happens only after the permission check has answered.
 */
public class PageAddSomething extends Activity {
	/**
	 * The activity itself. Dialogs and the keyboard manager are built from it, and it is cast back
	 * to Activity when the keyboard is hidden.
	 */
	private Context context;
	MyApp myApp;
	
	/**
	 * One of "sendMsg", "sendComment", "newPost" or "addPostContent". Any other value leaves
	 * initAddSomethingPage without a branch, so the send button gets no listener.
	 */
	String type;
	String infoText;
	String title;
	/**
	 * Sent as replyUserID by sendMsg and sendComment. When the page starts fresh it is parsed from
	 * the intent's "userId" string extra.
	 */
	int thatUserId;
	int replyCommentID;
	int articleID;
	int newPostCategory;//如果type为new post，newPostCategory表示当前发帖的版块type id
	String defaultContent;//默认贴子内容
	
	EditText contentText;
	EditText titleText;//这两个title和content都是post时的标题和内容，不是通用的标题和文字内容
	
	Button sendBtn;
	Button backBtn;
	
	View imageShowBlock;
	View rootView;
	View contentTitle;//部分界面里什么都没有的时候要把contentTitle的高度清零，这就是这个变量的意义
	View contentInfo;//同上，但描述的是content的描述信息
	
	/**
	 * Checked by doTakePhoto and doOpenGallery before a picker is launched. With 2, the upload
	 * fields are imageFileUploaded1 and imageFileUploaded2.
	 */
	public int allowedUploadCount = 2;//每次发帖或回复允许用户上传的图片张数
	/**
	 * The photos picked so far, in order. A photo's position sets its upload field number
	 * (position + 1) and its left margin in the thumbnail strip.
	 */
	public LinkedList<ImageDataItem> imageData;
	
	/**
	 * A spinner that cannot be cancelled. It is shown while a send request runs and hidden in that
	 * request's callbacks.
	 */
	ProgressDialog pd;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int PHOTO_WITH_CAMERA=1;//拍照
	static final int CHOOSE_PICTURE = 2;//低版本机型从本地图库选取图片
	static final int CHOOSE_PICTURE_44 = 3;//选取照片 4.4以上使用
	/**
	 * Network callbacks do their UI work by posting Messages here. The what code picks the action:
	 * 99 shows a toast, 93 initialises the page, 94 refuses and closes, 95 and 96 show posting
	 * rules, and 98 shows a server error.
	 */
	private Handler handler;
	
	/**
	 * Prefix for the resized upload copy. resolvePicGetted adds the current time in milliseconds,
	 * so each copy gets a distinct file name.
	 */
	public String tempImageToUploadNameEx = "melvolioImageToUpload";//用于给缩小后的用于上传的照片取名字
	/**
	 * Fixed name for the full-size camera output. Each new shot overwrites the last one; only the
	 * resized copy is kept under a unique name.
	 */
	public String tempImageOriginalName = "melvolioImageTemp";//用于给拍照后的原始大图照片取名字
	
	Button takeCameraBtn;
	Button chooseGalleryBtn;
	Button hideKeyboardBtn;
	
	View bottomFunctionBlock;//底部功能按钮的view，方便通过高度修改
	
	/**
	 * Builds the handler first, then restores the parameters, then wires the views. The last step
	 * decides whether to ask the server for permission before the page can be used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_content);
		
		myApp = (MyApp)getApplication();
	    context = this;

	    pd = new ProgressDialog(this);
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pd.setCancelable(false);
	    pd.setCanceledOnTouchOutside(false);
	    pd.setMessage("发送中");

	    
		// Messages 93, 95 and 96 each end in initAddSomethingPage, at once or after the user
		// accepts a dialog. Message 94 always ends in finish().
		handler = new Handler() {
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what) {
	            // msg.obj must be non-null for every code that reads it: 99, 94, 95, 96 and 98.
	            case 99://无特别消息时的Toast提示
					Toast.makeText(PageAddSomething.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
	            case 93://checkifcanpost AJAX请求返回后发现可以发帖后的处理结构
	            	initAddSomethingPage();
	            	break;
	            // The dialog cannot be cancelled, so its single button is the only way out, and it
	            // closes the page.
	            case 94://checkIfCanPost AJAX请求返回后发现不能发帖，直接提示起因然后返回上一页
	            	new AlertDialog.Builder(context)
					.setTitle("不能发帖")
					.setMessage(msg.obj.toString())
					.setCancelable(false)
					.setPositiveButton(R.string.alert_confirm_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
	            	break;
	            // The dialog cannot be cancelled. Disagreeing closes the page, and agreeing makes
	            // the form usable.
	            case 95://checkifcanpost AJAX请求返回后，发现可以发帖，但是要
	            	//向用户展示一个发帖有理规范提示，初始化的时候这个页面一定要同意
	            	new AlertDialog.Builder(context)
					.setTitle("你需要同意")
					.setMessage(msg.obj.toString())
					.setCancelable(false)
					.setNegativeButton(R.string.alert_confirm_disagree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setPositiveButton(R.string.alert_confirm_agree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				           	initAddSomethingPage();
						}
					})
					.show();
	            	break;
	            // Only a notice. Its single button, set as the negative button, always goes on to
	            // initialise the page.
	            case 96://checkifcanpost AJAX请求返回后，发现可以发帖，但是要
	            	//向用户展示一个发帖有理规范提示，初始化的时候这个页面不一定要同意
	            	AlertDialog.Builder popupBuilder96 = new AlertDialog.Builder(PageAddSomething.this.context);  
                     
	                TextView myMsg96 = new TextView(PageAddSomething.this.context);  
	                myMsg96.setText(msg.obj.toString());  
	                myMsg96.setGravity(Gravity.CENTER_HORIZONTAL);  
	                popupBuilder96.setView(myMsg96);  
	                popupBuilder96.setTitle("发帖提示");
	                popupBuilder96.setCancelable(false);
	                popupBuilder96.setNegativeButton(R.string.alert_confirm_yes,
	                		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
			           		initAddSomethingPage();
						}
					});
	                popupBuilder96.show();
	                break;
	            // This dialog has no buttons and keeps the builder's default cancel behaviour, so
	            // the user dismisses it and stays on the form.
	            case 98://AJAX返回服务器端已知错误时的Alert提示系列，使用了更好看些的alert提示
	            	AlertDialog.Builder popupBuilder98 = new AlertDialog.Builder(PageAddSomething.this.context);  
                     
	                TextView myMsg = new TextView(PageAddSomething.this.context);  
	                myMsg.setText(msg.obj.toString());  
	                myMsg.setGravity(Gravity.CENTER_HORIZONTAL);  
	                popupBuilder98.setView(myMsg);  
	                popupBuilder98.show();
	                break;
	            }
	        }
	    };
	    
	    // A page recreated after rotation or process death takes its values from the Bundle
	    // written by onSaveInstanceState. The keys here must match the ones used there.
	    if (savedInstanceState != null) {
	        type = savedInstanceState.getString("type");
	        title = savedInstanceState.getString("title");
	        thatUserId = savedInstanceState.getInt("thatUserId");
	        infoText = savedInstanceState.getString("infoText");
	        articleID = savedInstanceState.getInt("articleID");
	        replyCommentID = savedInstanceState.getInt("replyCommentID");
	        newPostCategory= savedInstanceState.getInt("newPostCategory");
	        defaultContent= savedInstanceState.getString("defaultContent");
	        //从保存实例的Bundle里获取上面的参数
	    } else {
	    	// The launching intent must carry "userId" as a decimal string, because
	    	// Integer.parseInt fails on null or on text that is not a number. Missing int extras
	    	// default to 0.
	    	Intent intent = getIntent();
			type = intent.getStringExtra("type");
			title = intent.getStringExtra("title");
			thatUserId = Integer.parseInt(intent.getStringExtra("userId"));
			infoText=intent.getStringExtra("info");
			articleID=intent.getIntExtra("articleId",0);
			replyCommentID=intent.getIntExtra("commentId",0);
			newPostCategory=intent.getIntExtra("postType",0);
			//从intent里获取上面的参数
			if (intent.hasExtra("defaultContent")) {
				defaultContent = intent.getStringExtra("defaultContent");
			} else {
				defaultContent = "";
			}
	    }
	    
	    ((TextView)findViewById(R.id.pageTitle)).setText(title);
	    
	    // The list starts empty on every creation. Photos picked before a rotation are not
	    // restored here.
	    imageData = new LinkedList<ImageDataItem>();
	    rootView = ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);  
        // This listener reads imageShowBlock, which is assigned below. It works because global
        // layout callbacks fire only after onCreate has returned.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
		        // Full window height minus the content view's height. A difference over 100 pixels
		        // is taken to mean the soft keyboard is taking up space.
		        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
		        // 高度不变时不再设置，否则每次布局都引起新一轮布局，永不停止
		        if (imageShowBlock.getLayoutParams().height == (heightDiff > 100 ? 0 : myApp.getPxFromDp(100))) return;
		        if (heightDiff > 100) {
			        // 说明软键盘还出现着，隐藏图片区域
		        	ViewGroup.LayoutParams infLayout = imageShowBlock.getLayoutParams();
		        	infLayout.height = 0;
		        	imageShowBlock.setLayoutParams(infLayout);
		        } else {
			        // 说明软键盘不在，恢复图片区域的高度
		        	ViewGroup.LayoutParams infLayout = imageShowBlock.getLayoutParams();
		        	infLayout.height = myApp.getPxFromDp(100);
		        	imageShowBlock.setLayoutParams(infLayout);
		        }
			}
		});
	    
	    // The photo strip starts with height 0. The first global layout with no keyboard showing
	    // opens it to 100dp.
	    imageShowBlock = (RelativeLayout)findViewById(R.id.post_page_component_image_block);
	    ViewGroup.LayoutParams iamgeBlocknfLayout = imageShowBlock.getLayoutParams();
	    iamgeBlocknfLayout.height = 0;
	    imageShowBlock.setLayoutParams(iamgeBlocknfLayout);
	    
	    contentTitle = findViewById(R.id.post_content_title_block);
	    contentText = ((EditText)findViewById(R.id.editTextContent));

	    // A non-empty default only pre-fills the body. For a new post, checkIfCanAddPost may
	    // replace it later with the server's default.
	    if (!defaultContent.equals("")) {
	    	contentText.setText(defaultContent);
	    }
	    
	    titleText = ((EditText)findViewById(R.id.editTextTitle));
	    contentInfo = findViewById(R.id.post_page_component_info);
	    sendBtn = ((Button)findViewById(R.id.page_title_right_send_btn));
	    sendBtn.setVisibility(View.VISIBLE);
	    backBtn = (Button) findViewById(R.id.btnBack);
	    bottomFunctionBlock =  findViewById(R.id.post_page_component_bottom);
	    
	    chooseGalleryBtn =  (Button) findViewById(R.id.post_page_choose_gallery_image_btn);
	    takeCameraBtn =  (Button) findViewById(R.id.post_page_take_camera_image_btn);
	    hideKeyboardBtn =  (Button) findViewById(R.id.post_page_hide_keyboard_image_btn);
	    
	    
	    // Hiding the keyboard makes heightDiff drop below 100, so the layout listener then brings
	    // back the photo strip.
	    hideKeyboardBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
	    		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
	    		inputManager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 
	    		           InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	    
	    takeCameraBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doTakePhoto();
			}
		});
	    
	    chooseGalleryBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				doOpenGallery();
			}
		});
	    
	    backBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goBackToPre(false);
			}
			
		});
	    
	    //初始化getPostPermission  检查是否能发这类帖子，以及对应的显示内容
	    if (type.equals("newPost")) {
	    	// Only new posts need server permission. Messages, comments and added content skip the
	    	// check.
	    	checkIfCanAddPost(newPostCategory);
	    } else {
	    	//非new post时不需要检查是否能发，直接初始化
	    	initAddSomethingPage();
	    }
	}
	
	//根据获取的发布信息参数初始化发布页
	public void initAddSomethingPage() {
		// Configures the form for the type. Unused blocks are hidden by setting their height to 0
		// instead of changing visibility. The send button gets a listener that checks the input
		// and then calls the matching send method. Focus goes to the first field the user must
		// fill in.
		if (type.equals("sendMsg")) {
			ViewGroup.LayoutParams layoutParams = contentTitle.getLayoutParams();
			layoutParams.height = 0;
			contentTitle.setLayoutParams(layoutParams);
			ViewGroup.LayoutParams infLayout = contentInfo.getLayoutParams();
			infLayout.height  = 0;
			contentInfo.setLayoutParams(infLayout);
			
			sendBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Text is trimmed, so input made only of spaces counts as empty. A message
					// with no text but at least one photo is still sent.
					String contentString = contentText.getText().toString().trim();
					if (contentString.equals("") && imageData.size() == 0) {
			            Message message = new Message();
			            message.what = 99;
			            message.obj = "亲你没有输入任何内容哦";
			            handler.sendMessage(message);
					} else {
						sendMsg(contentString);
					}
				}
			});
	
			contentText.setFocusable(true);
			contentText.requestFocus();
			
		} else if (type.equals("sendComment")) {
			ViewGroup.LayoutParams layoutParams = contentTitle.getLayoutParams();
			layoutParams.height = 0;
			contentTitle.setLayoutParams(layoutParams);
			
			//显示回复对象的说明信息
			((TextView)(contentInfo.findViewById(R.id.post_page_text_info))).setText(infoText);
				
			sendBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					String contentString = contentText.getText().toString().trim();
					if (contentString.equals("") && imageData.size() == 0) {
			            Message message = new Message();
			            message.what = 99;
			            message.obj = "亲你没有输入任何内容哦";
			            handler.sendMessage(message);
			            contentText.setFocusable(true);
						contentText.requestFocus();
					} else {
						sendComment(articleID, thatUserId, replyCommentID, contentString);
					}
				}
			});
			contentText.setFocusable(true);
			contentText.requestFocus();
			
		} else if (type.equals("newPost")) {
			// A new post keeps its title block visible. Only the info line is collapsed.
			ViewGroup.LayoutParams infLayout = contentInfo.getLayoutParams();
			infLayout.height  = 0;
			contentInfo.setLayoutParams(infLayout);
			
			sendBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					String titleString = titleText.getText().toString().trim();
					String contentString = contentText.getText().toString().trim();
					// The title is required, even when the body or a photo is present. Its check
					// comes first, so an empty title is reported before an empty body.
					if (titleString.equals("")) {
			            Message message = new Message();
			            message.what = 99;
			            message.obj = "标题不能为空哦";
			            handler.sendMessage(message);
			            titleText.setFocusable(true);
					    titleText.requestFocus();
					} else if (contentString.equals("") && imageData.size() == 0) {
			            Message message = new Message();
			            message.what = 99;
			            message.obj = "亲你没有输入任何内容哦";
			            handler.sendMessage(message);
			            contentText.setFocusable(true);
						contentText.requestFocus();
					} else {
						// "new" marks a fresh post, and 0 means there is no original post ID.
						sendPost(titleString, contentString, "new", newPostCategory, 0);
					}
				}
			});
			
			titleText.setFocusable(true);
			titleText.requestFocus();
		} else if (type.equals("addPostContent")) {
			// Adding to an existing post hides both the title and the info blocks; only the body
			// and photos remain.
			ViewGroup.LayoutParams layoutParams = contentTitle.getLayoutParams();
			layoutParams.height = 0;
			contentTitle.setLayoutParams(layoutParams);
			
			ViewGroup.LayoutParams infLayout = contentInfo.getLayoutParams();
			infLayout.height  = 0;
			contentInfo.setLayoutParams(infLayout);
	
			sendBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					String contentString = contentText.getText().toString().trim();
					if (contentString.equals("") && imageData.size() == 0) {
			            Message message = new Message();
			            message.what = 99;
			            message.obj = "亲你没有输入任何内容哦";
			            handler.sendMessage(message);
			            contentText.setFocusable(true);
						contentText.requestFocus();
					} else {
						addPostContent(contentString, articleID);
					}
				}
			});
			
			contentText.setFocusable(true);
			contentText.requestFocus();
		} 
	}
	
	/**
	 * Stores the same eight values that onCreate reads back when savedInstanceState is not null.
	 * The typed text is not among them, and neither is imageData.
	 */
	@Override
	//activity转屏时保持变量不变
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", type);
        outState.putString("title", title);
        outState.putInt("thatUserId", thatUserId);
        outState.putString("infoText", infoText);
        outState.putInt("articleID", articleID);
        outState.putInt("replyCommentID", replyCommentID);
        outState.putInt("newPostCategory", newPostCategory);
        outState.putString("defaultContent", defaultContent);
    }
	
	//检查当前用户是否能在该版块发帖
	public void checkIfCanAddPost(int postGenus) {
		// Posts the section ID as genusId. On a reply with status "done", all six fields must be
		// present; getString throws on a missing one, and that throw falls through to the generic
		// error toast.
		String apiUrl = getResources().getString(R.string.api_url) + 
				getResources().getString(R.string.api_function_check_if_can_add_post);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("genusId", postGenus+"");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
           @Override
           public void onFinish() {
               super.onFinish();
           }

           @Override
           public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                   Throwable error) {
               super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = 99;
	            message.obj = "出错了，请稍后重试";
	            handler.sendMessage(message);
           }

           @Override
           public void onSuccess(String response) {
        	   try {
				   // The useful payload is under the top-level "data" object. A reply without it
				   // throws JSONException and ends in message 99.
				   JSONObject dataJson = new JSONObject(response).getJSONObject("data");
				   if (dataJson.getString("status").equals("done")) {
					   String ifICanPost = dataJson.getString("ifICanPost");
					   String canNotPostReason = dataJson.getString("canNotPostReason");
					   String ifShowPostAlertBeforePost = dataJson.getString("ifShowPostAlertBeforePost");
					   String theShowPostAlertBeforePost = dataJson.getString("theShowPostAlertBeforePost");
					   String ifShowPostAlertBeforePostAskToAgree = dataJson.getString("ifShowPostAlertBeforePostAskToAgree");
					   String theDefaultContent = dataJson.getString("theDefaultContent");
					   
					   // The only "yes" values counted are the literal string "yes". Any other
					   // value takes the negative branch.
					   if (ifICanPost.equals("yes")) {//说明当前用户符合发帖条件，可以发帖
						   defaultContent = theDefaultContent;
						   // The server default goes in only while the body is still empty, so
						   // text the user has already typed is kept.
						   if (contentText.getText().toString().equals("")) {//用户还没写内容时才填上默认内容
							   contentText.setText(defaultContent);
						   }
						   if (ifShowPostAlertBeforePost.equals("yes")) {//如果这种帖子发帖前显示有理规范
							   if (ifShowPostAlertBeforePostAskToAgree.equals("yes")) {//需要用户确认同意有理规范
								   Message message = new Message();
								   message.what = 95;
						            message.obj = theShowPostAlertBeforePost;
						            handler.sendMessage(message);
							   } else {//不需要用户确认同意有理规范
								   Message message = new Message();
								   message.what = 96;
						           // The notice text gets a fixed prefix here. Message 95 passes
						           // the text unchanged.
						           message.obj = "发帖提示：" + theShowPostAlertBeforePost;
						           handler.sendMessage(message);
							   }
						   } else {//不需要发前提示有理规范
							   Message message = new Message();
							   message.what = 93;
					           handler.sendMessage(message);
						   }
					   } else {//不符合发帖条件，用Alert告诉用户发帖失败的原因
						   Message message = new Message();
						   message.what = 94;
				            message.obj = canNotPostReason;
				            handler.sendMessage(message);
					   }
				   } else {
					   // A status other than "done" also refuses posting, using the server's
					   // "error" text as the reason. This message closes the page.
					   Message message = new Message();
					   message.what = 94;
			            message.obj = dataJson.getString("error");
			            handler.sendMessage(message);
				   }
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 99;
		            message.obj = "出错了，请重试";
		            handler.sendMessage(message);
				}
           }
       });
	}
	 
	/**
	 * Sends a private message through the same endpoint as sendComment. articleID and
	 * replyCommentID are fixed at "0", and commentType is "personalMessage". myApp.getPostPara
	 * turns the map into request parameters before the photo files are added.
	 */
	public void sendMsg(String comment) {
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url) + 
				getResources().getString(R.string.api_function_send_msg);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("articleID", "0");
		myHashMap.put("replyUserID", thatUserId+"");
		myHashMap.put("replyCommentID", "0");
		//为0表示用户回复时只针对贴子
		myHashMap.put("comment", comment);
		myHashMap.put("commentType", "personalMessage");
		//"articleComment" or "personalMessage"
		RequestParams para = myApp.getPostPara(myHashMap);
		// The loop counter starts at 1 so the field names are imageFileUploaded1,
		// imageFileUploaded2, and so on; i-1 converts that back to the list index. A missing file
		// throws FileNotFoundException, which skips just that photo, and the rest are still sent.
		if (imageData.size() > 0) {
			for (int i=1;i<=imageData.size();i++) {
				ImageDataItem theImage = imageData.get(i-1);
				File myFile = new File(theImage.imageToUploadPath+"/"+theImage.imageToUploadName);
				try {
					para.put("imageFileUploaded"+i, myFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		// 300000 ms is five minutes, which leaves time for the photo uploads.
		client.setTimeout(300000);
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
           @Override
           public void onFinish() {
               super.onFinish();
               pd.hide();
           }
           
           @Override
           public void onFailure(Throwable error, String content)
           {
        	   pd.hide();
        	   Message message = new Message();
       			message.what = 99;
	            message.obj = "出错了！请稍后再试";
	            handler.sendMessage(message);
           }

           @Override
           public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					// When "status" is null or absent, nothing happens and the user stays on the
					// page. The spinner is still hidden by onFinish.
					if (!dataJson.isNull("status")) {
						if (dataJson.getString("status").equals("done")) {
							Message message = new Message();
							message.what = 99;
				            message.obj = "发送成功";
				            handler.sendMessage(message);
				            // The success toast is posted first, then the page closes with refresh
				            // "yes" so the previous page reloads.
				            goBackToPre(true);
						} else {
							String errorString = dataJson.getString("error");
							Message message = new Message();
							message.what = 98;
				            message.obj = errorString;
				            handler.sendMessage(message);
						} 
					}
				} catch (JSONException e) {
					Message message = new Message();
					message.what = 99;
		            message.obj = "出错了！请稍后再试";
		            handler.sendMessage(message);
				}
           }
       });
	}
	 
	/**
	 * Sends a comment on an article. theReplyCommentID 0 addresses the article itself, and a
	 * non-zero value replies to that comment. Photos are attached the same way as in sendMsg.
	 */
	public void sendComment(int theArticleId,int theReplyUserID,int theReplyCommentID,String contentStr) {
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url) + 
				getResources().getString(R.string.api_function_send_msg);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("articleID", theArticleId+"");
		myHashMap.put("replyUserID", theReplyUserID+"");
		myHashMap.put("replyCommentID", theReplyCommentID+"");
		//为0表示用户回复时只针对贴子
		myHashMap.put("comment", contentStr);
		myHashMap.put("commentType", "articleComment");
		//"articleComment" or "personalMessage"
		RequestParams para = myApp.getPostPara(myHashMap);
		if (imageData.size() > 0) {
			for (int i=1;i<=imageData.size();i++) {
				ImageDataItem theImage = imageData.get(i-1);
				File myFile = new File(theImage.imageToUploadPath+"/"+theImage.imageToUploadName);
				try {
					para.put("imageFileUploaded"+i, myFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(300000);
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
           @Override
           public void onFinish() {
               super.onFinish();
               pd.hide();
           }
           
           @Override
           public void onFailure(Throwable error, String content)
           {
        	   pd.hide();
        	   Message message = new Message();
       			message.what = 99;
	            message.obj = "出错了！请稍后再试";
	            handler.sendMessage(message);
           }

           @Override
           //status done的时候 客户端要关闭页面，否则弹出服务器返回的错误信息
           public void onSuccess(String response) {
        	   // The spinner is hidden here as well as in onFinish. Calling hide on a dialog that
        	   // is already hidden has no further effect.
        	   pd.hide();
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("status")) {
						if (dataJson.getString("status").equals("done")) {
							Message message = new Message();
							message.what = 99;
				            message.obj = "发送成功";
				            handler.sendMessage(message);
				            goBackToPre(true);
						} else {
							String errorString = dataJson.getString("error");
							Message message = new Message();
							message.what = 98;
				            message.obj = errorString;
				            handler.sendMessage(message);
						} 
					}
				} catch (JSONException e) {
					Message message = new Message();
					message.what = 99;
		            message.obj = "出错了！请稍后再试";
		            handler.sendMessage(message);
				}
           }
       });
	}
	 
	 /**
	  * First of two requests for a new post: it saves the post, and setNewPostActive then
	  * activates it. onFinish does not hide the spinner here, so it stays up from save through
	  * activation; every branch that stops the chain hides it explicitly.
	  */
	 public void sendPost(String titleStr,String contentStr,
			 String sendPostStatus,int postCategory,int originalPostId) {
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url) + 
				getResources().getString(R.string.api_function_send_article);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("postTitle", titleStr);
		myHashMap.put("postContent", contentStr);
		myHashMap.put("postType", sendPostStatus);
		myHashMap.put("postCategory", postCategory+"");
		// Sent as "postID". addPostContent uses the key "postId" on the same endpoint.
		myHashMap.put("postID", originalPostId+"");
		RequestParams para = myApp.getPostPara(myHashMap);
		if (imageData.size() > 0) {
			for (int i=1;i<=imageData.size();i++) {
				ImageDataItem theImage = imageData.get(i-1);
				File myFile = new File(theImage.imageToUploadPath+"/"+theImage.imageToUploadName);
				try {
					para.put("imageFileUploaded"+i, myFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(300000);
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
           @Override
           public void onFinish() {
               super.onFinish();
           }
           
           @Override
           public void onFailure(Throwable error, String content) {
        	   pd.hide();
				Message message = new Message();
	   			message.what = 99;
		        message.obj = "出错了！请稍后再试";
		        handler.sendMessage(message);
           }

           @Override
           public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("status")) {
						if (dataJson.getString("status").equals("done")) {
							//帖子保存成功后再激活帖子
							int backPostID =  dataJson.getInt("postID");
							setNewPostActive(backPostID);
						} else {
							pd.hide();
							String errorString = dataJson.getString("error");
							Message message = new Message();
							message.what = 98;
				            message.obj = errorString;
				            handler.sendMessage(message);
						} 
					}
				} catch (JSONException e) {
					pd.hide();
					Message message = new Message();
					message.what = 99;
		            message.obj = "出错了！请稍后再试";
		            handler.sendMessage(message);
				}
           }
       });
	}
	 
	 //激活刚发布的帖子
	 public void setNewPostActive(int postId) {
		// Second request of the new-post flow. It sends the postId returned by sendPost. Only when
		// this succeeds does the page report success and close with a refresh.
		String apiUrl = getResources().getString(R.string.api_url) + 
				getResources().getString(R.string.api_function_active_article);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("postId", postId+"");
		RequestParams para = myApp.getPostPara(myHashMap);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(300000);
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
           @Override
           public void onFinish() {
               super.onFinish();
           }
           
           @Override
           public void onFailure(Throwable error, String content)
           {
        	   // Hides the spinner that sendPost left showing.
        	   pd.hide();
        	   Message message = new Message();
       			message.what = 99;
	            message.obj = "出错了！请稍后再试";
	            handler.sendMessage(message);
           }

           @Override
           public void onSuccess(String response) {
        	   // Hidden before parsing, so every result path leaves the spinner closed.
        	   pd.hide();
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("status")) {
						if (dataJson.getString("status").equals("done")) {
							Message message = new Message();
							message.what = 99;
				            message.obj = "发送成功";
				            handler.sendMessage(message);
				            goBackToPre(true);
						} else {
							String errorString = dataJson.getString("error");
							Message message = new Message();
							message.what = 98;
				            message.obj = errorString;
				            handler.sendMessage(message);
						} 
					}
				} catch (JSONException e) {
					pd.hide();
					Message message = new Message();
					message.what = 99;
		            message.obj = "出错了！请稍后再试";
		            handler.sendMessage(message);
				}
           }
       });
	}
	 
	 
	 /**
	  * Appends content to an existing post through the article endpoint, with postType "add" and
	  * the target in "postId". Photos are attached as in the other send methods.
	  */
	 public void addPostContent(String contentString,int articleID) {
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url) + 
				getResources().getString(R.string.api_function_send_article);
		HashMap<String,String> myHashMap=new HashMap<String,String>();
		myHashMap.put("postContent", contentString);
		myHashMap.put("postType", "add");
		myHashMap.put("postId", articleID+"");
		RequestParams para = myApp.getPostPara(myHashMap);
		if (imageData.size() > 0) {
			for (int i=1;i<=imageData.size();i++) {
				ImageDataItem theImage = imageData.get(i-1);
				File myFile = new File(theImage.imageToUploadPath+"/"+theImage.imageToUploadName);
				try {
					para.put("imageFileUploaded"+i, myFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(300000);
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
           @Override
           public void onFinish() {
               super.onFinish();
               pd.hide();
           }
           
           @Override
           public void onFailure(Throwable error, String content)
           {
        	   pd.hide();
        	   Message message = new Message();
       			message.what = 99;
	            message.obj = "出错了！请稍后再试";
	            handler.sendMessage(message);
           }

           @Override
           public void onSuccess(String response) {
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					if (!dataJson.isNull("status")) {
						if (dataJson.getString("status").equals("done")) {
							Message message = new Message();
							message.what = 99;
				            message.obj = "发送成功";
				            handler.sendMessage(message);
				            goBackToPre(true);
						} else {
							String errorString = dataJson.getString("error");
							Message message = new Message();
							message.what = 98;
				            message.obj = errorString;
				            handler.sendMessage(message);
						} 
					}
				} catch (JSONException e) {
					Message message = new Message();
					message.what = 99;
		            message.obj = "出错了！请稍后再试";
		            handler.sendMessage(message);
				}
           }
       });
	}
	 
	/**
	 * The system back key follows the same path as the on-screen back button. It reports no
	 * refresh.
	 */
	@Override
	public void onBackPressed () {
		goBackToPre(false);
	}
	 
	/**
	 * Always returns RESULT_OK. The caller is meant to read the "refresh" extra: "yes" after a
	 * successful send, "no" on a plain exit.
	 */
	public void goBackToPre(boolean successful) {//successful值表示上一步操作是否更新了pre page要展现的数据
		 Intent intent = new Intent();
		 intent.putExtra("refresh",successful ? "yes" : "no");
		 setResult(RESULT_OK, intent);  
		 finish(); 
	 }
	 
	/**
	 * Blocks a new pick once the limit is reached. For example, with 2 photos already in imageData
	 * and allowedUploadCount 2, only the toast is shown.
	 */
	private void doOpenGallery(){
		if (imageData.size() >= allowedUploadCount) {
			Message message = new Message();
			message.what = 99;
			message.obj = "一次最多只能上传"+allowedUploadCount+"张照片";
			handler.sendMessage( message);
		} else {
			// API 19 and lower use ACTION_GET_CONTENT. Later versions use ACTION_OPEN_DOCUMENT,
			// whose result allows the persistable permission that onActivityResult takes. Both
			// filter on JPEG only.
			if(Build.VERSION.SDK_INT<=19){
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
	}
	
	//拍照的方法
	private void doTakePhoto(){
		// Uses the same limit check as doOpenGallery. The camera app is asked to write the
		// full-size photo to a fixed file in the external storage root, which onActivityResult
		// reads back from the same path.
		if (imageData.size() >= allowedUploadCount) {
			Message message = new Message();
			message.what = 99;
			message.obj = "一次最多只能上传"+allowedUploadCount+"张照片";
			handler.sendMessage( message);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),tempImageOriginalName+".jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, PHOTO_WITH_CAMERA);
		}
	}
	
	//处理拍照或从相册选图返回的结果
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Cancelled or failed results are ignored. Each accepted image becomes a file path handed
		// to resolvePicGetted.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case PHOTO_WITH_CAMERA:{//拍照
				// EXTRA_OUTPUT was set, so the photo is read from the file the camera was asked to
				// write rather than from the returned intent.
				String picPath = Environment.getExternalStorageDirectory()+"/"+tempImageOriginalName+".jpg";
				resolvePicGetted(picPath);
				break;
			}
			case CHOOSE_PICTURE:
			case CHOOSE_PICTURE_44:{//从相册里选取
				Uri originalUri=null;
				if (requestCode==CHOOSE_PICTURE) {
					originalUri=data.getData();
				} else if (requestCode==CHOOSE_PICTURE_44) {
					originalUri=data.getData();
					// Keeps only the read and write grant bits from the returned intent, and asks
					// the content resolver to keep those grants.
					final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
				}
				// The string from MyApp.getPath is used as a filesystem path by resolvePicGetted
				// and getImageThumbnailAndSave.
				String selectedImagePath = MyApp.getPath(context,originalUri);
			    resolvePicGetted(selectedImagePath);
				break;
			}
			}
		}
	}
	
	
	/**
	 * One picked photo. The upload path and name locate the resized JPEG sent with the request,
	 * and imageBlock is its thumbnail view in the strip, used for margins and removal.
	 */
	public static class ImageDataItem {
		public String imageOriginalName;
		public String imageToUploadPath;
		public String imageToUploadName;
		public View imageBlock;
	}
	
	// 保存图片到SD Card
	public static boolean savePhotoToSDCard(String path, String photoName,
			Bitmap photoBitmap) {
		// Nothing is written when external storage isn't mounted. True only when the JPEG was
		// written.
		boolean saved = false;
		// Parent directories are created as needed. On either exception the partly written file is
		// deleted, and the stream is closed in every case.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					// Quality 90 on the 0–100 JPEG scale. The flush and the true result happen
					// only when compress reports success.
					if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90,
							fileOutputStream)) {
						fileOutputStream.flush();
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
	
	/**
	 * Makes a resized, correctly rotated copy of the picked photo under a new unique name, then
	 * adds a 100dp thumbnail with a delete button to the strip and records the item in imageData.
	 * If resizing fails, only an error toast is shown and nothing is added.
	 */
	public void resolvePicGetted(String picPath) {
		String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		ImageDataItem theImageData = new ImageDataItem();
		theImageData.imageToUploadName = tempImageToUploadNameEx+(new Date()).getTime()+".jpg";
		theImageData.imageToUploadPath = savePath;
        // 640 is the target width in pixels for upright images. getImageThumbnailAndSave uses 1000
        // for images rotated by 90 or 270 degrees.
        boolean ifsuccessfull = getImageThumbnailAndSave(picPath, 640 , savePath, theImageData.imageToUploadName);
         
        if (ifsuccessfull) {
        	LayoutInflater inflater = LayoutInflater.from(context);
	        final View imageThumbContainer = inflater.inflate(R.layout.view_model_post_image_thumb_item, null);
	        BitmapFactory.Options opts=new BitmapFactory.Options();   
	        opts.inSampleSize = 64;   
	        // The thumbnail is decoded from the resized copy that was just saved, not from the
	        // original.
	        Bitmap bitmap =BitmapFactory.decodeFile(savePath +"/"+ theImageData.imageToUploadName);    
	        ImageView theImage  = (ImageView)imageThumbContainer.findViewById(R.id.theimageThumbView);
	        theImage.setImageBitmap(bitmap);
	        theImageData.imageBlock = imageThumbContainer;
	       
	        // A final copy lets the click listener remove exactly this item from imageData.
	        final ImageDataItem theImageData2 = theImageData;
	        View deleteBtn = imageThumbContainer.findViewById(R.id.addSomethingDeleteImageBtn);
	        deleteBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((ViewGroup)imageShowBlock).removeView(imageThumbContainer);
					imageData.remove(theImageData2);
				}
	        });
			
	        ((ViewGroup)imageShowBlock).addView(imageThumbContainer);
	        ViewGroup.LayoutParams imageThumbContainerinfLayout = imageThumbContainer.getLayoutParams();
	        imageThumbContainerinfLayout.width = myApp.getPxFromDp(100);
	        imageThumbContainerinfLayout.height = myApp.getPxFromDp(100);
	        imageThumbContainer.setLayoutParams(imageThumbContainerinfLayout);
	        // Added after the view, so the margin loop below covers the new item too.
	        imageData.add(theImageData);
	        
	        // Places thumbnails a third of the screen width apart. For example, on a
	        // 1080-pixel-wide screen the margin is 360, so item 0 starts at 0 and item 1 at 360.
	        int margin = myApp.getScreenWidth() / 3;
	        for (int i=0;i<imageData.size();i++) {
	        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageData.get(i).imageBlock.getLayoutParams();
	            params.setMargins(margin*i, 0, 0, 0);  
	            imageData.get(i).imageBlock.setLayoutParams(params);
	        }
        } else {
        	Message message = new Message();
			message.what = 99;
			message.obj = "添加图片出错了，请缩小一下图片或者换一张试试";
			handler.sendMessage( message);
        }
	}
	 
	 	// 按照本地路径型如"/mnt/sdcard/xxx.jpg获得decode后缩小的缩略图“
	     private boolean getImageThumbnailAndSave(String imagePath, int toWidth, String toSavePath,String toSaveName) {
	    	 // Reads the EXIF orientation, decodes a downsampled bitmap, scales it to the target
	    	 // width, rotates it upright and saves it as JPEG. Returns false when the image cannot
	    	 // be decoded, when reading throws IOException, or when the save fails.
	    	 boolean ifSuccessfull = true;
	         try{
	             File f = new File(imagePath);
	             
	             //获取可交换图片信息操作类
	             ExifInterface ei = new ExifInterface(f.getPath());
	             //用于保存图片旋转方向
				 int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				 // Only the three rotation tags set an angle. Flip or unknown orientations stay at
				 // 0, so such images are not rotated.
				 int angle = 0;
					//根据图片各个方向旋转图片
				 if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
					 angle = 90;
				 } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
					 angle = 180;
				 } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
					 angle = 270;
				 } else if (orientation == ExifInterface.ORIENTATION_NORMAL){
					 angle = 0;
				 }
				 Matrix mat = new Matrix();
				 mat.postRotate(angle);
	             
	             int width = toWidth;
	             // For sideways photos the limit rises to 1000. It applies to the stored width,
	             // which becomes the height after rotation.
	             if (angle == 90 || angle == 270) {
	            	 width = 1000;
	             }
	             
	             // 获取这个图片的宽和高
	             BitmapFactory.Options options = new BitmapFactory.Options();
	             // The first decode reads only the dimensions, which fill outWidth and outHeight,
	             // without allocating pixels.
	             options.inJustDecodeBounds = true;        
	             BitmapFactory.decodeFile(imagePath, options);
	             
	             options.inJustDecodeBounds = false;
	             int h = options.outHeight;
	             int w = options.outWidth;    
	             int newWidth = w,newHeight = h; //存储压缩后的宽度和高度 
	             // Keeps the aspect ratio when shrinking. For example, a 3000×2000 image with
	             // width 640 gets newWidth 640 and newHeight (int)(640/3000×2000) = 426. Smaller
	             // images keep their size.
	             if (w > width) {
	            	  newWidth = width;
	            	  newHeight = (int)((float)width / w * h);
	             }else {
	            	  newWidth = w;
	            	  newHeight = h;
	             }
	             
	             // An integer ratio used as the decode sample size. For 3000/640 it gives 4, so
	             // the first decode is about 750 pixels wide; 0 becomes 1 for narrow images.
	             int be = w / width;  
	             if(be<=0) be=1;
	             options.inSampleSize = be;
	             Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
	             // extractThumbnail scales to exactly newWidth×newHeight and recycles the input
	             // bitmap. Given a null bitmap it returns null, which is then reported as a
	             // failure.
	             bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	             if (bitmap == null) {//不是能解码的图片
	            	 return false;
	             }
	             
				 if(angle!=0){
					// Applies the rotation matrix with filtering. The unrotated bitmap is recycled
					// at once because only the rotated copy is saved.
					Bitmap correctBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
					bitmap.recycle();
					 ifSuccessfull = savePhotoToSDCard(toSavePath, toSaveName, correctBmp);
				 } else {
					 ifSuccessfull = savePhotoToSDCard(toSavePath, toSaveName, bitmap);
				 }
	         } catch(IOException e) {
	             e.printStackTrace();
	             ifSuccessfull = false;
	         }
	         return ifSuccessfull;
	    }
}
