/*
 * Shows a grid of food categories and returns the one the user taps to the screen that started it.
 * loadTask posts an empty parameter list, reads the categorylist array from the reply object into
 * foodcatesData, and notifies the adapter. A tap passes that item's id and name to goBack, which
 * sets them as the result and finishes. The back button finishes without setting a result, and the
 * search area opens the search screen.
 */
package com.melvorio.app.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.foodcatesAdapter;
import com.melvorio.app.ui.so.so;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * foodcatesactivity
 * 
 */

public class foodCates extends BaseActivity {
	/**
	 * This value is not RESULT_OK, so the caller has to check for it to read the id and name
	 * extras.
	 */
	public static final int RESULT_CODE = 10;
	private GridView foodcatesListView;
	/** 标题区的文字视图，说明当前的标题性质和名字 */
	private TextView food_head_title;

	/** 用于保存categories的数据集合 */
	private ArrayList<JSONObject> foodcatesData = new ArrayList<JSONObject>();
	/** 数据集合的Adapter */
	private foodcatesAdapter foodcatesAdapter;

	private HashMap<String, JSONObject> fcSubCate;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(foodCates.this);
		View view = inflater.inflate(R.layout.a_food_cates_list, null);
		setContentView(view);
		initCates();
	}

	/** 此Activity页面的初始化 */
	private void initCates() {
		// The task can start before the views are found. Its onPostExecute runs on the UI thread,
		// so it cannot run until onCreate has returned.
		new loadTask().execute();
		food_head_title = (TextView) findViewById(R.id.food_head_title);
		foodcatesListView = (GridView) findViewById(R.id.food_cates_gw);
		foodcatesAdapter = new foodcatesAdapter(foodcatesData, this);
		foodcatesListView.setAdapter(foodcatesAdapter);
		food_head_title.setText("美食分类");

		foodcatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// If the item has no id or no name, the exception is logged and the screen
					// stays open.
					JSONObject child = foodcatesData.get(position);
					goBack(child.getString("id"), child.getString("name"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		findViewById(R.id.back_food_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.s_gotoso_LinearLayout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(foodCates.this,
								so.class);
						startActivity(intent);
					}
				});
	}

	/** 返回所选分类并关闭页面 */
	private void goBack(String _id, String _name) {
		Intent intent = new Intent();
		intent.putExtra("id", _id);
		intent.putExtra("name", _name);

		// The result is set before finish so it is delivered with this screen's close.
		setResult(RESULT_CODE, intent);

		finish();
	}

	private class loadTask extends AsyncTask<Void, Void, String> {
		private JSONObject _no;

		// 加载中
		@Override
		protected void onPreExecute() {
			// The loading indicator shown here is closed by loddingDismiss in onPostExecute.
			loddingShow("正在加载中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			// 生成Post的参数
			List<NameValuePair> cateParams = new ArrayList<NameValuePair>();

			return Assist.postData(
					"https://api.shop.example//order/mainiconinfo", cateParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			// 解析结果
			try {
				// A null or empty reply skips parsing but still reaches loddingDismiss. An
				// exception while parsing goes straight to the catch and skips it.
				if (_data != null && !"".equals(_data)) {
					if (!_data.equals("")) {
						// 解析分类列表
						_no = new JSONObject(_data);
						JSONArray catelist = new JSONArray(_no
								.getString("categorylist"));
						foodcatesData.clear();
						JSONObject cateItem;
						for (int i = 0; i < catelist.length(); i++) {
							// foodcatesData is cleared only after categorylist has parsed, so a
							// reply without that key keeps the previous grid.
							cateItem = new JSONObject(catelist.getString(i));
							foodcatesData.add(cateItem);
						}
						foodcatesAdapter.notifyDataSetChanged();
					}
				}
				loddingDismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
