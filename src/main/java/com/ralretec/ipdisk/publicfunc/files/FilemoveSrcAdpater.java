/*
 * Supplies the rows for a list of move items, taking each item from the given list by position and
 * showing an icon and the item's name.
 */
package com.ralretec.ipdisk.publicfunc.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.MainActivity;

import java.util.List;

public class FilemoveSrcAdpater extends BaseAdapter {

	private Context context;
	private List<MainActivity.CMoveItem> list;
	private View view;

	public FilemoveSrcAdpater(Context context, List<MainActivity.CMoveItem> list) {
		this.context = context;
		this.list = list;
	}
	public int getCount() {
		return list.size();
	}
	public Object getItem(int position) {
		return list.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {	
		view = convertView;
		// Reuses a recycled row when the list offers one, and inflates srclist only otherwise.
		if(view == null)
			view = ( (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) ).inflate(R.layout.srclist,null);
		int bgRole = position;

		// Rows alternate backgrounds: position 0 gets listitem_odd, position 1 gets listitem_even,
		// and so on.
		view.setBackgroundResource( (bgRole+1)%2 == 0 ? R.drawable.listitem_even : R.drawable.listitem_odd );
		
		ImageView imgview = (ImageView)view.findViewById(R.id.listitem_img);
		TextView textview = (TextView)view.findViewById(R.id.listitem_filename);
		MainActivity.CMoveItem info = list.get(position);
		// Attribute 1 marks a folder. Anything else is treated as a file and gets an icon by
		// extension.
		if(info.attribute == 1){
			imgview.setImageResource(R.drawable.ic_folder);
		}else{
			// Takes the text after the last dot, or the whole name if there is none, and looks up
			// a drawable named ic_ plus that text in lowercase. For example, "Song.MP3" gives
			// ic_mp3, and an unknown name gives 0, which falls back to ic_etc.
			String str = info.name.substring(info.name.lastIndexOf(".")+1, info.name.length());
			int adress =  context.getResources().getIdentifier("ic_"+str.toLowerCase(),"drawable","com.ralretec.ipdisk");
			if(adress == 0){
				imgview.setImageResource(R.drawable.ic_etc);
			}else{
			imgview.setImageResource(adress);
			}				
		}
		textview.setText(info.name);
		return view;
	}
	
	
}
