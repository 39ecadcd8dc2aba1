/*
 * Shows a plant wiki screen inside a parent tab, with a drawer menu of categories and a grid of
 * plants for the chosen one. Picking a category calls startSwitch, which shows a spinner and runs
 * fetchWikiData on a worker thread; that thread fills the shared plants list from the local
 * database or from the server, then sends message 1 so the handler on the UI thread binds the list
 * to the grid. Two polling runnables start in onResume or onRestart and stop in onPause or onStop.
 * They post messages 3 and 4, so the handler fetches badge counts about every ten seconds and
 * redraws the parent tab's badges every two seconds. selectedMenuItem decides what fetchWikiData
 * loads, so it must be set before startSwitch runs.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import me.melvolio.melvolioAndroid.DB.Plant;
import me.melvolio.melvolioAndroid.module.WikiIconGridAdapter;
import me.melvolio.melvolioAndroid.module.WikiMenuListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainWikiActivity extends Activity {
	
	private Context context;
	private MyApp myApp;
	private Handler handler;
	/**
	 * Shared by the worker thread, which replaces the reference for local queries, and the UI
	 * thread, which clears and refills it for server results; bindSwitchData hands it to the grid
	 * adapter.
	 */
	private ArrayList<Plant> plants;
	private ListView menuListView;
	private GridView plantGridView;
	/**
	 * Its type string picks the data source in fetchWikiData, and its showName is put on the menu
	 * button and compared with the button text to detect a re-selection.
	 */
	public MyApp.WikiListItem selectedMenuItem;
	private WikiMenuListAdapter menuAdapter;//侧拉布局
	private WikiIconGridAdapter iconAdapter;//九宫格布局
	private ProgressDialog pbSwitch;//加载中对话框
	private Button showMenuBtn;
	private Button searchBtn;
	private Button addwikiBtn;
	private View MenuContaner;//侧拉布局的容器
	private updateBadgeViewThread updateRun;
	private fetchBadgeThread fetchRun;
	private View badgeAccount;//父Tab上的角标视图
	private View badgeMore;//父Tab上的角标视图
	/**
	 * Request code given to the login check when a user who is not logged in picks the like
	 * category.
	 */
	static int LOGIN = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wiki);

		
		myApp = (MyApp) getApplication();//引入全局公用变量
		context = this;

		pbSwitch = new ProgressDialog(this);//加载等待框
	    pbSwitch.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pbSwitch.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    pbSwitch.setCancelable(false);
	    pbSwitch.setCanceledOnTouchOutside(false);
	    pbSwitch.setMessage("加载中");
		
	    // Message codes: 1 binds loaded data, 2 shows an error, 3 starts a badge request, 4
	    // redraws badges from the app-wide counters, and 99 shows msg.obj as a toast.
	    handler = new Handler(){//多线程的回调方法
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case 1:
					//生成栏目的信息
					pbSwitch.hide();//把等待框隐藏
					bindSwitchData();//把数据载入到视图
					break;
				case 2:
					pbSwitch.hide();//把等待栏隐藏
					Toast.makeText(MainWikiActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					getBadgeInfo();//获得徽章信息
					break;
				case 4:
					myApp.refreshBadge(badgeAccount,badgeMore);//更新红点和数字
					break;
				case 99:
					// The sender must put a non-null object in obj, since its text is shown as is.
					Toast.makeText(MainWikiActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		
		//自动更新红点和数字
		badgeAccount = getParent().findViewById(R.id.main_tab_user_page_badge_account);
		// The badge views belong to the parent tab activity, so this screen only works when hosted
		// inside a parent.
		badgeMore = getParent().findViewById(R.id.main_tab_user_page_badge_more);
		// Drawn once right away, because the polling runnable first redraws only after its
		// two-second sleep.
		myApp.refreshBadge(badgeAccount,badgeMore);
		
		menuListView = (ListView) findViewById(R.id.wikiMenulistView);//左侧列表的视图
		plantGridView = (GridView) findViewById(R.id.wikiShowGridView);//右侧网格的视图
		
		//点击menu视图以外的地方，menu收起
		MenuContaner = findViewById(R.id.mainWikiShowMenuView);//侧拉布局的容器
		MenuContaner.setVisibility(View.GONE);//侧拉布局初始为不可见
		MenuContaner.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View thisView) {//点击侧拉布局的背景，侧拉布局消失
				thisView.setVisibility(View.GONE);
			}
		});
		
		
		showMenuBtn = (Button) findViewById(R.id.btn_show_wiki_menu);
		// Assumes the app's category list has at least one entry; this first category is loaded by
		// startSwitch at the end of onCreate.
		selectedMenuItem = myApp.wikiListItem.get(0);//获取第一个栏目的信息
		showMenuBtn.setText(selectedMenuItem.showName);
		showMenuBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View thisView) {//点击侧拉按钮时，侧拉布局出现
				MenuContaner.setVisibility(View.VISIBLE);
				//点击“显示侧拉”的按钮时，更新侧拉容器内部的视图
				if (menuAdapter == null) {//如果视图未创建，则新建listView
					menuAdapter = new WikiMenuListAdapter(context, myApp);//menuAdapter是专门生成listView的list
					menuListView.setAdapter(menuAdapter);//把相应的内容加载到listView中
					menuAdapter.notifyDataSetChanged();//把内容显示到视图上
				} 
			}
		});

		//搜索按钮的点击功能
		searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PageSearchActivity.class);
				startActivity(intent);
			}
		});
		
		//添加资料按钮的点击功能
		addwikiBtn = (Button) findViewById(R.id.btn_addwiki);
		addwikiBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				addWiki();//跳转到的添加资料界面即可
			} 
		});
		

		this.startSwitch();//加载数据

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//关闭后台的UI更新与角标刷新（及时生效的消息都在这个线程中）
		if (updateRun!=null) {
			// Clearing isLive ends the runnable's loop after its current sleep, and dropping the
			// reference lets onResume or onRestart start a fresh one.
			updateRun.isLive = false;
			updateRun = null;
		}
		//关闭后台的异步请求
		if (fetchRun!=null) {
			fetchRun.isLive = false;
			fetchRun = null;
		}
    	JPushInterface.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// onResume follows onRestart, and the null checks keep that pair from starting two copies
		// of each runnable.
		if (updateRun==null) {
			//重新回到前台的时候，开启UI更新角标线程
			updateRun = new updateBadgeViewThread();
			new Thread(updateRun).start();
		}
		
		if (fetchRun==null) {
			//开启后台异步通信
			fetchRun = new fetchBadgeThread();
			new Thread(fetchRun).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start both pollers begin here; after onPause the references are null again, so
		// new ones are started.
		if (updateRun==null) {
			//当OnCreate都进入onResume的时候，开启UI更新角标线程
			updateRun = new updateBadgeViewThread();
			new Thread(updateRun).start();
		}
		
		if (fetchRun==null) {
			//开启后台异步通信
			fetchRun = new fetchBadgeThread();
			new Thread(fetchRun).start();
		}
    	JPushInterface.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		//stop之后，也属于finish之后，所有需要关闭的线程都关闭
		if (updateRun!=null) {
			// onPause runs before onStop and normally has cleared these already, so the null
			// checks make this a no-op in that case.
			updateRun.isLive = false;
			updateRun = null;
		}
		
		//stop之后，也属于finish之后，所有需要关闭的线程都关闭
		if (fetchRun!=null) {
			fetchRun.isLive = false;
			fetchRun = null;
		}
	}
	
	/**
	 * Runs on the UI thread for message 3. It posts fixed placeholder fields and copies values
	 * from the reply's data object into app-wide counters, which message 4 later draws. A missing
	 * or null key leaves its counter unchanged, and a JSON error stops processing at that point.
	 */
	public void getBadgeInfo(){
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_all_get_badge_info);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		//伪造一个$_POST，与PC端对应上
        myHashMap.put("postId","0");
        myHashMap.put("groupGenusStr","");
        myHashMap.put("genusId","0");
        RequestParams para = myApp.getPostPara(myHashMap);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}
        	@Override
			public void onSuccess(String apiRespone) {
	        	JSONObject apiJson;
	        	try {
					apiJson = new JSONObject(apiRespone);//获得服务器返回的JSON数据
					JSONObject dataJson = apiJson.getJSONObject("data");
					if (!dataJson.isNull("commentUnread")) {
						//更新评论红点的数字
						myApp.setNewCommentCount(dataJson.getInt("commentUnread"));
					}
					if (!dataJson.isNull("messageUnread")) {
						//更新消息红点的数字
						myApp.setNewMessageCount(dataJson.getInt("messageUnread"));
					}
					if (!dataJson.isNull("appVersion")) {
						//判断客户端APP是否有新版本
						int currentVersion = Integer.parseInt(myApp.getAppVersion().replace(".", ""));
						int newestVersion = Integer.parseInt(dataJson.getString("appVersion").replace(".", ""));
						if (newestVersion>currentVersion) {
							myApp.setNewVersion(1);
						}
					}
					// Runs only once local wiki data exists; for example, local 120 against server
					// 125 sets the flag to 1, while equal ids set it to 0.
					if (myApp.wikiItemCount>0&&!dataJson.isNull("wikiNewestId")) {
						//有数据并且数值正常才开始判断
						int wikiNewestId = dataJson.getInt("wikiNewestId");
						if (myApp.wikiNewestId<wikiNewestId) {//已经有新的百科了
							myApp.setNewWikiData(1);
						} else {
							myApp.setNewWikiData(0);
						}
					}
					
				} catch (JSONException e) {
					//返回的数据有误时忽略
				}
            }
        });
	}
	
	
	/*
	 * 当点击任意一个栏目的按钮时，都执行这个方法
	 */
	public void diplayIconGrid(MyApp.WikiListItem item){
		// Title rows are headings, so tapping one does nothing.
		if (!item.type.equals("title")) {//不是标签
			// Re-picking the category already shown, matched by display name against the button
			// text, only closes the drawer.
			if(!item.showName.equals(showMenuBtn.getText())){//点击的不是当前栏目
				if(item.type.equals("like") && !myApp.userIsLogin()){//并且栏目是收藏篇，并且尚未登录
					// The like list needs an account, so a user who is not logged in goes through
					// the login check and the current selection stays as it was.
					myApp.checkLoginIfNotGotoLogin(((MainWikiActivity)context), myApp, "", "登陆就可以查看你的收藏了", LOGIN);
				} else {
					//说明用户选择了另一个栏目
					if (iconAdapter==null) {
						iconAdapter = new WikiIconGridAdapter(context, myApp);
						plantGridView.setAdapter(iconAdapter);
					}
					// Must be set before startSwitch, because the worker thread reads it to choose
					// what to load.
					selectedMenuItem = item;//记录选中的栏目
					this.startSwitch();
				}
			} else {
				//收起侧拉
				MenuContaner.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * 启动线程，加载新栏目的数据
	 */
	public void startSwitch(){
		// The spinner cannot be cancelled, and it stays up until the handler hides it on message 1
		// or 2.
		pbSwitch.show();//显示等待加载条
		plantGridView.setSelection(0);//回到顶部
		// Loading runs off the UI thread because the database queries and the sleep loop that
		// waits for the server would otherwise block the screen.
		fetchWikiData runFetch = new fetchWikiData();
		new Thread(runFetch).start();//加载数据
	}
	
	/*
	 * 把新栏目的数据加载到模板视图中
	 */
	public void bindSwitchData(){
		// Runs on the UI thread for message 1, after fetchWikiData has filled or replaced plants.
		MenuContaner.setVisibility(View.GONE);//收起侧拉
		showMenuBtn.setText(selectedMenuItem.showName);//切换caidan名称
		boolean needSetAdapter = false;
		if (iconAdapter==null) {
			needSetAdapter = true;
			iconAdapter = new WikiIconGridAdapter(context, myApp);//初始化网格适配器
		}
		iconAdapter.setItems(plants);//把数据放进适配器里面
		// The adapter is attached to the grid only when it is first created; later switches just
		// swap its items and notify.
		if (needSetAdapter) {
			plantGridView.setAdapter(iconAdapter);//把数据传递到最终的视图中
		}
		iconAdapter.notifyDataSetChanged();//刷新数据到视图里面，让数据呈现出来
	}
	
	/*
	 * 把top100数据加载到模板视图中
	 */
	public void generateTop100Plants(JSONArray top100Json) throws JSONException{
		   // Runs on the UI thread, posted by the HTTP callback. It overwrites the local plant's id,
		   // like count and name with the server values, keeping the server order.
		   plants.clear();
           for (int i = 0; i<top100Json.length(); i++) {
                   JSONObject itemJson = top100Json.getJSONObject(i);
                   Plant thePlant = myApp.mgr.queryPlantByPlantId(itemJson.getInt("wk_id"));
                   thePlant.id = itemJson.getInt("wk_id");
                   thePlant.likeCount = itemJson.getInt("wk_like_count");
                   thePlant.name_cn = itemJson.getString("wk_name_cn");
                   plants.add(thePlant);
           } 
	} 
	
	/*
	 * 获得登录用户收藏的百科
	 */
	public void generateUserLikeWiki(JSONArray likeJson) throws JSONException{
		   // Clearing first means the list holds only this reply's favorites; like the rank list,
		   // it is refilled on the UI thread.
		   plants.clear();
           for (int i = 0; i<likeJson.length(); i++) {
                   JSONObject itemJson = likeJson.getJSONObject(i);
                   Plant thePlant = myApp.mgr.queryPlantByPlantId(itemJson.getInt("id"));
                   if (thePlant.icon!=null) {//某些百科没有填写，则不显示这些老百姓查不到的新百科
	                   // Unlike the rank list, only the id and name are copied from the server
	                   // here; likeCount keeps its local value.
	                   thePlant.id = itemJson.getInt("id");
	                   thePlant.name_cn = itemJson.getString("name");
	                   plants.add(thePlant);
                   }
           }  
	}
	
	
	/*
	 * 线程--获取当前菜单的数据
	 */
	public class fetchWikiData implements Runnable{
		/**
		 * Volatile because the HTTP callback clears it while run() reads it in a loop on the
		 * worker thread.
		 */
		volatile boolean fetchingFromServer = false;
		@Override
		public void run() {
			// 生成栏目的信息
			if (selectedMenuItem.type.equals("all")) {
				// Local branches replace the plants reference outright, while the two server
				// branches keep it and let the UI thread refill it.
				plants = (ArrayList<Plant>) myApp.mgr.queryPlant();
			} else if(selectedMenuItem.type.equals("rank")) {
				// Set before posting so the wait loop below cannot exit early; onFinish clears it
				// whether the request succeeded or failed.
				fetchingFromServer = true;
				String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_wiki_top_100);
		        RequestParams para = myApp.getPostPara(null);
		        AsyncHttpClient client = new AsyncHttpClient();
		        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		               @Override
					       public void onFinish() {
					           super.onFinish();
					           fetchingFromServer = false;
					       }
		               @Override
					       public void onSuccess(String apiRespone) {
			                JSONObject apiJson;
			                try {
			                        apiJson = new JSONObject(apiRespone);//获得服务器返回的JSON数据
			                        JSONObject dataJson = apiJson.getJSONObject("data");
			                        // A null or missing top100 leaves plants as it was, so the
			                        // grid is bound again with the previous contents.
			                        if (!dataJson.isNull("top100")) {
			                        	 final JSONArray top100Json = dataJson.getJSONArray("top100");
			                        	 // The grid's list changes on the UI thread, before message 1 binds it.
			                        	 runOnUiThread(new Runnable() {
			                        		 @Override
			                        		 public void run() {
			                        			 try {
			                        				 generateTop100Plants(top100Json);
			                        			 } catch (JSONException e) {}
			                        		 }
			                        	 });
			                        }
			                } catch (JSONException e) {}
		                }
		        });
		        //等待服务器返回
		        while (fetchingFromServer) {
		               try {
		                       Thread.sleep(500);
		               } catch (InterruptedException e) {}
		        }
			} else if(selectedMenuItem.type.equals("like")) {
				
				// Same wait pattern as the rank branch, with the logged-in user's id sent as
				// accountID.
				fetchingFromServer = true;
				String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_wiki_user_like);
				HashMap<String, String> myHashMap = new HashMap<String, String>();
		        //伪造一个$_POST，与PC端对应上
		        myHashMap.put("accountID", myApp.getUserID() + "");//int型需要转换成string类型
		        RequestParams para = myApp.getPostPara(myHashMap);
		        AsyncHttpClient client = new AsyncHttpClient();
		        
		        client.post(apiUrl, para, new AsyncHttpResponseHandler() {
		               @Override
					   public void onFinish() {
					           super.onFinish();
					           fetchingFromServer = false;
					   }
		               @Override
					   public void onSuccess(String apiRespone) {
			                JSONObject apiJson;
			                try {
			                        apiJson = new JSONObject(apiRespone);//获得服务器返回的JSON数据
			                        JSONObject dataJson = apiJson.getJSONObject("data");
			                        if (!dataJson.isNull("likeWiki")) {
			                        	 final JSONArray likeJson = dataJson.getJSONArray("likeWiki");
			                        	 runOnUiThread(new Runnable() {
			                        		 @Override
			                        		 public void run() {
			                        			 try {
			                        				 generateUserLikeWiki(likeJson);
			                        			 } catch (JSONException e) {}
			                        		 }
			                        	 });
			                        }
			                } catch (JSONException e) {}
		                }
		        });
		        //等待服务器返回
		        while (fetchingFromServer) {
		               try {
		                       Thread.sleep(500);
		               } catch (InterruptedException e) {}
		        }
			} else if(selectedMenuItem.type.equals("seasonWinter")) {
				// Season and difficulty branches pass fixed codes to the database manager; for
				// example, seasonWinter passes 1 and difficultHard passes 3.
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantBySeason(1);
			} else if(selectedMenuItem.type.equals("seasonSummer")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantBySeason(2);
			} else if(selectedMenuItem.type.equals("difficultEasy")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByDifficult(1);
			} else if(selectedMenuItem.type.equals("difficultMiddle")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByDifficult(2);
			} else if(selectedMenuItem.type.equals("difficultHard")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByDifficult(3);
			} else if(selectedMenuItem.type.equals("priceLow")) {
				// Price bands are passed as lower and upper bounds of 0–20, 20–100 and 100–1000;
				// how the bounds are compared is decided by queryPlantByPrice.
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByPrice(0,20);
			} else if(selectedMenuItem.type.equals("priceMiddle")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByPrice(20,100);
			} else if(selectedMenuItem.type.equals("priceHigh")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByPrice(100,1000);
			} else if(selectedMenuItem.type.equals("family")) {
				// The family and genus branches take their id from the selected menu item itself.
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByFamily(selectedMenuItem.familyId);
			} else if(selectedMenuItem.type.equals("genus")) {
				plants = (ArrayList<Plant>) myApp.mgr.queryPlantByGenus(selectedMenuItem.genusId);
			}
			//把加载的数据，传入模板中
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}
	
	//跳转到植物详情页面
	public void gotoPlantPage(int id){
		Intent intent = new Intent(this, PagePlantDetailActivity.class);
		// The plant id travels under the extra key plantId.
		intent.putExtra("plantId", id);
		startActivity(intent);
	}
	
	public void addWiki(){
		
		// The address is the web base URL resource plus the add-wiki path resource, opened through
		// the app's web helper with a page title.
		String addWikiUrl = getResources().getString(R.string.api_app_web_url) + getResources().getString(R.string.api_web_function_add_wiki);
		
		myApp.goToWeb(addWikiUrl, "添加新资料");

	}
	
	/*
	 * 开启新线程，让UI刷新角标
	 */
	public class updateBadgeViewThread implements Runnable{
		/**
		 * Cleared from onPause or onStop; the loop checks it only after each sleep, so one more
		 * message may follow the stop.
		 */
		public boolean isLive = true;
		/**
		 * Badges are redrawn every 2000 ms from counters that getBadgeInfo updates.
		 */
		private int delayTime = 2000;
		@Override
		public void run() {
			while (isLive) {
				try {
					Thread.sleep(delayTime);
					Message message = new Message();
					message.what = 4;
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	 * 开启新线程，定时从服务器获取角标信息
	 */
	public class fetchBadgeThread implements Runnable{
		
		public boolean isLive = true;
		/**
		 * Starts at 100 ms so the first badge request goes out almost at once; after the first
		 * message it becomes 10000, so later requests come every ten seconds.
		 */
		public int delayTime = 100;
		@Override
		public void run() {
			while (isLive) {
				try {
					Thread.sleep(delayTime);
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
					delayTime = 10000;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here: it opens a confirmation dialog, where yes asks the parent
		// tab to close the app and no just dismisses it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//监控按下手机的回退键
			new AlertDialog.Builder(this)
				.setTitle(R.string.tab_exit_app_alert_title)
				.setMessage(R.string.tab_exit_app_alert_message)
				.setPositiveButton(R.string.tab_exit_app_alert_yes,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Assumes the hosting parent is a MainActivity.
							MainActivity parentTab = (MainActivity) getParent();
							parentTab.closeTabActivity();//调用父Tab关闭该程序
						}
					}
				).setNegativeButton(R.string.tab_exit_app_alert_no, null).show();
			return true;
               
		} else {
			// Other keys keep the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

}
