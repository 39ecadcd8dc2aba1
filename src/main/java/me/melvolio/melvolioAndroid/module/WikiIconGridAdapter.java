/*
 * Shows a grid of plant blocks for the menu entry currently selected in MainWikiActivity,
 * switching to a ranked layout when that entry's type is rank. Each block is sized to a third of
 * the screen width, shows name_cn and the plant's icon, and a tap calls the activity's
 * gotoPlantPage with the plant id.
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
import me.melvolio.melvolioAndroid.MainWikiActivity;
import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

public class WikiIconGridAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Null until setItems is called; getCount dereferences it.
	 */
	private List<Plant> items ; 
	private MyApp myApp ;

	public WikiIconGridAdapter(Context context, MyApp myApp ) {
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
		// Always null; rows come straight from items in getView.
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
		boolean ifIsTop100 = false;
		// Read on every getView call, so the layout follows the activity's current
		// selectedMenuItem; the context must be a MainWikiActivity.
		if(((MainWikiActivity)context).selectedMenuItem.type.equals("rank")){
			ifIsTop100 = true;
		}
		
		int layoutID = R.layout.view_model_wiki_plant_block;
		if(ifIsTop100){
			layoutID = R.layout.view_model_wiki_plant_block_rank;
		}
		
		View view = inflater.inflate(layoutID, null);
		
		// A third of the screen width, e.g. 720 gives 240, applied to the name, the rank label and
		// both sides of the icon.
		int blockSize = myApp.getScreenWidth()/3;
		
		TextView title = ((TextView) view.findViewById(R.id.wikiName));
		title.setText(item.name_cn);
		
		ViewGroup.LayoutParams textParams = title.getLayoutParams();
		textParams.width = blockSize;
		title.setLayoutParams(textParams);
		
		if(ifIsTop100){
			TextView rank = ((TextView) view.findViewById(R.id.wikiRank));
			// Rank is the list position plus one, so the list order is the ranking: position 0
			// with likeCount 12 shows 第1名 12票.
			rank.setText("第"+(position+1)+"名 "+item.likeCount+"票");
			
			
			ViewGroup.LayoutParams rankParams = rank.getLayoutParams();
			rankParams.width = blockSize;
			rank.setLayoutParams(rankParams);
			
		}
		
		
		ImageView imageView = (ImageView) view.findViewById(R.id.wikiIcon);
		ImageLoader imageLoader = myApp.getImageLoader();
		
		String iconUrl = myApp.fetchIconUrlFromWikiPlantData(item);
		
		imageLoader.displayImage(iconUrl,imageView,myApp.getOptions());
		
		ViewGroup.LayoutParams iamgeParams = imageView.getLayoutParams();
		iamgeParams.width  = blockSize;
		iamgeParams.height = blockSize;
		imageView.setLayoutParams(iamgeParams);

		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((MainWikiActivity)context).gotoPlantPage(item.id);
				
			}
		});
		return view;
	}
}
