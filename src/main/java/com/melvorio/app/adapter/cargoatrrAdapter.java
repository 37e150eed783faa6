/*
 * Shows a list of attribute strings as selectable labels and highlights the one at selectItem with
 * a different background and red text. A static currentposition is shared by every instance and is
 * reset to -1 whenever an adapter is built.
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

public class cargoatrrAdapter extends BaseAdapter {
	private ArrayList<String> _jo;
	private Context _self;
	private TextView titleText;
	private TextView infoText;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectItem is called.
	 */
	private int selectItem = -1;
	/**
	 * Because it is static, one value is shared by all instances and by the static accessors.
	 * Constructing any new adapter resets it through init.
	 */
	private static int currentposition = -1;

	
	public static int getCurrentposition() {
		return currentposition;
	}
	public static void setCurrentposition(int currentpositionv) {
		currentposition = currentpositionv;
	}
	public void init(){
		currentposition = -1;
	}
	public cargoatrrAdapter(ArrayList<String> jo,Context self) {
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
		return _jo.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = LayoutInflater.from(_self).inflate(R.layout.a_cargoattr_item, null);
		}
		
		// The field is overwritten on each bind, so after a pass it refers to whichever row was
		// bound last.
		titleText = (TextView)convertView.findViewById(R.id.tv);
		titleText.setText(_jo.get(position));

		// highlight the selected attribute
		  if (position == selectItem) {
            titleText.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.detail_openset_2));
            titleText.setTextColor(Color.parseColor("#e63e3a"));
        } else {
        	titleText.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.detail_openset));
            titleText.setTextColor(Color.parseColor("#686868"));
        }
		 
		return convertView;
	}
	private Context getApplicationContext() {
		return null;
	}
	/**
	 * This only stores the index. The highlight changes on the next getView calls, so the list
	 * must be redrawn before it shows.
	 */
	public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
    }
 
}
