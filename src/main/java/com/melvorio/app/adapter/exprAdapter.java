/*
 * Binds express-company JSON objects to rows showing each name and an avatar image loaded through
 * Assist.loadImage from avatar_url.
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

public class exprAdapter extends BaseAdapter {
	private ArrayList<JSONObject> _jo;
	private Context _self;
	public void init(){
		
	}
	public exprAdapter(ArrayList<JSONObject> jo,Context self) {
		super();
		_self = self;
		_jo=jo;
		init();
	}
	@Override
	public int getCount() {
		return _jo.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			// A new row is inflated only when no recycled view is passed in; otherwise the
			// recycled row is refilled below.
			convertView = LayoutInflater.from(_self).inflate(R.layout.e_express_list_item, null);
		}
		
		
		
		 try{
			 TextView expr_name = (TextView)convertView.findViewById(R.id.express_name);
			
			 JSONObject no = _jo.get(position);
			 // The name is set before the avatar is requested. A missing avatar_url still leaves
			 // the new name showing, while a missing name stops the bind, and the row keeps its
			 // recycled name and image.
			 expr_name.setText(no.getString("name"));
			 
			 ImageView expr_img = (ImageView)convertView.findViewById(R.id.express_img);
			 Assist.loadImage(expr_img, no.getString("avatar_url"));
			 
		 } catch (Exception ex) {
			 System.out.println("ppp");
		 }
		return convertView;
	}

 
}
