/*
 * Builds the rows of the login screen's server list from the LoginActivity's shared cursor. The
 * row count follows that cursor. Each row shows a stored description and an address, plus a marker
 * when the row's serial equals the activity's auto-login serial.
 */
package com.ralretec.ipdisk.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Global;

public class ServerlistViewAdapter extends BaseAdapter {
    /**
     * Holds the activity rather than a plain Context because rows read its mCursor and
     * mStrAutoLogin_NAS fields.
     */
    private LoginActivity context = null;

    public ServerlistViewAdapter(Context context) {
        // Because of this cast, the adapter can only be created with a LoginActivity.
        this.context = (LoginActivity) context;
    }

    @Override
    public int getCount() {
        // A null cursor gives an empty list instead of failing.
        return context.mCursor != null ? context.mCursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches a row's text views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class serverViewHolder {
        LinearLayout editInfo_layout;
        TextView server_desc, server_address, server_autologin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.server_list_item, null);
            serverViewHolder cellViewHolder = new serverViewHolder();
            cellViewHolder.server_desc = (TextView) row.findViewById(R.id.server_desc);
            cellViewHolder.server_address = (TextView) row.findViewById(R.id.server_address);
            cellViewHolder.server_autologin = (TextView) row.findViewById(R.id.server_autologin);
            row.setTag(cellViewHolder);
        }

        // Every inflated row is tagged above, so both new and recycled rows carry a holder here.
        serverViewHolder cellVH = (serverViewHolder) row.getTag();

        // The shared cursor is repositioned for each row, so the column reads below refer to this
        // position.
        context.mCursor.moveToPosition(position);
        String serial = context.mCursor.getString(context.mCursor.getColumnIndex("serial"));
        if (context.mStrAutoLogin_NAS.equals(serial))
            cellVH.server_autologin.setVisibility(View.VISIBLE);
        else
            cellVH.server_autologin.setVisibility(View.GONE);

        String desc = context.mCursor.getString(context.mCursor.getColumnIndex("nas_desc"));
        cellVH.server_desc.setText(desc);

        String server_address = context.mCursor.getString(context.mCursor.getColumnIndex("nas_addr"));
        // An input type of 0 marks an address stored without its domain, and the fixed suffix is
        // appended for display; other types are shown as stored.
        int inputtype = context.mCursor.getInt(context.mCursor.getColumnIndex("nas_inputtype"));
        if (inputtype == 0)
            server_address += ".storage-hub.example";
        cellVH.server_address.setText(server_address);
        return row;
    }

}
