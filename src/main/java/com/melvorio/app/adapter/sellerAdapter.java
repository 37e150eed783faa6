/*
 * Binds each seller JSON object to an a_seller_item row with name, address, short name, a
 * formatted distance, a group-buy badge and a logo. The logo is cleared before binding, so an
 * empty om_logo_url leaves no earlier image behind.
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

public class sellerAdapter extends BaseAdapter{	
	private Context _self;
	private ArrayList<JSONObject> _jo;

	public sellerAdapter(ArrayList<JSONObject> jo, Context self) { 
		_self = self; 
		_jo = jo;
		init();
	}

	public void init(){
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) { 
			LayoutInflater inflater = LayoutInflater.from( this._self );
			convertView = inflater.inflate(R.layout.a_seller_item, null);
		}

		ImageView om_logo_url = (ImageView) convertView.findViewById( R.id.om_logo_url );
		TextView om_viewname = (TextView) convertView.findViewById( R.id.om_viewname );
		TextView om_address = (TextView) convertView.findViewById( R.id.om_address );
		TextView om_shortname = (TextView) convertView.findViewById( R.id.om_shortname );
		TextView om_distance = (TextView) convertView.findViewById( R.id.om_distance );
		//是否团购的标识
		ImageView om_tuan = (ImageView) convertView.findViewById( R.id.om_tuan );
		
		om_logo_url.setImageDrawable(null);

		try{
			JSONObject no = _jo.get(position);
			om_viewname.setText(no.getString("om_viewname"));
			om_address.setText(no.getString("om_address"));
			om_shortname.setText(no.getString("om_shortname"));
			om_distance.setText(this.disposedistance(no.getString("distance")));
			// Any non-empty isteambuy value, including "0", shows the badge.
			if(!"".equals(no.getString("isteambuy"))){
				om_tuan.setVisibility(View.VISIBLE);
			}else{
				om_tuan.setVisibility(View.GONE);
			}
			if(!"".equals(no.getString("om_logo_url"))){
				Assist.loadImage( om_logo_url, no.getString( "om_logo_url"));
			}
		}catch (Exception e){
			// Any failure, including a non-numeric distance, leaves the fields after it unset for
			// this call.
			System.out.println("ppp");
		}

		return convertView;
	}
	
	/**
	 * Turns a distance string in meters into a label. Above 3,000,000 it is blank, above 1000 it
	 * is rounded kilometers with a "<" prefix, and otherwise it is rounded meters. For example,
	 * "2600" gives 2.6, then "<3公里"; "1000" gives "1000米"; null or "" gives "". A non-numeric
	 * string throws NumberFormatException.
	 */
	private String disposedistance(String distance) {
		String rs = "";
		if(distance != null && !"".equals(distance)){
			float tt = Float.parseFloat(distance);
			//3000公里
			if(tt > 3000000){
				rs = "";
			}else if(tt > 1000){
				rs = "<" + Math.round(tt/1000)+"公里";
			}else{
				rs = Math.round(tt)+"米";
			}
		}
		return rs;
	}
}
