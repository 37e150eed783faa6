/*
 * Holds shared order codes and a static lookup of store type labels. The order_key_* and
 * order_*_status constants are short string codes, and the two truetype values go with overall
 * codes 3 and 4. shoptypeinfo maps a numeric-string id to a small map with "stype" and "mtype"
 * labels, filled once when the class loads.
 */
package com.melvorio.app;

import java.util.HashMap;

public class AppBaseData {
	
	public static final String order_key_daifu="1";
	public static final String order_key_tuikuai="2";
	public static final String order_key_b2c="3";
	public static final String order_key_o2o="4";

	public static final String order_all_status="";//订单所有状态
	public static final String order_consumed_status="3";//订单历史状态
	public static final String order_unpay_status="0";//待付款
	public static final String order_refund_status="2";//退款
	public static final String order_pay_status="1";//已付款
	public static final String order_waitdeliver_status="5";//待发货
	public static final String order_waitreceived_status="6";//待收货
	public static final String order_daituikuan_status="8";//待退款
	public static final String order_yituikuan_status="7";//已退款。
	//总状态是3的true_type
	public static final String order_b2c_truetype="1";//自营
	//总状态是4的true_type
	public static final String order_o2o_truetype="2";//O2O
	
	/*store type name*/
	public static HashMap<String,HashMap<String,String>> shoptypeinfo=new HashMap<String,HashMap<String,String>>();
	static{
		// Each id gets its own inner map, so changing one entry's labels never affects another.
		// The field is public and not final, so callers can add or replace entries. An id not
		// listed makes shoptypeinfo.get return null.
		HashMap<String,String> _s3792=new HashMap<String,String>();
		_s3792.put("stype","美食");
		_s3792.put("mtype","餐厅");
		shoptypeinfo.put("3792",_s3792);
		
		HashMap<String,String> _s1987=new HashMap<String,String>();
		_s1987.put("stype","酒店");
		_s1987.put("mtype","酒店");
		shoptypeinfo.put("1987",_s1987);
		
		HashMap<String,String> _s3913=new HashMap<String,String>();
		_s3913.put("stype","玩乐");
		_s3913.put("mtype","商家");
		shoptypeinfo.put("3913",_s3913);
		
		HashMap<String,String> _s3914=new HashMap<String,String>();
		_s3914.put("stype","电影");
		_s3914.put("mtype","电影");
		shoptypeinfo.put("3914",_s3914);
		
	}
	
}
