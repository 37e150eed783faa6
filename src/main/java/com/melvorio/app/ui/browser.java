/*
 * Shows a web page whose URL comes from the "js_url" extra, with a header title, a loading
 * indicator and a share sheet. Links stay inside the WebView and pass through Assist.bridgeOwnPage
 * under the name "melvorio". The @JavascriptInterface methods let page script read network type
 * and location, set share data, and open other screens. The share fields start from defaults set
 * in init. They are then overwritten by the page title and by shareKey, whose image download
 * replaces shareBitmap. The share popup reads these fields at the moment a target is tapped, so it
 * always sends the latest values.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.weibo.WBShare;

import java.io.InputStream;
import java.net.URL;

public class browser extends BaseActivity{
	protected WebView webview;
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private LinearLayout backleft;
	private Handler mHandler = new Handler();
	private TextView mintitle;
	private MelvorioApplication appContent;
	
	private PopupWindow sharePopWin;
	private View sharetvView;
	private RelativeLayout Coverlayer;
	private LinearLayout shareTv;
	/**
	 * True while no share popup is showing. The click handler clears it and only the popup's
	 * dismiss listener sets it again, so repeated taps can't stack popups.
	 */
	private boolean isOpenBox=true;//分享框开启关闭标志
	private ImageView shareTvPic; 
	private String shareTitle;//分享标题
	private String shareUrl;//分享url
	private String shareSummary;//分享摘要
	private String sharePicurl;//分享图片url
	private String shareIMG;
	private Bitmap shareBitmap=null;//分享图片

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);	
	    View view = View.inflate(this, R.layout.browser, null);
	    setContentView(view);
        appContent = (MelvorioApplication) getApplication();
        init();
	}
	
	 @Override  
	    protected void onResume()  
	    {  
	        super.onResume();  
	    }
	
	@SuppressLint("JavascriptInterface")
	public void init(){		    	    
		Bundle bundle=getIntent().getExtras();
		Coverlayer=(RelativeLayout)findViewById(R.id.Coverlayer);
	    /**左上角返回**/
		backleft=(LinearLayout)findViewById(R.id.backleft);
		backleft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				browser.this.finish();				
			}
			
		});
		
		
		webview = (WebView) findViewById(R.id.urlWv);
		WebSettings websettings=webview.getSettings();  	
		websettings.setJavaScriptEnabled(true);
	    
	    webview.getSettings().setDomStorageEnabled(true) ;//设置localStorage 
	    webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    // The cache mode is chosen once, from connectivity at startup. Offline, cached pages are
	    // served even if stale.
	    if(appContent.isNetworkConnected()) //判断是否有网络
	    	webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);//有网络时按默认方式加载
		else
		    webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //无网络时优先读取本地缓存数据

	    webview.getSettings().setDomStorageEnabled(true);
	    webview.getSettings().setDatabaseEnabled(true);        
	    // Database storage goes under the app's private files directory, in the "/webcache"
	    // subfolder.
	    String databasePath = this.getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
	    webview.getSettings().setDatabasePath(databasePath);          
	    
	    webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		Assist.bridgeOwnPage(webview, this, "melvorio", bundle.getString("js_url"));
		webview.setWebChromeClient(new WebChromeClient(){

    		@Override
            public void onProgressChanged(WebView view, int newProgress)
            {
    			// The loading indicator stays up for every progress value below 100 and is
    			// dismissed only when the page reports 100.
    			if(newProgress == 100) {
    				loddingDismiss();
    			} else {
    				loddingShow("正在加载中...");
    			}
                
            }

	        @Override  
	        public void onReceivedTitle(WebView view, String title) {  
	            super.onReceivedTitle(view, title);  
	            // The title is also kept as the share title, until shareKey replaces it.
	            mintitle.setText(title);
	            shareTitle=title;
	        }  
    	}); 
		// Runs before loadUrl so that mintitle is looked up before onReceivedTitle can use it, and
		// so that the link-intercepting client is in place for the first navigation.
		setTitle();
	    webview.loadUrl(bundle.getString("js_url"));
	    shareUrl=bundle.getString("js_url");
	    // Until the page calls shareKey, the summary is the URL itself and the picture is a fixed
	    // placeholder.
	    shareSummary=bundle.getString("js_url");
	    sharePicurl="http://shop.example/mobile/update/app_updatafile/images/share_nopic.png";
	    // The bundled app icon is the fallback thumbnail, so WeChat sharing has a bitmap before
	    // any download finishes.
	    shareBitmap=Assist.createBitmapThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.melvorio), 200, 200,30720);
	    // Called again after each image download, which re-inflates the popup content and
	    // re-attaches the share button's click listener.
	    initShare();
	 }
	
	 private void setTitle(){
		 	mintitle=(TextView)this.findViewById(R.id.mintitle);
			
			final WebViewClient wvc = new WebViewClient() {  
				@Override  
				public boolean shouldOverrideUrlLoading(WebView view, String url) {  
					Assist.bridgeOwnPage(webview, browser.this, "melvorio", url);
					webview.loadUrl(url);  
	                return true;  
	            }  
			};  
			webview.setWebViewClient(wvc); 
	}
	
	
	 @JavascriptInterface//设置分享标题、url、图片url、摘要
  	public void shareKey(String t,String u,String p,String s) {
  		shareTitle=t;
  		shareUrl=u;
  		sharePicurl=p;
      	shareSummary=s;  
      	
  		new DownWXImage().execute(p);	
  	}
	 @JavascriptInterface
	 public int getNetwork(){
		 // Returns appContent.getNetworkType() unchanged to page script.
		 return appContent.getNetworkType();
	 }
	
	 @JavascriptInterface
	 public String get_client_lat(){
		 return MelvorioApplication.my_client_lat;
	 }
	 @JavascriptInterface
	 public String get_client_lng(){
		 return MelvorioApplication.my_client_lng;
	 }
	 
    @JavascriptInterface
    public void showurl(String s,String _shareIMG) {
    	
    	// This page closes before the new browser starts, so opening another page through this
    	// method replaces the current one instead of adding to the back stack.
    	this.finish();
    	Intent intent=new Intent(this,browser.class);
	    intent.putExtra("js_url", s);
	    intent.putExtra("shareIMG", _shareIMG);
	    this.startActivity(intent);
	}
    
    @JavascriptInterface
    public void showaAdDetail(String s,String _shareIMG) {    	
    	// Unlike showurl, this keeps the current page open beneath the detail screen.
    	Intent intent=new Intent(this,detail.class);
	    intent.putExtra("detail_id", s);
	    intent.putExtra("shareIMG", _shareIMG);	   
	    this.startActivity(intent);
	}
    
    
	
	
	  /**分享**/
		private void initShare() {   
		    		    	
			shareTv = (LinearLayout) findViewById(R.id.shareTv);
			
			shareTvPic=(ImageView)findViewById(R.id.shareTvPic);		
			shareTvPic.setSelected(true);
			sharetvView = getLayoutInflater().inflate(R.layout.a_detail_share_pop, null);

			shareTv.setOnClickListener(new View.OnClickListener() {//设置分享按钮点击事件
				@Override
				public void onClick(View v) {					
					if (isOpenBox) {
						isOpenBox=false;
						showPopupForShare(sharetvView, shareTv, 0, 0);
					}			
				}
			});	

		}
		
	    private void showPopupForShare(View _v, View btn, int _x, int _y) {
			sharePopWin = new PopupWindow(this);
			sharePopWin.setHeight(LayoutParams.WRAP_CONTENT);
			sharePopWin.setWidth(LayoutParams.FILL_PARENT);
			// The transparent background drawable, together with outside-touchable and focusable,
			// lets a tap outside the sheet or the back key dismiss it.
			sharePopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			sharePopWin.setOutsideTouchable(true);
			sharePopWin.setFocusable(true);
			sharePopWin.setContentView(_v);
			sharePopWin.setAnimationStyle(R.style.AnimBottom);		
			sharePopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
			// The dim overlay is shown with the popup and hidden only by the dismiss listener.
			// Every target below calls dismiss, so the overlay and isOpenBox are reset after each
			// share.
			Coverlayer.setVisibility(View.VISIBLE);//设置遮罩层
			
			sharePopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {				
				@Override
				public void onDismiss() {					
					isOpenBox=true;
					Coverlayer.setVisibility(View.GONE);					
				}
			});			
			
			
			_v.findViewById(R.id.invite_wx_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//微信
					wechatShare(0,shareTitle,shareUrl,shareSummary,shareBitmap);//0分享好友,1分享朋友圈
					sharePopWin.dismiss();
				}
			});
			_v.findViewById(R.id.invite_py_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//微信朋友圈
					wechatShare(1,shareTitle,shareUrl,shareSummary,shareBitmap);//0分享好友,1分享朋友圈
					sharePopWin.dismiss();
				}
			});
			_v.findViewById(R.id.invite_dx_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//短信
					 String smsString="【"+shareTitle+"】"+shareSummary+"地址："+shareUrl;
				     // An "smsto:" URI with no recipient opens the SMS composer, with the text
				     // filled in and the number left for the user.
				     Uri uri = Uri.parse("smsto:");
				     Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				     intent.putExtra("sms_body", smsString);
				     startActivity(intent);

					sharePopWin.dismiss();
				}
			});	
			_v.findViewById(R.id.invite_wb_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//微博
					Intent intent =new Intent();
					// Weibo receives the picture URL rather than the downloaded bitmap.
					intent.setClass(browser.this, WBShare.class);
					intent.putExtra("wbshareTitle", shareTitle);
					intent.putExtra("wbshareSummary", shareSummary);
					intent.putExtra("wbshareUrl", shareUrl);
					intent.putExtra("wbsharePicurl", sharePicurl);
					startActivity(intent);
					sharePopWin.dismiss();
				}
			});
	        _v.findViewById(R.id.invite_qq_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//QQ好友
					setqq(shareTitle, shareUrl, shareSummary, sharePicurl);
					sharePopWin.dismiss();
				}
			});	
			_v.findViewById(R.id.invite_qzone_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//QQ空间
					setqzone(shareTitle, shareUrl, shareSummary, sharePicurl);
					sharePopWin.dismiss();
				}
			});	
					
		}		

/**
 * Downloads the picture named by shareKey off the main thread. Any failure is printed and the
 * result is null.
 */
class DownWXImage extends AsyncTask<String, Integer, Bitmap> {
		public DownWXImage() {
			super();
		}

		@Override
		protected Bitmap doInBackground(String... params){
			String url = params[0];
			Bitmap tmpBitmap=null;
			try {
				URL myFileURL = new URL(url);
				InputStream is = myFileURL.openStream();
				tmpBitmap = BitmapFactory.decodeStream(is);
				
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tmpBitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			System.out.println("进程进度：" + values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// 生成分享用缩略图
				shareBitmap=Assist.createBitmapThumbnail(result, 200, 200,30720);
				initShare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
}
