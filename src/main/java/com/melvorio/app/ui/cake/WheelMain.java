/*
 * Drives a three-wheel picker for a date and a half-hour time slot, covering thirteen months from
 * a start moment. initDateTimePicker must run first. It fixes the start fields, binds the
 * year-month, day and time wheels, and chains their listeners. A month change rebuilds the day and
 * time lists, and a day change rebuilds the time list. The current* fields mirror the wheel
 * selections through refreshCurrent, and getTime and getTimeInSec read them. How an index maps to
 * a value depends on whether the selection is still on the start month or start day.
 */
package com.melvorio.app.ui.cake;

import android.view.View;

import com.melvorio.R;
import com.melvorio.widget.wv.OnWheelChangedListener;
import com.melvorio.widget.wv.WheelAdapter;
import com.melvorio.widget.wv.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 滚轮控件工具类
 */
public class WheelMain {
	private View view;
	private WheelView wv_year_month;
	private WheelView wv_day;
	private WheelView wv_time;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private int currentHour;
	private int currentMinute;
	private int years = 10;
	private int startYear = 1990;
	private int startMonth = 1;
	private int startDay = 1;
	private int startHour = 0;
	private int startMinute = 0;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public WheelMain(View view) {
		super();
		this.view = view;
		setView(view);
	}

	/**
	 * Minutes are floored to a half hour: 47 gives 30, and 29 gives 0. The start and current
	 * fields get the same values, which the adapters later compare to decide where their lists
	 * begin.
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		this.currentYear = year;
		this.startYear = year;
		this.currentMonth = month;
		this.startMonth = month;
		this.currentDay = day;
		this.startDay = day;
		this.currentHour = h;
		this.startHour = h;
		this.currentMinute = m / 30 * 30;
		this.startMinute = m / 30 * 30;
		wv_year_month = (WheelView) view.findViewById(R.id.year_month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_time = (WheelView) view.findViewById(R.id.time);

		wv_year_month.setAdapter(new YearMonthAdapter());
		wv_year_month.setLabel("月　");
		wv_year_month.addChangingListener(new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// 年月变化后更新日和时间的adapter
				currentYear = getYear(newValue);
				currentMonth = getMonth(newValue);
				DayAdapter dayAdapter = new DayAdapter(currentYear, currentMonth);
				wv_day.setAdapter(dayAdapter);
				// Clamps a selection that no longer fits. For example, index 30 in a 31-day month
				// moved to a 28-item list lands on index 27.
				int maxDayLen = dayAdapter.getItemsCount() - 1;
				if (wv_day.getCurrentItem() > maxDayLen) {
					wv_day.setCurrentItem(maxDayLen);
				}
				// This must run before the time adapter is built, so currentDay reflects the
				// clamped index under the new month's mapping.
				refreshCurrent();
				TimeAdapter timeAdapter = new TimeAdapter(currentYear,
						currentMonth, currentDay);
				wv_time.setAdapter(timeAdapter);
				int maxTimeLen = timeAdapter.getItemsCount() - 1;
				if (wv_time.getCurrentItem() > maxTimeLen) {
					wv_time.setCurrentItem(maxTimeLen);
				}
				refreshCurrent();
			}
		});

		wv_day.setAdapter(new DayAdapter(currentYear, currentMonth));
		wv_day.setLabel("日　");
		wv_day.addChangingListener(new OnWheelChangedListener() {

			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// currentYear and currentMonth are already current here, so getDay maps the index
				// correctly before the time list is rebuilt.
				currentDay = getDay(newValue);
				TimeAdapter timeAdapter = new TimeAdapter(currentYear,
						currentMonth, currentDay);
				wv_time.setAdapter(timeAdapter);
				int maxTimeLen = timeAdapter.getItemsCount() - 1;
				if (wv_time.getCurrentItem() > maxTimeLen) {
					wv_time.setCurrentItem(maxTimeLen);
				}
				refreshCurrent();
			}
		});

		wv_time.setAdapter(new TimeAdapter(currentYear, currentMonth,
				currentDay));
		wv_time.setLabel("　　");
		wv_time.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				refreshCurrent();
			}
		});
		refreshCurrent();
	}

	private class DayAdapter implements WheelAdapter {
		private String[] months_big = new String[] { "1", "3", "5", "7", "8",
				"10", "12" };
		private String[] months_little = new String[] { "4", "6", "9", "11" };

		private int currentYear;
		private int currentMonth;
		private int days;
		private boolean isLeapYear;

		public DayAdapter(int currentYear, int currentMonth) {
			this.currentYear = currentYear;
			this.currentMonth = currentMonth;
			isLeapYear = isLeapYear(currentYear);
			// The month is matched as a string against the two lists. Any other month is treated
			// as February.
			if (Arrays.asList(months_big).contains(currentMonth + ""))
				days = 31;
			else if (Arrays.asList(months_little).contains(currentMonth + ""))
				days = 30;
			else
				days = isLeapYear ? 29 : 28;
		}

		@Override
		public int getItemsCount() {
			// In the start month the list begins at startDay. A 31-day month with startDay 20
			// gives 12 items, and index 0 is day 20.
			if (currentYear == startYear && currentMonth == startMonth)
				return days - startDay + 1;
			else
				return days;
		}

		@Override
		public String getItem(int index) {
			return getDay(index) + "";
		}

		@Override
		public int getMaximumLength() {
			return 10;
		}
	}

	private class TimeAdapter implements WheelAdapter {
		private int currentYear;
		private int currentMonth;
		private int currentDay;

		public TimeAdapter(int currentYear, int currentMonth, int currentDay) {
			this.currentYear = currentYear;
			this.currentMonth = currentMonth;
			this.currentDay = currentDay;
		}

		@Override
		public int getItemsCount() {
			// On the start day the slots run from the start time to 22:30: a start of 10:00 gives
			// 26 items, and 10:30 gives 25. Other days get 28 slots, from 09:00 to 22:30.
			if (currentYear == startYear && currentMonth == startMonth
					&& currentDay == startDay)
				if (startMinute == 0)
					return (22 - startHour + 1) * 2;
				else if (startMinute == 30)
					return (22 - startHour + 1) * 2 - 1;
				else
					return (22 - startHour + 1) * 2;
			else
				return 28;
		}

		@Override
		public String getItem(int index) {
			// getHour and getMinite read the outer current fields, not this adapter's. Those
			// fields must name the same day as this adapter for the labels to match the count.
			return String.format("%02d", getHour(index)) + ":"
					+ String.format("%02d", getMinite(index));
		}

		@Override
		public int getMaximumLength() {
			return 10;
		}
	}

	// Time methods
	private int getHour(int index) {
		// With a half-hour start, index 0 is the start itself. With startHour 10, index 0 is
		// 10:30, index 1 is 11:00 and index 24 is 22:30.
		if (currentYear == startYear && currentMonth == startMonth
				&& currentDay == startDay)
			if (startMinute == 30)
				return startHour + (index + 1) / 2;
			else
				return startHour + index / 2;
		else
			return index / 2 + 9;
	}

	// Time methods
	private int getMinite(int index) {
		if (currentYear == startYear && currentMonth == startMonth
				&& currentDay == startDay)
			if (startMinute == 30)
				return index % 2 == 0 ? 30 : 0;
			else
				return index % 2 == 0 ? 0 : 30;
		else
			return index % 2 == 0 ? 0 : 30;
	}

	// Date methods
	private int getDay(int index) {
		if (currentYear == startYear && currentMonth == startMonth)
			return startDay + index;
		else
			return index + 1;
	}

	private int getYear(int index) {
		// With startMonth 11, index 1 stays in the start year (December). Index 2 gives
		// (11+2-1)/12 = 1, which is the next year.
		return startYear + (startMonth + index - 1) / 12;
	}

	private int getMonth(int index) {
		int month = (startMonth + index) % 12;
		// A remainder of 0 from the modulo stands for December.
		if (month == 0)
			month = 12;
		return month;
	}

	private class YearMonthAdapter implements WheelAdapter {

		@Override
		public int getItemsCount() {
			return 13;
		}

		@Override
		public String getItem(int index) {
			int y_index = 0;
			int m_index = startMonth + index;

			y_index = startYear + (m_index - 1) / 12;
			m_index = (startMonth + index) % 12;
			if (m_index == 0)
				m_index = 12;

			String r;
			// The year prefix appears on the first item and on each January. Other items show only
			// the month, padded to two columns.
			if (index == 0 || m_index == 1)
				r = y_index + " 年 ";
			else
				r = "";
			r += String.format("%2d", m_index);
			return r;
		}

		@Override
		public int getMaximumLength() {
			return 10;
		}
	}

	/**
	 * Year and month must be set first, because getDay, getHour and getMinite compare them with
	 * the start.
	 */
	private void refreshCurrent() {
		// year/month at first
		currentYear = getYear(wv_year_month.getCurrentItem());
		currentMonth = getMonth(wv_year_month.getCurrentItem());
		currentDay = getDay(wv_day.getCurrentItem());
		currentHour = getHour(wv_time.getCurrentItem());
		currentMinute = getMinite(wv_time.getCurrentItem());
	}

	private boolean isLeapYear(int year) {
		// (year & 3) == 0 tests divisibility by 4 for non-negative years. Century years count only
		// when divisible by 400.
		return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
	}

	public String getTime() {
		Calendar c = new GregorianCalendar(currentYear, currentMonth - 1,
				currentDay, currentHour, currentMinute, 0);
		int nowYear = new GregorianCalendar(Locale.CHINA).get(Calendar.YEAR);
		SimpleDateFormat sdf;
		// The year is left out when it equals the year on the device clock.
		if (currentYear == nowYear) {
			sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
		} else {
			sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
		}
		return sdf.format(c.getTime());
	}

	public long getTimeInSec() {
		Calendar c = new GregorianCalendar(Locale.CHINA);
		// set() keeps the current time's milliseconds, and the division by 1000 drops them. The
		// result is seconds since the epoch in the default time zone.
		c.set(currentYear, currentMonth - 1, currentDay, currentHour, currentMinute, 0);
		return c.getTimeInMillis() / 1000;
	}
}
