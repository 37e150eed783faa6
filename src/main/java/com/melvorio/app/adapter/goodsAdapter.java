/*
 * Binds each JSON object to a plain product row of title, intro, list price, privilege price and
 * cover image, showing every value as the raw string from the object. All child views are looked
 * up before the try block, and no badges or flags are read.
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

public class goodsAdapter extends BaseAdapter {
	private Context _self;
	private ArrayList<JSONObject> _jo;
	public goodsAdapter(ArrayList<JSONObject> jo,Context self){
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
			convertView = LayoutInflater.from(_self).inflate(R.layout.a_goods_item, null);
		ImageView cargo_cover_url;
		TextView cargo_wap_title,cargo_wap_intro;
		TextView cargo_price,cargo_privilege;
		JSONObject no;
		cargo_cover_url= (ImageView) convertView.findViewById(R.id.cargo_cover_url);
		cargo_wap_title= (TextView) convertView.findViewById(R.id.cargo_wap_title);
		cargo_wap_intro=(TextView) convertView.findViewById(R.id.cargo_wap_intro);
		cargo_price=(TextView) convertView.findViewById(R.id.cargo_price);
		cargo_privilege=(TextView) convertView.findViewById(R.id.cargo_privilege);

		
		try {
			
			// Any missing key ends the try at that field; the fields after it and the cover keep
			// the recycled row's content.
			no=_jo.get(position);
			cargo_wap_title.setText(no.getString("cargo_wap_title"));
			cargo_wap_intro.setText(no.getString("cargo_wap_intro"));
			cargo_price.setText(no.getString("cargo_price"));
			cargo_privilege.setText(no.getString("cargo_privilege"));
			
			Assist.loadImage(cargo_cover_url,no.getString("cargo_cover_url"));
		}
		catch (Exception e) {
			System.out.println("ppp");
		}

		return convertView;
	}


}
