/*
 * Lists the folders of a remote FTP directory as rows, each showing the entry name and a folder
 * icon on alternating backgrounds. Both constructors cast the context to SelectedFolderNotifier,
 * so the host must implement it. A row's select button reports that row's position through
 * SelectedIndex(int). Callers swap the data with setContent and set depth before the list redraws,
 * because getView reads depth to decide whether the button appears.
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

import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class IpdiskPathSelectAdapter extends BaseAdapter {
	
	private Context context;
	private List<?> list;
	/**
	 * With 0, depth decides whether the select button shows; any other value hides it on every
	 * row.
	 */
	private int Type;
	/**
	 * Holds the row last returned by getView and is reassigned on each call.
	 */
	private View view;
	private SelectedFolderNotifier noti=null;

	public boolean bUpperFolder=false;
	public int depth=0; //root folder is depth 0; 'select this folder' is shown only when depth > 1

	public IpdiskPathSelectAdapter(Context context, List<?> mList) {
		this.context = context;
		this.list = mList;
		this.Type = 0;
		// Throws ClassCastException here if the context does not implement SelectedFolderNotifier.
		this.noti = (SelectedFolderNotifier)context;
	}
	
	public IpdiskPathSelectAdapter(Context context, List<?> mList, int type) {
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
		// A null list counts as empty, so the view shows no rows instead of failing.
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
			// Listeners are attached only when a row is first inflated and recycled rows keep
			// them. The button's tag is reset below on every call, so a click reports the current
			// position.
			view = inflater.inflate(R.layout.listpathitem, null);
			
			TextView fakeView = view.findViewById(R.id.listitem_fake);
			fakeView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {

					// Returning true consumes every touch on this text view, so touches stop here.
					return true;
				}
				
			});
			Button select_this_folder = (Button) view.findViewById(R.id.select_this_folder);	
			select_this_folder.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The tag is the Integer position set in getView; its string form is parsed
					// back to an int.
					noti.SelectedIndex(Integer.parseInt(v.getTag().toString()));

				}
				
			});
		}
		
		int backgroundResId;
		// Positions are zero-based, so row 0 gets the odd background and row 1 the even one.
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
		if(Type==0){
            // At depth 0 or 1 the button is hidden; from depth 2 up it shows on every row.
            select_this_folder.setVisibility(depth>1?View.VISIBLE:View.GONE);
        }
        else{
            select_this_folder.setVisibility(View.GONE);
        }
		select_this_folder.setTag(position);
		
		// Each item must be an FTPFile, otherwise this cast throws.
		filename.setText(((FTPFile)list.get(position)).getName().toString());
		imageView.setImageResource(R.drawable.ic_folder);
				
		return view;
	}

}
