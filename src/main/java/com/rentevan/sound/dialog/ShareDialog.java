/*
 * Shows a bottom-anchored share sheet with four share targets and a cancel entry. Any tap records
 * the matching SHAER code in currentInsex and passes it to the OnShareClickListener if one is set.
 * The dialog is then dismissed.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentevan.sound.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * -1 marks cancel; the codes 0 to 3 identify the share targets and are what onClickView
     * receives.
     */
    public static final int SHAER_CANCEL = -1;
    public static final int SHAER_WECHAT = 0;
    public static final int SHAER_QQ = 1;
    public static final int SHAER_FRIEND = 2;
    public static final int SHAER_QQ_ZONE = 3;
    private OnShareClickListener mOnShareClickListener;
    /**
     * Public, and it keeps the last choice after dismissal; it holds the cancel code until
     * something is tapped.
     */
    public int currentInsex = SHAER_CANCEL;

    public ShareDialog(Context context) {
        super(context, R.style.SaveFileDialogAnimation);
        setContentView(R.layout.dialog_share);
        // Full screen width, wrapped height, anchored to the bottom
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is taken from the default display's width in pixels.
        params.width = manager.getDefaultDisplay().getWidth();
        params.gravity = Gravity.BOTTOM;
        initWidget();
    }

    public void setOnShareClickListener(OnShareClickListener onShareClickListener) {
        this.mOnShareClickListener = onShareClickListener;
    }

    private void initWidget() {
        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        TextView tv_wechat = (TextView) findViewById(R.id.tv_wechat);
        TextView tv_qq = (TextView) findViewById(R.id.tv_qq);
        TextView tv_wechat_friend = (TextView) findViewById(R.id.tv_wechat_friend);
        TextView tv_qq_zone = (TextView) findViewById(R.id.tv_qq_zone);
        tv_cancel.setOnClickListener(this);
        tv_wechat.setOnClickListener(this);
        tv_qq.setOnClickListener(this);
        tv_wechat_friend.setOnClickListener(this);
        tv_qq_zone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_wechat:
                currentInsex = SHAER_WECHAT;
                break;
            case R.id.tv_qq:
                currentInsex = SHAER_QQ;
                break;
            case R.id.tv_wechat_friend:
                currentInsex = SHAER_FRIEND;
                break;
            case R.id.tv_qq_zone:
                currentInsex = SHAER_QQ_ZONE;
                break;
            case R.id.tv_cancel:
                currentInsex = SHAER_CANCEL;
                break;
        }
        // Cancel is reported too, with SHAER_CANCEL, so the listener must handle -1.
        if (mOnShareClickListener != null) {
            mOnShareClickListener.onClickView(currentInsex);
        }
        // Dismisses even when no listener is set.
        dismiss();
    }


    public interface OnShareClickListener {
        /**
         * Receives one of the SHAER constants.
         */
        public void onClickView(int index);
    }
}
