/*
 * Builds the rows of the main menu list, for either the server view (FTP_MODE) or the local disk
 * view. Static flags set elsewhere decide which items appear. getCount reads them, rebuilds
 * menu_config as a map from row position to menu index, and returns the row count. getView then
 * looks up that index and takes an icon and a label from menu_src_server or menu_src_local, so
 * menu_config is only current after getCount has run.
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
import com.ralretec.ipdisk.publicfunc.Global;

import java.util.HashMap;

public class MainMenuAdapter extends BaseAdapter {
	/**
	 * Menu indices: each is a column of menu_src_server and a value stored in menu_config.
	 */
	public static final int updown_idx = 0;
	public static final int change_mode_idx = 1;

	public static final int checkall_idx = 2;
	public static final int checkunall_idx = 3;
	public static final int file_sort_idx = 4;
	public static final int file_edit_idx = 5;
	public static final int file_share_idx = 6;
	public static final int setting_idx = 7;
	public static final int move_select_idx = 8;
	public static final int show_player_idx = 9;
	public static final int music_play_list_idx = 10;
	public static final int show_external_sdcard_idx = 11;
	public static final int file_search_idx = 12;
	public static final int request_secure_url = 13;


	/**
	 * These flags are static, so they are shared by every instance of this adapter and are read
	 * again on each getCount and getView call.
	 */
	public static boolean FTP_MODE = false;
	public static boolean ENABLE_EDIT = true;
	public static boolean ENABLE_SHARE = false;
	public static boolean SELECT_ALL = false;
	public static int ENABLE_MOVE = 0;
    public static int SDCARD_MODE = 0;
    public static int moveFilecount = 0;
	/**
	 * Rows always present in the normal layout: indices 0, 1, one check item, 4, 5, 9, 10, 12 and
	 * 7.
	 */
	private final int MENU_COUNT = 9;
	public static boolean MUSIC_PLAY_FOLDER_SELECTED = false;
	public static boolean MUSIC_PLAY_ENABLED = false;

	/**
	 * Maps row position to menu index; it is cleared and rebuilt on every getCount call.
	 */
	public HashMap<Integer, Integer> menu_config = new HashMap<Integer, Integer>();

	private Context m_Context;

	private View view = null;


	/**
	 * Row 0 holds icons and row 1 labels, both indexed directly by the index constants, so all 14
	 * columns must keep that order.
	 */
	final int[][] menu_src_server = { //메뉴선언시에는 앞에 그림부터 텍스트 문자열정보를 선언해야함
				//이미지 순서
				{ R.drawable.ic_menu_download,R.drawable.ic_menu_local,R.drawable.ic_menu_allcheck, R.drawable.ic_menu_alluncheck,
				R.drawable.ic_menu_filesort, R.drawable.ic_menu_filedit, R.drawable.ic_menu_share, R.drawable.ic_menu_setting,
				R.drawable.ic_menu_move, R.drawable.ic_music_menu_folder, R.drawable.ic_music_menu_playlist, R.drawable.ic_sdcard,
					R.drawable.ic_file_search, R.drawable.ic_menu_url },

				//스트링 순서
				{ R.string.menu_down, R.string.menu_local, R.string.menu_checkall, R.string.menu_uncheckall,
				R.string.menu_filesort, R.string.menu_filedit, R.string.menu_share, R.string.menu_setting,
				R.string.file_move_begin, R.string.menu_play_folder, R.string.menu_play_list, R.string.show_external_sdcard,
				R.string.menu_search, R.string.menu_sec_url}};

	// 시스템 로컬 디스크 영역 메뉴


	final int[][] menu_src_local = {
		    {R.drawable.ic_menu_upload, R.drawable.ic_menu_ipdisk, R.drawable.ic_menu_allcheck, R.drawable.ic_menu_alluncheck,
				R.drawable.ic_menu_filesort, R.drawable.ic_menu_filedit, R.drawable.ic_menu_share, R.drawable.ic_menu_setting,
		     	R.drawable.ic_music_menu_folder, R.drawable.ic_music_menu_playlist, R.drawable.ic_sdcard, R.drawable.ic_menu_local,
					R.drawable.ic_file_search},


		   	{R.string.menu_upload, R.string.menu_ipdisk, R.string.menu_checkall, R.string.menu_uncheckall,
		   	R.string.menu_filesort, R.string.menu_filedit, R.string.menu_share, R.string.menu_setting,
	   	 	R.string.menu_play_folder, R.string.menu_play_list, R.string.show_external_sdcard, R.string.menu_local,
              R.string.menu_search,
			}};



	public MainMenuAdapter(Context context) {
		m_Context = context;


	}

	@Override
	public int getCount() {

		int i = 0;


		// Outside FTP, the external storage view shows only four rows, for indices 1, 9, 10 and 7.
		if(IpdiskListAdapter.bisExternalStorageMode && !FTP_MODE) {

            menu_config.clear();

			menu_config.put(0, 1);
			menu_config.put(1, 9);
			menu_config.put(2, 10);
		    menu_config.put(3, 7);
				i=4;
			return i;
		}

		// The count grows with the optional items, e.g. FTP with share, secure URL and move but no
		// external SD card gives 9 + 1 + 1 + 1 = 12. Each increment must match a put below, or
		// getView finds no entry for a position.
		if(ENABLE_SHARE==true) {
			i = MENU_COUNT + 1;
			if(FTP_MODE && Global.bSupport_SecureURL >0) {
				i += 1; //secure url
			}
        }
		else { i = MENU_COUNT; }
        if(FTP_MODE && ENABLE_MOVE > 0) {
			i += 1; // 이동버튼추가
		}

        int menu_seq = 0;
		menu_config.clear();

		menu_config.put(0, 0);
        menu_config.put(1, 1);

		// An external SD root adds index 11 at position 2 and shifts every later item down by one.
		if(Global.externalSDCardRoot != null) {//  sd 카드사용유무
            i += 1;
            menu_config.put(2, 11);  // 외부 sd카드 선택
            menu_seq = 3;
        }
			else
				{ menu_seq = 2; }

		// Only one of the two check items appears: 2 when SELECT_ALL is set, otherwise 3. From
		// here menu_seq is the next free position, and the last put lands at position i - 1.
		menu_config.put(menu_seq++, SELECT_ALL ? 2 : 3);
		if(FTP_MODE && ENABLE_MOVE > 0) {
			menu_config.put(menu_seq++, 8);
		}
		menu_config.put(menu_seq++, 4);
		menu_config.put(menu_seq++, 5);
		if(ENABLE_SHARE==true) {
			menu_config.put(menu_seq++, 6);
			if(FTP_MODE && Global.bSupport_SecureURL >0) {
				menu_config.put(menu_seq++, 13);
			}
		}
		menu_config.put(menu_seq++, 9);
		menu_config.put(menu_seq++, 10);
		menu_config.put(menu_seq++, 12);
		menu_config.put(menu_seq, 7);
		return i;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		// Rows carry no data object, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row when one is offered; otherwise inflates the menu row layout.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.ipdisk_menu_listitem, null);

		} // if (convertView == null)

		else {

			view = convertView;
		}

		view.setBackgroundResource(R.drawable.listitem_odd);

        ImageView iconView = (ImageView) view.findViewById(R.id.menu_icon);
		TextView textView = (TextView) view.findViewById(R.id.menu_string);

		// Relies on getCount having filled this position.
		int idx = menu_config.get(position);
		if(FTP_MODE) {
			iconView.setImageResource(menu_src_server[0][idx]);

            // The move item shows the pending count, e.g. 3 files gives its label followed by "
            // (3)".
            if(idx == 8 && moveFilecount > 0) {
                textView.setText(m_Context.getString(menu_src_server[1][idx]) + " (" + moveFilecount + ")");
            }
            else {
                textView.setText(menu_src_server[1][idx]);
            }

		}
		else
		{
			// menu_src_local has 13 columns and no move or secure URL entries, so indices 0 to 7
			// and 12 match directly, while 9, 10 and 11 are remapped from the end: 9 to column 8,
			// 10 to 9, and 11 to 10, or to 11 when SDCARD_MODE is nonzero. Adding a column to that
			// table shifts these targets.
			if(idx == show_player_idx) {
				idx = menu_src_local[0].length-5; // 음악재생폴더영역
			}
			else if(idx == music_play_list_idx) {
				idx = menu_src_local[0].length-4; // 음악재생목록영역
			}
			else if(idx == show_external_sdcard_idx) {
                if(SDCARD_MODE == 0) {
				    idx = menu_src_local[0].length - 3; // 외부 sd 카드 사용선택영역
                }
                else {
                    idx = menu_src_local[0].length - 2; // 내부 메모리 사용선택
                }
			}

			iconView.setImageResource(menu_src_local[0][idx]);
			textView.setText(menu_src_local[1][idx]);
		}

		return view;
	}
}
