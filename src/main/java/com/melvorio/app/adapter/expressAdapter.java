/*
 * Fills one list row per JSON object with a company name, an optional avatar and one description
 * line, inflating the row layout only when no recycled view is passed in. The constructor keeps
 * the caller's list itself, so getCount follows later changes the caller makes to that list.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;

import java.util.ArrayList;

import org.json.JSONObject;

public class expressAdapter extends BaseAdapter {
	private Context _self;
	private ArrayList<JSONObject> _jo;
	public expressAdapter(ArrayList<JSONObject> jo,Context self){
		_self=self;
		_jo=jo;
		this.init();
	}
	public void init(){

	}
	public int getCount() {
		return _jo.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null)
			convertView = LayoutInflater.from(_self).inflate(R.layout.e_express_list_item, null);
		TextView express_name,express_dri;
		JSONObject no;
		try {

			express_name= (TextView) convertView.findViewById(R.id.express_name);
			no=_jo.get(position);
			express_name.setText(no.getString("name"));
			// outlets must parse as an integer, e.g. "3" selects the intro text below; a
			// non-numeric value throws before the avatar or description are touched.
			int outlets=Integer.parseInt(no.getString("outlets"));
			ImageView express_img= (ImageView) convertView.findViewById(R.id.express_img);
			String urlString=no.getString("avatar_url");
			if(urlString!=null&&!"".endsWith(urlString)){
				Assist.loadImage(express_img,no.getString("avatar_url"));
			}

			express_dri=(TextView) convertView.findViewById(R.id.express_dri);
			// companies with several outlets show their intro, others their short scope description
			if(outlets>1){
				express_dri.setText(no.getString("intro"));
			}
			else {
				express_dri.setText(no.getString("scope_desc_short"));
			}



		}
		catch (Exception e) {
			// Any missing key or bad number stops filling here, and the row is still returned with
			// whatever the recycled view already showed.
			System.out.println("ppp");
		}

		return convertView;
	}


}
