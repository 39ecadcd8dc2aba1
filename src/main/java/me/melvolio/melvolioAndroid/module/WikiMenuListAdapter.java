/*
 * Renders the wiki filter menu from the list held in MyApp.wikiListItem, choosing one of three row
 * layouts by each entry's type, and passes the tapped entry to MainWikiActivity.diplayIconGrid.
 */
package me.melvolio.melvolioAndroid.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import me.melvolio.melvolioAndroid.MainWikiActivity;
import me.melvolio.melvolioAndroid.MyApp;
import me.melvolio.melvolioAndroid.R;

public class WikiMenuListAdapter extends BaseAdapter {

	private Context context;
	private MyApp myApp ;
	public int type;
	
	
	public WikiMenuListAdapter(Context context, MyApp myApp ) {
		super();
		this.context = context;
		this.myApp = myApp;
	}

	@Override
	public int getCount() {
		// No copy is kept; count and rows read MyApp.wikiListItem each time.
		return myApp.wikiListItem.size();
	}

	@Override
	public Object getItem(int position){
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyApp.WikiListItem item = myApp.wikiListItem.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		int layoutID = R.layout.view_model_wiki_menu_clickable_level1;
		// The listed types get the level1 layout, genus gets level2, and any other type falls to
		// the subtitle layout; for example family stays level1 while genus moves to level2.
		if(!item.type.equals("all") && 
				!item.type.equals("rank")&&
				!item.type.equals("like")&&

				!item.type.equals("seasonWinter")&&
				!item.type.equals("seasonSummer")&&
				
				!item.type.equals("difficultEasy")&&
				!item.type.equals("difficultMiddle")&&
				!item.type.equals("difficultHard")&&

				!item.type.equals("priceLow")&&
				!item.type.equals("priceMiddle")&&
				!item.type.equals("priceHigh")&&

				!item.type.equals("family")
					){
			
			if(item.type.equals("genus")){
				layoutID = R.layout.view_model_wiki_menu_clickable_level2;
			} else {
				layoutID = R.layout.view_model_wiki_menu_clickable_subtitle;
			}
		}
		
		View view = inflater.inflate(layoutID, null);
		
		TextView title = ((TextView) view.findViewById(R.id.menu_name));
		title.setText(item.showName);

		// The final item is captured so the tap hands this exact entry back to the activity, which
		// must be a MainWikiActivity.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				((MainWikiActivity)context).diplayIconGrid(item);
			}
		});
		return view;
	}
}
