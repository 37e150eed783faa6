/*
 * Backs three kinds of popup list, chosen by the cate string. "left" and "right" show a title and
 * a count, and "omsDistinct" shows a title only. Each kind inflates its own layout and highlights
 * one position in red, tracked in its own selection index that the caller sets through the three
 * setters. Items are HashMaps read by the "title" and "num" keys; getItem returns the map, and the
 * id is the position.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvorio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class sellerOpenAdapter extends BaseAdapter{	
	private Context _self;
	private ArrayList<HashMap<String, Object>> _jo;
	/**
	 * Scratch references that are rebound on every getView call; they carry nothing between rows.
	 */
	private TextView titleText;
	private TextView infoText;
	/**
	 * -1 means nothing is picked. For the left list it still highlights position 0, while the
	 * other two lists show no highlight until an index is set.
	 */
	private int selectItem = -1;
	private int selectChildItem = -1;
	private int selectOmsdistanceItem = -1;
	private String _cate;
	
	public sellerOpenAdapter(ArrayList<HashMap<String, Object>> jo, Context self,String cate) { 
		_self = self; 
		_jo = jo;
		_cate = cate;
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
		return _jo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{

			if(_cate.equals("left")){
				if (convertView == null) { 
					LayoutInflater inflater = LayoutInflater.from( this._self );
					convertView = inflater.inflate(R.layout.a_sellers_pop_parent_item, null);
				}
				titleText = ( TextView ) convertView.findViewById(R.id.tv);//菜单内容
				infoText =( TextView ) convertView.findViewById(R.id.num);
				titleText.setText(""+_jo.get(position).get("title"));
				if (!"".equals(_jo.get(position).get("num"))) {
					infoText.setText(""+_jo.get(position).get("num"));
				}else{
					infoText.setText("");
				}
				if (position == selectItem || (selectItem == -1 && position == 0)) {
					convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.food_openbox_setbg));
					titleText.setTextColor(Color.parseColor("#e63e3a"));					
				}else {
					// Non-selected rows are reset to transparent and grey because a recycled view
					// may still carry the highlight.
					convertView.setBackgroundColor(0x00000000);
					titleText.setTextColor(Color.parseColor("#686868"));
				}
			}
			if(_cate.equals("right")){

				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from( this._self );
					convertView = inflater.inflate(R.layout.a_sellers_pop_child_item, null);
				}
				titleText = ( TextView ) convertView.findViewById(R.id.tv);//菜单内容
				infoText =( TextView ) convertView.findViewById(R.id.num);
				titleText.setText(""+_jo.get(position).get("title"));
				if (!"".equals(_jo.get(position).get("num"))) {
					infoText.setText(""+_jo.get(position).get("num"));
				}else{
					infoText.setText("");
				}
				// The child list changes only the text color, never the background.
				if (position == selectChildItem) {
					titleText.setTextColor(Color.parseColor("#e63e3a"));
				}else {
					titleText.setTextColor(Color.parseColor("#686868"));
				}
			}if(_cate.equals("omsDistinct")){
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from( this._self );
					convertView = inflater.inflate(R.layout.a_sellers_pop_distance_item, null);
				}
				titleText = ( TextView ) convertView.findViewById(R.id.tv);//菜单内容
				titleText.setText(""+_jo.get(position).get("title"));
				if (position == selectOmsdistanceItem) {
					convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.food_openbox_setbg));
					titleText.setTextColor(Color.parseColor("#e63e3a"));
				}else {
					convertView.setBackgroundColor(0x00000000);
					titleText.setTextColor(Color.parseColor("#686868"));
				}
			}
		}catch (Exception xx){
			xx.printStackTrace();
		}
		return convertView;
	}
	//更换选中的列表
	public void setSelectItem(int select) {
		// The setters only store the index, and nothing here redraws. The highlight changes the
		// next time the list calls getView, for example after the caller reports a data change.
		selectItem = select;
	}
	//更换选中的子列表
	public void setSelectChildItem(int select) {
		selectChildItem = select;
	}
	public void selectOmsdistanceItem(int select) {
		// Same rule as above, for the distance list.
		selectOmsdistanceItem = select;
	}
}
