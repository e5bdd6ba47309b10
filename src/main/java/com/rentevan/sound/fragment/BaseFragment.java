/*
 * Gives fragments a stored Context and lets them supply their view through getChildViewLayout,
 * which onCreateView calls with the inflater.
 */
package com.rentevan.sound.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Common parent of the fragments: context is the host activity, and the view comes from
 * getChildViewLayout, which the fragments override.
 */
public class BaseFragment extends Fragment {
	protected Context context;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stores the host activity rather than the argument, so context stays null until onAttach
		// has run.
		this.context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getChildViewLayout(inflater);
	}

	/**
	 * Returning null, as this default does, leaves the fragment without a view.
	 */
	public View getChildViewLayout(LayoutInflater inflater) {
		return null;
	}
}
