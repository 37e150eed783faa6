/*
 * Renders a list of cinemas, one row per JSON object, each showing the cinema name, a call button,
 * its group-buy offers and a strip of film posters with the chosen film's showtimes. getView
 * rebuilds the whole row from JSON on every call. cargosfun fills the offer box, while schedules
 * and today build the schedule panel for one film and regroup its showtimes into three-column
 * tables whenever a day button, the ended-screenings toggle or a poster is tapped. Expand and
 * collapse state lives in the "1"/"2" tags of the toggle text views. Showtime cell widths come
 * from the width passed in through winWidth, which should be set before rows are drawn.
 */
package com.melvorio.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.ui.detail;
import com.melvorio.app.ui.movie.filmdetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class movieCinemainfoAdapter extends BaseAdapter {

	/**
	 * One JSON object per row, each read for its "cinemainfo" object in getView; the list is held
	 * by reference, not copied.
	 */
	private ArrayList<JSONObject> _jo;
	private Context _self;
	/**
	 * Set through winWidth and 0 until then, which makes every showtime table and cell width 0 in
	 * today.
	 */
	private int windowWidth = 0;
	/**
	 * Loaded once in init and applied to every showtime label.
	 */
	private Typeface typeFace;
	/**
	 * One seventh of windowWidth, recomputed on each today call and reused there for table and
	 * cell widths.
	 */
	private int spanwidth;

	public movieCinemainfoAdapter(ArrayList<JSONObject> jo, Context self) {
		_self = self;
		_jo = jo;
		init();
	}

	/**
	 * Called from the constructor after _self is assigned, since reading the asset font needs the
	 * context.
	 */
	public void init() {
		typeFace = Typeface.createFromAsset(_self.getAssets(),
				"fonts/DIGITAL-7MONO.TTF");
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
	 * Rows never take list clicks themselves; taps are handled by listeners on views inside each
	 * row.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row is always rebuilt. A recycled view keeps only its outer container, which is
		// emptied next so old cinema content never stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(_self).inflate(
					R.layout.m_cinemainfo_container, null);
		}
		LinearLayout m_cinemainfo_container = (LinearLayout) convertView
				.findViewById(R.id.m_cinemainfo_container);
		m_cinemainfo_container.removeAllViews();
		// Any JSON or cast failure jumps to the catch. Because the built top view is added only at
		// the end, such a row is left empty rather than half filled.
		try {
			JSONObject no = _jo.get(position);
			JSONObject cinemainfo = (JSONObject) no.get("cinemainfo");

			JSONArray film_info = cinemainfo.getJSONArray("film_info");
			View m_cinemainfo_top = LayoutInflater.from(_self).inflate(
					R.layout.m_cinemainfo_top, null);

			/* 第一部分 */
			TextView m_cinemainfo_longtitle = (TextView) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_longtitle);
			m_cinemainfo_longtitle.setText(cinemainfo.getString("briefname"));

			// Only the first number of cinema_telephone is dialled; an empty array throws here and
			// the whole row stays empty.
			final String PhoneNum = "" + cinemainfo.getJSONArray("cinema_telephone").getString(0);

			m_cinemainfo_top.findViewById(R.id.m_cinemainfo_phone)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							phoneCall(PhoneNum);
						}
					});// 打电话

			final JSONArray cargos = cinemainfo.getJSONArray("cargos");
			final LinearLayout m_cinemainfo_top_cargos = (LinearLayout) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_top_cargos);
			final LinearLayout cargoOpenall = (LinearLayout) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_cargo_openall);
			final TextView cargoOpenallText = (TextView) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_cargo_openall_text);
			final ImageView cargoOpenallImg = (ImageView) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_cargo_openall_img);
			// Tag "1" means collapsed and "2" expanded; it is reset on each rebuild, so a recycled
			// row starts collapsed.
			cargoOpenallText.setTag("1");
			
			if (cargos.length() != 0) {
				m_cinemainfo_top_cargos.setVisibility(View.VISIBLE);
				// The collapsed state shows the first two offers. With exactly one offer,
				// cargosfun's second getString throws and is caught, so only that one appears.
				cargosfun(cargos, m_cinemainfo_top_cargos, 2);

				// The toggle appears only when something is hidden; for example, five offers show
				// two, and the label counts all five.
				if (cargos.length() > 2) {
					cargoOpenall.setVisibility(View.VISIBLE);
					cargoOpenallText.setText("点击查看全部" + cargos.length() + "条团购");
					cargoOpenall.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Each tap flips the tag and redraws the box with either all offers or
							// the first two; cargosfun clears the box first, so items are not
							// duplicated.
							if ("1".equals(cargoOpenallText.getTag())) {
								cargoOpenallText.setTag("2");
								cargoOpenallText.setText("点击收起团购");
								cargoOpenallImg.setSelected(true);
								cargosfun(cargos, m_cinemainfo_top_cargos,
										cargos.length());
							} else {
								cargoOpenallText.setTag("1");
								cargoOpenallText.setText("点击查看全部"
										+ cargos.length() + "条团购");
								cargoOpenallImg.setSelected(false);
								cargosfun(cargos, m_cinemainfo_top_cargos, 2);
							}
						}
					});
				} else {
					cargoOpenall.setVisibility(View.GONE);
				}

			} else {
				m_cinemainfo_top_cargos.setVisibility(View.GONE);
			}

			/* 第二部分 */
			final LinearLayout m_cinemainfo_box = (LinearLayout) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_box);
			final LinearLayout m_cinemainfo_noinfo = (LinearLayout) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_noinfo);
			LinearLayout m_cinemainfo_top_view = (LinearLayout) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_top_view);
			final LinearLayout m_cinemainfo_movie_view = (LinearLayout) m_cinemainfo_top
					.findViewById(R.id.m_cinemainfo_movie_view);
			if (film_info.length() != 0) {
				m_cinemainfo_box.setVisibility(View.VISIBLE);
				m_cinemainfo_noinfo.setVisibility(View.GONE);
				for (int i = 0; i < film_info.length(); i++) {
					final View m_cinemainfo_top_item = LayoutInflater.from(_self)
							.inflate(R.layout.m_cinemainfo_top_item, null);
					// Each element is reparsed from its string form into a fresh object, which the
					// click listener below captures for this poster.
					final JSONObject film_info_Key = new JSONObject(
							film_info.getString(i));

					/* 第二部分(电影展示) */
					final ImageView pic_url = (ImageView) m_cinemainfo_top_item
							.findViewById(R.id.m_cinemainfo_ImageView);
					Assist.loadMovieImage(pic_url, film_info_Key.getString("pic_url"));

					// The first film's schedule is shown when the row is built. Other films show
					// theirs only when their poster is tapped, and each tap replaces the panel
					// content.
					if (i == 0) {
						schedules(m_cinemainfo_movie_view, film_info_Key);

						View m_cinemainfo_showtimer_pic = m_cinemainfo_top_item
								.findViewById(R.id.m_cinemainfo_showtimer_pic);
						c_cinemainfo(m_cinemainfo_showtimer_pic,
								m_cinemainfo_movie_view, film_info_Key);
					}

					m_cinemainfo_top_item
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									View m_cinemainfo_showtimer_pic = m_cinemainfo_top_item
											.findViewById(R.id.m_cinemainfo_showtimer_pic);
									c_cinemainfo(m_cinemainfo_showtimer_pic,
											m_cinemainfo_movie_view,
											film_info_Key);
								}
							}); // end onClick

					m_cinemainfo_top_view.addView(m_cinemainfo_top_item);
				}// end for
			} else {
				// With no films, the schedule box is hidden and the empty-state layout is shown
				// instead.
				m_cinemainfo_box.setVisibility(View.GONE);
				m_cinemainfo_noinfo.setVisibility(View.VISIBLE);
			}

			m_cinemainfo_container.addView(m_cinemainfo_top);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	// Resolves the drawable resource id given as the <img> source
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			// The source is the decimal resource id that schedules writes into the img tag, so
			// parseInt yields the 3D or 2D badge id. Bounds are set to the intrinsic size so the
			// image span can size and draw it.
			int rId = Integer.parseInt(source);
			Drawable drawable = _self.getResources().getDrawable(rId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;

		}

	};

	/**
	 * Replaces the contents of lv with the schedule panel for one film: a title with a badge, a
	 * short intro, a today/next-day switch and the showtime grid from today. Listeners capture
	 * json and the day arrays, so later taps still work after getView returns. A missing key
	 * throws JSONException, which is caught after lv has already been cleared, leaving the panel
	 * empty.
	 */
	private void schedules(LinearLayout lv, final JSONObject json) {
		try {
			lv.removeAllViews();
			View m_cinemainfo_top_info_item = LayoutInflater.from(_self)
					.inflate(R.layout.m_cinemainfo_top_info_item, null);
			LinearLayout m_cinemainfo_title = (LinearLayout) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_title);
			TextView m_cinemainfo_movie_title = (TextView) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_title);

			// The badge is an inline image: its resource id is embedded as the img source and
			// resolved by imageGetter.
			if (json.getBoolean("is3d")) {
				String m_cinemainfo_movie_title_text = json.getString("film_name")
						+ "<img src=\"" + R.drawable.movie_3d + "\" />";
				m_cinemainfo_movie_title.setText(Html.fromHtml(
						m_cinemainfo_movie_title_text, imageGetter, null));
			} else {
				String m_cinemainfo_movie_title_text = json.getString("film_name")
						+ "<img src=\"" + R.drawable.movie_2d + "\" />";
				m_cinemainfo_movie_title.setText(Html.fromHtml(
						m_cinemainfo_movie_title_text, imageGetter, null));
			}

			TextView m_cinemainfo_desc = (TextView) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_desc);

			m_cinemainfo_desc.setText(json.getString("film_short_intro"));

			// Opens the film detail screen with film_id; a missing id makes the tap do nothing.
			m_cinemainfo_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(_self, filmdetail.class);
						intent.putExtra("id", json.getString("film_id"));
						_self.startActivity(intent);
					} catch (Exception e) {
					}
				}
			});

			final LinearLayout m_cinemainfo_movie_schedules = (LinearLayout) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_schedules);
			m_cinemainfo_movie_schedules.removeAllViews();

			final Button bToday = (Button) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_today);
			final Button bNextday = (Button) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_nextday);
			JSONObject schedules = (JSONObject) json.get("schedules");

			final JSONArray today = schedules.getJSONArray("today");
			final JSONArray nextday = schedules.getJSONArray("nextday");

			final LinearLayout bOpenall = (LinearLayout) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_openall);
			final TextView bOpenallText = (TextView) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_openall_text);
			final ImageView bOpenallImg = (ImageView) m_cinemainfo_top_info_item
					.findViewById(R.id.m_cinemainfo_movie_openall_img);
			bOpenallText.setTag("1");

			// A value of 1 means the day has ended screenings, so the toggle to reveal them is
			// shown; any other value hides it.
			final int ishasshowed = (int) json.getLong("hasshowed");

			if (ishasshowed == 1) {
				bOpenall.setVisibility(View.VISIBLE);
				bOpenall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tag "1" is collapsed, so a tap expands by rebuilding today's grid with
						// ended screenings included, and the next tap rebuilds it without them.
						// Both branches reselect the today button because the toggle always works
						// on today's array.
						if ("1".equals(bOpenallText.getTag())) {
							bOpenallText.setTag("2");
							bOpenallText.setText("收起已结束场次");
							bOpenallImg.setSelected(true);
							daySelected(bToday, bNextday);
							today(m_cinemainfo_movie_schedules, today, true);
						} else {
							bOpenallText.setTag("1");
							bOpenallText.setText("展开已结束场次");
							bOpenallImg.setSelected(false);
							daySelected(bToday, bNextday);
							today(m_cinemainfo_movie_schedules, today, false);
						}
					}
				});
			} else {
				bOpenall.setVisibility(View.GONE);
			}

			// Initial state: today selected, ended screenings hidden, and the toggle label and
			// arrow collapsed.
			today(m_cinemainfo_movie_schedules, today, false);
			daySelected(bToday, bNextday);
			bOpenallText.setText("展开已结束场次");
			bOpenallImg.setSelected(false);
			bToday.setText(json.getString("todaytimestr"));
			bNextday.setText(json.getString("nextdaytimestr"));

			// Returning to today always shows the collapsed grid and restores the toggle only when
			// the film has ended screenings.
			bToday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					daySelected(bToday, bNextday);
					today(m_cinemainfo_movie_schedules, today, false);
					if (ishasshowed == 1) {
						bOpenallText.setText("展开已结束场次");
						bOpenallImg.setSelected(false);
						bOpenall.setVisibility(View.VISIBLE);
					} else {
						bOpenall.setVisibility(View.GONE);
					}
				}
			});

			// With no next-day showtimes the button is hidden and gets no listener. Choosing next
			// day hides the toggle and passes false, so entries flagged as ended are left out
			// there as well.
			if (nextday.length() == 0) {
				bNextday.setVisibility(View.GONE);
			} else {
				bNextday.setVisibility(View.VISIBLE);

				bNextday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						daySelected(bNextday, bToday);
						today(m_cinemainfo_movie_schedules, nextday, false);
						bOpenall.setVisibility(View.GONE);
					}
				});
			}

			lv.addView(m_cinemainfo_top_info_item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds v with one day's showtimes split into three sections by the times field: 0, 1, or
	 * any other value. Entries with isshowed 1 are skipped unless isOpenall is true, in which case
	 * they appear greyed and labelled as ended. A section is made visible here only when a
	 * showtime lands in it; an empty array still adds the day view but reveals no section.
	 */
	@SuppressLint("NewApi")
	private void today(LinearLayout v, JSONArray today, boolean isOpenall) {
		v.removeAllViews();

		View info_day = LayoutInflater.from(_self).inflate(
				R.layout.m_cinemainfo_top_info_day, null);
		LinearLayout day_zaoshang = (LinearLayout) info_day
				.findViewById(R.id.m_cinemainfo_movie_day_zaoshang);
		LinearLayout day_zhongwu = (LinearLayout) info_day
				.findViewById(R.id.m_cinemainfo_movie_day_zhongwu);
		LinearLayout day_wanshang = (LinearLayout) info_day
				.findViewById(R.id.m_cinemainfo_movie_day_wanshang);

		TableLayout day_zaoshang_tab = (TableLayout) info_day
				.findViewById(R.id.m_cinemainfo_movie_day_zaoshang_tab);
		TableLayout day_zhongwu_tab = (TableLayout) info_day
				.findViewById(R.id.m_cinemainfo_movie_day_zhongwu_tab);
		TableLayout day_wanshang_tab = (TableLayout) info_day
				.findViewById(R.id.m_cinemainfo_movie_day_wanshang_tab);

		TableRow day_zaoshang_tab_tr = null;
		TableRow day_zhongwu_tab_tr = null;
		TableRow day_wanshang_tab_tr = null;
		
		/*
		 * 窗口宽度分为7份，表格占6份，每个场次占2份（每行3个）
		 */
		spanwidth =  (int) Math.floor(windowWidth / 7);
		// With windowWidth 1080, spanwidth above is 154 (the int division truncates before
		// Math.floor), so each table is set to 924 and each cell below to 308.
		LinearLayout.LayoutParams day_zaoshang_tab_linearParams = (LinearLayout.LayoutParams) day_zaoshang_tab
				.getLayoutParams();
		day_zaoshang_tab_linearParams.width = spanwidth * 6; 
		day_zaoshang_tab.setLayoutParams(day_zaoshang_tab_linearParams);
		
		LinearLayout.LayoutParams day_zhongwu_tab_linearParams = (LinearLayout.LayoutParams) day_zaoshang_tab
				.getLayoutParams();
		day_zhongwu_tab_linearParams.width = spanwidth * 6; 
		day_zhongwu_tab.setLayoutParams(day_zhongwu_tab_linearParams);
		
		LinearLayout.LayoutParams day_wanshang_tab_linearParams = (LinearLayout.LayoutParams) day_zaoshang_tab
				.getLayoutParams();
		day_wanshang_tab_linearParams.width = spanwidth * 6; 
		day_wanshang_tab.setLayoutParams(day_wanshang_tab_linearParams);

		// These count the cells placed in each section so far; every count divisible by 3 starts a
		// new TableRow.
		int forNumA = 0;
		int forNumB = 0;
		int forNumC = 0;

		if (today.length() == 0) {

		} else {
			for (int j = 0; j < today.length(); j++) {
				try {
					// A bad entry is logged and skipped, and the rest of the day still renders.
					JSONObject today_Key = new JSONObject(today.getString(j));
					final int isshowed = (int) today_Key.getLong("isshowed");

					if (isshowed == 1 && !isOpenall) {

					} else {
						View m_cinemainfo_top_info_item_today = LayoutInflater
								.from(_self).inflate(
										R.layout.m_cinemainfo_top_info_item_today,
										null);
						
						LinearLayout day_width = (LinearLayout)m_cinemainfo_top_info_item_today.findViewById(R.id.m_cinemainfo_movie_title_today_width);
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) day_width.getLayoutParams();
						linearParams.width = spanwidth * 2; 
						day_width.setLayoutParams(linearParams);
						
						
						TextView m_cinemainfo_movie_title_today = (TextView) m_cinemainfo_top_info_item_today
								.findViewById(R.id.m_cinemainfo_movie_title_today);
						m_cinemainfo_movie_title_today.setText(""
								+ today_Key.getString("time"));
						m_cinemainfo_movie_title_today.setTypeface(typeFace);

						TextView m_cinemainfo_movie_title_timeend = (TextView) m_cinemainfo_top_info_item_today
								.findViewById(R.id.m_cinemainfo_movie_title_timeend);

						// Ended entries reach here only when isOpenall is true; they are greyed
						// out and show no end time.
						if (isshowed == 1) {
							m_cinemainfo_movie_title_timeend.setText("已结束");
							m_cinemainfo_movie_title_today.setTextColor(Color
									.parseColor("#a5a5a5"));
						} else {
							m_cinemainfo_movie_title_timeend
									.setText(today_Key.getString("endtime")
											+ "散场");
						}

						// Each section keeps its own counter, so its rows fill independently of
						// the others.
						int times = (int) today_Key.getLong("times");
						if (times == 0) { // 早上
							day_zaoshang.setVisibility(View.VISIBLE);

							// For example, cells 0, 1 and 2 share the first row and cell 3 opens a
							// second. A new row is added to the table as soon as it is created, so
							// cells appended to it later still show.
							if (forNumA % 3 == 0) {
								day_zaoshang_tab_tr = new TableRow(_self);
							}

							day_zaoshang_tab_tr
									.addView(m_cinemainfo_top_info_item_today);

							if (forNumA % 3 == 0) {
								day_zaoshang_tab.addView(day_zaoshang_tab_tr);
							}

							forNumA++;

						} else if (times == 1) { // 下午
							day_zhongwu.setVisibility(View.VISIBLE);
							if (forNumB % 3 == 0) {
								day_zhongwu_tab_tr = new TableRow(_self);
							}

							day_zhongwu_tab_tr
									.addView(m_cinemainfo_top_info_item_today);
							if (forNumB % 3 == 0) {
								day_zhongwu_tab.addView(day_zhongwu_tab_tr);
							}
							forNumB++;
						} else { // 晚上
							day_wanshang.setVisibility(View.VISIBLE);
							if (forNumC % 3 == 0) {
								day_wanshang_tab_tr = new TableRow(_self);
							}

							day_wanshang_tab_tr
									.addView(m_cinemainfo_top_info_item_today);
							if (forNumC % 3 == 0) {
								day_wanshang_tab.addView(day_wanshang_tab_tr);
							}
							forNumC++;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		v.addView(info_day);
	}

	/**
	 * Callers pass the tapped button first: a becomes selected with white text, and b becomes
	 * unselected with grey text.
	 */
	private void daySelected(Button a, Button b) {
		a.setSelected(true);
		a.setTextColor(Color.parseColor("#ffffff"));
		b.setSelected(false);
		b.setTextColor(Color.parseColor("#7a7a7a"));
	}

	/**
	 * Fills lv with the film's schedule, then gives focus to v, the showtimer marker inside that
	 * film's poster item, including in touch mode through requestFocusFromTouch.
	 */
	private void c_cinemainfo(View v, LinearLayout lv, JSONObject json) {

		schedules(lv, json);

		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.requestFocusFromTouch();
	}

	/**
	 * today reads windowWidth each time it builds a grid, so this should be called before rows are
	 * drawn.
	 */
	public void winWidth(int num) {
		windowWidth = num;
	}
	
	/**
	 * Clears the box inside ll and inflates offers 0 to num-1, each opening the deal detail screen
	 * with its cargo_id and cover URL. An index past the array's end throws and is caught per
	 * item, so a num larger than the array shows all the offers there are.
	 */
	private void cargosfun(JSONArray cargos, LinearLayout ll, int num) {
		final LinearLayout cargoBoxLayout = (LinearLayout) ll
				.findViewById(R.id.m_cinemainfo_top_box);
		cargoBoxLayout.removeAllViews();

		for (int i = 0; i < num; i++) {
			try {
				View cargoItem = LayoutInflater.from(_self).inflate(
						R.layout.m_cinemainfo_top_cargo_item, null);
				final JSONObject cargoKey = new JSONObject(cargos.getString(i));

				LinearLayout m_cinemainfo_cargo_piao = (LinearLayout) cargoItem
						.findViewById(R.id.m_cinemainfo_cargo_piao);
				// A backcolor of "1" leaves m_cinemainfo_cargo_piao unselected; any other value
				// selects it.
				if ("1".equals(cargoKey.getString("backcolor"))) {
					m_cinemainfo_cargo_piao.setSelected(false);
				} else {
					m_cinemainfo_cargo_piao.setSelected(true);
				}

				TextView m_cinemainfo_cargo_title = (TextView) cargoItem
						.findViewById(R.id.m_cinemainfo_cargo_title);
				TextView m_cinemainfo_cargo_desc = (TextView) cargoItem
						.findViewById(R.id.m_cinemainfo_cargo_desc);
				TextView m_cinemainfo_cargo_price = (TextView) cargoItem
						.findViewById(R.id.m_cinemainfo_cargo_price);

				m_cinemainfo_cargo_desc.setText(cargoKey
						.getString("cargo_wap_intro"));

				m_cinemainfo_cargo_title.setText(cargoKey
						.getString("cargo_basic_title"));

				m_cinemainfo_cargo_price.setText(Assist.subZeroAndDot(cargoKey
						.getString("real_price")));

				cargoItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(_self, detail.class);
							intent.putExtra("detail_id",
									cargoKey.getString("cargo_id"));
							intent.putExtra("shareIMG",cargoKey.getString("cargo_cover_url") );
							_self.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				cargoBoxLayout.addView(cargoItem);
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call,
	 * so no call permission is needed.
	 */
	private void phoneCall(String phoneNo) {// 拨打电话，第一个参数是打电话的意思，第二个是打电话的路径
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + phoneNo));
		_self.startActivity(intent);

	}

}
