/*
 * Shows one product's detail screen. init reads the product id from the launching intent and
 * starts initcargoinfoTask. That task fills the price views, the option grid, the buy button
 * handlers and the share fields. A local HTML page in the WebView calls back into this activity
 * through its @JavascriptInterface methods. The favorites list and the browsing history live in
 * static state on MelvorioApplication: initAllcargokeepTask loads the favorites and
 * collectactionTask toggles the current product. Login and register screens return through
 * onActivityResult with REQUEST_CODE, which resumes the favorite or purchase the user had started.
 */
package com.melvorio.app.ui;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.cargoatrrAdapter;
import com.melvorio.weibo.WBShare;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single product. One instance serves one detail_id, and showDetail replaces the
 * whole activity rather than reloading it.
 */
public class detail extends BaseActivity  {
	protected WebView webview;
	
	private MelvorioApplication appContent;
	
	/**
	 * Appended to the app files directory to form the WebView database path in init.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	/**
	 * Each popup is built anew every time it is shown. While any of them is open, Coverlayer is
	 * visible, and each popup's dismiss listener hides it again.
	 */
	private PopupWindow sharePopWin,logininPopWin, cargoattrPopWin;
	private RelativeLayout Coverlayer;
	private TextView jiage,jiageYuan,yuanjia,yuanjiaHX,paixialijian,cargoatrr_sure_btn;
	private cargoatrrAdapter cargoattrAdapter;
	private GridView cargoattrView;
	private RelativeLayout main_relativelayout_header,main_relativelayout_header_2,cargobuy;
	private LinearLayout detail_pb_container;
	private LinearLayout backleft,backleft_2;
	private TextView TopbigTitle,Topmintitle;
	private ImageView shareTvPic;
	
	private LinearLayout shareTv,collection,cargoattr_box;
	private ImageView collectionPic,cargoattr_url;
	private TextView cargobuy_weixiajia,cargobuy_xiajia,cargoattr_price,cargoattr_title,cargoattr_des;
	private View sharetvView, mainNologinPopTips,cargoattr_pop;
	private Handler mHandler = new Handler();
	/**
	 * detail_id comes from the "detail_id" intent extra. isonlysellmember is re-read from
	 * cargoinfo on every buy tap. SHOPID comes from cargoinfo and picks the header title.
	 */
	public String detail_id = "",isonlysellmember,SHOPID;
	/**
	 * The same list instance is handed to cargoattrAdapter. initcargoinfoTask fills it later, so
	 * the grid and cargoattrCount both read what was appended there.
	 */
	private ArrayList<String> cargoattrviews=new ArrayList<String>();
	
	/**
	 * Assigned only when the product's cargo_state is "0". Otherwise it stays 0, and LoginBackfn
	 * then takes the no-option branch.
	 */
	private int cargoattrCount;
	
	/**
	 * newprices holds the raw "s" price string, which may be a range written as "a-b".
	 * cargo_attr_flag is the name of the first attribute package and is shown as the option
	 * description.
	 */
	private String newprices="",cargo_attr_flag;
	/**
	 * Per-option prices, read by grid position. It is null when "s_a" is empty, and then an option
	 * tap throws inside the caught block.
	 */
	private JSONArray newpricearr=null;
	private String oldprices="";
    private boolean isclickingcollect=false;
	private boolean isalreadycollectdata=false;
	private boolean isalreadydata=false;
	/**
	 * Set only when a login was started from the favorite button. It makes initAllcargokeepTask
	 * finish that favorite automatically once the list is loaded.
	 */
	private boolean isloginsuccess=false;
	/**
	 * Marks that the pending login came from the favorite button, so onActivityResult can tell a
	 * favorite flow from a purchase flow.
	 */
	private boolean  isClickShoucang =false;
	
	/**
	 * True while the page is in its inner detail mode, entered through showInformation. It changes
	 * what the back key and backleft_2 do.
	 */
	private boolean isxiangqing=false;
	
    /**
     * One request code shared by the login and register screens. onActivityResult separates them
     * by result code.
     */
    private  static final int REQUEST_CODE = 1;

	
	 private boolean isOneLoad =false;
	 /**
	  * Guards against opening the share popup twice. It is cleared on tap and set back to true
	  * only in the popup's dismiss listener.
	  */
	 private boolean isOpenBox=true;
	 
	 /**
	  * The whole parsed simplecargoinfo response. The click listeners read "cargoinfo" from it at
	  * tap time.
	  */
	 private JSONObject cargoobj;
	 
	 public JSONObject getCargoobj() {
		return cargoobj;
	}

	public void setCargoobj(JSONObject cargoobj) {
		this.cargoobj = cargoobj;
	}
	 /**
	  * shareIMG comes from the intent or a default image address. The other share fields are
	  * filled in initcargoinfoTask.onPostExecute before DownWeixinPic runs.
	  */
	 private String shareTitle,shareUrl,shareSummary,sharePicurl,shareIMG,shareThumbUrl;
	 private Bitmap loadShareBitmap;
	 /**
	  * The thumbnail handed to wechatShare. DownWeixinPic sets it first, and DownWXImage may
	  * overwrite it later when its download completes.
	  */
	 private Bitmap  shareBitmap=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.a_detail, null);
		setContentView(view);
		appContent = (MelvorioApplication) getApplication();
		
		// init starts initcargoinfoTask, and that task's onPostExecute calls initBigTitle. It runs
		// on the main thread only after onCreate returns, so the title views found just below are
		// already assigned by then.
		init();
		isOneLoad =true;
		TopbigTitle =(TextView)findViewById(R.id.bigtitle);
		Topmintitle =(TextView)findViewById(R.id.mintitle);
		
	}
	@Override
	protected  void onResume() {
		super.onResume();
	}
	/**
	 * Maps a few fixed shop ids to a category header text. An id that matches none leaves the
	 * title unchanged but still shows Topmintitle.
	 */
	private void initBigTitle(String _shop_id){
		Topmintitle.setVisibility(View.VISIBLE);
		if("3792".equals(_shop_id)){//美食
			TopbigTitle.setText("美食");
		}
		if("1987".equals(_shop_id)){
			TopbigTitle.setText("酒店");
		}
		if("3913".equals(_shop_id)){
			TopbigTitle.setText("景点");
		}
		if("3914".equals(_shop_id)){
			TopbigTitle.setText("电影");
		}
		if("4297".equals(_shop_id)){
			TopbigTitle.setText("休闲娱乐");
		}
		 if("4119".equals(_shop_id)){
			TopbigTitle.setText("丽人");
		}
		 if("4120".equals(_shop_id)){
			TopbigTitle.setText("洗车");
		}
		 if("4121".equals(_shop_id)){
			TopbigTitle.setText("KTV");
		}			
	}
	@SuppressLint({ "JavascriptInterface" })
	public void init(){
		Bundle bundle = this.getIntent().getExtras();
		main_relativelayout_header =(RelativeLayout)this.findViewById(R.id.main_relativelayout_header);
		main_relativelayout_header_2 =(RelativeLayout)this.findViewById(R.id.main_relativelayout_header_2);
		
		detail_pb_container=(LinearLayout)this.findViewById(R.id.detail_pb_container);
		Coverlayer =(RelativeLayout) this.findViewById(R.id.Coverlayer);
		jiage =(TextView) this.findViewById(R.id.textjiage);
		jiageYuan =(TextView) this.findViewById(R.id.textjiageYuan);
		yuanjiaHX =(TextView) this.findViewById(R.id.yuanjiaHX);
		paixialijian =(TextView) this.findViewById(R.id.paixialijian);
		yuanjia =(TextView) this.findViewById(R.id.yuanjia);
		collection=(LinearLayout) this.findViewById(R.id.collection);
		collectionPic =(ImageView) this.findViewById(R.id.collectionPic);
		cargobuy=(RelativeLayout) this.findViewById(R.id.cargobuy);
		cargobuy_weixiajia=(TextView) this.findViewById(R.id.cargobuy_weixiajia);
		cargobuy_xiajia=(TextView) this.findViewById(R.id.cargobuy_xiajia);
		// Starts in main-header mode. showInformation switches to the second header later.
		getHeader("yes");
		
		backleft=(LinearLayout) findViewById(R.id.backleft);
		backleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				detail.this.finish();
			}
		});
		backleft_2=(LinearLayout) findViewById(R.id.backleft_2);
		backleft_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second header's back button leaves the page's detail mode instead of
				// finishing the activity.
				detail.this.exitByxiangqingback();
			}
		});
		
		//初始化cargo_id
		detail_id =bundle.getString("detail_id");
		//初始化 shareIMG
		if(bundle.getString("shareIMG")==null){
			shareIMG="http://mall.example/mobile/update/app_updatafile/images/share_nopic.png";
		}else{
			shareIMG =bundle.getString("shareIMG");
		}
		//初始化cargoattr
		MelvorioApplication.setCargoattrchecked("");
		cargoattr_pop =this.getLayoutInflater().inflate(R.layout.a_cargoatrr, null);
		cargoattrView=(GridView)cargoattr_pop.findViewById(R.id.cargoatrrview);
		cargoattrAdapter = new cargoatrrAdapter(cargoattrviews, this);
		cargoattrView.setAdapter(cargoattrAdapter);
		// The request runs in the background. Its onPostExecute fills the option list that the
		// adapter already holds, then notices and wires the buy button.
		new initcargoinfoTask().execute();
		
		webview = (WebView) findViewById(R.id.detailWv);
        //启用支持javascript
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        
        settings.setDomStorageEnabled(true);


        settings.setRenderPriority(RenderPriority.HIGH);

        // With no network, the page loads from the cache even when the cached copy is stale.
        // Online, the normal cache rules apply.
        if(appContent.isNetworkConnected()){
        	settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{
        	settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);//设置数据持:数据库
		String dir = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;//设置路径
		settings.setDatabasePath(dir);   
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);    
        // Exposes this activity's @JavascriptInterface methods to the page under the name
        // "melvorio": the id, network type and position getters, showInformation and showDetail.
        webview.addJavascriptInterface(this, "melvorio");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress drives the inherited loading indicator, which stays up until the page
                // reports 100.
                if (newProgress == 100) {
                	loddingDismiss();
                } else {
                	loddingShow("正在加载中...");
                }
            }
        });
        
        webview.loadUrl("file:///android_asset/detail.html");
        // Records the visit when the screen opens, before any product data has arrived.
        recordhistory();
        
		//初始化collect:cargokeep_id(收藏id集合)
		boolean login=MelvorioApplication.login; 
		// For a logged-in account, the favorites task installs the real click listener once the
		// list is loaded. Until then, and for guests, a tap sends the user to login with
		// isClickShoucang set.
		if(!MelvorioApplication.noAccountRegister & login){
				 new initAllcargokeepTask().execute();
			 }else{
				// no login
				 collection.setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View v) {

						 isClickShoucang =true;
						 detail.this.gotologin();
					 }
				 });
			 }
	}
	@JavascriptInterface
	public String getDetailId(){
		return detail_id;
	}
	@JavascriptInterface
	public int getNetwork(){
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
	/**
	 * Rebuilds the history list from the application's comma-joined string, falling back to the
	 * "cargohistory" cache. It adds detail_id through addcargohistory, then writes the string from
	 * countCargohistorystr back to both the cache and the application. It is skipped when
	 * detail_id is null or empty.
	 */
	private void recordhistory(){
		//history :cargohistory
		if(detail_id!=null&&!"".equals(detail_id)){
			//beforestr
			String str="";
			if((MelvorioApplication.getCargohistorystr()==null)||"".equals(MelvorioApplication.getCargohistorystr())){
				str=(String)Assist.readCache(this, "cargohistory");
			}else{
				str=MelvorioApplication.getCargohistorystr();
			}
			// Splitting an empty string yields one empty element, so an empty history is turned
			// into an empty list instead.
			if(str.length()>0){
				MelvorioApplication.setCargohistory(new ArrayList<String>(Arrays.asList(str.split(","))));	
			}
			 else{
				 MelvorioApplication.setCargohistory(new ArrayList<String>());
			 }		
			MelvorioApplication.addcargohistory(detail_id);
			//afterstr
			str=MelvorioApplication.countCargohistorystr();
			Assist.writeCache(this, "cargohistory", str);
			MelvorioApplication.setCargohistorystr(str);
		   }
	}
		
	/**
	 * Besides answering, it stores the result in the application's kept flag. collectactionTask
	 * calls it before the request and again afterwards to choose the same branch.
	 */
	private boolean iscargokeeped(){
		if(MelvorioApplication.getCargokeeplist().contains(detail_id)){
			MelvorioApplication.setcargokeeped(true);
			return true;
		}else{
			MelvorioApplication.setcargokeeped(false);
			return false;
		}
	}
	/**
	 * Passes only the product id. The chosen option travels through
	 * MelvorioApplication.getCargoattrchecked, which callers set or clear first.
	 */
	private void gotopay(){
		Intent intent=new Intent(detail.this,orderPayinfo.class);
		intent.putExtra("cargo_id", detail_id);
		startActivity(intent);
	}
	/**
	 * The price fields are reset first so values from an earlier call do not survive a partial
	 * parse. A missing key stops the try block where it occurs, leaving later views hidden and
	 * oldprices empty.
	 */
	private void disposeviewprice(JSONObject allprice,String cargo_subsidy){
		newprices="";
		newpricearr=null;
		oldprices="";
		try {
			newprices=allprice.getString("s");
			if(!Assist.isEmpty(allprice.getString("s_a"))){
				newpricearr=allprice.getJSONArray("s_a");
			}
			jiage.setText(getJiage(newprices));
			jiage.setVisibility(View.VISIBLE);
			jiageYuan.setVisibility(View.VISIBLE);		
			oldprices=allprice.getString("x")+"元";
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//cargo_subsidy
		if((!"0.00".equals(cargo_subsidy))&&(!"0".equals(cargo_subsidy))){
			yuanjiaHX.setVisibility(View.VISIBLE);	
			yuanjiaHX.setText(oldprices);
			yuanjiaHX.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			paixialijian.setText("拍下立减"+cargo_subsidy+"元");
			paixialijian.setVisibility(View.VISIBLE);
		}
		else{
			yuanjia.setText(oldprices);
			yuanjia.setVisibility(View.VISIBLE);
			yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
	}
	
	/**
	 * Size codes: a width of 0 means MATCH_PARENT. A height of 0 means MATCH_PARENT, -1 means
	 * WRAP_CONTENT, and any other value is used as given. Every caller passes 0 and -1, giving a
	 * full-width popup sized to its content at the bottom.
	 */
	private void showPopupForCargoAttrCate(View _v,  View btn,int _x, int _y, int _w, int _h) {
		cargoattrPopWin = new PopupWindow(this);
	    int displayWidth,displayHeight;
		if (_w == 0) {
			displayWidth = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			displayWidth = _w;
		}
		if (_h == 0) {
			displayHeight = WindowManager.LayoutParams.MATCH_PARENT;
		} else if (_h == -1) {
			displayHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			displayHeight = _h;
		}
		cargoattrPopWin.setHeight(displayHeight);
		cargoattrPopWin.setWidth(displayWidth);
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it, which also fires the listener that hides Coverlayer.
		cargoattrPopWin.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#00000000")));
		cargoattrPopWin.setOutsideTouchable(true);
		cargoattrPopWin.setFocusable(true);

		cargoattrPopWin.setContentView(_v);
		cargoattrPopWin.setAnimationStyle(R.style.AnimBottom);
		cargoattrPopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
		// 覆盖层显示
		Coverlayer.setVisibility(View.VISIBLE);
		cargoattrPopWin.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// 覆盖层消失
				Coverlayer.setVisibility(View.GONE);
			}
		});
	}
     /**
      * Splits on "-", and runs each side through Assist.subTrimall and then Assist.subZeroAndDot.
      * It joins the two sides again with "-". For "a-b-c" only "a" and "b" survive, and a string
      * without "-" is returned as a single cleaned value.
      */
     private String getJiage(String s){
    	 String[] tempview = s.split("-");
		 String str2;
		 if(tempview.length>1){
			 str2 = Assist.subZeroAndDot(Assist.subTrimall(tempview[0]))+"-"+Assist.subZeroAndDot(Assist.subTrimall(tempview[1]));
		 }else{
			 str2 = Assist.subZeroAndDot(Assist.subTrimall(tempview[0]));
		 }
		 return str2;
     }
	/**
	 * Accepts only "yes" for the main header or "xiangqing" for the second header. Any other
	 * string changes nothing.
	 */
	private void getHeader(String s){
		if(s.equals("yes")){
			main_relativelayout_header.setVisibility(View.VISIBLE);
			main_relativelayout_header_2.setVisibility(View.GONE);
		}
		if(s.equals("xiangqing")){
			main_relativelayout_header_2.setVisibility(View.VISIBLE);
			main_relativelayout_header.setVisibility(View.GONE);
		}
	}
    @JavascriptInterface  
    public void showInformation(final String str) {
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	getHeader("xiangqing");
        		isxiangqing=true;
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if(keyCode== KeyEvent.KEYCODE_BACK) {
    		exitByxiangqing();
    	}	
    	return false;
    }
    
    private void exitByxiangqing(){
    	if(isxiangqing){
    		exitByxiangqingback();	
    	}else{
    		finish();
    	}
    }
    
    private void exitByxiangqingback(){
    	isxiangqing=false;
		getHeader("yes");
		// Calls the page's onLoada function so the page leaves its inner detail view.
		webview.loadUrl("javascript:onLoada()");
    }
    
    
    @JavascriptInterface  
    public void showDetail(final String str,final String _shareIMG) {
       detail.this.finish();
       Intent intent = new Intent(detail.this, detail.class);
       intent.putExtra("detail_id", str);
       intent.putExtra("shareIMG", _shareIMG);
       startActivity(intent);
    }
	@Override
	protected void onStart() {
		if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
		}
		super.onStart();
		
	}
	private void gotologin(){
		Intent intent = new Intent();
		intent.setClass(this, login.class);
		intent.putExtra("source", "detail");
		// The "source" extra tells the login screen where it was opened from. The result comes
		// back to onActivityResult.
		this.startActivityForResult(intent, REQUEST_CODE);
	}
	private void goreg(){
		Intent intent = new Intent();
		intent.setClass(this, register.class);
		intent.putExtra("source", "detail");
		this.startActivityForResult(intent, REQUEST_CODE);
	}
	
	///goback
	@Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         if (requestCode == REQUEST_CODE) {
             Log.v("hun",""+requestCode+"]]"+resultCode+"]]"+requestCode+"]]"+REQUEST_CODE);
             if(resultCode==login.RESULT_CODE){
            	 String backStr=data.getExtras().getString("back");
            	 if(backStr.equals("success")){
            		 if(isClickShoucang){
            			 isClickShoucang = false;
            			 isloginsuccess=true;
             		     new initAllcargokeepTask().execute();
             		  }else{
             		     new initAllcargokeepTask().execute();
            		     LoginBackfn();
            		 }
            	 }
        	}
            if(resultCode==register.RESULT_CODE && "reg_ok".equals(data.getExtras().getString("back"))){
            	new initAllcargokeepTask().execute();
            	LoginBackfn();
        	 }
         }
    }
	/**
	 * Repeats the buy button's decision after login. A members-only product with no real account
	 * still gets the login prompt. Otherwise a product with options opens the option popup, and
	 * one without options goes straight to payment with the selection cleared.
	 */
	private void LoginBackfn(){
		if(cargoattrCount>0){
			if ("1".equals(isonlysellmember) && (!MelvorioApplication.login || MelvorioApplication.noAccountRegister)) { 
				mainNologinPopTips = LayoutInflater.from(detail.this).inflate(R.layout.a_main_nologin_pop, null);
				showPopupForloginin(mainNologinPopTips,cargobuy,0,0,0,-1);
			}else{
				showPopupForCargoAttrCate(cargoattr_pop,cargobuy,0,0,0,-1);
			}
		}else{
			if ("1".equals(isonlysellmember) && (!MelvorioApplication.login || MelvorioApplication.noAccountRegister)) {
				mainNologinPopTips = LayoutInflater.from(detail.this).inflate(R.layout.a_main_nologin_pop, null);
				showPopupForloginin(mainNologinPopTips, cargobuy,0,0,0,-1);
			}else{
				MelvorioApplication.setCargoattrchecked("");
				gotopay();
			}
		}
	}
    
	/**
	 * Builds shareBitmap from the locally stored shareIMG bitmap, or from the app icon when there
	 * is none, then wires the share button. Any exception is swallowed, and in that case initShare
	 * is not reached and the share button is never wired.
	 */
	private void DownWeixinPic(){
		try {
			Bitmap   loadShareBitmap = Assist.getLocbmp(this, shareIMG);
			if(!"".equals(loadShareBitmap)&&(loadShareBitmap!=null)){
				shareBitmap = Assist.createBitmapThumbnail(loadShareBitmap, 200, 200,1024*30);
			}else{
				Bitmap appIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.melvorio);
				shareBitmap = Assist.createBitmapThumbnail(appIconBitmap, 200, 200,1024*30);
			} 

			//================初始化
			initShare();
		} catch (Exception e) {
		}	
	}
	/**
	 * Needs the share fields filled by initcargoinfoTask, so it runs only from DownWeixinPic at
	 * the end of that task.
	 */
	private void initShare(){
		shareTv= (LinearLayout) this.findViewById(R.id.shareTv);
		shareTvPic =(ImageView) this.findViewById(R.id.shareTvPic);
		shareTvPic.setSelected(true);
		sharetvView =this.getLayoutInflater().inflate(R.layout.a_detail_share_pop, null); 
		shareTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isOpenBox blocks a second popup while one is showing. The popup's dismiss
				// listener sets it back.
				if(isOpenBox){
					isOpenBox =false;
					showPopupForShare(sharetvView, shareTv,0,0);
				}
			}
		});
	}
	/**
	 * Each option reads the share fields at tap time, starts its share, and then dismisses the
	 * popup, which restores isOpenBox and hides the cover.
	 */
	private void showPopupForShare(View _v, View btn, int _x, int _y) {
		sharePopWin = new PopupWindow(this);
		sharePopWin.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		sharePopWin.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		sharePopWin.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		sharePopWin.setOutsideTouchable(true);
		sharePopWin.setFocusable(true);

		sharePopWin.setContentView(_v);
		sharePopWin.setAnimationStyle(R.style.AnimBottom);
		sharePopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
		// 覆盖层显示
		Coverlayer.setVisibility(View.VISIBLE);
		sharePopWin.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				isOpenBox =true;
				// 覆盖层消失
				Coverlayer.setVisibility(View.GONE);
			}
		});

		_v.findViewById(R.id.invite_wx_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The two chat options differ only in the first argument passed to
						// wechatShare, 0 here and 1 below.
						wechatShare(0,shareTitle,shareUrl,shareSummary,shareBitmap);
						sharePopWin.dismiss();
					}
				});
		_v.findViewById(R.id.invite_py_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						wechatShare(1,shareTitle,shareUrl,shareSummary,shareBitmap);
						sharePopWin.dismiss();
					}
				});
		_v.findViewById(R.id.invite_dx_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The SMS body is the title in 【】 brackets, the summary, a label and the
						// product address. An empty smsto URI leaves the recipient to the user.
						String smsString="【"+shareTitle+"】"+shareSummary+"商品地址："+shareUrl;
						Uri uri = Uri.parse("smsto:");     
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);     
						intent.putExtra("sms_body",smsString);
						startActivity(intent); 
						sharePopWin.dismiss();
					}
				});
		_v.findViewById(R.id.invite_wb_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(detail.this, WBShare.class);
						intent.putExtra("wbshareTitle", shareTitle);
						intent.putExtra("wbshareSummary", shareSummary);
						intent.putExtra("wbshareUrl", shareUrl);
						intent.putExtra("wbsharePicurl", sharePicurl);
						detail.this.startActivity(intent);
						sharePopWin.dismiss();
					}
				});
		_v.findViewById(R.id.invite_qq_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						setqq(shareTitle, shareUrl, shareSummary, sharePicurl);
						sharePopWin.dismiss();
					}
				});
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
     * Chooses remove or add from the current favorites list and posts save_code, uid and cargo_id
     * to the matching endpoint. onPostExecute checks the list again; nothing here changes it in
     * between, so the same branch is taken. Only a "success" result updates the list, the toast
     * and the icon, and an empty or unparsable reply changes nothing.
     */
    private class collectactionTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String _data;
			
			if(iscargokeeped()){
				//取消
	    		List<NameValuePair> collectionParams = new ArrayList<NameValuePair>();
	    		collectionParams.add(new BasicNameValuePair("save_code", ""+MelvorioApplication.safe_code));
	    		collectionParams.add(new BasicNameValuePair("uid",""+MelvorioApplication.loginUid));
	    		collectionParams.add(new BasicNameValuePair("cargo_id",""+detail_id));
	    		_data = Assist.postData("https://api.app.mall.example//baobei/canclekeepcargo", collectionParams);
				
			}else{
				//收藏
	    		List<NameValuePair> collectionParams = new ArrayList<NameValuePair>();
	    		collectionParams.add(new BasicNameValuePair("save_code", ""+MelvorioApplication.safe_code));
	    		collectionParams.add(new BasicNameValuePair("uid", ""+MelvorioApplication.loginUid));
	    		collectionParams.add(new BasicNameValuePair("cargo_id", ""+detail_id));
	    		_data = Assist.postData("https://api.app.mall.example//baobei/keepcargo", collectionParams);
				
			}
			return _data;
		}
		@Override
		protected void onPostExecute(String _data) {
			if (!(_data==null||"".equals(_data))) {
				if(iscargokeeped()){
					
					JSONObject _no = null;
					String result;
					try {
						_no = new JSONObject(_data);
						result=_no.getString("result");
						if("success".equals(result)){
							MelvorioApplication.getCargokeeplist().remove(detail_id);
							Assist.ToastMsg(detail.this.getApplicationContext(),"取消收藏成功");
							collectionPic.setSelected(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					JSONObject _no = null;
					String result;
					try {
						_no = new JSONObject(_data);
						result=_no.getString("result");
						if("success".equals(result)){
							MelvorioApplication.getCargokeeplist().add(detail_id);
							Assist.ToastMsg(detail.this.getApplicationContext(),"收藏成功");
							collectionPic.setSelected(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
 	}
    
    
	//-------------获取收藏CargoKeeplist
	private class initAllcargokeepTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String _data="";
		 if(!MelvorioApplication.isCargokeepflag()){  
			isalreadycollectdata=false;
			List<NameValuePair> cargokeepparams = new ArrayList<NameValuePair>();
			if (!MelvorioApplication.login) {
				MelvorioApplication.setCargokeeplist(new ArrayList<String>());
				MelvorioApplication.setCargokeepflag(false);
				return _data;
			}else{
				cargokeepparams.add(new BasicNameValuePair("save_code",""+MelvorioApplication.safe_code));
				if(MelvorioApplication.noAccountRegister){
					MelvorioApplication.setCargokeeplist(new ArrayList<String>());
					MelvorioApplication.setCargokeepflag(false);
					return _data;	
				}else{
					cargokeepparams.add(new BasicNameValuePair("uid", ""+MelvorioApplication.loginUid));
					_data = Assist.postData("https://api.app.mall.example//baobei/cargokeepidlist", cargokeepparams);
				}
			}
		 }
			return _data;
		}
		
		@Override
		protected void onPostExecute(String _data) {
			 if(!MelvorioApplication.isCargokeepflag()){   
				ArrayList<String> temp = new ArrayList<String>();
				JSONArray _no = null;
				JSONObject tempobj = null;
				try {
					_no = new JSONArray(_data);
					for ( int i = 0 ; i < _no.length(); i ++ ) {
						tempobj =new JSONObject(_no.getString(i));
						temp.add(tempobj.getString("cargo_id"));
					}  
				} catch (Exception e) {
					e.printStackTrace();
				}
				MelvorioApplication.setCargokeeplist(temp);
				MelvorioApplication.setCargokeepflag(true);
			 }
				isalreadycollectdata=true;
				// After a login that began at the favorite button, an already-kept product only
				// shows a toast. A product not yet kept is added at once by starting
				// collectactionTask.
				if(iscargokeeped()){
					collectionPic.setSelected(true);
					if(isloginsuccess){
					   Assist.ToastMsg(detail.this.getApplicationContext(),"你以前已收藏过。");
					}
				}else{
					 collectionPic.setSelected(false);
					 if(isloginsuccess){
					   new collectactionTask().execute();
					 }
				 }
			  
				 // Replaces the pre-login listener. Each tap checks login again, because the user
				 // may have logged out since the list was loaded.
				 collection.setOnClickListener(new OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 if(!MelvorioApplication.login){
							 isClickShoucang =true;
							 detail.this.gotologin();
						 }
						 else if(MelvorioApplication.noAccountRegister){
							 isClickShoucang =true;
							 detail.this.gotologin();	 
						 }else{
							 isClickShoucang =false;
						     new collectactionTask().execute();
						 }
					 }
				 });
				
		}
	}
	
	/**
	 * Posts cargo_id and parses the reply on the main thread. The nested try blocks let a missing
	 * price, attribute or cover field skip just that part. Any failure still ends with
	 * isalreadydata set to true.
	 */
	private class initcargoinfoTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			isalreadydata=false;
			List<NameValuePair> cargoparams = new ArrayList<NameValuePair>();
			cargoparams.add(new BasicNameValuePair("cargo_id",""+detail_id));
			return Assist.postData("https://api.app.mall.example//baobei/simplecargoinfo", cargoparams);
		}
		
		@Override
		protected void onPostExecute(String _data) {
			if (!(_data==null||"".equals(_data))) {
				JSONObject _no = null;
				try {
					_no = new JSONObject(_data);
					setCargoobj(_no);
					//==========================价格
						JSONObject allprice=null;
						String cargo_subsidy="";
						try {
							allprice=cargoobj.getJSONObject("cargoinfo").getJSONObject("allPrice");
							cargo_subsidy=cargoobj.getJSONObject("cargoinfo").getString("cargo_subsidy");
							SHOPID=cargoobj.getJSONObject("cargoinfo").getString("shop_id");
							initBigTitle(SHOPID);
						} catch (Exception e) {
							e.printStackTrace();
						}
							disposeviewprice(allprice,cargo_subsidy);
							try {
								// Only the first attribute package is used: its "val" entries
								// become grid labels and its "name" becomes the description. A
								// missing package throws into the empty catch, leaving no options.
								JSONArray cargo_attr_pkg=cargoobj.getJSONObject("cargoinfo").getJSONArray("cargo_attr_pkg");
								JSONArray cargo_attr_vals=null;
								if(cargo_attr_pkg!=null)
									cargo_attr_vals=cargo_attr_pkg.getJSONObject(0).getJSONArray("val");
								cargo_attr_flag=cargo_attr_pkg!=null?cargo_attr_pkg.getJSONObject(0).getString("name"):"";
								if (cargo_attr_vals!=null){
								for (int i = 0; i < cargo_attr_vals.length(); i++) {
			             			String val = cargo_attr_vals.getString(i);
			             			cargoattrviews.add(val);
			             		}
								}
							} catch (Exception e) {
							}
							// Any cargo_state other than "0" shows cargobuy_xiajia and installs no
							// buy listener. "0" shows cargobuy_weixiajia and enables buying.
							if(!"0".equals(cargoobj.getJSONObject("cargoinfo").getString("cargo_state"))){
								cargobuy_weixiajia.setVisibility(View.GONE);
								cargobuy_xiajia.setVisibility(View.VISIBLE);
							}else{
								cargobuy_weixiajia.setVisibility(View.VISIBLE);
								cargobuy_xiajia.setVisibility(View.GONE);								
								cargoattrCount=cargoattrviews.size();
								String cargo_cover_url="",cargo_title="";
								if(cargoattrCount>0){
									try {
										cargo_cover_url=cargoobj.getJSONObject("cargoinfo").getString("cargo_cover_url");
										cargo_title=cargoobj.getJSONObject("cargoinfo").getString("cargo_title");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {

										// Tapping the selected option again clears it and shows
										// the base price again. Tapping another option selects it,
										// shows newpricearr at that index and stores
										// "0-<position>", where 0 is the package index, so
										// position 2 gives "0-2".
										cargoattrView.setOnItemClickListener(new OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view,
													int position, long id) {
												try {
													if (cargoatrrAdapter.getCurrentposition() == position) {
														cargoatrrAdapter.setCurrentposition(-1);
														MelvorioApplication.setCargoattrchecked("");
														cargoattr_price.setText(getJiage(newprices));
														cargoattrAdapter.setSelectItem(-1);
														cargoattrAdapter.notifyDataSetInvalidated();
													}else{
														cargoatrrAdapter.setCurrentposition(position);
														cargoattr_price.setText(getJiage(newpricearr.getString(position)));
														MelvorioApplication.setCargoattrchecked("0"+"-"+position);
														cargoattrAdapter.setSelectItem(position);
														cargoattrAdapter.notifyDataSetInvalidated();	
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										
										 //cargobuy
										 cargobuy.setOnClickListener(new OnClickListener() {
											 @Override
											 public void onClick(View v) {
												 try {
													isonlysellmember =cargoobj.getJSONObject("cargoinfo").getString("isonlysellmember");
													if ("1".equals(isonlysellmember) && (!MelvorioApplication.login || MelvorioApplication.noAccountRegister)) { 
														mainNologinPopTips = LayoutInflater.from(detail.this).inflate(R.layout.a_main_nologin_pop, null);
														showPopupForloginin(mainNologinPopTips, cargobuy,0,0,0,-1);
													}else{
														showPopupForCargoAttrCate(cargoattr_pop,cargobuy,0,0,0,-1);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											 }
										});
										//init cargoattr
										cargoattr_url =(ImageView) cargoattr_pop.findViewById(R.id.cargoattr_url);
										cargoattr_price =(TextView) cargoattr_pop.findViewById(R.id.cargoattr_price);
										cargoattr_title =(TextView) cargoattr_pop.findViewById(R.id.cargoattr_title);
										cargoattr_des =(TextView) cargoattr_pop.findViewById(R.id.cargoattr_des);
										cargoatrr_sure_btn =(Button) cargoattr_pop.findViewById(R.id.cargoatrr_sure_btn);
										cargoattr_box = (LinearLayout) detail.this.findViewById(R.id.cargoattr_box);
										if(!"".equals(cargo_cover_url)){												
											try{
												Assist.loadImage(cargoattr_url, cargo_cover_url);
											}catch(Exception e){
											}
										}
										cargoattr_des.setText(cargo_attr_flag);
										cargoattr_title.setText(cargo_title);
										cargoattr_price.setText(getJiage(newprices));
										// Payment needs a stored selection. An empty string means
										// nothing was chosen, and a toast asks for one instead.
										cargoatrr_sure_btn.setOnClickListener(new OnClickListener() {
											 @Override
											 public void onClick(View v) {
												 if(!"".equals(MelvorioApplication.getCargoattrchecked()))
												 {
													 gotopay();
													 cargoattrPopWin.dismiss();
												 }else{
													 Assist.ToastMsg(detail.this.getApplicationContext(),"请先选套餐");
												 }
											 }
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{ cargobuy.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											isonlysellmember =cargoobj.getJSONObject("cargoinfo").getString("isonlysellmember");
											if ("1".equals(isonlysellmember) && (!MelvorioApplication.login || MelvorioApplication.noAccountRegister)) { 
												mainNologinPopTips = LayoutInflater.from(detail.this).inflate(R.layout.a_main_nologin_pop, null);
												showPopupForloginin(mainNologinPopTips, cargobuy,0,0,0,-1);
											}else{
												MelvorioApplication.setCargoattrchecked("");
												gotopay();	 		 
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}					 
									 }
								});
								}
							}  
							//================设置分享参数
							shareTitle=cargoobj.getJSONObject("cargoinfo").getString("cargo_title");
							shareUrl ="http://mall.example/item/"+getDetailId()+".html";
							sharePicurl ="http://pic.mall.example/attach/"+cargoobj.getJSONObject("cargoinfo").getString("cover_url")+".310x310.jpg";
							shareSummary=cargoobj.getJSONObject("cargoinfo").getString("cargo_intro");
						//share:需要下载的图片
							shareThumbUrl ="http://pic.mall.example/attach/"+cargoobj.getJSONObject("cargoinfo").getString("cover_url")+".100x100.jpg";
							//load
							Bitmap _loadShareBitmap = Assist.getLocbmp(detail.this, shareIMG);
							if("".equals(_loadShareBitmap)||(_loadShareBitmap==null)){
								new DownWXImage().execute(shareThumbUrl);
							}
							//================初始化
							DownWeixinPic();
						} catch (Exception e) {
							e.printStackTrace();
					  }
					isalreadydata=true;
					} else{
						isalreadydata=true;
					}
			}
	 }
	
	/**
	 * Looks up its buttons on mainNologinPopTips instead of _v, and every caller passes that same
	 * view. Both buttons clear isClickShoucang, so the return from login or register resumes the
	 * purchase path, not the favorite one. The size codes match showPopupForCargoAttrCate.
	 */
	private  void showPopupForloginin(View _v, View btn,int _x, int _y, int _w, int _h) {
		Button mainNologinPopbtn =(Button) mainNologinPopTips.findViewById(R.id.mainNologinPopBtn);
		Button mainNologinPopbtn2 =(Button) mainNologinPopTips.findViewById(R.id.mainNologinPopBtn2);
		TextView mainloginTips =(TextView) mainNologinPopTips.findViewById(R.id.mainloginTips);
		Button register_main_openBtn=(Button)mainNologinPopTips.findViewById(R.id.register_main_openBtn);

		mainloginTips.setText("该商品需要登录才能购买"+"\n"+"请先登录或注册优品汇帐号");
		mainNologinPopbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detail.this.gotologin();
				logininPopWin.dismiss();
				 isClickShoucang =false;
			}
		});
		// Only the login and register actions are offered here, so the second button is hidden
		// while still keeping its space.
		mainNologinPopbtn2.setVisibility(View.INVISIBLE);
		register_main_openBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detail.this.goreg();
				logininPopWin.dismiss();
				 isClickShoucang =false;
			}
		});
		logininPopWin = new PopupWindow(this);
		int displayWidth,displayHeight;
		if (_w == 0) {
			displayWidth = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			displayWidth = _w;
		}
		if (_h == 0) {
			displayHeight = WindowManager.LayoutParams.MATCH_PARENT;
		} else if (_h == -1) {
			displayHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			displayHeight = _h;
		}
		logininPopWin.setHeight(displayHeight);
		logininPopWin.setWidth(displayWidth);
		logininPopWin.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#00000000")));
		logininPopWin.setOutsideTouchable(true);
		logininPopWin.setFocusable(true);

		logininPopWin.setContentView(_v);
		logininPopWin.setAnimationStyle(R.style.AnimBottom);
		logininPopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);
		// 覆盖层显示
		Coverlayer.setVisibility(View.VISIBLE);
		logininPopWin.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// 覆盖层消失
				Coverlayer.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Downloads the image at the given address on a worker thread and returns null on any failure.
	 * onPostExecute turns the result into a thumbnail. An exception there leaves the earlier
	 * shareBitmap in place.
	 */
	class DownWXImage extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			System.out.println("异步加载图片开始！");
			String url=params[0];
			System.out.println(url);
			Bitmap tmpBitmap = null;
			try {
							InputStream is = new URL(url).openStream();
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
			System.out.println("进程进度："+values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			 try {
				 shareBitmap = Assist.createBitmapThumbnail(result, 200, 200,1024*30);
			  } catch (Exception e) {
				e.printStackTrace();
			  }		
		}
		
	}
}
