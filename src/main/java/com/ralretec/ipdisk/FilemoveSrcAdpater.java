/*
 * Builds each row of a list of move items as an icon plus file name. Rows alternate between two
 * background drawables. An item whose attribute is 1 gets the folder icon. Any other item gets a
 * drawable named "ic_" plus its lower-cased extension, or the generic icon when no such drawable
 * exists. A recycled row view is reused when one is passed in, and a layout is inflated only when
 * none is.
 */
package com.ralretec.ipdisk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FilemoveSrcAdpater extends BaseAdapter{

	private List<MainActivity.CMoveItem> list;
	private Context context;
	private View view;
	
	public FilemoveSrcAdpater(Context context, List<MainActivity.CMoveItem> srclist){
		
    	this.context = context;
    	this.list = srclist;
    }
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup pager) {
		view = convertView;
		
		if(view == null){
			LayoutInflater inflator =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (View)inflator.inflate(R.layout.srclist, null);
		}
				
		// The parity is taken of position+1, so position 0 gives 1 and the odd background, and
		// position 1 gives 0 and the even background.
		int remainder = (position+1)%2;
	 
		int bgImageID = (remainder == 0 ? R.drawable.listitem_even : R.drawable.listitem_odd);
		view.setBackgroundResource(bgImageID);
		
		ImageView img = (ImageView)view.findViewById(R.id.listitem_img);
		TextView filename = (TextView)view.findViewById(R.id.listitem_filename);
		
		MainActivity.CMoveItem item = list.get(position);
		
		
		if(item.attribute == 1){
			img.setImageResource(R.drawable.ic_folder);
		}else{
			// Everything after the last dot is taken, so "photo.JPG" gives "JPG" and the lookup
			// below is for "ic_jpg". A name with no dot gives lastIndexOf -1, so the whole name is
			// used.
			String str = item.name.substring(item.name.lastIndexOf(".")+1, item.name.length());
						
			int id = context.getResources().getIdentifier("ic_"+str.toLowerCase(), "drawable", "com.ralretec.ipdisk");
		
			// getIdentifier returns 0 when no drawable of that name exists in the package.
			if(id == 0){
				img.setImageResource(R.drawable.ic_etc);
			}else{
				img.setImageResource(id);
			}
		}
		
		filename.setText(item.name);
		
		return view;
	}

}
