/*
 * Binds FTP folder entries to rows showing a folder icon, a shifted timestamp and the name.
 * InfoActivity refills the list object it holds, so changes become visible only after
 * notifyDataSetChanged. Each row's select button carries its position as a tag and reports it to
 * the context, which must implement SelectedFolderNotifier. The button appears only when depth,
 * set by the activity, is above 1.
 */
package com.ralretec.ipdisk.setting;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public class IpdiskPathSelectAdapter extends BaseAdapter {


	
	private Context context = null;
	private List<?> list = null;
	private View view = null;
	private SelectedFolderNotifier noti = null;
	public boolean bUpperFolder = false;
	public int depth = 0;
	
	public IpdiskPathSelectAdapter(Context context, List<?> list) {
		this.context = context;
		this.list = list;
		
		// A context that does not implement SelectedFolderNotifier makes this cast throw.
		noti = (SelectedFolderNotifier)context;
	}
	
	public void setContent(List<?> list) {
		this.list = list;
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Listeners are attached only to newly inflated rows; recycled rows keep theirs.
		view = convertView;
		int resId = 0;
		
		if(view == null) {
			
			LayoutInflater Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			view = Inflater.inflate(R.layout.listpathitem, null);
				
			TextView fake = (TextView)view.findViewById(R.id.listitem_fake);
			// Returning true consumes every touch on this view, so the touch never reaches the
			// row.
			fake.setOnTouchListener( new TextView.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					return true;
				}
			} );

			Button selectbtn_event = (Button)view.findViewById(R.id.select_this_folder);
			selectbtn_event.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is reset on each bind, so a recycled row reports its current
					// position.
					noti.SelectedIndex(Integer.parseInt(v.getTag().toString()));
				}
			});
			
		}
		
		resId = R.drawable.listitem_odd;

		// Rows alternate backgrounds: position 0 is odd and position 1 is even.
		if(((position+1) % 2 ) == 0) {
			resId = R.drawable.listitem_even;
		}
		
		view.setBackgroundResource(resId);
		
		ImageView img = (ImageView)view.findViewById(R.id.listitem_img);
		img.setOnTouchListener( new ImageView.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		} );

		
		TextView date = (TextView)view.findViewById(R.id.listitem_date);

		TextView filename = (TextView)view.findViewById(R.id.listitem_filename);

		
		Button selectBtn = (Button)view.findViewById(R.id.select_this_folder);
		// At depth 1, the root, no folder can be picked.
		if ( depth > 1 ) {
			selectBtn.setVisibility(View.VISIBLE);
		}
		else {
			selectBtn.setVisibility(View.GONE);
		}
		selectBtn.setTag(Integer.valueOf(position));
		
		FTPFile file = (FTPFile)list.get(position);
		
		img.setImageResource(R.drawable.ic_folder);
		
		// Adds 9 hours (32,400,000 ms) before formatting, so a 01:00 timestamp prints as AM 10:00
		// after the date.
		date.setText(new SimpleDateFormat("yyyy.MM.dd a hh:mm").format(new Date(file.getTimestamp().getTime().getTime() + 1000*60*60*9)));

		filename.setText(file.getName());
	
		return view;
	}


}
