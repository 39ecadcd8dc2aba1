/*
 * Shows the user's liked plants as a grid of square blocks, each labelled with name_cn and showing
 * the plant's icon, and opens that plant through the hosting PagePlantILikeActivity when tapped.
 */
package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.melvolio.melvolioAndroid.DB.Plant;
import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.PagePlantILikeActivity;
import me.melvolio.melvolioAndroid.R;

public class WikiILikeIconGridAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Stays null until setItems is called, and getCount reads it directly, so the list must be set
	 * before the adapter is attached.
	 */
	private List<Plant> items ; 
	private MyApp myApp ;

	public WikiILikeIconGridAdapter(Context context, MyApp myApp ) {
		super();
		this.context = context;
		this.myApp = myApp;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position){
		// Rows are looked up by position in getView rather than through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<Plant> getItems() {
		return items;
	}

	public void setItems(List<Plant> items) {
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Plant item = items.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		int layoutID = R.layout.view_model_wiki_plant_block;
		
		View view = inflater.inflate(layoutID, null);
		
		// One third of the screen width in pixels, e.g. 1080 gives 360, used as the label width
		// and as both sides of the icon.
		int blockSize = myApp.getScreenWidth()/3;
		
		TextView title = ((TextView) view.findViewById(R.id.wikiName));
		title.setText(item.name_cn);
		
		ViewGroup.LayoutParams textParams = title.getLayoutParams();
		textParams.width = blockSize;
		title.setLayoutParams(textParams);
				
		
		ImageView imageView = (ImageView) view.findViewById(R.id.wikiIcon);
		ImageLoader imageLoader = myApp.getImageLoader();
		
		String iconUrl = myApp.fetchIconUrlFromWikiPlantData(item);
		
		imageLoader.displayImage(iconUrl,imageView,myApp.getOptions());
		
		ViewGroup.LayoutParams iamgeParams = imageView.getLayoutParams();
		iamgeParams.width  = blockSize;
		iamgeParams.height = blockSize;
		imageView.setLayoutParams(iamgeParams);
		
		
		// The cast requires the adapter's context to be a PagePlantILikeActivity; the plant id
		// comes from the final item captured for this block.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				
				((PagePlantILikeActivity)context).gotoPlantPage(item.id);
				
				
			}
		});
		return view;
	}
}
