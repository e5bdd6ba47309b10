/*
 * GridLayout of four columns that turns lists of strings into small gray text cells and reports
 * the tapped cell's text to a listener. Both setters add cells through addItems to the same grid
 * without clearing it, and every cell shares one click listener.
 */
package com.rentevan.sound.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.rentevan.sound.R;

import java.util.List;

public class SearchItemGridView extends GridLayout {

    public static final int COLUMN_COUNT = 4;

    /**
     * Public and read only at click time, so it may be set before or after the items are added.
     */
    public OnSearchItemClickListener mOnSearchItemClickListener;

    public void setOnSearchItemClickListener(OnSearchItemClickListener mOnSearchItemClickListener) {
        this.mOnSearchItemClickListener = mOnSearchItemClickListener;
    }

    public SearchItemGridView(Context context) {
        super(context);
        setColumnCount(COLUMN_COUNT);
    }

    public void setRecommendItems(List<String> recommendItems) {
        for (String recommendItem : recommendItems) {
            addItems(recommendItem);
        }
    }

    public void setHistoryItems(List<String> historyItems) {
        for (String historyItem : historyItems) {
            addItems(historyItem);
        }
    }

    private void addItems(String name) {
        TextView textView = creatTv(name);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Each cell takes a quarter of the screen width minus its left and right margins. A 1080
        // px screen at density 3 gives a 15 px margin, so cells are 270 - 30 = 240 px wide.
        params.width = screenWidth / getColumnCount() - 2 * margin;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.setMargins(margin, margin, margin, margin);

        textView.setLayoutParams(params);
        textView.setOnClickListener(mOnClickListener);
        // Inserting at index 0 puts each new cell first, so a list shows in reverse order and
        // later calls place their cells before earlier ones.
        addView(textView, 0);
    }

    private TextView creatTv(String name) {

        // 将大于4个字数的名字改变成前面4个
        if (name.length() > 4) {
            // Names longer than four characters are cut, so a cell for "abcdefg" shows "abcd".
            name = name.substring(0, 4);
        }

        TextView textView = new TextView(getContext());

        textView.setText(name);
        textView.setTextSize(13);
        textView.setSingleLine();
        textView.setTextColor(Color.GRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.text_gridview_gray_background_pressed);

        return textView;
    }

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnSearchItemClickListener != null) {
                // The text comes from the tapped view, so the listener gets the shortened name,
                // not the string that was passed in.
                mOnSearchItemClickListener.onSearchItemClickListener(((TextView) v).getText().toString());
            }
        }
    };

    public interface OnSearchItemClickListener {
        void onSearchItemClickListener(String searchTag);
    }

}
