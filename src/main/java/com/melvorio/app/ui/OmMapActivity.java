/*
 * Shows one place on a Baidu map with an info window holding its name and address, all taken from
 * the launching intent's extras. onCreate initialises the map SDK, inflates the layout and passes
 * the extras to initomdataTask. That method parses the coordinates, then builds the pop-up view,
 * then centres the map and opens the window. The order matters because the InfoWindow needs
 * address_pop. The lifecycle methods forward to the MapView.
 */
package com.melvorio.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.melvorio.R;

import org.json.JSONObject;

public class OmMapActivity extends Activity {
	
	MapView mMapView = null;
	GeoCoder mSearch = null;
	BaiduMap mBaidumap = null;
	private float Lng=0;
	private float lat=0;
	private String address="test";
	private String omtitle="test2";
	private View address_pop;
	private InfoWindow mInfoWindow;
	private LatLng cenpt=null;
	/**
	 * Stays false unless both coordinates parse and fall inside the longitude/latitude box tested
	 * in initomdataTask.
	 */
	private boolean isvalidaddress;
	private InfoWindow.OnInfoWindowClickListener listener;
	private Button ommapviewline;
	private String om_id;
	
	public String getOm_id() {
		return om_id;
	}

	public void setOm_id(String om_id) {
		this.om_id = om_id;
	}

	private JSONObject omobj;
	
	public JSONObject getOmobj() {
		return omobj;
	}

	public void setOmobj(JSONObject omobj) {
		this.omobj = omobj;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在使用SDK各组件之前初始化context信息，传入ApplicationContext
//注意该方法要再setContentView方法之前实现
//先测试手机是否有sdcard
if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	SDKInitializer.initialize(getApplicationContext());
}else{
	 // Without mounted external storage, the app cache directory is passed to the SDK as its
	 // storage path.
	 SDKInitializer.initialize(getApplicationContext().getCacheDir().getPath(),getApplicationContext());
 
}
        
        setContentView(R.layout.a_ommap);
        Bundle bundle = this.getIntent().getExtras();
        //获取MapView的对象
        mMapView = (MapView) findViewById(R.id.bmapView);
        //获取BaiduMap的对象
        mBaidumap = mMapView.getMap();
        //设定类型
        mBaidumap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // The back button on the layout only finishes the activity.
        findViewById(R.id.ommapback).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			close();
		}
	});
        
        initomdataTask(bundle);
        
	    
    }
	
	private void initmappostinfo() {
		MapStatus mMapStatus;
		if(isvalidaddress){
			 // 定义地图状态
			 cenpt = new LatLng(lat,Lng);
			  mMapStatus = new MapStatus.Builder()
				.target(cenpt)
				.zoom(18)
				.build();
	       
		}else{
			 // 定义地图状态
			 cenpt= new LatLng(21.45445, 109.144451);
	        // With no valid coordinates, the map centres on the fixed point set just above, at the
	        // same zoom.
	        mMapStatus = new MapStatus.Builder()
	                .target(cenpt)
	                .zoom(18)
	                .build();
	      
		}
		 //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        //改变地图状态
        mBaidumap.setMapStatus(mMapStatusUpdate);
       
        // 定义用于显示该InfoWindow的坐标点   cenpt
       
        // 创建InfoWindow的点击事件监听者
        listener = new InfoWindow.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick() {
				// A click on the info window only prints to standard output.
				System.out.println("test-------");
			}
		};
		// 创建InfoWindow , 传入 view， 地理坐标， 监听者
        mInfoWindow = new InfoWindow(address_pop, cenpt, listener);
        // 显示InfoWindow
        mBaidumap.showInfoWindow(mInfoWindow);
        
		
	}

	private void initomdataTask(Bundle bundle) {
		
		
		try {
			String	 temLng=bundle.getString("om_lng");
			String	 temLat=bundle.getString("om_lat");
		// A null extra is not equal to "", so it reaches parseFloat and throws; the catch then
		// skips reading the title and address, which keep their initial values.
		if((!"".equals(temLng)) && (!"".equals(temLat))){
			
			Lng=Float.parseFloat(temLng);
			lat=Float.parseFloat(temLat);
		//判断坐标是否已限制的中国版图内
		if(Lng>73.482225 && Lng<135.076375 &&lat>18.174785 && lat<53.501836){
			 isvalidaddress=true;
		   }
		}else{
			isvalidaddress=false;
		}
		omtitle=bundle.getString("om_viewname");
		address=bundle.getString("om_address");
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
		// Must run before initmappostinfo, which places address_pop in the InfoWindow.
		this.initaddressview();
		this.initmappostinfo();
		
	}
	
	
	private void initaddressview() {
		address_pop=this.getLayoutInflater().inflate(R.layout.a_omaddressdes, null);
		TextView ommaptitle=(TextView) address_pop.findViewById(R.id.ommaptitle);
		TextView ommapaddressdes=(TextView) address_pop.findViewById(R.id.ommapaddressdes);
		ommapviewline=(Button) address_pop.findViewById(R.id.ommapviewline);
		ommaptitle.setText(omtitle);
		ommapaddressdes.setText(address);
		
	}
	
	private void close(){
		finish();
	}

	@Override
    protected void onDestroy() {
        // Each lifecycle callback forwards to the MapView so that the map follows the activity's
        // state.
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
        }
    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
        }
	
	

}
