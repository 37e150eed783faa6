/*
 * Renders category maps in one of two row styles chosen by the cate string fixed at construction:
 * "ms" uses a title-only layout, anything else a layout with title and count. A row is highlighted
 * when its "id" equals the selection stored through setSelectItem or setSelectCtItem, each mode
 * reading its own field. Because cate never changes, every recycled view comes from the same
 * layout the current branch expects.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvorio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class foodOpenAdapter extends BaseAdapter {
    private Context _self;
    private ArrayList<HashMap<String, Object>> _jo;
    /**
     * titleText and infoText are scratch references rewritten on every getView call and carry
     * nothing between rows.
     */
    private TextView infoText;
    private TextView titleText;
    private String _cate;
    /**
     * Both selections hold a row id, not a position, and -1 means none has been set.
     */
    private int selectItem = -1,selectCtItem=-1;
    public foodOpenAdapter(ArrayList<HashMap<String, Object>> jo, Context self,String cate) {
        _self = self;
        _jo = jo;
        _cate=cate;
        this.init();
    }

    public void init() {


    }

    public int getCount() {
        return _jo.size();
    }

    public Object getItem(int position) {
        return _jo.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (!_cate.equals("ms")) {
                if (convertView==null)
                    convertView = LayoutInflater.from(_self).inflate(R.layout.a_goods_cate_child_item, null);
                titleText=(TextView)convertView.findViewById(R.id.tv);
                infoText=(TextView)convertView.findViewById(R.id.num);
                titleText.setText((String)_jo.get(position).get("title"));
                infoText.setText((String)_jo.get(position).get("num"));
                // Concatenating with an empty string accepts an id stored as a number or as text,
                // e.g. Integer 12 and "12" both parse to 12.
                String idText=""+_jo.get(position).get("id");
                int id=Integer.parseInt(idText);
                // with nothing selected yet, the first entry is shown as selected
                if(id==selectItem||(selectItem==-1&&position == 0)) {
                    convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.food_openbox_setbg));
                    titleText.setTextColor(Color.parseColor("#e63e3a"));
                }else{
                    // Each branch resets background and title colour so a recycled row drops an
                    // earlier highlight.
                    convertView.setBackgroundColor(Color.TRANSPARENT);

                    titleText.setTextColor(Color.parseColor("#686868"));
                }

            }
            else {

                if (convertView==null)

                    convertView = LayoutInflater.from(_self).inflate(R.layout.a_oms_cate_child_item, null);
                titleText=(TextView)convertView.findViewById(R.id.tv);

                titleText.setText((String)_jo.get(position).get("title"));
                String omIdText=""+_jo.get(position).get("id");
                int omId=Integer.parseInt(omIdText);
                // In this mode no row is highlighted until setSelectCtItem is called.
                if(omId==selectCtItem) {
                    convertView.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.food_openbox_setbg));
                    titleText.setTextColor(Color.parseColor("#e63e3a"));
                }else{
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    titleText.setTextColor(Color.parseColor("#686868"));
                }
            }
        } catch (Exception e) {
            System.out.println("ppp");
        }

        return convertView;
    }

    private Context getApplicationContext() {
        return null;
    }

    /**
     * The new selection shows only when the list next asks for views, so callers must refresh the
     * adapter after setting it.
     */
    public void setSelectItem(int selectItem) {

        this.selectItem = selectItem;
    }
    public void setSelectCtItem(int selectCtItem) {

        this.selectCtItem = selectCtItem;
    }

}
