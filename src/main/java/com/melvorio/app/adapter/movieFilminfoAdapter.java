/*
 * Builds a list of film rows, each with a film header, the cinemas showing that film and, below
 * them, the showtimes of one cinema at a time. getView fills a recycled row from the item's
 * film_info and cinemainfos; tapping a cinema calls c_filminfo, which has schedules rebuild the
 * shared showtime area and then today lay the chosen day's showings out in tables of three per
 * row, grouped by their times value. The day buttons and the toggle for ended showings run today
 * again on the same container. Cell widths come from windowWidth, which only winWidth sets.
 */
package com.melvorio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.movie.cinemainfo;
import com.melvorio.app.ui.movie.filmdetail;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class movieFilminfoAdapter extends BaseAdapter{
	private Context _self;
	private ArrayList<JSONObject> _jo;
	/**
	 * Recomputed on each today call as one seventh of windowWidth; it is the unit for table and
	 * cell widths.
	 */
	private int spanwidth;
	/**
	 * Stays 0 until winWidth is called, and then spanwidth and every table and cell width set in
	 * today are 0 as well.
	 */
	private int windowWidth = 0;
	private boolean isOpenall = false;
	/**
	 * Loaded once in init from the app's assets and applied to every showtime label that today
	 * builds.
	 */
	private Typeface typeFace;

    /**
     * Resolves the src of the img tags built in getView: each src is a drawable resource id
     * written as a decimal string, which is parsed back and drawn at its intrinsic size. A src
     * that is not a number makes parseInt throw.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		// 根据source属性获取相应的图片资源id、Drawable
        @Override
        public Drawable getDrawable(String source) {
            // 获取图片资源id
            int rId = Integer.parseInt(source);
            // 根据id获取Drawable
            Drawable drawable = _self.getResources().getDrawable(rId);
            // Html draws a Drawable only within its bounds, so without this the icon would have
            // zero size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            return drawable;
        }
    };
	
    public movieFilminfoAdapter(ArrayList<JSONObject> jo,Context self){
	   this._self=self;
	   this._jo=jo;
	   init();
    }
	public void init(){
		//1.数字字体
		typeFace = Typeface.createFromAsset(_self
                .getAssets(), "fonts/DIGITAL-7MONO.TTF");
	}
    
	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable as list items; taps are handled by the listeners set on views
		// inside each row.
		return false;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(_self).inflate(R.layout.m_filminfo_container, null);
        }
		final LinearLayout m_filminfo_container=(LinearLayout)convertView.findViewById(R.id.m_filminfo_container);
		// A recycled row still holds the previous film's header, so the container is emptied
		// before the new header is added at the end.
		m_filminfo_container.removeAllViews();
		try {
			final JSONObject item=_jo.get(position);
			// The item needs a film_info object and a cinemainfos array; if either is missing, the
			// row comes back empty.
			final JSONObject filminfo = (JSONObject) item.get("film_info");
			final JSONArray cinemainfos = item.getJSONArray("cinemainfos");
			//1.顶部模块
			View m_filminfo_top = LayoutInflater.from(_self).inflate(
					R.layout.m_filminfo_top, null);
			View m_filminfo_top_click = m_filminfo_top.findViewById(R.id.m_filminfo_top_click);
			// Tapping the header opens the film detail screen with film_id as the "id" extra; a
			// missing film_id is only printed.
			m_filminfo_top_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(_self, filmdetail.class);						
						intent.putExtra("id",filminfo.getString("film_id"));
						_self.startActivity(intent);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			//海报
			ImageView m_filminfo_pic = (ImageView) m_filminfo_top
					.findViewById(R.id.m_filminfo_pic);
			Assist.loadMovieImage(m_filminfo_pic,filminfo.getString("pic_url"));
			//标题和类型
			TextView m_filminfo_title = (TextView) m_filminfo_top
					.findViewById(R.id.m_filminfo_title);
			// The title is the film name followed by an inline icon, movie_3d when is3d is true
			// and movie_2d otherwise, passed as its numeric resource id so imageGetter can load
			// it.
			if (filminfo.getBoolean("is3d")) {
				String m_filminfo_title_text = filminfo.getString("film_name") + "<img src=\""+R.drawable.movie_3d+"\" />";
				m_filminfo_title.setText(Html.fromHtml(m_filminfo_title_text, imageGetter, null));
			}else{
				String m_filminfo_title_text = filminfo.getString("film_name") + "<img src=\""+R.drawable.movie_2d+"\" />";
				m_filminfo_title.setText(Html.fromHtml(m_filminfo_title_text, imageGetter, null));				
			}
			//描述
			TextView m_filminfo_desc = (TextView) m_filminfo_top
					.findViewById(R.id.m_filminfo_desc);
			m_filminfo_desc.setText(filminfo.getString("film_short_intro"));
			//语言和时间
			TextView m_filminfo_minutes = (TextView) m_filminfo_top
					.findViewById(R.id.m_filminfo_minutes);
			// For example, language "L" and minutes "95" show "L  95分钟", with two spaces between.
			m_filminfo_minutes.setText(filminfo.getString("film_language")+"  "+filminfo.getString("film_minutes")+"分钟");
			//2.影院列表
			LinearLayout m_filminfo_top_view = (LinearLayout) m_filminfo_top
					.findViewById(R.id.m_filminfo_top_view);
			//4.影响电影列表
			LinearLayout m_filminfo_movie_view = (LinearLayout) m_filminfo_top.findViewById(R.id.m_filminfo_movie_view);
			for (int i = 0; i < cinemainfos.length(); i++) {
				View m_filminfo_top_item = LayoutInflater.from(_self).inflate(
						R.layout.m_filminfo_top_item, null);
				// Each array element is read as a string and parsed into its own JSONObject, which
				// the click listener below keeps.
				final JSONObject cinemainfos_Key = new JSONObject(cinemainfos.getString(i));
				//影院名
				TextView m_filminfo_textView = (TextView) m_filminfo_top_item
						.findViewById(R.id.m_filminfo_textView);
				m_filminfo_textView.setText(cinemainfos_Key.getString("briefname"));
				//剩余场次
				TextView m_filminfo_shengyu = (TextView) m_filminfo_top_item
						.findViewById(R.id.m_filminfo_shengyu);
				// film_count is compared as a string: only exactly "0" shows the ended text, and
				// any other value is shown as the remaining count in bold colored markup.
				if (!"0".equals(cinemainfos_Key.getString("film_count"))) {
					m_filminfo_shengyu.setText(Html.fromHtml("今日余 "+"<strong><font color=\"#eb9936\">"+cinemainfos_Key.getString("film_count")+"</font></strong>"+" 场"));
				}else{
					m_filminfo_shengyu.setText("今日已结束");
				}
				//点击出现场次列表
				ImageView icon_url = (ImageView) m_filminfo_top_item
						.findViewById(R.id.m_filminfo_ImageView);
				Assist.loadCinemaImage(icon_url,cinemainfos_Key.getString("icon_url"));
				RelativeLayout m_filminfo_showtimer = (RelativeLayout) m_filminfo_top_item
						.findViewById(R.id.m_filminfo_showtimer);
				//默认第一个显示
				if(i==0){
					// The first cinema's schedule fills the shared area while the row is built,
					// and its showtimer pic takes focus, so the area is empty only when
					// cinemainfos is empty.
					schedules(m_filminfo_movie_view,cinemainfos_Key);
					c_filminfo(m_filminfo_top_item.findViewById(R.id.m_filminfo_showtimer_pic),m_filminfo_movie_view,cinemainfos_Key);
				}
				m_filminfo_top_item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a cinema rebuilds the shared area for that cinema and moves
						// focus to its own showtimer pic.
						c_filminfo(m_filminfo_top_item.findViewById(R.id.m_filminfo_showtimer_pic),m_filminfo_movie_view,cinemainfos_Key);
					}
				});
				//3.增加列表
				m_filminfo_top_view.addView(m_filminfo_top_item);
			}
			// The header is attached only after every cinema item is built; an exception earlier
			// skips this and leaves the row empty.
			m_filminfo_container.addView(m_filminfo_top);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Replaces lv's content with one schedule panel for the cinema in json: the purchase section
	 * through isBuy, the today and next-day buttons, the toggle for ended showings, and today's
	 * remaining showings as the first content. A missing schedules, today, nextday, hasshowed,
	 * todaytimestr or nextdaytimestr value stops the build before the panel is added to lv.
	 */
	private void schedules(LinearLayout lv,final JSONObject json){
		try {
			// Clearing first makes repeated calls replace the panel instead of stacking another
			// one.
			lv.removeAllViews();
			View m_filminfo_top_info_item = LayoutInflater.from(_self).inflate(R.layout.m_filminfo_top_info_item, null);
			//vip价格
			LinearLayout aCargos = (LinearLayout) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_cargos);
			isBuy(aCargos,json);	
			//场次
			final LinearLayout m_filminfo_movie_schedules = (LinearLayout) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_schedules);
			m_filminfo_movie_schedules.removeAllViews();
			final Button bToday = (Button) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_today);
			final Button bNextday = (Button) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_nextday);
			//场次详细
			JSONObject schedules = (JSONObject)json.get("schedules");
			final JSONArray today = schedules.getJSONArray("today");
			final JSONArray nextday = schedules.getJSONArray("nextday");
			//已经放映按钮样式
			final LinearLayout bOpenall = (LinearLayout) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_openall);
			final TextView bOpenallText = (TextView) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_openall_text);
			final ImageView bOpenallImg = (ImageView) m_filminfo_top_info_item.findViewById(R.id.m_filminfo_movie_openall_img);
			// The tag holds the toggle state: "1" means ended showings are hidden, "2" means they
			// are shown.
			bOpenallText.setTag("1");
			final int ishasshowed = (int)json.getLong("hasshowed");
			// The toggle is shown only when hasshowed is exactly 1; any other value hides it.
			if (ishasshowed == 1) {
				bOpenall.setVisibility(View.VISIBLE);
				bOpenall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//8.收起
						if ("1".equals(bOpenallText.getTag())) {
							// From the hidden state, switch to showing ended showings and redraw
							// today's list with isOpenall true.
							bOpenallText.setTag("2");
							bOpenallText.setText("收起已结束场次");
							bOpenallImg.setSelected(true);
							// The highlight is reset to today because the toggle always redraws
							// today's list, even when the next day was selected.
							daySelected(bToday,bNextday);
							//9.今日
							today(m_filminfo_movie_schedules,today,true);
						}else{
							// From the shown state, go back to hiding ended showings and redraw
							// today's list without them.
							bOpenallText.setTag("1");
							bOpenallText.setText("展开已结束场次");
							bOpenallImg.setSelected(false);
							daySelected(bToday,bNextday);
							//10.今日
							today(m_filminfo_movie_schedules,today,false);
						}
					}
				});
			}else{
				bOpenall.setVisibility(View.GONE);
			}
			//今日
			today(m_filminfo_movie_schedules,today,false);
			// The first state is today highlighted, the toggle collapsed and only unfinished
			// showings listed.
			daySelected(bToday,bNextday);
			bOpenallText.setText("展开已结束场次");
			bOpenallImg.setSelected(false);
			//今日按钮
			bToday.setText(json.getString("todaytimestr"));
			bNextday.setText(json.getString("nextdaytimestr"));
			//6.今日
			bToday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going back to today always shows the list without ended showings and resets
					// the toggle's text and icon.
					daySelected(bToday,bNextday);
					//7.今日
					today(m_filminfo_movie_schedules,today,false);
					if (ishasshowed == 1) {
						bOpenallText.setText("展开已结束场次");
						bOpenallImg.setSelected(false);
						bOpenall.setVisibility(View.VISIBLE);		
					} else {
						bOpenall.setVisibility(View.GONE);
					}
				}
			});
			//明日按钮
			if (nextday.length() == 0) {
				// An empty next-day array hides its button, so no listener is set for it.
				bNextday.setVisibility(View.GONE);
			}else{
				bNextday.setVisibility(View.VISIBLE);
				bNextday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The next day's list is drawn with isOpenall false, which hides entries
						// whose isshowed is 1, and the toggle is hidden while that day is shown.
						daySelected(bNextday,bToday);
						//7.明日
						today(m_filminfo_movie_schedules,nextday,false);
						bOpenall.setVisibility(View.GONE);
					}
				});						
			}
			// The panel is attached only after all of its listeners are set.
			lv.addView(m_filminfo_top_info_item);					
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	//6.1重新排
	@SuppressLint("NewApi")
	private void today(LinearLayout container, JSONArray today, boolean isOpenall){
		// Replaces container's content with a new day view of three sections, each a title block
		// and a table, filled from the given array, which holds either day's entries. An entry is
		// shown when its isshowed is not 1 or when isOpenall is true; shown entries with isshowed
		// 1 are labelled as ended and their time is greyed.
		try {
			//1.清空
			LinearLayout info_day_zaoshang;
			LinearLayout info_day_zhongwu;
			LinearLayout info_day_wanshang;
			TableLayout info_day_zaoshang_tab;
			TableLayout info_day_zhongwu_tab;
			TableLayout info_day_wanshang_tab;
			// Clearing first makes each redraw replace the previous day view.
			container.removeAllViews();
			//2.重新加载标题
			View info_day = LayoutInflater.from(_self).inflate(
					R.layout.m_filminfo_top_info_day, null);
			info_day_zaoshang = (LinearLayout) info_day.findViewById(R.id.m_filminfo_movie_day_zaoshang);
			info_day_zhongwu = (LinearLayout) info_day.findViewById(R.id.m_filminfo_movie_day_zhongwu);
			info_day_wanshang = (LinearLayout) info_day.findViewById(R.id.m_filminfo_movie_day_wanshang);
			info_day_zaoshang_tab = (TableLayout) info_day.findViewById(R.id.m_filminfo_movie_day_zaoshang_tab);
			info_day_zhongwu_tab = (TableLayout) info_day.findViewById(R.id.m_filminfo_movie_day_zhongwu_tab);
			info_day_wanshang_tab = (TableLayout) info_day.findViewById(R.id.m_filminfo_movie_day_wanshang_tab);
			//2.1表格宽度
			spanwidth = (int) Math.floor(windowWidth / 7);
			LinearLayout.LayoutParams info_day_zaoshang_tab_linearParams =(LinearLayout.LayoutParams) info_day_zaoshang_tab.getLayoutParams(); //取控件当前的布局参数 
			info_day_zaoshang_tab_linearParams.width = spanwidth*6;// 控件的宽强制设成spanwidth*6 
			info_day_zaoshang_tab.setLayoutParams(info_day_zaoshang_tab_linearParams); //使设置好的布局参数应用到控件 
			LinearLayout.LayoutParams info_day_zhongwu_tab_linearParams =(LinearLayout.LayoutParams) info_day_zaoshang_tab.getLayoutParams(); //取控件当前的布局参数 
			info_day_zhongwu_tab_linearParams.width = spanwidth*6;// 控件的宽强制设成spanwidth*6 
			info_day_zhongwu_tab.setLayoutParams(info_day_zhongwu_tab_linearParams); //使设置好的布局参数应用到控件 
			LinearLayout.LayoutParams info_day_wanshang_tab_linearParams =(LinearLayout.LayoutParams) info_day_zaoshang_tab.getLayoutParams(); //取控件当前的布局参数 
			info_day_wanshang_tab_linearParams.width = spanwidth*6;// 控件的宽强制设成spanwidth*6 
			info_day_wanshang_tab.setLayoutParams(info_day_wanshang_tab_linearParams); //使设置好的布局参数应用到控件 
			//3.加载场次			
			TableRow info_day_zaoshang_tab_tr = null;
			TableRow info_day_zhongwu_tab_tr = null;
			TableRow info_day_wanshang_tab_tr = null;
			int forNumA = 0;;
			int forNumB = 0;;
			int forNumC = 0;;
			// With an empty array no section is set visible here, and only the bare day view is
			// added.
			if(today.length()!=0){
				for (int j = 0; j < today.length(); j++) {
					JSONObject today_Key = new JSONObject(today.getString(j));
					// getLong throws if isshowed is missing, which ends the whole redraw and
					// leaves container empty.
					int isshowed = (int) today_Key.getLong("isshowed");
					if(isshowed!=1||isOpenall){
						View m_filminfo_top_info_item_today = LayoutInflater.from(_self).inflate(R.layout.m_filminfo_top_info_item_today, null);
						//设计宽度
						LinearLayout info_day_width = (LinearLayout) m_filminfo_top_info_item_today.findViewById(R.id.m_filminfo_movie_title_today_width);
						LinearLayout.LayoutParams info_day_linearParams =(LinearLayout.LayoutParams) info_day_width.getLayoutParams(); //取控件当前的布局参数 
						info_day_linearParams.width = spanwidth*2;// 控件的宽强制设成spanwidth*2 
						info_day_width.setLayoutParams(info_day_linearParams); //使设置好的布局参数应用到控件 
						//1.电影时间
						TextView m_filminfo_movie_title_today = (TextView) m_filminfo_top_info_item_today.findViewById(R.id.m_filminfo_movie_title_today);
						// The empty-string prefix turns the value into a String for setText.
						m_filminfo_movie_title_today.setText(""+today_Key.getString("time"));
						//自定义字体
			            m_filminfo_movie_title_today.setTypeface(typeFace);	
			            //2.结束时间
			            
			            TextView m_filminfo_movie_title_timeend = (TextView) m_filminfo_top_info_item_today.findViewById(R.id.m_filminfo_movie_title_timeend);
						if(isshowed==1){
							m_filminfo_movie_title_timeend.setText("已结束");
							//灰色
							m_filminfo_movie_title_today.setTextColor(Color.parseColor("#a5a5a5"));
						}else{
							m_filminfo_movie_title_timeend.setText(today_Key.getString("endtime")+"散场");
						}
						// times picks the section: 0 goes to zaoshang, 1 to zhongwu and any other
						// value to wanshang, and a section is made visible only once an entry
						// lands in it.
						int times = (int) today_Key.getLong("times");
						if(times == 0){
							info_day_zaoshang.setVisibility(View.VISIBLE);
							// The counters are kept per section, and every third entry (0, 3, 6,
							// ...) starts a new TableRow and adds it to the table, so five entries
							// with times 0 give rows of three and two.
							if(forNumA%3==0)info_day_zaoshang_tab_tr = new TableRow(_self);
							info_day_zaoshang_tab_tr.addView(m_filminfo_top_info_item_today);
							if(forNumA%3==0)info_day_zaoshang_tab.addView(info_day_zaoshang_tab_tr);
							forNumA++;
						}else if(times == 1){
							info_day_zhongwu.setVisibility(View.VISIBLE);
							if(forNumB%3==0)info_day_zhongwu_tab_tr = new TableRow(_self);
							info_day_zhongwu_tab_tr.addView(m_filminfo_top_info_item_today);
							if(forNumB%3==0)info_day_zhongwu_tab.addView(info_day_zhongwu_tab_tr);
							forNumB++;
						}else{
							info_day_wanshang.setVisibility(View.VISIBLE);
							if(forNumC%3==0)info_day_wanshang_tab_tr = new TableRow(_self);
							info_day_wanshang_tab_tr.addView(m_filminfo_top_info_item_today);
							if(forNumC%3==0)info_day_wanshang_tab.addView(info_day_wanshang_tab_tr);
							forNumC++;
						}
					}
				}
			}
			// The day view is added after all entries; a JSON error before this leaves container
			// empty.
			container.addView(info_day);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//如果有明天
	private void nextday(LinearLayout v,JSONObject json){
		try {
			v.removeAllViews();
			JSONArray nextday = ((JSONObject)json.get("schedules")).getJSONArray("nextday");
			if(nextday.length()!=0){
				for (int k = 0; k < nextday.length(); k++) {
					JSONObject nextday_Key = new JSONObject(nextday.getString(k));
					//容器
					View m_filminfo_top_info_item_today = LayoutInflater.from(_self).inflate(
							R.layout.m_filminfo_top_info_item_today, null);
					//1.电影时间
					TextView m_filminfo_movie_title_today = (TextView) m_filminfo_top_info_item_today.findViewById(R.id.m_filminfo_movie_title_today);
					m_filminfo_movie_title_today.setText(nextday_Key.getString("time")+"明天");
					v.addView(m_filminfo_top_info_item_today);
				}
			}
		} catch (Exception e) {
		}
	}
	//今日明日按钮
	private void daySelected(Button selected,Button other){
		// The chosen button gets the selected state and white text, and the other one loses it and
		// gets grey text.
		selected.setSelected(true); 
		selected.setTextColor(Color.parseColor("#ffffff"));
		other.setSelected(false);
		other.setTextColor(Color.parseColor("#7a7a7a"));
	}
	private void c_filminfo(View v,LinearLayout lv,JSONObject json){
		// The schedule is rebuilt before focus is requested on v.
		schedules(lv,json);
        // 使控件能获得焦点 
        v.setFocusable(true); 
        // While the user is touching the screen, requestFocus only works on a view that is
        // focusable in touch mode, so both flags are set before the two requests.
        v.setFocusableInTouchMode(true); 
        v.requestFocus(); 
        v.requestFocusFromTouch();
	}
	
	//包场
	private void isBuy(LinearLayout lv, final JSONObject json){
		// lv is the panel's purchase section, and its title is the cinema's briefname. Only the
		// first cargo's real_price is shown, and in both branches the button opens the cinema
		// screen with the cinema's id as the "id" extra, so only the price's visibility and the
		// label differ. A missing cargos array throws at once and leaves the section with its
		// layout defaults.
		try {
			//1.包场
			final JSONArray cargos = json.getJSONArray("cargos");
			
			//3.包场
			TextView aCargos_title = (TextView) lv.findViewById(R.id.m_filminfo_movie_cargos_title);
			LinearLayout aCargos_jiage = (LinearLayout) lv.findViewById(R.id.m_filminfo_movie_cargos_jiage);
			TextView aCargos_jiage_num = (TextView) lv.findViewById(R.id.m_filminfo_movie_cargos_jiage_num);
			Button aCargos_buy = (Button) lv.findViewById(R.id.m_filminfo_movie_cargos_buy);
			
			aCargos_title.setText(json.getString("briefname"));
			if (cargos.length() != 0) {
				JSONObject cargos_Key = new JSONObject(cargos.getString(0));
				aCargos_jiage.setVisibility(View.VISIBLE);
				// The price is padded with one space on each side.
				aCargos_jiage_num.setText(" "+Assist.subZeroAndDot(cargos_Key.getString("real_price"))+" ");
				aCargos_buy.setText("立即购买");
			    aCargos_buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(_self, cinemainfo.class);						
							intent.putExtra("id",json.getString("id"));
							_self.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}); 
			}else{
				aCargos_jiage.setVisibility(View.GONE);
				aCargos_buy.setText("进入影院");
				aCargos_buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(_self, cinemainfo.class);						
							intent.putExtra("id",json.getString("id"));
							_self.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Looks up a public static field of R.drawable by name. The argument to getInt is ignored for
     * a static field. Any failure, such as an unknown name, returns R.drawable.melvorio and logs
     * an error.
     */
    public int getResourceByReflect(String imageName){
        Class drawable = R.drawable.class;
        Field field = null;
        int r_id;
        try {
            field = drawable.getField(imageName);
            r_id = field.getInt(field.getName());
        } catch (Exception e) {
            r_id = R.drawable.melvorio;
            Log.e("ERROR", "PICTURE NOT　FOUND！");
        }
        return r_id;
    }
	//获得屏幕宽度
	public void winWidth(int num){
		// Only stores the width; views already built keep their sizes until today runs again on
		// the next selection, day change or toggle.
		windowWidth = num;
	}
}
