/*
 * Shows a confirmation dialog before a large music file is played, with Yes and No buttons and a
 * "do not ask again" row. The caller supplies the two button listeners through the chained setters
 * before the dialog is shown, because onCreate attaches them to the buttons only once. Tapping the
 * row flips m_bNotAskAgain and swaps the check image, and the caller reads the final choice
 * through DoNotAskAgain, typically from inside its own listener.
 */
package com.ralretec.ipdisk.main;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralretec.ipdisk.R;

public class AskPlayMusicBigFile extends Dialog
{
    /**
     * Read only in onCreate, so a listener set after the dialog has been created never reaches the
     * Yes button.
     */
    private View.OnClickListener mYesListener;
    /**
     * Bound to the No button in onCreate; it is null there if setNoListener was never called.
     */
    private View.OnClickListener mNoAlwaysListener;

    Button btn_play_yes, btn_play_no;
    LinearLayout setting_ask_on_music_play_layout;
    ImageView setting_ask_on_music_play_layout_check;

    /**
     * Starts unchecked on every new instance and only changes when the user taps the row; it is
     * not saved anywhere by this class.
     */
    boolean m_bNotAskAgain = false;

    public AskPlayMusicBigFile(Context context)
    {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    public boolean DoNotAskAgain(){ return m_bNotAskAgain;}

    public AskPlayMusicBigFile setYesListener(View.OnClickListener listener) {
        mYesListener = listener;
        return this;
    }


    public AskPlayMusicBigFile setNoListener(View.OnClickListener listener) {
        mNoAlwaysListener = listener;
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The transparent window background leaves only the inflated layout visible, without the
        // theme's default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 다이얼로그 뒤의 화면을 어둡게 만듭니다.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // A fresh LayoutParams is passed to setAttributes, so the dim flag and the 0.5 dim amount
        // are applied on top of the default window values.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.music_ask_play_big_file);

        btn_play_yes  = findViewById(R.id.btn_play_yes);
        btn_play_no  = findViewById(R.id.btn_play_no);
        setting_ask_on_music_play_layout  = findViewById(R.id.setting_ask_on_music_play_layout);
        setting_ask_on_music_play_layout_check = findViewById(R.id.setting_ask_on_music_play_layout_check);

        // Captures whatever listener is stored at this moment; later calls to setYesListener do
        // not rebind the button.
        btn_play_yes.setOnClickListener(mYesListener);
        btn_play_no .setOnClickListener(mNoAlwaysListener);

        setting_ask_on_music_play_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the flag, so an even number of taps leaves it false again, and
                // the image is updated to match.
                m_bNotAskAgain = ! m_bNotAskAgain;
                setting_ask_on_music_play_layout_check.setImageResource(m_bNotAskAgain ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
            }
        });
    }
}
