/*
 * Fills a list view with one read-only film detail row per JSON object, taking every field from
 * the object's film_info entry. getView reuses a recycled row when the list offers one and
 * overwrites its poster, title, descriptions, credits and the combined 3D/language/length line.
 * Any JSON error is printed, and the row is returned as far as it got.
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

public class movieFilmdetailAdapter extends BaseAdapter{
	private Context _self;
	private ArrayList<JSONObject> _jo;
    public movieFilmdetailAdapter(ArrayList<JSONObject> jo,Context self){
	   this._self=self;
	   this._jo=jo;
	   init();
    }
    public void init(){
        
    }
    
	@Override
	public boolean isEnabled(int position) {
		// Rows are never enabled, so the list does not treat them as selectable or clickable.
		return false;
	}
	@Override
	public int getCount() {
		// The count comes from the list kept as passed to the constructor, not from a copy.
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
		
		// Inflate only when the list has no recycled row to offer; otherwise the recycled row's
		// widgets are overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(_self).inflate(R.layout.m_filmdetail_container, null);
        }
		try {
			// Each item must hold a film_info object; a missing key or another type throws and is
			// caught below.
			JSONObject filminfo = (JSONObject) _jo.get(position).get("film_info");
			ImageView m_filmdetail_pic=(ImageView)convertView.findViewById(R.id.m_filmdetail_pic);
			TextView m_filmdetail_title=(TextView)convertView.findViewById(R.id.m_filmdetail_title);
			TextView m_filmdetail_desc=(TextView)convertView.findViewById(R.id.m_filmdetail_desc);
			TextView m_filmdetail_leixing=(TextView)convertView.findViewById(R.id.m_filmdetail_leixing);
			TextView m_filmdetail_daoyan=(TextView)convertView.findViewById(R.id.m_filmdetail_daoyan);
			TextView m_filmdetail_zhuyan=(TextView)convertView.findViewById(R.id.m_filmdetail_zhuyan);
			TextView m_filmdetail_qita=(TextView)convertView.findViewById(R.id.m_filmdetail_qita);
			TextView m_filmdetail_jianjie=(TextView)convertView.findViewById(R.id.m_filmdetail_jianjie);
			
			Assist.loadMovieImage(m_filmdetail_pic, filminfo.getString("pic_url"));
			m_filmdetail_title.setText(filminfo.getString("film_name"));
			m_filmdetail_desc.setText(filminfo.getString("film_short_intro"));
			m_filmdetail_leixing.setText(filminfo.getString("film_cates"));
			m_filmdetail_daoyan.setText(filminfo.getString("film_director"));
			m_filmdetail_zhuyan.setText(filminfo.getString("film_actor"));
			
			String  s = "";
			// A missing is3d key throws here, so the last two lines are not set for that row.
			if (filminfo.getBoolean("is3d")) {
				s = "3D   ";
			}
			// For example, is3d true, language "L" and minutes "95" give "3D   L   95分钟"; with
			// is3d false the line starts at the language.
			m_filmdetail_qita.setText(s + filminfo.getString("film_language")+"   "+filminfo.getString("film_minutes")+"分钟");
			
			m_filmdetail_jianjie.setText(filminfo.getString("film_intro"));
		} catch (Exception e) {
			// The row is still returned, with the fields set before the failure and any older text
			// left from a recycled view.
			e.printStackTrace();
		}
		return convertView;
	}

}
