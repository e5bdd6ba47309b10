/*
 * Measures with an AT_MOST height far above any screen, so the ListView measures every row and
 * asks for their full height.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView twin of SearchHistoryGrideView: it measures all its rows, so the whole history
 * shows inside the scrolling search page.
 */
public class SearchHistoryListView extends ListView {

    public SearchHistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The shift keeps the size within the 30 bits a MeasureSpec leaves beside its two mode
        // bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
