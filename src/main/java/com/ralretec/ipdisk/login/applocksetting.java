/*
 * Shows a four-digit PIN pad over the login screen and runs three flows through it: setting a new
 * code, which is entered twice and compared; removing the saved code; and checking the code to let
 * the user in. show_ui picks the mode, resets the entry state and fades the frame in or out.
 * onClick collects digits from the keypad children and fills the four indicator circles; on the
 * fourth digit it compares the entry and reports through dialogs. Results go back to LoginActivity
 * through apply_lock_settings and app_login_ok, and to Utils.handle_app_key. setOrientation and
 * calculate_orientation move and resize the description and keypad between a stacked portrait
 * layout and a side-by-side landscape one.
 */
package com.ralretec.ipdisk.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.ralretec.ipdisk.R;
import com.ralretec.ipdisk.publicfunc.Utils;

import java.util.ArrayList;

public class applocksetting implements View.OnClickListener {
    /**
     * The mode selects both the prompt shown by show_ui and the branch onClick takes on the fourth
     * digit. HIDE is the starting mode and the one that successful flows and cancellations return
     * to.
     */
    public static final int APP_LOCK_MODE_SHOW_TO_LOCK = 0;            //  최초설정모드
    public static final int APP_LOCK_MODE_SHOW_TO_UNLOCK = 1;            //  해제모드
    public static final int APP_LOCK_MODE_SHOW_TO_AUTH = 2;            //  잠금모드
    public static final int APP_LOCK_MODE_SHOW_TO_HIDE = 3;            //  아무러 ui도 표시하지 않는모드
    int mMode = APP_LOCK_MODE_SHOW_TO_HIDE;

    /**
     * Holds the first entry, or the only entry in unlock and auth modes. In lock mode, a length of
     * 4 marks that the confirmation phase has begun.
     */
    StringBuilder strKey = new StringBuilder();
    /**
     * Holds the second, confirming entry, and is used in lock mode only.
     */
    StringBuilder strKeyConfirm = new StringBuilder();
    /**
     * Index of the next empty indicator circle, from 0 to 3. It stays at 3 while the fourth digit
     * is handled.
     */
    int current_idx = 0;

    View frame;
    LoginActivity mContext;

    GridLayout grid_keypad;
    LinearLayout layout_desc;
    LinearLayout layout_main, layout_edit, layout_horizontal, layout_horizontal_left, layout_horizontal_right;
    TextView tv_title;
    /**
     * The four indicator views, filled or emptied by index in step with current_idx.
     */
    ArrayList<View> mPassViewArray;
    /**
     * Starts as true, so setOrientation does nothing when the pad starts in portrait; that is why
     * init_layout sizes the portrait layout itself.
     */
    boolean bPortrait_now = true;
    boolean vibrateAvailable = false;
    Vibrator vibrator;
    /**
     * Refreshed from the activity on every show_ui and compared against the entry in unlock and
     * auth modes.
     */
    String storedKey = null;
    boolean bMoved = false;

    applocksetting(LoginActivity context, View root) {
        mContext = context;
        frame = root;
        mPassViewArray = new ArrayList<View>();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrateAvailable = vibrator.hasVibrator();
        }
        init_layout();
    }

    private void init_layout() {
        //	클릭하여도 슬라이드뷰가 숨겨지지 못하게 하기 위해.

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        layout_main = (LinearLayout) frame.findViewById(R.id.layout_main);
        layout_horizontal = (LinearLayout) frame.findViewById(R.id.layout_horizontal);
        layout_horizontal_left = (LinearLayout) frame.findViewById(R.id.layout_horizontal_left);
        layout_horizontal_right = (LinearLayout) frame.findViewById(R.id.layout_horizontal_right);
        tv_title = (TextView) frame.findViewById(R.id.tv_title);
        layout_edit = (LinearLayout) frame.findViewById(R.id.layout_edit);

        Resources mResource = mContext.getResources();
        DisplayMetrics metrics = mResource.getDisplayMetrics();
        int orientation = mResource.getConfiguration().orientation;
        boolean bPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // The order in which views are added here is the order in which digits fill the circles.
        mPassViewArray.add(frame.findViewById(R.id.edit_1));
        mPassViewArray.add(frame.findViewById(R.id.edit_2));
        mPassViewArray.add(frame.findViewById(R.id.edit_3));
        mPassViewArray.add(frame.findViewById(R.id.edit_4));

        grid_keypad = (GridLayout) frame.findViewById(R.id.grid_keypad);
        layout_desc = (LinearLayout) frame.findViewById(R.id.layout_desc);

        if (bPortrait) {
            int height = metrics.heightPixels;
            int dp75 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, metrics);
            int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 10, metrics);
            int dp30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics);

            LinearLayout.LayoutParams desc_params = (LinearLayout.LayoutParams) layout_desc.getLayoutParams();
            // Example: on a 2000 px tall screen at density 2 (dp75 = 150, dp10 = 20, dp30 = 60),
            // the description gets 2000 - (1000 + 75 + 40) = 885 px.
            desc_params.height = height - (height / 2 + dp75 / 2 + dp10 * 2);
            desc_params.topMargin = 0;
            layout_desc.setLayoutParams(desc_params);

            LinearLayout.LayoutParams grid_params = (LinearLayout.LayoutParams) grid_keypad.getLayoutParams();
            grid_params.topMargin = dp10;
            grid_params.bottomMargin = dp10;
            // Continuing the example, the keypad is 885 + 40 = 925 px tall.
            grid_params.height = desc_params.height + dp10 * 2;
            grid_keypad.setLayoutParams(grid_params);

            int count_childs = grid_keypad.getChildCount();
            // Dividing by 4 fits four rows of keys: each key is (925 - 60) / 4 = 216 px square,
            // with 54 px text and a 54 px delete icon.
            int item_size = (grid_params.height - dp30) / 4;

            for (int i = 0; i < count_childs; i++) {
                View item = grid_keypad.getChildAt(i);
                GridLayout.LayoutParams params = (GridLayout.LayoutParams) item.getLayoutParams();
                params.width = item_size;
                params.height = item_size;
                item.setLayoutParams(params);
                if (item instanceof Button) {
                    ((Button) item).setTextSize(TypedValue.COMPLEX_UNIT_PX, item_size / 4);
                }
            }

            ImageView img_del = (ImageView) frame.findViewById(R.id.img_del);
            LinearLayout.LayoutParams del_params = (LinearLayout.LayoutParams) img_del.getLayoutParams();
            del_params.width = del_params.height = item_size / 4;
            img_del.setLayoutParams(del_params);
        }

        // Every keypad child gets a 1-based position tag that onClick decodes: 10 is ignored, 11
        // enters 0, 12 deletes, and 1 to 9 enter their own digit.
        int count_childs = grid_keypad.getChildCount();
        for (int i = 0; i < count_childs; i++) {
            View item = grid_keypad.getChildAt(i);
            item.setOnClickListener(applocksetting.this);
            item.setTag(Integer.valueOf(i + 1));
        }

        // When the pad starts in landscape, this moves the views into the side-by-side halves and
        // resizes them; in portrait it returns at once.
        setOrientation(bPortrait);
    }

    /**
     * During a fade-out the frame stays VISIBLE until the animation's end action runs. On API 16
     * and later, this therefore still returns true for about 300 ms after a hide starts.
     */
    public boolean isShowing() {
        return frame.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a dialog that can't be cancelled. The positive button hides the pad only when
     * bNeedExit is set, and the optional negative button only closes the dialog.
     */
    private void show_popup(String msg, final boolean bNeedExit, boolean show_negative) {
        int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;
        AlertDialog.Builder db = new AlertDialog.Builder(mContext, theme);
        db.setTitle(R.string.permission_notification);
        db.setMessage(msg);
        db.setCancelable(false);
        db.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bNeedExit)
                    show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
            }
        });

        if (show_negative) {
            db.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        db.show();
    }

    /**
     * Asks whether to abandon the current flow, with one wording for lock setup and another for
     * every other mode. Answering yes hides the pad; answering no leaves it as it is.
     */
    public void cancel_alarm() {
        String msg = null;
        if (mMode == APP_LOCK_MODE_SHOW_TO_LOCK)
            msg = mContext.getString(R.string.app_lock_ask_cancel_lock);
        else
            msg = mContext.getString(R.string.app_lock_ask_cancel_unlock);
        show_popup(msg, true, true);
    }

    public void setOrientation(boolean bPortrait) {
        // Moving the views only on a real change matters, because addView throws for a view that
        // still has a parent, and an unchanged orientation would re-add views to the container
        // that already holds them.
        if (bPortrait_now == bPortrait)
            return;

        bPortrait_now = bPortrait;

        if (bPortrait_now) {//  portrait
            layout_horizontal_left.removeView(layout_desc);
            layout_horizontal_right.removeView(grid_keypad);

            // The views are appended to the end of layout_main, so they land after whatever it
            // already holds.
            layout_main.addView(layout_desc);
            layout_main.addView(grid_keypad);

            layout_horizontal.setVisibility(View.GONE);
        } else {                //  Landscape
            layout_main.removeView(layout_desc);
            layout_main.removeView(grid_keypad);

            layout_horizontal_left.addView(layout_desc);
            layout_horizontal_right.addView(grid_keypad);

            layout_horizontal.setVisibility(View.VISIBLE);
        }

        // Recomputes the sizes for the new arrangement, since portrait and landscape use different
        // formulas.
        calculate_orientation(bPortrait_now);
    }

    /**
     * Clears the entered digits and the circles without changing the mode. In lock mode it also
     * restores the first prompt, so a mismatched confirmation starts over from the first entry.
     */
    public void init_input() {
        current_idx = 0;
        strKey.setLength(0);
        strKeyConfirm.setLength(0);

        if (mMode == APP_LOCK_MODE_SHOW_TO_LOCK)
            tv_title.setText(mContext.getString(R.string.app_lock_desc_1));

        for (View item : mPassViewArray) {
            item.setBackgroundResource(R.drawable.app_lock_circle_empty);
        }
    }

    /**
     * Opens a flow or closes one. HIDE sets the server list title and fades the pad out; the other
     * modes set their prompt and title, orient the layout and fade the pad in. The entry state is
     * reset first in every case.
     */
    public void show_ui(int mode) {
        mMode = mode;
        boolean bShow = mMode != APP_LOCK_MODE_SHOW_TO_HIDE;

        current_idx = 0;
        strKey.setLength(0);
        strKeyConfirm.setLength(0);

        for (View item : mPassViewArray) {
            item.setBackgroundResource(R.drawable.app_lock_circle_empty);
        }

        // Read on each show, so unlock and auth compare against the key that is saved at that
        // moment.
        storedKey = mContext.get_app_key();

        String strName = null;
        int titleId = -1;
        switch (mMode) {
            case APP_LOCK_MODE_SHOW_TO_LOCK:
                strName = mContext.getString(R.string.app_lock_desc_1);
                titleId = R.string.app_lock;
                break;
            case APP_LOCK_MODE_SHOW_TO_UNLOCK:
                strName = mContext.getString(R.string.app_lock_input_to_reset);
                titleId = R.string.app_unlock;
                break;
            case APP_LOCK_MODE_SHOW_TO_AUTH:
                strName = mContext.getString(R.string.app_lock_input_pass);
                titleId = R.string.app_login;
                break;
            case APP_LOCK_MODE_SHOW_TO_HIDE:
                titleId = R.string.serverList_title;
                break;
        }

        int orientation = mContext.getResources().getConfiguration().orientation;
        boolean bPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Orientation is applied only when showing, because a hidden pad needs no layout.
        if (bShow)
            setOrientation(bPortrait);

        if (titleId != -1)
            mContext.setTitleText(titleId);

        if (strName != null)
            tv_title.setText(strName);

        if (bShow) {
            frame.setVisibility(View.VISIBLE);
            // Starts at 0.3 alpha and animates to full opacity over 300 ms.
            frame.setAlpha(0.3f);
            frame.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1f).setDuration(300);
        } else {
            // withEndAction needs API 16, so older versions hide at once without the fade.
            if (Build.VERSION.SDK_INT >= 16) {
                frame.setAlpha(0.3f);
                frame.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        frame.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                frame.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onClick(final View view) {
        // Views without a tag are ignored; the keypad children are tagged in init_layout.
        Integer Tag = (Integer) view.getTag();
        if (Tag == null)
            return;

        int val = Tag;
        if (val == 10)
            return;
        if (val == 11)
            val = 0;

        // For values 0 to 9 this gives the digit character. For 12 the result is never used,
        // because the back branch appends nothing.
        char ch = (char) ('0' + val);
        boolean bBack = val == 12;

        if (vibrateAvailable) {
            // Versions above O use a 10 ms one-shot effect at amplitude 127; older versions use
            // the plain duration call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                VibrationEffect vibe = VibrationEffect.createOneShot(10, 127);
                vibrator.vibrate(vibe);
            } else
                vibrator.vibrate(10);
        }

        if (bBack) {
            //  current_idx points at the next empty slot, so step back first
            if (current_idx > 0)
                current_idx--;

            mPassViewArray.get(current_idx).setBackgroundResource(R.drawable.app_lock_circle_empty);
            // In lock mode, a complete first entry means the user is editing the confirmation, so
            // the deletion comes off strKeyConfirm; otherwise it comes off the first entry. The
            // length checks skip the deletion when the slot held no digit.
            if (mMode == APP_LOCK_MODE_SHOW_TO_LOCK && strKey.length() >= 4) {
                if (strKeyConfirm.length() > current_idx)
                    strKeyConfirm.deleteCharAt(current_idx);
            } else if (strKey.length() > current_idx)
                strKey.deleteCharAt(current_idx);
        } else {
            // Fills the circle before the index moves, so the circle at the old index shows the
            // new digit.
            mPassViewArray.get(current_idx).setBackgroundResource(R.drawable.app_lock_circle);
            // Digits one to three only append and advance. The fourth digit is handled below
            // without advancing, since it completes the entry.
            if (current_idx < 3) {
                current_idx++;
                if (mMode == APP_LOCK_MODE_SHOW_TO_LOCK && strKey.length() >= 4)
                    strKeyConfirm.append(ch);
                else
                    strKey.append(ch);
            } else {
                //  Last Char
                if (mMode == APP_LOCK_MODE_SHOW_TO_LOCK) {
                    // Example: entering 1, 2, 3, 4 in lock mode leaves strKey as "1234" here. The
                    // circles then clear, and the same pad collects the confirmation into
                    // strKeyConfirm.
                    if (strKey.length() < 4) {
                        strKey.append(ch);

                        current_idx = 0;
                        tv_title.setText(R.string.app_lock_input_pass_again);
                        strKeyConfirm.setLength(0);
                        for (View item : mPassViewArray) {
                            item.setBackgroundResource(R.drawable.app_lock_circle_empty);
                        }
                    } else {
                        strKeyConfirm.append(ch);
                        if (strKeyConfirm.length() >= 4) {
                            String strKeyString = strKey.toString();
                            boolean bEqual = strKeyConfirm.toString().equals(strKeyString);
                            // A match saves the key through Utils and the activity, shows the key
                            // back to the user and hides the pad. A mismatch offers to start over,
                            // which goes back to the first entry through init_input, or to cancel.
                            if (bEqual) {
                                Utils.handle_app_key(mContext, strKeyString);
                                mContext.apply_lock_settings(strKeyString);

                                int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                                AlertDialog.Builder db = new AlertDialog.Builder(mContext, theme);
                                db.setTitle(R.string.permission_notification);
                                db.setMessage(String.format("%s: %s", mContext.getString(R.string.app_lock_finished), strKeyString));
                                db.setCancelable(false);
                                db.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                db.show();

                                // The dialog stays on top while the pad fades out behind it.
                                show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                            } else {
                                int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                                AlertDialog.Builder db = new AlertDialog.Builder(mContext, theme);
                                db.setTitle(R.string.permission_notification);
                                db.setMessage(R.string.app_lock_input_wrong);
                                db.setCancelable(false);
                                db.setPositiveButton(R.string.app_lock_reset, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        init_input();
                                    }
                                });
                                db.setNegativeButton(R.string.app_lock_cancel_lock, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                                    }
                                });
                                db.show();
                            }
                        }
                    }
                } else {
                    // Unlock and auth modes compare the single four-digit entry with the key read
                    // in show_ui.
                    strKey.append(ch);
                    boolean bEqual = strKey.toString().equals(storedKey);
                    if (mMode == APP_LOCK_MODE_SHOW_TO_UNLOCK) {
                        if (bEqual) {
                            // Removing the lock passes an empty key to Utils and null to the
                            // activity.
                            Utils.handle_app_key(mContext, "");
                            mContext.apply_lock_settings(null);

                            int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                            AlertDialog.Builder db = new AlertDialog.Builder(mContext, theme);
                            db.setTitle(R.string.permission_notification);
                            db.setMessage(R.string.app_lock_unset_finish);
                            db.setCancelable(false);
                            db.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            db.show();

                            show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                        } else {
                            int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                            AlertDialog.Builder db = new AlertDialog.Builder(mContext, theme);
                            db.setTitle(R.string.permission_notification);
                            db.setMessage(R.string.app_lock_input_wrong);
                            db.setCancelable(false);
                            db.setPositiveButton(R.string.app_lock_input_pass_again_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    init_input();
                                }
                            });
                            db.setNegativeButton(R.string.app_lock_input_cancel_unset, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                                }
                            });
                            db.show();
                        }
                    } else {
                        // On success in auth mode, the login is reported to the activity before
                        // the pad hides. On failure, the entry is reset first, so the pad is ready
                        // again when the dialog closes.
                        if (bEqual) {
                            mContext.app_login_ok();
                            show_ui(APP_LOCK_MODE_SHOW_TO_HIDE);
                        } else {
                            init_input();
                            int theme = R.style.Theme_AppCompat_Light_Dialog_Alert;
                            AlertDialog.Builder db = new AlertDialog.Builder(mContext, theme);
                            db.setTitle(R.string.permission_notification);
                            db.setMessage(R.string.app_lock_input_wrong);
                            db.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            db.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sizes the description, the keypad and the keys for the given orientation, starting from the
     * full screen height.
     */
    void calculate_orientation(boolean bPortrait) {
        Resources mResource = mContext.getResources();
        DisplayMetrics metrics = mResource.getDisplayMetrics();
        int height = metrics.heightPixels;

        int dp75 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, metrics);
        int dp10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 10, metrics);
        int dp30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics);

        LinearLayout.LayoutParams desc_params = (LinearLayout.LayoutParams) layout_desc.getLayoutParams();
        // Portrait uses the same split as init_layout. Landscape gives the description the full
        // height less 75 dp; for example, 1000 - 150 = 850 px on a 1000 px screen at density 2.
        desc_params.height = bPortrait ? height - (height / 2 + dp75 / 2 + dp10 * 2) : height - dp75;
        desc_params.topMargin = 0;
        layout_desc.setLayoutParams(desc_params);

        LinearLayout.LayoutParams grid_params = (LinearLayout.LayoutParams) grid_keypad.getLayoutParams();
        grid_params.topMargin = dp10;
        grid_params.bottomMargin = dp10;

        int count_childs = grid_keypad.getChildCount();
        int item_size = 0;

        if (bPortrait) {
            grid_params.height = desc_params.height + dp10 * 2;
            item_size = (grid_params.height - dp30) / 4;
        } else {
            // In landscape, the keys share what remains after 75 dp, two 10 dp margins and 30 dp:
            // (1000 - (150 + 40 + 60)) / 4 = 187 px. The keypad is then 748 px tall, and rounding
            // down keeps it inside that space.
            item_size = (height - (dp75 + dp10 * 2 + dp30)) / 4;
            grid_params.height = item_size * 4;
        }

        grid_keypad.setLayoutParams(grid_params);

        for (int i = 0; i < count_childs; i++) {
            View item = grid_keypad.getChildAt(i);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) item.getLayoutParams();
            params.width = item_size;
            params.height = item_size;
            item.setLayoutParams(params);
            if (item instanceof Button) {
                ((Button) item).setTextSize(TypedValue.COMPLEX_UNIT_PX, item_size / 4);
            }
        }

        // The delete icon scales with the keys, at a quarter of a key's side.
        ImageView img_del = (ImageView) frame.findViewById(R.id.img_del);
        LinearLayout.LayoutParams del_params = (LinearLayout.LayoutParams) img_del.getLayoutParams();
        del_params.width = del_params.height = item_size / 4;
        img_del.setLayoutParams(del_params);
    }
}
