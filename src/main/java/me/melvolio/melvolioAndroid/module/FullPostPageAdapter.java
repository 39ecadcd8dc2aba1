/*
 * Holds the editable parts of a full post as a list of ListItem rows and renders each by its type
 * string. generateAdapter fills a fixed frame of info title, info text, title header, title text,
 * content header and a trailing tool row; later content items are inserted before that tool row.
 * The list, context and add-link flag are static, so every instance shares them and each
 * generateAdapter call replaces the list. Taps go back to PageAddFullPostContentActivity through
 * update and add, and the getNeedToUpload methods let it find local images still to upload and
 * build the post body string.
 */
package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;

import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PageAddFullPostContentActivity;
import me.melvolio.melvolioAndroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FullPostPageAdapter extends BaseAdapter {
	/**
	 * Static, so adapters share one list. The context must be a PageAddFullPostContentActivity,
	 * since item ids and taps cast it to one.
	 */
	private static LinkedList<ListItem> items;
	private static Context context;
	private static boolean ifShowAddLink;
	private MyApp myApp;

	/**
	 * One row. type picks the layout. A status other than "visible" hides the row and leaves it
	 * out of counts and the body string. imgType "uploaded" means value is a URL, "local" means
	 * value is a file path decoded in getView.
	 */
	public static class ListItem {
		public int id;
		public String type;
		public String value;
		public String linkText;
		public String status;
		public String imgType;
		public int imgHeight;
		public int imgWidth;
		public int imgUploadedId;
		public boolean ifShowAddLink;
	}

	public FullPostPageAdapter(Context theContext, MyApp theMyApp) {
		context = theContext;
		myApp = theMyApp;
	}

	public static FullPostPageAdapter generateAdapter(Context theContext,
			MyApp theMyApp, String infoText, String titleText,
			boolean ifShowAddLinkValue) {
		ifShowAddLink = ifShowAddLinkValue;
		// The adapter is built before any ListItem because its constructor sets the static context
		// that the getNewDataIdentify casts below rely on.
		FullPostPageAdapter adapter = new FullPostPageAdapter(theContext,
				theMyApp);
		items = new LinkedList<ListItem>();

		ListItem infoTitleItem = new ListItem();
		infoTitleItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		infoTitleItem.type = "infoTitle";
		infoTitleItem.value = context.getResources().getString(
				R.string.add_full_post_page_info_title);
		infoTitleItem.status = "visible";

		items.add(infoTitleItem);

		ListItem infoContentItem = new ListItem();
		infoContentItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		infoContentItem.type = "infoContent";
		String tempInfoText = context.getResources().getString(
				R.string.add_full_post_page_info_part);
		// A non-empty infoText goes above the standard info text, separated by a newline.
		if (!infoText.equals("")) {
			tempInfoText = infoText + "\n" + tempInfoText;
		}
		infoContentItem.value = tempInfoText;
		infoContentItem.status = "visible";

		items.add(infoContentItem);

		ListItem titleTitleItem = new ListItem();
		titleTitleItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		titleTitleItem.type = "titleTitle";
		titleTitleItem.value = context.getResources().getString(
				R.string.add_full_post_page_title_title);
		titleTitleItem.status = "visible";

		items.add(titleTitleItem);

		ListItem titleContentItem = new ListItem();
		titleContentItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		titleContentItem.type = "titleContent";
		titleContentItem.value = titleText;
		titleContentItem.status = "visible";

		items.add(titleContentItem);

		ListItem contentTitleItem = new ListItem();
		contentTitleItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		contentTitleItem.type = "contentTitle";
		contentTitleItem.value = context.getResources().getString(
				R.string.add_full_post_page_content_title);
		contentTitleItem.status = "visible";

		items.add(contentTitleItem);

		ListItem toolItem = new ListItem();
		toolItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		toolItem.type = "tool";
		toolItem.status = "visible";
		// Stored on the tool row too, but getView reads the static flag when hiding the add-link
		// button.
		toolItem.ifShowAddLink = ifShowAddLink;
		items.add(toolItem);

		return adapter;
	}

	public void addContentItems(ArrayList<ListItem> theItems) {
		// Inserts before the last row, the tool row. Walking theItems backwards at a fixed index
		// keeps their order: with 6 rows and [A, B], B goes in at 5, then A at 5, giving A, B,
		// tool.
		int insertIndex = items.size() - 1;
		for (int i = theItems.size() - 1; i >= 0; i--) {
			items.add(insertIndex, theItems.get(i));
		}
	}

	public void updateItem(ListItem item) {
		for (int i = 0; i < items.size(); i++) {
			ListItem oldItem = items.get(i);
			// Matching is by id; only the first row with that id is replaced, and an unknown id
			// changes nothing.
			if (oldItem.id == item.id) {
				items.set(i, item);
				break;
			}
		}
	}

	public ListItem getItemById(int theId) {
		ListItem theItem = null;
		for (int i = 0; i < items.size(); i++) {
			ListItem oldItem = items.get(i);
			// No break here, so if ids repeat the last match is returned; null when none match.
			if (oldItem.id == theId) {
				theItem = oldItem;
			}
		}
		return theItem;
	}

	public void addNewItem(ListItem item, int afterId) {
		// If afterId is not found, position stays 0 and the item goes to the very top of the list.
		// An afterId of 0 or less puts it just before the tool row.
		if (afterId > 0) {
			int position = 0;
			for (int i = 0; i < items.size(); i++) {
				ListItem oldItem = items.get(i);
				if (oldItem.id == afterId) {
					position = i + 1;
					break;
				}
			}
			items.add(position, item);
		} else {
			items.add(items.size() - 1, item);
		}
	}

	public void deleteItem(int theId) {
		for (int i = 0; i < items.size(); i++) {
			ListItem oldItem = items.get(i);
			if (oldItem.id == theId) {
				items.remove(i);
				break;
			}
		}
	}

	public String getTitleString() {
		String title = "";
		for (int i = 0; i < items.size(); i++) {
			ListItem oldItem = items.get(i);
			if (oldItem.type.equals("titleContent")) {
				title = oldItem.value;
				break;
			}
		}
		return title;
	}

	public int getContentCount() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem theItem = items.get(i);
			if (theItem.status.equals("visible")) {
				if (theItem.type.equals("image")
						|| theItem.type.equals("paragraph")
						|| theItem.type.equals("link")) {
					count++;
				}
			}
		}
		return count;
	}

	public String getNeedToUploadPostContentString() {
		String theString = "";
		// Each visible piece is prefixed with a newline, so a non-empty result starts with "\n".
		// Paragraphs add their text, uploaded images add an image token followed by their server
		// id, and links add a link token holding the URL followed by the link text. Local images
		// add nothing.
		for (int i = 0; i < items.size(); i++) {
			ListItem theItem = items.get(i);
			if (theItem.status.equals("visible")) {
				if (theItem.type.equals("paragraph")) {
					theString = theString + "\n" + theItem.value;
				} else if (theItem.type.equals("image")
						&& theItem.imgType.equals("uploaded")) {
					theString = theString + "\n{#image:#}"
							+ theItem.imgUploadedId;
				} else if (theItem.type.equals("link")) {
					theString = theString + "\n{#link:" + theItem.value
							+ "#}" + theItem.linkText;
				}
			}
		}
		return theString;
	}

	public ListItem getNeedToUploadImgData() {
		ListItem returnItem = null;
		for (int i = 0; i < items.size(); i++) {
			ListItem theItem = items.get(i);
			// type is checked before imgType so rows built as non-images, whose imgType is null,
			// never reach imgType.equals. The first visible local image in list order is returned,
			// or null when none is left.
			if (theItem.status.equals("visible") && theItem.type.equals("image")
					&& theItem.imgType.equals("local")) {
				returnItem = theItem;
				break;
			}
		}
		return returnItem;
	}

	public int getNeedToUploadImgCount() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem theItem = items.get(i);
			if (theItem.status.equals("visible") && theItem.type.equals("image")
					&& theItem.imgType.equals("local")) {
				count++;
			}
		}
		return count;
	}

	public static ListItem generateParagraphItem(JSONObject paragraph)
			throws JSONException {
		ListItem theItem = new ListItem();
		// Reads the static context, as the other generate methods do, so an adapter must have been
		// constructed with the activity first.
		theItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		theItem.type = "paragraph";
		theItem.value = paragraph.getString("content");
		theItem.status = "visible";
		return theItem;
	}

	public static ListItem generateLinkItem(JSONObject j) throws JSONException {
		ListItem theItem = new ListItem();
		theItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		theItem.type = "link";
		theItem.value = j.getString("linkurl");
		theItem.linkText = j.getString("linkstring");
		theItem.status = "visible";
		return theItem;
	}

	public static ListItem generateImageItem(JSONObject j)
			throws JSONException {
		ListItem theItem = new ListItem();
		theItem.id = ((PageAddFullPostContentActivity) context)
				.getNewDataIdentify();
		theItem.type = "image";
		// Images from server JSON are marked uploaded, so getView loads value as a URL and the
		// body string includes their id.
		theItem.imgType = "uploaded";
		theItem.value = j.getString("url");
		theItem.imgWidth = j.getInt("width");
		theItem.imgHeight = j.getInt("height");
		theItem.imgUploadedId = j.getInt("id");
		theItem.status = "visible";
		return theItem;
	}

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = (ListItem) getItem(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutID = 0;
		// Rows that are not visible still inflate a blank layout and are set GONE further down, so
		// every position in items has a view.
		if (item.status.equals("visible")) {
			if (item.type.equals("infoTitle") || item.type.equals("titleTitle")
					|| item.type.equals("contentTitle")) {
				layoutID = R.layout.view_model_article_detail_full_post_block_title;
			} else if (item.type.equals("infoContent")) {
				layoutID = R.layout.view_model_article_detail_full_post_info_content;
			} else if (item.type.equals("titleContent")) {
				// An empty title shows an add-title button instead of the title text; both the
				// button and the row tap call update with this row.
				if ("".equals(item.value)) {
					layoutID = R.layout.view_model_article_detail_title_add;
				} else {
					layoutID = R.layout.view_model_article_detail_title;
				}
			} else if (item.type.equals("paragraph")) {
				layoutID = R.layout.view_model_article_detail_paragraph;
			} else if (item.type.equals("image")) {
				layoutID = R.layout.view_model_article_detail_image;
			} else if (item.type.equals("link")) {
				layoutID = R.layout.view_model_article_detail_link;
			} else if (item.type.equals("tool")) {
				layoutID = R.layout.view_model_article_detail_post_add_tool;
			}
		} else {
			layoutID = R.layout.model_blank;
		}
		// A new view is inflated on every call; convertView is not reused.
		View view = inflater.inflate(layoutID, null);

		ImageLoader imageLoader = myApp.getImageLoader();
		if (item.status.equals("visible")) {
			// set the view
			if (item.type.equals("infoTitle") || item.type.equals("titleTitle")
					|| item.type.equals("contentTitle")) {
				TextView title = (TextView) view.findViewById(R.id.title);
				title.setText(item.value);
			} else if (item.type.equals("infoContent")) {
				TextView title = (TextView) view.findViewById(R.id.title);
				title.setText(item.value);
			} else if (item.type.equals("titleContent")) {
				if ("".equals(item.value)) {
					Button addTitleBtn = (Button) view
							.findViewById(R.id.btnAddTitle);
					addTitleBtn
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									((PageAddFullPostContentActivity) context)
											.update(item);
								}
							});
				} else {
					TextView titleText = (TextView) view
							.findViewById(R.id.articleTitleTextView);
					titleText.setText(item.value);
				}
			} else if (item.type.equals("paragraph")) {
				TextView paragraphText = (TextView) view
						.findViewById(R.id.paragraphTextView);
				paragraphText.setText(item.value);
			} else if (item.type.equals("image")) {
				float screenWidth = myApp.getScreenWidth();
				// Stored dimensions are doubled, then scaled down to the screen width keeping the
				// ratio: 400x300 becomes 800x600, and on a 720px screen the height is 600 * (720 /
				// 800) = 540, so the view is 720x540.
				float imageW = item.imgWidth * 2;
				float imageH = item.imgHeight * 2;
				if (screenWidth < imageW) {
					imageH = imageH * (screenWidth / imageW);
					imageW = screenWidth;
				}
				ImageView imageView = (ImageView) view
						.findViewById(R.id.articleImageView);
				if (item.imgType.equals("uploaded")) {
					imageLoader.displayImage(item.value, imageView,
							myApp.getOptions());
				} else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// inSampleSize 2 decodes local files at half width and half height, a quarter
					// of the pixels.
					opts.inSampleSize = 2;

					Bitmap bitmap = BitmapFactory.decodeFile(item.value, opts);
					imageView.setImageBitmap(bitmap);
				}
				ViewGroup.LayoutParams iamgeParams = imageView
						.getLayoutParams();
				iamgeParams.width = (int) imageW;
				iamgeParams.height = (int) imageH;
				imageView.setLayoutParams(iamgeParams);

				TextView imageTitle = (TextView) view
						.findViewById(R.id.articleImageDesTextView);
				imageTitle.setVisibility(View.GONE);
			} else if (item.type.equals("link")) {
				TextView textView = (TextView) view
						.findViewById(R.id.articleTextView);
				textView.setText(item.linkText);
			} else if (item.type.equals("tool")) {
				Button addTextBtn = (Button) view.findViewById(R.id.btnAddText);
				addTextBtn.setOnClickListener(new View.OnClickListener() {
					// Each add button passes the kind of row to create along with -1 as the
					// position argument.
					public void onClick(View arg0) {
						((PageAddFullPostContentActivity) context).add(
								"paragraph", -1);
					}
				});
				Button addImgBtn = (Button) view.findViewById(R.id.btnAddImg);
				addImgBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						((PageAddFullPostContentActivity) context).add("image",
								-1);
					}
				});
				Button addLinkBtn = (Button) view.findViewById(R.id.btnAddLink);
				addLinkBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						((PageAddFullPostContentActivity) context).add("link",
								-1);
					}
				});
				if (ifShowAddLink == false) {
					addLinkBtn.setVisibility(View.GONE);
				}
			}

			// Any visible row, headers and the tool row included, calls update for its item when
			// tapped outside its buttons.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					((PageAddFullPostContentActivity) context).update(item);
				}
			});
		} else {
			view.setVisibility(View.GONE);
		}
		return view;
	}

}
