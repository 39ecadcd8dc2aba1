/*
 * Shows one user's home page: an account header item followed by a grid of that user's forum posts
 * and in-page ads, loaded from the server with pull-up paging. The first load makes two requests:
 * a GetDataTask fetches the account, and its onPostExecute switches fetchingStep to "articleList"
 * and starts a second task for the first page of posts. Each task parses its reply into
 * mListItems, the same list the adapter draws. The task's background thread sleeps in a loop on
 * the volatile isFetchingData flag, which the HTTP onFinish callback clears. Server errors reach
 * the user as toasts, either directly or through the what-99 handler.
 */
package me.melvolio.melvolioAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter;
import me.melvolio.melvolioAndroid.module.ForumArticleListAdapter.ListItem;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageUserHomeActivity extends Activity {

	/**
	 * Created in onCreate on the UI thread, so HTTP callbacks can send it messages that raise
	 * toasts there.
	 */
	private Handler handler;
	/**
	 * Either "userInfo" or "articleList". It decides which API GetDataTask calls and how its reply
	 * is parsed; it changes only from "userInfo" to "articleList".
	 */
	private String fetchingStep;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private ForumArticleListAdapter mAdapter;
	/**
	 * Shared with mAdapter and appended to in place on the UI thread, so every fetch grows this
	 * one list rather than building a new one.
	 */
	private LinkedList<ListItem> mListItems;

	/**
	 * Set by the background thread and cleared by the HTTP callback thread; volatile so the
	 * polling loop in doInBackground sees the change.
	 */
	private volatile Boolean isFetchingData;

	private Context activity;

	private int userID;

	private MyApp myApp;

	private String[] mStrings = { "Abbaye de Belloc", "Abbaye du Mont des Cats", "Abertam", "Abondance", "Ackawi",
			"Acorn", "Adelost", "Affidelice au Chablis", "Afuega'l Pitu", "Airag", "Airedale", "Aisy Cendre",
			"Allgauer Emmentaler" };

	public LinearLayout adLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_page);

		myApp = (MyApp) getApplication();
		activity = this;

		// A restored instance takes userID from the saved bundle so a recreated page reloads the
		// same user; a fresh start reads the intent extra, which defaults to 0.
		if (savedInstanceState != null) {
			userID = savedInstanceState.getInt("userID");
		} else {
			userID = getIntent().getIntExtra("userID", 0);
		}

		fetchingStep = "userInfo";

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					// Message 99 is the shared error channel for setRelationship and the HTTP
					// callbacks.
					case 99:
						// A null obj, for example a failed reply with no "error" field, shows no
						// toast at all.
						if (msg.obj != null) {
							Toast.makeText(PageUserHomeActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		};

		Button backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PageUserHomeActivity.this.finish();
			}
		});

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		// Only pulling past the end refreshes, which loads the next, older page of posts.
		mPullRefreshGridView.setMode(Mode.PULL_FROM_END);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is skipped because when the account loads it is the first list item,
				// and the header is not clickable.
				if (position > 0) {
					ListItem theItem = mAdapter.getItems().get(position);
					if (theItem.listType.equals("articleInfo")) {
						// An empty or "article" target opens the native article page; any other
						// value is passed on as a web address together with the post title.
						if (theItem.click_to_go.equals("") || theItem.click_to_go.equals("article")) {
							goToArticle(theItem.id, theItem.articleType);
						} else {
							myApp.goToWeb(theItem.click_to_go, theItem.title);
						}
					}
				}
			}
		});

		// Both pull directions start a new GetDataTask, and neither checks isFetchingData.
		mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				new GetDataTask().execute();
			}
		});

		mListItems = new LinkedList<ListItem>();
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setText("加载中");
		// The placeholder text is shown only while the grid has no items, so it disappears after
		// the first fetch adds anything.
		mPullRefreshGridView.setEmptyView(tv);

		mAdapter = new ForumArticleListAdapter(this, myApp, mListItems);
		mGridView.setAdapter(mAdapter);
		isFetchingData = false;
		// Starts the two-step chain, with fetchingStep already set to "userInfo".
		new GetDataTask().execute();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putInt("userID", userID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is given the resume and pause events so the push SDK can track lifecycle state.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	public void goToArticle(int id, int type) {
		myApp.goToArticlePage(id, type);
	}

	/**
	 * The target activity reads the user to show from the "thatUserId" extra.
	 */
	public void gotoUserHeFanListPage(int userId) {
		Intent intent = new Intent(this, PageUserHeFanListActivity.class);
		intent.putExtra("thatUserId", userId);
		this.startActivity(intent);
	}

	public void gotoUserFanListPage(int userId) {
		Intent intent = new Intent(this, PageUserFansListActivity.class);
		intent.putExtra("thatUserId", userId);
		this.startActivity(intent);
	}

	/**
	 * Walks backward to the newest article and ignores ads and the account item, so paging resumes
	 * after the last post shown. For example, with [userInfo, article 12, ad, article 9, ad] it
	 * returns 9; with no articles it returns 0.
	 */
	public int getBottomPostId() {
		int lastId = 0;
		for (int i = mListItems.size() - 1; i >= 0; i--) {
			ListItem theItem = mListItems.get(i);
			if (theItem.listType.equals("articleInfo")) {
				lastId = theItem.id;
				break;
			}
		}

		return lastId;
	}

	public void setRelationship(final Button btn, int thatUserId, String action) {
		String apiUrl = getResources().getString(R.string.api_url) + getResources().getString(R.string.api_function_fan_action);
		HashMap<String, String> myHashMap = new HashMap<String, String>();
		// The request sends the key "thaUserId" together with the requested fanAction.
		myHashMap.put("thaUserId", thatUserId + "");
		myHashMap.put("fanAction", action);
		RequestParams para = myApp.getPostPara(myHashMap);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(apiUrl, para, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message message = new Message();
				message.what = 99;
				message.obj = "出错了，请稍后重试";
				handler.sendMessage(message);
			}

			@Override
			public void onFinish() {
				// Completed the request (either success or failure)
				super.onFinish();
			}

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonBack = new JSONObject(response);
					JSONObject dataJson = jsonBack.getJSONObject("data");
					// Only status "done" updates the button; any other status is reported through
					// the handler.
					if (dataJson.getString("status").equals("done")) {
						// 关注成功
						int backRelation = dataJson.getInt("relation");
						String fanTitle = "关注ta";
						if (backRelation == 1) {
							fanTitle = "已关注ta";
						} else if (backRelation == 2) {
							fanTitle = "ta已关注我";
						} else if (backRelation == 3) {
							fanTitle = "互相关注中";
						}

						btn.setText(fanTitle);
					} else {
						Message message = new Message();
						message.what = 99;
						// If the server gives no error text, obj stays null and the handler shows
						// nothing.
						if (!dataJson.isNull("error")) {
							message.obj = dataJson.getString("error");
						}
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply produces the generic retry toast instead of leaving the
					// button silently unchanged.
					Message message = new Message();
					message.what = 99;
					message.obj = "出错了，请稍后重试";
					handler.sendMessage(message);
				}
			}
		});
	}

	/**
	 * Id of the single options-menu item that switches the pull mode.
	 */
	static final int MENU_SET_MODE = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The first label is chosen from the mode at creation; onPrepareOptionsMenu resets it
		// before each display.
		menu.add(Menu.NONE, MENU_SET_MODE, 0, mPullRefreshGridView.getMode() == Mode.BOTH ? "Change to MODE_PULL_DOWN"
				: "Change to MODE_PULL_BOTH");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem setModeItem = menu.findItem(MENU_SET_MODE);
		setModeItem.setTitle(mPullRefreshGridView.getMode() == Mode.BOTH ? "Change to MODE_PULL_FROM_START"
				: "Change to MODE_PULL_BOTH");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SET_MODE:
				// Switches between BOTH and PULL_FROM_START, replacing the PULL_FROM_END mode set
				// in onCreate.
				mPullRefreshGridView.setMode(mPullRefreshGridView.getMode() == Mode.BOTH ? Mode.PULL_FROM_START
						: Mode.BOTH);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs one request and blocks its worker thread until the HTTP callback finishes, so
	 * onPostExecute only runs after the reply has been handled.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, LinkedList<ListItem>> {

		@Override
		protected LinkedList<ListItem> doInBackground(Void... params) {

			// Returns the live shared list itself, so onPostExecute hands the adapter the same
			// object it already holds.
			LinkedList<ListItem> backList = mListItems;
			isFetchingData = true;

			String apiUrl = getResources().getString(R.string.api_url);
			HashMap<String, String> myHashMap = new HashMap<String, String>();
			// The account request sends only accountID; every other step requests a page of posts
			// filtered by showAccountID.
			if (fetchingStep.equals("userInfo")) {
				// get user info from server
				apiUrl = apiUrl + getResources().getString(R.string.api_function_user_info);
				myHashMap.put("accountID", userID + "");
			} else {
				fetchingStep = "articleList";
				apiUrl = apiUrl + getResources().getString(R.string.api_function_forum_main);

				// A size of 1 means only the account item is present, so the first page is
				// requested with lastPostID -1. Otherwise older posts are requested after
				// getBottomPostId. If the account failed to load and the list is empty, the "old"
				// branch runs with lastPostID 0.
				if (mListItems.size() == 1) {
					myHashMap.put("refreshType", "new");
					myHashMap.put("lastPostID", "-1");
				} else {
					myHashMap.put("refreshType", "old");
					myHashMap.put("lastPostID", getBottomPostId() + "");
				}
				myHashMap.put("showAccountID", userID + "");
				myHashMap.put("postGenusId", "-4");
			}
			RequestParams para = myApp.getPostPara(myHashMap);

			AsyncHttpClient client = new AsyncHttpClient();
			// POST the request
			client.post(apiUrl, para, new AsyncHttpResponseHandler() {

				// Clearing the flag here, for success and failure alike, is what releases the
				// sleep loop in doInBackground. Without it the task thread would never return.
				@Override
				public void onFinish() {
					// Completed the request (either success or failure)
					isFetchingData = false;
					super.onFinish();
				}

				@Override
				public void onSuccess(final String response) {
					// The handler was made on the task thread, which has no looper, so this runs on
					// the HTTP thread; the adapter's list is changed on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Any reply without a "data" object throws here and ends in the
								// retry toast.
								JSONObject dataJson = new JSONObject(response).getJSONObject("data");

								// The first pass (fetchingStep "userInfo") asks for the account, so this
								// response is the account response. Any later response is read as an
								// article list, also when the account could not be loaded.
								if (fetchingStep.equals("userInfo")) {
									// get the user info.

									if (!dataJson.isNull("account")) {
										JSONObject userJson = dataJson.getJSONObject("account");
										ListItem theItem = new ListItem();
										theItem.listType = "userInfo";

										// Each field is copied only when present and non-null, so
										// missing account fields keep the ListItem defaults.
										if (!userJson.isNull("id")) theItem.userID = userJson.getInt("id");

										if (!userJson.isNull("name")) {
											theItem.userName = userJson.getString("name");
										}

										if (!userJson.isNull("icon")) {
											theItem.userIcon = userJson.getString("icon");
										}

										if (!userJson.isNull("desc")) {
											theItem.userDesc = userJson.getString("desc");
										}

										if (!userJson.isNull("url")) {
											theItem.userSocialUrl = userJson.getString("url");
										}

										if (!userJson.isNull("score")) {
											theItem.userScore = userJson.getInt("score");
										}

										if (!userJson.isNull("level")) {
											theItem.userLevel = userJson.getInt("level");
										}

										if (!userJson.isNull("heFanCount")) {
											theItem.iFanCount = userJson.getInt("heFanCount");
										}

										if (!userJson.isNull("fanHeCount")) {
											theItem.myFanCount = userJson.getInt("fanHeCount");
										}

										if (!userJson.isNull("relation")) {
											theItem.relationType = userJson.getInt("relation");
										}

										if (!userJson.isNull("location") && !userJson.getString("location").equals("")) {
											// The location is shown only when it is non-empty and
											// the user's notifySet string contains "showlocation";
											// optString keeps a missing notifySet from throwing.
											if (userJson.optString("notifySet").indexOf("showlocation") >= 0) {
												theItem.userLocation = userJson.getString("location");
											}
										}

										mListItems.addLast(theItem);
									}
								} else {

									// Blocks are appended in server order. Types other than
									// "article" and "inPageAd" are skipped.
									JSONArray listBlockFromServer = dataJson.getJSONArray("listBlock");

									for (int x = 0; x < listBlockFromServer.length(); x++) {
										JSONObject theBlock = listBlockFromServer.getJSONObject(x);
										String blockType = theBlock.getString("type");
										if (blockType.equals("article")) {
											JSONObject articleItemJson = theBlock.getJSONObject("data");

											ListItem theItem = new ListItem();

											theItem.listType = "articleInfo";

											JSONObject articleItemBasic = articleItemJson.getJSONObject("basic");
											if (!articleItemBasic.isNull("wk_id")) {
												theItem.id = articleItemBasic.getInt("wk_id");
											}
											if (!articleItemBasic.isNull("wk_plus")) {
												theItem.plus = articleItemBasic.getInt("wk_plus");
											}

											// A malformed author object does not abort the page;
											// the name falls back to an empty string.
											if (!articleItemJson.isNull("author")) {
												try {
													JSONObject articleAuthor = articleItemJson.getJSONObject("author");
													theItem.authorName = myApp
															.getStringByReplaceSignToEmojiWithEmojiMatch(articleAuthor
																	.getString("nickname"));
												} catch (JSONException e) {
													theItem.authorName = "";
												}
											}

											if (!articleItemBasic.isNull("wk_avalible_time"))
												theItem.timeString = articleItemBasic.getString("wk_avalible_time");

											// A present "image" value that is not an array leaves
											// coverJson null instead of failing the block.
											if (!articleItemJson.isNull("image")) {
												try {
													theItem.coverJson = articleItemJson.getJSONArray("image");
												} catch (JSONException e) {
													// 文章无图
													theItem.coverJson = null;
												}
											}

											if (!articleItemJson.isNull("i_visit_status")) {
												theItem.readStatus = articleItemJson.getInt("i_visit_status");
											}

											if (!articleItemBasic.isNull("wk_name_cn")) {
												theItem.title = myApp.getStringByReplaceSignToEmojiWithEmojiMatch(articleItemBasic
														.getString("wk_name_cn"));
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

											// flag and click_to_go always end up non-null, so the
											// item click handler can call equals on click_to_go
											// without a null check.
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

											mListItems.addLast(theItem);
										} else if (blockType.equals("inPageAd")) {
											ListItem theItem = new ListItem();

											theItem.listType = "inPageAd";

											theItem.inPageAdInfo = theBlock.getJSONObject("data");

											mListItems.addLast(theItem);
										}
									}
								}
							} catch (JSONException e) {
								// Items appended before the exception stay in the list; only the
								// rest of the reply is dropped.
								e.printStackTrace();
								Toast.makeText(PageUserHomeActivity.this, "出错了，请重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
			// wait until the request has finished
			while (isFetchingData) {
				// Polls every 500 ms. An interrupt is swallowed and the loop simply checks again.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			return backList;

		}

		@Override
		protected void onPostExecute(LinkedList<ListItem> result) {
			// Because result is mListItems itself, this mainly triggers a redraw and stops the
			// pull-to-refresh spinner.
			mAdapter.setItems(result);
			mAdapter.notifyDataSetChanged();
			mPullRefreshGridView.onRefreshComplete();
			super.onPostExecute(result);
			// Still "userInfo" here means the account step just ran, so the first page of posts is
			// started. From then on, new tasks start only from pulls.
			if (fetchingStep.equals("userInfo")) {
				// load article.
				fetchingStep = "articleList";
				new GetDataTask().execute();
			}

		}
	}
}
