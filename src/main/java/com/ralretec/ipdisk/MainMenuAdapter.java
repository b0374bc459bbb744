/*
 * Provides rows for a menu list whose entries depend on static mode flags shared with the rest of
 * the program. getCount decides how many rows there are and rebuilds menu_config, which maps each
 * row position to an action index. getView reads that mapping, so getCount must have run since the
 * flags last changed. In FTP mode the action index selects icon and text directly from the server
 * table; otherwise some indices are remapped onto the differently ordered local table.
 */
package com.ralretec.ipdisk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class MainMenuAdapter extends BaseAdapter {
	private Context m_Context;

	//menu count
	private final int MENU_COUNT = 8;
	/**
	 * Maps each visible row position to one of the action index constants below; getCount rebuilds
	 * it on every call.
	 */
	public HashMap<Integer, Integer> menu_config = new HashMap<Integer, Integer>();

	//DOWN/UP selector flag
	public static boolean FTP_MODE = false;

	//all check
	public static boolean SELECT_ALL = false;

	public static boolean ENABLE_EDIT = true;
	
	//SDCARD Mounted flag
	public static int SDCARD_MODE = 0;

	public static boolean ENABLE_SHARE = false;

	/**
	 * Any value above 0 adds the move row, but only in FTP mode.
	 */
	public static int ENABLE_MOVE = 0;

	/**
	 * When above 0, it is appended to the move label in parentheses.
	 */
	public static int moveFilecount = 0;

	public static boolean MUSIC_PLAY_ENABLED = false;

    public static boolean MUSIC_PLAY_FOLDER_SELECTED = false;

	/**
	 * Action indices, which are also column numbers into menu_src_server; the local table places
	 * columns 8 to 11 differently.
	 */
	public final static int updown_idx = 0;
	public final static int change_mode_idx = 1;
	public final static int checkall_idx = 2;
	public final static int checkunall_idx = 3;
	public final static int file_sort_idx = 4;
	public final static int file_edit_idx = 5;
	public final static int file_share_idx = 6;
	public final static int setting_idx = 7;
	public final static int move_select_idx = 8;
	public final static int show_player_idx = 9;

	//음악 플레이어가 실행된 경우 추가 되는 메뉴
	public final static int play_music_ipdisk_idx = 10;
	public final static int show_external_sdcard_idx = 11;
	public final static int file_search_idx = 12;

    /**
     * Row 0 holds icons and row 1 holds strings; both have 13 columns matching action indices 0 to
     * 12.
     */
    final int[][] menu_src_server = {
            // 0 = Icon
            {   R.drawable.ic_menu_download,			R.drawable.ic_menu_local,
				R.drawable.ic_menu_allcheck,			R.drawable.ic_menu_alluncheck,
				R.drawable.ic_menu_filesort,			R.drawable.ic_menu_filedit,
				R.drawable.ic_menu_share,				R.drawable.ic_menu_setting,

				R.drawable.ic_menu_move,				R.drawable.ic_music,
                R.drawable.ic_menu_play,				R.drawable.ic_sdcard,
				R.drawable.ic_file_search},
            // 1 = String
            { R.string.menu_down,			R.string.menu_local,
				R.string.menu_checkall,			R.string.menu_uncheckall,
				R.string.menu_filesort,			R.string.menu_filedit,
				R.string.menu_share,			R.string.menu_setting,

				R.string.file_move_begin,       R.string.menu_show_play_status,
                R.string.menu_play_music,       R.string.show_external_sdcard,	R.string.menu_search},
    };

    /**
     * Same two-row layout, but columns 8 to 11 hold music, play, SD card and local entries, so
     * getView translates those action indices.
     */
    final int[][] menu_src_local = {

            { R.drawable.ic_menu_upload,			R.drawable.ic_menu_ipdisk,
				R.drawable.ic_menu_allcheck,			R.drawable.ic_menu_alluncheck,
				R.drawable.ic_menu_filesort,			R.drawable.ic_menu_filedit,
				R.drawable.ic_menu_share,				R.drawable.ic_menu_setting,

				R.drawable.ic_music,					R.drawable.ic_menu_play,
                R.drawable.ic_sdcard,					R.drawable.ic_menu_local,
				R.drawable.ic_file_search},

            { R.string.menu_upload,			R.string.menu_ipdisk,
				R.string.menu_checkall,			R.string.menu_uncheckall,
				R.string.menu_filesort,			R.string.menu_filedit,
				R.string.menu_share,			R.string.menu_setting,

				R.string.menu_show_play_status,       R.string.menu_play_music,
                R.string.show_external_sdcard,	R.string.menu_local,
				R.string.menu_search},
    };

	private View view = null;

	public MainMenuAdapter(Context context) {
		this.m_Context = context;
	}
	
	@Override
	public int getCount() {
		// The eight base rows are up/down, mode, check all, sort, edit, player, search and
		// settings; each optional row adds one.
		int length = MENU_COUNT;

		// Storage chooser mode on a local list shows only three rows: mode switch, player and
		// settings.
		if(IpdiskListAdapter.bisExternalStorageMode && !FTP_MODE) {
			length = 3;
			menu_config.clear();
			menu_config.put(0, change_mode_idx);
			menu_config.put(1, show_player_idx);
			menu_config.put(2, setting_idx);
		} else {
			if(ENABLE_SHARE)
				length++;

			if(FTP_MODE && ENABLE_MOVE > 0)
				length++;

			int slot = 0;

			menu_config.clear();
			menu_config.put(slot++, updown_idx);
			menu_config.put(slot++, change_mode_idx);

			if(MainActivity.externalSDCardRoot != null) {
				length++;
				menu_config.put(slot++, show_external_sdcard_idx);
			}

			// SELECT_ALL decides whether the check-all or the uncheck-all entry fills this slot.
			menu_config.put(slot++, SELECT_ALL ? checkall_idx : checkunall_idx);
			if(FTP_MODE && ENABLE_MOVE > 0) {
				menu_config.put(slot++, move_select_idx);
			}
			menu_config.put(slot++, file_sort_idx);
			menu_config.put(slot++, file_edit_idx);
			if (ENABLE_SHARE)
				menu_config.put(slot++, file_share_idx);

			if(MUSIC_PLAY_ENABLED) {
				length++;
				menu_config.put(slot++, play_music_ipdisk_idx);
			}
			menu_config.put(slot++, show_player_idx);
			menu_config.put(slot++, file_search_idx);
			menu_config.put(slot++, setting_idx);


		}

		// Example: FTP mode with ENABLE_MOVE 1, no external card, sharing off and music off gives
		// 8 + 1 = 9 rows, with the move row in slot 3.
		return length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	public void addItem(boolean bIsFtp, boolean bIsSelectAll) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		view = convertView;
		if (null == convertView) {

			LayoutInflater vi = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.ipdisk_menu_listitem, null);
		} else {
			view = convertView;
		}
		
		int resId = R.drawable.listitem_odd;
		
		view.setBackgroundResource(resId);
		ImageView img = (ImageView)view.findViewById(R.id.menu_icon);
		TextView text = (TextView) view.findViewById(R.id.menu_string);

        // Unboxing requires an entry for this position, which getCount put in menu_config.
        int idx = menu_config.get(position);

		if (FTP_MODE) {
			img.setImageResource(menu_src_server[0][idx]);

            // With moveFilecount 3 the label becomes the move text followed by " (3)".
            if(idx == move_select_idx && MainMenuAdapter.moveFilecount > 0) {
                String txtContent = m_Context.getString(menu_src_server[1][idx]) + " (" + MainMenuAdapter.moveFilecount +")";
                text.setText(txtContent);
            } else {
                text.setText(menu_src_server[1][idx]);
            }
		} else {
			if(idx == show_player_idx) {
				// The local table has 13 columns, so the player maps to 13 - 5 = 8 and play music
				// to 13 - 4 = 9; indices 0 to 7 and 12 pass through unchanged.
				idx = menu_src_local[0].length - 5;
			} else if(idx == play_music_ipdisk_idx) {
				idx = menu_src_local[0].length - 4;
			} else if(idx == show_external_sdcard_idx) {
				// SDCARD_MODE 0 picks column 10, the external card entry; any other value picks
				// column 11, the local storage entry.
				if(MainMenuAdapter.SDCARD_MODE == 0) {
					idx = menu_src_local[0].length - 3;
				} else {
					idx = menu_src_local[0].length - 2;
				}
			}


			img.setImageResource(menu_src_local[0][idx]);
			text.setText(menu_src_local[1][idx]);
		}

		return view;
	}
}
