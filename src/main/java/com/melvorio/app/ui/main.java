/*
 * Runs the app's home activity, where a footer radio group moves a ScrollLayout between the home
 * list, the seller list, the account pane and the "more" pane. AsyncTasks call Assist.postData on
 * worker threads, then fill shared lists on the UI thread; the adapters hold those same lists, so
 * every update ends with notifyDataSetChanged. State is shared through MelvorioApplication statics
 * (screenindex, login flags, goods_shop_id, coordinates) and through the static oms_shop_id and
 * oms_cateid filters. Login, query, register and member screens all start with request code 1, and
 * onActivityResult acts on their result codes. A location client keeps client_lat and client_lng
 * current, and seller requests send them only once they are non-empty.
 */
package com.melvorio.app.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MyLocationData;
import com.melvorio.R;
import com.melvorio.app.AppBaseData;
import com.melvorio.app.AppUrl;
import com.melvorio.app.Assist;
import com.melvorio.app.DataUtil;
import com.melvorio.app.MelvorioApplication;
import com.melvorio.app.adapter.guessYouLikeAdapter;
import com.melvorio.app.adapter.sellerAdapter;
import com.melvorio.app.adapter.sellerOpenAdapter;
import com.melvorio.app.pullrefresh.PullToRefreshBase;
import com.melvorio.app.pullrefresh.PullToRefreshListView;
import com.melvorio.app.ui.cake.Cargo;
import com.melvorio.app.ui.cake.MerchantList;
import com.melvorio.app.ui.cake.MerchantU;
import com.melvorio.app.ui.express.expressList;
import com.melvorio.app.ui.ktv.KtvList;
import com.melvorio.app.ui.movie.index;
import com.melvorio.app.ui.so.so;
import com.melvorio.app.util.DialogHelper;
import com.melvorio.app.util.UpdateManager;
import com.melvorio.app.util.UpdateOtherAppManager;
import com.melvorio.app.view.XListView;
import com.melvorio.widget.ScrollLayout;
import com.melvorio.widget.shareDialog;
import com.melvorio.widget.updateDialog;
import com.melvorio.widget.updateDialog_download;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "JavascriptInterface" })
public class main extends BaseActivity implements XListView.IXListViewListener,  ViewPager.OnPageChangeListener{

	private static final int mLoadDataCount = 100;
	
	private TextView me_nologin_refundingcount,me_nologin_username,me_username,me_userphone,me_unpaycount,me_paycount,me_b2cpaycount,me_refundingcount;
	private RelativeLayout more_about_layout,more_invite_layout,more_update_layout,more_down365_layout,more_downjob_layout,me_loginout,me_loginout_nologin,me_user_visted,me_user_collected;
	
	private Button footer_content_me;
	
	private Dialog updatedialog;
	private Dialog sharedialog;
	
	private updateDialog_download updateProgressDialog,mDialog;
	
	
	// Static so it outlives a single instance: the first back press sets it and a Timer clears it
	// after 2000 ms, and exitBy2Click finishes only while it is still true.
	private static Boolean isExit = false;
	// Set by a home-tab tap and cleared 350 ms later; a second home tap while it is set scrolls
	// the guess list back to the top.
	private static Boolean isTOP = false;
	
	private UpdateManager updateMan;
	
	// Stays false until showguessview has added the header and adapter; refreshGuessYouLikeTask
	// builds the header only while it is false and otherwise just notifies the adapter.
	private boolean isinitguessview = false;
	// Backing list of guessYouLikeAdapter, in server order. init() replaces it before any adapter
	// exists, so the adapter made in showguessview holds the final object.
	private ArrayList<JSONObject> guessLikeListData = new ArrayList<JSONObject>();
	// Holds the cargo_id of every row in guessLikeListData. Load-more checks it and skips rows a
	// later page repeats, so it must be cleared and refilled together with the data list.
	private ArrayList<String> guessLikeListDataRemoval = new ArrayList<String>();		//去重
	
	private guessYouLikeAdapter _guessYLAdapter;
	private sellerAdapter _sellerListAdapter;
	private sellerOpenAdapter omsCateParentAdapter,omsCateChildAdapter;
	private MelvorioApplication appContent;
	private XListView guessListView;
	private ListView sellerListView,omsCateParentListView,omsCateChildListView,omsDistinctListView;
	
	private LinearLayout main_header,main_pb_container,seller_pb_container,me_islogin_vw,me_nologin_vw,goso,omsCateBtn,omsDistinctBtn,omsSortBtn,me_unpay,me_refunding,me_nologin_unpay,me_nologin_refunding;
	
	private RadioButton[] mButtons;
	private RadioButton mButtonsTure;
	
	private PullToRefreshListView sellerPullList;
	private sellerOpenAdapter omsDistinctAdapter;
	private TextView main_head_mintitle,seller_nothing,main_nothing;
	private TextView omsCateText,omsDistinctText,omsSortText,me_paycount_text,me_b2cpaycount_text,me_nologin_paycount_text,me_nologin_paycount,me_nologin_unpaycount,me_nologin_b2cpaycount,me_nologin_b2cpaycount_text;
	private RadioGroup layout_footer_radio;
	private ViewPager navTopPager;
	private ArrayList<HashMap<String, Object>> ahGoodsChild;
	// Holds category JSON keyed by its index as a string, filled by loadGoodsCateTask.
	private HashMap<String, JSONObject> hmSubCate;
	
	private RelativeLayout me_b2c,me_o2o,Coverlayer,sellerCoverlayer,me_nologin_b2c,me_nologin_o2o;
	private ImageView omsCateImg,omsDistinctImg,omsSortImg,main_head_logo,navTopYuan1,navTopYuan2;
	private ScrollLayout content_container;
	private PopupWindow goodsPopWin,logininPopWin,sharePopWin;
	
	private View mainNologinPopTips, goods_cate_pop, headerView,navTopView1,navTopView2;
	private View omsCatepop,omsDistinctpop;
	private WebView adwebview;
	private WindowManager winManager;
	// Created while the activity is constructed on the main thread, so runnables posted to it run
	// on the UI thread.
	private Handler handler = new Handler();
	// Backing list of sellerAdapter: a fresh load clears it, and a pull-up load appends to it.
	private ArrayList<JSONObject> sellerListData;
	
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	private ProgressBar main_pb_load,seller_pb_load;
	// True means the next refresh task reloads from the first page and replaces the list; false
	// means it fetches the next page and appends. Each task reads its flag again in onPostExecute.
	private boolean mIsStart = true,sellermIsStart = true;
	// Refresh-time label computed when the activity object is created; init() shows it until the
	// first successful refresh.
	private String TimeText = Assist.formatDateTime(System.currentTimeMillis());
	
	// The last footer tab actually shown (0, 1 or 3). Tab 2 is never stored, so when the account
	// popup closes the previous tab can be checked again and its title restored.
	private int footBtnIndex;
	
	private boolean is_meloginindex = true;
	
	// Display rows (title, num) for the parent category list; position i matches
	// omsCateParentDataList and the key i in omsCateallDataMap.
	private ArrayList<HashMap<String, Object>> omsCateParent = new ArrayList<HashMap<String, Object>>();
	// Display rows for the child list of the selected parent; rebuilt on each parent click in step
	// with omsCateChildDataList.
	private ArrayList<HashMap<String, Object>> omsCateChild = new ArrayList<HashMap<String, Object>>();
	// The five fixed distance rows from initomsdistance; the distance click handler reads them by
	// position.
	private ArrayList<HashMap<String, Object>> omsDistinctdate = new ArrayList<HashMap<String, Object>>();
	
	// Raw parent category JSON, in the same order as omsCateParent; the parent click reads shop_id
	// and shop_name from it.
	private ArrayList<JSONObject> omsCateParentDataList = new ArrayList<JSONObject>();
	// Child categories keyed by parent position as a string, such as "0" or "1". The value is null
	// when a parent has no children, and the parent click then leaves the child list empty.
	private HashMap<String, ArrayList<JSONObject>> omsCateallDataMap = new HashMap<String, ArrayList<JSONObject>>();
	private ArrayList<JSONObject> omsCateChildDataList = new ArrayList<JSONObject>();
	
	// omscatedata caches the category response so loadomscateTask posts only once. An empty
	// omsdistance or coordinate means that parameter is left out of seller requests. The count
	// fields are read by click listeners when the click happens, not when they are bound.
	private String omscatedata = "",omsdistance = "",client_lat = "",client_lng = "",paycount = "",b2cpaycount = "",refundingcount = "",nologin_paycount = "",nologin_b2cpaycount = "",nologin_refundingcount = "";
	// Current seller filter, static and public, so it persists across instances. Seller requests
	// always send both values; an empty value means no filter was chosen.
	public static String oms_shop_id = "",oms_cateid = "";
	// Next page to request for load-more. Both start at 2 because the first load already covers
	// page one, and a refresh resets them to 2.
	private int ompage =2,indexpage =2 ;
	// isOpenbox guards the filter and share popups: it goes false as a popup opens and back to
	// true in each popup's dismiss listener, so a second tap cannot stack another window.
	private boolean isalreadyomscatebtn = false,isOneLoad= false,isOpenbox = true;
	
	// Started in startLocClient and stopped in onDestroy; it reports fixes to myListener.
	LocationClient mLocClient;  
	public MyLocationListenner myListener = new MyLocationListenner();  
	
	// AdUrl and IsAdShow come from each home response and are passed to adwebviewshow; IsAdShow is
	// "1" to show the ad strip.
	private String IsAdShow,AdUrl,screenindexText;
	
	private List<View> navTopViewList;
	// Appended to getFilesDir() to give the ad WebView its database path.
	private static final String APP_CACAHE_DIRNAME = "/webcache";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		View view = View.inflate(this, R.layout.a_main, null);
		setContentView(view);

		appContent = (MelvorioApplication) this.getApplication();
		MelvorioApplication.IS_NETTYPE = appContent.getNetworkType();
		
		// When offline, shows a banner. A tap retries only if the network has come back; it then
		// records the network type, hides the banner and runs OneDate again. While still offline
		// the tap does nothing.
		if(!appContent.isNetworkConnected()){
			findViewById(R.id.newwork_no).setVisibility(View.VISIBLE);
			findViewById(R.id.newwork_no).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(appContent.isNetworkConnected()){
						MelvorioApplication.IS_NETTYPE = appContent.getNetworkType();
						v.setVisibility(View.GONE);
						OneDate();
					}
					
				}
			});
		}
		
		// Saves the version name and code into application statics so other screens can read them
		// without asking PackageManager again.
		MelvorioApplication.iVersionName = Assist.getVersion(this);
		MelvorioApplication.iVersionCode = Assist.getVersionCode(this) + "";
		
		// A restored bundle puts the saved tab into MelvorioApplication.screenindex before
		// loadafter reads it through getScreenindex, so the ScrollLayout opens on that screen; a
		// missing key reads as 0, the home screen.
		if (savedInstanceState != null) {
			int screenindex = savedInstanceState.getInt("screenindex");
			setScreenindex(screenindex);
		}
		super.onCreate(savedInstanceState);

		// loadafter wires the views and starts the first loads; initupdate(1) runs a silent update
		// check; foreachGlobalNotice starts the 60-second notice poll.
		loadafter();
		initupdate(1);
		foreachGlobalNotice();
		// Statistics setup errors are swallowed so they cannot stop the activity from starting.
		try{
			initMTAConfig(false);
		}catch(Exception e){}
		goso = (LinearLayout) this.findViewById(R.id.goSo);
		goso.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(main.this, so.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume(){
		super.onResume();
			// Screen 2 is the account pane; its counts are fetched again each time the activity
			// comes back to the front.
			if (content_container != null&& content_container.getCurSreen() == 2) {
				refreshmyindex();
			}
			// On the home tab the register button is hidden for a logged-in full account and shown
			// for logged-out users; a logged-in no-account user keeps its current state.
			if(footBtnIndex == 0){
				if(MelvorioApplication.login){
					if(!MelvorioApplication.noAccountRegister)
						regHide();
				}else{
					reg();
				}
			}
	
	}
	
	// Only the false path is used from onCreate: debug logging goes off, uncaught exceptions are
	// reported automatically, and statistics are sent at each app launch.
	private void initMTAConfig(boolean isDebugMode){
        if(isDebugMode){
        	StatConfig.setDebugEnable(true);
        }else{
        	StatConfig.setDebugEnable(false);
        	// 安装crash handler for debug使用. 注意: 为了保证捕获异常信息的准确性，建议不要在debug时安装crash handler
        	StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        }
	}
	
	// Shows the ad strip in the list header when isshow is "1"; any other value, null included,
	// hides it. The header WebView is then set up with JavaScript, DOM storage, database storage
	// and default caching, and loads URL. headerView must already be inflated, which loadafter
	// does.
	private void adwebviewshow(String URL,String isshow){
		
		LinearLayout  showadLayout = (LinearLayout) headerView.findViewById(R.id.mainAdWv_LinearLayout);
		if ("1".equals(isshow)) {
			showadLayout.setVisibility(View.VISIBLE);
		}else{
			showadLayout.setVisibility(View.GONE);
		}
		
		adwebview=(WebView) headerView.findViewById(R.id.mainAdWv);  
        adwebview.getSettings().setJavaScriptEnabled(true); //启用JS
        adwebview.getSettings().setDomStorageEnabled(true); 
        //提高渲染优先级，使用默认缓存模式
        adwebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        adwebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);  
        // 开启 DOM storage API 功能    
        adwebview.getSettings().setDomStorageEnabled(true);  
        //开启 database storage API 功能    
        adwebview.getSettings().setDatabaseEnabled(true);    
        
        // Sets the database path to a directory under the app's private files dir, not external
        // storage.
        final String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;    
        //设置 Application Caches 缓存目录    
        adwebview.getSettings().setDatabasePath(cacheDirPath);    
        adwebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  
        
        // Assist.bridgeOwnPage gets the WebView, this activity, the name "melvorio" and the URL
        // before loadUrl, so it is in place before the page's scripts start.
        Assist.bridgeOwnPage(adwebview, this, "melvorio", URL);
        adwebview.loadUrl(URL);
	}
	 
	// Opens the cargo detail screen with the id and share image the page passes.
	@JavascriptInterface
	public void showaAdDetail(String _detailId,String _shareIMG){
		Intent intent=new Intent(this,detail.class);  
        intent.putExtra("detail_id",_detailId);  
        intent.putExtra("shareIMG",_shareIMG);   
        startActivity(intent);
	}
	
	// Stores the shop id in the app-wide goods_shop_id before opening food, as the top navigation
	// buttons do.
	@JavascriptInterface
	public void gotocargolist(int shop_id){
		MelvorioApplication.goods_shop_id = shop_id;
		redirectTofood();
	}
	
	// Hands the URL to whichever app handles ACTION_VIEW with the BROWSABLE category; if none
	// exists, startActivity throws ActivityNotFoundException.
	@JavascriptInterface
	public void showAdUrl(String _url){
		Intent intent = new Intent();        
		intent.setAction(Intent.ACTION_VIEW);    
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		Uri content_url = Uri.parse(_url);   
		intent.setData(content_url);  
		startActivity(intent);
	}

	// Opens the in-app browser activity, passing the URL as the "js_url" extra.
	@JavascriptInterface
	public void showAdWebView(String _url){
		Intent intent=new Intent(this,browser.class);  
	    intent.putExtra("js_url",_url);  
	    startActivity(intent);
	}
	
	// Opens the cake merchant list with no extras.
	@JavascriptInterface
	public void showaAdCakeMain(){
		Intent intent=new Intent(this,MerchantList.class);  
	    startActivity(intent);
	}
	
	// Opens one cake merchant; both extras are passed through as the page gives them.
	@JavascriptInterface
	public void showaAdCakeMerchant(String merchantId, String merchantName){
		Intent intent=new Intent(this, MerchantU.class);
		intent.putExtra("merchantId", merchantId);
		intent.putExtra("merchantName", merchantName);
		startActivity(intent);
	}

	// Opens one cake item by the cargo id the page passes.
	@JavascriptInterface
	public void showaAdCakeDetail(String cargoId){
		Intent intent=new Intent(this, Cargo.class);
		intent.putExtra("cargoId", cargoId);
		startActivity(intent);
	}
	
	// init() must run first because it looks up the list views and starts the loads. headerView is
	// inflated last, but it is only used in onPostExecute callbacks, which run on the UI thread
	// after this method has returned.
	private void loadafter() {
		init();
		layout_footer_radio = (RadioGroup) this.findViewById(R.id.main_linearlayout_footer);
		initFooterSwitch();
		content_container = (ScrollLayout) this.findViewById(R.id.content_container);
		// Moves to the screen saved in MelvorioApplication.screenindex, which onCreate may have
		// set from the bundle.
		content_container.setToScreen(getScreenindex());

		isOneLoad = true;
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.a_main_listview_header,null);

	}


	// Looks up views, builds the filter popups with their adapters and click handlers, starts
	// location and the category load, and finally calls OneDate for the first home and seller
	// loads. The data lists are created before OneDate, so the tasks fill the same objects the
	// adapters hold.
	public void init() {
		hmSubCate = new HashMap<String, JSONObject>();
		
		Coverlayer = (RelativeLayout) this.findViewById(R.id.Coverlayer);
		sellerCoverlayer = (RelativeLayout) this.findViewById(R.id.sellerCoverlayer);
		
		winManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		
		footer_content_me = (Button) this.findViewById(R.id.footer_content_me);
		main_header = (LinearLayout) this.findViewById(R.id.main_header);
		main_head_mintitle = (TextView) this.findViewById(R.id.main_head_mintitle);
		me_nologin_vw = (LinearLayout) this.findViewById(R.id.me_nologin_vw);
		me_islogin_vw = (LinearLayout) this.findViewById(R.id.me_islogin_vw);
		
		guessListView = (XListView) this.findViewById(R.id.guess_lstv);
		// Turns on the XListView load-more footer; refreshGuessYouLikeTask later turns it off when
		// a page has fewer than 10 rows.
		guessListView.setPullLoadEnable(true);
		
		
		main_pb_load = (ProgressBar) this.findViewById(R.id.main_pb_load);
		main_pb_container = (LinearLayout) this.findViewById(R.id.main_pb_container);
		main_nothing = (TextView) this.findViewById(R.id.main_nothing);
		
		guessListView.setDivider(null);
		guessListView.setXListViewListener(this);
		// Shows the time the activity object was created until a refresh replaces it.
		guessListView.setRefreshTime(TimeText);
		
		
		//商家相关
		sellerPullList = (PullToRefreshListView) this.findViewById(R.id.seller_lstv);
		// Load-more needs a pull-up gesture; it does not start by scrolling to the end.
		sellerPullList.setPullLoadEnabled(true);
		sellerPullList.setScrollLoadEnabled(false);
		sellerListView = sellerPullList.getRefreshableView();   
		
		seller_pb_container = (LinearLayout) this.findViewById(R.id.seller_pb_container);
		seller_pb_load = (ProgressBar) this.findViewById(R.id.seller_pb_load);
		seller_nothing = (TextView) this.findViewById(R.id.seller_nothing);
		
		sellerListView.setDivider(null);
		
		LayoutInflater inflater = this.getLayoutInflater();
		//商家筛选
		omsCateBtn = (LinearLayout) this.findViewById(R.id.omscatebtn);
		omsCateImg =  (ImageView) omsCateBtn.findViewById(R.id.omscateImg);
		omsCateText = (TextView) omsCateBtn.findViewById(R.id.omscateText);
		//实例化定位功能
		startLocClient();
		
		omsCatepop = inflater.inflate(R.layout.a_sellers_pop, null);
		
		//商家类型父类
		omsCateParentListView = (ListView) omsCatepop.findViewById(R.id.omsCateParentListView);
		//omsCate 父类
		omsCateParentAdapter = new sellerOpenAdapter(omsCateParent, this, "left");
		omsCateParentListView.setAdapter(omsCateParentAdapter);
		
		//商家类型子类
		omsCateChildListView = (ListView) omsCatepop.findViewById(R.id.omsCateChildsListView);
		//omsCate 子类
		omsCateChildAdapter = new sellerOpenAdapter(omsCateChild, this, "right");
		omsCateChildListView.setAdapter(omsCateChildAdapter);
		
		omsCateText.setText("全部分类");
		
		// Opens the category popup only when no other popup is open, marks the button red, and
		// drops the popup below the button at half the display height (_h = -1).
		omsCateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isOpenbox){
					isOpenbox = false;
					omsCateImg.setSelected(true);
					omsCateText.setTextColor(Color.parseColor("#e63e3a"));
					showPopupForGoodsCate(omsCatepop, omsCateBtn, 0, 0, 0, -1);
				}
		}});
		
		//父类点击事件
		omsCateParentListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				try{
					//改变选中的view
					omsCateParentAdapter.setSelectItem(position);
					omsCateParentAdapter.notifyDataSetInvalidated();
					omsCateChildAdapter.setSelectChildItem(-1);
					omsCateChild.clear();
					omsCateChildDataList.clear();
					
					// The key is the position as a string, matching the i + "" keys that
					// loadomscateTask writes.
					ArrayList<JSONObject> midmap = omsCateallDataMap.get(position + "");
					int len = 0;
					if(midmap != null)
					 len = midmap.size();
					
					for(int i = 0 ; i < len;i++){
						JSONObject omscate = midmap.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("title", omscate.getString("name"));
						map.put("num", omscate.getInt("inner_cate_cargo_num") == 0 ? "": omscate.getInt("inner_cate_cargo_num"));
						omsCateChild.add(map);
						
						omsCateChildDataList.add(omscate);
					}
					
					oms_shop_id = omsCateParentDataList.get(position).getString("shop_id");
					if("0".equals(oms_shop_id))
						oms_shop_id = "";
					
					if("3914".equals(oms_shop_id) || "".equals(oms_shop_id)){
						omsCateText.setText(omsCateParentDataList.get(position).getString("shop_name"));
						oms_cateid = "";
						new initSellerListTask().execute(); 
						goodsPopWin.dismiss();
					}
					
					
					omsCateChildAdapter.notifyDataSetChanged();
				}catch(Exception e)
				{e.printStackTrace();}
			}
		});
		
		// A child pick sets the category filter on top of the oms_shop_id the parent click already
		// set, shows the child's name, reloads the seller list and closes the popup.
		omsCateChildListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				try{
					omsCateChildAdapter.setSelectChildItem(position);
					omsCateChildAdapter.notifyDataSetInvalidated();

					JSONObject omscate = omsCateChildDataList.get(position);
					oms_cateid = omscate.getString("id");

					
					omsCateText.setText(omscate.getString("name"));
					new initSellerListTask().execute(); 
					goodsPopWin.dismiss();
				}catch(Exception e)
				{e.printStackTrace();}
			}
		});
		
		// Loads the category tree once; the filter popup shows an empty parent list until it
		// returns.
		new loadomscateTask().execute(); 
		
		//距离相关
		omsDistinctBtn = (LinearLayout) this.findViewById(R.id.omsdistancebtn);
		omsDistinctImg =  (ImageView) omsDistinctBtn.findViewById(R.id.omsdistanceImg);
		omsDistinctText = (TextView) omsDistinctBtn.findViewById(R.id.omsdistanceText);
		omsDistinctText.setText("全城");
	
		omsDistinctpop = inflater.inflate(R.layout.a_sellers_pop_distance, null);
		//添加距离数据
		initomsdistance();
		//omsdistance显示
		omsDistinctListView = (ListView) omsDistinctpop.findViewById(R.id.distanceListView);
		//omsDistinct 适配器
		omsDistinctAdapter = new sellerOpenAdapter(omsDistinctdate, this, "omsDistinct");
		omsDistinctListView.setAdapter(omsDistinctAdapter);
		
		// Opens the distance popup 160 px wide with wrap-content height, shifted so it sits under
		// the middle button. For example, on a 1080 px display the x offset is (1080 - 160) / 2 -
		// 1080 / 3 = 460 - 360 = 100.
		omsDistinctBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isOpenbox){
					isOpenbox = false;
					omsDistinctImg.setSelected(true);
					omsDistinctText.setTextColor(Color.parseColor("#e63e3a"));
					int winWidth = winManager.getDefaultDisplay().getWidth();
					int showPop = (winWidth - 160) / 2 - winWidth / 3;
					showPopupForGoodsCate(omsDistinctpop, omsDistinctBtn, showPop, 1, 160, 0);
				}
		}});
		
		//距离点击事件
		omsDistinctListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				try{
					//改变选中的view
					HashMap<String, Object> map = omsDistinctdate.get(position);
					omsdistance = (String) map.get("distance");
					omsDistinctText.setText((String) map.get("title"));
					omsDistinctAdapter.selectOmsdistanceItem(position);
					omsDistinctAdapter.notifyDataSetInvalidated();
					
					new initSellerListTask().execute();
					//关闭弹窗
					goodsPopWin.dismiss();
				}catch(Exception e)
				{e.printStackTrace();}
			}
		});
		
		//综合排序
		omsSortBtn = (LinearLayout) this.findViewById(R.id.omssortbtn);
		omsSortImg =  (ImageView) omsSortBtn.findViewById(R.id.omssortImg);
		omsSortText = (TextView) omsSortBtn.findViewById(R.id.omssortText);
		omsSortText.setText("离我最近");

		// Both lists are created before OneDate so the tasks it starts add into these exact
		// objects.
		guessLikeListData = new ArrayList<JSONObject>();
		sellerListData = new ArrayList<JSONObject>();
		
		OneDate();
		
		
		// Subtracts 2 to skip the header rows above the data, one of which is headerView. Index or
		// JSON errors are swallowed, so taps that land on non-data rows do nothing.
		guessListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				try{
					 Intent intent=new Intent(main.this,detail.class);  
                     intent.putExtra("detail_id",guessLikeListData.get(position-2).getString("cargo_id"));  
                     intent.putExtra("shareIMG",guessLikeListData.get(position-2).getString("cargo_cover_url"));  
	                 startActivity(intent);
				}catch(Exception e)
				{ }
			}
		});

		// 商家列表
		_sellerListAdapter = new sellerAdapter(sellerListData, this);
		sellerListView.setAdapter(_sellerListAdapter);
		// No header is added to the seller ListView, so the click position is the index in
		// sellerListData.
		sellerListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				try{
					Intent intent=new Intent(main.this,sellersDetail.class);  
                    intent.putExtra("shop_id",sellerListData.get(position).getString("shop_id")); 
                    intent.putExtra("om_detail_id",sellerListData.get(position).getString("om_id"));  
                    intent.putExtra("shareIMG",sellerListData.get(position).getString("om_logo_url"));
	                startActivity(intent);
				}catch(Exception e) { e.printStackTrace();}
			}
		});
		
		// Pull-down reloads from the start and replaces the list; pull-up asks for page ompage and
		// appends. The flag is set before the task starts because the task reads it in both
		// phases.
		sellerPullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				sellermIsStart = true;
				new refsellersTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				sellermIsStart = false;
				new refsellersTask().execute();
			}
		});
		 
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
			}}, 1000); // 1秒之后执行
		
		
		
	}
	
	// Shows the loading overlay that initGuessYouLikeTask dismisses, then starts the home and
	// seller loads side by side.
	private void OneDate(){
		loddingShowIsbotton("正在加载中...");
		new initGuessYouLikeTask().execute(); 
		new initSellerListTask().execute(); 
	}
	
	// Hides and disables footer child 1, then tags each button with its index. A click stores the
	// index in footBtnIndex unless it is 2, and saves footBtnIndex as the screen index. So tab 2
	// leaves the previous screen saved until gotologinscreen stores 2 for a logged-in user.
	private void initFooterSwitch() {
		int radioCount = layout_footer_radio.getChildCount();
		mButtons = new RadioButton[radioCount];
		layout_footer_radio.getChildAt(1).setEnabled(false);
		layout_footer_radio.getChildAt(1).setVisibility(View.GONE);
		for (int i = 0; i < radioCount; i++) {
			mButtons[i] = (RadioButton) layout_footer_radio.getChildAt(i);
			mButtons[i].setTag(i);
			mButtons[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					main_header.setVisibility(View.VISIBLE);
					int x = (Integer) v.getTag();
					if(x != 2){
						footBtnIndex = x;
					}
					setScreenindex(footBtnIndex);
					switch (x) {
					case 0:
						goso.setVisibility(View.VISIBLE);
						content_container.setToScreen(0);
						main_head_mintitle.setText("");
						// Switches to home and starts or completes the double-tap check that
						// scrolls the list back to the top.
						yesTOP();
						break;
					case 1:
						goso.setVisibility(View.INVISIBLE);
						sellerListView.setSelection(0);
						content_container.setToScreen(1);
						main_head_mintitle.setText("商家");
						break;
					case 2:
						goso.setVisibility(View.INVISIBLE);
						gotologinscreen();
						break;
					case 3:
						goso.setVisibility(View.INVISIBLE);
						main_head_mintitle.setText("更多");
						content_container.setToScreen(3);
						goloadMore();
						break;
					default:
					}
				}
			});

		}
	}

	// Runs on every visit to the "more" tab, binding the row listeners again each time, and
	// inflates a fresh share popup view per visit.
	private void goloadMore(){
		more_invite_layout = (RelativeLayout) this.findViewById(R.id.more_invite_layout);
		more_update_layout = (RelativeLayout) this.findViewById(R.id.more_update_layout);
		more_about_layout = (RelativeLayout) this.findViewById(R.id.more_about_layout);
		more_down365_layout = (RelativeLayout) this.findViewById(R.id.more_down365_layout);
		more_downjob_layout = (RelativeLayout) this.findViewById(R.id.more_downjob_layout);

		
        LayoutInflater inflater = this.getLayoutInflater();
		final View _sharePopView = inflater.inflate(R.layout.a_app_share_pop, null);
		more_invite_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share popup opens only when no other popup holds isOpenbox.
				if(isOpenbox){
					isOpenbox = false;
					showPopupForShare(_sharePopView, more_invite_layout, 0, 0, 0, -1);
				}
			}
		});

        more_update_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check runs only while isupdate is true; it goes false once the user accepts
				// a download and true again when the download completes or is cancelled.
				if(MelvorioApplication.isupdate)
					initupdate(0);
			}
		});
        
        more_about_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(main.this,moreInvite.class);
				intent.putExtra("morelayout", "about");
				startActivity(intent);
			}
		});
        
        // Each "download other app" row passes its own update endpoint to UpdateOtherAppManager.
        more_down365_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadotherapp("http://shop.example/mobile/update/app_365_android_update.php");
			}
		});
        
        more_downjob_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadotherapp("http://shop.example/mobile/update/app_job_android_update.php");
			}
		});

		// Reads this package's versionName for the label under the "more" rows.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		final String curVersion = pInfo.versionName;
		
	    TextView homevTextView = (TextView) this.findViewById(R.id.more_homevt);
	    homevTextView.setText("当前版本v"+ curVersion +"版");
	}
	
	// 将毫秒数格式化成MM-dd HH:mm形式的字符串
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	
	private void redirectTofood() {
		Intent intent=new Intent(this,food.class);
		startActivity(intent);
	}
	
	//猜你喜欢
	private void showguessview(int len){
		navTopYuan1 = (ImageView) headerView.findViewById(R.id.navTopYuan1);
		navTopYuan2 = (ImageView) headerView.findViewById(R.id.navTopYuan2);
		
		// The first page starts selected, so its dot is lit before any swipe.
		navTopYuan1.setSelected(true);
		navTopView1 = View.inflate(this, R.layout.a_main_navigation_1, null);
		navTopView2 = View.inflate(this, R.layout.a_main_navigation_2, null);
		
		TopNavBtnClick();
		
		// 界面集合
		navTopViewList = new ArrayList<View>();  
		navTopViewList.add(navTopView1);
		navTopViewList.add(navTopView2);
		
		navTopPager = (ViewPager) headerView.findViewById(R.id.navTopPager);  
		mainNavTopPagerAdapter viewPagerAdapter = new mainNavTopPagerAdapter(navTopViewList);
		navTopPager.setAdapter(viewPagerAdapter);
		navTopPager.setOnPageChangeListener(this);
		
		// Compares each move against the previous event. If the vertical distance is larger the
		// list may take the gesture; otherwise it may not. For example, dx = 30 and dy = 10 counts
		// as horizontal. Returning false still lets the pager handle every event.
		navTopPager.setOnTouchListener(new View.OnTouchListener() {
			
			int startX ;
			int startY ;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 获取手指触摸的坐标
					startX = (int) event.getRawX();
					startY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					int movedX = (int) event.getRawX();
					int movedY = (int) event.getRawY();
					// 计算偏移量
					int offsetX = movedX - startX;
					int offsetY = movedY - startY;
					if (Math.abs(offsetY) > Math.abs(offsetX)) {
						// 上下滑动
						guessListView.requestDisallowInterceptTouchEvent(false);
					} else {
						// 左右滑动
						guessListView.requestDisallowInterceptTouchEvent(true);
					}
					// 重新初始化手指的坐标
					startX = (int) event.getRawX();
					startY = (int) event.getRawY();
					break;

				default:
					break;
				}
				return false;
			}
		});
		
		// The header is not selectable and is added before setAdapter, which older Android
		// versions need for header views.
		guessListView.addHeaderView(headerView,null,false); 
		// Uses the ad URL and flag that the home response has just stored.
		adwebviewshow(AdUrl, IsAdShow);
		_guessYLAdapter = new guessYouLikeAdapter(guessLikeListData, this);
		guessListView.setAdapter(_guessYLAdapter);
		_guessYLAdapter.notifyDataSetChanged();
		isinitguessview = true;
	}

	//首页广告
	private void showadview(){
			LinearLayout  showadLayout = (LinearLayout) headerView.findViewById(R.id.mainAdWv_LinearLayout);
			if (MelvorioApplication.isshowmainad == 1) {
				showadLayout.setVisibility(View.VISIBLE);
			}else{
				showadLayout.setVisibility(View.GONE);
			}
		}
		
	//首页顶部按钮
	private void TopNavBtnClick(){
		navTopView1.findViewById(R.id.btn_meishi).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 3792;
		  		redirectTofood();
			}
		});
		navTopView1.findViewById(R.id.btn_dangao).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		  		Intent intent =new Intent(main.this,MerchantList.class);  
		  		startActivity(intent);
			}
		});
		navTopView1.findViewById(R.id.btn_jiudian).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 1987;
		  		redirectTofood();
			}
		});
		navTopView1.findViewById(R.id.btn_dianying).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		  		Intent intent =new Intent(main.this,index.class);  
		  		startActivity(intent);
			}
		});
		// Sets goods_shop_id like the food buttons, but opens the KTV list instead.
		navTopView1.findViewById(R.id.btn_ktv).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 4121;
				Intent intent =new Intent(main.this,KtvList.class);  
		  		startActivity(intent);
			}
		});
		navTopView1.findViewById(R.id.btn_liren).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 4119;
		  		redirectTofood();
			}
		});
		navTopView1.findViewById(R.id.btn_yule).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 4297;
		  		redirectTofood();
			}
		});
		navTopView1.findViewById(R.id.btn_qiche).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 4120;
		  		redirectTofood();
			}
		});
		navTopView2.findViewById(R.id.btn_jingdian).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MelvorioApplication.goods_shop_id = 3913;
		  		redirectTofood();
			}
		});
		navTopView2.findViewById(R.id.btn_kuaidi).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(main.this,expressList.class);
				startActivity(intent);
			}
		});
	}
	
	//首页顶部 轮播
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	// There are only two pages: any index other than 0 lights the second dot.
	@Override
	public void onPageSelected(int arg0) {
		if(arg0 == 0){
			navTopYuan1.setSelected(true);
			navTopYuan2.setSelected(false);
		}else{
			navTopYuan2.setSelected(true);
			navTopYuan1.setSelected(false);
		}
	}
	
	
	
	//生成商家筛选数据
	private void initomsdistance(){
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("distance", "500");
		map.put("title", "500米");
		omsDistinctdate.add(map);
		
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("distance", "1000");
		map1.put("title", "1公里");
		omsDistinctdate.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("distance", "2000");
		map2.put("title", "2公里");
		omsDistinctdate.add(map2);

		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("distance", "5000");
		map3.put("title", "5公里");
		omsDistinctdate.add(map3);
		
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("distance", "");
		map4.put("title", "全城");
		omsDistinctdate.add(map4);
	}
	
	private void redirectToGoodsAllList() {
		Intent intent=new Intent(this,goodsList.class);
		startActivity(intent);
	}
	
	private void loadCateData() {
		new loadGoodsCateTask().execute();
	}
	
	// A new task always starts with empty _data, so each run posts for goods_shop_id's
	// subcategories and writes the raw response to the "goodsCate" cache.
	private class loadGoodsCateTask extends AsyncTask<Void, Void, String> {
		private String _data = "";
		private JSONObject _no;

		@Override
		protected String doInBackground(Void... params) {
			if ("".equals(_data)) {
				List<NameValuePair> goodParams = new ArrayList<NameValuePair>();
				goodParams.add(new BasicNameValuePair("shop_id", MelvorioApplication.goods_shop_id + ""));
				_data = Assist.postData(AppUrl.goodssubCateUrl, goodParams);
				
				Assist.writeCache(main.this, "goodsCate", _data);// 写缓存
			}
			return _data;
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				if (!_data.equals("")) {
					_no = new JSONObject(_data);
					JSONArray categorylist = new JSONArray(_no.getString("categorylist"));
					for (int i = 0; i < categorylist.length(); i++) {
						HashMap<String, Object> _hashGoods = new HashMap<String, Object>();
						JSONObject category = new JSONObject(categorylist.getString(i));
						_hashGoods.put("title", category.getString("name"));
						_hashGoods.put("num", category.getString("inner_cate_cargo_num"));
						ahGoodsChild.add(_hashGoods);
						hmSubCate.put(String.valueOf(i), category);
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

	}
	
	// Called on a worker thread by both account tasks. uid and phone are sent only when non-empty,
	// and safe_code always goes under the key "save_code". An empty or unparsable response returns
	// an empty JSONObject, so the callers' getString throws and their catch handles it.
	public JSONObject meData() {
		JSONObject _no = new JSONObject();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String uid = MelvorioApplication.loginUid;
		String safe_code = MelvorioApplication.safe_code;
		String phone_number = MelvorioApplication.phone_number;
		
		if (!"".equals(uid)) {
			params.add(new BasicNameValuePair("uid", uid));
		} 
		
		if (!"".equals(phone_number)) {
			params.add(new BasicNameValuePair("phone", phone_number));
		}
		
		params.add(new BasicNameValuePair("save_code", safe_code));
		
		String _data = Assist.postData(AppUrl.meUrl, params);
		try {
			if (!_data.equals("")){
				_no = new JSONObject(_data);
			}
		} catch (JSONException e) {
		}
		return _no;
	}
	
	
	// Polls in a loop. Each call starts a thread that sleeps 60000 ms, fetches notices and posts a
	// message. The handler broadcasts when what == 1 and then calls this method again, so only one
	// poll waits at a time, and every outcome schedules the next poll.
	private void foreachGlobalNotice(){
		// Built on the calling thread's looper, the main thread (from onCreate and then from
		// handleMessage), so the broadcast and the next poll both start on the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("foreachGlobalNotice");
				if (msg.what == 1) {
					JSONObject notice = (JSONObject) msg.obj;
					Assist.sendBroadcast(main.this,"com.melvorio.app.action.APPWIDGET_UPDATE", notice);
				}
				foreachGlobalNotice();
			}
		};
		
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					int shareTime = 60000;//轮询
					sleep(shareTime);
					JSONObject notice = appContent.noticeMsg();
					if (notice != null) {
						String personmessage = notice.getString("personmessage");
						String publishmessage = notice.getString("publishmessage");
						// When both fields are "empty" there is nothing new (what 0). A null
						// result or any exception gives -1. Only 1 carries the notice to the
						// handler.
						if ("empty".equals(personmessage) && "empty".equals(publishmessage)) {
							msg.what = 0;
						} else {
							msg.what = 1;
							msg.obj = notice;
						}
					} else {
						msg.what = -1;
					}
				} catch (Exception e) { 
					e.printStackTrace();
					msg.what = -1; 
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	// Does nothing when logged out; otherwise it starts the task that matches the account kind.
	private void refreshmyindex(){
		if(MelvorioApplication.login){
			if(MelvorioApplication.noAccountRegister)
				new initNoAccountMeTask().execute();
			else
				new initGeneralMeTask().execute();
		}
		
	}
	
	// Entry point of the account tab. A logged-in user is sent to pane 2, with the no-account or
	// general task started and the register button shown or hidden to match. A logged-out user
	// gets a bottom popup with login, query and register buttons, and the saved tab does not
	// change.
	private void gotologinscreen(){
		me_nologin_vw = (LinearLayout) this.findViewById(R.id.me_nologin_vw);
		me_islogin_vw = (LinearLayout) this.findViewById(R.id.me_islogin_vw);

		// Only the first visit after isloadingmyindex was set hides both panes and shows the full
		// overlay; the task's onPostExecute dismisses it and shows the right pane.
		if(MelvorioApplication.login && MelvorioApplication.isloadingmyindex){
			MelvorioApplication.isloadingmyindex = false;
			me_nologin_vw.setVisibility(View.GONE);
			me_islogin_vw.setVisibility(View.GONE);
			loddingShowFullTop("正在加载中...");
		}

		// Checks tab 2 at once; if the popup is dismissed, its listener checks footBtnIndex again.
		mButtons[2].setChecked(true);
		main_head_mintitle.setText("我的");
		if(MelvorioApplication.login){
			main_header.setVisibility(View.GONE);
			if(MelvorioApplication.noAccountRegister){
				reg();
				new initNoAccountMeTask().execute(); 
			}else{
				regHide();
				new initGeneralMeTask().execute(); 
			}
			content_container.setToScreen(2);
			setScreenindex(2);
		}else{
			// One pixel more than the footer height places the popup just above the footer bar;
			// for example, a 96 px footer gives a y offset of 97.
			int oh = layout_footer_radio.getHeight() + 1;
			mainNologinPopTips = this.getLayoutInflater().inflate(R.layout.a_main_nologin_pop, null);
			showPopupForloginin(mainNologinPopTips, footer_content_me, 0, oh, 0, -1);
		}
	}
	
	// _w 0 means wrap content. _h 0 means wrap, -1 means half the display height, and any other
	// value is pixels; for example, a 1920 px tall display gives 960. The popup drops below btn
	// and shows the seller cover layer. Its dismiss listener frees isOpenbox and resets the filter
	// buttons' look.
	private void showPopupForGoodsCate(View _v, View btn, int _x, int _y, int _w, int _h) {
		// A new window is made on every open; goodsPopWin points at the newest one so the list
		// click handlers can dismiss it.
		goodsPopWin = new PopupWindow(this);
		int displayHeight;
		int displayWidth = _w == 0 ? WindowManager.LayoutParams.WRAP_CONTENT : _w;
		if (_h == 0) {
			displayHeight = WindowManager.LayoutParams.WRAP_CONTENT;
		} else {
			if (_h == -1) {
				displayHeight = getWindowManager().getDefaultDisplay().getHeight() / 2;
			} else {
				displayHeight = _h;
			}
		}
		goodsPopWin.setHeight(displayHeight);
		goodsPopWin.setWidth(displayWidth);
		// 不设置下面两个属性PopupWindow一打开就只占半屏，当你想要它弹出时多大就多大的时候就肯定要设置他的背景，背景透明的也行，就不会被缩小了
		goodsPopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		goodsPopWin.setOutsideTouchable(true); //可触摸
		
		// 刚开始被遮挡了但是可以设置PopupWindow变得可以获得焦点，这样就获得了事件：
		goodsPopWin.setFocusable(true);
		goodsPopWin.setContentView(_v);
		goodsPopWin.showAsDropDown(btn, _x, _y);
		sellerCoverlayer.setVisibility(View.VISIBLE);
		
		goodsPopWin.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				isOpenbox  = true;
				showPopupForSllerCateMissBack();
		    }
		});
		
	}

	// Resets both the category and the distance button, whichever one opened the popup.
	private void showPopupForSllerCateMissBack() {
		sellerCoverlayer.setVisibility(View.GONE);
		omsCateImg.setSelected(false);
		omsCateText.setTextColor(Color.parseColor("#686868"));
		
		omsDistinctImg.setSelected(false);
		omsDistinctText.setTextColor(Color.parseColor("#686868"));
	}
	
	// Buttons are looked up in mainNologinPopTips, which gotologinscreen has just inflated and
	// also passes as _v. Each button opens its screen with request code 1 and closes the popup. _w
	// 0 means match parent and _h -1 means wrap content.
	private void showPopupForloginin(View _v, View btn, int _x, int _y, int _w, int _h) {
		
		Button mainNologinPopbtn = (Button) mainNologinPopTips.findViewById(R.id.mainNologinPopBtn);
		Button mainNologinPopbtn2 = (Button) mainNologinPopTips.findViewById(R.id.mainNologinPopBtn2);
		Button register_main_openBtn = (Button) mainNologinPopTips.findViewById(R.id.register_main_openBtn);
		
		mainNologinPopbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotologin();
				logininPopWin.dismiss();
			}
		});
		
		mainNologinPopbtn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotologinquery();
				logininPopWin.dismiss();
			}
		});
		
		register_main_openBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goreg();
				logininPopWin.dismiss();
			}
		});
		
		
		logininPopWin = new PopupWindow(this);
		int displayHeight;
		int displayWidth = _w == 0 ? WindowManager.LayoutParams.MATCH_PARENT : _w;
		if (_h == 0) {
			displayHeight = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			if (_h == -1) {
				displayHeight = WindowManager.LayoutParams.WRAP_CONTENT;
			}else {
				displayHeight = _h;
			}
		}
		
		
		logininPopWin.setHeight(displayHeight);
		logininPopWin.setWidth(displayWidth);
		logininPopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		logininPopWin.setOutsideTouchable(true); //可触摸
		
		// 刚开始被遮挡了但是可以设置PopupWindow变得可以获得焦点，这样就获得了事件：
		logininPopWin.setFocusable(true);
		logininPopWin.setContentView(_v);

		// Slides in from the bottom, anchored by Gravity.BOTTOM with the footer-height offset.
		logininPopWin.setAnimationStyle(R.style.AnimBottom);

		logininPopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);

		Coverlayer.setVisibility(View.VISIBLE);
		// On close, restores the search bar if home was the last tab, hides the cover, checks the
		// last tab again and restores its title, undoing the tab-2 check.
		logininPopWin.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				if(footBtnIndex == 0)
					goso.setVisibility(View.VISIBLE);
				Coverlayer.setVisibility(View.GONE);
				mButtons[footBtnIndex].setChecked(true);
				main_head_mintitle.setText(getScreenindexText());
		    }
		});
	}
	
	
	// Title for the last real tab: sellers for 1, more for 3, and blank for home or anything else.
	public String getScreenindexText()
	{
	    if(footBtnIndex == 1) {
	    	screenindexText = "商家";
	    } else if(footBtnIndex == 3){
	    	screenindexText = "更多";
	    } else {
	    	screenindexText = "";
	    }
		return screenindexText;
	}
	
	// Kept in an application static, so it survives recreation of the activity within the same
	// process.
	public  int getScreenindex()
	{
		return MelvorioApplication.screenindex;
	}

	public  void setScreenindex(int screenindex)
	{
		MelvorioApplication.screenindex = screenindex;
	}
	
	
	// Fetches the full account's data. On success it fills the account pane with the name, a
	// masked phone and order counts, where a count of "0" shows blank. Any other result shows a
	// toast and starts login. After either outcome the overlay is dismissed and the full-account
	// pane is shown.
	private class initGeneralMeTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			return meData();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			LayoutInflater inflater = getLayoutInflater();
			goods_cate_pop = inflater.inflate(R.layout.a_content_me_islogin, null);
			try {

				String rsData = result.getString("result");
				if("success".equals(rsData)){
					String username = result.getString("username");
					// Keeps the first three characters and everything from index 7, with four
					// stars between: an 11-character "abcdefghijk" becomes "abc****hijk".
					String phone = result.getString("phone").substring(0, 3) + "****" + result.getString("phone").substring(7);
					
					JSONObject orders =result.getJSONObject("orderscount");
					String unpaycount = orders.getString("unpaycount");
					// Stored in fields because the click listeners read them when clicked, so a
					// later refresh changes where a click leads.
					paycount = orders.getString("paycount");
					b2cpaycount = orders.getString("b2cpaycount");
					refundingcount = orders.getString("refundingcount");
					
					me_username   = (TextView) findViewById(R.id.me_username); 
					me_userphone   = (TextView) findViewById(R.id.me_userphone); 
					me_unpay = (LinearLayout)findViewById(R.id.me_unpay);
					me_o2o =  (RelativeLayout)findViewById(R.id.me_o2o);
					me_b2c =  (RelativeLayout)findViewById(R.id.me_b2c);
					me_refunding = (LinearLayout)findViewById(R.id.me_refunding);
					
					me_unpaycount  =  (TextView) findViewById(R.id.me_unpaycount); 
					me_paycount  =  (TextView) findViewById(R.id.me_paycount);
					me_b2cpaycount  =  (TextView) findViewById(R.id.me_b2cpaycount);
					me_paycount_text = (TextView) findViewById(R.id.me_paycount_text);
					me_b2cpaycount_text   = (TextView) findViewById(R.id.me_b2cpaycount_text); 
					me_refundingcount  =  (TextView) findViewById(R.id.me_refundingcount); 
					me_user_collected   = (RelativeLayout) findViewById(R.id.me_user_collected); 
					me_user_visted   = (RelativeLayout) findViewById(R.id.me_user_visted); 
					
					me_username.setText(username); 
					me_userphone.setText(phone);
					
					if("0".equals(unpaycount))
					   me_unpaycount.setText(""); 
					else
					   me_unpaycount.setText(unpaycount); 
					me_unpay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							intent.putExtra("order_show_status", AppBaseData.order_unpay_status);
							intent.putExtra("order_key", AppBaseData.order_key_daifu);
							startActivity(intent);
					}});
					
					if("0".equals(refundingcount))
						me_refundingcount.setText(""); 
					else
						me_refundingcount.setText(refundingcount); 
					// With no refunds pending it opens the daituikuan status, otherwise the
					// yituikuan status, both under the refund order key.
					me_refunding.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							if("0".equals(refundingcount) || "".equals(refundingcount))
								intent.putExtra("order_show_status", AppBaseData.order_daituikuan_status);
							else
								intent.putExtra("order_show_status", AppBaseData.order_yituikuan_status);
							intent.putExtra("order_key", AppBaseData.order_key_tuikuai);
							startActivity(intent);
					}});
					
					// With no paid orders it opens the all-orders view; otherwise it opens the
					// paid filter for the o2o order type.
					me_o2o.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							if("0".equals(paycount) || "".equals(paycount))
								intent.putExtra("order_show_status", AppBaseData.order_all_status);
							else
								intent.putExtra("order_show_status", AppBaseData.order_pay_status);
							intent.putExtra("order_key", AppBaseData.order_key_o2o);
							intent.putExtra("order_truetype", AppBaseData.order_o2o_truetype);
							startActivity(intent);
					}});
					
					// The same rule for b2c: a zero count gives all orders, otherwise orders
					// waiting to be received.
					me_b2c.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							if("0".equals(b2cpaycount) || "".equals(b2cpaycount))
								intent.putExtra("order_show_status", AppBaseData.order_all_status);
							else
								intent.putExtra("order_show_status", AppBaseData.order_waitreceived_status);
							intent.putExtra("order_key", AppBaseData.order_key_b2c);
							intent.putExtra("order_truetype", AppBaseData.order_b2c_truetype);
							startActivity(intent);
					}});
						
						
					// A zero count hides the number and its caption.
					if("0".equals(paycount) ){
						me_paycount.setText(""); 
						me_paycount_text.setVisibility(View.GONE); 
					}
					else {
						me_paycount.setText(paycount); 
						me_paycount_text.setVisibility(View.VISIBLE); 
					}
					
					if("0".equals(b2cpaycount) ){
						me_b2cpaycount.setText(""); 
						me_b2cpaycount_text.setVisibility(View.GONE); 
					}
					else {
						me_b2cpaycount.setText(b2cpaycount); 
						me_b2cpaycount_text.setVisibility(View.VISIBLE); 
					}
					
					// Opens the member screen with request code 1, passing the username and masked
					// phone; it reports a logout back with result code 3.
					me_loginout = (RelativeLayout)findViewById(R.id.me_loginout);
					me_loginout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							gotomerber(username,phone);
						}
					});
					
					me_user_visted.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,cargoHistory.class);
							startActivity(intent);
						}
					});
					
					me_user_collected.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,collect.class);
							startActivity(intent);
						}
					});
				}else if("Empty".equals(rsData)){
					Assist.ToastMessage(main.this, "登录有异常，请重新登录");
					gotologin();
				}else {
					Assist.ToastMessage(main.this, "登录有异常，请重新登录");
					gotologin();
				}
				
			} catch (Exception e) { e.printStackTrace(); }
			// Runs after success or after a caught error, so the overlay always closes and the
			// full-account pane is shown even if fields stayed unfilled.
			loddingDismiss();
			me_islogin_vw.setVisibility(View.VISIBLE);
			me_nologin_vw.setVisibility(View.GONE);
		}
		
	}
	
	// The same pane logic for accounts without a full registration. Here the username is masked
	// for display, and the counts are read before result is checked, so a reply without
	// orderscount drops straight into the catch.
	private class initNoAccountMeTask extends AsyncTask<Void, Void, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			return meData();
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			try {
				
				String rsData = result.getString("result");
				final String username = result.getString("username");
				String phone = username.substring(0, 3) + "****" + username.substring(7);
				
				JSONObject orders =result.getJSONObject("orderscount");
				String unpaycount = orders.getString("unpaycount");
				nologin_paycount = orders.getString("paycount");
				nologin_b2cpaycount = orders.getString("b2cpaycount");
				nologin_refundingcount = orders.getString("refundingcount");

				// Only "success" fills the pane; "Empty" just shows a toast, and any other value
				// changes nothing before the pane is shown.
				if("success".equals(rsData)){
					me_nologin_username   = (TextView) findViewById(R.id.me_nologin_userphone); 
					me_nologin_username.setText(phone);
					
					me_nologin_unpaycount = (TextView) findViewById(R.id.me_nologin_unpaycount);
					if("0".equals(unpaycount))
						me_nologin_unpaycount.setText("");
					else 
						me_nologin_unpaycount.setText(unpaycount); 
					
					me_nologin_paycount = (TextView) findViewById(R.id.me_nologin_paycount);
					me_nologin_paycount_text = (TextView) findViewById(R.id.me_nologin_paycount_text);
					if("0".equals(nologin_paycount)){
						me_nologin_paycount.setText("");
						me_nologin_paycount_text.setVisibility(View.GONE);
					}
					else {
						me_nologin_paycount.setText(nologin_paycount); 
						me_nologin_paycount_text.setVisibility(View.VISIBLE);
					}
					
					me_nologin_refundingcount = (TextView) findViewById(R.id.me_nologin_refundingcount);
					if("0".equals(nologin_refundingcount))
						me_nologin_refundingcount.setText("");
					else 
						me_nologin_refundingcount.setText(nologin_refundingcount); 
					
					me_nologin_b2cpaycount = (TextView) findViewById(R.id.me_nologin_b2cpaycount);
					me_nologin_b2cpaycount_text = (TextView) findViewById(R.id.me_nologin_b2cpaycount_text);
					if("0".equals(nologin_b2cpaycount)){
						me_nologin_b2cpaycount.setText("");
						me_nologin_b2cpaycount_text.setVisibility(View.GONE); 
					}
					else {
						me_nologin_b2cpaycount.setText(nologin_b2cpaycount); 
						me_nologin_b2cpaycount_text.setVisibility(View.VISIBLE); 
					}
					
					me_nologin_unpay = (LinearLayout)findViewById(R.id.me_nologin_unpay);
					me_nologin_unpay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							intent.putExtra("order_show_status", AppBaseData.order_unpay_status);
							intent.putExtra("order_key", AppBaseData.order_key_daifu);
							startActivity(intent);
					}});
					
					me_nologin_refunding = (LinearLayout)findViewById(R.id.me_nologin_refunding);
					me_nologin_refunding.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							// Refund destination depends on the count field at click time, the
							// same way as for the full account.
							if("0".equals(nologin_refundingcount) || "".equals(nologin_refundingcount))
								intent.putExtra("order_show_status", AppBaseData.order_daituikuan_status);
							else
								intent.putExtra("order_show_status", AppBaseData.order_yituikuan_status);
							intent.putExtra("order_key", AppBaseData.order_key_tuikuai);
							startActivity(intent);
					}});
					
					me_nologin_o2o = (RelativeLayout)findViewById(R.id.me_nologin_o2o);
					me_nologin_o2o.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							if("0".equals(nologin_paycount) || "".equals(nologin_paycount))
								intent.putExtra("order_show_status", AppBaseData.order_all_status);
							else
								intent.putExtra("order_show_status", AppBaseData.order_pay_status);
							intent.putExtra("order_key", AppBaseData.order_key_o2o);
							intent.putExtra("order_truetype", AppBaseData.order_o2o_truetype);
							startActivity(intent);
					}});
					
					me_nologin_b2c = (RelativeLayout)findViewById(R.id.me_nologin_b2c);
					me_nologin_b2c.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(main.this,order.class);
							if("0".equals(nologin_b2cpaycount) || "".equals(nologin_b2cpaycount))
								intent.putExtra("order_show_status", AppBaseData.order_all_status);
							else
								intent.putExtra("order_show_status", AppBaseData.order_waitreceived_status);
							intent.putExtra("order_key", AppBaseData.order_key_b2c);
							intent.putExtra("order_truetype", AppBaseData.order_b2c_truetype);
							startActivity(intent);
					}});

					me_loginout_nologin = (RelativeLayout)findViewById(R.id.me_loginout_nologin);
					me_loginout_nologin.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							gotomerber(username,"13800000000");
						}
					});
					
				}else if("Empty".equals(rsData)){
					Assist.ToastMessage(main.this, "登录有异常");
				}
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			// Runs after either outcome: the overlay closes and the no-account pane replaces the
			// full-account one.
			loddingDismiss();
			me_nologin_vw.setVisibility(View.VISIBLE);
			me_islogin_vw.setVisibility(View.GONE);
		}
	}
	
	// Uses the same sizing rules as the login popup (_w 0 fills the width, _h -1 wraps). It shows
	// the share icons over a cover layer, and each option closes the popup after acting.
	private void showPopupForShare(View _v, View btn, int _x, int _y, int _w, int _h) {
		sharePopWin = new PopupWindow(this);
		int displayHeight;
		int displayWidth = _w == 0 ? WindowManager.LayoutParams.MATCH_PARENT : _w;
		if (_h == 0) {
			displayHeight = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			if (_h == -1) {
				displayHeight = WindowManager.LayoutParams.WRAP_CONTENT;
			} else {
				displayHeight = _h;
			}
		}
		sharePopWin.setHeight(displayHeight);
		sharePopWin.setWidth(displayWidth);
		sharePopWin.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		sharePopWin.setOutsideTouchable(true); //可触摸
	
		sharePopWin.setFocusable(true);
		sharePopWin.setContentView(_v);
		sharePopWin.setAnimationStyle(R.style.AnimBottom);
		sharePopWin.showAtLocation(btn, Gravity.BOTTOM, _x, _y);

		Coverlayer.setVisibility(View.VISIBLE);
		
		final RelativeLayout  share_qr_view = (RelativeLayout) _v.findViewById(R.id.share_qr_view);
		RelativeLayout  share_icon_view = (RelativeLayout) _v.findViewById(R.id.share_icon_view);
		
		final LinearLayout share_qr_downapp = (LinearLayout) _v.findViewById(R.id.share_qr_downapp); 
		final LinearLayout share_qr_addwx = (LinearLayout) _v.findViewById(R.id.share_qr_addwx); 
		
		// The thumbnail is built once each time the popup opens, before any option is picked, and
		// only the WeChat option uses it.
		Bitmap shareBitmap = Assist.createBitmapThumbnail(BitmapFactory.decodeResource(getResources(), R.drawable.melvorio), 200, 200, 30720);
		
		//微信
		_v.findViewById(R.id.share_wx_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				wechatShare(0, "优品汇客户端安卓v1.2.1版", "http://shop.example/app/", "优品汇客户端v1.2.1版可以微信支付购买了！找美食、找商家方便多了。还有手机专享优惠哦，推荐您也来体验试试吧~", shareBitmap);
				sharePopWin.dismiss();
			}
		});
		
		
		//短信
		_v.findViewById(R.id.share_dx_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String smsString = "【优品汇客户端安卓v1.2.1版】可以微信支付购买了！我用优品汇客户端购买感觉比微信购买要方便、稳定哦！还能快速查看未消费订单和退款订单，推荐您也来体验试试~下载地址：http://shop.example/app/";
				Uri uri = Uri.parse("smsto:");
		        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		        intent.putExtra("sms_body", smsString);
		        startActivity(intent);
		        sharePopWin.dismiss();
			}
		});
		
		//QQ
		_v.findViewById(R.id.share_qq_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setqq("优品汇客户端安卓v1.2.1版", "http://shop.example/app/","优品汇客户端v1.2.1版可以微信支付购买了！找美食、找商家方便多了。还有手机专享优惠哦，推荐您也来体验试试吧~", "http://shop.example/mobile/update/app_updatafile/images/share_nopic.png");
				sharePopWin.dismiss();
			}
		});
		
		
		//复制链接
		_v.findViewById(R.id.share_copyurl_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Assist.ToastMsg(getApplicationContext(), "下载连接复制成功");
				DataUtil.copyshareurl(getApplicationContext(),"http://shop.example/app/");
				sharePopWin.dismiss();
			}
		});

		
		//二维码分享下载app
		_v.findViewById(R.id.share_downapp_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sharePopWin.dismiss();
				sharedialog = new shareDialog(main.this,R.style.updateDialog);
				sharedialog.setCanceledOnTouchOutside(true);
				sharedialog.show();
				sharedialog.findViewById(R.id.share_for_app).setVisibility(View.VISIBLE);
			}
		});
		
		//二维码分享微信添加
		_v.findViewById(R.id.share_addwx_layout).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sharePopWin.dismiss();
				sharedialog = new shareDialog(main.this,R.style.updateDialog);
				sharedialog.setCanceledOnTouchOutside(true);
				sharedialog.show();
				sharedialog.findViewById(R.id.share_for_wx).setVisibility(View.VISIBLE);
			}
		});
		
		// Resets the popup view to its icon grid and hides the QR parts, so the next open of the
		// same view starts at the icons; it also frees isOpenbox.
		sharePopWin.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				Coverlayer.setVisibility(View.GONE);
				isOpenbox  = true;
				share_qr_view.setVisibility(View.GONE);
				share_qr_addwx.setVisibility(View.GONE);
				share_qr_downapp.setVisibility(View.GONE);
				share_icon_view.setVisibility(View.VISIBLE);
		    }
		});
	}
	
	
	/**
	 *  响应返回按钮，双击退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called and false is always returned, so the default back
		// handling does not start here; exitBy2Click decides whether to leave.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 exitBy2Click(); //调用双击退出函数
		}
		return false;
	}
	
	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); //2秒后重置
		} else {
			finish();
			System.exit(0);
		}
	}
	
	// 首页按钮短时间内再次点击时回到列表顶部
	private void yesTOP(){
		if(!isTOP){
			isTOP = true;
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isTOP = false;
				}
			}, 350);
		}else{
			// Posting with no delay runs the scroll after the current click and the screen switch
			// have finished.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					guessListView.setSelection(0);
				}
			}, 0);
		}
	}
	
	
	
	// 启动百度定位功能
    private void startLocClient() {
    	try{
 		    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
 		    	SDKInitializer.initialize(getApplicationContext());  
 		    }else{
 		    	SDKInitializer.initialize(getApplicationContext().getCacheDir().getPath(),getApplicationContext());  
 		    }
 		    mLocClient = new LocationClient(this);      
 		    mLocClient.registerLocationListener( myListener );    //注册监听函数
 		    LocationClientOption option = new LocationClientOption();
 		    option.setOpenGps(true);
 		    option.setScanSpan(10000);
 		    mLocClient.setLocOption(option);
 		    mLocClient.start();
    	} catch(Exception e){}
    }
    
    // Stops location before super.onDestroy so no more fixes reach the listener.
    @Override      
    protected void onDestroy() {      
        //退出时销毁定位      
    	mLocClient.stop();              

        super.onDestroy();      
    }
    
    // Loads the saved login info once per process, guarded by the application flag. The register
    // button stays hidden only for a logged-in full account.
    @Override      
    protected void onStart() {
    	if(!MelvorioApplication.isIsloadlogininfo()){
			MelvorioApplication.loadlogininfo(this);
			if(MelvorioApplication.login && !MelvorioApplication.noAccountRegister){
				regHide();
			}else{
				reg();
			}
		}
        super.onStart();      
    }
    
    /**
	 * 	系统升级  0主动 1自动
	 * */
	private void initupdate(int wait){
		//更新
		if(wait == 0){
			loddingShowIsload("正在检测中...");
		}
		updateMan = new UpdateManager(this,appUpdateCb);
		updateMan.checkUpdate(wait);
	}
	
	// Shared by manual and automatic checks. The no-update and network-error callbacks show
	// toasts, and the dismiss calls only matter when the manual overlay is showing.
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {
		@Override
		public void showisnew(){
			loddingDismiss();
			Assist.ToastMessage(getApplicationContext(), "您现在的就是最新版本！");
		}
		@Override
		public void showerrnetinfo(){
			loddingDismiss();
			Assist.ToastMessage(getApplicationContext(), "网络异常，请稍后再试！");
		}
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate, CharSequence newVersion, CharSequence updateText,final int appSize) {
			loddingDismiss();
			if (hasUpdate){
				loddingDismiss();
				updatedialog = new updateDialog(main.this, R.style.updateDialog);  
				updatedialog.setCanceledOnTouchOutside(false);   
				updatedialog.show();
				TextView update_text = (TextView) updatedialog.findViewById(R.id.update_Text);
				update_text.setText(Assist.subEnter(updateText + ""));
				
				TextView update_newVersion = (TextView) updatedialog.findViewById(R.id.update_versionName);
				update_newVersion.setText(newVersion);
				updatedialog.findViewById(R.id.update_button_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updatedialog.dismiss();
						MelvorioApplication.isupdate = false;
						updateProgressDialog = new updateDialog_download(main.this);
						updateProgressDialog.setMessage(getText(R.string.dialog_downloading_msg));
						updateProgressDialog.setIndeterminate(false);
						updateProgressDialog.setCanceledOnTouchOutside(false);
						updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						// The maximum is appSize, so downloadProgressChanged must report values in
						// the same units as appSize.
						updateProgressDialog.setMax(appSize);
						updateProgressDialog.setProgress(0);
						updateProgressDialog.setMessage("正在下载新版优品汇");
						updateProgressDialog.show();
						updateMan.downloadPackage();
						
						TextView update_newVersion = (TextView) updateProgressDialog.findViewById(R.id.update_versionName);
						update_newVersion.setText(newVersion);
						
						// OK only hides the progress dialog while the download keeps going; Cancel
						// stops it and sets isupdate back so a manual check can start again.
						updateProgressDialog.findViewById(R.id.update_button_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateProgressDialog.dismiss();
							}
						});
						
						updateProgressDialog.findViewById(R.id.update_button_cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateMan.cancelDownload();
								updateProgressDialog.dismiss();
								MelvorioApplication.isupdate = true;
							}
						});
					}
				});
				updatedialog.findViewById(R.id.update_button_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updatedialog.dismiss();
					}
				});
			}
		}
		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			// Closes the progress dialog only if the user hasn't already hidden it.
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			if (sucess) {
				updateMan.update();
				MelvorioApplication.isupdate = true;
			} else {
				// On failure, a confirm dialog offers another downloadPackage call; the second
				// button does nothing.
				DialogHelper.Confirm(main.this, R.string.dialog_error_title, errorMsg, R.string.dialog_downfailed_btndown, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateMan.downloadPackage();
					}
				}, R.string.dialog_downfailed_btnnext, null);
			}
		}
		@Override
		public void downloadProgressChanged(int progress) {
			// Progress is applied only while the dialog is showing, so a hidden download runs on
			// without any UI.
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.setProgress(progress);
			}
		}
		@Override
		public void downloadCanceled() {
		}
	};
	
	// Every screen below uses request code 1; onActivityResult tells them apart by result code and
	// by the "back" extra.
	private void gotomerber(String name,String phone){
		Intent intent = new Intent();
		intent.setClass(this, merber.class);
		intent.putExtra("source", "main");
        intent.putExtra("_name", name);  
        intent.putExtra("_phone", phone);   
		startActivityForResult(intent, 1);
	}
	
	private void gotologin(){
		Intent intent = new Intent();
		intent.setClass(this, login.class);
		intent.putExtra("source", "main");
		startActivityForResult(intent, 1);
	}
	
	private void gotologinquery(){
		Intent intent = new Intent();
		intent.setClass(this, loginQuery.class);
		intent.putExtra("source", "main");
		startActivityForResult(intent, 1);
	}
	
	private void goreg(){
		Intent intent = new Intent();
		intent.setClass(this, register.class);
		intent.putExtra("source", "main");
		startActivityForResult(intent, 1);
	}
	
	
	// Logs out, goes back to the home tab and header, and shows the register button again.
	private void killuser(){
		MelvorioApplication.loginout(this);
		mButtons[0].setChecked(true);
		main_header.setVisibility(View.VISIBLE);
		main_head_mintitle.setText("");
		content_container.setToScreen(0);
		goso.setVisibility(View.VISIBLE);
		reg();
	}
	
	// Result codes 1 and 2 open the account pane on "success" and log out on anything else. Code 3
	// logs out only on "login_out_ok". Code 4 hides the register button and opens the pane on
	// "reg_ok". Other codes, such as a plain back press, change nothing.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1){
			if(resultCode == 1){
				if(data.getExtras().getString("back").equals("success")){
					gotologinscreen();
				}else{
					killuser();
				}
			}
			
			if(resultCode == 2){
				if(data.getExtras().getString("back").equals("success")){
					gotologinscreen();
				}else{
					killuser();
				}
			}
			
			if(resultCode == 3){
				if(data.getExtras().getString("back").equals("login_out_ok")){
					killuser();
				}
			}
			
			if(resultCode == 4){
				if(data.getExtras().getString("back").equals("reg_ok")){
					regHide();
					gotologinscreen();
				}else{
					reg();
				}
			}
		}
	}
	
	// Ends both the pull-down and load-more states of the guess list.
	private void onStopLoad() {
		guessListView.stopRefresh();
		guessListView.stopLoadMore();
	}
	
	// Sets the flag before the task starts; the task reads it again in onPostExecute, so it must
	// not change while a request is in flight.
	@Override
	public void onRefresh() {
		mIsStart = true;
		new refreshGuessYouLikeTask().execute(); // 开启异步线程
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {
		mIsStart = false;
		new refreshGuessYouLikeTask().execute();
	}
	
	// Saves each fix as latitude and longitude strings in the fields used by seller requests and
	// in the application statics.
	public class MyLocationListenner implements BDLocationListener {
	    @Override
	    public void onReceiveLocation(BDLocation location) {
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// lat 纬度, lng 经度
			client_lng = location.getLongitude() + "";
			client_lat = location.getLatitude()+ "";
			MelvorioApplication.my_client_lat = client_lat;
			MelvorioApplication.my_client_lng = client_lng;
	        
	     }

	     @Override
	     public void onReceivePoi(BDLocation poiLocation) {
	    	 System.out.println("");
	     }
	}
	
	
	
	// Requests page 1 with 30 rows, dismisses the overlay from OneDate, appends rows and their ids
	// without clearing, then builds the header. An unparsable response skips showguessview, so the
	// header is not built.
	private class initGuessYouLikeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> guessParams = new ArrayList<NameValuePair>();
			
			guessParams.add(new BasicNameValuePair("page", "1"));
			guessParams.add(new BasicNameValuePair("perpage", "30"));
			return Assist.postData(AppUrl.HomePageUrl, guessParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			loddingDismiss();
			main_pb_container.setVisibility(View.GONE);
			if (_data != null) {
				try {
					JSONObject result = new JSONObject(_data);
					JSONArray jo = new JSONArray(result.getString("cargo_list"));
					// Both ad values are read before showguessview so the header's ad strip uses
					// this response.
					AdUrl = result.getString("adurl");
					IsAdShow = result.getString("isadshow");
					
					int len = jo.length();
					System.out.println(len);
				    for (int i = 0; i < len; i++){
						try {
							guessLikeListData.add(jo.getJSONObject(i));
							JSONObject no = (JSONObject) jo.get(i);
							guessLikeListDataRemoval.add(no.getString("cargo_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
				   }
					
					showguessview(len);
										
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	// Refresh replaces the list and resets indexpage to 2. Load-more asks for page indexpage and
	// appends only unseen cargo_ids. Fewer than 10 rows on a page turns the load-more footer off.
	private class refreshGuessYouLikeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> guessParams = new ArrayList<NameValuePair>();
			if (!mIsStart) {
				guessParams.add(new BasicNameValuePair("page",indexpage + ""));
				guessParams.add(new BasicNameValuePair("perpage", "30"));
			} else {
				guessParams.add(new BasicNameValuePair("page", "1"));
				guessParams.add(new BasicNameValuePair("perpage", "30"));
			}
			return Assist.postData(AppUrl.HomePageUrl, guessParams);
		}

		@Override
		protected void onPostExecute(String _data) {
			try {
				if (mIsStart) {
					if (_data != null && !"".equals(_data)) {
					JSONObject result = new JSONObject(_data);
					JSONArray jo = new JSONArray(result.getString("cargo_list"));
					AdUrl = result.getString("adurl");
					IsAdShow = result.getString("isadshow");
					
					main_pb_container.setVisibility(View.GONE);
					adwebviewshow(AdUrl, IsAdShow);
					int len = jo.length();
					guessLikeListData.clear();
					guessLikeListDataRemoval.clear();
					for (int i = 0; i < len; i++){
						try {
							guessLikeListData.add(jo.getJSONObject(i));
							JSONObject no = (JSONObject) jo.get(i);
							guessLikeListDataRemoval.add(no.getString("cargo_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    }
					
				    // A short page means no more pages; for example, 8 rows turns the footer off
				    // and 30 keeps it on.
				    if (len < 10) {
						guessListView.setPullLoadEnable(false);
					} else
						guessListView.setPullLoadEnable(true);
				
					indexpage = 2;
				
					if(!isinitguessview){
						showguessview(len);
					}else{
						_guessYLAdapter.notifyDataSetChanged();
						// The spinner stops 800 ms after the list updates, not at once.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onStopLoad();
						}},800);
					}
					
					guessListView.setRefreshTime(Assist.formatDateTime(System.currentTimeMillis()));
					}else{
						onStopLoad();
					}
				} else {
					if (_data != null && !"".equals(_data)) {
						JSONObject result = new JSONObject(_data);
						JSONArray jo = new JSONArray(result.getString("cargo_list"));
						main_pb_container.setVisibility(View.GONE);
						int len = jo.length();
						// For example, if page 2 returns 30 rows and 5 are already in the list, 25
						// are appended.
						for (int i = 0; i < len; i++) {
							try {
								JSONObject no = (JSONObject) jo.get(i);
								if (guessLikeListDataRemoval.contains(no.getString("cargo_id")))
									continue;
								else {
									guessLikeListDataRemoval.add(no.getString("cargo_id"));
									guessLikeListData.add(jo.getJSONObject(i));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						// len counts every returned row, duplicates included, so a page made only
						// of duplicates still advances indexpage. An empty page stops load-more.
						if (len != 0) {
							onStopLoad();
							_guessYLAdapter.notifyDataSetChanged();
							indexpage++;
							if (len < 10)
								guessListView.setPullLoadEnable(false);
							else
								guessListView.setPullLoadEnable(true);
						} else {
							onStopLoad();
							guessListView.setPullLoadEnable(false);
						}
						guessListView.setRefreshTime(Assist.formatDateTime(System.currentTimeMillis()));
					}else{
						onStopLoad();
					}

				}
			
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}
	
	
	
	// Always posts: shop_id and cate_id are sent even when empty, and coordinates and distance
	// only when set. No page is sent, so a filter change reloads from the start.
	private class initSellerListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String _data = "";
			if ("".equals(_data)) {
				List<NameValuePair> goodParams = new ArrayList<NameValuePair>();

				goodParams.add(new BasicNameValuePair("shop_id", oms_shop_id));
				goodParams.add(new BasicNameValuePair("cate_id", oms_cateid));

				if(!"".equals(client_lat))
					goodParams.add(new BasicNameValuePair("client_lat", client_lat));
				if(!"".equals(client_lng))
					goodParams.add(new BasicNameValuePair("client_lng", client_lng));
				if(!"".equals(omsdistance))
					goodParams.add(new BasicNameValuePair("distance", omsdistance)); 
				
				_data = Assist.postData(AppUrl.sellerlistUrl, goodParams);
			}
			return _data;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A non-empty reply replaces the whole list; zero rows shows the "nothing" text. A
				// null or empty reply shows the no-network text instead; JSON errors are
				// swallowed.
				if(result != null && !"".equals(result)){
					JSONArray omlist = new JSONArray(result);
					int len = omlist.length();
					sellerListData.clear();
					for(int i = 0;i < len;i++){
						try {
							sellerListData.add(omlist.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				
					if(len == 0){
						seller_pb_container.setVisibility(View.VISIBLE);
						seller_pb_load.setVisibility(View.GONE);
						seller_nothing.setVisibility(View.VISIBLE);
					}else{
						seller_pb_container.setVisibility(View.GONE);
						seller_nothing.setVisibility(View.GONE);
					}
					_sellerListAdapter.notifyDataSetChanged();
			
				}else{
					seller_pb_load.setVisibility(View.GONE);
					seller_nothing.setText(R.string.notnetdes);
					seller_nothing.setVisibility(View.VISIBLE);
				}
				}catch(Exception e){}
		}
	}
	
	
	//加载商户类型列表
	private class loadomscateTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			if( omscatedata ==null || "".equals(omscatedata)){
			List<NameValuePair> goodParams = new ArrayList<NameValuePair>();
				omscatedata = Assist.postData(AppUrl.goodsCateUrl, goodParams);
			}
			return omscatedata;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject goodskindobj = new JSONObject(result);
				JSONArray categorylist = goodskindobj.getJSONArray("categorylist");
				int len = categorylist.length();
				
				for(int i = 0;i<len;i++){
					JSONObject category = categorylist.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", category.getString("shop_name"));
					// A cargo count of 0 shows as blank, as on the child rows.
					map.put("num",category.getInt("cargo_num")== 0 ? "" : category.getInt("cargo_num"));
					omsCateParent.add(map);
					//添加父类数据
					omsCateParentDataList.add(category);
					//父类map 中放子类
					JSONArray categorysub = null;
					// A parent without a "categorys" array is treated as having no children, not
					// as an error.
					try{
						categorysub = category.getJSONArray("categorys");
					}catch(Exception e){}
					if(categorysub != null && categorysub.length() >0){
						ArrayList<JSONObject> midlist = new ArrayList<JSONObject>();
						for(int j = 0;j<categorysub.length();j++){
							JSONObject subcate = categorysub.getJSONObject(j);
							midlist.add(subcate);
						}
						omsCateallDataMap.put(i+"", midlist);
					}else{
						omsCateallDataMap.put(i+"", null);
					}
				}
				omsCateParentAdapter.notifyDataSetChanged();
				isalreadyomscatebtn = true;
				
			}catch (Exception e) { e.printStackTrace(); }
		}

	}
	
	
	
	// Pull-down resets ompage to 2 and sends no page; pull-up sends the current ompage. The
	// filters, coordinates and distance follow the same rules as initSellerListTask.
	private class refsellersTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String _data = "";
			if ( "".equals(_data)) {
				List<NameValuePair> goodParams = new ArrayList<NameValuePair>();
				goodParams.add(new BasicNameValuePair("shop_id", oms_shop_id));
				goodParams.add(new BasicNameValuePair("cate_id", oms_cateid));
				
				if(!sellermIsStart){
					goodParams.add(new BasicNameValuePair("page", ompage + "")); 
				}else{
					ompage = 2;
				}

				if(!"".equals(client_lat))
					goodParams.add(new BasicNameValuePair("client_lat", client_lat));
				if(!"".equals(client_lng))
					goodParams.add(new BasicNameValuePair("client_lng", client_lng));
				if(!"".equals(omsdistance))
					goodParams.add(new BasicNameValuePair("distance", omsdistance)); 
			
				_data = Assist.postData(AppUrl.sellerlistUrl, goodParams);
			}
			return _data;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(sellermIsStart){
					// Ends the pull-down animation and stamps the time even when the reply is
					// empty.
					if(result == null || "".equals(result)){
						sellerPullList.onPullDownRefreshComplete();
						String text = Assist.formatDateTime(System.currentTimeMillis());
						sellerPullList.setLastUpdatedLabel(text);
					}
					JSONArray omlist = new JSONArray(result);
					int len = omlist.length();
					sellerListData.clear();
					for(int i = 0;i < len;i++){
						try {
							sellerListData.add(omlist.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if(len > 0){
						seller_nothing.setVisibility(View.GONE);
					}
					
					_sellerListAdapter.notifyDataSetChanged();
					sellerPullList.onPullDownRefreshComplete();
					String text = Assist.formatDateTime(System.currentTimeMillis());
					sellerPullList.setLastUpdatedLabel(text);
					// After a fresh load, pull-up is turned on again, since an earlier empty page
					// may have turned it off.
					sellerPullList.setPullLoadEnabled(true);
					
				}else{
					if(result == null || "".equals(result)){
						sellerPullList.onPullUpRefreshComplete();
						String text = Assist.formatDateTime(System.currentTimeMillis());
						sellerPullList.setLastUpdatedLabel(text);
					}
					JSONArray omlist = new JSONArray(result);
					int len = omlist.length();
					for(int i = 0;i < len;i++){
						try {
							sellerListData.add(omlist.getJSONObject(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					_sellerListAdapter.notifyDataSetChanged();
					sellerPullList.onPullUpRefreshComplete();
					String text = Assist.formatDateTime(System.currentTimeMillis());
					sellerPullList.setLastUpdatedLabel(text);
					// For example, pulling up at ompage 2 returns 20 rows, which are appended and
					// ompage becomes 3. If the next page comes back empty, pull-up turns off until
					// the next pull-down.
					if(len > 0){
						ompage++;
					}else{
						sellerPullList.setPullLoadEnabled(false);
					}
				}

				}catch(Exception e){}
		}
	}
	
	
	// Shows the register button and binds it to goreg again on every call.
	private void reg(){
		 findViewById(R.id.register_main_Btn).setVisibility(View.VISIBLE);
		 findViewById(R.id.register_main_Btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goreg();
				}
				
			});
	}
	
	private void regHide(){
		 findViewById(R.id.register_main_Btn).setVisibility(View.GONE);
	}
	
	/**
	 * 下载其他应用
	 * */
	private  void downloadotherapp(String downfileurl){
		UpdateOtherAppManager  upotherman = new UpdateOtherAppManager(this );
		upotherman.downloadotherapp(downfileurl);
	}

}
