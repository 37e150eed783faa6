/*
 * Fills one row per JSON object with the category's "name" as title and an icon loaded from its
 * "iconurl", reusing a recycled view when one is passed in.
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

public class foodcatesAdapter extends BaseAdapter {
	private Context _self;
	private ArrayList<JSONObject> _jo;
	public foodcatesAdapter(ArrayList<JSONObject> jo,Context self){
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
			convertView = LayoutInflater.from(_self).inflate(R.layout.a_food_cates_list_item, null);
		TextView catesTitle;
		ImageView catesIcon;
		JSONObject no;
		try {
			
			catesTitle= (TextView) convertView.findViewById(R.id.cates_title);
			catesIcon= (ImageView) convertView.findViewById(R.id.cates_icon);
			// A missing key throws before the icon load, so a recycled row keeps its previous icon
			// while the title may already be updated.
			no=_jo.get(position);
			catesTitle.setText(no.getString("name"));
			Assist.loadImage(catesIcon,no.getString("iconurl"));
		}
		catch (Exception e) {
			System.out.println("ppp");
		}

		return convertView;
	}


}
