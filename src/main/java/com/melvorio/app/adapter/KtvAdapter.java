/*
 * Binds venue JSON objects to list rows, each showing the name, address, formatted distance and
 * logo, plus a nested list of session offers taken from the row's cargoList array. Tapping the row
 * header opens the venue detail screen with om_id. Tapping a session opens the item detail screen
 * with its cargo_id and cover URL. A row with more than two sessions starts collapsed behind a
 * button. Pressing the button records the position in itemStatusMap, so every later bind of that
 * position draws all sessions.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.detail;
import com.melvorio.app.ui.ktv.KTVDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KtvAdapter  extends BaseAdapter {
	
	/**
	 * Positions whose session list has been expanded. It is keyed by list position rather than by
	 * item, so expanded state follows positions if the backing list changes. Only true is ever
	 * stored, and the code tests for the key's presence.
	 */
	public Map<Integer,Boolean> itemStatusMap = new HashMap<Integer,Boolean>();
	private ArrayList<JSONObject> _jo;
	private Context _self;
	public void init(){
		
	}
	public KtvAdapter(ArrayList<JSONObject> jo,Context self) {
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
			convertView = LayoutInflater.from(_self).inflate(R.layout.ktv_item, null);
			convertView.setTag(false);
		}
		
		
		convertView.setTag(false);
		 try{

			 final JSONObject no = _jo.get(position);
			 TextView ktv_name= (TextView)convertView.findViewById(R.id.ktv_all_name);
			 TextView ktv_address= (TextView)convertView.findViewById(R.id.ktv_all_address);
			 TextView ktv_distance= (TextView)convertView.findViewById(R.id.ktv_all_distance);
			 ImageView ktv_tuan_logo= (ImageView)convertView.findViewById(R.id.ktv_all_tuan_logo);
			 ktv_name.setText(no.getString("om_viewname"));
			 ktv_address.setText(no.getString("om_address"));
			 ktv_distance.setText(Assist.disposeDistance((no.getString("distance"))));
			 // This uses get and equals, so only a String "1" shows the badge. A numeric 1 in the
			 // JSON would compare unequal.
			 ktv_tuan_logo.setVisibility(no.get("cargo_count").equals("1")?View.VISIBLE:View.GONE);
			 ImageView ktv_img = (ImageView)convertView.findViewById(R.id.ktv_all_img);
			 Assist.loadImage(ktv_img, no.getString("om_logo_url"));
			 
			 
			 //--点击列表
			 LinearLayout ktv_list_select = (LinearLayout)convertView.findViewById(R.id.ktv_list_select);
			 ktv_list_select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						
						Intent intent = new Intent(_self, KTVDetail.class);
						intent.putExtra("om_id", no.getString("om_id"));
						_self.startActivity(intent);
						
					} catch (JSONException e) {
						Toast.makeText(_self, "Data Error", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
			 
			 final LinearLayout  seesin_wapper = (LinearLayout )convertView.findViewById(R.id.ktv_seesin_wapper);
			 final LinearLayout seesin_btn = (LinearLayout)convertView.findViewById(R.id.ktv_seesin_btn);
			 final TextView seesin_text = (TextView)convertView.findViewById(R.id.ktv_seesin_text);
			 // The wrapper belongs to a recycled row and may still hold the previous item's
			 // sessions. It is emptied before this item's sessions are added.
			 seesin_wapper.removeAllViews();
			 final  JSONArray cargoList =  no.getJSONArray("cargoList");
			 if(cargoList.length()>=1){
				 
				 
				 // show the first two sessions until the item has been expanded
				 if(cargoList.length()>2 && itemStatusMap.containsKey(position) == false){
					 seesin_btn.setVisibility(View.VISIBLE);
					 addSessionItems(cargoList,seesin_wapper,2);
					
					 // With five sessions, two are shown and len is 3, so the button text counts
					 // the three hidden offers.
					 int len = cargoList.length()-2;
					 seesin_text.setTag("2");
					 seesin_text.setText("查看其他"+len+"个优惠");
				 }else{
					 seesin_btn.setVisibility(View.GONE);
					 addSessionItems(cargoList,seesin_wapper,cargoList.length());
				 }
				 // The position is stored on the button because the click listener reads it back
				 // from the view's tag to know which entry to mark as expanded.
				 seesin_btn.setTag(position);
				 seesin_btn.setOnClickListener(new View.OnClickListener() {
					 
						@Override
						public void onClick(View v) {
							
							// After marking the position, the handler rebuilds the wrapper in
							// place with all sessions. The row updates without waiting for the
							// adapter to bind it again.
							itemStatusMap.put(Integer.valueOf((v.getTag().toString())), true);
							seesin_wapper.removeAllViews();
							seesin_btn.setVisibility(View.GONE);
							addSessionItems(cargoList,seesin_wapper,cargoList.length());
								
						}
				});
				 
			 }else{
				 
				 seesin_btn.setVisibility(View.GONE);
				 
			 }
			 
		 } catch (Exception ex) {
			 // Any JSON error, such as a missing cargoList, ends binding for this row. Views set
			 // before that point show the new item, and the rest keep their recycled content.
			 System.out.println("ppp");
		 }
		return convertView;
	}
	
	/**
	 * Inflates the first len session rows of cargoList and appends them to the wrapper. Callers
	 * pass 2 only when the array holds more than two, or else the full length.
	 */
	private void addSessionItems(JSONArray cargoList,LinearLayout seesin_wapper,int len) {
		
		for(int i=0;i<len;i++){
			
			try {
			
				View sessionView = LayoutInflater.from(_self).inflate(R.layout.ktv_session_item, null);
				// Reparses the element's string form into a new object. A malformed element throws
				// here, and only that session is skipped; the loop carries on with the next index.
				final JSONObject item = new JSONObject(cargoList.getString(i));
				TextView ktv_pay= (TextView)sessionView.findViewById(R.id.ktv_session_pay);
				TextView ktv_pay_old= (TextView)sessionView.findViewById(R.id.ktv_session_pay_old);
				TextView ktv_session_name= (TextView)sessionView.findViewById(R.id.ktv_session_name);
				TextView ktv_session_num= (TextView)sessionView.findViewById(R.id.ktv_session_num);
				// setFlags replaces all of the paint's flags with strike-through alone, and it is
				// applied to the old price of each new session view.
				ktv_pay_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				ktv_pay.setText(Assist.subZeroAndDot(item.getString("real_price")));
				ktv_pay_old.setText("￥"+Assist.subZeroAndDot(item.getString("orgi_price")));
				ktv_session_name.setText(item.getString("cargo_wap_title"));
				
				// getInt throws if cargo_paid_num cannot be read as a number, which skips the
				// whole session. A count of zero leaves the sold label empty.
				int salesCount = item.getInt("cargo_paid_num");
				ktv_session_num.setText(salesCount>0?"已售"+item.getString("cargo_paid_num"):"");
				// This compares against the full array length, not len, so the closing border and
				// the hidden dashed line apply only when the real last session is drawn. In a
				// collapsed view of five sessions, neither of the two shown rows gets them.
				if((i+1)==cargoList.length()){
					sessionView.findViewById(R.id.ktv_session_item_container).setBackgroundResource(R.drawable.border_bottom_ktv);
					sessionView.findViewById(R.id.ktv_dashedline).setVisibility(View.GONE);
					
				}
				seesin_wapper.addView(sessionView);
				sessionView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(_self,detail.class);
							intent.putExtra("shareIMG",item.getString("cargo_cover_url") );
							intent.putExtra("detail_id", item.getString("cargo_id") );
							_self.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(_self, "data error!", Toast.LENGTH_SHORT).show();
						}
						
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
			
		}

		
	}
	
}
