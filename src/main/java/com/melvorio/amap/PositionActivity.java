package com.melvorio.amap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.melvorio.R;
import com.melvorio.app.mode.Position;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows places on the Baidu map: one marker per entry of the "positionList" extra (a list of
 * Position), the map centred on the entry at "currentIndex" with an info window giving its name
 * and address. Tapping another marker moves the centre and the info window to it. Opened by
 * KTVDetail, ExpressDetail, cake Cargo and cake OrderDetail.
 */
public class PositionActivity extends Activity {

	public static final String EXTRA_POSITION_LIST = "positionList";
	public static final String EXTRA_CURRENT_INDEX = "currentIndex";

	private static final String KEY_INDEX = "index";
	private static final float ZOOM = 17f;

	private MapView mapView;
	private BaiduMap baiduMap;
	private final List<Position> positions = new ArrayList<Position>();
	private int currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK must be initialised before the layout holding the MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.amap_position);

		findViewById(R.id.amapback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapView = (MapView) findViewById(R.id.amap);
		baiduMap = mapView.getMap();
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		readExtras();
		if (positions.isEmpty()) {
			Toast.makeText(this, "没有位置信息", Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < positions.size(); i++) {
			Position p = positions.get(i);
			Bundle extra = new Bundle();
			extra.putInt(KEY_INDEX, i);
			baiduMap.addOverlay(new MarkerOptions().position(toLatLng(p)).title(p.getName())
					.extraInfo(extra));
		}
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle extra = marker.getExtraInfo();
				if (extra == null) {
					return false;
				}
				showPosition(extra.getInt(KEY_INDEX));
				return true;
			}
		});
		showPosition(currentIndex);
	}

	/** Reads the list (skipping anything that is not a Position) and clamps the index into it. */
	private void readExtras() {
		Serializable list = getIntent().getSerializableExtra(EXTRA_POSITION_LIST);
		if (list instanceof List) {
			for (Object o : (List<?>) list) {
				if (o instanceof Position) {
					positions.add((Position) o);
				}
			}
		}
		int index = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);
		if (index < 0 || index >= positions.size()) {
			index = 0;
		}
		currentIndex = index;
	}

	private static LatLng toLatLng(Position p) {
		// LatLng takes latitude first.
		return new LatLng(p.getLat(), p.getLng());
	}

	/** Centres the map on the entry and shows its info window. */
	private void showPosition(int index) {
		if (index < 0 || index >= positions.size()) {
			return;
		}
		currentIndex = index;
		Position p = positions.get(index);
		LatLng point = toLatLng(p);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(point).zoom(ZOOM).build()));

		View info = getLayoutInflater().inflate(R.layout.amap_postion_infowindow, null);
		((TextView) info.findViewById(R.id.info_name)).setText(textOf(p.getName()));
		((TextView) info.findViewById(R.id.info_address)).setText(textOf(p.getAddress()));
		baiduMap.showInfoWindow(new InfoWindow(info, point, null));
	}

	private static String textOf(String s) {
		return s == null ? "" : s;
	}

	/** The entry the map is centred on (for tests). */
	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
