/*
 * Shows category entries from a map keyed by position strings, caching each row's two text views
 * in a ViewHolder tag so recycled rows skip the lookups. The entry whose "id" text equals the
 * string set through setSelected gets a red background, and all other rows are cleared.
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

import java.util.HashMap;

import org.json.JSONObject;

public class foodOpenBoxAdapter extends BaseAdapter {
	private Context _self;
	// entries are keyed by their position as a string
	private HashMap<String, JSONObject> _jo;
	private String selected = "";

	public foodOpenBoxAdapter(HashMap<String, JSONObject> jo, Context self) {
		_self = self;
		_jo = jo;
		this.init();
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	public void init() {

	}

	/**
	 * The count is the map size, so keys must run from "0" to size minus one; a gap makes
	 * getView's lookup return null and leaves that row unfilled.
	 */
	public int getCount() {
		return _jo.size();
	}

	public Object getItem(int position) {
		return _jo.get("" + position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(_self).inflate(
						R.layout.a_goods_cate_child_item, null);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv);
				holder.infoText = (TextView) convertView
						.findViewById(R.id.num);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			// The id becomes text so it can match the selected string, e.g. numeric id 7 matches
			// "7".
			String selectItem = _jo.get("" + position).get("id") + "";
			holder.titleText.setText(_jo.get("" + position).get("name") + "");
			holder.infoText.setText(_jo.get("" + position).get(
					"inner_cate_cargo_num")
					+ "");
			if (selected.equals(selectItem)) {
				convertView.setBackgroundColor(Color.RED);
			} else {
				// Zero is the fully transparent colour, removing a red highlight left on a
				// recycled row.
				convertView.setBackgroundColor(0);
			}
		} catch (Exception e) {
			System.out.println("ppp");
		}

		return convertView;
	}

	public final class ViewHolder {
		public TextView titleText;
		public TextView infoText;
	}
}
