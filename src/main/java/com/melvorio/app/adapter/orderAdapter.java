/*
 * Binds each order JSON object to an a_order_item row: its title, a computed total price, a
 * quantity or spec line, status text with its color, a validation-code block, two flag markers and
 * a cover image. Two status schemes exist. Objects with order_truetype "3" and a non-null
 * boe_order_status use the boe codes; all others use view_order_status. The status also decides
 * whether the code block or the order_status block is visible, and these visibilities are set
 * again on each call because convertView may come from another row.
 */
package com.melvorio.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvorio.R;
import com.melvorio.app.Assist;

import java.util.ArrayList;

import org.json.JSONObject;

public class orderAdapter extends BaseAdapter{	
	private Context _self;
	private ArrayList<JSONObject> _jo;

	public orderAdapter(ArrayList<JSONObject> jo, Context self) { 
		_self = self; 
		_jo = jo;
		init();
	}

	public void init(){
	}
	
	@Override
	public int getCount() {
		return _jo.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) { 
            LayoutInflater inflater = LayoutInflater.from( this._self ); 
            convertView = inflater.inflate(R.layout.a_order_item, null); 
        }

		ImageView order_cover_url = (ImageView) convertView.findViewById( R.id.order_cover_url );
		TextView order_wap_title = (TextView) convertView.findViewById( R.id.order_wap_title );
		TextView order_price = (TextView) convertView.findViewById( R.id.order_price );
		TextView order_num = (TextView) convertView.findViewById( R.id.order_num );
		TextView order_status_des = (TextView) convertView.findViewById( R.id.order_status_des );
		LinearLayout order_vaildcode_show = (LinearLayout) convertView.findViewById( R.id.order_vaildcode_show );
		TextView order_vaildcode = (TextView) convertView.findViewById( R.id.order_vaildcode );
		LinearLayout order_status = (LinearLayout) convertView.findViewById( R.id.order_status );
		LinearLayout order_vaildcode_linear = (LinearLayout) convertView.findViewById( R.id.order_vaildcode_linear );
		//预定 是否预订
		ImageView order_oc_ifreserve = (ImageView) convertView.findViewById( R.id.order_oc_ifreserve );

    	//限制购买方式
    	TextView cargo_limit_buy_way = (TextView) convertView.findViewById( R.id.cargo_limit_buy_way );
		//清理图片
		order_cover_url.setImageDrawable(null);
		try{
			
			JSONObject no = _jo.get(position);
			
			order_wap_title.setText(no.getString("order_cargo_title"));
			// The total is order_price × order_num, passed through Assist.round and then
			// Assist.subZeroAndDot for display. For example, "12.5" and "2" give 25.0 before
			// formatting. A non-numeric value throws, and the rest of the row is skipped.
			float all_price = Assist.round(Float.parseFloat(no.getString("order_price"))*Integer.parseInt(no.getString("order_num")));
			order_price.setText("总价："+Assist.subZeroAndDot(""+all_price)+"元");
			
			// Both conditions are required: a type-3 order whose boe_order_status is null falls
			// through to the view_order_status branch.
			if("3".equalsIgnoreCase(no.getString("order_truetype")) && !no.isNull("boe_order_status")){
				String attrText = "规格：";
				if(!no.isNull("order_cargo_attr")){
					// Only the part after the first colon is shown. "size:L" gives 规格：L, "a:b:c"
					// gives only b, and a value without a colon leaves the bare label.
					String[] strArray = no.getString("order_cargo_attr").split(":");
					if (strArray.length>=2){
						attrText+=strArray[1];
					}
				}
				order_num.setText(attrText);
				String oboe_order_status = no.getString("boe_order_status");
				// The code block shows by default, without the code line, and status "0" swaps it
				// for the order_status block.
				order_vaildcode_show.setVisibility(View.VISIBLE);
				order_status.setVisibility(View.GONE);
				order_vaildcode_linear.setVisibility(View.GONE);

				if("0".equals(oboe_order_status)){
					order_vaildcode_show.setVisibility(View.GONE);
					order_status.setVisibility(View.VISIBLE);
				}else if("1".equals(oboe_order_status)){
					order_status_des.setText("已付款");
					order_status_des.setTextColor(Color.parseColor("#2B781C"));
				}else if("2".equals(oboe_order_status)){
					order_status_des.setText("商家已确认");
					order_status_des.setTextColor(Color.parseColor("#2B781C"));
				}else if("3".equals(oboe_order_status)){
					order_status_des.setText("制作中");
					order_status_des.setTextColor(Color.parseColor("#2B781C"));
				}else if("4".equals(oboe_order_status)){
					order_status_des.setText("派送中");
					order_status_des.setTextColor(Color.parseColor("#2B781C"));
				}else if("5".equals(oboe_order_status)){
					order_status_des.setText("无法送达，待取");
					order_status_des.setTextColor(Color.parseColor("#CC0000"));
				}else if("6".equals(oboe_order_status)){
					order_status_des.setText("等待取货");
					order_status_des.setTextColor(Color.parseColor("#2B781C"));
				}else if("7".equals(oboe_order_status)){
					order_status_des.setText("交易成功");
					order_status_des.setTextColor(Color.parseColor("#009E0F"));
				}else if("8".equals(oboe_order_status)){
					order_status_des.setText("退款中");
					order_status_des.setTextColor(Color.parseColor("#CC0000"));
				}else if("9".equals(oboe_order_status)){
					order_status_des.setText("已退款");
					order_status_des.setTextColor(Color.parseColor("#CC0000"));
				}else if("10".equals(oboe_order_status)){
					order_status_des.setText("交易关闭");
					order_status_des.setTextColor(Color.parseColor("#666666"));
				}else if("11".equals(oboe_order_status)){
					order_status_des.setText("交易成功");
					order_status_des.setTextColor(Color.parseColor("#009E0F"));
				}
			}else{
				order_num.setText("数量："+no.getString("order_num"));
				
				order_vaildcode_show.setVisibility(View.VISIBLE);
				order_status.setVisibility(View.GONE);

				// Each status branch below sets order_vaildcode_linear itself, except "0", which
				// hides the whole code block instead.
				if("0".equals(no.getString("view_order_status"))){
					order_num.setText("数量:"+no.getString("order_num"));
					order_vaildcode_show.setVisibility(View.GONE);
					order_status.setVisibility(View.VISIBLE);
				}else if("1".equals(no.getString("view_order_status"))){
					order_num.setText("数量:"+no.getString("order_num"));
					// Within status "1", type "1" orders show awaiting shipment with no code, and
					// other types show ov_passwd as the code.
					if("1".equalsIgnoreCase(no.getString("order_truetype"))){
				
						order_vaildcode_linear.setVisibility(View.GONE);
						order_status_des.setText("待发货");
						order_status_des.setTextColor(Color.parseColor("#707070"));
					}else{
				
						order_vaildcode_linear.setVisibility(View.VISIBLE);
						order_vaildcode.setText(no.getString("ov_passwd"));
						String wxfFenshu = "";
						// For multipart orders, the unconsumed count is appended only when it
						// differs from order_num. For example, 3 bought with 1 left shows 未消费  1份.
						if("1".equals(no.getString("order_ifmultipart")) && !no.getString("unconsumnum").equals(no.getString("order_num"))){
							wxfFenshu = "  <font color=\"#707070\">"+no.getString("unconsumnum")+"份</font>";
						}
						order_status_des.setText(Html.fromHtml("未消费"+wxfFenshu));
					}
					// This runs after both inner branches, so the orange color also replaces the
					// grey set for type "1" orders.
					order_status_des.setTextColor(Color.parseColor("#ff8a01"));
				}else if("5".equals(no.getString("view_order_status"))){
					String syWeiLing = "";
					if("1".equals(no.getString("order_ifmultipart")) && !"0".equals(no.getString("unconsumnum"))){
						syWeiLing = "  <font color=\"#86cb32\">剩余"+no.getString("unconsumnum")+"份</font>";
					}
					// Multipart orders with a non-zero unconsumnum get a green remaining count
					// after the quantity, and their status text also shows refundingnum.
					// Html.fromHtml is what applies the inline colors.
					order_num.setText(Html.fromHtml("数量:"+no.getString("order_num")+syWeiLing));
					order_vaildcode_linear.setVisibility(View.GONE);
					//退款中
					String TKZ = "<font color=\"#333333\">退款中</font>";
					if("1".equals(no.getString("order_ifmultipart"))){
						TKZ = "<font color=\"#333333\">退款中</font>  <font color=\"#707070\">"+no.getString("refundingnum")+"份</font>";
					}
					order_status_des.setText(Html.fromHtml(TKZ));
				}else if("6".equals(no.getString("view_order_status"))){
					order_num.setText("数量:"+no.getString("order_num"));
					order_vaildcode_linear.setVisibility(View.GONE);
					order_status_des.setText("已退款");
					order_status_des.setTextColor(Color.parseColor("#e63e3a"));
				}else if("4".equals(no.getString("view_order_status"))){
					order_vaildcode_linear.setVisibility(View.GONE);
					if("1".equalsIgnoreCase(no.getString("order_truetype"))){
						order_num.setText("数量:"+no.getString("order_num"));
						order_status_des.setText("交易成功");
					}else{
						String syWeiLing = "";
						if("1".equals(no.getString("order_ifmultipart")) && !"0".equals(no.getString("unconsumnum"))){
							syWeiLing = "  <font color=\"#86cb32\">剩余"+no.getString("unconsumnum")+"份</font>";
						}
						order_num.setText(Html.fromHtml("数量:"+no.getString("order_num")+syWeiLing));
						String YXF = "已消费完";
						if("1".equals(no.getString("order_ifmultipart")) && !no.getString("order_num").equals(no.getString("unconsumnum"))){
							YXF = "已消费  <font color=\"#707070\">"+no.getString("consumnum")+"份</font>";
						}
						order_status_des.setText(Html.fromHtml(YXF));
					}
					order_status_des.setTextColor(Color.parseColor("#82be24"));
				}else if("2".equals(no.getString("view_order_status"))){
					order_num.setText("数量:"+no.getString("order_num"));
					
					order_vaildcode_linear.setVisibility(View.GONE);
					order_status_des.setText("待发货");
					order_status_des.setTextColor(Color.parseColor("#707070"));
				}else if("3".equals(no.getString("view_order_status"))){
					order_num.setText("数量:"+no.getString("order_num"));
					order_vaildcode_linear.setVisibility(View.GONE);
					order_status_des.setText("待收货");
					order_status_des.setTextColor(Color.parseColor("#707070"));
				}else if("7".equals(no.getString("view_order_status"))){
					order_num.setText("数量:"+no.getString("order_num"));
					order_vaildcode_linear.setVisibility(View.GONE);
					order_status_des.setText("已关闭");
					order_status_des.setTextColor(Color.parseColor("#707070"));
				}else{
					order_num.setText("数量:"+no.getString("order_num"));
					order_vaildcode_linear.setVisibility(View.GONE);
					order_status_des.setText("");
					order_status_des.setTextColor(Color.parseColor("#82be24"));
				}
			}

			// cargo_limit_buy_way "3" shows the limit label and cargo_oc_ifreserve "0" shows the
			// reserve icon. Both are hidden otherwise, so recycled rows do not keep them.
			if (no.getString("cargo_limit_buy_way").equals("3")) {
				cargo_limit_buy_way.setVisibility( View.VISIBLE);
			}else{
				cargo_limit_buy_way.setVisibility( View.GONE);
			}
			if (no.getString("cargo_oc_ifreserve").equals("0")) {
				order_oc_ifreserve.setVisibility( View.VISIBLE);
			}else{
				order_oc_ifreserve.setVisibility( View.GONE);
			}
			// The cover was set to null before the try, so an empty order_cargo_cover leaves the
			// image blank rather than showing the previous row's picture.
			if(!"".equals(no.getString("order_cargo_cover"))){
				Assist.loadImage( order_cover_url, no.getString( "order_cargo_cover" ));
			}
        }catch (Exception e){
            // getString throws for any missing key, so one absent field leaves the remaining views
            // with the values from the row this view showed before.
            e.printStackTrace();
        }
        return convertView; 
	}
}
