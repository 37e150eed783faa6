/*
 * Binds a list of JSON film records to rows of a hot-film list. Each row shows the film name, a
 * short intro and a poster loaded through Assist, plus one of two schedule tables. The "isnextday"
 * field picks the table: "1" fills the tomorrow table with cinema cells from "cinemainfo", and any
 * other value fills the today table with showtime cells from "schedule". Both tables are hidden
 * and emptied first, so a recycled row starts clean. A JSON error is caught and printed, and the
 * row is returned as far as it was filled.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class movieHotfilmAdapter extends BaseAdapter {
	private ArrayList<JSONObject> _jo;
	private Context _self;
	private Typeface typeFace;
	/**
	 * The list is kept by reference, not copied, so getCount follows later changes made to the
	 * caller's list.
	 */
	public movieHotfilmAdapter(ArrayList<JSONObject> arrays, Context context) {
		this._self = context;
		_jo = arrays;
		init();
	}

	public void init() {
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
	

	/**
	 * Reads the src of each img tag as a decimal drawable resource id, which is the form getView
	 * writes for the 3D badge. The bounds are set to the drawable's own size, since Html image
	 * spans draw nothing with empty bounds. A non-numeric src makes parseInt throw.
	 */
	final Html.ImageGetter imageGetter = new Html.ImageGetter() {  
	    
	    public Drawable getDrawable(String source) {  
	        int id = Integer.parseInt(source);  
	        //根据id从资源文件中获取图片对象  
	        Drawable d = _self.getResources().getDrawable(id);  
	        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());  
	        return d;  
	    }  
	}; 

	public View getView(int i, View view, ViewGroup m_hotfilm_list) {
		View convertView = view;
		if (convertView == null) {
			convertView = LayoutInflater.from(_self)
					.inflate(R.layout.m_hotfilm_list_item, null);
		}
		try {
			// The digital font is applied only to the time cells of the today table.
			typeFace =Typeface.createFromAsset(_self.getAssets(),"fonts/DIGITAL-7MONO.TTF");  
			final JSONObject item = _jo.get(i);
			
			TextView m_hotfilm_title = (TextView) convertView.findViewById(R.id.m_hotfilm_title);
			TextView m_hotfilm_desc = (TextView) convertView.findViewById(R.id.m_hotfilm_desc);
			ImageView m_hotfilm_pic = (ImageView) convertView.findViewById(R.id.m_hotfilm_pic);
			
			// getBoolean throws when "is3d" is missing or not a boolean, which skips the rest of
			// the row into the catch.
			if(item.getBoolean("is3d")){
					
				// The badge's resource id is written as the img src, so a film named "X" becomes
				// "X" followed by an img tag holding that id, and imageGetter turns it back into
				// the drawable.
				String m_hotfilm_title_text = item.getString("film_name")+"<img src=\""+R.drawable.movie_3d+"\" />";
				m_hotfilm_title.setText(Html.fromHtml(m_hotfilm_title_text, imageGetter, null));
			}else{
				m_hotfilm_title.setText(item.getString("film_name"));
			}
			
			
			
			m_hotfilm_desc.setText(item.getString("film_short_intro"));
			
			Assist.loadMovieImage(m_hotfilm_pic, item.getString("pic_url"));
			System.out.println("------------------------------"+item.getString("isnextday")+"-----------------");
			
			TableLayout m_hotfilm_timer = (TableLayout) convertView.findViewById(R.id.m_hotfilm_timer);
			// Recycled rows still hold the previous film's cells, so both tables are hidden and
			// cleared before one of them is refilled.
			m_hotfilm_timer.setVisibility(View.GONE);
			m_hotfilm_timer.removeAllViews();
			
			TableLayout m_hotfilm_tomorrow_timer = (TableLayout) convertView.findViewById(R.id.m_hotfilm_tomorrow_timer);
			m_hotfilm_tomorrow_timer.setVisibility(View.GONE);
			m_hotfilm_tomorrow_timer.removeAllViews();
			
			if("1".equals(item.getString("isnextday"))){
				
				m_hotfilm_tomorrow_timer.setVisibility(View.VISIBLE);
				
				TableRow m_hotfilm_timer_tomorrow_Tr = null;
				JSONArray timerTomorrowViewData = item.getJSONArray("cinemainfo");
				if(timerTomorrowViewData.length()==0){
					
				}else{
					
					// Six cells are always built in pairs. Each even k starts a new row, which is
					// attached to the table at once and gets its second cell on the next odd k,
					// giving three rows of two. Cells past the array's end stay in place but
					// invisible, which keeps the grid shape. With three entries, row one has two
					// filled cells, row two has one filled and one blank, and row three is blank.
					for(int k=0;k<6;k++){
						if(k%2 == 0){
							m_hotfilm_timer_tomorrow_Tr = new TableRow(_self);
						}
						View timerTomorrowViews = LayoutInflater.from(_self).inflate(R.layout.m_hotfilm_list_timer_tomorrow_item, null);
						TextView m_hotfilm_timer_tomorrow_1 = (TextView) timerTomorrowViews.findViewById(R.id.m_hotfilm_timer_tomorrow_1);
						TextView m_hotfilm_timer_tomorrow_2 = (TextView) timerTomorrowViews.findViewById(R.id.m_hotfilm_timer_tomorrow_2);
						TextView m_hotfilm_timer_tomorrow_3 = (TextView) timerTomorrowViews.findViewById(R.id.m_hotfilm_timer_tomorrow_3);
						if(k<timerTomorrowViewData.length()){
							// Each array element is read back as text and parsed into a fresh
							// JSONObject.
							JSONObject timerTomorrowKey = new JSONObject(timerTomorrowViewData.getString(k));
							
							m_hotfilm_timer_tomorrow_1.setText(timerTomorrowKey.getString("briefname"));
							m_hotfilm_timer_tomorrow_2.setText(timerTomorrowKey.getString("film_count"));
							
						}else{
							
							m_hotfilm_timer_tomorrow_1.setVisibility(View.INVISIBLE);
							m_hotfilm_timer_tomorrow_2.setVisibility(View.INVISIBLE);
							m_hotfilm_timer_tomorrow_3.setVisibility(View.INVISIBLE);
						}
						
						

						m_hotfilm_timer_tomorrow_Tr.addView(timerTomorrowViews);
						
						if(k%2 == 0){
							
							m_hotfilm_tomorrow_timer.addView(m_hotfilm_timer_tomorrow_Tr);
							
						}
					}
				}
			
			}else{
				m_hotfilm_timer.setVisibility(View.VISIBLE);
				
				JSONArray timerViewData = item.getJSONArray("schedule");
				TableRow m_hotfilm_timer_Tr = new TableRow(_self);
				// An empty schedule gets a single end row instead of time cells.
				if(timerViewData.length()==0){
				   View endView = LayoutInflater.from(_self).inflate(R.layout.m_hotfilm_list_timer_end, null);
					TableRow endRow = new TableRow(_self);
					endRow.addView(endView);
					m_hotfilm_timer.addView(endRow);
				   
				}else{
					// Three cells go into one row, and positions beyond the schedule's length are
					// made invisible rather than left out.
					for(int k=0;k<3;k++){
						View timerViews = LayoutInflater.from(_self).inflate(R.layout.m_hotfilm_list_timer_item, null);
						TextView m_hotfilm_timer_1 = (TextView) timerViews.findViewById(R.id.m_hotfilm_timer_1);
						TextView m_hotfilm_timer_2 = (TextView) timerViews.findViewById(R.id.m_hotfilm_timer_2);
						if(k<timerViewData.length()){
							JSONObject timerKey = new JSONObject(timerViewData.getString(k));
							
							m_hotfilm_timer_1.setText(timerKey.getString("time"));
							m_hotfilm_timer_2.setText(timerKey.getString("cinema_brief_name"));
							
						}else{
							
							m_hotfilm_timer_1.setVisibility(View.INVISIBLE);
							m_hotfilm_timer_2.setVisibility(View.INVISIBLE);
						}
						m_hotfilm_timer_1.setTypeface(typeFace);
						m_hotfilm_timer_Tr.addView(timerViews);
					}
					 m_hotfilm_timer.addView(m_hotfilm_timer_Tr);
				}
				
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
