/*
 * Stand-in for the Baidu Map SDK: MapView. No tiles: it paints a plain beige grid (dark grey
 * for the satellite type) with each marker as a red dot and its title, placed around the map
 * centre at the map's zoom. The info window's View is added as a child over its point, so it
 * is in the view tree and can be tapped. A tap on a marker goes to the map's
 * OnMarkerClickListener. It is a FrameLayout so it can hold that child.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private View infoView;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Does nothing here, while the real MapView pauses and resumes its map rendering along with
     * the Activity; onPause below is empty in the same way.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        removeInfoWindowView();
    }

    void showInfoWindowView(final InfoWindow window) {
        removeInfoWindowView();
        if (destroyed || window.view == null) {
            return;
        }
        infoView = window.view;
        if (infoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) infoView.getParent()).removeView(infoView);
        }
        if (window.listener != null) {
            infoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.listener.onInfoWindowClick();
                }
            });
        }
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void removeInfoWindowView() {
        if (infoView != null) {
            removeView(infoView);
            infoView = null;
        }
    }

    /** Screen point of a map point, relative to this view, for the current status. */
    PointF toScreen(LatLng p) {
        MapStatus s = map.getMapStatus();
        // Web-Mercator-like scale: the world is 256 dp wide at zoom 0 and doubles each level.
        double pxPerDegree = 256.0 * Math.pow(2, s.zoom) / 360.0 * density;
        double cos = Math.cos(Math.toRadians(s.target.latitude));
        if (cos < 0.01) {
            cos = 0.01;
        }
        float x = (float) (getWidth() / 2.0 + (p.longitude - s.target.longitude) * pxPerDegree);
        float y = (float) (getHeight() / 2.0 - (p.latitude - s.target.latitude) * pxPerDegree / cos);
        return new PointF(x, y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow();
        if (infoView != null && window != null && window.position != null) {
            PointF pt = toScreen(window.position);
            int w = infoView.getMeasuredWidth();
            int h = infoView.getMeasuredHeight();
            int l = Math.round(pt.x - w / 2f);
            int t = Math.round(pt.y - h - 12 * density);
            infoView.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean satellite = map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE;
        canvas.drawColor(satellite ? Color.rgb(60, 66, 60) : Color.rgb(242, 239, 233));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(satellite ? Color.rgb(90, 96, 90) : Color.rgb(220, 214, 200));
        float step = 48 * density;
        for (float x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (float y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
        paint.setTextSize(12 * density);
        for (Overlay o : map.overlays()) {
            if (!(o instanceof Marker)) {
                continue;
            }
            Marker m = (Marker) o;
            PointF pt = toScreen(m.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(230, 62, 58));
            canvas.drawCircle(pt.x, pt.y, 7 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(pt.x, pt.y, 7 * density, paint);
            if (m.getTitle() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(satellite ? Color.WHITE : Color.DKGRAY);
                canvas.drawText(m.getTitle(), pt.x + 10 * density, pt.y + 4 * density, paint);
            }
        }
        paint.setStrokeWidth(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Marker hit = markerAt(event.getX(), event.getY());
            if (hit != null && map.markerClicked(hit)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private Marker markerAt(float x, float y) {
        float reach = 20 * density;
        Marker best = null;
        float bestDist = Float.MAX_VALUE;
        for (Overlay o : map.overlays()) {
            if (o instanceof Marker) {
                PointF pt = toScreen(((Marker) o).getPosition());
                float d = (float) Math.hypot(pt.x - x, pt.y - y);
                if (d <= reach && d < bestDist) {
                    best = (Marker) o;
                    bestDist = d;
                }
            }
        }
        return best;
    }
}
