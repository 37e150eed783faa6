/*
 * Binds product JSON objects to rows showing a cover image, a combined title, the current price, a
 * struck-through old price, the sold count and the remaining stock. Prices pass through
 * Assist.subZeroAndDot. Counts are parsed leniently, so an unreadable number only blanks its
 * label.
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

public class cakeListAdapter extends BaseAdapter {
		private ArrayList<JSONObject> _jo;
		private Context _self;
		public void init(){
			
		}
		public cakeListAdapter(ArrayList<JSONObject> jo,Context self) {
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
			// The row id is the position itself.
			return position;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = LayoutInflater.from(_self).inflate(R.layout.cake_index_item, null);
			}
			
			
			
			 try{
				 ImageView itemImg = (ImageView)convertView.findViewById(R.id.cackindeItemImg);
				 TextView itemName =(TextView)convertView.findViewById(R.id.cackindeItemTitle);
				 TextView itemPrice =(TextView)convertView.findViewById(R.id.cackindeItemPrice);
				 TextView itemoldPrice =(TextView)convertView.findViewById(R.id.cackindeItemoldPrice);
				 TextView itemSold =(TextView)convertView.findViewById(R.id.cackindeItemSold);
				 TextView itemremaining =(TextView)convertView.findViewById(R.id.cackindeItemRemaining);
				 
				 JSONObject cargo = _jo.get(position);
				 // The short name and the basic title are joined with no separator between them.
				 itemName.setText(cargo.getString("om_shortname")+cargo.getString("cargo_basic_title"));
				 itemPrice.setText(Assist.subZeroAndDot(cargo.getString("price")));
				 itemoldPrice.setText("￥"+Assist.subZeroAndDot(cargo.getString("price_x")));
				 // setFlags replaces the paint's flags with strike-through alone rather than
				 // adding it to the existing flags.
				 itemoldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				 int salesCount = 0;
				 try {
					 // A non-numeric or empty value raises NumberFormatException, which is
					 // swallowed, so salesCount stays 0. For "", the sold label is cleared; for
					 // "12", the label ends in 12.
					 salesCount = Integer.parseInt(cargo.getString("cargo_paid_num"));
				} catch (NumberFormatException e) {
					
				}
				 itemSold.setText(salesCount>0?"已售"+salesCount:"");
				 
				 int remaningCount = 0;
				 try {
					 // Stock uses the same fallback: anything unparsable, or not above zero,
					 // blanks the remaining label.
					 remaningCount = Integer.parseInt(cargo.getString("cargo_stock"));
				} catch (NumberFormatException e) {
					
				}
				 itemremaining.setText(remaningCount>0?"还剩"+remaningCount:"");
				 Assist.loadImage(itemImg, cargo.getString("cargo_cover_url"));
			 } catch (Exception ex) {
				 // A missing key ends binding here, so views not yet set keep the recycled row's
				 // content.
				 System.out.println("ppp");
			 }
			return convertView;
		}
	 
}
