package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

import me.melvolio.melvolioAndroid.MyApp;

public class MyOnClickListener implements View.OnClickListener {

	HashMap<String, String> myVariable;
	Context context;
	MyApp myApp;
	public MyOnClickListener(HashMap<String, String> myVariable,MyApp myApp,Context context) {
		this.myVariable = myVariable;
		this.myApp = myApp;
		this.context = context;
	}

	public void onClick(View v) {
		if ( myVariable.get("todo").equals("goToArticle") ){
			int articleID = 0;
			int articleType = 0;
			// An unparsable value falls back to 0; if id parses but type does not, the id is kept
			// and the type is 0.
			try{
				articleID = Integer.parseInt(myVariable.get("id"));
				articleType = Integer.parseInt(myVariable.get("type"));
			}
			catch( NumberFormatException e ){
			}
			myApp.goToArticlePage(articleID, articleType);
		}
		else if ( myVariable.get("todo").equals("goToWeb") ){
			String url = myVariable.get("url");
			String title = myVariable.get("title");
			myApp.goToWeb(url,title);
		}
		else if ( myVariable.get("todo").equals("goToUser") ){
			String id = myVariable.get("userID");
			myApp.goToUser(Integer.parseInt(id));
		}
		else if ( myVariable.get("todo").equals("userLogin") ){
			String loginType = myVariable.get("loginType");
			myApp.login(loginType, context);
		}
		else if ( myVariable.get("todo").equals("goToMessageDetail") ){
			String thatUserId = myVariable.get("thatUserId");
			String thatUserName = myVariable.get("thatUserName");
			int thatUserUnreadMessageCount = Integer.parseInt(myVariable.get("thatUserUnreadMessageCount"));
			int thatUserUnreadMessageBadgeId = Integer.parseInt(myVariable.get("thatUserUnreadMessageBadgeId"));

			// The badge is looked up inside the clicked view, so only this row's badge is hidden.
			v.findViewById(thatUserUnreadMessageBadgeId).setVisibility(View.GONE);
			// The global unread count drops by this row's count, e.g. 10 total with 3 in this row
			// leaves 7.
			myApp.setNewMessageCount(myApp.getNewMessageCount() - thatUserUnreadMessageCount);
			myApp.goToMessageDetail(Integer.parseInt(thatUserId),thatUserName);
		}
		else if ( myVariable.get("todo").equals("sendMsg") ){
			String toUserId = myVariable.get("userID");
			myApp.goToSendMsgPage(Integer.parseInt(toUserId), "sendMsg", "发私信");
		}
	}
}
