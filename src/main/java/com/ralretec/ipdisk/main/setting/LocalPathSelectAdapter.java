/*
 * Lists local File folders as rows with a folder icon. In storage selection mode it instead shows
 * exactly two fixed rows, internal storage and the external SD card. Like the remote adapter, it
 * needs a context that implements SelectedFolderNotifier and reports a row's select button
 * position through SelectedIndex(int). Callers set bisExternalStorageMode and call setContent
 * before the list redraws, since getCount and getView both read the flag.
 */
package com.ralretec.ipdisk.main.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Global;

import java.io.File;
import java.util.List;

public class LocalPathSelectAdapter extends BaseAdapter {
	
	private Context context;
	private List<?> list;
	/**
	 * 0 hides the select button; any other value shows it, except in the two-row storage mode.
	 */
	private int Type;
	private View view;
	private SelectedFolderNotifier noti=null;

	public boolean bUpperFolder=false;
	public int depth=0; //root folder is depth 0
	public boolean bisExternalStorageMode=false;

	public LocalPathSelectAdapter(Context context, List<?> mList) {
		this.context = context;
		this.list = mList;
		this.Type = 0;
		this.noti = (SelectedFolderNotifier)context;
	}
	
	public LocalPathSelectAdapter(Context context, List<?> mList, int type) {
		this.context = context;
		this.list = mList;
		this.Type = type;
		this.noti = (SelectedFolderNotifier)context;
	}
	
	public void setContent(List<?> mList){
		this.list = mList;
	}
	
	@Override
	public int getCount() {
		
		// storage selection mode: internal storage and external SD
		if(bisExternalStorageMode)
			return 2;
		else
			return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		view = convertView;
		
		// create a new view of my layout and inflate it in the row	
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listpathitem, null);
			
			TextView fakeView = view.findViewById(R.id.listitem_fake);
			fakeView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {

					return true;
				}
				
			});

			Button select_this_folder = view.findViewById(R.id.select_this_folder);
			select_this_folder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The tag is the Integer position that getView sets on every call.
					noti.SelectedIndex(Integer.parseInt(v.getTag().toString()));

				}
				
			});
		}
		
		int backgroundResId;
		// Positions are zero-based: row 0 gets the odd background and row 1 the even one.
		if ( (position+1)%2 == 0 ) {
			backgroundResId = R.drawable.listitem_even;
		} else {
			backgroundResId = R.drawable.listitem_odd;
		}
		
		view.setBackgroundResource(backgroundResId);

		ImageView imageView = view.findViewById(R.id.listitem_img);
		imageView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				return true;
			}
			
		});
		
		TextView filename = view.findViewById(R.id.listitem_filename);

		Button select_this_folder = view.findViewById(R.id.select_this_folder);

		select_this_folder.setVisibility(Type==0?View.GONE:View.VISIBLE);
		select_this_folder.setTag(position);

		imageView.setImageResource(R.drawable.ic_folder);

		// The fixed labels are used only when the external SD root is known and the mode is on.
		// With the mode on but no external root, names come from list, so list must then hold File
		// items at positions 0 and 1.
		if(Global.externalSDCardRoot!=null && bisExternalStorageMode) {
			// Position 0 shows the localized local-storage label and position 1 the external SD
			// label; the select button stays hidden on both.
			filename.setText(position == 0 ? context.getString(R.string.menu_local) : "External SD");
			select_this_folder.setVisibility(View.GONE);
		}
		else {
			// Items must be File objects; getName gives only the last path segment.
			filename.setText(((File) list.get(position)).getName().toString());
		}

		return view;
	}

}
