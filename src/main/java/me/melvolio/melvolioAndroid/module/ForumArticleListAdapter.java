/*
 * Fills an Android ListView with seven kinds of row: a user profile header, article summaries,
 * groups of pinned articles, groups of ads, an in-page ad banner, leyuan category titles and
 * leyuan entries. All seven are carried by the one ListItem class and told apart by its listType
 * string. getView picks a layout through createListItemView and fills it from the fields that
 * belong to that row kind. Images load through the app's shared ImageLoader, and clicks call into
 * MyApp or the hosting activity. The Context is cast to MainForumActivity or PageUserHomeActivity
 * in places; those activities hold the cached ad layout and receive a load-more callback after
 * each row is built.
 */
package me.melvolio.melvolioAndroid.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.MainForumActivity;
import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageForumRankingActivity;
import me.melvolio.melvolioAndroid.PageShopMapActivity;
import me.melvolio.melvolioAndroid.PageUserHomeActivity;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backed by a LinkedList of ListItem that getCount and getItem read directly, so rows added to
 * that list appear the next time the ListView asks the adapter for them.
 */
public class ForumArticleListAdapter extends BaseAdapter {
	
	public int indexShowedNow = 0; // 当前显示到什么位置 || Now index
	
	private Context context;
	private MyApp myApp;
	private LinkedList<ListItem> items;
	
	/**
	 * Returns the field itself, so callers can append or remove rows in place.
	 */
	public LinkedList<ListItem> getItems() {
		return items; 
	}
	public void setItems(LinkedList<ListItem> items) {
		this.items = items;
	}
	
	// Constructor
	public ForumArticleListAdapter(Context context, MyApp app, LinkedList<ListItem> items) {
		this.context = context;
		this.items = items;
		this.myApp = app;
	}
	
	// create list view
	private View createListItemView(ListItem item) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Stays 0 only when listType matches none of the seven handled values.
		int layoutID = 0;
		if (item.listType.equals("userInfo")) {
			layoutID = R.layout.view_model_user_page_info;
		}else if (item.listType.equals("articleInfo")) {
			layoutID = R.layout.view_model_article_list_block;
		}else if (item.listType.equals("plusInfo")) {
			layoutID = R.layout.view_model_article_list_plus;
		}else if (item.listType.equals("adInfo")) {
			layoutID = R.layout.view_model_article_list_ad;
		}else if (item.listType.equals("inPageAd")) { // 文章内页面的广告 //
			layoutID = R.layout.view_model_article_detail_google_ad_block;
		}else if (item.listType.equals("leyuanListCategory")) { // 乐园列表的类型
			layoutID = R.layout.view_model_leyuan_list_category_title;
		}else if (item.listType.equals("leyuanListItem")) { // 乐园列表的项目
			layoutID = R.layout.view_model_leyuan_list_item;
		}
		
		View view = inflater.inflate(layoutID, null);
		return view;
	}
	
	// 获取当前type总共有多少行
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id does not follow its item if rows are inserted or
		// reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListItem item = items.get(position);
		// A new row is inflated on every call and convertView is ignored. Because of this, the
		// covers, plus entries and ad entries added below always go into an empty container and
		// never pile up from an earlier bind.
		View view = createListItemView(item);
		
		if (item.listType.equals("userInfo")) {
			// 头像 // head icon
			ImageView imageView = (ImageView) view.findViewById(R.id.headIconImageView);
			ImageLoader imageLoader = myApp.getImageLoader();
			imageLoader.displayImage(item.userIcon, imageView, myApp.getOptions());
			
			// 用户级别图标 // user level
			ImageView levelView = (ImageView) view.findViewById(R.id.levelIconImageView);
			// Zero or negative levels have no icon, so the ImageView is removed from the layout
			// instead of showing a blank slot.
			if (item.userLevel > 0) {
				levelView.setImageResource(MyApp.getUserLevelID(item.userLevel));
			}else{
				levelView.setVisibility(View.GONE);
			}
			
			// 用户名 // user name
			TextView nameView = (TextView) view.findViewById(R.id.userHomrPageNameTextView);
			nameView.setText(item.userName);
			
			// 用户地址 // user location
			if (item.userLocation != null) {
				TextView locView = (TextView) view.findViewById(R.id.authorLocationName);
				locView.setText(item.userLocation);
			}else{
				view.findViewById(R.id.locationBlock).setVisibility(View.GONE);
			}
			
			// 用户积分 // user score
			TextView scoreView = (TextView) view.findViewById(R.id.userHomePageScoreTextView);
			scoreView.setText(context.getResources().getString(R.string.user_home_page_score) + item.userScore);
			
			// 我关注的人 // People I follow
			View iFansView = view.findViewById(R.id.btnIFan);
			TextView iFanCount = (TextView) iFansView.findViewById(R.id.accountInfoHeFanCount);
			// Joining with an empty string makes the count text; passing a bare int to setText
			// would be read as a string resource id.
			iFanCount.setText(""+item.iFanCount);
			iFansView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转 // go to
					((PageUserHomeActivity) context).gotoUserHeFanListPage(item.userID);
				}
			});
			
			// 粉我的人 // People following me
			View myFansView = view.findViewById(R.id.btnMyFan);
			TextView myFanCount = (TextView) myFansView.findViewById(R.id.accountInfoHisFanCount);
			myFanCount.setText(""+item.myFanCount);
			myFansView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转 // go to
					((PageUserHomeActivity) context).gotoUserFanListPage(item.userID);
				}
			});
			
			// 发送私信 // Send message to this user
			Button sendMsg = (Button) view.findViewById(R.id.buttonSendMsg);
			// On the viewer's own profile both action buttons become INVISIBLE rather than GONE,
			// so the row keeps its spacing.
			if (item.userID != myApp.getUserID()) {
				sendMsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When checkLoginIfNotGotoLogin returns false, goToMessageDetail is
						// skipped.
						boolean check = myApp.checkLoginIfNotGotoLogin((PageUserHomeActivity) context, myApp, "", "登陆就可以发私信了", 2);
						if (check) {
							myApp.goToMessageDetail(item.userID, item.userName);
							
						}
					}
				});
			}else{
				sendMsg.setVisibility(View.INVISIBLE);
			}
			
			// 关注他 // Fan him
			Button setRelation = (Button) view.findViewById(R.id.buttonFanHim);
			if (item.userID != myApp.getUserID()) {
				// 根据当前关系决定 // Get status
				String relationBtnText = "关注ta";
				if (item.relationType == 1) {
					relationBtnText = "已关注ta";
				}else if (item.relationType == 2) {
					relationBtnText = "ta已关注我";
				}else if (item.relationType == 3) {
					relationBtnText = "互相关注中";
				}
				// Copied so the click handler carries the id of the profile this row was bound to.
				final int thatUserId = item.userID;
				
				// 设置 // Set
				setRelation.setText(relationBtnText);
				
				// 设置点击 // Set OnClick
				setRelation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// set relation
						boolean check = myApp.checkLoginIfNotGotoLogin((PageUserHomeActivity) context, myApp, "", "登陆就可以关注了", 2);
						if (check) {
							String action = "fan"; // Action
							// The action is chosen from the label shown at click time, not from
							// relationType. "已关注ta" and "互相关注中" send cancelFan, while "关注ta" and
							// "ta已关注我" send fan. The button itself is passed on to
							// setRelationship.
							if (setRelation.getText().equals("已关注ta") || setRelation.getText().equals("互相关注中")) {
								action = "cancelFan";
							}
							((PageUserHomeActivity) context).setRelationship(setRelation, thatUserId , action);
						}
					}
				});
			}else{
				setRelation.setVisibility(View.INVISIBLE);
			}
			
			// 用户介绍部分整个元素 // user description block
			LinearLayout userDescBlock = (LinearLayout) view.findViewById(R.id.userInfoDesc);
			// Only the exact empty string hides the block; a null userDesc takes the first branch
			// and sets null text.
			if (!"".equals(item.userDesc)) {
				// 用户介绍 // user Description
				TextView descView = (TextView) view.findViewById(R.id.userInfoDescTextView);
				descView.setText(item.userDesc);
			}else{
				userDescBlock.setVisibility(View.GONE);
			}
			
			
			
		} else if (item.listType.equals("articleInfo")) {
			// Builds the full title as category, space, title. With readStatus 2, belong "A" and
			// title "B" it becomes "已读 A B".
			String title = item.belong + " " + item.title;
			// * add read status * //
			TextView readStatusView = (TextView) view.findViewById(R.id.articleListReadStatusTextView);
			// The values 1, 2 and 3 set both a prefix and a coloured label. Other positive values
			// leave the label as inflated and the title unprefixed, and zero or negative values
			// clear the label.
			if (item.readStatus > 0) {
				if (item.readStatus == 1) { // 标记为未读 // Mark as unread
					title = "未读" + " " + title;
					readStatusView.setText("未读" + " ");
					readStatusView.setTextColor(context.getResources().getColor(R.color.linkblue));
				}else if (item.readStatus == 2) { // 标记为已读 // Mark as read
					title = "已读" + " " + title;
					readStatusView.setText("已读" + " ");
					readStatusView.setTextColor(context.getResources().getColor(R.color.gray));
				}else if (item.readStatus == 3) { // 标记为更新 // Update
					title = "更新" + " " + title;
					readStatusView.setText("更新" + " ");
					readStatusView.setTextColor(context.getResources().getColor(R.color.orange));
				}
			}else{
				readStatusView.setText("");
			}
			
			// * 标题 * //
			TextView titleView = (TextView) view.findViewById(R.id.artilceListTextView);
			
			// 用自定义字体 // Self define fonts. Here to set the title text's font
			try {
				// The asset font is loaded on every bind. If loading throws, the catch leaves the
				// title in the layout's default font.
				Typeface typeFace = Typeface.createFromAsset(
						context.getResources().getAssets(), "fonts/DroidSansFallback.ttf");
				titleView.setTypeface(typeFace);
			} catch (Exception e) {
				// keep the default font
			}
			
			titleView.setText(title);
			// * 分类 * //
			TextView categoryView = (TextView) view.findViewById(R.id.articleListCategoryTextView);
			categoryView.setText(item.belong);
			// * 发帖者 * //
			TextView author = (TextView) view.findViewById(R.id.articleListAuthorTextView);
			author.setText(item.authorName);
			// * 时间 * //
			TextView time = (TextView) view.findViewById(R.id.articleListTimeTextView);
			try {
				// If the stored time string cannot be parsed, the time field is left blank instead
				// of failing the row.
				time.setText(MyApp.getTimeStringFromTimeString(item.timeString));
			} catch (ParseException e) {
				e.printStackTrace();
				time.setText("");
			}
			
			// * 显示回复数 * //
			TextView signComment = (TextView) view.findViewById(R.id.articleListCommentTextView);
			// Each counter is shown only when above zero, padded with a space on each side. For
			// example, 5 comments give a space, the comment label, 5 and a space.
			if (item.comment > 0) {
				signComment.setText(" " + context.getResources().getString(R.string.article_list_comment) + item.comment + " ");
			}else{
				signComment.setText("");
			}
			// * 显示砸 * //
			TextView signBad = (TextView) view.findViewById(R.id.articleListBadTextView);
			if (item.bad > 0) {
				signBad.setText(" " + context.getResources().getString(R.string.article_list_bad) + item.bad + " ");
			}else{
				signBad.setText("");
			}
			// * 显示赞 * //
			TextView signGood = (TextView) view.findViewById(R.id.articleListGoodTextView);
			if (item.good > 0) {
				signGood.setText(" " + context.getResources().getString(R.string.article_list_good) + item.good + " ");
			}else{
				signGood.setText("");
			}
			// * 显示粗 * //
			TextView signLike = (TextView) view.findViewById(R.id.articleListLikeTextView);
			if (item.like > 0) {
				signLike.setText(" " + context.getResources().getString(R.string.article_list_like) + item.like + " ");
			}else{
				signLike.setText("");
			}
			// * 显示hot * //
			TextView signHot = (TextView) view.findViewById(R.id.articleListHotTextView);
			// Hot and plus are only cleared when zero; any other value keeps whatever text the
			// layout already has.
			if (item.hot == 0) {
				signHot.setText("");
			}
			// * 显示plus * //
			TextView signPlus = (TextView) view.findViewById(R.id.articleListPlusTextView);
			if (item.plus == 0) {
				signPlus.setText("");
			}
			
			ImageLoader imageLoader = myApp.getImageLoader();
			// * 显示头图 * //
			if (item.coverJson != null && item.coverJson.length() > 0) {
				try {
					LayoutInflater inflater = LayoutInflater.from(context);
					int layoutID = 0;
					// The layout is chosen by cover count and caps at three. For example, five
					// covers choose the img3 layout, and only entries 0 to 2 are loaded.
					if (item.coverJson.length() == 1) {
						layoutID = R.layout.view_model_article_list_block_img1;
					} else if (item.coverJson.length() == 2) {
						layoutID = R.layout.view_model_article_list_block_img2;
					} else if (item.coverJson.length() >= 3) {//多于三张时显示前三张
						layoutID = R.layout.view_model_article_list_block_img3;
					}
					
					View coverView = inflater.inflate(layoutID, null);
					
					// Each entry must be an object with a "url" string, loaded into the ImageView
					// that matches its index.
					if (item.coverJson.length() >= 1) {
						JSONObject theCoverData = item.coverJson.getJSONObject(0);
						
						ImageView imageView = (ImageView) coverView.findViewById(R.id.coverImageView1);
						imageLoader.displayImage(theCoverData.getString("url"), imageView , myApp.getOptions());
					}
					if (item.coverJson.length() >= 2) {
						JSONObject theCoverData = item.coverJson.getJSONObject(1);
						
						ImageView imageView = (ImageView) coverView.findViewById(R.id.coverImageView2);
						imageLoader.displayImage(theCoverData.getString("url"), imageView , myApp.getOptions());
					}
					if (item.coverJson.length() >= 3) {
						JSONObject theCoverData = item.coverJson.getJSONObject(2);
						
						ImageView imageView = (ImageView) coverView.findViewById(R.id.coverImageView3);
						imageLoader.displayImage(theCoverData.getString("url"), imageView , myApp.getOptions());
					}
					
					// The cover view goes in at index 0, so it sits before any children the
					// container layout already declares.
					View coverBlock = view.findViewById(R.id.coverBlockContaner);
					((ViewGroup)coverBlock).addView(coverView,0,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					

				} catch (JSONException e) {
					// A missing "url" or a non-object entry throws before addView, so the whole
					// cover view is dropped for this row.
					e.printStackTrace();
				}
			}
			

			// * 最右侧的 label * //
			ImageView flagView = (ImageView) view.findViewById(R.id.articleListFlag);
			// An empty flag hides the right-hand image; any other value is loaded as an image URL.
			if (item.flag.equals("")) {
				// 如果没有flag就隐藏掉第二个IMAGE VIEW
				flagView.setVisibility(View.GONE);
			} else {
				imageLoader.displayImage(item.flag, flagView , myApp.getOptions());
			}
		} else if (item.listType.equals("plusInfo")) {
			// 重新分配每个塞进来的plus项目 //
			for (int i=0;i < item.plusItems.size(); i++) {
				PlusItem pItem = item.plusItems.get(i);
				
				View plusItemView;
				LayoutInflater inflater = LayoutInflater.from(context);
				// 每个文章选项 // Every article of plus
				LinearLayout viewLayout; // 选择放置的位置 // Where to place
				
				// 如果是高亮 // If is highlight
				if (pItem.plusHighlight == 1) {
					plusItemView = inflater.inflate(R.layout.view_model_article_list_plus_item_highlight, null);
					viewLayout = (LinearLayout) view.findViewById(R.id.articleListPlusBlockContent);
				} else {
					plusItemView = inflater.inflate(R.layout.view_model_article_list_plus_item, null);
					viewLayout = (LinearLayout) view.findViewById(R.id.articleListPlusBlockContent);
				}
				
				viewLayout.addView(plusItemView);
				
				((TextView) plusItemView.findViewById(R.id.artilceListTextView)).setText("置顶 "+pItem.plusTitle);
				((TextView) plusItemView.findViewById(R.id.articleListCategoryTextView)).setText("置顶");
				
				// A plusID of -100 marks the ranking entry, which opens PageForumRankingActivity
				// instead of an article.
				if (pItem.plusID == -100) { // 如果是排名功能 //
					// * 设置好点击事件
					plusItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, PageForumRankingActivity.class);
							context.startActivity(intent);
						}
					});
				}else{ // 是普通文章 // Normal article
					// 设置表项点击的监听器 //
					HashMap<String, String> map;
					map = new HashMap<String, String>();
					map.put("todo", "goToArticle");
					map.put("id", ""+pItem.plusID);
					map.put("type", ""+pItem.plusArticleType);
					MyOnClickListener listener = new MyOnClickListener(map, myApp, context);
					plusItemView.setOnClickListener(listener);
				}
			}
		} else if (item.listType.equals("adInfo")) {
			// 重新分配每个塞进来的adItems项目 //
			for (int i=0;i < item.adItems.size(); i++) {
				
				// Each ad entry gets a click listener only for addType "article", "web" or "map";
				// any other type is shown but does nothing on click. Every listener also logs the
				// click with the entry's adId.
				final AddItem aItem = item.adItems.get(i);
				
				View addItemView;
				LayoutInflater inflater = LayoutInflater.from(context);
				// 每个广告选项 // Every ad item
				
				addItemView = inflater.inflate(R.layout.view_model_article_list_ad_item, null);
				LinearLayout viewLayout = (LinearLayout) view.findViewById(R.id.articleListAdBlockContent);
				
				viewLayout.addView(addItemView);
				
				// 设置text //
				TextView adText = (TextView) addItemView.findViewById(R.id.adText);
				// An empty addText hides the text view so only the image shows.
				if (!aItem.addText.equals("") ) {
					adText.setText(aItem.addText);
				}else{
					adText.setVisibility(View.GONE);
				}
				
				// 设置image //
				ImageView imageView = (ImageView) addItemView.findViewById(R.id.adImage);
				ImageLoader imageLoader = myApp.getImageLoader();
				imageLoader.displayImage(aItem.addImage, imageView , myApp.getOptions());
				
				// 设置进入路径 //
				if (aItem.addType.equals("article")) { // 如果是文章 //
					// article
					addItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// For article ads, addUrl holds the article id as a decimal string.
							// The string is parsed when the entry is clicked, so a non-numeric
							// value throws NumberFormatException then.
							myApp.goToArticlePage((Integer.parseInt(aItem.addUrl)), 0);
							// 添加点击记录 //
							myApp.addSellerAdClickLogWithAdId(aItem.adId);
						}
					});
				}else if (aItem.addType.equals("web")) { // 如果是网页 //
					// web
					addItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							myApp.goToWeb(aItem.addUrl, "");
							// 添加点击记录 //
							myApp.addSellerAdClickLogWithAdId(aItem.adId);
						}
					});
				}else if (aItem.addType.equals("map")) { // 如果是地图 //
					// map
					addItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, PageShopMapActivity.class);
							context.startActivity(intent);
							// 添加点击记录 //
							myApp.addSellerAdClickLogWithAdId(aItem.adId);
						}
					});
				}
				
			}
		} else if (item.listType.equals("inPageAd")) { 
			//  ListType == "inPageAd"
			// * set in-page ad * //
			try {
				// The ad is shown only when ifShowAd is above zero; otherwise the inflated ad
				// layout is returned empty.
				boolean ifShowAd = false; // determine if is show ad, default is not
				if (item.inPageAdInfo.getInt("ifShowAd") > 0) {
					ifShowAd = true;
				}
				// Supported types are "google", "baidu" and "home". The google and baidu banners
				// are cached on the activity, while home ads are built again into each new layout.
				String adType = item.inPageAdInfo.getString("adType"); // get ad type // 获得ad type
				
				if (ifShowAd) {
					// The root of the inPageAd layout must be a LinearLayout for this cast.
					LinearLayout adLayout = (LinearLayout) view; // use linearlayout // 使用linearlayout
					
					// google type
					if (adType.equals("google")) {
						
						// 如果保持了adLayout就用之前的那个 // If set adLayout before, use that
						if (context instanceof MainForumActivity) {
							// The first bind builds the banner and stores the layout on the
							// activity. Later binds return that stored layout in place of the
							// newly inflated one, so the banner is set up only once per activity.
							if (((MainForumActivity)context).adLayout != null) {
								view = ((MainForumActivity)context).adLayout;
							}else{
								// set as banner
								String googleAdId = item.inPageAdInfo.getString("googleAdId_android");
								// Runs only when no layout is cached yet; the ad id is read from
								// the googleAdId_android key.
								MyApp.setGoogleAdBanner((Activity)context, adLayout, googleAdId);
								
								// 保存这个引用 //
								((MainForumActivity)context).adLayout = adLayout;
							}
						}else if(context instanceof PageUserHomeActivity){
							// Same caching as above, but the layout is stored on
							// PageUserHomeActivity. With any other context type nothing is cached
							// and the banner is never set up.
							if (((PageUserHomeActivity)context).adLayout != null) {
								view = ((PageUserHomeActivity)context).adLayout;
							}else{
								// set as banner
								String googleAdId = item.inPageAdInfo.getString("googleAdId_android");
								MyApp.setGoogleAdBanner((Activity)context, adLayout, googleAdId);
								
								// 保存这个引用 //
								((PageUserHomeActivity)context).adLayout = adLayout;
							}
						}
						
					}else if (adType.equals("baidu")) { // Baidu type
						
						// 如果保持了adLayout就用之前的那个 // If set adLayout before, use that
						if (context instanceof MainForumActivity) {
							// Same caching as the google branch, using the two baidu keys to set
							// up the banner on first bind.
							if (((MainForumActivity)context).adLayout != null) {
								view = ((MainForumActivity)context).adLayout;
							}else{
								// set as banner
								String baidAdAppSID = item.inPageAdInfo.getString("baiduAdID_android_APPSID");
								String baidAdAppSEC = item.inPageAdInfo.getString("baiduAdID_android_SEC");
								MyApp.setBaiduAdBanner((Activity)context, adLayout, baidAdAppSID, baidAdAppSEC);
								
								// 保存这个引用 //
								((MainForumActivity)context).adLayout = adLayout;
							}
						}else if(context instanceof PageUserHomeActivity){
							if (((PageUserHomeActivity)context).adLayout != null) {
								view = ((PageUserHomeActivity)context).adLayout;
							}else{
								// set as banner
								String baidAdAppSID = item.inPageAdInfo.getString("baiduAdID_android_APPSID");
								String baidAdAppSEC = item.inPageAdInfo.getString("baiduAdID_android_SEC");
								MyApp.setBaiduAdBanner((Activity)context, adLayout, baidAdAppSID, baidAdAppSEC);
								
								// 保存这个引用 //
								((PageUserHomeActivity)context).adLayout = adLayout;
							}
						}
						
					}else if (adType.equals("home")) { // 如果是自己设置的home ad type
						// set ad
						JSONObject homeAdInfo = item.inPageAdInfo.getJSONObject("homeAdInfo");
						
						// 设置广告显示 // set ad banner showing
						MyApp.setHomeAdBanner(context, myApp, adLayout, homeAdInfo);
						
					}
					
				}
			} catch (JSONException e) {
				// A missing ifShowAd or adType key, or a missing id key, ends here and leaves the
				// inflated layout without an ad.
				e.printStackTrace();
			}
			
		} else if (item.listType.equals("leyuanListCategory")) {
			// leyuan category type
			TextView categoryTitle = (TextView) view.findViewById(R.id.leyuanListCategoryName);
			categoryTitle.setText(item.leyuanListCategoryName);
			
		}else if (item.listType.equals("leyuanListItem")) {
			// leyuan item
			// avatar icon
			ImageView iconView = (ImageView) view.findViewById(R.id.leyuanListIcon);
			ImageLoader imageLoader = myApp.getImageLoader();
			imageLoader.displayImage(item.leyuanListItemIconUrl, iconView , myApp.getOptions());
			
			// name
			TextView nameView = (TextView) view.findViewById(R.id.leyuanListName);
			nameView.setText(item.leyuanListItemName);
			
			// visit sign
			TextView signNotRead = (TextView) view.findViewById(R.id.group_visit_sign_no);
			TextView signNewCount = (TextView) view.findViewById(R.id.group_visit_sign_count);
			// The visit sign has four cases. A negative value shows "未浏览", 0 hides both labels, 1
			// to 100 show the number, and anything above 100 shows "100+".
			if (item.leyuanListItemVisitSignCount < 0) {
				signNotRead.setText("未浏览");
				signNewCount.setVisibility(View.GONE);
			}else if (item.leyuanListItemVisitSignCount == 0) {
				signNotRead.setVisibility(View.GONE);
				signNewCount.setVisibility(View.GONE);
			}else if (item.leyuanListItemVisitSignCount > 0) {
				// For example, 150 shows "100+" while 100 shows "100".
				if (item.leyuanListItemVisitSignCount > 100) {
					signNotRead.setVisibility(View.GONE);
					signNewCount.setText("100+");
				}else{
					signNotRead.setVisibility(View.GONE);
					signNewCount.setText(""+item.leyuanListItemVisitSignCount);
				}
			}
			
			// 点击 // onClick
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty leyuanListClickGotoFunction opens MainForumActivity for that group.
					// Any other value is appended to the api_app_web_url string resource and
					// opened as a web page titled with the item name.
					if (item.leyuanListClickGotoFunction.equals("")) { // 如果没有特殊动作 //
						// go to
						Intent intent = new Intent(context, MainForumActivity.class);
						intent.putExtra("groupId", item.leyuanListItemId);
						intent.putExtra("groupName", item.leyuanListItemName);
						context.startActivity(intent);
					}else{
						// 如果有特殊function
						String itemUrl = context.getResources().getString(R.string.api_app_web_url) + item.leyuanListClickGotoFunction;
						
						// go web
						myApp.goToWeb(itemUrl, item.leyuanListItemName);
						
					}
				}
			});
			
			
		}
		
		
		
		// Called after every row is built so MainForumActivity can use the position to start
		// loading more rows when the list nears its end.
		if (context instanceof MainForumActivity) {
			// 这个方法调用主要是为了自动下拉加载更多 // this method is used for load more
			((MainForumActivity)context).autoReloadMore(position);
		}
		
		
		// For google or baidu in-page ads this may be the cached layout from an earlier bind
		// rather than the view inflated above.
		return view;
	}
	
	/**
	 * One flat holder for all seven row kinds. getView reads only the fields that belong to the
	 * item's listType, so the rest can stay unset.
	 */
	public static class ListItem {
		public String listType; // "userInfo","articleInfo","plusInfo","adInfo","inPageAd","leyuanListCategory","leyuanListItem"
		
		public int id; // article id
		public String title;
		public String belong;
		public String authorName;
		public String timeString;
		public String flag;
		
		public int bad;
		public int good;
		public int like;
		public int hot;
		public int plus;
		
		public int comment;
		
		/**
		 * An array of objects, each holding a "url" string; getView shows at most the first three.
		 */
		public JSONArray coverJson;
		
		public String click_to_go;
		
		public int articleType;
		public int readStatus;// 用来表示是否未读 1表示未读 2表示已读 3更新 //  readStatus to show if article is read
		
		// 用户信息的项目 // user info
		public int userID;
		public String userName;
		public String userIcon;
		public String userDesc;
		public String userSocialUrl; // user social url
		public int userLevel;
		public int userScore;
		public int iFanCount;
		public int myFanCount;
		public boolean ifIJoinedGroup;
		public int relationType; // 0，互无关系，1，我关注ta，2，ta关注我，3，互关
		
		// plus信息 项目
		// 多个plus信息项目 // plus item
		public LinkedList<PlusItem> plusItems; // 数组 // Items association
		
		// ad信息 项目 // ad item
		public LinkedList<AddItem> adItems;
		public String userLocation; // user location
		
		public String description; // description text
		
		// 文章内的广告 //
		public JSONObject inPageAdInfo; // in page ad information // 页面内广告信息

		
		
		// 这是乐园页目录的相关 // ListType is leyuan
		public String leyuanListCategoryName;
		public int leyuanListItemId; //  leyuan list item id
		public String leyuanListItemName; // leyuan list item name
		public int leyuanListItemVisitSignCount; // 这个项目是用来显示提示的 // leyuan list item visit count sign
		/**
		 * When empty, a click opens the group itself; otherwise this value is a path appended to
		 * the app's web URL.
		 */
		public String leyuanListClickGotoFunction;
		public String leyuanListItemIconUrl; // 乐园项目的图标头像地址 // leyuan list item icon url
		
	}

	// 用来存储plus信息的类 // A class to added plus article
	public static class PlusItem {
		public int plusArticleType;
		/**
		 * Either a real article id or the sentinel -100, which marks the ranking entry.
		 */
		public int plusID;
		public String plusTitle;
		public String plusBelong;
		public int plusAuthor;
		public int plusHighlight; // int 1 or 0
	}
	// 用来存储ad信息的类 // A class to added ad item
	public static class AddItem {
		/**
		 * Passed to addSellerAdClickLogWithAdId on every click of the entry.
		 */
		public int adId; // for ad log
		
		public String addType; // ad type : web, article, map // 广告类型：区分于网页，跳转文章，地图元素
		public String addImage; // ad iamge
		public String addText; // ad text // 广告文字
		/**
		 * Holds a decimal article id for "article" ads and a web address for "web" ads. Map ads do
		 * not read it.
		 */
		public String addUrl; // ad url or ad item id
	}
	
	
	
}
