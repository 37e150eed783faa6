package com.melvorio.app.adapter;

import android.content.Context;
import android.graphics.Paint;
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

/**
 * Search result rows for {@code so}: each element of the o2osearch {@code cargo} array is a cargo
 * like those of the guess-you-like list, so it is shown with the same row layout
 * (a_guess_you_like_item): cover, title, intro, price (struck through), member price, and the
 * time-limit, subsidy, sold-count, reserve and limit-buy tags. A missing key leaves its view empty
 * or hidden instead of stopping the row.
 */
public class soAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<JSONObject> mData;

	public soAdapter(ArrayList<JSONObject> data, Context context) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_guess_you_like_item,
					parent, false);
		}
		JSONObject no = mData.get(position);

		ImageView cover = (ImageView) convertView.findViewById(R.id.cargo_cover_url);
		TextView title = (TextView) convertView.findViewById(R.id.cargo_wap_title);
		TextView intro = (TextView) convertView.findViewById(R.id.cargo_wap_intro);
		TextView price = (TextView) convertView.findViewById(R.id.cargo_price);
		TextView privilege = (TextView) convertView.findViewById(R.id.cargo_privilege);
		TextView timeLimit = (TextView) convertView.findViewById(R.id.cargo_oc_iftimelimit);
		TextView subsidy = (TextView) convertView.findViewById(R.id.cargo_subsidy);
		TextView paidNum = (TextView) convertView.findViewById(R.id.cargo_paid_num);
		TextView limitBuyWay = (TextView) convertView.findViewById(R.id.cargo_limit_buy_way);
		ImageView reserve = (ImageView) convertView.findViewById(R.id.cargo_oc_ifreserve);

		title.setText(no.optString("cargo_wap_title"));
		intro.setText(no.optString("cargo_wap_intro"));

		String p = no.optString("cargo_price");
		price.setText(p.length() == 0 ? "" : "￥" + Assist.subZeroAndDot(p));
		price.getPaint().setFlags(price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		String pv = no.optString("cargo_privilege");
		privilege.setText(pv.length() == 0 ? "" : Assist.subZeroAndDot(pv));

		// Same tag rules as the guess-you-like rows.
		timeLimit.setVisibility("0".equals(no.optString("cargo_oc_iftimelimit"))
				? View.VISIBLE : View.GONE);
		String sub = no.optString("cargo_subsidy", "0");
		if (sub.length() > 0 && !"0".equals(sub)) {
			subsidy.setVisibility(View.VISIBLE);
			subsidy.setText("拍下立减" + sub + "元");
		} else {
			subsidy.setVisibility(View.GONE);
		}
		String paid = no.optString("cargo_paid_num", "0");
		if (paid.length() > 0 && !"0".equals(paid)) {
			paidNum.setVisibility(View.VISIBLE);
			paidNum.setText("已售" + paid);
		} else {
			paidNum.setVisibility(View.GONE);
		}
		reserve.setVisibility("0".equals(no.optString("cargo_oc_ifreserve"))
				? View.VISIBLE : View.GONE);
		limitBuyWay.setVisibility("3".equals(no.optString("cargo_limit_buy_way"))
				? View.VISIBLE : View.GONE);

		cover.setImageDrawable(null);
		String url = no.optString("cargo_cover_url");
		if (url.length() > 0) {
			Assist.loadImage(cover, url);
		}
		return convertView;
	}
}
