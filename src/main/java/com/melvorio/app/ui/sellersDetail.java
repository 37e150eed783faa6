/*
 * Shows a shop's detail page by loading a bundled HTML asset into a WebView and exposing this
 * activity to the page's JavaScript under the name "melvorio". The page can read the detail id
 * through getOmDetailId. It hands over share data through initshareData, which moves to the UI
 * thread and calls initShare to build a thumbnail and wire the share button. Tapping that button
 * opens a bottom popup whose entries send the stored share fields to WeChat, SMS, Weibo, QQ or
 * Qzone, with a cover layer shown while it is open. isOpenBox makes sure only one popup opens per
 * tap cycle. showMap and showDetail let the page open other screens.
 */
package com.melvorio.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.AppBaseData;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.weibo.WBShare;

import java.io.InputStream;
import java.net.URL;

public class sellersDetail extends BaseActivity{

	/**
	 * Both come from the launching intent in init. om_detail_id is returned to the page, and
	 * shop_id is the key used for the title lookup.
	 */
	public  String om_detail_id = "";
	public  String shop_id = "";
	
	/**
	 * These four are written only by initshareData and read by the popup handlers, so they stay
	 * null until the page has called it.
	 */
	private String shareTitle;
	private String shareUrl;
	private String sharePicurl;
	private String shareSummary;

	protected WebView webview;
	private RelativeLayout Coverlayer;
	/**
	 * Appended to the app's private files directory to form the WebView database path.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private MelvorioApplication appContent;
	/**
	 * Set by initShare or DownWXImage and passed to wechatShare for both WeChat entries.
	 */
	private Bitmap shareBitmap;

	/**
	 * Key taken from the "shareIMG" extra and passed to Assist.getLocbmp when building the
	 * thumbnail.
	 */
	private String shareIMG;
	private PopupWindow sharePopWins;
	private LinearLayout shareTv;
	private View sharetvView;
	private ImageView shareTvPic;
    private LinearLayout detail_pb_container;	
	/**
	 * True while the share button may open the popup. A tap sets it false and the popup's dismiss
	 * sets it true again, so further taps while the popup is showing do nothing.
	 */
	private boolean isOpenBox = false;
	private static final int SHARE_OPEN = 1;
	private LinearLayout ombackleft;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = View.inflate(this, R.layout.a_sellers_detail, null);
		setContentView(v);
		// Must be set before init, because init calls isNetworkConnected on it.
		appContent = ((MelvorioApplication) getApplication());
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void init() {
		// init expects the launching intent to carry extras; without them the getString calls
		// below throw.
		Bundle extras = getIntent().getExtras();
		detail_pb_container = (LinearLayout) findViewById(R.id.sellers_detail_pb_container);		
		ombackleft = (LinearLayout) findViewById(R.id.ombackleft);
		ombackleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sellersDetail.this.finish();
			}
		});
		Coverlayer = (RelativeLayout) findViewById(R.id.Coverlayer);
		this.om_detail_id = extras.getString("om_detail_id");
		this.shop_id=extras.getString("shop_id");
		this.shareIMG=extras.getString("shareIMG");
		TextView om_bigtitle=(TextView)findViewById(R.id.om_bigtitle);
		try{
		// The title is the shop type's "mtype" value followed by "详情". If the lookup throws for
		// any reason, the exception is printed and the title keeps its layout text.
		om_bigtitle.setText(AppBaseData.shoptypeinfo.get(this.shop_id).get("mtype")+"详情");
		}catch(Exception e){
			e.printStackTrace();
		}
		webview = (WebView) findViewById(R.id.sellers_detailWv);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		// The cache mode is chosen once, when the activity is created, and is not changed if
		// connectivity changes later.
		if (appContent.isNetworkConnected()) {
			webview.getSettings().setCacheMode(
					WebSettings.LOAD_DEFAULT); // 根据cache-control决定是否从网络上取数据。
		} else {
			webview.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK); // 只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
		}
		
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME;
		webview.getSettings().setDatabasePath(cacheDirPath);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Only methods marked @JavascriptInterface are reachable from the page, as methods of
		// window.melvorio.
		webview.addJavascriptInterface(this, "melvorio");
		webview.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		        // Because any progress below 100 shows the container again, it also reappears for
		        // later navigations inside the WebView.
		        if (newProgress == 100) {
		        	detail_pb_container.setVisibility(View.GONE);
		        } else {
		        	detail_pb_container.setVisibility(View.VISIBLE);
		        }
		    }
		});
		// The page is static; it gets its data by calling back through the melvorio bridge.
		webview.loadUrl("file:///android_asset/sellers_detail.html");

	}
	
	@JavascriptInterface
	public String getOmDetailId() {
		return this.om_detail_id;
	}
	
	@JavascriptInterface
	public void initshareData(String title,String url,String picUrl,String summary){
		this.shareTitle=title;
        this.shareUrl=url;
        this.sharePicurl=picUrl;
        this.shareSummary=summary;
        runOnUiThread(new Runnable() { 
			public void run() { 
				initShare();
			} });
	}
	/**
	 * Runs initShare when it receives SHARE_OPEN and ignores every other message code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE_OPEN:
				initShare();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Builds the share thumbnail from the local image keyed by shareIMG, falling back to the
	 * bundled R.drawable.melvorio. It then marks the share icon selected, enables isOpenBox and
	 * inflates a fresh popup view. Each call replaces the button's click listener, so the newest
	 * popup view is the one shown.
	 */
	private void initShare() {

		Bitmap localBitmap = Assist.getLocbmp(this, shareIMG);
		// A null result from getLocbmp takes the fallback branch.
		if (!"".equals(localBitmap) && null != localBitmap) {
			this.shareBitmap = Assist.createBitmapThumbnail(localBitmap, 200, 200,
					128 * 240);
		} else {
			this.shareBitmap = Assist.createBitmapThumbnail(BitmapFactory
					.decodeResource(getResources(), R.drawable.melvorio), 200,
					200, 128 * 240);
		}
		shareTvPic = (ImageView) findViewById(R.id.shareTvPic);
		shareTvPic.setSelected(true);
		isOpenBox = true;
		shareTv = (LinearLayout) findViewById(R.id.shareTv);
		// This view is reused every time the popup opens, and showPopupForShare reassigns its
		// click listeners on each opening.
		sharetvView = getLayoutInflater().inflate(
				R.layout.a_detail_share_pop, null);
		shareTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpenBox) {
					isOpenBox = false;
					showPopupForShare(sharetvView, shareTv, 0, 0);
				}
			}
		});
	}
	
	/**
	 * 详情分享弹出框
	 */
	@SuppressWarnings("deprecation")
	private void showPopupForShare(final View _v, View btn, int _x, int _y) {
		// A new PopupWindow is created on every opening, full width and anchored to the bottom of
		// the window holding btn. The offsets are always 0, 0 here.
		sharePopWins = new PopupWindow(this);
		sharePopWins.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		sharePopWins.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// A background drawable, transparent here, is what lets outside touches and the back key
		// dismiss the popup.
		sharePopWins.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		sharePopWins.setOutsideTouchable(true);
		sharePopWins.setFocusable(true);
		sharePopWins.setContentView(_v);
		sharePopWins.setAnimationStyle(R.style.AnimBottom);
		sharePopWins.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
		// The cover layer stays visible exactly as long as the popup does, and onDismiss hides it
		// again.
		Coverlayer.setVisibility(View.VISIBLE);
		sharePopWins.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isOpenBox = true;
				Coverlayer.setVisibility(View.GONE);
			}
		});
		/* 微信 */
		_v.findViewById(R.id.invite_wx_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The first argument is 0 for this chat entry and 1 for the moments entry
						// below; the other arguments are the same.
						wechatShare(0, shareTitle, shareUrl, shareSummary,
								shareBitmap);
						sharePopWins.dismiss();
					}
				});
		/* 朋友圈 */
		_v.findViewById(R.id.invite_py_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						wechatShare(1, shareTitle, shareUrl, shareSummary,
								shareBitmap);
						sharePopWins.dismiss();
					}
				});
		/* 短信 */
		_v.findViewById(R.id.invite_dx_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// For title "A", summary "B" and url "U", the body becomes "【A】B店铺详情：U".
						String smsString = "【"+ shareTitle + "】"+ shareSummary+"店铺详情："+shareUrl;
						// A smsto: URI with no number opens the messaging app with the body
						// prefilled and lets the user choose the recipient.
						Uri uri = Uri.parse("smsto:");
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.putExtra("sms_body", smsString);
						startActivity(intent);
						sharePopWins.dismiss();
					}
				});
		/* 微博 */
		_v.findViewById(R.id.invite_wb_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						// Weibo sharing is delegated to WBShare, which receives the picture URL
						// rather than the prepared bitmap.
						intent.setClass(sellersDetail.this, WBShare.class);
						intent.putExtra("wbshareTitle", shareTitle);
						intent.putExtra("wbshareSummary", shareSummary);
						intent.putExtra("wbshareUrl", shareUrl);
						intent.putExtra("wbsharePicurl", sharePicurl);
						startActivity(intent);
						sharePopWins.dismiss();
					}
				});
		/* QQ好友 */
		_v.findViewById(R.id.invite_qq_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Both QQ entries pass sharePicurl, the URL, not shareBitmap.
						setqq(shareTitle, shareUrl, shareSummary, sharePicurl);
						sharePopWins.dismiss();
					}
				});
		/* QQ空间 */
		_v.findViewById(R.id.invite_qzone_layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setqzone(shareTitle, shareUrl, shareSummary, sharePicurl);
						sharePopWins.dismiss();
					}
				});
	}
	@JavascriptInterface
	public void showMap(String om_lat,String om_lng,String om_viewname,String om_address){
		Intent intent = new Intent(sellersDetail.this, OmMapActivity.class);
		intent.putExtra("om_lat", om_lat);
		intent.putExtra("om_lng", om_lng);
		intent.putExtra("om_viewname", om_viewname);
		intent.putExtra("om_address", om_address);
		startActivity(intent);
	}
	@JavascriptInterface
	public void showDetail(String detailId,String _shareIMG) {
		Intent intent = new Intent(sellersDetail.this, detail.class);
		intent.putExtra("detail_id", detailId);
		intent.putExtra("shareIMG", _shareIMG);
		startActivity(intent);
	}

	
	@Override
	protected void onStart() {
		// Login info is loaded at most once per process, guarded by the application flag, and
		// before the base class's onStart runs.
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(sellersDetail.this);
		}
		super.onStart();
	}		
	
	/**
	 * Downloads the image at params[0] in the background. Any exception is printed and the result
	 * is then null. onPostExecute runs on the UI thread, makes a thumbnail from the image or from
	 * the bundled fallback, and then calls initShare.
	 */
	class DownWXImage extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;
            try {
            	URL httpurl = new URL(url);
				InputStream is = httpurl.openStream();
	        	bitmap = BitmapFactory.decodeStream(is);
	        	is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }
 
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            System.out.println("进程进度：" + values);
        }
 
        @Override
        protected void onPostExecute(Bitmap result) {
        	if (!"".equals(result) && null != result) {
				shareBitmap = Assist.createBitmapThumbnail(result, 200, 200,
						128 * 240);
			} else {
				shareBitmap = Assist.createBitmapThumbnail(BitmapFactory
						.decodeResource(getResources(), R.drawable.melvorio), 200,
						200, 128 * 240);
			}
        	shareTvPic = (ImageView) findViewById(R.id.shareTvPic);
			shareTvPic.setSelected(true);
			isOpenBox = true;
			initShare();
        }
	}
	/**
	 * 下载微信图像
	 */
	private void DownWeixinPic() {
		try {
			new DownWXImage().execute(this.sharePicurl);
		} catch (Exception e) {

		}
	}
}
