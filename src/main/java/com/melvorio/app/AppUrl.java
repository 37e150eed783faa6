/*
 * Collects the server endpoints as string constants, grouped by feature: goods, merchants,
 * members, orders, movies, search, express, KTV, cake, contacts and takeaway. Nearly all are
 * httptUrl followed by a path, while updataUrl is built on BaseRequestUrl. Every field is a static
 * final concatenation of constants, so Java inlines the resulting strings into calling classes. A
 * change to a root or path therefore takes effect there only after those classes are recompiled.
 */
package com.melvorio.app;

public class AppUrl {

	/**
	 * Site root used in this class only by updataUrl; the API endpoints do not depend on it.
	 */
	public final static String BaseRequestUrl="http://www.shop.example/"; //基本请求地址
    /**
     * Root for every endpoint below except updataUrl, so editing it moves all of them at once.
     */
    public final static String httptUrl = "https://api.shop.example/";//接口地址
    public final static String HomePageUrl=httptUrl+"/baobei";  //首页请求
    public final static String sellerHomeUrl=httptUrl+"/merchant"; //商家首页请求
    public final static String goodsUrl=httptUrl+"/baobei/cargolist";//商品列表请求
    public final static String loginUrl=httptUrl+"/member/phonelogin";//登陆的请求
    public final static String meUrl=httptUrl+"/order/baseinfo"; //订单请求
    public static final String updataUrl=BaseRequestUrl+"/mobile/update/app_android_update.php"; //app更新
    public final static String cargoinfoUrl=httptUrl+"/baobei/cargoinfo"; //商品详情请求
    public final static String sureorderUrl=httptUrl+"/order/confirmpay";//确认订单请求
    public final static String collectidlistUrl=httptUrl+"/baobei/cargokeepidlist"; //收藏商品ID
    public final static String collectlistUrl=httptUrl+"/baobei/cargokeeplist"; //收藏列表请求
    public final static String orderlistUrl=httptUrl+"/order/orderlist"; //订单列表查询
    /**
     * searchcountmerchant and searchmerchant carry the same path, so both reach one endpoint;
     * changing either leaves the other as it was.
     */
    public final static String searchcountmerchant=httptUrl+"/merchant/searchmerchant";
    public final static String searchmerchant=httptUrl+"/merchant/searchmerchant";
    public final static String orderdetailUrl=httptUrl+"/order/orderdetail"; //订单状态详情查询
    /**
     * Same path as sendcodeUrl further down; the two are separate constants, so each must be
     * edited on its own.
     */
    public final static String orderpaysendcodeUrl=httptUrl+"/member/sendcodeforview"; //发送验证码
    public final static String keepcargoUrl=httptUrl+"/baobei/keepcargo"; //收藏商品
    public final static String canclekeepcargoUrl=httptUrl+"/baobei/canclekeepcargo"; //取消收藏商品
	public final static String ORDERSUCESSURL = httptUrl+"/order/ordersucessinfo"; //订单成功页面
	public final static String orderpayinfoUrl =httptUrl+"/order/ordersimpleinfo";//订单支付详情
	public final static String sureorderpay =httptUrl+"/order/sureorderpay";//订单确认支付
	public final static String globalNoticeUrl=httptUrl+"/member/getpublishmessage";//全局banner广告
	public final static String phoneuserregUrl=httptUrl+"/member/phoneuserreg";//手机注册
	public final static String sendregcodeUrl=httptUrl+"/member/sendregcode"; //手机注册验证码发送
    public final static String verificationUrl=httptUrl+"/member/validregcode"; //手机验证码验证请求
    public final static String cancleorderUrl=httptUrl+"/order/cancleorder";  //取消订单
    public final static String applyrefundUrl=httptUrl+"/order/applyrefund"; //申请退款
    public final static String sellerlistUrl=httptUrl+"/merchant/omlist";
    public final static String sendcodeUrl = httptUrl + "/member/sendcodeforview";//发送登录验证码
    public final static String moviehotfilmUrl=httptUrl+"/movie/hotshowfilm";//首页热映电影
    public final static String noAmountUrl= httptUrl +"/member/noreglogin";
    public final static String movieIndexUrl =httptUrl +"/movie/index";//电影首页
    public final static String movienextshowfilmsUrl=httptUrl+"/movie/nextshowfilms";//电影即将上映
    public final static String moviefilminfol =httptUrl +"/movie/filminfo";//电影列表
    public final static String moviecinemainfol = httptUrl + "/movie/cinemainfo";//影院列表
    public final static String moviefilmdetailUrl =httptUrl+"/movie/filmdetail";//影片详情
    public final static String simplecargoinfo = httptUrl + "/baobei/simplecargoinfo";
    public final static String newcargolist = httptUrl +"/baobei/newcargolist";//最新商品列表
    public final static String goodsCateUrl=httptUrl+"/baobei/getallcategorylist";//淘货主页分类
    public final static String goodssubCateUrl =httptUrl + "/baobei/getshopcategorylist";//各子分类
    public final static String historylistUrl=httptUrl+"/baobei/cargohistory";//历史浏览
    
    public final static String productwxord =httptUrl + "/order/productwxord";//淘货wx订单查询
    
    public final static String soCount = httptUrl + "/search/searchcount";//搜索条目统计
    public final static String soUrl = httptUrl + "/search/o2osearch";//搜索结果
    public final static String expressListUrl=httptUrl+"/express/list";//物流方式列表
    /**
     * Unlike the other endpoints, this one ends in a slash, so text appended to it forms a further
     * path segment.
     */
    public final static String expressDetailUrl =httptUrl +"/express/detail/";//物流详细信息
    
    
    //吃喝玩乐
    public final static String merchantList = httptUrl + "/merchant/alltypeomlist";//各分类店铺
    public final static String alltradetype = httptUrl + "/merchant/alltradetype";
    //聚订
    public final static String FOODCATESLISTURL_STRING=httptUrl+"/order/mainiconinfo";
    
    /**
     * Refund details sit under the order path, beside cancleorderUrl and applyrefundUrl.
     */
    public final static String ORDERREFUNDINFO = httptUrl+"/order/orderrefundinfo"; //订单退款信息
    
    
    //ktv
    public final static String ktvListUrl = httptUrl + "/ktv/list";//ktv列表
    public final static String ktvDetailUrl = httptUrl + "/ktv/detail";//ktv列表详情
    
    /**
     * Cake endpoints follow in this order: index, category goods, goods and merchant details,
     * purchase page, then order confirm, generation, success and detail.
     */
    public static final String cakeIndex = httptUrl+"/cake/index";//蛋糕首页
    public static final String cakeCargo = httptUrl+"/cake/cargo";//分类商品列表
    public static final String cakeCargoIndex = httptUrl+"/cake/cargoIndex";//商品详情
    /**
     * cakeCargoMerchant and cakeDataMerchant share a description but point to different paths,
     * cake/cargoMerchant and cake/dataMerchant.
     */
    public static final String cakeCargoMerchant = httptUrl+"/cake/cargoMerchant";//商品商家详情
    public static final String cakeDataMerchant = httptUrl+"/cake/dataMerchant";//商品商家详情
    public static final String cakeMerchant = httptUrl+"/cake/merchant";//商家购买页面
    /**
     * The three contact endpoints use the contact path, not cake, although their names start with
     * cake.
     */
    public static final String cakeContact = httptUrl+"/contact/list";//联系人列表
    public static final String cakeContactSave = httptUrl+"/contact/update";//联系人添加修改
    public static final String cakeContactDelete = httptUrl+"/contact/delete";//联系人删除
    public static final String cakeOrderConfirm = httptUrl+"/cake/orderConfirm";//下单页面接口
    public static final String cakeOrderGen = httptUrl+"/cake/orderGen";//生成订单接口
    public static final String cakeOrderSuccess = httptUrl+"/cake/orderSuccess";//订单支付成功页面接口
    public static final String cakeOrderDetail = httptUrl+"/cake/orderDetail";//订单详情接口
    
    //外卖
    public final static String wmMerchantList=httptUrl+"/waimai/list";//外卖列表
    /**
     * Menu items for one takeaway merchant come from the waimai search path, not a menu path.
     */
    public final static String wmMerchantMenu=httptUrl+"/waimai/search";//外卖商家菜品列表
    public final static String wmMerchantOrder=httptUrl+"/waimai/order";//外卖订单提交
    public final static String wmMyOrder=httptUrl+"/waimai/findOrder";//外卖我的订单列表
    public final static String wmOrderDetail=httptUrl+"/waimai/detailOrder";//外卖订单详情
    public final static String wmOrderConfirm=httptUrl+"/waimai/userinfo";//外卖待付款订单操作
    /**
     * wmTabkeGoods points at the takeaway order-success path, next to wmSuccess for the
     * payment-success page.
     */
    public final static String wmTabkeGoods=httptUrl+"/waimai/waimaiorderSuccess";
    /**
     * Post-payment order handling sits under the order path even though it is listed with the
     * takeaway endpoints.
     */
    public final static String disposeOrderAfterPay=httptUrl+"/order/disposeOrderAfterPay";//支付后执行的订单处理动作
    public final static String wmSuccess=httptUrl+"/waimai/success";//支付成功页面
}
