/*
 * Lets the user pick one of three ring kinds (call, message, alarm) and then confirm or cancel.
 * The three TextViews form a single-choice group through their selected state, which is tracked by
 * index and currenIndex. The confirm button passes the chosen index to OnRingSettingClickListener.
 * The dialog never dismisses itself.
 */
package com.rentevan.sound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentevan.sound.R;

public class RingSettingDialog extends Dialog implements View.OnClickListener {
    /**
     * Slot order 0 call, 1 message, 2 alarm matches the index values set in onClick and reported
     * by onSetting.
     */
    TextView[] mTextViews = new TextView[3];
    private OnRingSettingClickListener mOnRingSettingClickListener;
    /**
     * Index of the view currently drawn as selected; it starts at 0 to match the call view
     * selected in initWidget.
     */
    private int currenIndex = 0;
    /**
     * Latest choice; it defaults to 0, so confirming without a tap reports the call option.
     */
    private int index;

    public RingSettingDialog(Context context) {
        super(context, R.style.SaveFileDialogAnimation);
        setContentView(R.layout.dialog_ring_setting);
        initWidget();
    }

    public void setOnRingSettingClickListener(OnRingSettingClickListener onRingSettingClickListener) {
        this.mOnRingSettingClickListener = onRingSettingClickListener;
    }

    private void initWidget() {
        TextView tv_call = (TextView) findViewById(R.id.tv_call);
        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        TextView tv_alarm = (TextView) findViewById(R.id.tv_alarm);
        mTextViews[0] = tv_call;
        mTextViews[1] = tv_message;
        mTextViews[2] = tv_alarm;
        mTextViews[0].setSelected(true);
        Button bt_reset = (Button) findViewById(R.id.bt_reset);
        Button bt_confirm = (Button) findViewById(R.id.bt_confirm);
        tv_call.setOnClickListener(this);
        tv_message.setOnClickListener(this);
        tv_alarm.setOnClickListener(this);
        bt_reset.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_call:
                index = 0;
                break;
            case R.id.tv_message:
                index = 1;
                break;
            case R.id.tv_alarm:
                index = 2;
                break;
            // Cancel leaves index unchanged, so the selection step below keeps the same view
            // selected.
            case R.id.bt_reset:
                if (mOnRingSettingClickListener != null) {
                    mOnRingSettingClickListener.onCancel();
                }
                break;
            case R.id.bt_confirm:
                if (mOnRingSettingClickListener != null) {
                    mOnRingSettingClickListener.onSetting(index);
                }
                break;
        }
        // Runs for every click, buttons included: the old view is deselected, then the new one is
        // selected. Example: call is selected (currenIndex 0) and alarm is tapped, so index
        // becomes 2, view 0 goes off, view 2 goes on and currenIndex becomes 2.
        mTextViews[currenIndex].setSelected(false);
        mTextViews[index].setSelected(true);
        currenIndex = index;
    }

    public interface OnRingSettingClickListener {
        public void onSetting(int index);

        public void onCancel();
    }

}
