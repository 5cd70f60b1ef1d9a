/*
 * Holds the server endpoint URLs the app calls, and builds query strings for search, question and
 * answer requests. Static fields hold fixed endpoints derived from domain, plus session values
 * (myRsaid, sessionID, styleId, systemId). The Context constructor loads those session values from
 * UserSharePerference and SearchDef. Instance fields and the getUrl_* builders splice the statics
 * into query strings, so a URL reflects only the values loaded before it was built. Several
 * builders also store the URL they return in an instance field, so that field holds the last
 * request built.
 */
package urltool;

import android.content.Context;

import usershare.UserSharePerference;

public class Cemung_Url {

	/**
	 * These base addresses are not derived from domain; ServerOSS_Icons and ServerOSS_Portrait
	 * hold the same value.
	 */
	public static String ServerOSS_Icons = "http://icons.shop.example/";//正式图片服务器
	public static String ServerOSS_Images = "http://qa-image.shop.example/";//版本服务器
	public static String ServerOSS_Images2 ="http://image.shop.example/";//正式图片服务器
	public static String ServerOSS_Portrait = "http://icons.shop.example/";
	/**
	 * Static endpoints built from domain are concatenated once, when the class is initialised, so
	 * reassigning domain later leaves them on the old address; instance initialisers and builder
	 * methods read domain each time they run.
	 */
	public static String domain = "https://www.shop.example:453/newproject/";
	public static String domains = "https://data.shop.example/app/";
    /**
     * getuninstalled, placeorder and getorderinfo resolve to the same order_api.php address.
     */
    public static String getallshop = domain + "api/get_shop_list_api.php";//获取所有店铺
    public static String getuninstalled= domain + "api/order_api.php";//获取未支付的订单
	public static String myorderwebip = domain + "api/order_list.php";//我的订单Url
	public static String placeorder = domain + "api/order_api.php";//下线订单web_ip
	public static String shopmanagewebip =  domain + "api/shop.php";//订单返回首页
	public static String checkorder =  domain + "api/order_see.php";//订单配置号
	public static String getorderinfo =  domain + "api/order_api.php";//点击订单获取订单信息Url(成交查看)
	public static String CERT="cemung.crt";//证书名称
	public static String getV=domain+"api/initialization_api.php";//初始化版本信息
	public static String url_save_jishi_info=domain+"api/update_info_api.php";//提交基础信息
	public static String adviertisement=domain+"api/ads.php";//广告


	/**
	 * Set only by the Context constructor, from SearchDef.getSystemId().
	 */
	private static int systemId;// 系统照片编号
	/**
	 * Stays at its default 0 because no code here assigns it; the int no_year parameters of the
	 * builders shadow it. So only the url_search_product_all initialiser reads it, producing
	 * "&NO_YEAR=0" until the Context constructor replaces that URL.
	 */
	private static int no_year;
	/**
	 * These statics are shared by every instance, and each Context constructor overwrites them,
	 * which changes what builder methods on earlier instances produce.
	 */
	public static int styleId;// 机型照片编号
	public static String myRsaid;// RSAID
	public static String sessionID;// sessionID
	/**
	 * Both stay null when the no-argument constructor is used.
	 */
	private UserSharePerference userinfo;
	private Context context;

	// 上传照片连接

	public static String url_upload_pic = domain + "api/android_upload_api.php";
	
	// 登陆Post请求
	public static String url_login = domain + "api/register_api.php";

	//登陆获取验证码的链接
	public static String url_vertificat=domain+ "api/register_api.php";
	
	// 获取初始化公钥的链接
	public static String url_create_publickey = domain	+ "api/initialization_api.php";
	
	// 查询光伏基础配置
	public static String url_qpid_configuration =domain+"api/getConfiguration.php";
	
	// android app登录时请求api对应php文件 Cookie型
	public static String url_login_cookie =domain+"api/register_api.php";

	// 找回密码获取验证码
	public static String url_findPw_vertificat =domain+ "api/users_security_info_api.php";

	// 更新密码获取验证码
	public static String url_updatePw_vertificat =domain+ "api/users_security_info_api.php";
	
	// 最新资讯获取
	public static String url_get_newsAnnounce =domain+ "api/get_category_info_api.php";

	// 更改绑定手机获取验证码
	public static String url_newphone_sendvertifi =domain+ "api/users_security_info_api.php";

	// 改动信息链接
	public static String url_update_info =domain+ "api/update_info_api.php";

	// 上传数据链接
	public static String url_update_data =domain+ "api/android_upload_api.php";

	// 收款记录
	public static String url_checkincom =domain+ "api/transaction_record_api.php";

	// 商品搜索
	public static String url_search_datas =domain+ "api/search_datas.php";
	
	// 商品管理的主页面
	public static String url_shop_datamanage =domain+ "api/shop_datas_manage_index.php";
	
    //上传数据
	public static String url_product_latest =domain+ "api/my_datas_index.php";
	
	//购买流水
	public static String Transactions =domain+"api/transaction_record_list.php";
	
	//待支付
    public static String url_wait_pay =domain+"api/datas_obligation_payment.php";
    
    //观看历史
    public static String url_video_seed=domain+"api/my_datas_index.php?OPERATION=my_datas_watch";
    
    //购物车
    public static String url_shop_car=domain+"api/my_shop_cart.php";
    
    //消息编辑提交
    public static String url_submit_news_questions=domain+"api/exchange_center_api.php";
    
    //资讯中心
    public static String url_exchange_center=domain+"api/exchange_center_api.php";
    
    //申诉
    public static String url_appeal=domain+"api/appeal_api.php";

    

	// 商品搜索(基电收费)

	public String url_product_pay_jidian = domain
			+ "api/search_datas.php?OPERATION=search_datas_charge&RSAID="
			+ myRsaid + "&CEMUNG_MODEL=" + styleId + "&CEMUNG_SYSTEM="
			+ systemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
			+ SearchDef.getIsDefault();
	
	
	// 商品搜索(基电免费)

		public String url_product_free_jidian = domain
				+ "api/search_datas.php?OPERATION=search_datas_free&RSAID="
				+ myRsaid + "&CEMUNG_MODEL=" + styleId + "&CEMUNG_SYSTEM="
				+ systemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
				+ SearchDef.getIsDefault();
	
	

	// 商品全部(基电)
	public String url_search_product_jidian_all = domain
			+ "api/search_datas.php?OPERATION=search_datas_all";
	
	
	// 商品热销(基电)
		public String url_search_product_hot_jidian = domain
				+ "api/search_datas.php?OPERATION=search_datas_hot&RSAID="
				+ myRsaid + "&CEMUNG_MODEL=" + styleId + "&CEMUNG_SYSTEM="
				+ systemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
				+ SearchDef.getIsDefault();

	// 商品搜索付费(大联合)
	public String url_product_pay = domain
			+ "api/search_datas.php?OPERATION=search_datas_charge&RSAID="
			+ myRsaid + "&CEMUNG_MODEL=" + styleId + "&CEMUNG_SYSTEM="
			+ systemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
			+ SearchDef.getIsDefault();
	
	

	// 商品搜索免费(大联合)
	public String url_product_free = domain
			+ "api/search_datas.php?OPERATION=search_datas_free&RSAID="
			+ myRsaid + "&CEMUNG_MODEL=" + styleId + "&CEMUNG_SYSTEM="
			+ systemId + "&SESSION_ID=" + sessionID;

	// 商品全部(大联合)
	public String url_search_product_all = domain
			+ "api/search_datas.php?OPERATION=search_datas_all&NO_YEAR="
			+ no_year;
	
	
    

    /**
     * Returns the static shop-data management endpoint, with no session parameters.
     */
    public static String getid(){
        return url_shop_datamanage;
    }
	
	//商品全部(大年款式，不唯一)
	
	public void setUrl_searchother(int mystyleId,int mysystemId){
		// Replaces the initial NO_YEAR-only value with a URL carrying the current RSAID and
		// SESSION_ID and the given model and system ids, without NO_YEAR.
		url_search_product_all = domain
				+ "api/search_datas.php?OPERATION=search_datas_all&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId + "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
				+ mysystemId ;
	}
	
	
	/**
	 * Uses a literal CEMUNG_FAULT of 1 rather than SearchDef.getIsDefault(); for example ids 3 and
	 * 5 give
	 * "...search_datas_all&RSAID=<rsaid>&CEMUNG_MODEL=3&SESSION_ID=<session>&CEMUNG_SYSTEM=5&CEMUNG_FAULT=1".
	 */
	public void setUrl_search(int mystyleId,int mysystemId){
		// 商品全部(基电)
		 url_search_product_jidian_all = domain
					+ "api/search_datas.php?OPERATION=search_datas_all&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId + "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
					+ mysystemId + "&CEMUNG_FAULT=" +1;
	}
	
	public String getUrl_searchother(int mystyleId,int mysystemId,int no_year){
		// The result is both stored in url_search_product_all and returned.
		url_search_product_all = domain
				+ "api/search_datas.php?OPERATION=search_datas_all&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId + "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
				+ mysystemId +"&NO_YEAR="+no_year;
		return url_search_product_all;
	}
	
	
	
	
	/**
	 * The operation text is inserted as given and nothing is stored on the instance;
	 * "search_datas_hot" with ids 3, 5 and year 2 gives
	 * "...OPERATION=search_datas_hot&RSAID=...&CEMUNG_MODEL=3&SESSION_ID=...&CEMUNG_SYSTEM=5&NO_YEAR=2".
	 */
	public String getUrl_searchdatas(String operation,int mystyleId,int mysystemId,int no_year){
		String url = domain
				+ "api/search_datas.php?OPERATION="+operation+"&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId+ "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
				+ mysystemId +"&NO_YEAR="+no_year;
		return url;
	}
	
	public String getUrl_product_hot_searchother(int mystyleId,int mysystemId,int no_year){
		// This hot-search URL is written into url_search_product_all, so that field holds
		// whichever all, hot, free or charge request these methods built last.
		url_search_product_all = domain
				+ "api/search_datas.php?OPERATION=search_datas_hot&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId+ "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
				+ mysystemId +"&NO_YEAR="+no_year;
		return url_search_product_all;
		
		
	}
	
	
	public String getUrl_product_free_searchother(int mystyleId,int mysystemId,int no_year){
		// Same pattern with OPERATION=search_datas_free, also stored in url_search_product_all.
		url_search_product_all = domain
				+ "api/search_datas.php?OPERATION=search_datas_free&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId+ "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
				+ mysystemId +"&NO_YEAR="+no_year;
		return url_search_product_all;
	}
	
	public String getUrl_product_pay_searchother(int mystyleId,int mysystemId,int no_year){
		// Same pattern with OPERATION=search_datas_charge, also stored in url_search_product_all.
		url_search_product_all = domain
				+ "api/search_datas.php?OPERATION=search_datas_charge&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId+ "&SESSION_ID="+sessionID+"&CEMUNG_SYSTEM="
				+ mysystemId +"&NO_YEAR="+no_year;
		return url_search_product_all;
	}
	
	//基电网凑起来的：

			public String getUrl_jidian_product_free_searchother(int mystyleId,int mysystemId,int no_year){
				// Adds CEMUNG_FAULT from SearchDef.getIsDefault(), read at call time, and NO_YEAR;
				// the result is kept in url_product_free_jidian.
				url_product_free_jidian = domain
						+ "api/search_datas.php?OPERATION=search_datas_free&RSAID="
						+ myRsaid + "&CEMUNG_MODEL=" + mystyleId+ "&CEMUNG_SYSTEM="
						+ mysystemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
						+ SearchDef.getIsDefault()+"&NO_YEAR="+no_year;
				return url_product_free_jidian;
			}
			public String getUrl_jidian_product_pay_searchother(int mystyleId,int mysystemId,int no_year){
				// The result is stored in url_product_pay, the field the non-jidian initialiser
				// fills, and url_product_pay_jidian is left as it was.
				url_product_pay = domain
						+ "api/search_datas.php?OPERATION=search_datas_charge&RSAID="
						+ myRsaid + "&CEMUNG_MODEL=" + mystyleId + "&CEMUNG_SYSTEM="
						+ mysystemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
						+ SearchDef.getIsDefault()+"&NO_YEAR="+no_year;
				return url_product_pay;
			}
			public String getUrl_jidian_product_hot_searchother(int mystyleId,int mysystemId,int no_year){
				// The result is kept in url_search_product_hot_jidian.
				url_search_product_hot_jidian = domain
						+ "api/search_datas.php?OPERATION=search_datas_hot&RSAID="
						+ myRsaid + "&CEMUNG_MODEL=" + mystyleId + "&CEMUNG_SYSTEM="
						+ mysystemId + "&SESSION_ID=" + sessionID + "&CEMUNG_FAULT="
						+ SearchDef.getIsDefault()+"&NO_YEAR="+no_year;
				return url_search_product_hot_jidian;
			}
			
			/**
			 * Writes the same field as setUrl_search, but with CEMUNG_FAULT from SearchDef and
			 * NO_YEAR appended; whichever of the two runs last decides the field's value.
			 */
			public String getUrl_jidian_product_all_searchother(int mystyleId,int mysystemId,int no_year){
				// 商品全部(基电)
				 url_search_product_jidian_all = domain
							+ "api/search_datas.php?OPERATION=search_datas_all&RSAID="+myRsaid+"&CEMUNG_MODEL=" + mystyleId + "&CEMUNG_SYSTEM="
							+ mysystemId + "&SESSION_ID="+sessionID+"&CEMUNG_FAULT="
							+ SearchDef.getIsDefault()+"&NO_YEAR="+no_year;	
				return url_search_product_jidian_all;
			}
	
	//搜索模糊的：
	public String url_search_blur = domain
			+ "api/search_datas_fuzzy.php?RSAID="+myRsaid+"&SESSION_ID="+sessionID;
	
	
	//上传商品
	public String url_upload_data=domain+"api/shop_datas_manage_index.php?OPERATION=shop_datas_manage_all&RSAID="+myRsaid+"&SESSION_ID="+sessionID;
	
	//上传头像
	public String url_upload_touxiang=domain+"api/android_upload_api.php?RSAID="+myRsaid+"&SESSION_ID="+sessionID+"&OPERATION=cemung_upload_portrait";
	
    //问题咨询：
	public String url_news_questions=domain+"api/exchange_center_api.php?RSAID="+myRsaid+"&SESSION_ID="+sessionID+"&OPERATION=newest_qt";
	
	//问题详细
	public String getUrl_ask_questions(String qt_id,String rsaID,String sessionID){
		// Built only from the arguments; the sessionID parameter shadows the static field, so the
		// stored session is not used here.
		String url_ask_question =domain+"api/exchange_center_api.php?RSAID="+rsaID+"&SESSION_ID="+sessionID+"&QT_ID="+qt_id+"&OPERATION=exchange_question_id";
		return url_ask_question;
	}
	
	//回答问题
	public String getUrl_answer_submit(){
		// Returns the endpoint with no query string, the same address as url_exchange_center.
		String url_answer_question=domain+"api/exchange_center_api.php";
		return url_answer_question;
	}
	
		//购买记录
	public final static String URL_SHOW_DATA=domain+"api/search_datas_see.php";
	public String getUrl_show_data(int data_id,String rsaID,String sessionID){
		// data_id is appended in decimal; URL_SHOW_DATA is the same address without the query.
		String url_show_data=domain+"api/search_datas_see.php?RSAID="+rsaID+"&SESSION_ID="+sessionID+"&data_id="+data_id;
		return url_show_data;
	}
	
	//监测：
	public static String getUrl_Monreflect(){
		// A fixed private-network address not derived from domain, so changing domain does not
		// affect it.
		String url_Monreflect="http://10.0.0.1/Test/register.php";
		return url_Monreflect;
	}
   //点赞
	public String getUrl_praised(String aw_id,String rsaID,String sessionID){
		// Built only from the arguments, with OPERATION=cemung_answer_laud placed last.
		String url_praised=domain+"api/exchange_center_api.php?RSAID="+rsaID+"&SESSION_ID="+sessionID+"&AW_ID="+aw_id+"&OPERATION=cemung_answer_laud";
		return url_praised;
	}
	
	//采纳
	public String getUrl_adopted(String aw_id,String rsaID,String sessionID,String qt_id){
		// Like getUrl_praised, but it adds QT_ID and uses OPERATION=cemung_adopt_answer.
		String url_adopted=domain+"api/exchange_center_api.php?RSAID="+rsaID+"&SESSION_ID="+sessionID+"&AW_ID="+aw_id+"&QT_ID="+qt_id+"&OPERATION=cemung_adopt_answer";
		return url_adopted;
	}
	
	
	/**
	 * Instance field initialisers run before this body, with the static values left by the
	 * previous load, so the fields that carry the ids are taken from an instance built after the
	 * loads. A value that is not stored still appears as the text "null".
	 */
	public Cemung_Url(Context context) {
		this.context = context;
		userinfo = new UserSharePerference(context);
		// Read from shared preferences under the keys "rsaid" and "CEMUNGSESSION"; this replaces
		// the statics for every instance.
		myRsaid = userinfo.getStringInfo("rsaid");
		sessionID = userinfo.getStringInfo("CEMUNGSESSION");
		styleId = SearchDef.getStyleId();
		systemId = SearchDef.getSystemId();
		// These calls rebuild the two search_datas_all URLs straight from the fresh statics, which
		// is why those fields are not among the ones copied below.
		setUrl_search(styleId, systemId);
		setUrl_searchother(styleId, systemId);
		// The no-argument constructor does no loading, so this cannot recurse; its initialisers
		// read the statics just stored, including the current SearchDef.getIsDefault() value.
		Cemung_Url loaded = new Cemung_Url();
		// Only fields whose initialisers concatenate the session statics are copied; the static
		// endpoints need no refresh.
		url_product_pay_jidian = loaded.url_product_pay_jidian;
		url_product_free_jidian = loaded.url_product_free_jidian;
		url_search_product_hot_jidian = loaded.url_search_product_hot_jidian;
		url_product_pay = loaded.url_product_pay;
		url_product_free = loaded.url_product_free;
		url_search_blur = loaded.url_search_blur;
		url_upload_data = loaded.url_upload_data;
		url_upload_touxiang = loaded.url_upload_touxiang;
		url_news_questions = loaded.url_news_questions;

	}

	/**
	 * Reads no preferences; its instance fields reflect whatever statics were last stored, or
	 * "null" and 0 before any Context constructor has run.
	 */
	public Cemung_Url() {
	}
}
