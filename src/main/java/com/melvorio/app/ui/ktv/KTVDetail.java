/*
 * Shows the detail screen for one merchant, whose id arrives in the launching intent's "om_id"
 * extra. onCreate wires the header and share button, then starts PullKTVDetailData, which posts
 * the id to the detail endpoint and, on a "success" reply, fills the header, intro, address, phone
 * and the first two cargo rows through loadCargoList. The same reply also fills the share text
 * fields, and a second background task builds shareBitmap from the logo. The share popup reads
 * those fields only when a channel is tapped, so a share made before loading finishes passes them
 * still unset. isOpenBox is cleared when the popup opens and set again on dismiss, so only one
 * popup is shown at a time.
 */
package com.melvorio.app.ui.ktv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvorio.R;
import com.melvorio.amap.PositionActivity;
import com.melvorio.app.Assist;
import com.melvorio.app.mode.Position;
import com.melvorio.app.ui.BaseActivity;
import com.melvorio.app.ui.detail;
import com.melvorio.weibo.WBShare;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KTVDetail extends BaseActivity {
	/**
	 * Line count the intro is set back to in the collapse branch of the intro toggle.
	 */
	private final static int INIT_MAXLINES = 4;
	
	/**
	 * True while the intro is treated as collapsed; the introMore click flips it.
	 */
	private boolean isInitLines = true;
	private Handler mHandler = new Handler();
	private String om_id;
	public String detail_id = "";
	private JSONObject cargoobj;
	protected WebView webview;

	public JSONObject getCargoobj() {
		return cargoobj;
	}

	public void setCargoobj(JSONObject cargoobj) {
		this.cargoobj = cargoobj;
	}

	private ImageView shareTvPic;
	private LinearLayout shareTv;

	private View sharetvView;
	private PopupWindow sharePopWin;
	private RelativeLayout Coverlayer;
	private String shareTitle;
	private String shareSummary;
	private String shareUrl;
	private String sharePicurl;

	/**
	 * False while the share popup is showing; the share button ignores taps until onDismiss sets
	 * it back.
	 */
	private boolean isOpenBox = true;
	/**
	 * Set either by the background thumbnail task after a successful load, or lazily from the
	 * bundled drawable by a WeChat handler; once set it is reused for every later share.
	 */
	private Bitmap shareBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ktv_detail);

		LinearLayout back = (LinearLayout) findViewById(R.id.backleft);
		TextView bigtitle = (TextView) findViewById(R.id.bigtitle);
		bigtitle.setText("商家详情");
		bigtitle.setTextSize(18);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		LinearLayout collection = (LinearLayout) findViewById(R.id.collection);
		collection.setVisibility(View.GONE);
		
		// getExtras returns null when the intent carries no extras, so this screen must be started
		// with an "om_id" extra.
		Bundle bundle = getIntent().getExtras();
		om_id = bundle.getString("om_id");
		
		// onPostExecute runs on the main thread, so it cannot run before onCreate returns and the
		// share views below are already found by then.
		new PullKTVDetailData().execute(om_id);
		
		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);
		shareTv = (LinearLayout) findViewById(R.id.shareTv);
		shareTvPic = (ImageView) findViewById(R.id.shareTvPic);
		shareTvPic.setSelected(true);
		// Inflated once and reused for every popup; showPopupForShare sets its click listeners
		// again each time it opens.
		sharetvView = getLayoutInflater().inflate(R.layout.a_detail_share_pop,
				null);
		shareTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag is cleared before showing, so a second tap while the popup is up does
				// nothing.
				if (isOpenBox) {
					isOpenBox = false;
					showPopupForShare(sharetvView, shareTv, 0, 0);
				}
			}
		});
	}
	
	/** 立即分享弹出 */
	private void showPopupForShare(View _v, View btn, int _x, int _y) {
		// A new PopupWindow is built on each open; Coverlayer is shown behind it here and hidden
		// again in onDismiss along with resetting isOpenBox.
		sharePopWin = new PopupWindow(this);
		sharePopWin.setHeight(LayoutParams.WRAP_CONTENT);
		sharePopWin.setWidth(LayoutParams.FILL_PARENT);
		sharePopWin.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		sharePopWin.setOutsideTouchable(true);
		sharePopWin.setFocusable(true);
		sharePopWin.setContentView(_v);
		sharePopWin.setAnimationStyle(R.style.AnimBottom);
		sharePopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
		Coverlayer.setVisibility(View.VISIBLE);
		sharePopWin.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isOpenBox = true;
				Coverlayer.setVisibility(View.GONE);
			}
		});

		// 微信朋友
		_v.findViewById(R.id.invite_wx_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// If the background task has not produced a thumbnail yet, the bundled
						// logo is decoded and shrunk with the same arguments the background task
						// uses.
						if (shareBitmap == null) {
							shareBitmap = Assist.createBitmapThumbnail(
									BitmapFactory.decodeResource(
											KTVDetail.this.getResources(),
											R.drawable.melvorio), 200, 200,
									30 * 1024);
						}
						// The first argument, 0 here and 1 in the timeline handler, is the only
						// difference between the two WeChat handlers.
						wechatShare(0, shareTitle, shareUrl, shareSummary,
								shareBitmap);
						sharePopWin.dismiss();
					}
				});

		// 微信朋友圈
		_v.findViewById(R.id.invite_py_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (shareBitmap == null) {
							shareBitmap = Assist.createBitmapThumbnail(
									BitmapFactory.decodeResource(
											KTVDetail.this.getResources(),
											R.drawable.melvorio), 200, 200,
									30 * 1024);
						}
						wechatShare(1, shareTitle, shareUrl, shareSummary,
								shareBitmap);
						sharePopWin.dismiss();
					}
				});

		// 短信
		_v.findViewById(R.id.invite_dx_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With title "A", summary "B" and url "U" the body reads "【A】B商品地址：U".
						String smsString = "【" + shareTitle + "】" + shareSummary
								+ "商品地址：" + shareUrl;

						// "smsto:" with no number opens the messaging app with the body filled in
						// and leaves the recipient to the user.
						Uri uri = Uri.parse("smsto:");
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra("sms_body", smsString);
						startActivity(intent);

						sharePopWin.dismiss();
					}
				});

		// 微博
		_v.findViewById(R.id.invite_wb_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Weibo, QQ and Qzone get the logo URL rather than shareBitmap.
						Intent intent = new Intent();
						intent.setClass(KTVDetail.this, WBShare.class);
						intent.putExtra("wbshareTitle", shareTitle);
						intent.putExtra("wbshareSummary", shareSummary);
						intent.putExtra("wbshareUrl", shareUrl);
						intent.putExtra("wbsharePicurl", sharePicurl);
						startActivity(intent);
						sharePopWin.dismiss();
					}
				});

		// QQ
		_v.findViewById(R.id.invite_qq_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setqq(shareTitle, shareUrl, shareSummary, sharePicurl);
						sharePopWin.dismiss();
					}
				});

		// QQ空间
		_v.findViewById(R.id.invite_qzone_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setqzone(shareTitle, shareUrl, shareSummary, sharePicurl);
						sharePopWin.dismiss();
					}
				});
	}
	
	
	/**
	 * 加载商品数据
	 * @throws JSONException 
	 */
	private void loadCargoList(JSONArray cargoList, int loadSize) throws JSONException {
		// Rebuilds the list from scratch: views are removed first, so a second call with the full
		// length replaces the two rows instead of appending after them. With five cargos, the
		// first call with loadSize 2 shows rows 0 and 1, and the "more" click shows rows 0 to 4.
		LinearLayout detailCargoList = (LinearLayout) findViewById(R.id.ktvDetailCargoList);
		detailCargoList.removeAllViews();
		
		for (int i = 0; i < cargoList.length() && i < loadSize; i ++) {
			View detailItem = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ktv_detail_item, null);
			// The dashed divider is hidden only on the last element of the whole array, so when
			// two of five are shown the second row keeps its divider.
			if (i+1 == cargoList.length()) {
				detailItem.findViewById(R.id.ktv_dashedline).setVisibility(View.GONE);
			}
			
			TextView itemName = (TextView) detailItem.findViewById(R.id.ktvDetailItemName);
			TextView itemPrice = (TextView) detailItem.findViewById(R.id.ktvDetailItemPrice);
			TextView itemPriceOrigin = (TextView) detailItem.findViewById(R.id.ktvDetailItemPriceOrigin);
			itemPriceOrigin.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			TextView noAppoint = (TextView) detailItem.findViewById(R.id.ktvDetailItemNoAppoint);
			TextView noTimeLimit = (TextView) detailItem.findViewById(R.id.ktvDetailItemNoTimelimit);
			TextView sales = (TextView) detailItem.findViewById(R.id.ktvDetailItemSales);
			
			// A missing key makes getString or getInt throw, which ends the loop; rows already
			// added stay on screen.
			final JSONObject cargo = cargoList.getJSONObject(i);
			itemName.setText(cargo.getString("cargo_wap_title"));
			itemPrice.setText(Assist.subZeroAndDot(cargo.getString("real_price")));
			itemPriceOrigin.setText("￥"+Assist.subZeroAndDot(cargo.getString("orgi_price")));
			
			int salesCount = cargo.getInt("cargo_paid_num");
			// A count of zero or less leaves the sales label empty.
			sales.setText(salesCount>0 ? "已售"+salesCount : "");
			
			// A flag value of 0 shows the badge, any other value hides it.
			if (cargo.getInt("cargo_oc_ifreserve") == 0) {
				noAppoint.setVisibility(View.VISIBLE);
			} else {
				noAppoint.setVisibility(View.GONE);
			}
			if (cargo.getInt("cargo_oc_iftimelimit") == 0) {
				noTimeLimit.setVisibility(View.VISIBLE);
			} else {
				noTimeLimit.setVisibility(View.GONE);
			}
			
			// Each row captures its own cargo object, so a tap opens that cargo's detail with its
			// id and cover URL.
			detailItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(KTVDetail.this, detail.class);
					try {
						intent.putExtra("shareIMG",cargo.getString("cargo_cover_url"));
						intent.putExtra("detail_id", cargo.getString("cargo_id"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
						
						Toast.makeText(KTVDetail.this, "data error!", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			detailCargoList.addView(detailItem);
		}
	}

	/**
	 * Loads the merchant on a worker thread and fills the screen in onPostExecute, showing a
	 * loading indicator for the whole span.
	 */
	private class PullKTVDetailData extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			loddingShowIsbotton("正在加载中...");
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> ktvParams = new ArrayList<NameValuePair>();
			ktvParams.add(new BasicNameValuePair("om_id", params[0]));
			
			// onPostExecute treats a null or empty reply as a failed load.
			return Assist.postData("https://api.app.shop.example//ktv/detail", ktvParams);
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				// On a null or empty reply, a result other than "success", or a JSONException, the
				// screen is left unfilled, but the loading indicator is still dismissed below.
				if (data != null && !data.equals("")) {
					JSONObject jo = new JSONObject(data);
					String result = jo.getString("result");
					
					if ("success".equals(result)) {
						final JSONObject detailData = jo.getJSONObject("data");
						
						ImageView avatar = (ImageView) findViewById(R.id.ktvDetailAvatar);
						Assist.loadImage(avatar, detailData.getString("om_logo_url"));
						
						TextView name = (TextView) findViewById(R.id.ktvDetailName);
						name.setText(detailData.getString("om_viewname"));
						
						TextView address = (TextView) findViewById(R.id.ktvDetailAddress);
						address.setText(detailData.getString("om_address"));
						address.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Position p = new Position();
									p.setName(detailData.getString("om_viewname"));
									p.setAddress(detailData.getString("om_address"));
									// Coordinates that do not parse as numbers fall back to 0; a
									// missing key instead skips to the toast below.
									double lat = 0.0f, lng = 0.0f;
									try {
										lat = Double.parseDouble(detailData.getString("om_lat"));
										lng = Double.parseDouble(detailData.getString("om_lng"));
									} catch (NumberFormatException e) {
									}
									p.setLat(lat);
									p.setLng(lng);
									addressLocation(p);
								} catch (JSONException e) {
									Toast.makeText(KTVDetail.this, "坐标错误", Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						ImageView phone = (ImageView) findViewById(R.id.ktvDetailPhone);
						phone.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									Assist.phoneCall(KTVDetail.this, detailData.getString("om_phone"));
								} catch (JSONException e) {
									Toast.makeText(KTVDetail.this, "电话错误", Toast.LENGTH_SHORT).show();
								}
							}
						});
						
						final TextView intro = (TextView) findViewById(R.id.ktvDetailIntro);
						intro.setText(detailData.getString("om_intro"));
						
						final LinearLayout introMore = (LinearLayout) findViewById(R.id.ktvDetailIntroMore);
						introMore.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Expanding lifts the line limit and hides introMore.
								if (isInitLines) {
									intro.setMaxLines(Integer.MAX_VALUE);
									isInitLines = false;
									
									introMore.setVisibility(View.GONE);
								} else {
									intro.setMaxLines(INIT_MAXLINES);
									isInitLines = true;
								}
							}
						});
						
						ImageView tuanLogo = (ImageView) findViewById(R.id.ktvDetailTuanLogo);
						
						// A missing "cargoList" throws here, leaving the views filled above in
						// place and the share fields unset.
						final JSONArray cargoList = detailData.getJSONArray("cargoList");
						
						final LinearLayout detailCargoMore = (LinearLayout) findViewById(R.id.ktvDetailCargoMore);
						detailCargoMore.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									loadCargoList(cargoList, cargoList.length());
									detailCargoMore.setVisibility(View.GONE);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
						// With five cargos the label reads "查看其他3个优惠" and two rows are shown; with
						// one or two the more bar is hidden; with none the whole cargo area and
						// the tuan logo are hidden.
						int size = cargoList.length();
						if (size > 0) {
							tuanLogo.setVisibility(View.VISIBLE);
							if (size <= 2) {
								detailCargoMore.setVisibility(View.GONE);
							} else {
								TextView moreText = (TextView) findViewById(R.id.ktvDetailCargoMoreText);
								moreText.setText("查看其他"+(size-2)+"个优惠");
								
								detailCargoMore.setVisibility(View.VISIBLE);
							}
							
							loadCargoList(cargoList, 2);
						} else {
							tuanLogo.setVisibility(View.GONE);
							LinearLayout detailCargoArea = (LinearLayout) findViewById(R.id.ktvDetailCargoArea);
							detailCargoArea.setVisibility(View.GONE);
						}
						
						// The share fields are set only after the whole layout has filled, so any
						// earlier JSONException leaves them unset.
						shareTitle = detailData.getString("om_viewname");;
						shareUrl = "http://shop.example/shop.php?do=merchant&omid="
								+ om_id;
						sharePicurl = detailData.getString("om_logo_url");
						shareSummary = detailData.getString("om_address")+"，电话："+detailData.getString("om_phone");
						
						// Tries the local image via getLocbmp first and falls back to a network
						// fetch, then writes shareBitmap from the worker thread; the WeChat
						// handlers read it on the main thread.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								Bitmap loadShareBitmap = null;
								try {
									loadShareBitmap = Assist.getLocbmp(KTVDetail.this, detailData.getString("om_logo_url"));
									if (loadShareBitmap == null) {
										loadShareBitmap = Assist.getNetBitmap(detailData.getString("om_logo_url"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (loadShareBitmap != null
										&& !"".equals(loadShareBitmap)) {
									shareBitmap = Assist.createBitmapThumbnail(
											loadShareBitmap, 200, 200, 30 * 1024);
								}
								return null;
							}
						}.execute();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs after the try block whatever its outcome, so the indicator opened in
			// onPreExecute is always closed.
			loddingDismiss();
		}
	}
	
	/**
	 * Wraps the single position in a one-element list with index 0, the form PositionActivity is
	 * given here.
	 */
	private void addressLocation(Position p) {
		ArrayList<Position> positionList = new ArrayList<Position>();
		positionList.add(p);
		Intent intent = new Intent(KTVDetail.this, PositionActivity.class);
		intent.putExtra("positionList", positionList);
		intent.putExtra("currentIndex", 0);
		startActivity(intent);
	}
}
