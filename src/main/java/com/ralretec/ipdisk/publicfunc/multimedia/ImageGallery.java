/*
 * Lists the device's photo and video folders from the MediaStore, lets the user pick items inside
 * one folder, and starts an upload of the picked items. A background InitThread reads videos and
 * then photos, groups them by bucket name into folderMap, keeps the first-seen order of bucket
 * names in mapKey, and posts updateGalleryAlbumList so the folder list is attached on the main
 * thread. Tapping a folder builds an ImageAdapter over that folder's list and flips to the grid;
 * taps, long presses and drags add or remove grid positions in checkList, which the count label
 * and the cover and check overlays mirror. The upload button copies the checked items into the
 * static ids list, shows a confirmation popup naming the target path, and launches ProgressShow; a
 * RESULT_OK reply clears the selection.
 */
package com.ralretec.ipdisk.publicfunc.multimedia;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.main.setting.SelectedFolderNotifier;
import com.ralretec.ipdisk.publicfunc.Global;
import com.ralretec.ipdisk.publicfunc.MgrPopup;
import com.ralretec.ipdisk.publicfunc.ProgressShow;
import com.ralretec.ipdisk.publicfunc.Utils;
import com.ralretec.ipdisk.publicfunc.network.FTPManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The two SelectedIndex methods below take the folder chosen in the directory popup and make it
 * the upload target shown in the confirmation popup.
 */
public class ImageGallery extends Activity implements SelectedFolderNotifier {
	private ViewFlipper flipper;
	private GridView imageGridView;
	private ListView listview;
	private Animation selectAni;
	private Animation coverAni;

	LinearLayout select_all_layout;
	Button upload_btn;
	ImageView check_all_img;
	TextView count_display;
	View curConvertView;
	/**
	 * Count of parts in the target path after split("/"), or the FTP manager's depth when no user
	 * path is set; values below 2 make the left popup button refuse the upload. Example:
	 * "/photos/trip" splits to "", "photos", "trip", so the depth is 3.
	 */
	public int UploadDepth = 0;
	public int fileCount = 0;
	/**
	 * Reset to "" on every upload click and set by SelectedIndex; it is passed to ProgressShow as
	 * "UserPath" only when not empty.
	 */
	public static String UserUploadPath;
	/**
	 * True while the folder list is showing, false while a folder's grid is showing; onBackPressed
	 * uses it to choose between leaving and flipping back.
	 */
	private boolean listMode = true;
	protected MgrPopup mMgrPopup;
	protected MgrPopup mMgrDirListPopup;
	boolean bSelectAll = false;
	/**
	 * Size of the open folder's list; it is the total in the "[ n / total ]" label and the count
	 * that makes handleSelection switch select-all on.
	 */
	private int currentImageCount= 0;

	/**
	 * Filled from checkList just before the confirmation popup opens; cleared when a folder opens,
	 * when going back to the list, after RESULT_OK and when the activity finishes.
	 */
	public static final ArrayList<GalleryItem> ids = new ArrayList<>();//업로드 대상 항목
	/**
	 * Gives both adapters a fixed position-to-folder order, since HashMap iteration order is not
	 * defined.
	 */
	private final ArrayList<String> mapKey = new ArrayList<>();//폴더명
	private final HashMap<String, ArrayList<GalleryItem>> folderMap = new HashMap<>();//폴더명, 이미지 리스트
	/**
	 * Holds grid positions in the open folder's list, not media ids; elements are Integer, so
	 * remove((Integer) i) removes by value while remove(int) would remove by index.
	 */
	private final ArrayList<Integer> checkList = new ArrayList<>();
	/**
	 * Both key and value are the media_id; once Glide fails for an item, later binds skip loading
	 * it and leave the dark gray placeholder.
	 */
	private final HashMap<Long, Long> brokenImageList = new HashMap<>();//깨진 이미지 리스트

	private FolderAdapter folderAdapter;
	private ImageAdapter imageAdapter;
	/**
	 * Reused buffer for the "[ n / total ]" text, cleared with setLength(0) before each use.
	 */
	StringBuffer strBuffer = new StringBuffer();

	private FTPManager ftp;

	private Context context;

	/**
	 * A Thread can be started only once, so it is started from the first onResume only and
	 * interrupted when the activity finishes.
	 */
	InitThread	initProc = new InitThread();
	boolean mbFirstResume = true;

	final Handler mHandler = new Handler();
	DragManager dragManager = new DragManager();

	/**
	 * Static, so the drag hint check runs at most once per process in addition to the stored
	 * preference flag.
	 */
	private static boolean dragInformed = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance closes itself instead of being rebuilt; folderMap and the selection
		// exist only in memory and are filled only by InitThread on a fresh start.
		if (savedInstanceState != null)
		{
			finish();
			return;
		}

		this.setContentView(R.layout.imagegallery);
		context = this;
		this.init();

		mbFirstResume = true;
	}

	public void onResume() {
		super.onResume();

		// Guards against a second start of initProc, which Thread.start would reject with
		// IllegalThreadStateException.
		if (mbFirstResume)
		{
			mbFirstResume = false;
			initProc.start();
		}
	}

	protected void onPause()
	{
		super.onPause();

		// Only a finishing activity stops the loader and drops the upload list; an ordinary pause
		// keeps both.
		if (isFinishing() == false)
			return;

		// The loader checks isInterrupted on each cursor row, stops, and then does not post the
		// folder list.
		if(initProc != null)
			initProc.interrupt();

		if (!ids.isEmpty()) {
			ids.clear();
		}
	}

	public void onBackPressed() {
		// From the grid, back returns to the folder list with the slide direction reversed and
		// drops the selection instead of closing the activity.
		if (listMode) {
			super.onBackPressed();
		} else {
			listMode = true;
			checkList.clear();
			ids.clear();
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_left));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_right));
			flipper.showPrevious();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes success on to this activity's caller and resets the selection, checkbox and label
		// for the still-open folder; it relies on imageAdapter having been set by setGallery.
		if (resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK);
			checkList.clear();
			ids.clear();
			bSelectAll =false;
			check_all_img.setImageResource(R.drawable.gallery_all_un);
			strBuffer.setLength(0);
			strBuffer.append(String.format(Locale.getDefault(), "[ 0 / %d ]",currentImageCount));
			count_display.setText(strBuffer.toString());
			imageAdapter.notifyDataSetChanged();
		}
	}

	private void init() {
		flipper = (ViewFlipper) findViewById(R.id.gallery_flipper);
		imageGridView = (GridView) findViewById(R.id.gallery_grid);
		listview = (ListView) findViewById(R.id.gallery_list);
		// Consumes grid touches only while a long press has started drag selection; otherwise it
		// returns false so normal scrolling and item clicks keep working. Moves extend the dragged
		// range, and up or cancel ends drag mode.
		imageGridView.setOnTouchListener((v, e) -> {

            if (!dragManager.enterSelectionByDragMode)
                return false;

            int action = e.getActionMasked();
            switch (action)
            {
                case MotionEvent.ACTION_MOVE:
                    dragManager.handleDragAction((int) e.getX(), (int) e.getY());
                    break;

                case MotionEvent.ACTION_CANCEL:
                    dragManager.setEnterSelectionByDragMode(false, -1, false, -1);
                    break;

                case MotionEvent.ACTION_UP:
                    dragManager.setEnterSelectionByDragMode(false, -1, false, -1);
                    break;
            }
			return true;
		});

		folderAdapter = new FolderAdapter(this);
		selectAni = AnimationUtils.loadAnimation(context, R.anim.img_select_ani);//셀렉션 애니메이션
		coverAni = AnimationUtils.loadAnimation(context, R.anim.cover_ani);//이미지 tint 애니메이션

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listMode = false;
				// setGallery must run before showNext so the grid has the chosen folder's adapter
				// when it slides in.
				setGallery(position);
				flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_right));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_out_left));
				flipper.showNext();
				imageGridView.invalidate();
				// The drag hint is shown through a posted Runnable, so it appears after this click
				// handler returns; the call with 1 on the same key follows it so the hint is not
				// shown on later launches.
				if (!dragInformed) {
	                if (!Utils.informed(context, "dragGalleryInformedKey",-1)) {
	                    mHandler.post(new Runnable(){
	                       public void run(){
	                            Utils.showDragInform(context);
	                       }
	                    });
	                    Utils.informed(context, "dragGalleryInformedKey", 1);
	                }
	                dragInformed = true;
	            }
			}
		});

		select_all_layout = (LinearLayout) findViewById(R.id.select_all_layout);
		check_all_img = (ImageView) findViewById(R.id.check_all_img);
		count_display = (TextView) findViewById(R.id.count_display);

		select_all_layout.setOnClickListener(view -> {
			bSelectAll =!bSelectAll;
			// Turning off only clears the selection when every item is checked; see setCheckAll.
			setCheckAll(bSelectAll);
		});

		upload_btn = (Button) findViewById(R.id.upload_btn);
		upload_btn.setOnClickListener(view -> {
			if (checkList.isEmpty()) {
				Toast.makeText(context, R.string.no_image_selected, Toast.LENGTH_SHORT).show();
			} else {
                // checkList holds positions, so they are resolved against the list of the folder
                // the grid is currently showing.
                final ArrayList<GalleryItem> li = folderMap.get(imageAdapter.getFolderName());
				if (li == null) return;// 예외처리

				if (!ids.isEmpty()) {
					ids.clear();
				}

				for (int i = 0; i < checkList.size(); i++) {
					ids.add(li.get(checkList.get(i)));
				}
				fileCount = ids.size();
				ftp = FTPManager.getInstance();
				UserUploadPath = "";
				// Target choice: the saved user upload path if set and enabled, else the FTP
				// manager's current path with its own depth, else "/".
				String path = getUserUploadPath();

				if (path == null || "".equals(path)) {
					path = ftp.getFtpPath2();
					UploadDepth = ftp.getDepth();
				} else {
					// Trailing empty strings are dropped by split, so "/a/b/" and "/a/b" both give
					// depth 3.
					UploadDepth = path.split("/").length;
				}

				if (path == null || "".equals(path)) {
					path = "/";
				}

				// 팝업 버튼 이벤트 처리
				View.OnClickListener onLeftClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMgrPopup != null) {
							mMgrPopup.dismiss();
							mMgrPopup = null;
						}

						// For example "/" splits to an empty array, so its depth is 0 and the
						// upload is refused.
						if (UploadDepth < 2) { // 사용자 루트폴더.
							Toast.makeText(context, R.string.upload_baseroot_massage, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(context, ProgressShow.class);
							intent.putExtra("type", "gallery");
							if (UserUploadPath != null && !UserUploadPath.isEmpty()) {
								intent.putExtra("UserPath", UserUploadPath);
							}

							// Request code 0; the result comes back to onActivityResult, which
							// clears the selection on RESULT_OK.
							startActivityForResult(intent, 0);
						}
					}
				};
				View.OnClickListener onRightClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The directory list popup is replaced on each press; its choice comes
						// back through SelectedIndex, which reads from mMgrDirListPopup.
						if (mMgrDirListPopup != null) {
							mMgrDirListPopup.dismiss();
							mMgrDirListPopup = null;
						}

						mMgrDirListPopup = new MgrPopup(context, 1);
						mMgrDirListPopup.show();
					}
				};
				// Dismisses any earlier confirmation popup first, so only one is open and
				// SelectedIndex updates the visible one.
				if (mMgrPopup != null) {
					mMgrPopup.dismiss();
					mMgrPopup = null;
				}

				mMgrPopup = new MgrPopup(context, 0, onLeftClickListener, onRightClickListener);
				mMgrPopup.show();
				mMgrPopup.setTitleText(context.getResources().getString(R.string.menu_upload));
				// Description text is the file count, the upload message, then the target path;
				// SelectedIndex rebuilds the same text when the path changes.
				mMgrPopup.setDescText(fileCount + context.getResources().getString(R.string.dialog_upload_message) + "\n\n" +
						context.getResources().getString(R.string.info_uppath_path) + " " + path + "\n");
			}
		});
	}

	/**
	 * Asks the directory popup to turn the index into a path. A non-empty path becomes the upload
	 * target, its depth is recomputed and the popup text is redrawn; an empty path clears
	 * UserUploadPath but leaves UploadDepth and the shown text as they were. Both popups must
	 * exist when this runs.
	 */
	public void SelectedIndex(int Index) {
		String path = mMgrDirListPopup.SelectedPathResult(Index, 0);
		if (path != null && !path.isEmpty()) {
			UserUploadPath = path;
			UploadDepth = path.split("/").length;

			mMgrPopup.setDescText(fileCount + context.getResources().getString(R.string.dialog_upload_message) + "\n\n" +
					context.getResources().getString(R.string.info_uppath_path) + " " + UserUploadPath + "\n");
		} else {
			UserUploadPath = "";
			return;
		}
	}

	/**
	 * Same as the index form, but with the path already resolved by the caller.
	 */
	public void SelectedIndex(String path) {
		if (path != null && !path.isEmpty()) {
			UserUploadPath = path;
			UploadDepth = path.split("/").length;

			mMgrPopup.setDescText(fileCount + context.getResources().getString(R.string.dialog_upload_message) + "\n\n" +
					context.getResources().getString(R.string.info_uppath_path) + " " + UserUploadPath + "\n");
		} else {
			UserUploadPath = "";
			return;
		}
	}

	/**
	 * Turning on fills checkList with every position from 0 to currentImageCount - 1. Turning off
	 * clears only when all are checked. Example with 10 items all checked: the select-all button
	 * clears all and shows "[ 0 / 10 ]", but when handleSelection first removes one item and then
	 * calls this with false, checkList has 9 entries, so they stay and the label shows "[ 9 / 10
	 * ]".
	 */
	private void setCheckAll(boolean on) {
		bSelectAll = on;

		check_all_img.setImageResource(bSelectAll?R.drawable.gallery_all : R.drawable.gallery_all_un);
		int checkCnt;

		if (!bSelectAll) {
			if (checkList.size() == currentImageCount) {
				checkList.clear();
				checkCnt = 0;
			} else {
				checkCnt = checkList.size();
			}
		} else {
			checkCnt = currentImageCount;
			checkList.clear();
			for (int i = 0; i < currentImageCount; i++) {
				checkList.add(i);
			}
		}

		strBuffer.setLength(0);
		strBuffer.append(String.format(Locale.getDefault(), "[ %d / %d ]",checkCnt,currentImageCount));
		count_display.setText(strBuffer.toString());
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * A new adapter is built for each opened folder, and the selection, select-all state and label
	 * are reset, because positions from another folder mean nothing here.
	 */
	private void setGallery(int position) {
		imageAdapter = new ImageAdapter(this, position);
		imageGridView.setAdapter(imageAdapter);
		if (!checkList.isEmpty()) {
			checkList.clear();
		}

		if (!ids.isEmpty()) {
			ids.clear();
		}
		currentImageCount = imageAdapter.getCount();
		strBuffer.setLength(0);
		bSelectAll = false;
		check_all_img.setImageResource(R.drawable.gallery_all_un);

		strBuffer.append(String.format(Locale.getDefault(), "[ 0 / %d ]",currentImageCount));
		count_display.setText(strBuffer.toString());


	}

	/**
	 * One row per folder in mapKey order, using the folder's first item as the thumbnail and
	 * showing the item count after the name.
	 */
	class FolderAdapter extends BaseAdapter {
		private Context mContext;

		public FolderAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return folderMap.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ImageView img;
			ImageView icon_avi;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.folderlistitem, null);
			}

			img = (ImageView) v.findViewById(R.id.folderlistitem_img);
			icon_avi = (ImageView) v.findViewById(R.id.icon_avi);

			ArrayList<GalleryItem> li = folderMap.get(mapKey.get(position));
			//계산을 단순화하기위해 포지션이 0부터 시작하는점을 감안하여 +1값을 더해준다
			v.setBackgroundResource(((position + 1) % 2 == 0) ? R.drawable.listitem_even : R.drawable.listitem_odd); // +1한이유 해당 값에 따라 홀수와 짝수를 구분하여 홀수는 홀수 배경 짝수는 짝수배경으로 설정하기위함

			// Lists in folderMap are created together with their first item, so index 0 always
			// exists.
			GalleryItem curItem = li.get(0);
			boolean isVideo = (curItem.type == 1);
			Uri uri = getMediaUri(curItem.type, curItem.media_id);

			// Recycled rows are blanked before the asynchronous load so an earlier folder's
			// thumbnail or video icon does not remain; broken items keep this gray state.
			img.setBackgroundColor(Color.DKGRAY);
			img.setImageBitmap(null);
			icon_avi.setVisibility(View.GONE);

			if(brokenImageList.get(curItem.media_id)==null) {
                var  onFailedListener = new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						brokenImageList.put(curItem.media_id, curItem.media_id);
						// Returning false lets Glide go on with its normal handling of the target
						// instead of claiming the event.
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						// The video icon is shown only once the thumbnail has loaded, so failed or
						// pending loads show no icon.
						if(isVideo) icon_avi.setVisibility(View.VISIBLE);
						return false;
					}
				};

				RequestBuilder<Drawable> br;
				// RESOURCE caches the decoded, resized result, and override(300, 300) requests a
				// 300 by 300 pixel load instead of the full-size media.
				br= Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.override(300, 300)
						.listener(onFailedListener);

				// Non-mp4 videos of at least 2000 ms get the frame at half their length; duration
				// is in milliseconds and Glide's frame takes microseconds. Example: 8000 ms gives
				// 4000 * 1000 = 4,000,000 us. mp4 files, shorter videos and names without a dot
				// use Glide's default frame.
				if (isVideo && (curItem.duration >= 2000) && (curItem.displayName != null && !curItem.displayName.isEmpty())) {

                    int dilim = curItem.displayName.lastIndexOf(".");
                    if (dilim != -1) {
						try {
                            String str_ext = curItem.displayName.substring(dilim + 1);
                            if (!str_ext.equalsIgnoreCase("mp4")) {
                                long frame_time = ((curItem.duration / 2) * 1000);
                                br=br.frame(frame_time);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
				br.into(img);
			}

			TextView tv = v.findViewById(R.id.folderlistitem_foldername);
			tv.setText(mapKey.get(position));
			// Gives labels such as "Camera (12)".
			tv.append(" (" + li.size() + ")");
			return v;
		}
	}

	/**
	 * Grid adapter bound to one folder: the name is looked up in mapKey by the tapped position,
	 * and the list is that folder's entry in folderMap.
	 */
	class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private final String folderName;
		private final ArrayList<GalleryItem> list;

		public ImageAdapter(Context c, int position) {
			mContext = c;
			folderName = mapKey.get(position);
			list = folderMap.get(folderName);
		}

		public String getFolderName() {
			return folderName;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			viewHolder viewholder;
			// Listeners are attached once per inflated view; they read the position from
			// holder.check's tag, which each bind refreshes, so a recycled view acts for the item
			// it currently shows.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.gelleryitem, null);
				viewholder = new viewHolder();

				viewholder.img = (ImageView) v.findViewById(R.id.gallery_item_img);
				viewholder.cover = v.findViewById(R.id.cover);
				viewholder.check = (ImageView) v.findViewById(R.id.gallery_item_check);
				viewholder.icon_avi = (ImageView) v.findViewById(R.id.icon_avi);

				v.setTag(viewholder);

				v.setOnClickListener(view -> handleSelection(view, false));

				v.setOnLongClickListener(view -> {
                    handleSelection(view, true);
                    return true;
				});

				// Ends drag mode when the finger lifts over an item, and returns false so click
				// and long click still fire.
				v.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent e) {
						if (e.getAction() == MotionEvent.ACTION_UP &&  dragManager.enterSelectionByDragMode)
							dragManager.setEnterSelectionByDragMode(false, -1, false, -1);
						return false;
					}
				});
			}

			// 깨진이미지 체크
			final GalleryItem curItem = list.get(position);
			final boolean isVideo = (curItem.type == 1);
			final viewHolder holder = (viewHolder) v.getTag();
			// This tag is where handleSelection reads the position from.
			holder.check.setTag(position);
			holder.img.setBackgroundColor(Color.DKGRAY);
			holder.img.setImageBitmap(null);
			holder.icon_avi.setVisibility(View.GONE);

			if(brokenImageList.get(curItem.media_id)==null) {
				Uri uri = getMediaUri(curItem.type, curItem.media_id);
				var  onFailedListener = new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						brokenImageList.put(curItem.media_id, curItem.media_id);
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						if(isVideo) holder.icon_avi.setVisibility(View.VISIBLE);
						return false;
					}
				};

				RequestBuilder<Drawable> br;
				br= Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.override(300, 300)
						.listener(onFailedListener);

				if (isVideo && (curItem.duration >= 2000) && (curItem.displayName != null && !curItem.displayName.isEmpty())) {

					int dilim = curItem.displayName.lastIndexOf(".");
					if (dilim != -1) {
						try {
							String str_ext = curItem.displayName.substring(dilim + 1);
							if (!str_ext.equalsIgnoreCase("mp4")) {
								long frame_time = ((curItem.duration / 2) * 1000);
								br=br.frame(frame_time);
							}
						} catch (Exception ignored) {
						}
					}
				}

				br.into(holder.img);
			}

			// Overlays are set from checkList on every bind, not from the recycled view's earlier
			// state.
			if(checkList.contains(position)){
				holder.cover.setVisibility(View.VISIBLE);
				holder.check.setVisibility(View.VISIBLE);
			}else {
				holder.cover.setVisibility(View.GONE);
				holder.check.setVisibility(View.GONE);
			}

			return v;
		}

		/**
		 * Uses the check mark's visibility as the current state and toggles it. Checking the last
		 * unchecked item switches select-all on, which redraws the whole grid; unchecking while
		 * select-all is on switches it off. A long press also starts drag mode anchored at this
		 * index, adding or removing to match this toggle.
		 */
		void handleSelection(View v, boolean dragSelection) {

			viewHolder holder = (viewHolder) v.getTag();
			int index = (Integer) holder.check.getTag();
			boolean doAdd = (holder.check.getVisibility() == ImageView.GONE);

			if (doAdd) {
                checkList.add(index);
                holder.check.setVisibility(ImageView.VISIBLE);
                if (checkList.size() == currentImageCount) {
					setCheckAll(true);
				}else {
					holder.cover.setVisibility(View.VISIBLE);
					holder.cover.startAnimation(coverAni);
				}
			} else {
                // indexOf finds where the position sits in checkList, and remove(int) then drops
                // that entry.
                checkList.remove(checkList.indexOf(index));
                holder.check.setVisibility(ImageView.GONE);
                if (bSelectAll) {
					ImageGallery.this.setCheckAll(false);
				} else {
					holder.cover.setVisibility(View.GONE);
				}
			}

			strBuffer.setLength(0);
			strBuffer.append(String.format(Locale.getDefault(), "[ %d / %d ]",checkList.size(),currentImageCount));
			count_display.setText(strBuffer.toString());

			if (holder.img != null) {
				holder.img.startAnimation(selectAni);
			}
			if (dragSelection) {
                // The grid height is kept so handleDragAction can tell when the finger is near the
                // bottom edge.
                dragManager.setEnterSelectionByDragMode(true, index, doAdd, imageGridView.getHeight());
			}

		}
	}

	/**
	 * Runs on a worker thread and fills folderMap and mapKey directly; the adapter is attached
	 * only after loading ends, through the handler post.
	 */
	private class InitThread extends Thread {
		public void run() {
			boolean morePhotos = true;
			boolean photosLoaded = true;
			String[] projections = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION, MediaStore.MediaColumns.DATE_MODIFIED};
			Cursor photoCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			Cursor videoCursor = null;
			try {

			boolean moreVideo = true;
			String[] vprojections = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Video.Media.DURATION, MediaStore.MediaColumns.DISPLAY_NAME};
			videoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vprojections, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");

			// Videos are read first, so a folder's first-seen position in mapKey and its first
			// item come from videos when it has any.
			if ((videoCursor != null) && videoCursor.moveToFirst()) {
				int index_ID = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
				int bucketColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				int modifiedColumn = videoCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
				int index_duration = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
				int index_name = videoCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

				do {
					// An interrupt sets morePhotos to false, which skips the photo pass, the sort
					// and the post of the folder list.
					if (isInterrupted()) {
						morePhotos = false;
						break;
					}
					long media_id = videoCursor.getLong(index_ID);
					String folderName = videoCursor.getString(bucketColumn);
					long date_modified = videoCursor.getLong(modifiedColumn);
					// Stays -1 when the column is missing, which is below the 2000 ms frame rule
					// in the adapters.
					long duration = -1;
					if (index_duration != -1) {
						duration = videoCursor.getLong(index_duration);
					}

					String displayName = "";
					if (index_name != -1) {
						displayName = videoCursor.getString(index_name);
					}

					ArrayList<GalleryItem> li = folderMap.get(folderName);
					GalleryItem item = new GalleryItem();
					item.type = 1;
					item.media_id = media_id;
					item.date_modified = date_modified;
					item.duration = duration;
					item.displayName = displayName;

					// A new bucket name gets a list holding this item and is recorded in mapKey,
					// so mapKey keeps first-seen order.
					if (li == null) {
						li = new ArrayList<>();
						mapKey.add(folderName);
						li.add(item);
						folderMap.put(folderName, li);
					} else {
						li.add(item);
					}
				} while (videoCursor.moveToNext());
			} else {
				moreVideo = false;
			}
			if (morePhotos && ((photoCursor != null) && photoCursor.moveToFirst())) {
				int index_ID = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int bucketColumn = photoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int orientationColumn = photoCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				int modifiedColumn = photoCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);

				do {
					if (isInterrupted()) {
						morePhotos = false;
						break;
					}
					long media_id = photoCursor.getLong(index_ID);
					String folderName = photoCursor.getString(bucketColumn);
					long date_modified = photoCursor.getLong(modifiedColumn);

					ArrayList<GalleryItem> li = folderMap.get(folderName);
					GalleryItem item = new GalleryItem();
					item.type = 0;
					item.media_id = media_id;
					item.image_orientation = photoCursor.getString(orientationColumn);
					item.date_modified = date_modified;

					if (li == null) {
						li = new ArrayList<>();
						mapKey.add(folderName);
						li.add(item);
						folderMap.put(folderName, li);
					} else {
						li.add(item);
					}
				} while (photoCursor.moveToNext());

			} else {
				photosLoaded = false;
			}

			// Lists are sorted only when both cursors returned rows; then each folder mixes videos
			// and photos by media_id, newest id first. Otherwise each list stays in DATE_ADDED
			// descending order from its single cursor.
			if (morePhotos) {
				if (moreVideo && photosLoaded && !folderMap.isEmpty()) {
					MediaSort msort = new MediaSort();
					ArrayList<GalleryItem> list;
					for (String k : folderMap.keySet()) {
						list = folderMap.get(k);
						if (list != null) Collections.sort(list, msort);
					}
				}

				// Attaching the adapter must happen on the main thread, so it is posted to
				// mHandler.
				mHandler.post(updateGalleryAlbumList);
			}
			} finally {
				// Closes both cursors however the block ends, including on a break or an
				// exception.
				if (photoCursor != null) photoCursor.close();
				if (videoCursor != null) videoCursor.close();
			}
		}

	}

	private final Runnable updateGalleryAlbumList = new Runnable() {
		@Override
		public void run() {
			// The null check covers a post that runs before the adapter has been built.
			if (folderAdapter != null) listview.setAdapter(folderAdapter);
		}
	};

	/**
	 * Caches an item view's children; stored as the view's tag and read back in getView and
	 * handleSelection.
	 */
	private static class viewHolder {
		public View cover;
		public ImageView img;
		public ImageView check;
		public ImageView icon_avi;
		public int lastTouchStatus;
	}

	Uri getMediaUri(int mediaType, long id) {
		Uri tmp;

		if (mediaType == 1) {
			tmp = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			tmp = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		return ContentUris.withAppendedId(tmp, id);
	}

	/**
	 * Orders by media_id from highest to lowest. Example: a = 5, b = 9 returns 1, so b comes
	 * first; comparing instead of subtracting keeps the result in int range.
	 */
	public static class MediaSort implements Comparator<GalleryItem> {
		public int compare(GalleryItem a, GalleryItem b) {
			if (a.media_id == b.media_id)
				return 0;
			if (a.media_id > b.media_id)
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Builds the domain from the stored serviceId, adding a fixed host suffix when
	 * Global.nUrl_input_type is 0, and uses its lowercase form to look up the saved upload path
	 * and its enabled flag. Returns "" when the path is missing, empty or disabled.
	 */
	public String getUserUploadPath() {
		String path = "";
		String curDomain = "";
		String[] values = {"serviceId"};
		if (Global.nUrl_input_type == 0) {
			curDomain = Utils.getPreferences(this, "IpDisk", values)[0] + ".ddns-host.example";
		} else {
			curDomain = Utils.getPreferences(this, "IpDisk", values)[0];
		}
		path = Utils.getPreference_uploadPath(this, curDomain.toLowerCase());
		boolean enabled = Utils.getPrefrence_uploadPath_Enabled(this, curDomain.toLowerCase());
		if (path == null || path.isEmpty() || !enabled) {
			path = "";
		}

		return path;
	}

	/**
	 * State for one drag-select gesture: the anchor index, whether the drag adds or removes, the
	 * last hovered position, and the edge autoscroll that keeps selecting while the grid scrolls.
	 */
	private class DragManager {
		int startDragIndex;

		boolean enterSelectionByDragMode = false;
		boolean checkFlag = false;

		int hoverItem;
		int lastMovedIndex;
		int beginRange;
		int endRange;
		/**
		 * -1 marks sizes not yet measured; they are set from 50 dp and 100 dp the first time drag
		 * mode changes.
		 */
		int halfItemHeight  = -1,  itemHeight = -1, gridViewHeight, itemCount;

		/**
		 * 0 means no autoscroll, 1 scrolls down and -1 scrolls up.
		 */
		int scrollMode;
		int last_location_x;
		boolean bReloadRequested;
		int columnWidth;

		DragManager() {
			startDragIndex = -1;
			lastMovedIndex = -1;
			halfItemHeight = -1;
			itemHeight     = -1;
			scrollMode     = 0;
			last_location_x = 0;
			bReloadRequested = false;
			columnWidth     = -1;
	    }

        /**
         * Called with true from a long press and with false when a touch ends. Each call resets
         * the hover and autoscroll state and removes any pending scroll, so ending drag mode also
         * stops autoscroll. itemCount is read from imageAdapter, so a folder must be open.
         */
        public void setEnterSelectionByDragMode(boolean value, int startDragIndex, boolean checkFlag, int gridViewHeight) {

            if (halfItemHeight == -1) {
                halfItemHeight = Utils.dpToPx(ImageGallery.this, 50.0F);
                itemHeight = halfItemHeight * 2;
            }
            if (columnWidth == -1) {
                columnWidth = Utils.dpToPx(ImageGallery.this, 100.0F);
            }
            this.enterSelectionByDragMode = value;
            this.startDragIndex = startDragIndex;
            lastMovedIndex = -1;
            last_location_x = 0;
            this.checkFlag = checkFlag;
            this.gridViewHeight = gridViewHeight;
            itemCount = imageAdapter.getCount();
            bReloadRequested = false;
            scrollMode = 0;
            mHandler.removeCallbacks(scroll);
        }

        public void handleDragAction(int x, int y) {
            if (scrollMode == 0) {
                hoverItem = imageGridView.pointToPosition(x, y); // (x, y) relative to gridView

                // In add mode, positions between the old and new hover are unchecked first so
                // pulling the drag back shrinks the selection. Example: anchor 2, last hover 8,
                // new hover 5 removes 8, 7 and 6, and the loop below then makes sure 2 to 5 are
                // checked.
                if (hoverItem != -1 && lastMovedIndex != hoverItem) {
                    if (checkFlag) {
                        if (lastMovedIndex > hoverItem) {
                            for (int i = lastMovedIndex; i > hoverItem; i--)
                                checkList.remove((Integer) i);
                        } else if (lastMovedIndex != -1 && lastMovedIndex < hoverItem) {
                            for (int i = lastMovedIndex; i < hoverItem; i++)
                                checkList.remove((Integer) i);
                        }
                    }

                    lastMovedIndex = hoverItem;

                    beginRange = Math.min(startDragIndex, lastMovedIndex);
                    endRange = Math.max(startDragIndex, lastMovedIndex);

                    // Every position from the anchor to the hover is checked in add mode or
                    // unchecked in remove mode, in either drag direction.
                    for (int i = beginRange; i <= endRange; i++) {
                        if (checkFlag) {
                            if (!checkList.contains(i)) checkList.add(i);
                        } else {
                            if (checkList.contains(i)) checkList.remove((Integer) i);
                        }
                    }

                    strBuffer.setLength(0);
                    strBuffer.append(String.format(Locale.getDefault(), "[ %d / %d ]", checkList.size(), currentImageCount));
                    count_display.setText(strBuffer.toString());

                    // Keeps at most one grid redraw pending, so a fast drag does not queue a
                    // notifyDataSetChanged for every move.
                    if (!bReloadRequested) {
                        bReloadRequested = true;
                        mHandler.postDelayed(refresh, 10);
                    }
                }
            }
            last_location_x = x;

            // Within half an item height of the bottom, and only if the grid can still scroll
            // down, autoscroll starts; the early return keeps scrollMode as set.
            if (y > (gridViewHeight - halfItemHeight)) {
                if (imageGridView.canScrollVertically(1)) {
                    if (scrollMode != 1) {
                        scrollMode = 1;
                        mHandler.removeCallbacks(scroll);
                        mHandler.post(scroll);
                    }
                    return;
                }
            } else if (y < halfItemHeight) {
                // Same rule at the top edge for scrolling up.
                if (imageGridView.canScrollVertically(-1)) {
                    if (scrollMode != -1) {
                        scrollMode = -1;
                        mHandler.removeCallbacks(scroll);
                        mHandler.post(scroll);
                    }
                    return;
                }
            }

            // Away from the edges, or when the grid cannot scroll further, any running autoscroll
            // stops.
            if (scrollMode != 0) mHandler.removeCallbacks(scroll);
            scrollMode = 0;
        }

	    final Runnable refresh = new Runnable() {
	        @Override
	        public void run() {
	        	// Redraws the grid so the overlays follow checkList; clearing the flag lets the
	        	// next change schedule another redraw.
	        	imageAdapter.notifyDataSetChanged();
	        	bReloadRequested = false;
	        }
	    };

	    /**
	     * Each tick takes the first or last visible position, moves it to the column under the
	     * finger, applies the same range rule as handleDragAction, then scrolls half an item and
	     * runs again after 50 ms until scrollMode returns to 0.
	     */
	    final Runnable scroll = new Runnable() {
	        @Override
	        public void run() {
	            int first_pos = imageGridView.getFirstVisiblePosition();
	            int last_pos  = imageGridView.getLastVisiblePosition();

	            hoverItem = (scrollMode == -1) ? first_pos : last_pos;

	            if (hoverItem != lastMovedIndex) {
	            	boolean done = false;
	                while (!done) {
	                    int nCol = imageGridView.getNumColumns();
	                    int columnWidth = imageGridView.getWidth() / nCol;
	                    int dx = 0;
	                    int i = 0;

	                    // Finds the first position of the hovered row. Example: 3 columns and
	                    // hoverItem 10 gives 10 - 1 = 9; a finger in the second column gives col 1
	                    // and so hoverItem 10.
	                    int nRowBegin = hoverItem - (hoverItem % nCol);
	                    int col = -1;
	                    for (i = 0; i < nCol; i++) {
	                        // Columns are stepped by the grid's width divided by nCol, while each
	                        // span tested uses the 100 dp field width.
	                        if (dx <= last_location_x && dx + DragManager.this.columnWidth >= last_location_x) {
	                            col = i;
	                            break;
	                        }
	                        dx += columnWidth;
	                    }
	                    if (col != -1) {
	                        hoverItem = nRowBegin + col;
	                        // Clamps to the last item when the finger is over an empty cell of a
	                        // short last row.
	                        if (hoverItem > itemCount - 1) hoverItem = itemCount - 1;
	                    }

	                    if (hoverItem < 0 || hoverItem >= itemCount) {  // invalid
	                        done = true;
	                    } else {
	                        if (checkFlag) {
	                            if (lastMovedIndex >= 0) {
	                                if (lastMovedIndex > hoverItem) {
	                                    for (int t = lastMovedIndex; t > hoverItem; t--) {
	                                        checkList.remove((Integer) t);
	                                    }
	                                } else if (lastMovedIndex < hoverItem) {
	                                    for (int t = lastMovedIndex; t < hoverItem; t++) {
	                                        checkList.remove((Integer) t);
	                                    }
	                                }
	                            }
	                        }

	                        lastMovedIndex = hoverItem;

	                        beginRange = Math.min(startDragIndex, lastMovedIndex);
	                        endRange = Math.max(startDragIndex, lastMovedIndex);

	                        for (int i2 = beginRange; i2 <= endRange; i2++) {
	                            if (checkFlag) {
	                                if (!checkList.contains(i2)) checkList.add(i2);
	                            } else {
	                                if (checkList.contains(i2)) checkList.remove((Integer) i2);
	                            }
	                        }

	                        strBuffer.setLength(0);
	                        strBuffer.append(String.format(Locale.getDefault(), "[ %d / %d ]",checkList.size(),currentImageCount));
	                        count_display.setText(strBuffer.toString());

	                        if (!bReloadRequested) {
	                            bReloadRequested = true;
	                            mHandler.postDelayed(refresh, 100);
	                        }

	                        done = true;
	                    }
	                }
	            }

	            int nTotal = itemCount;

	            // Once the first or last position is in view, one final full-item scroll runs and
	            // autoscroll stops without posting again.
	            if ((scrollMode == -1 && first_pos <= 0) || scrollMode == 1 && last_pos >= nTotal - 1) {

	                imageGridView.smoothScrollBy((scrollMode == 1) ? itemHeight : -itemHeight, 0);
	                scrollMode = 0;
					return;
	            }

	            if (scrollMode == 0) return;

	            imageGridView.smoothScrollBy((scrollMode == 1) ? halfItemHeight  : -halfItemHeight, 0);
	            // Keeps autoscroll going until handleDragAction or setEnterSelectionByDragMode
	            // removes this callback or sets scrollMode to 0.
	            mHandler.postDelayed(scroll, 50);
	        }
	    };
	}

}
