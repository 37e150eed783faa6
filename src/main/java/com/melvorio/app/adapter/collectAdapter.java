/*
 * Binds saved-product JSON objects to rows of the same item layout, showing the cover, title,
 * intro, struck-through original price, current price and flag-driven badges. Prices go through
 * this class's own subZeroAndDot rather than Assist's. Each bind explicitly shows or hides every
 * badge, since rows are recycled. A failed field read stops the bind partway, and the row is still
 * returned.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.graphics.Paint;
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

public class collectAdapter extends BaseAdapter {
	private ArrayList<JSONObject> _jo;
	private Context _self;
	public void init(){
		
	}
	public collectAdapter(ArrayList<JSONObject> jo,Context self) {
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
			convertView = LayoutInflater.from(_self).inflate(R.layout.a_guess_you_like_item, null);
		}
		ImageView cargo_cover_url = (ImageView)convertView.findViewById(R.id.cargo_cover_url);
		TextView cargo_wap_title =(TextView)convertView.findViewById(R.id.cargo_wap_title);
		TextView cargo_wap_intro =(TextView)convertView.findViewById(R.id.cargo_wap_intro);
		TextView cargo_price =(TextView)convertView.findViewById(R.id.cargo_price);
		TextView cargo_privilege =(TextView)convertView.findViewById(R.id.cargo_privilege);
		TextView cargo_oc_iftimelimit =(TextView)convertView.findViewById(R.id.cargo_oc_iftimelimit);
		TextView cargo_subsidy =(TextView)convertView.findViewById(R.id.cargo_subsidy);
		TextView cargo_paid_num =(TextView)convertView.findViewById(R.id.cargo_paid_num);
		
		TextView cargo_limit_buy_way =(TextView)convertView.findViewById(R.id.cargo_limit_buy_way);
		ImageView cargo_oc_ifreserve = (ImageView)convertView.findViewById(R.id.cargo_oc_ifreserve);
		
		 // Empties the cover before any field is read, so an exception inside the try leaves a
		 // blank image instead of a previous item's picture.
		 cargo_cover_url.setImageDrawable(null);
		 try{
			 JSONObject no = _jo.get(position);
			 cargo_wap_title.setText(no.getString("cargo_wap_title"));
			 cargo_wap_intro.setText(no.getString("cargo_wap_intro"));
			 // Both prices are trimmed: for example, "25.00" shows as 25 and "19.90" shows as
			 // 19.9.
			 cargo_price.setText(subZeroAndDot(no.getString("cargo_price")));
			 cargo_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			 cargo_privilege.setText(subZeroAndDot(no.getString("cargo_privilege")));
			 
			 if(no.getString("cargo_oc_iftimelimit").equals("0")){
				 cargo_oc_iftimelimit.setVisibility(View.VISIBLE);
			 }else {
				 cargo_oc_iftimelimit.setVisibility(View.GONE);
			 }
			 
			 // This compares text, not numbers. "0" hides the subsidy label, but "0.0" shows it
			 // with that amount.
			 if(!no.getString("cargo_subsidy").equals("0")){
				  cargo_subsidy.setVisibility(View.VISIBLE);
				  cargo_subsidy.setText("拍下立减"+no.getString("cargo_subsidy")+"元");
			 }else {
				 cargo_subsidy.setVisibility(View.GONE);
			 }
			 
			 // The sold count uses the same text test, so only an exact "0" hides it.
			 if(!no.getString("cargo_paid_num").equals("0")){
				 cargo_paid_num.setVisibility(View.VISIBLE);
				 cargo_paid_num.setText("已售"+no.getString("cargo_paid_num"));
				 
			 }else {
				 cargo_paid_num.setVisibility(View.GONE);
			 }

			 // "0" shows the reserve icon. The limit label below shows only for the value "3".
			 if(no.getString("cargo_oc_ifreserve").equals("0")){
				 cargo_oc_ifreserve.setVisibility(View.VISIBLE);
			 }else {
				 cargo_oc_ifreserve.setVisibility(View.GONE);
			 }
			 
			 if(no.getString("cargo_limit_buy_way").equals("3")){
				 cargo_limit_buy_way.setVisibility(View.VISIBLE);
			 }else {
				 cargo_limit_buy_way.setVisibility(View.GONE);
			 }
			
			 
			
			 Assist.loadImage(cargo_cover_url, no.getString("cargo_cover_url"));
			
		 } catch (Exception ex) {
			 // A missing key lands here, leaving later badges with their recycled state.
			 System.out.println("ppp");
		 }
		return convertView;
	}
	// strips trailing zeros and a trailing dot from a decimal string
	public static String subZeroAndDot(String s){   
		// The dot must come after the first character, so "100" and ".5" are returned unchanged.
		// For "12.500", the first pattern removes all trailing zeros to give "12.5". For "12.00",
		// it gives "12.", and the second pattern drops the dot to leave "12". A null s throws
		// NullPointerException.
		if(s.indexOf(".") > 0){   

		s = s.replaceAll("0+?$", "");   
		s = s.replaceAll("[.]$", "");   
		} 
		return s;   
	}
 
}
