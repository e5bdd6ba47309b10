/*
 * Shows a prompt dialog with a title, a message and three action buttons (reset, make, save), and
 * forwards their taps to an OnDialogClickListener. Content and click wiring happen in initData,
 * not in the constructor. Unlike the notification dialog, onClick never dismisses, so closing is
 * left to the caller or the listener.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentevan.sound.R;

public class RemindpPopupDialog extends Dialog implements View.OnClickListener {
    /**
     * Kept only to read the fallback title string in initData.
     */
    private final Context context;
    private OnDialogClickListener mOnDialogClickListener;
    private String mTitle;
    private String mMssage;

    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        mOnDialogClickListener = onDialogClickListener;
    }

    /**
     * Buttons get no listeners here, so initData must be called before showing the dialog.
     */
    public RemindpPopupDialog(Context context) {
        super(context, R.style.SaveFileDialogAnimation);
        setContentView(R.layout.dialog_remind_popup);
        this.context = context;
    }

    /**
     * An empty or null title falls back to the warm_prompt string resource, while the message is
     * used as given. Calling this again re-reads both values and rebinds the same listeners.
     */
    public void initData(String title, String message) {
        if (TextUtils.isEmpty(title)) {
            mTitle = context.getResources().getString(R.string.warm_prompt);
        } else {
            mTitle = title;
        }
        this.mMssage = message;
        initWidget();

    }

    private void initWidget() {
        TextView title = (TextView) findViewById(R.id.pup_tv_title);
        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        Button bt_reset = (Button) findViewById(R.id.bt_reset);
        Button bt_make = (Button) findViewById(R.id.bt_make);
        Button bt_save = (Button) findViewById(R.id.bt_save);
        title.setText(mTitle);
        tv_message.setText(mMssage);
        bt_reset.setOnClickListener(this);
        bt_make.setOnClickListener(this);
        bt_save.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_reset:
                // With no listener set, taps on any of the three buttons are ignored.
                if (mOnDialogClickListener != null) {
                    mOnDialogClickListener.onReset();
                }
                break;
            case R.id.bt_make:
                if (mOnDialogClickListener != null) {
                    mOnDialogClickListener.onMake();
                }
                break;
            case R.id.bt_save:
                if (mOnDialogClickListener != null) {
                    mOnDialogClickListener.onSaveFile();
                }
                break;
        }
    }

    public interface OnDialogClickListener {
        void onReset();

        void onSaveFile();

        void onMake();
    }
}
