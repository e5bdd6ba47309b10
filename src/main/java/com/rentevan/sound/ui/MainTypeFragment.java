/*
 * Shows a set of ringtone category buttons and opens a ListFragment for the tapped category inside
 * this fragment's own child container. Each button maps to a display title and a key id, which are
 * passed to ListFragment.initFragment. The list is pushed onto the child back stack, so Back
 * returns to the buttons. Page start and end events go to MobclickAgent in onResume and onPause.
 */
package com.rentevan.sound.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.rentevan.sound.fragment.BaseFragment;
import com.rentevan.sound.R;

public class MainTypeFragment extends BaseFragment implements OnClickListener{
	private AQuery aQuery;
	private ListFragment fra;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_type, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(
				getView());
		aQuery.id(R.id.main_type_popmusic).clicked(this);
		aQuery.id(R.id.main_type_movie).clicked(this);
		aQuery.id(R.id.main_type_kat).clicked(this);
		aQuery.id(R.id.main_type_mms).clicked(this);
		aQuery.id(R.id.main_type_dj).clicked(this);
		aQuery.id(R.id.main_type_ser).clicked(this);
		aQuery.id(R.id.main_type_old).clicked(this);
		aQuery.id(R.id.main_type_baby).clicked(this);
	}
	
	@Override
	public void onClick(View v) {
		// Taps are ignored while a category list is already on the child back stack, so lists
		// never pile up.
		if(getChildFragmentManager().getBackStackEntryCount() <= 0){
			// An unmatched id reaches the transaction with a null title and key id "0".
			String col_name = null;
			String keyid = "0";
			switch (v.getId()) {
				case R.id.main_type_popmusic:
					col_name = "流行金曲";
					keyid = "5";
					break;
				case R.id.main_type_movie:
					col_name = "影视广告";
					keyid = "6";
					break;
				case R.id.main_type_kat:
					col_name = "卡通动漫";
					keyid = "7";
					break;
				case R.id.main_type_mms:
					col_name = "短信铃声";
					keyid = "8";
					break;
				case R.id.main_type_dj:
					col_name = "DJ劲爆";
					keyid = "11";
					break;
				case R.id.main_type_ser:
					col_name = "个性另类";
					keyid = "9";
					break;
				case R.id.main_type_old:
					col_name = "经典老歌";
					keyid = "10";
					break;
				case R.id.main_type_baby:
					col_name = "儿童音乐";
					keyid = "12";
					break;
				default:
					break;
			}

			FragmentManager manager = getChildFragmentManager();
			FragmentTransaction transation = manager.beginTransaction();
			// Sets the enter and exit animations for the push, then the reverse pair used when
			// Back pops it.
			transation.setCustomAnimations(R.anim.fragment_slide_right_enter,R.anim.fragment_slide_left_exit,
					R.anim.fragment_slide_left_enter,R.anim.fragment_slide_right_exit);
			fra = new ListFragment();
			fra.initFragment(201, col_name, keyid, null);
			// Replacing the container and adding to the back stack lets Back remove the list and
			// bring the buttons back.
			transation.replace(R.id.ring_main_type_f, fra);
			transation.addToBackStack(null);
			transation.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("MainTypeFragment");
		// Forwards onResume to the open list only when one is on the back stack.
		if(getChildFragmentManager().getBackStackEntryCount()>0&&fra != null){
			fra.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainTypeFragment");
	}
}
