/*
 * Supplies exactly two text rows for a choice dialog in either the music player or the image
 * viewer, picked by the constructor flag. Row 0 shows the shared icon and row 1 hides it. Only the
 * position is meaningful, because getItem returns null and getItemId returns 0.
 */
package com.ralretec.ipdisk.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretec.ipdisk.R;

public class DialogAdapter extends BaseAdapter
{
    private Context mContext;
    /**
     * True selects the music player option strings and false selects the image viewer strings, for
     * both rows.
     */
    private boolean mMusicAb ;


    public DialogAdapter(Context context, boolean bMusicAbType)
    {
        mMusicAb = bMusicAbType;
        mContext = context;
    }

    @Override
    public int getCount() {
        // Fixed at two rows regardless of the constructor arguments, matching the two branches in
        // getView.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // No backing objects exist, so click handlers must act on the position instead of the
        // item.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent)
    {
        // A recycled row already carries its holder as a tag, so the inflate and lookup work runs
        // only for new rows.
        View view = convertView;
        MenuItemHolder holder;

        // 리스트 아이템을 처음 표시하는 경우에만 inflate 함.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.dialog_listitem, null);

            holder = new MenuItemHolder();

            TextView text = view.findViewById(R.id.menu_name);
            ImageView icon = view.findViewById(R.id.menu_icon);

            // The icon image is set once per inflated view, and getView below changes only its
            // visibility, so recycled rows keep the same image.
            icon.setImageResource(R.drawable.ic_via_ipdisk);

            holder.text = text;
            holder.icon = icon;
            view.setTag(holder);
        }
        else
        {
            holder = (MenuItemHolder) convertView.getTag();
        }

        // For example, position 0 with the music flag set gets the first music option text and a
        // visible icon, while position 1 gets the second text and no icon.
        if( position == 0) {
            if( mMusicAb )  holder.text.setText(R.string.musicplayer_opt_1);
            else            holder.text.setText(R.string.imageviewer_opt_1);
            holder.icon.setVisibility(View.VISIBLE);
        }
        else {
            if( mMusicAb )  holder.text.setText(R.string.musicplayer_opt_2);
            else            holder.text.setText(R.string.imageviewer_opt_2);
            holder.icon.setVisibility(View.GONE);
        }

        return view;
    }
}
