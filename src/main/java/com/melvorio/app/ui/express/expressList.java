/*
 * Shows couriers in a two-column grid and opens ExpressDetail with the tapped entry's "e_id".
 * onCreate starts expressTask, then binds expressAdapter to expressListData, a list shared with
 * the task. onPostExecute appends the parsed entries and pads the list to an even length before
 * calling notifyDataSetChanged.
 */
package com.melvorio.app.ui.express;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.adapter.expressAdapter;
import com.melvorio.app.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class expressList extends BaseActivity{
	private TextView food_head_title;
	
	private LinearLayout back_food_left;

	private List<Map<String, Object>> dataList;

	private SimpleAdapter dataArray;

	private GridView loadView;
	
	/**
	 * This list backs indexAdapter and is changed only in expressTask.onPostExecute, on the UI
	 * thread.
	 */
	private ArrayList<JSONObject> expressListData = new ArrayList<JSONObject>();
	
	private expressAdapter indexAdapter;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e_express_list);
		
		food_head_title = (TextView) findViewById(R.id.food_head_title);
		food_head_title.setText("快递");
		
		back_food_left = (LinearLayout) findViewById(R.id.back_food_left);
		back_food_left.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 finish();
	         }
	     });
		
		// Starting the task before the adapter exists still works: onPostExecute, which uses
		// indexAdapter, cannot run until onCreate has returned.
		new expressTask().execute();

		loadView = (GridView) findViewById(R.id.express_lstv);
		indexAdapter = new expressAdapter(expressListData, expressList.this);
		loadView.setAdapter(indexAdapter);
		loadView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				try {
					Intent intent=new Intent(expressList.this,ExpressDetail.class);
					// The empty padding entry has no "e_id", so tapping it throws here. The catch
					// absorbs it and nothing opens.
					intent.putExtra("id", expressListData.get(position).getString("e_id"));
					startActivity(intent);
					Toast.makeText(expressList.this, 97, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	

	private class expressTask extends AsyncTask<Void, Void, String> {

		private JSONObject result;
		
		@Override
		protected void onPreExecute() {
			loddingShow("正在加载中..");
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> expressParams = new ArrayList<NameValuePair>();
			return Assist.postData("https://api.shop-app.example//express/list",expressParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			
			try {
				// A null or empty reply skips parsing, and the loading indicator is still
				// dismissed below.
				if (_data != null && !"".equals(_data)) {
					if (!_data.equals("")) {
						result = new JSONObject(_data);
						// The "data" and "currentData" values are read as strings and parsed
						// again, so both string-encoded and nested JSON parse.
						JSONObject dataObject=new JSONObject(result.getString("data"));
						JSONArray currentData=new JSONArray(dataObject.getString("currentData"));
						for(int i=0;i<currentData.length();i++){
							JSONObject express=new JSONObject(currentData.getString(i));
							expressListData.add(express);
						}
						// pad to an even count so the two-column grid stays filled
						if(expressListData.size()%2!=0){
							JSONObject object=new JSONObject();
							expressListData.add(object);
						}
						indexAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This runs after the try, so the indicator closes even when parsing throws.
			loddingDismiss();
		}
		
		

	}


}
