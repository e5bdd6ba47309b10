/*
 * Shows a two-button confirmation dialog whose title, message and button labels are fixed at
 * construction. The constructor inflates the layout and fills the views at once. Both buttons
 * route to onClick, which forwards the choice to the registered OnNotifDialogClickListener. The
 * dismiss calls sit inside the null check, so the dialog closes only once a listener has been set.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentevan.sound.R;

public class NotificationDialog extends Dialog implements View.OnClickListener {
    private final String mTitle;
    private final String mMessage;
    private final String mCancelText;
    private final String mSubmitText;
    /**
     * Null until set; while it is null, taps on either button do nothing and the dialog stays
     * open.
     */
    private OnNotifDialogClickListener mOnNotifDialogClickListener;

    public void setOnNotifDialogClickListener(OnNotifDialogClickListener onNotifDialogClickListener) {
        mOnNotifDialogClickListener = onNotifDialogClickListener;
    }

    public NotificationDialog(Context context, String title, String message, String cancelText, String submitText) {
        super(context, R.style.SaveFileDialogAnimation);
        // The layout must be set before initWidget, because findViewById looks up views in it.
        setContentView(R.layout.dialog_notifiction);
        mTitle = title;
        mMessage = message;
        mCancelText = cancelText;
        mSubmitText = submitText;
        initWidget();
    }

    private void initWidget() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        Button bt_cancel = (Button) findViewById(R.id.bt_cancel);
        title.setText(mTitle);
        tv_message.setText(mMessage);
        bt_cancel.setText(mCancelText);
        Button bt_submit = (Button) findViewById(R.id.bt_submit);
        bt_submit.setText(mSubmitText);
        bt_cancel.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                if (mOnNotifDialogClickListener != null) {
                    // The listener runs before dismiss, so it sees the dialog still showing.
                    mOnNotifDialogClickListener.onCancel();
                    dismiss();
                }
                break;
            case R.id.bt_submit:
                if(mOnNotifDialogClickListener!=null){
                    mOnNotifDialogClickListener.onSubmit();
                    dismiss();
                }
                break;
        }
    }

    /**
     * One of the two methods is called per tap, matching the button pressed.
     */
    public interface OnNotifDialogClickListener {
        void onSubmit();

        void onCancel();
    }
}
