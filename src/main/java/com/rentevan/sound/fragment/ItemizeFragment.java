/*
 * Shows a loading layout, then after a two-second delay a grid of nine ringtone category titles.
 * Tapping a cell opens HomeRingDataActivity with that category's id and title. A search bar shows
 * one of ten hard-coded keywords, picked at random, and tapping it opens SearchActivity with that
 * keyword. The Handler holds the delayed load, and onDestroyView cancels it so it never touches a
 * view that is gone.
 */
package com.rentevan.sound.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.activity.HomeRingDataActivity;
import com.rentevan.sound.activity.SearchActivity;
import com.rentevan.sound.adapter.ItemizeGrideAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemizeFragment extends BaseFragment {
	public static final String TAG = "ItemizeFragment";
	private GridView mGridView;//主界面的数据表格控件
	private List<String> mTitles = null;//存放gridview的数据
	private ItemizeGrideAdapter mAdapter;//适配器
	private LinearLayout mLoading;//表格加载中布局
	private TextView mFalse_sound_query;
	/**
	 * Holds the pool of keywords that getKeyword draws from; its length of 10 must match the
	 * multiplier used there.
	 */
	String[] strings=new String[10];
	/**
	 * Created with the fragment, so posted runnables run on the thread that built it, where view
	 * updates are allowed.
	 */
	private Handler mHandler = new Handler();

	@Override
	public View getChildViewLayout(LayoutInflater inflater) {

		return inflater.inflate(R.layout.fragment_itemize, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// mTitles stays null until the delayed load calls refreshData, so setup runs only while no
		// data has been loaded yet.
		if (mTitles == null) {
			initWidget();//初始化

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 视图已去，未到时的延时加载不再执行
		mHandler.removeCallbacksAndMessages(null);
	}

	// 初始化控件：显示加载布局，2秒后加载数据
	private void initWidget() {
		strings[0]="鹿晗";
		strings[1]="歌手";
		strings[2]="搞笑";
		strings[3]="汪峰";
		strings[4]="周杰伦";
		strings[5]="小黄人";
		strings[6]="三生三世";
		strings[7]="小幸运";
		strings[8]="蓝瘦香菇";
		strings[9]="搞笑来电铃声";
		// getView() is non-null here because initWidget is only reached from onViewCreated.
		mLoading = (LinearLayout) getView().findViewById(R.id.fullscreen_loading_style);
		mLoading.setVisibility(View.VISIBLE);//加载布局
		mGridView = (GridView) getView().findViewById(R.id.gv_main);
		mFalse_sound_query = (TextView) getView().findViewById(R.id.false_item_sound_query);
		mFalse_sound_query.setText(getKeyword());
		// The delayed runnable is the only path to inidData and refreshData, so the grid fills
		// about 2000 ms after the view is created, unless onDestroyView removes it first.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				inidData();
			}
		}, 2000);

		RelativeLayout re_search = (RelativeLayout) getView().findViewById(R.id.re_item_sound_query);
		re_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG,"点击了搜索框");
				String key="";
				if(mFalse_sound_query!=null) {
					// The key is whatever keyword is currently displayed, trimmed; if the TextView
					// is missing, an empty string is sent instead.
					key = mFalse_sound_query.getText().toString().trim();
				}
				Log.d(TAG, "onClick: key="+key);
				Intent intent = new Intent(getActivity(), SearchActivity.class);
				intent.putExtra("key",key);
				startActivity(intent);
			}
		});
	}

	//生成假的搜索关键字
	private String getKeyword() {
		// Math.random() returns a value in [0, 1), so the truncated product is an index from 0 to
		// 9; for example, 0.57 × 10 = 5.7 gives index 5.
		return strings[(int)(Math.random()*10)];
	}

	// 隐藏加载布局，显示表格并调用refreshData()
	private void inidData() {
		if (mLoading != null)
			mLoading.setVisibility(View.INVISIBLE);
		mGridView.setVisibility(View.VISIBLE);
		refreshData();//刷新数据（灌进去）
	}

	// 刷新网格视图数据界面 设置每一个item的点击事件onItemClickListener
	private void refreshData() {
		// Each refresh builds a fresh list and drops the old adapter, so calling it again never
		// duplicates titles.
		mTitles = new ArrayList<String>();
		if (mTitles != null) {
			mTitles.clear();
		}
		if (mAdapter != null) {
			mAdapter = null;
		}
		// The order of these nine titles fixes grid positions 0 to 8, and the switch in
		// onItemClickListener relies on that same order to pick the matching classID.
		mTitles.add(context.getResources().getString(R.string.tv_pop_songs));
		mTitles.add(context.getResources().getString(R.string.tv_move_advertising));
		mTitles.add(context.getResources().getString(R.string.tv_animated_cartoon));
		mTitles.add(context.getResources().getString(R.string.tv_sms_ringtone));
		mTitles.add(context.getResources().getString(R.string.tv_dj_explosive));
		mTitles.add(context.getResources().getString(R.string.tv_funny_alternative));
		mTitles.add(context.getResources().getString(R.string.tv_classic_old_songs));
		mTitles.add(context.getResources().getString(R.string.tv_couple_of_leaf));
		mTitles.add(context.getResources().getString(R.string.tv_xiaoer));
		mAdapter = new ItemizeGrideAdapter(context, mTitles);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(onItemClickListener);
	}

	// 每个gridview的点击事件
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {

			// 回退栈中有Fragment时点击无效
			if (getActivity().getFragmentManager().getBackStackEntryCount() <= 0) {
				String title = null;
				String classID = null;
				// Each position maps to a title and a category id string, and the ids are not in
				// sequence; for example, position 4 gives "11" and position 5 gives "9".
				switch (position) {
				case 0://流行歌曲
					title = context.getResources().getString(R.string.tv_pop_songs);
					classID = "5";
					break;
				case 1:
					title = context.getResources().getString(R.string.tv_move_advertising);
					classID = "6";
					break;
				case 2://卡通动画
					title = context.getResources().getString(R.string.tv_animated_cartoon);
					classID = "7";
					break;
				case 3://短信铃声
					title = context.getResources().getString(R.string.tv_sms_ringtone);
					classID = "8";
					break;
				case 4://DJ
					title = context.getResources().getString(R.string.tv_dj_explosive);
					classID = "11";
					break;
				case 5://搞笑
					title = context.getResources().getString(R.string.tv_funny_alternative);
					classID = "9";
					break;
				case 6://经典怀旧歌
					title = context.getResources().getString(R.string.tv_classic_old_songs);
					classID = "10";
					break;
				case 7:
					title = context.getResources().getString(R.string.tv_couple_of_leaf);
					classID = "19";
					break;
				case 8:
					title = context.getResources().getString(R.string.tv_xiaoer);
					classID = "12";
					break;
				default:
					break;
				}
				// 打开分类铃声列表
				Intent intent = new Intent();
				intent.setClass(context, HomeRingDataActivity.class);
				// HomeRingDataActivity reads the category by the "classID" key and the header text
				// by "title", together with a fixed ringSettingType value.
				intent.putExtra("classID", classID);
				intent.putExtra("title", title);
				intent.putExtra("ringSettingType", 201);
				startActivity(intent);
			}
		}
	};

}
