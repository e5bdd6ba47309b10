/*
 * GridView that, once told to drop its scrollbar, measures itself tall enough to show every row
 * instead of scrolling.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class SearchHistoryGrideView extends GridView {

    /**
     * True by default, so the grid measures normally until setHaveScrollbar(false) is called.
     */
    private boolean haveScrollbar = true;

    public SearchHistoryGrideView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchHistoryGrideView(Context context) {
        this(context, null);
    }

    public SearchHistoryGrideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setHaveScrollbar(boolean haveScrollbar) {
        this.haveScrollbar = haveScrollbar;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (!haveScrollbar) {
            // AT_MOST表示一个广泛的值,交给系统进行测量
            // 高两位留给测量模式, 右移2位得到最大的尺寸值
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // A height spec of AT_MOST with the largest size that fits beside the two mode bits
            // lets the grid report its full content height.
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
