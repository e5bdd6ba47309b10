/*
 * Settings row with a title and a switch image, configured from XML attributes. Tapping the image
 * flips isToggleOn, marks the image selected or not, and calls onOpen or onClose. setTogleOn and
 * toggle change the same state and image but call no listener. When the tgToggle attribute is
 * false the image is gone, and the row cannot be switched by touch.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentevan.sound.R;

public class ToggleSetting extends LinearLayout {
    private ImageView iv_state;

    private OnToggleClickListener mOnToggleClickListener;

    /**
     * Starts off. Every path that changes it also sets the image's selected state to match.
     */
    private Boolean isToggleOn = false;

    /**
     * 设置开关按钮点击事件监听器
     * @param onToggleClickListener  接受一个OnToggleClickListener参数
     */
    public void setOnToggleClickListener(OnToggleClickListener onToggleClickListener) {
        this.mOnToggleClickListener = onToggleClickListener;
    }

    /**
     * 一个编程开关控件的接口
     */
    public interface OnToggleClickListener {
        void onOpen();         // 如果开关被打开，相应的控件状态
        void onClose();        // 如果开关被关闭，相应的控件状态
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new state is stored before the listener runs, so onOpen and onClose see the
            // updated isToggleOn.
            if (isToggleOn) {
                // 如果开关为开
                iv_state.setSelected(false);
                isToggleOn = false;
                if (mOnToggleClickListener != null) {
                    mOnToggleClickListener.onClose();
                }
            } else {
                iv_state.setSelected(true);
                isToggleOn = true;
                if (mOnToggleClickListener != null) {
                    mOnToggleClickListener.onOpen();
                }
            }
        }
    };

    public ToggleSetting(Context context) {
        this(context, null);
    }

    /**
     * This constructor builds the child views, reads the attributes and wires the click; the other
     * two come here.
     */
    public ToggleSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated without a parent and then added, so this layout holds the row as its only
        // child.
        View viewToggle = View.inflate(context, R.layout.view_toggle_setting, null);
        addView(viewToggle);
        TextView tv_title = (TextView) findViewById(R.id.tg_tv_title);
        iv_state = (ImageView) findViewById(R.id.tg_iv_state);

        //获取自定义组合控件的配置文件
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleSetting);
        // A missing toggle flag defaults to true, so the image shows.
        String title = typedArray.getString(R.styleable.ToggleSetting_tgTitle);

        //获取开关属性
        boolean isToggle = typedArray.getBoolean(R.styleable.ToggleSetting_tgToggle, true);

        // Both values are read before recycle, which returns the array; reading it after that is
        // not allowed.
        typedArray.recycle();

        if (!isToggle) {
            iv_state.setVisibility(View.GONE);
        } else {
            iv_state.setVisibility(View.VISIBLE);
        }
        // 文本信息接受到属性值
        tv_title.setText(title);
        //iv_state点击事件
        iv_state.setOnClickListener(clickListener);
    }

    public ToggleSetting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 设置开关按钮状态（true or false）,并且更改按钮UI设置
     * @param isToggle  接受一个boolean类型参数
     */
    public void setTogleOn(boolean isToggle) {
        // Sets the flag and the image only; no listener is called.
        this.isToggleOn = isToggle;
        if (isToggle) {
            iv_state.setSelected(true);
        } else {
            iv_state.setSelected(false);
        }
    }

    /**
     * 返回当前开关状态
     */
    public boolean isToggleOn() {
        return isToggleOn;
    }

    /**
     * 改变控件当前的开关状态
     */
    public void toggle() {
        // Goes through setTogleOn, so it also calls no listener.
        setTogleOn(!isToggleOn);
    }
}
