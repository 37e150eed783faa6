/*
 * Binds each JSON object to a product row with title, intro, a crossed-out list price, the
 * privilege price, a cover image and badges switched on or off by string flags. Child views are
 * found first and the cover is cleared before any field is read. All reads share one try block, so
 * a missing key leaves the later widgets as the recycled row had them. getItem and getItemId
 * return fixed values, and only getCount reads the list.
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

public class guessYouLikeAdapter extends BaseAdapter {
	private Context _self;
	private ArrayList<JSONObject> _jo;
	public guessYouLikeAdapter(ArrayList<JSONObject> jo,Context self){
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
			convertView = LayoutInflater.from(_self).inflate(R.layout.a_guess_you_like_item, null);
		ImageView cargo_cover_url;
		TextView cargo_wap_title,cargo_wap_intro,cargo_limit_buy_way;
		TextView cargo_price,cargo_privilege,cargo_oc_iftimelimit,cargo_subsidy,cargo_paid_num;
		ImageView cargo_oc_ifreserve;
		JSONObject no;
		cargo_cover_url= (ImageView) convertView.findViewById(R.id.cargo_cover_url);
		cargo_wap_title= (TextView) convertView.findViewById(R.id.cargo_wap_title);
		cargo_wap_intro=(TextView) convertView.findViewById(R.id.cargo_wap_intro);
		cargo_price=(TextView) convertView.findViewById(R.id.cargo_price);
		cargo_privilege=(TextView) convertView.findViewById(R.id.cargo_privilege);
		cargo_oc_iftimelimit=(TextView) convertView.findViewById(R.id.cargo_oc_iftimelimit);
		cargo_subsidy=(TextView) convertView.findViewById(R.id.cargo_subsidy);
		cargo_paid_num=(TextView) convertView.findViewById(R.id.cargo_paid_num);
		cargo_limit_buy_way=(TextView) convertView.findViewById(R.id.cargo_limit_buy_way);
		cargo_oc_ifreserve=(ImageView) convertView.findViewById(R.id.cargo_oc_ifreserve);
		// Without this reset a recycled row would keep the earlier product's cover whenever an
		// exception skips the load below.
		cargo_cover_url.setImageDrawable(null);

		try {
			
			no=_jo.get(position);
			cargo_wap_title.setText(no.getString("cargo_wap_title"));
			cargo_wap_intro.setText(no.getString("cargo_wap_intro"));
			// Prices go through Assist.subZeroAndDot; only the list price is prefixed with a
			// currency sign.
			cargo_price.setText("￥"+Assist.subZeroAndDot(no.getString("cargo_price")));
			// setFlags replaces the paint's flags with the strike-through flag, drawing the list
			// price crossed out on this and every later use of the reused view.
			cargo_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			cargo_privilege.setText(Assist.subZeroAndDot(no.getString("cargo_privilege")));
			// Each flag sets visibility in both branches so a reused row never inherits a badge;
			// here exactly "0" makes the view visible.
			if(no.getString("cargo_oc_iftimelimit").equals("0")){
				cargo_oc_iftimelimit.setVisibility(View.VISIBLE);	
			}
			else{
				cargo_oc_iftimelimit.setVisibility(View.GONE);
			}
			// Shown with label text around the raw value unless the value is exactly the string
			// "0".
			if(!no.getString("cargo_subsidy").equals("0")){
				cargo_subsidy.setVisibility(View.VISIBLE);
				cargo_subsidy.setText("拍下立减"+no.getString("cargo_subsidy")+"元");
			}
			else{
				cargo_subsidy.setVisibility(View.GONE);
			}
			// Compared as text, so "00" or "0.0" would still show the sold count.
			if(!no.getString("cargo_paid_num").equals("0")){
				cargo_paid_num.setVisibility(View.VISIBLE);
				cargo_paid_num.setText("已售"+no.getString("cargo_paid_num"));
			}
			else{
				cargo_paid_num.setVisibility(View.GONE);
			}

			if(no.getString("cargo_oc_ifreserve").equals("0")){
				cargo_oc_ifreserve.setVisibility(View.VISIBLE);
			}
			else{
				cargo_oc_ifreserve.setVisibility(View.GONE);
			}
			// Only the exact string "3" makes this label visible; every other value hides it.
			if(no.getString("cargo_limit_buy_way").equals("3")){
				cargo_limit_buy_way.setVisibility(View.VISIBLE);
			}
			else{
				cargo_limit_buy_way.setVisibility(View.GONE);
			}
			Assist.loadImage(cargo_cover_url,no.getString("cargo_cover_url"));
		}
		catch (Exception e) {
			// Any failure above is printed as a fixed word and the partly filled row is still
			// returned.
			System.out.println("ppp");
		}

		return convertView;
	}


}
