/*
 * Runs the search screen: a text box with saved-history autocomplete, optional voice input, and a
 * grid of hot search keys. When the activity is created, the views are wired first. A background
 * thread then refreshes a cached hot-key list at most once a day, splits it into mKeys, and posts
 * LOAD_DONE or LOAD_ERROR to mHandler, which redraws the grid. Typing then Enter, the search
 * button, the keyboard search action, a voice result and a hot-key tap all lead to toSearch.
 * toSearch stores the query in a comma-separated history preference and opens the result list
 * activity.
 */
package com.rentevan.sound.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.rentevan.sound.fragment.BaseFragment;
import com.rentevan.sound.R;
import com.rentevan.sound.util.RingConstants;
import com.rentevan.sound.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainSearchFragment extends BaseFragment implements OnClickListener,OnItemClickListener{
	/**
	 * Request code that onActivityResult checks to pick out the speech recognizer's reply.
	 */
	private final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	/**
	 * Message codes the loader thread sends to mHandler.
	 */
	private final int LOAD_DONE = 200;
	private final int LOAD_ERROR = 404;
	private final String TAG = "MainSearchFragment";
	private final String SEARCH_PREFERENCE = "search_history";
	private AQuery aQuery;
	private AutoCompleteTextView m_edit;
	private InputMethodManager imm;
	private HotKeyAdapter mAdapter;
	/**
	 * Hot keys, written by the loader thread and read by the adapter and onItemClick; null until a
	 * load gets text, so getCount reports 0 before then.
	 */
	private String[] mKeys;
	private ListFragment fra;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_search, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		aQuery = new AQuery(
				getView());
		imm = (InputMethodManager) this.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// initView must run before the thread starts, because it creates mAdapter, which mHandler
		// uses on LOAD_DONE.
		initView();
		Thread t = new Thread(run);
		t.start();
	}
	
	private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			// Time of the last refresh, or 0 if there has been none, so the first run always
			// passes the check of 86,400,000 ms (24 hours).
			long lastUpdateTime = Tools.sharedP.getLong("SEARCH_HOT_KEY", 0);
			if (lastUpdateTime + (1000*60*60*24)<= System.currentTimeMillis()){
				// The stamp is stored before loadxml is called, so the next refresh waits a day
				// whatever that call does.
				lastUpdateTime = System.currentTimeMillis();
				Editor editor = Tools.sharedP.edit();
				editor.putLong("SEARCH_HOT_KEY", lastUpdateTime);
				editor.commit();
				Tools.loadxml("http://m.ringhost.example/ring/xml.asp?a=2", "search_hot_key.txt");
			}
			File tmpf = new File(RingConstants.CACHE_DATA_PATH+"/search_hot_key.txt");
			String keyStr;
			// The cached file is preferred; if it is absent, the text is fetched directly for this
			// run and loadxml is also asked to write the cache for next time.
			if (tmpf.exists()){
				keyStr = com.rentevan.sound.util.Tools.getContentFromFile(tmpf);
			}else{
				keyStr = com.rentevan.sound.util.Tools.sendHttpRequest("http://m.ringhost.example/ring/xml.asp?a=2");
				Tools.loadxml("http://m.ringhost.example/ring/xml.asp?a=2", "search_hot_key.txt");
			}
			if(keyStr == null){
				mHandler.sendEmptyMessage(LOAD_ERROR);
			}else{
				// Keys are separated by a doubled pipe, so "a||b||c" gives three entries; each
				// pipe is escaped because a bare | means alternation in a regex.
				mKeys = keyStr.split("\\|\\|");
				if(mKeys == null||mKeys.length<=0){
					mHandler.sendEmptyMessage(LOAD_ERROR);
				}else
					mHandler.sendEmptyMessage(LOAD_DONE);
			}
		}
	};
	/**
	 * 热词适配器
	 */
	class HotKeyAdapter extends BaseAdapter {
		/**
		 * Created from the context passed in, and used to inflate each grid cell.
		 */
		LayoutInflater li;

		public HotKeyAdapter(Context context) {
			li = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mKeys!=null?mKeys.length:0;
		}

		@Override
		public Object getItem(int position) {
			// Placeholder values; onItemClick reads mKeys by position instead.
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup arg2) {
			// A recycled cell reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a cell is first inflated.
			ViewHolder vh = null;
			if (v == null) {
				v = li.inflate(R.layout.list_content, null);
				vh = new ViewHolder();
				vh.hIV = (ImageView) v.findViewById(R.id.content_icon);
				vh.hTV = (TextView) v.findViewById(R.id.content_icon_title);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			// The shared list_content layout's icon is hidden, and the text is numbered from 1, so
			// position 0 with key "rock" shows "1. rock".
			vh.hIV.setVisibility(View.GONE);
			vh.hTV.setText((position+1) + ". " + mKeys[position]);
			return v;
		}
		private class ViewHolder {
			ImageView hIV;
			TextView hTV;
		}
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
	 * results from the loader thread reach the adapter on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DONE:
				// A redraw is enough because getCount and getView read mKeys directly.
				mAdapter.notifyDataSetChanged();;
				break;
			case LOAD_ERROR:
				// On failure the grid keeps its previous contents and only a log line records it.
				Log.e(TAG, "获取热词失败");
				break;
			default:
				break;
			}
		}

	};
	private void initView() {
		// The voice button is shown and wired only when a recognizer activity resolves; otherwise
		// its visibility stays as the layout sets it.
		if(supportVoiceSearch()){
			aQuery.id(R.id.main_search_voiceBtn).visibility(
					View.VISIBLE).clicked(this);
		}

		m_edit = (AutoCompleteTextView) getView().findViewById(
				R.id.main_search_auto_tv);
		initAutoComplete(m_edit);
		m_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the box opens the keyboard when the input method manager reports no
				// active input.
				if (!imm.isActive()) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		m_edit.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-up records the text and rebuilds the dropdown; returning false lets
				// the view still handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					saveHistory(m_edit);
					initAutoComplete(m_edit);
				}
				return false;
			}
		});
		m_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button is visible only while the box holds text.
				if (s.length() > 0) {
					aQuery.id(R.id.main_search_cleanBtn).visibility(View.VISIBLE);
				} else {
					aQuery.id(R.id.main_search_cleanBtn).visibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// A view keeps one focus listener, so this replaces the dropdown listener that
		// initAutoComplete set above; each later initAutoComplete call (on Enter or in toSearch)
		// puts the dropdown listener back.
		m_edit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_edit.setHint("");
				} else {
					m_edit.setHint(R.string.search);
				}
			}

		});
        m_edit.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId== EditorInfo.IME_ACTION_SEARCH){
                    toSearch();
                }
                return false;
            }
        });
		aQuery.id(R.id.main_search_cleanBtn).clicked(this);
		aQuery.id(R.id.main_search_Btn).clicked(this);
		mAdapter =  new HotKeyAdapter(getActivity());
		aQuery.id(R.id.main_search_hotkey_gv).adapter(mAdapter);
		// ColorDrawable(0) is fully transparent, so the grid shows no press highlight.
		aQuery.id(R.id.main_search_hotkey_gv).getGridView().setSelector(new ColorDrawable(0));
		aQuery.id(R.id.main_search_hotkey_gv).itemClicked(this);
	}
	
	
	
	/**
	 * 判断是否有语音识别的应用
	 */
	private boolean supportVoiceSearch(){
		// Voice search counts as supported when at least one activity resolves the
		// recognize-speech intent.
		List<ResolveInfo> deList = Tools.packageM.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return deList.size() != 0; 

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_search_voiceBtn:
			startVoiceRecognitionActivity();
			break;
		case R.id.main_search_cleanBtn:
			aQuery.id(R.id.main_search_auto_tv).text("");
			break;
		case R.id.main_search_Btn:
			// Empty text gets a toast here rather than the silent return inside toSearch.
			if (!m_edit.getText().toString().equals("")) {
				toSearch();
			}else{
				Toast.makeText(getActivity(), "关键字不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出您要搜索的应用名称");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				// Only the first recognizer match is used; it is put in the box and searched at
				// once.
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches != null && matches.size() > 0) {
					aQuery.id(R.id.main_search_auto_tv).text(
							matches.get(0));
					toSearch();
				}
			}
		}
	}
	/**
	 * 读取历史
	 */
	private void initAutoComplete(AutoCompleteTextView autoCompleteTextView) {
		// History is one comma-separated preference, newest first because saveHistory prepends; a
		// stored "pop,rock," splits into two entries because split drops trailing empty strings.
		String[] histories = Tools.sharedP.getString(SEARCH_PREFERENCE, "").split(
				",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_dropdown_item_1line,
				histories);
		// Only the first 50 (most recent) entries are offered; with 60 stored, the last ten are
		// left out of the dropdown but stay in the preference.
		if (histories.length > 50) {
			String[] newHistories = new String[50];
			System.arraycopy(histories, 0, newHistories, 0, 50);
			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_dropdown_item_1line, newHistories);
		}
		autoCompleteTextView.setAdapter(adapter);
		// Shows the history list as soon as the box gains focus, without waiting for typed
		// characters.
		autoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				if (hasFocus) {
					view.showDropDown();
				}
			}
		});
	}
	/**
	 * 保存历史
	 */
	private void saveHistory(AutoCompleteTextView autoCompleteTextView) {
		String text = autoCompleteTextView.getText().toString();
		String longhistory = Tools.sharedP.getString(SEARCH_PREFERENCE, "");
		// match whole entries only, so a key that ends another entry is still saved
		if (!("," + longhistory).contains("," + text + ",")) {
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, text + ",");
			Tools.sharedP.edit().putString(SEARCH_PREFERENCE,sb.toString()).commit();
		}
	}
	private void toSearch(){
		String searchStr = m_edit.getText().toString();
		if(!searchStr.equals("")){
			// Saving before rebuilding the adapter makes the new query appear in the dropdown
			// right away.
			saveHistory(m_edit);
			initAutoComplete(m_edit);
			m_edit.setSelection(m_edit.length());
			Intent intent = new Intent();
			intent.setClass(getActivity(), SeachListActivity.class);
			// The result activity gets the query as the last element of a string array stored
			// under the "intent" extra.
			String[] str = { "202", "搜索", "null", searchStr};
			intent.putExtra("intent", str);
			startActivity(intent);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		Log.d(TAG,"点击了"+position);
		// The tapped key is put in the box first, because toSearch reads its query from m_edit.
		aQuery.id(R.id.main_search_auto_tv).text(mKeys[position]);
		toSearch();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(getChildFragmentManager().getBackStackEntryCount()>0&&fra != null){
			fra.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
