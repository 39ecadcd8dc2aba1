package me.melvolio.melvolioAndroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits one part of a full post. The "type" extra picks the form: "titleContent" and "paragraph"
 * get a single text box, and any other value gets link text and URL fields. The result goes back
 * to the caller together with the part's index.
 */
public class PageAddFullPostContentPartActivity extends Activity {
	
	EditText editText;
	EditText editLinkText;
	EditText editLinkUrl;
	Button sendBtn;
	Button backBtn;
	String type;
	String title;
	String value;
	String linkString;
	String linkUrl;
	MyApp myApp;
	View rootView;
	int partIndex;
	//handler
    private Handler handler;
    private Context me;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=(MyApp) getApplication();
		me=this;
		
		//initiate handler
		initHandler();
		
		// "type" must come from one of these two sources; a null type throws at the first equals
		// call below.
		if(savedInstanceState != null){
			//press home button may drop data, so restore data from this
			partIndex=savedInstanceState.getInt("partIndex");
			title=savedInstanceState.getString("title");
			type=savedInstanceState.getString("type");
			value=savedInstanceState.getString("value");
			linkString=savedInstanceState.getString("linkString");
			linkUrl=savedInstanceState.getString("linkUrl");
		}else{
			//get data from previous activity
			Intent intent=getIntent();
			partIndex=intent.getIntExtra("partIndex", 0);
			title=intent.getStringExtra("title");
			type=intent.getStringExtra("type");
			value=intent.getStringExtra("value");
			linkString=intent.getStringExtra("linkString");
			linkUrl=intent.getStringExtra("linkUrl");
		}

		//display different layout according to the type of panel 
		if(type.equals("titleContent") || type.equals("paragraph")){
			setContentView(R.layout.activity_add_full_post_part_text);
		}else{
			setContentView(R.layout.activity_add_full_post_part_link);
		}

		//set page title
		TextView pageTitle=(TextView) findViewById(R.id.pageTitle);
		pageTitle.setText(title);

		//set send button
		sendBtn=(Button) findViewById(R.id.page_title_right_send_btn);
		sendBtn.setVisibility(View.VISIBLE);
		sendBtn.setText("保存");
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBackToPre(true);
			}
		});

		//set back button
		backBtn=(Button) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBackToPre(false);
			}
		});

		//add link edit box
		if(type.equals("titleContent") || type.equals("paragraph")){
			editText=(EditText) findViewById(R.id.editTextContent);
			editText.setText(value);

			//if the focus is not set to edit box here, after bring back to previous activity, the focus will not be set automatically.
			editText.setFocusable(true);
			editText.requestFocus();
		}else{
			//show link text edit field
			editLinkText=(EditText) findViewById(R.id.linkTextEdit);
			editLinkText.setText(linkString);

			//show link url edit field 
			editLinkUrl=(EditText) findViewById(R.id.linkUrlField);
			editLinkUrl.setText(linkUrl);

			//if the focus is not set to edit box here, after bring back to previous activity, the focus will not be set automatically.
			editLinkText.setFocusable(true);
			editLinkText.requestFocus();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These are the values that opened the page, not what has been typed since.
		outState.putInt("partIndex",partIndex);
		outState.putString("title", title);
		outState.putString("type", type);
		outState.putString("value", value);
		outState.putString("linkString", linkString);
		outState.putString("linkUrl", linkUrl);
	}

	@Override
	public void onBackPressed() {
		goBackToPre(false);
	}

	/**
	 * With success true, the input is checked and sent back with RESULT_OK. An empty field only
	 * shows a toast, and the page stays open. With false, the page closes with no result data.
	 */
	public void goBackToPre(boolean success){
		if(success){
			Intent i=new Intent();
			if(type.equals("titleContent") || type.equals("paragraph")){
				String backText=editText.getText().toString().trim();
				//remove breaking line, since line break is not allowed in title field
				if(type.equals("titleContent")){
					// Trimming runs first, so "  a\nb  " becomes "ab".
					backText=backText.replace("\n", "");
				}
				if(backText.equals("")){
					Message message=new Message();
					message.what=99;
					message.obj="不能发空内容";
					handler.sendMessage(message);
				}else{
					i.putExtra("backId",partIndex);
					i.putExtra("backType",type);
					i.putExtra("backText",backText);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}else{
				// Both link fields lose surrounding spaces and every line break. If either one is
				// empty, saving is blocked.
				String backUrlText=editLinkText.getText().toString().trim().replace("\n", "");
				String backUrlLink=editLinkUrl.getText().toString().trim().replace("\n", "");
				if(backUrlText.equals("")){
					Message message=new Message();
					message.what=99;
					message.obj="链接文字不能为空";
					handler.sendMessage(message);
				}else if(backUrlLink.equals("")){
					Message message=new Message();
					message.what=99;
					message.obj="链接地址不能为空";
					handler.sendMessage(message);
				}else{
					i.putExtra("backId",partIndex);
					i.putExtra("backType",type);
					i.putExtra("backUrlText",backUrlText);
					i.putExtra("backUrlLink", backUrlLink);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
				
			}
		}else{
			finish();
		}
	}
	
	/**
	 * Message 99 shows obj as a short toast; other codes are ignored.
	 */
	@SuppressLint("HandlerLeak") public void initHandler(){
        handler=new Handler(){
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
	                case 99:
	                	Toast.makeText(me, msg.obj.toString(), Toast.LENGTH_SHORT).show();
	                break;
                }
            }
        };
	}
}
