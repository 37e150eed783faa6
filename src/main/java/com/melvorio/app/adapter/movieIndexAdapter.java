/*
 * Builds the movie home screen: each list item, a JSON object, is expanded into a film section
 * from "film_infos" and a cinema section from "cinemainfos". Both sections are added to
 * m_index_container, which is emptied on every getView, so recycled views are rebuilt from
 * scratch. The film section shows at most six films, using six fixed slots when there are five or
 * more and a three-per-row table otherwise. Each cinema card shows a short name, an optional
 * minimum price, and either a status message or its showtimes. Taps on films go through goFilms,
 * taps on a cinema open cinemainfo with its id, and the gohotfilm view opens hotfilm.
 */
package com.melvorio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.movie.cinemainfo;
import com.melvorio.app.ui.movie.filminfo;
import com.melvorio.app.ui.movie.hotfilm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class movieIndexAdapter extends BaseAdapter {
	private ArrayList<JSONObject> _jo;
	private Context _self;
	private Typeface typeFace;
	/**
	 * The list is kept by reference, so getCount reflects changes made to the caller's list.
	 */
	public movieIndexAdapter(ArrayList<JSONObject> arrays,Context context) {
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

	@SuppressLint("NewApi")
	public View getView(int i, View view, ViewGroup scenic_list) {
		View convertView = view;
		if (convertView == null) {
			convertView = LayoutInflater.from(_self)
					.inflate(R.layout.m_index_container, null);
		}
		
		LinearLayout m_index_container =(LinearLayout) convertView.findViewById(R.id.m_index_container);
		// Clearing here matters because every call appends new sections, and a reused view would
		// otherwise stack them.
		m_index_container.removeAllViews();
		
		try {
			
			final JSONObject item = _jo.get(i);
			
			// The font is used for every showtime in the cinema section.
			typeFace =Typeface.createFromAsset(_self.getAssets(),"fonts/DIGITAL-7MONO.TTF");   
			
			//热门电影，最多6部
			JSONArray TopViewData = item.getJSONArray("film_infos");
			// The film section is inflated anew on each call, so 3D badges and slot contents start
			// from the layout's defaults.
			View indexTableLayout = LayoutInflater.from(_self).inflate(R.layout.m_index_top, null);
			
			indexTableLayout.findViewById(R.id.gohotfilm).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(_self, hotfilm.class);
					_self.startActivity(intent);
				}
			});
			
			TableLayout topTbLayout =(TableLayout) indexTableLayout.findViewById(R.id.m_index_top_tableLayout);
			LinearLayout toplinearLayout =(LinearLayout) indexTableLayout.findViewById(R.id.m_index_top_linearLayout_to6);
			TableRow top_Tr = null;
			// The break after index 5 caps the section at six films. The layout is chosen from the
			// total count on every pass: five or more films use the fixed slots, and fewer use the
			// table. With four films, the table gets a row of three and a row of one. With five,
			// slots one to five are filled and slot six keeps its layout defaults.
			for(int j=0;j<TopViewData.length();j++){
				if(j > 5){break;}
				
				if(TopViewData.length() >= 5){
					toplinearLayout.setVisibility(View.VISIBLE);
					JSONObject topKey = new JSONObject(TopViewData.getString(j));
					final String textTitle = topKey.getString("film_name");
					final String idString = topKey.getString("film_id");
					Boolean is3d = topKey.getBoolean("is3d");
					
					// Index j fills the views numbered j+1: the title, the poster, the 3D badge
					// and the button that opens the film.
					if(j==0)
					{
						TextView m_index_textView = (TextView) indexTableLayout.findViewById(R.id.m_index_textView1);
						m_index_textView.setText(textTitle);
						
						ImageView pic_url = (ImageView) indexTableLayout.findViewById(R.id.m_index_ImageView1);
						Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
						
						if(is3d){
							indexTableLayout.findViewById(R.id.m_index_ImageView1_is3d).setVisibility(View.VISIBLE);
						}
						
						// idString is final so the listener sees this film's id at click time.
						indexTableLayout.findViewById(R.id.m_index_btn1).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goFilms(idString);
							}
						});
						
					}
					
					if(j==1){
						
						TextView m_index_textView = (TextView) indexTableLayout.findViewById(R.id.m_index_textView2);
						m_index_textView.setText(textTitle);
						
						ImageView pic_url = (ImageView) indexTableLayout.findViewById(R.id.m_index_ImageView2);
						Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
						
						if(is3d){
							indexTableLayout.findViewById(R.id.m_index_ImageView2_is3d).setVisibility(View.VISIBLE);
						}
						
						indexTableLayout.findViewById(R.id.m_index_btn2).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goFilms(idString);
							}
						});
						
					}
					
					if(j==2){
						
						TextView m_index_textView = (TextView) indexTableLayout.findViewById(R.id.m_index_textView3);
						m_index_textView.setText(textTitle);
						
						ImageView pic_url = (ImageView) indexTableLayout.findViewById(R.id.m_index_ImageView3);
						Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
						
						if(is3d){
							indexTableLayout.findViewById(R.id.m_index_ImageView3_is3d).setVisibility(View.VISIBLE);
						}
						
						indexTableLayout.findViewById(R.id.m_index_btn3).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goFilms(idString);
							}
						});
						
					}
					
					if(j==3){
						
						TextView m_index_textView = (TextView) indexTableLayout.findViewById(R.id.m_index_textView4);
						m_index_textView.setText(textTitle);
						
						ImageView pic_url = (ImageView) indexTableLayout.findViewById(R.id.m_index_ImageView4);
						Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
						if(is3d){
							indexTableLayout.findViewById(R.id.m_index_ImageView4_is3d).setVisibility(View.VISIBLE);
						}
						indexTableLayout.findViewById(R.id.m_index_btn4).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goFilms(idString);
							}
						});
						
					}
					
					if(j==4){
						
						TextView m_index_textView = (TextView) indexTableLayout.findViewById(R.id.m_index_textView5);
						m_index_textView.setText(textTitle);
						
						ImageView pic_url = (ImageView) indexTableLayout.findViewById(R.id.m_index_ImageView5);
						Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
						
						if(is3d){
							indexTableLayout.findViewById(R.id.m_index_ImageView5_is3d).setVisibility(View.VISIBLE);
						}
						
						indexTableLayout.findViewById(R.id.m_index_btn5).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goFilms(idString);
							}
						});
						
					}
					
					if(j==5){
						
						TextView m_index_textView = (TextView) indexTableLayout.findViewById(R.id.m_index_textView6);
						m_index_textView.setText(textTitle);
						
						ImageView pic_url = (ImageView) indexTableLayout.findViewById(R.id.m_index_ImageView6);
						Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
						
						if(is3d){
							indexTableLayout.findViewById(R.id.m_index_ImageView6_is3d).setVisibility(View.VISIBLE);
						}
						
						indexTableLayout.findViewById(R.id.m_index_btn6).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								goFilms(idString);
							}
						});
						
					}
					
				}else{
					
					topTbLayout.setVisibility(View.VISIBLE);
					//每3个换行
					if(j%3 == 0){
						top_Tr = new TableRow(_self);
					}
					
					
					View indexTopViews = LayoutInflater.from(_self).inflate(R.layout.m_index_top_item, null);
					top_Tr.addView(indexTopViews);

					if(j%3 == 0){
						topTbLayout.addView(top_Tr);
					}
					
					JSONObject topKey = new JSONObject(TopViewData.getString(j));
					
					final String textTitle = topKey.getString("film_name");
					final String idString = topKey.getString("film_id");
					indexTopViews.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							goFilms(idString);
						}
					});
					TextView m_index_textView = (TextView) indexTopViews.findViewById(R.id.m_index_textView);
					m_index_textView.setText(textTitle);
					
					
					ImageView pic_url = (ImageView) indexTopViews.findViewById(R.id.m_index_ImageView);
					Assist.loadMovieImage(pic_url, topKey.getString("pic_url"));
					
					
					if(topKey.getBoolean("is3d")){
						indexTopViews.findViewById(R.id.m_index_ImageView_is3d).setVisibility(View.VISIBLE);
						
					}
					
				}
			}
			
			
			m_index_container.addView(indexTableLayout);
			
				// Every cinema entry gets a card, with no cap on the count.
				JSONArray mainViewData = item.getJSONArray("cinemainfos");	
				 View indexMain = LayoutInflater.from(_self).inflate(R.layout.m_index_main, null);
				 LinearLayout mainLinearLayout =(LinearLayout)  indexMain.findViewById(R.id.m_index_main_LinearLayout);
				 
				 for(int k=0;k<mainViewData.length();k++){
					    
					   
						View indexMainViews = LayoutInflater.from(_self).inflate(R.layout.m_index_main_item, null);
						final JSONObject mainKey = new JSONObject(mainViewData.getString(k));
						 
						

						 String yyfilmstate = mainKey.getString("filmstate");
						 String yyName = mainKey.getString("briefname");
						 
						 
						 TextView m_index_main_cinema = (TextView) indexMainViews.findViewById(R.id.m_index_main_cinema);
						 m_index_main_cinema.setText(yyName);
						 
						 
						 String yyMinprice = mainKey.getString("minprice");
						 
						 // A price that is null, the text "null" or empty hides the whole price
						 // block instead of showing a blank.
						 if( yyMinprice == null || yyMinprice.equals("null") ||  yyMinprice.equals("")){
							 indexMainViews.findViewById(R.id.m_index_main_price_linear).setVisibility(View.GONE);
							 
						 }else{
							 
							 TextView m_index_main_price = (TextView) indexMainViews.findViewById(R.id.m_index_main_price);
							 m_index_main_price.setText(Assist.subZeroAndDot(yyMinprice));
						 }
					    
						LinearLayout m_index_main_timer = (LinearLayout) indexMainViews.findViewById(R.id.m_index_main_timer);
						
						TextView m_index_main_timer_none = (TextView) indexMainViews.findViewById(R.id.m_index_main_timer_none);
						
						
						 // A filmstate of "1" shows a message that today's screenings have ended,
						 // and "2" shows one that showtimes are not yet published. Any other value
						 // lists the schedules, and an empty schedule leaves the time area blank
						 // with no message.
						 if(yyfilmstate.equals("1")){
							 
							 
							 m_index_main_timer_none.setVisibility(View.VISIBLE);
							 m_index_main_timer_none.setText("今日已结束放映");
							 
						 }
						 else if(yyfilmstate.equals("2")){
							 
							 m_index_main_timer_none.setVisibility(View.VISIBLE);
							 m_index_main_timer_none.setText("尚未发布影讯哦");
						 }
						 else{
							 
							JSONArray mainTimeData = mainKey.getJSONArray("schedules");
							
							
							if(mainTimeData.length()==0){

								
							    
								
							}else{ //得到播放时间数据列表
								
								// Each showtime inflates its own view, holding the time in the
								// digital font and the film's name.
								for(int h=0;h<mainTimeData.length();h++){
									
									View  indexMainTimeViews = LayoutInflater.from(_self).inflate(R.layout.m_index_main_time_item, null);
									JSONObject timeKey = new JSONObject(mainTimeData.getString(h));
									String timeName = timeKey.getString("time");
									TextView timetxt = (TextView) indexMainTimeViews.findViewById(R.id.m_index_timer);
									timetxt.setText(timeName);
									timetxt.setTypeface(typeFace);
									//设置影片名称
									String movieName = timeKey.getString("film_name");
									TextView movietxt = (TextView) indexMainTimeViews.findViewById(R.id.m_index_moviename);
									movietxt.setText(movieName);
									
									
									m_index_main_timer.addView(indexMainTimeViews);
										
								}
								
							}
						 }
						
						mainLinearLayout.addView(indexMainViews);
						
						// The cinema id is read at tap time. If the id is missing, the
						// JSONException is printed and nothing opens.
						indexMainViews.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								
								try {
									Intent intent = new Intent(_self, cinemainfo.class);
									intent.putExtra("id",mainKey.getString("id") );
									_self.startActivity(intent);
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								
							}
						});
						
						 
						
				 }
				 
				 m_index_container.addView(indexMain);
				 
			
			
			
		}catch(Exception e){
			// Sections added before the failure stay in the returned view, so a bad field can
			// leave a half-built item.
			e.printStackTrace();
			return convertView;
		}
		return convertView;
	}
		/**
		 * Opens filminfo for one film, passing its id as the "id" extra. The fixed slots and the
		 * table cells both use it.
		 */
		private void goFilms(String filmId){
			
			Intent intent = new Intent(_self, filminfo.class);
			intent.putExtra("id", filmId);
			_self.startActivity(intent); // 启动 
			
		}
		/**
		 * No list position is enabled, so rows are not selectable as list items, and taps reach
		 * only the listeners set on their child views.
		 */
		@Override
		public boolean isEnabled(int position) {
		     return false;
		}
}
