/*
 * Horizontal strip holding left and right buttons; it can be dragged sideways by touch or placed
 * with setDragLocation. Taps on the two images go to OnTuningClickListener. Any move is
 * intercepted from the children and handled in onTouchEvent, which shifts this view's left and
 * right edges by the finger's distance from the recorded X. Fingers are tracked by pointer ID, so
 * lifting the active one hands the drag to another. setVisibilityTuning shows or hides the inner
 * layout only when the requested state differs from the last one.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentevan.sound.R;

public class TuningLayout extends LinearLayout implements View.OnClickListener{
    private final static String TAG = "TuningLayout";
    /**
     * Marks that no finger is being tracked; set on up and on cancel.
     */
    private int INVALID_POINTER_ID = -1000;
    private int mActivePointerId = INVALID_POINTER_ID;

    private LinearLayout mTuningLayotu;
    private ImageView mTuningLeft;
    private ImageView mTuningRight;
    /** Last touch position when dragging */
    private float mLastTouchX;

    private int mWidth;
    private int mHeight;

    private OnTuningClickListener mOnTuningClickListener;

    public void setOnTuningClickListener(OnTuningClickListener onTuningClickListener) {
        this.mOnTuningClickListener = onTuningClickListener;
    }

    public interface OnTuningClickListener {
        void onTuningLeft();  // TuningLayout左按钮点击事件
        void onTuningRight();   // TuningLayout右按钮点击事件
    }

    public TuningLayout(Context context) {
        this(context, null);
    }

    public TuningLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuningLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    private void initLayout(Context context) {
        inflate(context, R.layout.tuning_layout, this);
        //获取每个UI控件
        mTuningLeft = (ImageView) findViewById(R.id.tuning_left);
        mTuningRight = (ImageView) findViewById(R.id.tuning_right);
        mTuningLayotu = (LinearLayout) findViewById(R.id.tuning_layout);
        mTuningLeft.setOnClickListener(this);
        mTuningRight.setOnClickListener(this);
    }

    /**
     * OnClick接口中onClick()事件监听器
     */
    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view ID; clicks on any other view
        // are ignored.
        if (v.getId() == R.id.tuning_left) {
            if (mOnTuningClickListener != null) {
                mOnTuningClickListener.onTuningLeft();
            }
        } else if (v.getId() == R.id.tuning_right){
            if (mOnTuningClickListener != null) {
                mOnTuningClickListener.onTuningRight();
            }
        }
    }

    /**
     * The last value passed to setVisibilityTuning. It starts false, so a first call with false
     * changes nothing.
     */
    private boolean isCording = false;

    /** set Tuning visibility
     * @param isCording isCording
     */
    public void setVisibilityTuning(boolean isCording) {
        if (this.isCording != isCording) {
            Log.d(TAG, "setVisibilityTuning=" + isCording);
            if(isCording){
                mTuningLayotu.setVisibility(VISIBLE);
            }else {
                // INVISIBLE keeps the inner layout's space, so the strip does not change size when
                // it is hidden.
                mTuningLayotu.setVisibility(INVISIBLE);
            }
            this.isCording = isCording;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Masking drops the pointer index bits, so multi-touch variants match their base action.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                mActivePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                // The down X becomes the baseline that onTouchEvent measures the drag from.
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                mLastTouchX = x;

                // Save the ID of this pointer
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Any move takes the gesture from the buttons, even a tiny one. The rest of it
                // goes to onTouchEvent, so a tap that drifts no longer reaches a button.
                return true;
            }
        }
        // Down and all other events pass through, so plain taps still reach the buttons.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = MotionEventCompat
                        .findPointerIndex(ev, mActivePointerId);

                // Reads the tracked pointer rather than index 0, so a second finger does not take
                // over the drag.
                final float x = MotionEventCompat.getX(ev, pointerIndex);

                // Calculate the distance moved
                final float dx = x - mLastTouchX;

                // Left and right both move by dx, keeping the width and the vertical bounds. A
                // pointer 30 px right of mLastTouchX shifts a view at 100..400 to 130..430.
                layout((int) (getLeft() + dx), getTop(),  (int) (dx + getRight()), getBottom());
                invalidate();

                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                // Only the lifted active finger needs a handoff. With two pointers the other one
                // has index 0 or 1, and its X becomes the new baseline so the view does not jump.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }
        // Claims every event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Places the view so its left edge sits 10 px left of x, with x clamped to 10..1070. x = 2000
     * gives left 1060, and x = 0 gives left 0; the width and vertical bounds stay as they are.
     */
    public void setDragLocation(float x) {
        x = x > 1070 ? 1070f : x;
        x = x < 10 ? 10f : x;
        layout((int)x - 10, getTop(),  (int) x - 10 + getWidth(), getBottom());
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
    }
}
