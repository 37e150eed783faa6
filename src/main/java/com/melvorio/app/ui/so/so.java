/*
 * Runs a keyword search screen. Typing into the search box shows a result-count hint fetched by
 * SoCount. Pressing Enter, the search button, the hint row or a history row runs SoTask, which
 * fills soData for the XListView through soAdapter. Pull-to-refresh and load-more go through
 * onRefresh and onLoadMore to SoRefresh, which uses mIsStart and page to replace or extend soData.
 * All three tasks read the shared SearchKey field on their background thread, and search history
 * lives newest-first in soHistoryData, loaded from a properties file in init and written back on
 * onSaveInstanceState and onDestroy.
 */
package com.melvorio.app.ui.so;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.soAdapter;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.ui.detail;
import com.melvorio.app.view.XListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so that pull gestures on the list call onRefresh and
 * onLoadMore.
 */
public class so extends BaseActivity implements
		XListView.IXListViewListener {
	/** 输入法 **/
	private InputMethodManager inputMethodManager;
	/** 线程控制 **/
	private Handler handler = new Handler();

	private EditText soEditText;

	private LinearLayout soEditTextLayout;

	/** 搜索历史 **/
	private ScrollView s_history;
	/** 搜索结果数量提示 **/
	private LinearLayout s_count;
	/** 搜索结果数量 **/
	private TextView s_count_text;

	private LinearLayout s_count_click;
	/**
	 * 搜索结果数量提示 关键字
	 **/
	private TextView s_count_key;
	/** 搜索关键字 **/
	private TextView soTextView;
	/** 历史记录区域 **/
	private LinearLayout s_history_linear;
	/** 历史记录 列表 **/
	private LinearLayout s_history_list;

	/**
	 * Rows shown by the list, one JSONObject per element of the reply's "cargo" array; this is the
	 * list handed to soAdapter in init, and the tasks clear or fill it in place before calling
	 * notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> soData = new ArrayList<JSONObject>();

	/**
	 * Search keys, newest first; soHistoryKey removes an earlier copy before inserting at the
	 * front, and soHistoryView draws at most the first ten.
	 */
	private LinkedList<String> soHistoryData = new LinkedList<String>();

	private XListView soListView;

	private LinearLayout soHeader;

	private View soHeaderView;

	private soAdapter soAdapter;

	private ImageButton s_xInput;

	private LinearLayout s_xInput_LinearLayout;

	/**
	 * Keyword sent by every task; it is set from the edit text, a history row or the text watcher,
	 * and read when the task's doInBackground runs.
	 */
	private String SearchKey = "";

	/**
	 * Latest text reported by onTextChanged; afterTextChanged branches on it and SoCount compares
	 * replies against it.
	 */
	private CharSequence inputText;

	/**
	 * Selection bounds captured in afterTextChanged so the length trim knows which character to
	 * delete and where to put the cursor back.
	 */
	private int editStart;

	private int editEnd;

	/**
	 * True while SoTask's result list is shown; every edit resets it to false.
	 */
	private boolean isSoListview = false;

	/**
	 * Selects the SoRefresh mode: true asks for page 1 and replaces soData, false asks for the
	 * page field and appends.
	 */
	private boolean mIsStart = true;

	/**
	 * Next page for load-more. Page 1 comes from SoTask or a pull-to-refresh, so this starts at 2,
	 * is reset to 2 after each search or refresh and grows only when a load-more returns items.
	 */
	private int page = 2;

	/**
	 * 搜索框按键事件
	 **/
	View.OnKeyListener onKey = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the Enter key-down starts a search, after recording the key in history;
			// returning true consumes it, while the key-up and all other keys return false and
			// pass through.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				SearchKey = soEditText.getText() + "";
				soHistoryKey(SearchKey);
				new SoTask().execute();

				return true;
			}

			return false;
		}
	};
	/**
	 * 搜索框内容更改事件
	 **/
	TextWatcher soTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			inputText = s;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Read before any trimming, so the deletion below uses the cursor position of this
			// edit.
			editStart = soEditText.getSelectionStart();
			editEnd = soEditText.getSelectionEnd();

			/** 切换列表 **/
			isSoListview = false;

			// inputText was set in onTextChanged, which runs before afterTextChanged for the same edit.
			if (inputText.length() != 0) {
				s_history.setVisibility(View.GONE);
				s_count.setVisibility(View.VISIBLE);
				soListView.setVisibility(View.GONE);

				s_xInput_LinearLayout.setVisibility(View.VISIBLE);

				SearchKey = "" + inputText;
				s_count_key.setText(SearchKey);

				// The listener is replaced on every edit, but it reads SearchKey only when
				// clicked, so it searches whatever the latest edit stored.
				s_count_click.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						soHistoryKey(SearchKey);
						new SoTask().execute();
					}
				});

				// A count request is sent per edit; SoCount drops replies whose keywords no longer
				// match inputText.
				new SoCount().execute();

			} else {
				s_history.setVisibility(View.VISIBLE);
				s_count.setVisibility(View.GONE);
				soListView.setVisibility(View.GONE);
				s_xInput_LinearLayout.setVisibility(View.GONE);
			}

			// Over ten characters, the character before the cursor is removed. For example, typing
			// an eleventh character at the end gives editStart 11, so delete(10, 11) leaves ten
			// characters. The following setText fires this watcher again, which then sees length
			// 10 and skips the trim.
			if (inputText.length() > 10) {
				Toast.makeText(so.this, "你输入的字数已经超过了限制！",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				soEditText.setText(s);
				soEditText.setSelection(tempSelection);
				soTextView.setText(s);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.s_index, null);
		setContentView(view);
		init();
	}

	/**
	 * Binds views and listeners, then loads history last so that soHistoryView can use
	 * s_history_list and s_history_linear, which are found at the start.
	 */
	private void init() {
		s_history_linear = (LinearLayout) findViewById(R.id.s_history_linear);

		s_history_list = (LinearLayout) findViewById(R.id.s_history_list);

		s_history = (ScrollView) findViewById(R.id.s_history);

		soTextView = (TextView) findViewById(R.id.soTextView);
		soEditText = (EditText) findViewById(R.id.soEditText);
		soEditText.addTextChangedListener(soTextWatcher);
		soEditText.setOnKeyListener(onKey);
		soEditTextLayout = (LinearLayout) findViewById(R.id.soEditTextLayout);

		s_count = (LinearLayout) findViewById(R.id.s_count);
		s_count_text = (TextView) findViewById(R.id.s_count_text);

		s_count_click = (LinearLayout) findViewById(R.id.s_count_click);

		s_count_key = (TextView) findViewById(R.id.s_count_key);

		soListView = (XListView) findViewById(R.id.so_list);

		soAdapter = new soAdapter(soData, this);

		soHeader = new LinearLayout(this);

		// The empty soHeader stays in the list as a fixed header row; showHeader and hideHeader
		// only fill and empty it.
		soListView.addHeaderView(soHeader, null, false);
		soHeader.setVisibility(View.GONE);

		soListView.setAdapter(soAdapter);

		soListView.setXListViewListener(this);
		soListView.setDivider(null);

		// Inflated once and reused by showHeader for the no-results hint.
		soHeaderView = LayoutInflater.from(this).inflate(
				R.layout.s_history_tipsheader, null);

		s_xInput_LinearLayout = (LinearLayout) findViewById(R.id.s_xInput_LinearLayout);
		s_xInput = (ImageButton) findViewById(R.id.s_xInput);

		findViewById(R.id.back_m_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.s_history_clear).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						soHistoryData.clear();
						soHistoryView();
					}
				});
		findViewById(R.id.soBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchKey = soEditText.getText() + "";
				soHistoryKey(SearchKey);
				new SoTask().execute();
			}
		});

		// Clearing the text fires the text watcher's empty branch, which shows history and hides
		// the list, count row and clear button.
		s_xInput.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				soEditText.setText("");
				soTextView.setText("");
				soTextView.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(soEditText, 0);

			}
		});

		// Does the same as the clear button, so the whole area around the icon also clears the
		// box.
		s_xInput_LinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				soEditText.setText("");
				soTextView.setText("");
				soTextView.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(soEditText, 0);
			}
		});

		// Tapping the shown keyword goes back from the result list to the count hint and raises
		// the keyboard for editing.
		soTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				soTextView.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(soEditText, 0);

				s_history.setVisibility(View.GONE);
				s_count.setVisibility(View.VISIBLE);
				soListView.setVisibility(View.GONE);
			}
		});
		soListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				try {
					Intent intent = new Intent(so.this,
							detail.class);
					// position counts rows ahead of the data, so the item index is position minus
					// 2; for example, position 2 opens soData[0].
					intent.putExtra("detail_id", soData.get(position-2).getString("cargo_id"));
					intent.putExtra("shareIMG", soData.get(position-2).getString("cargo_cover_url"));
					// With FLAG_ACTIVITY_CLEAR_TOP, if a detail activity is already in the task,
					// the activities above it are closed instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		soHistoryGetPro();
	}

	/**
	 * Splits the comma-joined History property and skips empty pieces; for example "a,,b," yields
	 * a and b.
	 */
	private void soHistoryGetPro() {
		Properties pro = Assist.readProperts(this, "searchHistory.properties");
		if (null != pro.getProperty("History")) {
			String[] strProarray = pro.getProperty("History").split(",");
			for (int i = 0; i < strProarray.length; i++) {
				String key = strProarray[i] + "";
				if (!"".equals(key)) {
					soHistoryData.add(key);
				}
			}
		}
		soHistoryView();
	}

	/**
	 * Joins every key with a trailing comma, so [x, y] is stored as "x,y,", which soHistoryGetPro
	 * reads back as x and y.
	 */
	private void soHistorySetPro() {
		Properties pro = new Properties();
		String history = "";
		pro.clear();
		for (String s : soHistoryData) {
			history += s + ",";
		}
		try {
			pro.setProperty("History", history);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Assist.writeProperts(this, pro, "searchHistory.properties");

	}

	/** 历史记录显示 **/
	private void soHistoryView() {
		/** 显示十条历史记录 **/
		int Num = 10;
		// i counts every entry, including skipped empty ones, so only the first ten positions can
		// be drawn.
		int i = 0;
		s_history_list.removeAllViews();
		if (soHistoryData.size() == 0) {
			s_history_linear.setVisibility(View.GONE);
		} else {
			s_history_linear.setVisibility(View.VISIBLE);

			for (final String s : soHistoryData) {
				if (i < Num) {
					if (!"".equals(s)) {
						View HistoryItem = LayoutInflater.from(this).inflate(
								R.layout.s_history_item, null);
						TextView s_history_title = (TextView) HistoryItem
								.findViewById(R.id.s_history_title);
						s_history_title.setText(s);
						s_history_title.setTag(s + "");

						HistoryItem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Captures this row's key, moves it to the front of history and
								// mirrors it into both text views before searching.
								SearchKey = s + "";
								soHistoryKey(s);

								soEditText.setText(SearchKey);
								soTextView.setText(SearchKey);

								new SoTask().execute();
							}
						});

						s_history_list.addView(HistoryItem);
					}
				}
				i++;
			}
		}
	}

	/** 去重操作 **/
	private void soHistoryKey(String HistoryKey) {

		// Moves the key to the front without duplicating it; for example, [a, b, c] with b becomes
		// [b, a, c].
		soHistoryData.remove(HistoryKey);
		soHistoryData.add(0, HistoryKey);

		soHistoryView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// History is saved here and in onSaveInstanceState, so keys survive both a normal exit and
		// a process kill after saving state.
		soHistorySetPro();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		soHistorySetPro();
	}

	/** 显示提示 **/
	private void showHeader(View view) {
		// Gives the view LinearLayout wrap-content params if it has none before it is added to
		// soHeader.
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		soHeader.setVisibility(View.VISIBLE);
		// The hint view is added only when soHeader is empty, so repeated calls do not stack
		// copies.
		if (soHeader.getChildCount() <= 0) {
			soHeader.addView(view);
		}
		soListView.postInvalidate();
	}

	/** 输入法 **/
	private void showSoftKeyBorad() {
		// The manager is fetched on first use and cached in the field.
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getBaseContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		inputMethodManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** 隐藏提示 **/
	private void hideHeader() {
		soHeader.removeAllViews();
		soHeader.setVisibility(View.GONE);
		soListView.postInvalidate();
	}

	// Listview 接口
	@Override
	public void onRefresh() {
		mIsStart = true;
		new SoRefresh().execute();
	}

	@Override
	public void onLoadMore() {
		mIsStart = false;
		new SoRefresh().execute();
	}

	/**
	 * Ends both list indicators and stamps the current time as the refresh time.
	 */
	private void onStopLoad() {
		soListView.stopRefresh();
		soListView.stopLoadMore();
		String text = Assist.formatDateTime(System
				.currentTimeMillis());
		soListView.setRefreshTime(text);
	}

	/**
	 * ListView 加载更多 及 下拉刷新
	 */
	private class SoRefresh extends AsyncTask<Void, Void, String> {
		/** remote返回Json **/
		private JSONObject result;

		protected String doInBackground(Void... params) {

			List<NameValuePair> soParams = new ArrayList<NameValuePair>();
			soParams.add(new BasicNameValuePair("keywords", SearchKey));
			// A refresh always asks for page 1, while a load-more asks for the page field, which
			// starts at 2.
			if (mIsStart) {
				soParams.add(new BasicNameValuePair("page", 1 + ""));

			} else {

				soParams.add(new BasicNameValuePair("page", page + ""));
			}

			return Assist.postData("https://api.shop.example//search/o2osearch",
					soParams);

		}

		protected void onPostExecute(String _data) {

			try {
				// Refresh replaces soData; the else branch appends for load-more.
				if (mIsStart) {
					if (null != _data) {

						result = new JSONObject(_data);
						JSONArray _cargos = (JSONArray) result.get("cargo");
						soData.clear();
						int len = _cargos.length();
						for (int i = 0; i < _cargos.length(); i++) {

							JSONObject _cargoskey = new JSONObject(_cargos
									.getString(i));
							soData.add(_cargoskey);
						}
						// Fewer than ten items is taken as the last page, so load-more is turned
						// off; for example, 7 items disables it and 10 keeps it on.
						if (len < 10) {
							soListView.setPullLoadEnable(false);
						} else {
							soListView.setPullLoadEnable(true);
						}
						soAdapter.notifyDataSetChanged();
						if (len != 0) {
							// When rows arrived, stopping the indicator is delayed by 800 ms.
							handler.postDelayed(new Runnable() {
								public void run() {
									onStopLoad();
								}
							}, 800); // 延迟停止加载
						} else {
							onStopLoad();
						}

						String text = Assist.formatDateTime(System
								.currentTimeMillis());
						soListView.setRefreshTime(text);
						// After page 1 is reloaded, the next load-more asks for page 2.
						page = 2;
					} else {
						onStopLoad();
					}
				} else {

					if (null != _data) {

						result = new JSONObject(_data);
						JSONArray _cargos = (JSONArray) result.get("cargo");
						int len = _cargos.length();
						for (int i = 0; i < _cargos.length(); i++) {

							JSONObject _cargoskey = new JSONObject(_cargos
									.getString(i));
							soData.add(_cargoskey);
						}
						// page advances only when items came back; an empty page turns load-more
						// off and leaves page unchanged, so no page is skipped.
						if (len != 0) {
							onStopLoad();
							soAdapter.notifyDataSetChanged();

							page++;

							if (len < 10) {
								soListView.setPullLoadEnable(false);
							} else {
								soListView.setPullLoadEnable(true);
							}

						} else {
							onStopLoad();
							soListView.setPullLoadEnable(false);
						}
						String text = Assist.formatDateTime(System
								.currentTimeMillis());
						soListView.setRefreshTime(text);
					} else {
						onStopLoad();
					}

				}

			} catch (Exception e) {
				onStopLoad();
			}

		}
	}

	/**
	 * 返回 搜索数量
	 */
	private class SoCount extends AsyncTask<Void, Void, String> {
		/** remote返回Json **/
		private JSONObject result;

		protected void onPreExecute() {
		}

		protected String doInBackground(Void... params) {

			List<NameValuePair> soParams = new ArrayList<NameValuePair>();
			soParams.add(new BasicNameValuePair("keywords", SearchKey));

			return Assist.postData(
					"https://api.shop.example//search/searchcount", soParams);

		}

		protected void onPostExecute(String _data) {
			try {
				// Null and empty replies are ignored, leaving the previous count text.
				if (_data != null) {
					if (!"".equals(_data) && !_data.equals("")) {
						soTextView.setText(SearchKey);
						result = new JSONObject(_data);

						String keywords = result.getString("keywords");

						// Only a reply for the current text updates the count; for example, if
						// "ab" becomes "abc", a late reply for "ab" is dropped.
						if (keywords.equals("" + inputText)) {
							s_count_text.setText(result.getString("total") + "个结果");
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 搜索Task
	 */
	private class SoTask extends AsyncTask<Void, Void, String> {
		/** remote返回Json **/
		private JSONObject result;

		protected void onPreExecute() {
			// Paired with loddingDismiss at the end of onPostExecute, which runs after the try
			// block whether or not parsing fails.
			loddingShow("正在加载中...");
		}

		protected String doInBackground(Void... params) {

			List<NameValuePair> soParams = new ArrayList<NameValuePair>();
			// No page parameter is sent here, while a refresh sends page 1 explicitly; page is
			// reset to 2 afterwards for load-more.
			soParams.add(new BasicNameValuePair("keywords", SearchKey));

			return Assist.postData("https://api.shop.example//search/o2osearch",
					soParams);

		}

		protected void onPostExecute(String _data) {
			try {
				soTextView.setVisibility(View.VISIBLE);

				if (_data != null) {
					if (!"".equals(_data)) {
						// The old rows are cleared before parsing, so on a parse error the catch
						// block's notifyDataSetChanged shows an empty list.
						soData.clear();

						if (!_data.equals("")) {
							s_history.setVisibility(View.GONE);
							s_count.setVisibility(View.GONE);
							soListView.setVisibility(View.VISIBLE);
							isSoListview = true;

							String soEditTextGB = soEditText.getText() + "";
							// Moves the cursor to the end of the current search text.
							soEditText.setSelection(soEditTextGB.length());

							result = new JSONObject(_data);
							JSONArray _cargos = (JSONArray) result.get("cargo");

							int len = _cargos.length();

							for (int i = 0; i < _cargos.length(); i++) {
								JSONObject _cargoskey = new JSONObject(
										_cargos.getString(i));
								soData.add(_cargoskey);
							}

							if (len < 10) {
								soListView.setPullLoadEnable(false);
							} else {
								soListView.setPullLoadEnable(true);
							}

							soAdapter.notifyDataSetChanged();
							String text = Assist.formatDateTime(System
									.currentTimeMillis());
							soListView.setRefreshTime(text);
							page = 2;

							// A total of "0" shows the header row with a recommendation message
							// built from the keyword above whatever rows came back; any other
							// total removes it.
							if (("0").equals((result.getString("total")) + "")) {
								showHeader(soHeaderView);
								TextView soKeyTips = (TextView) soHeaderView
										.findViewById(R.id.s_soKeyTips);
								soKeyTips.setText("为您推荐与“" + SearchKey + "”相关团购");
							} else {
								hideHeader();
							}
						}
					}
				}
			} catch (Exception e) {
				soAdapter.notifyDataSetChanged();
				e.printStackTrace();
			}
			loddingDismiss();
		}
	}

}
