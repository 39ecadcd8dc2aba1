/*
 * Shows a paged, pull-to-refresh grid of forum rows for one group, with 0 meaning the forum home,
 * plus a group panel used both to browse groups and to pick a group for a new post. The first
 * load, reloads, pulls and automatic paging all go through getForumData: it posts the request,
 * turns each server block into ListItem rows and then replaces or extends mListItems, the list the
 * adapter draws. isFetchingData keeps the pull and automatic-paging paths from starting a second
 * page request while one is running, and noMore stops automatic paging once a page brings no
 * articles. The group list is fetched on first use and kept in groups from then on.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter;
import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter.AddItem;
import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter.ListItem;
import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter.PlusItem;
import me.melvolio.melvolioAndroid.module.ForumCategoryListAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛Tab：帖子列表（论坛首页为全部分类，groupId为0）。
 * 带着groupId/groupName启动时（乐园列表里点某个分类）是单个分类的帖子列表，这时没有父Tab。
 */
public class MainForumActivity extends Activity {

	private MyApp myApp;
	private ProgressDialog pd;//加载中对话框
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private ForumArticleListAdapter mAdapter;
	/**
	 * The same list object the adapter was built on; it is only changed in place (clear, addAll),
	 * so reassigning it would leave the adapter drawing a stale list.
	 */
	private LinkedList<ListItem> mListItems;
	private TextView emptyView;
	private TextView pageTitle;
	private Button backButton;
	private View groupPanel;//分类面板的容器
	private TextView groupPanelTitle;
	private ListView groupListView;
	private ForumCategoryListAdapter groupAdapter;
	/**
	 * Null until the first successful fetch; a failed fetch leaves it null, so the next panel
	 * request fetches again.
	 */
	private JSONArray groups;//服务器返回的全部分类
	private int groupId;//当前分类，0为论坛首页
	private String groupName;
	private boolean isTab;//作为Tab时getParent()是MainActivity
	/**
	 * Set when a page request starts and cleared in its onFinish, whether the request succeeded or
	 * failed.
	 */
	private boolean isFetchingData;
	private boolean noMore;//没有更早的帖子了

	/**
	 * The in-page ad banner, built once by ForumArticleListAdapter and reused by later ad rows.
	 */
	public LinearLayout adLayout;

	/**
	 * Request codes for onActivityResult: LOGIN for the web login page opened by
	 * checkLoginIfNotGotoLogin, NEW_POST for the post editor.
	 */
	static final int LOGIN = 1;
	static final int NEW_POST = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum);

		myApp = (MyApp) getApplication();
		// getParent() is non-null only when this activity is hosted inside the TabActivity.
		isTab = getParent() != null;

		// As a tab there are no extras: groupId 0 is the forum home.
		if (savedInstanceState != null) {
			// On recreation the saved group wins over the launch extras, so a group chosen later
			// through switchCategory survives a rotation.
			groupId = savedInstanceState.getInt("groupId");
			groupName = savedInstanceState.getString("groupName");
		} else {
			groupId = getIntent().getIntExtra("groupId", 0);
			groupName = getIntent().getStringExtra("groupName");
		}

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The dialog cannot be dismissed by the user; it stays until a request's onFinish hides
		// it.
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("加载中");

		pageTitle = (TextView) findViewById(R.id.pageTitle);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTab) {
					//Tab里从某个分类回到论坛首页
					switchCategory(0, null);
				} else {
					finish();
				}
			}
		});
		// Runs after groupId, groupName and isTab are known, because the title and the back button
		// depend on all three.
		refreshTitle();

		//分类面板：点击面板以外的地方收起
		groupPanel = findViewById(R.id.forumGroupPanel);
		groupPanel.setVisibility(View.GONE);
		groupPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View thisView) {
				thisView.setVisibility(View.GONE);
			}
		});
		groupPanelTitle = (TextView) findViewById(R.id.forumGroupPanelTitle);
		groupListView = (ListView) findViewById(R.id.forumGroupListView);

		Button showGroupsButton = (Button) findViewById(R.id.btnShowGroups);
		showGroupsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGroupPanel(1);//浏览分类
			}
		});

		Button newPostButton = (Button) findViewById(R.id.btnNewPost);
		newPostButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not logged in this opens the login page and returns false, so the panel is
				// not shown; after a successful login onActivityResult only shows a toast and the
				// user taps again.
				if (myApp.checkLoginIfNotGotoLogin(MainForumActivity.this, myApp, "", "登陆后就可以发帖啦", LOGIN)) {
					showGroupPanel(2);//选择要发帖的分类
				}
			}
		});

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		// Only pulling from the end is enabled: pulling up loads older posts.
		mPullRefreshGridView.setMode(Mode.PULL_FROM_END);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The position indexes mListItems directly, because the adapter draws that list
				// one row per item.
				ListItem theItem = mListItems.get(arg2);
				// Other rows (pinned, ads, groups) handle their own clicks in the adapter.
				if (theItem.listType.equals("articleInfo")) {
					// An empty click_to_go or "article" opens the article page by id and type; any
					// other value is treated as a URL and opened in the web page with the post
					// title.
					if (theItem.click_to_go.equals("") || theItem.click_to_go.equals("article")) {
						myApp.goToArticlePage(theItem.id, theItem.articleType);
					} else {
						myApp.goToWeb(theItem.click_to_go, theItem.title);
					}
				}
			}
		});
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// A request already running ends the pull when it finishes.
				if (!isFetchingData) {
					getForumData("old");
				}
			}
		});

		mListItems = new LinkedList<ListItem>();
		// The empty view says loading until the first request finishes; onFinish changes its text
		// when the list is still empty.
		emptyView = new TextView(this);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextSize(16);
		emptyView.setText("加载中");
		mPullRefreshGridView.setEmptyView(emptyView);
		// The adapter gets this activity so it can call autoReloadMore while drawing rows and fill
		// adLayout.
		mAdapter = new ForumArticleListAdapter(this, myApp, mListItems);
		mGridView.setAdapter(mAdapter);

		// First load of the newest page for the group read above.
		reloadNewest();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("groupId", groupId);
		outState.putString("groupName", groupName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Matched by the push library call in onPause, so it sees every resume and pause of this
		// screen.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEW_POST) {
			// The editor always returns RESULT_OK; refresh is "yes" only after a post was sent.
			if (data != null && "yes".equals(data.getStringExtra("refresh"))) {
				reloadNewest();
			}
		} else if (requestCode == LOGIN) {
			// backFromLogin is the extra the login page returns on success; cancelling the page
			// returns no data, so no toast appears.
			if (data != null && data.getExtras() != null && data.getExtras().containsKey("backFromLogin")) {
				Toast.makeText(this, "登陆成功，请继续之前的操作", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/*
	 * 标题：首页为“论坛”，分类为分类名；返回按钮在单独的分类页面，或Tab里浏览某个分类时显示
	 */
	private void refreshTitle() {
		// groupName is used only when groupId is non-zero; on the home page it may be null.
		pageTitle.setText(groupId == 0 ? "论坛" : groupName);
		// Example: as a tab on group 0 the button is hidden; as a tab on group 5 it shows and
		// returns to group 0; as a standalone group screen it always shows and finishes.
		backButton.setVisibility(isTab && groupId == 0 ? View.GONE : View.VISIBLE);
	}

	/*
	 * 切换到另一个分类（分类面板里点击，type 1）
	 */
	public void switchCategory(int theGroupId, String theGroupName) {
		// groupId changes before the reload, so the new request asks for the new group and any
		// answer still coming for the old group is dropped by the requestGroupId check.
		groupId = theGroupId;
		groupName = theGroupName;
		refreshTitle();
		groupPanel.setVisibility(View.GONE);//收起分类面板
		reloadNewest();
	}

	/*
	 * 到某个分类发新帖（分类面板里点击，type 2）
	 */
	public void goToSendNewPostPage(JSONObject group) throws JSONException {
		// A group object without wk_id throws JSONException to the caller and the panel stays
		// open.
		int postGroupId = group.getInt("wk_id");
		groupPanel.setVisibility(View.GONE);
		Intent intent = new Intent(this, PageAddFullPostContentActivity.class);
		// articleId 0 tells the editor this is a new post rather than an edit.
		intent.putExtra("articleId", 0);//0为新帖
		intent.putExtra("genusId", postGroupId);
		intent.putExtra("infoText", "");
		intent.putExtra("articleTitle", "");
		intent.putExtra("pageTitle", "发帖");
		startActivityForResult(intent, NEW_POST);
	}

	/*
	 * 显示分类面板，type 1为浏览分类，2为选择发帖的分类；分类第一次用到时从服务器获取
	 */
	private void showGroupPanel(int type) {
		// With no groups yet, this fetches them and returns; getGroups calls back here with the
		// same type once they arrive.
		if (groups == null) {
			getGroups(type);
			return;
		}
		// The adapter is built once because the group list never changes after it is fetched;
		// later calls only change type and redraw.
		if (groupAdapter == null) {
			groupAdapter = new ForumCategoryListAdapter(this, myApp, groups);
			groupAdapter.type = type;
			groupListView.setAdapter(groupAdapter);
		} else {
			groupAdapter.type = type;
			groupAdapter.notifyDataSetChanged();
		}
		groupPanelTitle.setText(type == 1 ? "选择分类" : "选择发帖的分类");
		groupPanel.setVisibility(View.VISIBLE);
	}

	/*
	 * 从服务器获取全部分类，成功后显示分类面板
	 */
	private void getGroups(final int type) {
		// Shown here and hidden in onFinish, which runs after both success and failure.
		pd.show();
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_forum_groups);
		RequestParams para = myApp.getPostPara(null);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				pd.hide();
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				showError();
			}

			@Override
			public void onSuccess(String response) {
				try {
					// groups is set only after the whole path parses, so a malformed answer leaves
					// it null and shows the error.
					groups = new JSONObject(response).getJSONObject("data").getJSONArray("groups");
					showGroupPanel(type);
				} catch (JSONException e) {
					e.printStackTrace();
					showError();
				}
			}
		});
	}

	/*
	 * 重新加载当前分类最新的帖子
	 */
	private void reloadNewest() {
		// Called at start, after a new post and on every group switch; it does not check
		// isFetchingData, so it may overlap a running request.
		pd.show();
		mGridView.setSelection(0);//回到顶部
		getForumData("new");
	}

	/**
	 * Called by the adapter for every row it draws: near the end of a long list, loads the next
	 * older page, unless a request is running or the last one found nothing older.
	 */
	public void autoReloadMore(int position) {
		// Example: with 24 rows the next page is requested when row 20 is drawn. A list of 10 rows
		// or fewer never pages automatically; pulling up still works.
		if (!isFetchingData && !noMore) {
			if (mAdapter.getCount() > 10 && position == (mAdapter.getCount() - 4)) {
				getForumData("old");
			}
		}
	}

	/**
	 * Walks back from the end to the last "articleInfo" row and returns its id; pinned, ad and
	 * group rows are skipped. Returns -1 when there is no article yet.
	 */
	private int getBottomPostId() {
		// Example: rows [plusInfo, article 88, article 75, inPageAd] give 75. With only pinned, ad
		// or group rows the result is -1, the same value a "new" request sends.
		int lastId = -1;
		for (int i = mListItems.size() - 1; i >= 0; i--) {
			ListItem theItem = mListItems.get(i);
			if (theItem.listType.equals("articleInfo")) {
				lastId = theItem.id;
				break;
			}
		}
		return lastId;
	}

	/**
	 * Posts forum_main for the current group. "new" replaces the list with the newest page (on
	 * the forum home the server puts pinned posts, ads and the groups before the articles); "old"
	 * appends the page after the last article shown.
	 */
	private void getForumData(final String refreshType) {
		// Set before posting so a pull or an automatic page load that happens meanwhile does not
		// start a second request.
		isFetchingData = true;
		// Captured so the answer can be matched against the group shown when it arrives.
		final int requestGroupId = groupId;

		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_forum_main);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		myHashMap.put("refreshType", refreshType);
		// "new" always asks from -1; "old" asks for posts after the last article row shown.
		myHashMap.put("lastPostID", refreshType.equals("new") ? "-1" : getBottomPostId() + "");
		myHashMap.put("postGenusId", groupId + "");
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
				// onFinish runs after success or failure, so the flag, the dialog and the pull
				// animation are always reset, even when onSuccess dropped the answer.
				isFetchingData = false;
				pd.hide();
				mPullRefreshGridView.onRefreshComplete();
				// Only a list that is still empty after the request switches the placeholder from
				// loading to no posts.
				if (mListItems.isEmpty()) {
					emptyView.setText("还没有帖子");
				}
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				showError();
			}

			@Override
			public void onSuccess(String response) {
				// An answer for a group the user has already left is dropped.
				if (requestGroupId != groupId) {
					return;
				}
				try {
					JSONObject dataJson = new JSONObject(response).getJSONObject("data");
					JSONArray listBlockFromServer = dataJson.getJSONArray("listBlock");
					// Rows are collected in a separate list first, so a JSONException midway
					// leaves the shown list as it was.
					LinkedList<ListItem> newItems = new LinkedList<ListItem>();
					// Counts only article blocks; pinned, ad and group blocks do not show that
					// older posts exist.
					int articleCount = 0;
					for (int x = 0; x < listBlockFromServer.length(); x++) {
						JSONObject theBlock = listBlockFromServer.getJSONObject(x);
						String blockType = theBlock.getString("type");
						// Block types other than the five handled here are skipped without error.
						if (blockType.equals("article")) {
							newItems.addLast(getArticleItem(theBlock.getJSONObject("data")));
							articleCount++;
						} else if (blockType.equals("inPageAd")) {
							ListItem theItem = new ListItem();
							theItem.listType = "inPageAd";
							theItem.inPageAdInfo = theBlock.getJSONObject("data");
							newItems.addLast(theItem);
						} else if (blockType.equals("plusInfo")) {
							//置顶帖，plusID为-100的是排行榜
							JSONArray plusJson = theBlock.getJSONArray("data");
							// All pinned entries in one block become a single row that holds the
							// whole plusItems list.
							ListItem theItem = new ListItem();
							theItem.listType = "plusInfo";
							theItem.plusItems = new LinkedList<PlusItem>();
							for (int i = 0; i < plusJson.length(); i++) {
								JSONObject plusItemJson = plusJson.getJSONObject(i);
								PlusItem pItem = new PlusItem();
								pItem.plusID = plusItemJson.getInt("plusID");
								pItem.plusArticleType = plusItemJson.getInt("plusArticleType");
								pItem.plusTitle = plusItemJson.getString("plusTitle");
								pItem.plusHighlight = plusItemJson.getInt("plusHighlight");
								theItem.plusItems.addLast(pItem);
							}
							newItems.addLast(theItem);
						} else if (blockType.equals("adInfo")) {
							//商家广告
							JSONArray adJson = theBlock.getJSONArray("data");
							// All ads in one block become a single row that holds the whole
							// adItems list.
							ListItem theItem = new ListItem();
							theItem.listType = "adInfo";
							theItem.adItems = new LinkedList<AddItem>();
							for (int i = 0; i < adJson.length(); i++) {
								JSONObject adItemJson = adJson.getJSONObject(i);
								AddItem aItem = new AddItem();
								aItem.adId = adItemJson.getInt("adId");
								aItem.addType = adItemJson.getString("addType");
								aItem.addImage = adItemJson.getString("addImage");
								aItem.addText = adItemJson.getString("addText");
								aItem.addUrl = adItemJson.getString("addUrl");
								theItem.adItems.addLast(aItem);
							}
							newItems.addLast(theItem);
						} else if (blockType.equals("leyuan")) {
							//乐园：每个目录一行标题，下面是它的分类
							JSONArray leyuanJson = theBlock.getJSONArray("data");
							// Each category adds one header row followed by one row per item; two
							// categories with 3 and 2 items add 7 rows.
							for (int i = 0; i < leyuanJson.length(); i++) {
								JSONObject categoryJson = leyuanJson.getJSONObject(i);
								ListItem categoryItem = new ListItem();
								categoryItem.listType = "leyuanListCategory";
								categoryItem.leyuanListCategoryName = categoryJson.getString("leyuanListCategoryName");
								newItems.addLast(categoryItem);

								JSONArray itemsJson = categoryJson.getJSONArray("items");
								for (int j = 0; j < itemsJson.length(); j++) {
									JSONObject leyuanItemJson = itemsJson.getJSONObject(j);
									ListItem theItem = new ListItem();
									theItem.listType = "leyuanListItem";
									theItem.leyuanListItemId = leyuanItemJson.getInt("leyuanListItemId");
									theItem.leyuanListItemName = leyuanItemJson.getString("leyuanListItemName");
									theItem.leyuanListItemVisitSignCount = leyuanItemJson.getInt("leyuanListItemVisitSignCount");
									theItem.leyuanListClickGotoFunction = leyuanItemJson.getString("leyuanListClickGotoFunction");
									theItem.leyuanListItemIconUrl = leyuanItemJson.getString("leyuanListItemIconUrl");
									newItems.addLast(theItem);
								}
							}
						}
					}

					// A "new" page replaces everything and re-enables automatic paging; an "old"
					// page is appended after the rows already shown.
					if (refreshType.equals("new")) {
						mListItems.clear();
						noMore = false;
					}
					mListItems.addAll(newItems);
					// A page without articles means there is nothing older to load.
					if (articleCount == 0) {
						noMore = true;
					}
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					showError();
				}
			}
		});
	}

	private void showError() {
		Toast.makeText(this, "出错了，请稍后重试", Toast.LENGTH_SHORT).show();
	}

	/*
	 * 把一篇文章的数据转成列表项（与PagePostILikeActivity相同）
	 */
	private ListItem getArticleItem(JSONObject articleItemJson) throws JSONException {
		// Each field is set only when its key is present and not null; otherwise the field keeps
		// whatever a new ListItem starts with.
		ListItem theItem = new ListItem();
		theItem.listType = "articleInfo";

		JSONObject articleItemBasic = articleItemJson.getJSONObject("basic");
		if (!articleItemBasic.isNull("wk_id")) {
			theItem.id = articleItemBasic.getInt("wk_id");
		}
		if (!articleItemBasic.isNull("wk_plus")) {
			theItem.plus = articleItemBasic.getInt("wk_plus");
		}
		if (!articleItemJson.isNull("author")) {
			try {
				// An author value that is not an object, or that has no nickname, gives an empty
				// author name instead of failing the whole page.
				JSONObject articleAuthor = articleItemJson.getJSONObject("author");
				theItem.authorName = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(articleAuthor.getString("nickname"));
			} catch (JSONException e) {
				theItem.authorName = "";
			}
		}
		if (!articleItemBasic.isNull("wk_avalible_time")) {
			theItem.timeString = articleItemBasic.getString("wk_avalible_time");
		}
		if (!articleItemJson.isNull("image")) {
			try {
				// An image value that is not an array leaves coverJson null.
				theItem.coverJson = articleItemJson.getJSONArray("image");
			} catch (JSONException e) {
				theItem.coverJson = null;
			}
		}
		if (!articleItemJson.isNull("i_visit_status")) {
			theItem.readStatus = articleItemJson.getInt("i_visit_status");
		}
		if (!articleItemBasic.isNull("wk_name_cn")) {
			theItem.title = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(articleItemBasic.getString("wk_name_cn"));
		}
		if (!articleItemJson.isNull("belong")) {
			theItem.belong = articleItemJson.getString("belong");
		}
		if (!articleItemJson.isNull("hot")) {
			theItem.hot = articleItemJson.getInt("hot");
		}
		if (!articleItemBasic.isNull("wk_vote_good_count")) {
			theItem.good = articleItemBasic.getInt("wk_vote_good_count");
		}
		if (!articleItemBasic.isNull("wk_vote_bad_count")) {
			theItem.bad = articleItemBasic.getInt("wk_vote_bad_count");
		}
		if (!articleItemJson.isNull("comment")) {
			theItem.comment = articleItemJson.getInt("comment");
		}
		if (!articleItemBasic.isNull("wk_like_count")) {
			theItem.like = articleItemBasic.getInt("wk_like_count");
		}
		if (!articleItemBasic.isNull("wk_article_type")) {
			theItem.articleType = articleItemBasic.getInt("wk_article_type");
		}
		// flag and click_to_go are never left null; the adapter and the click handler call equals
		// on them.
		if (!articleItemBasic.isNull("wk_flag_img")) {
			theItem.flag = articleItemBasic.getString("wk_flag_img");
		} else {
			theItem.flag = "";
		}
		if (!articleItemBasic.isNull("wk_click_to_go")) {
			theItem.click_to_go = articleItemBasic.getString("wk_click_to_go");
		} else {
			theItem.click_to_go = "";
		}
		return theItem;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As a tab, Back asks to quit the whole program; as a group screen it just closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && isTab) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.tab_exit_app_alert_title)
				.setMessage(R.string.tab_exit_app_alert_message)
				.setPositiveButton(R.string.tab_exit_app_alert_yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cast holds only when this activity runs as a tab, which the
							// isTab check above guarantees.
							MainActivity parentTab = (MainActivity) getParent();
							parentTab.closeTabActivity();//调用父Tab关闭该程序
						}
					}
				).setNegativeButton(R.string.tab_exit_app_alert_no, null).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
