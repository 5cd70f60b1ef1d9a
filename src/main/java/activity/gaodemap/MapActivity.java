/*
 * Shows shops on a map around the user's located position, and lets the user match an unarranged
 * order to shops of its category, then chat with a shop or send it the order. onCreate starts and
 * binds two services, sets up the map and location, and requests all shops. The shop reply in
 * handler builds the markers and the category index shopFLjo, then requests the unarranged orders.
 * That reply, in uninstalledhandler, builds the order dialog. Marker dialogs act only once
 * goodsobj is set, by the order dialog's adapter or by onActivityResult, and isaidinfoxass checks
 * it against the shop's categories.
 */
package activity.gaodemap;

import activity.base.BaseActivity;
import activity.myorder.myOrder;
import activity.setting.SetActivtiy;
import activity.shopmanage.ShopManageWeb;
import activity.talk.ChatList;
import activity.talk.MengQTalk;
import activity.talk.base.AdapterMessage;
import activity.talk.base.ChatMessage;
import activity.talk.base.LocalUsersLoginInfo;
import activity.talk.base.MengQSysMsg;
import activity.talk.base.MengQSysMsgObj;
import activity.talk.base.UsersChatLists;
import activity.talk.base.UsersChatListsObj;

import allobj.GoodsObj;
import allobj.ShopObj;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.RouteSearch.OnRouteSearchListener;
import com.amap.api.services.route.WalkRouteResult;
import com.cemung.anmaster.R;

import gaodemaptool.overlay.BusRouteOverlay;
import gaodemaptool.overlay.DrivingRouteOverlay;
import gaodemaptool.overlay.RideRouteOverlay;
import gaodemaptool.overlay.WalkRouteOverlay;

import http.HttpsUtils;

import imageloading.ImageLoading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import myservice.ShopMessService;
import myservice.cemungserv;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import myview.BottomLayout;
import myview.CircleImageView;
import myview.StarBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import othertool.ImageNetWorkHanlder;

import qpid.qpidsrv;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

/**
 * The activity is its own location listener, route search listener, map location source and POI
 * search listener, so all AMap callbacks below land on this instance.
 */
public class MapActivity extends BaseActivity implements
		AMapLocationListener, OnRouteSearchListener, LocationSource,
		OnPoiSearchListener {
    //本地登录用户信息
	LocalUsersLoginInfo LocaluserInfo;
	/**
	 * Static so that onDestroy and onBackPressed can unbind the same connection that onCreate
	 * created and bound.
	 */
	public static ServiceConnection conn;
	//广播module
	NetReceiver mReceiver = new NetReceiver();
	/**
	 * Gets the connectivity and screen on/off actions in onCreate; the receiver registered with it
	 * is unregistered in onDestroy.
	 */
	IntentFilter mFilter = new IntentFilter();
	//服务绑定
    private ShopMessService.binder binder;
    /**
     * Both service intents are kept so that onBackPressed and onDestroy can stop the exact
     * services started in onCreate.
     */
    public static Intent intentservice;
	public static Intent sessionservice;
	private boolean isserviceopen;
	//用户信息
	UserSharePerference userinfo;
	/**
	 * 底部布局相关控件
	 * 
	 */
	private BottomLayout bottomLayout;
	// 查找按钮
	ImageView find;
    // 设置按钮
    ImageView set;
    //未安排交易提醒
    private TextView RedPoint_JishiIndex;
	/**
	 * Stays null until an unarranged-order reply with state "1" arrives; the bottom menu's
	 * unarranged button uses null to show a "no orders" toast instead of the dialog.
	 */
	private AlertDialog dialog;//未安排界面Dialog
	private ListView goodslist;
	//点击安排的应用对象
	GoodsObj goodsobj;
	/**
	 * Rebuilt from each unarranged-order reply; onActivityResult looks up the returned order id
	 * here, so it stays null until such a reply arrives.
	 */
	private ArrayList<GoodsObj> goodsAlist;
	/**
	 * 顶部布局相关控件
	 */
	//留言系统开始系统按钮
	private View StartMsgSys;
	private CircleImageView UserImage;
	/**
	 * Replaced in onServiceConnected by the map read from local XML, and that returned map is what
	 * the binder receives.
	 */
	private HashMap<String,UsersChatLists> MapUsersChatList;
	private ArrayList<UsersChatLists> UsersChatList;
	private UsersChatListsObj usersChatListsObj;
	private ArrayList<MengQSysMsg> MengQSysMsgs;
	// 中心查找按钮
	ImageView centerbut;
	ImageView leftbut;
	ImageView rightbut;
	// 店铺搜索
	EditText checkkey;

    // 请求参数
	ArrayList<String[]> postkey;
	// 设置页面相关
    // 设置弹出窗口
    PopupWindow setpopwin;
	/**
	 * 普通变量
	 */
	// 服务器返回信息，店铺总数据信息
	JSONObject shopFLjo;
	// 存放店铺的Mark集合
	ArrayList<Marker> markerlist;
	// 按照关键词选中的Marker
	Marker mkselected;
	// 查找到的店铺列表
	PopupWindow checkshoppopwin;
	private ListView ListViewMengQMessageBox;
	private ArrayList<ChatMessage> userChatMessageList = new ArrayList<ChatMessage>();
	private AdapterMessage AdapterMengQMessage = null;
	
	 /**
     * 地图部分
     */
	//控制展示地图
	MapView mapView;
	private AMap aMap;
	private UiSettings mUiSettings;
	OnLocationChangedListener mListener;
	AMapLocationClient mlocationClient;
	AMapLocationClientOption mLocationOption;
	//地图呢相关
	//是否首次定位
	boolean isfirstlocation = true;
	LatLng myposition;
	//根据城市搜索使用
	private PoiSearch poiSearch;
	PoiSearch.Query query; 
	//自己的城市
	private String myCity;
	// 要用到的地图标志
	MarkerOptions mko;
	// 当前定位标注
	Marker mk;
	// 地图选择后指定的地址标注 mkoselected
	MarkerOptions mkoselected;

	/**
	 * 路线规划方面的对象
	 */
	//搜索
	RouteSearch routeSearch;
	//路线
	BusRouteOverlay routeOverlay;
	DrivingRouteOverlay drivingRouteOverlay;
	WalkRouteOverlay walkRouteOverlay;
	RideRouteOverlay rideRouteOverlay;

	final int MYORDERWEB=1;
	private Handler handler;
	private Handler uninstalledhandler;
	//定时任务
	private CustomTimer timer;
	boolean keyborOpen=false;
	/**
	 * Builds the whole screen in order: receiver, views, services, map and location, route search,
	 * the two reply handlers, the shop request, and finally the click listeners. The shop request
	 * is started only after both handlers exist, because its reply chains into the second request.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		urltool.CacheUtilsMengQ.Initial(); // the shop dialog loads its logo into the image cache, as the chat screens do
		//注册网络广播监听
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);//屏幕锁定广播
		mFilter.addAction(Intent.ACTION_SCREEN_ON);//屏幕解锁广播
		// Must be matched by the unregisterReceiver call in onDestroy, or the activity leaks the
		// receiver.
		registerReceiver(mReceiver, mFilter);
		//底部布局
		bottomLayout = (BottomLayout) findViewById(R.id.bottomlayout);
		find = (ImageView) findViewById(R.id.find);
		set = (ImageView) findViewById(R.id.set);
		RedPoint_JishiIndex=(TextView)findViewById(R.id.RedPoint_JishiIndex);
		//地图顶部查找
		checkkey = (EditText) findViewById(R.id.checkkey);
		// A marker's index in this list is the "postion" value stored in shopFLjo, so the list and
		// that index must be rebuilt together.
		markerlist = new ArrayList<Marker>();
		postkey = new ArrayList<String[]>();
		userinfo=new UserSharePerference(MapActivity.this);
		
		/**
		 * 顶部布局相关部分
		 */
		StartMsgSys=findViewById(R.id.StartMsgSys);
		UserImage=(CircleImageView)findViewById(R.id.UserImges);
		MapUsersChatList=new HashMap<String, UsersChatLists>();
		UsersChatList=new ArrayList<UsersChatLists>();
		// The avatar URL is the image host prefix joined to the stored image name, so the
		// non-empty check below passes even when no image name is stored.
		String Url="http://icons.mapshop.example/"+userinfo.getStringInfo("image");
		if(!Url.trim().equals("")){
			ImageNetWorkHanlder configImage=new ImageNetWorkHanlder(Url, UserImage);
			configImage.Loading();
		}
        sessionservice = new Intent(MapActivity.this,cemungserv.class);//定义服务的意图   
        // Both services are started before binding, so each keeps running as a started service
        // until stopService is called in onBackPressed or onDestroy.
        startService(sessionservice);
		intentservice = new Intent(MapActivity.this, ShopMessService.class);//定义服务的意图   
		startService(intentservice);
		// When ShopMessService connects, the binder is given the user id, the red-dot view for
		// unarranged orders, a LocalUsersLoginInfo built from shared preferences, a system message
		// list seeded with one empty MengQSysMsg, and the chat lists read from local XML.
		// Integer.parseInt on the stored sex, utype and status throws NumberFormatException if any
		// of them is not an integer string.
		conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (ShopMessService.binder) service;
				binder.setUserId(userinfo.getStringInfo("uid"));
				binder.setRedPoint_JishiIndex(RedPoint_JishiIndex);
				//初始化用户信息
				System.out.println("=====================userinfo.getStringInfo(\"image\")="+userinfo.getStringInfo("image"));
				String introduction="none";
				LocaluserInfo=new LocalUsersLoginInfo(userinfo.getStringInfo("uid"), userinfo.getStringInfo("Name"), userinfo.getStringInfo("image"),
						Integer.parseInt(userinfo.getStringInfo("sex").trim()), userinfo.getStringInfo("LoginName"), Integer.parseInt(userinfo.getStringInfo("utype").trim()),
						userinfo.getStringInfo("real_name"), userinfo.getStringInfo("born"), userinfo.getStringInfo("PhoneNo"), userinfo.getStringInfo("publicKey"),
						userinfo.getStringInfo("RsaKeyVersion"), userinfo.getStringInfo("rsaid"),introduction,
						Integer.parseInt(userinfo.getStringInfo("status").trim()), userinfo.getStringInfo("RegDt"));
				binder.setUserInfo(LocaluserInfo);
				ArrayList<LocalUsersLoginInfo> UserInfoList = new ArrayList<LocalUsersLoginInfo>();
				UserInfoList.add(LocaluserInfo);
				binder.setUserInfoList(UserInfoList);
				MengQSysMsgs=new ArrayList<MengQSysMsg>();
				MengQSysMsg SysMsg=new MengQSysMsg();
				MengQSysMsgs.add(SysMsg);
				
				binder.setMengQSysMessages(MengQSysMsgs);
				MengQSysMsgObj MengQSysmMsgObj=new MengQSysMsgObj(MengQSysMsgs, userinfo.getStringInfo("uid"), null);
				MengQSysmMsgObj.readPullElementsByRoot();
				usersChatListsObj=new UsersChatListsObj(UsersChatList, MapUsersChatList, userinfo.getStringInfo("uid"), null);
				// The returned map replaces the one created in onCreate, while UsersChatList is
				// the same list object that was passed to UsersChatListsObj.
				MapUsersChatList=usersChatListsObj.getXmlfetch().readElementsByRoot();
				binder.setMapUsersChatList(MapUsersChatList);
				binder.setUsersChatList(UsersChatList);
			}
		};
		// BIND_AUTO_CREATE creates the service if needed; binder stays null until
		// onServiceConnected runs, and onBackPressed relies on that.
		bindService(intentservice, conn, BIND_AUTO_CREATE);
		/**
		 * 地图相关的初始化
		 */
		//地图
		mapView = (MapView) findViewById(R.id.map);
		
		 mapView.onCreate(savedInstanceState);// 必须调用
		 aMap = mapView.getMap();
		 mUiSettings = aMap.getUiSettings();
	    //控制地图初始化
		 mUiSettings.setZoomControlsEnabled(false);// 设置地图默认的缩放按钮是否显示
		 mUiSettings.setRotateGesturesEnabled(false);//不允许地图手势下旋转地图
		 mUiSettings.setTiltGesturesEnabled(false);//不允许地图手势下倾斜地图

		//地图配置设置
		aMap.setLocationSource(this);
		// 关闭交通图层
		aMap.setTrafficEnabled(false);// 不显示实时路况图层
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 设置地图模式为普通模式
		//开启定位层
		aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
		
		//初始化
		mlocationClient = new AMapLocationClient(this);
	    // One high-accuracy client reports to onLocationChanged, which stops it after each fix, so
	    // a start gives a single position update.
	    mLocationOption = new AMapLocationClientOption();
	    //设置定位监听
	    mlocationClient.setLocationListener(this);
	    //设置高精度定位模式
	    mLocationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
	    //设置定位参数
	    mlocationClient.setLocationOption(mLocationOption);
	    // 开始定位
	    mlocationClient.startLocation();
	    // 将地图级别定义30级
 		aMap.moveCamera(CameraUpdateFactory.zoomTo(30f));
		//路线规划
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		// Runs on the main thread with the all-shops reply stored under "data". Only state "1"
		// does anything: it rebuilds the markers and shopFLjo, then requests the unarranged
		// orders. A missing field in any shop throws JSONException, which is caught below and ends
		// both the loop and the follow-up request.
		handler = new Handler() {
			@SuppressLint("HandlerLeak")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				String re = b.getString("data");
				try {
					JSONObject jo = new JSONObject(re);
					String state = jo.getString("state");
					switch (state) {
					case "0":
						break;
					case "1":
						JSONArray ja=jo.getJSONArray("shopdata");
						// Reset together with markerlist, because every "postion" written into it
						// indexes the fresh list.
						shopFLjo=new JSONObject();
						markerlist.clear();
						for(int i=0;i<ja.length();i++){
							JSONObject shopobject=ja.getJSONObject(i);
							String id=shopobject.getString("id");
							String uid=shopobject.getString("uid");
							String nm=shopobject.getString("nm");
							String dsp=shopobject.getString("dsp");
							String assort=shopobject.getString("assort");
							String imgs=shopobject.getString("imgs");
							String lbs=shopobject.getString("lbs");
							String addr=shopobject.getString("addr");
							String tonum=shopobject.getString("tonum");
							String tscore=shopobject.getString("tscore");
							String total=shopobject.getString("total");
							String dt=shopobject.getString("dt");
							String mobile=shopobject.getString("mobile");
							String lgicon=shopobject.getString("lgicon");
							MarkerOptions markerOption = new MarkerOptions();
							// lbs holds longitude first, then latitude. For example "116.4,39.9"
							// gives laty 116.4 and latx 39.9, hence LatLng(39.9, 116.4).
							String[] lat = lbs.split(",");
							double laty = 0.0;
							double latx = 0.0;
							try {
								laty = Double.parseDouble(lat[0]);
								latx=Double.parseDouble(lat[1]);
							} catch (NumberFormatException | ArrayIndexOutOfBoundsException e1) {
								e1.printStackTrace();
								// A shop whose lbs does not parse as two numbers, one with no
								// comma included, gets no marker and no category entries.
								continue;
							}
							LatLng ll = new LatLng(latx, laty);
							markerOption.position(ll);
							// 模拟添加文字
							markerOption.title(nm).snippet(dsp);
							markerOption.draggable(false);
							// The sp.png in external storage, if present, overrides the bundled
							// asset of the same name; if the asset cannot be opened the marker
							// keeps the default icon.
							File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png");
							if(file.exists()){
								// 设置图标
								markerOption.icon(BitmapDescriptorFactory
										.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png")));
							}else{
								try {
									markerOption.icon(BitmapDescriptorFactory
											.fromBitmap(BitmapFactory.decodeStream(getAssets().open("sp.png"))));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							markerOption.setGps(false);
							markerOption.setFlat(true);
							// Only shops with a parsable lbs reach addMarker, so later code that
							// re-splits a marker's lbs does not hit a parse error.
							Marker marker = aMap.addMarker(markerOption);
							ShopObj mkobj=new ShopObj(id, uid, nm, dsp,assort, imgs, lbs, addr, tonum, tscore, total, dt, mobile, lgicon);
							//不禁用将没法出发点击事件
							marker.setInfoWindowEnable(false);
							// The ShopObj attached here is what the marker click dialog, the
							// keyword search and the highlight code read back from each marker.
							marker.setObject(mkobj);
							markerlist.add(marker);
							/**
							 * 构建shopFLjo
							 */
							String[] assortarray=assort.split(";");
							// This fills shopFLjo, which maps each ";"-separated category to an
							// array of {"postion": n}, n being the shop's index in markerlist.
							for(int a=0;a<assortarray.length;a++){
								String key=assortarray[a];
								JSONObject newjo=new JSONObject();
								// Example: the third shop added (index 2) with assort "3;7"
								// appends {"postion":2} to the arrays under "3" and "7".
								newjo.put("postion", markerlist.size()-1);
								joAddjo(shopFLjo, newjo, key);
							}
						}
						//请求未安装订单列表
						postkey.clear();
						String[] action=new String[2];
						action[0]="OPERATION";
						action[1]="get_order_list";
						postkey.add(action);
						// The network call runs off the main thread; its reply goes to
						// uninstalledhandler.
						new Thread() {
							public void run() {
								InputStream crt_in = MengQConfig
										.getCerIn(null);
								HttpsUtils
										.HttpsPost2ServerWithCrt(Cemung_Url.getuninstalled,
												crt_in, uninstalledhandler, postkey,
												null, null, null, 1,userinfo.getStringInfo("CEMUNGSESSION"));
									}
						}.start();
					case "2":
						break;
					case "3":
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		};
		
		//未安排
		uninstalledhandler = new Handler() {
			// On state "1" it rebuilds goodsAlist and makes a new non-cancelable dialog listing
			// the orders, but does not show it; the bottom menu's unarranged button shows and
			// hides it.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				String re = b.getString("data");
				try {
					JSONObject jo = new JSONObject(re);
					String state = jo.getString("state");
					switch (state) {
					case "0":
						break;
					case "1":
						JSONArray ja=jo.getJSONArray("not_install");
						goodsAlist=new ArrayList<GoodsObj>();
						goodsAlist.clear();
						for(int i=0;i<ja.length();i++){
							JSONObject goodsjsonobj=ja.getJSONObject(i);
							String id=goodsjsonobj.getString("id");
							String st=goodsjsonobj.getString("st");
							String spid=goodsjsonobj.getString("spid");
							String score=goodsjsonobj.getString("score");
							String cmt=goodsjsonobj.getString("cmt");
							String dt=goodsjsonobj.getString("dt");
							String bt=goodsjsonobj.getString("bt");
							String ft=goodsjsonobj.getString("ft");
							String ckt=goodsjsonobj.getString("ckt");
							String onm=goodsjsonobj.getString("onm");
							String mobile=goodsjsonobj.getString("mobile");
							String itfee=goodsjsonobj.getString("itfee");
							String aid=goodsjsonobj.getString("aid");
							String dsp=goodsjsonobj.getString("dsp");
							String subdt=goodsjsonobj.getString("subdt");
							String ct=goodsjsonobj.getString("ct");
							String sign=goodsjsonobj.getString("sign");
							GoodsObj goodsObj=new GoodsObj(id, st, spid, score, cmt, dt, bt, ft, ckt, onm, mobile, itfee, aid, dsp, subdt, ct, sign);
							goodsAlist.add(goodsObj);
						}
						Builder unInstallDialog = new AlertDialog.Builder(
								MapActivity.this);
						View view = getLayoutInflater().inflate(
								R.layout.uninstalleddialog, null, false);
						unInstallDialog.setView(view);
						dialog = unInstallDialog.create();
						dialog.setCancelable(false);
						TextView close = (TextView) view.findViewById(R.id.close);
						goodslist = (ListView) view.findViewById(R.id.goodslist);
						// The adapter is handed the current goodsobj value, which it cannot
						// reassign, so the overridden oldaidlisten writes the order the user picks
						// back into this activity's field.
						goodslistAdapter gla=new goodslistAdapter(MapActivity.this, goodsAlist,dialog,aMap,markerlist,shopFLjo,goodsobj) {
							@Override
							protected void oldaidlisten(GoodsObj gobj) {
								goodsobj=gobj;
							}
						};
						goodslist.setAdapter(gla);
						close.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
						break;
					case "2":
						break;
					case "3":
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
						}
					};
			
		// Starts the chain: the all-shops request with no extra parameters, answered in handler.
		new Thread() {
			public void run() {
				InputStream crt_in = MengQConfig.getCerIn(null);
				HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getallshop, crt_in,
						handler, null, null, null, null, 1,userinfo.getStringInfo("CEMUNGSESSION"));
			};
		}.start();
		//打开消息列表
		StartMsgSys.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent talkIntent = new Intent(MapActivity.this,ChatList.class);
				//对象匿名信息
				talkIntent.putExtra("MengQEmbed", "yes");
				talkIntent.putExtra("AnonymousId", "100000001");
				talkIntent.putExtra("AnonymousTalk", "yes");
				//登录返回结果
				talkIntent.putExtra("MyUserId", userinfo.getStringInfo("uid"));
				talkIntent.putExtra("UserName",userinfo.getStringInfo("Name"));
				startActivity(talkIntent);
			}
			
		});
		
		
		// 查询店铺模块，可以点击
		aMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			// The location marker is made non-clickable in onLocationChanged, so only shop markers
			// carrying a ShopObj reach this listener. Returning true consumes the click, so the
			// map's own click handling does not run.
			@Override
			public boolean onMarkerClick(Marker arg0) {
				final ShopObj mkobj=(ShopObj)arg0.getObject();
				View view = LayoutInflater.from(MapActivity.this).inflate(
						R.layout.markermessdialog, null, false);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MapActivity.this,R.style.MyDialog);
				builder.setView(view);
				final AlertDialog dialog=builder.create();
				dialog.setCancelable(false);
				dialog.show();
				// 店铺照片
				ImageView img=(ImageView)view.findViewById(R.id.img);
				// 弹出窗体的关闭
				ImageView closedialog=(ImageView)view.findViewById(R.id.closedialog);
				// 评分
				StarBar starbar=(StarBar)view.findViewById(R.id.starBar);
				//店铺名字
				TextView name=(TextView)view.findViewById(R.id.name);
				//评分数值
				TextView score=(TextView)view.findViewById(R.id.score);
				// 描述
				TextView description=(TextView)view.findViewById(R.id.description);
				//与该店铺对话
				TextView opentalk=(TextView)view.findViewById(R.id.opentalk);
				//确认按钮，发起交易
				TextView truebut=(TextView)view.findViewById(R.id.truebut);
				//填充数据
				if(mkobj.getImgs()!=null&&(!mkobj.getImgs().equals(""))){
				}
				ImageLoading imageload=new ImageLoading(MapActivity.this);
				// The shop logo is loaded from the image host path joined to lgicon.
				imageload.ishaveimage(img,"http://image.mapshop.example/"+mkobj.getLgicon(), 0, 0, 1, 1);
				starbar.setIntegerMark(false);
				// Float.parseFloat throws NumberFormatException if tscore is not numeric, and the
				// dialog is then left showing without its fields filled.
				starbar.setStarMark(Float.parseFloat(mkobj.getTscore()));
				name.setText(mkobj.getNm());
				score.setText(mkobj.getTscore()+"分");
				description.setText(mkobj.getDsp());
				closedialog.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.hide();
						dialog.dismiss();
					}
				});
				//发起对话
				opentalk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(goodsobj!=null){
							if(isaidinfoxass(mkobj,goodsobj)){
								Intent ia=new Intent(MapActivity.this,MengQTalk.class);
								ia.putExtra("MyUserId", userinfo.getStringInfo("uid"));
	    						ia.putExtra("UserName", userinfo.getStringInfo("Name"));
	    						ia.putExtra("AnonymousId", mkobj.getUid());
	    						ia.putExtra("AnonyName",  mkobj.getNm());
	    						ia.putExtra("Logoicon",  mkobj.getLgicon());
	    						ia.putExtra("AnonymousTalk", "yes");
	    						ia.putExtra("orderid", goodsobj.getId());
	    						ia.putExtra("MengQEmbed", "yes");
	    						ia.putExtra("sign", goodsobj.getSign());
	    						startActivity(ia);
							}else{
								ToastUtil.show(MapActivity.this, "请选择匹配店面下单");
							}
						}else{
							ToastUtil.show(MapActivity.this, "请选择未安装的订单");
						}
						dialog.hide();
						dialog.dismiss();
					}
				});
				//司机下单,明确交易
				truebut.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(goodsobj!=null){
							if(isaidinfoxass(mkobj,goodsobj)){
								try{
									dialog.hide();
									dialog.dismiss();
									JSONObject jsob=new JSONObject();
									jsob.put("id", goodsobj.getId());
									jsob.put("sign", goodsobj.getSign());
									jsob.put("onm", goodsobj.getonm());
									jsob.put("dsp", goodsobj.getDsp());
									jsob.put("itfee", goodsobj.getItfee());
									String content=jsob.toString();
								   System.out.println("-----------mkobj.getUid()="+mkobj.getUid()+"userinfo.getStringInfo(uid)="+userinfo.getStringInfo("uid"));
									new qpidsrv(MapActivity.this).MengQSendMessage("", content,userinfo.getStringInfo("uid"),
											mkobj.getUid(), "1", "240", " ");
									} catch (JSONException e) {
										e.printStackTrace();
							}
							}else{
								ToastUtil.show(MapActivity.this, "请选择匹配店面下单");
							}
						}else{
							ToastUtil.show(MapActivity.this, "请选择未安装的订单");
						}
					}
				});
				return true;
			}
		});
		// Bottom menu, settings and search listeners are attached last, after the map and
		// markerlist they use exist.
		initlisten();
		}
	
    /**
     * 功能键部分监听
     */
	private void initlisten() {
		// 底部店铺菜单点击事件
		bottomLayout
				.setOnShopOnClickListen(new BottomLayout.OnShopTouchListener() {
					@Override
					public void onTouch() {
						Intent intent = new Intent(MapActivity.this,
								ShopManageWeb.class);
						startActivity(intent);
					}
				});
		// 底部我的订单菜单点击事件
		bottomLayout
				.setOnMyOrdersOnClickListen(new BottomLayout.OnMyOrdersTouchListener() {

					@Override
					public void onTouch() {
						Intent intent = new Intent(MapActivity.this,
								myOrder.class);
						// Uses the MYORDERWEB request code so that onActivityResult can act on the
						// order id the page returns.
						startActivityForResult(intent, MYORDERWEB);
					}
				});
		
    	// 底部未安装菜单点击事件
    	bottomLayout.setOnUninstalledOnClickListen(new BottomLayout.OnUninstalledTouchListener() {
				@Override
				public void onTouch() {
					// The same button both opens and closes the order dialog, depending on whether
					// it is showing.
					if(dialog!=null){
						if(dialog.isShowing()){
							dialog.dismiss();
						}else{
							dialog.show();
						}
					}else{
						ToastUtil.show(MapActivity.this,"没有未安装订单");
					}
				}
			});
    	//设置
    	set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			Intent intent=new Intent(MapActivity.this,SetActivtiy.class);
			startActivity(intent);
			}
		});
    	//查找
    	find.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is shown and then hidden at once, so it ends up closed before the
				// search runs.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
				imm.hideSoftInputFromWindow(view.getWindowToken(),0);
				String kryworld=checkkey.getText().toString();
				//请输入查询的内容
				if(!kryworld.trim().equals("")){
					ArrayList<Marker> checklist=new ArrayList<Marker>();
					checklist.clear();
					for(int i=0;i<markerlist.size();i++){
						ShopObj shopObj=(ShopObj)markerlist.get(i).getObject();
						String nm=shopObj.getNm();
						// A case-sensitive substring match on the shop name; for example "Tea"
						// matches "Green Tea" but not "green tea".
						if(nm.indexOf(kryworld)!=-1){
							checklist.add(markerlist.get(i));
						}
					}
					//已经搜索到店铺判断是否多个店铺
					if(checklist.size()>1){
						View popView=MapActivity.this.getLayoutInflater().inflate(R.layout.checkshoplist, null, false);
						checkshoppopwin = new PopupWindow(popView, LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT, true);
							ListView listview=(ListView)popView.findViewById(R.id.shoplist);
							listview.setAdapter(new checkshoplistAdapter(MapActivity.this,checklist,aMap,checkshoppopwin,mkselected) {
								
								@Override
								protected void mymkselecter(Marker mks) {
									mkselected=mks;
								}
							});
							//在搜索框下方弹出店铺列表
						checkshoppopwin.showAsDropDown(checkkey, 0, 6);
					}else if(checklist.size()>0){
						//找到店铺，切换视角到该店铺,取消另一个标注样式，另一个点击切换到选择样式
							CameraUpdate cu = CameraUpdateFactory
									.changeLatLng(new LatLng(
											(Double.parseDouble(((ShopObj)checklist.get(0).getObject()).getLbs().split(",")[1])),
											Double.parseDouble(((ShopObj)checklist.get(0).getObject()).getLbs().split(",")[0])));
							// 恢复之前选中标注的图标
							if(mkselected!=null){
								// With exactly one match, the previously highlighted marker goes
								// back to the normal icon before the match gets the selected icon
								// and becomes mkselected, so at most one marker is highlighted by
								// search.
								File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png");
								if(file.exists()){
									// 设置图标
									mkselected.setIcon(
											BitmapDescriptorFactory
												.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png")));
								}else{
									try{
									mkselected.setIcon(
											BitmapDescriptorFactory
												.fromBitmap(BitmapFactory.decodeStream(getAssets().open("sp.png"))));
									}
									catch(IOException e){
										e.printStackTrace();
									}
								}
							}
							File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/spselected.png");
							if(file.exists()){
								// 设置图标
								checklist.get(0).setIcon(BitmapDescriptorFactory
										.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/spselected.png")));
							}else{
								try {
									checklist.get(0).setIcon(BitmapDescriptorFactory
									.fromBitmap(BitmapFactory.decodeStream(getAssets().open("spselected.png"))));
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						mkselected=checklist.get(0);
						aMap.moveCamera(cu);
					}else{
						//没有店铺搜索地址移到该位置，use高德接口
						query = new PoiSearch.Query(kryworld, "");
						query.setPageSize(10);
						query.setPageNum(1);
						poiSearch = new PoiSearch(MapActivity.this, query);
						poiSearch.setOnPoiSearchListener(MapActivity.this);
						poiSearch.searchPOIAsyn();
					}
				}
			}
		});
    	}
/**
 * 判断订单分类和店铺的意图
 */
public boolean isaidinfoxass(ShopObj mkobj,GoodsObj gobj){
	// True when the order's aid equals one of the shop's ";"-separated categories exactly. For
	// example, assort "3;7" matches aid "7" but not "37" or "3;7".
	boolean b=false;
	String[] assl=mkobj.getAssort().split(";");
	for(int i=0;i<assl.length;i++){
		if(gobj.getAid().equals(assl[i])){
			b=true;
			break;
		}
	}
	return b;
}
	/**
     * 定位部分
     */
	
	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// Only keeps the map's listener; location is started in onCreate, not here.
		mListener=listener;
		if (mlocationClient == null) {
	        
	    }
		
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Stops and destroys the client and nulls it, so the null check in onDestroy skips a
		// second destroy.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}	
						
	
	/**
	 * 定位回调
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// The first fix with non-zero coordinates centres the camera and adds a non-clickable
		// marker there. A later fix replaces that marker without moving the camera. Each path
		// stops location afterwards, so a fix arrives once per start.
		myposition = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
		myCity=amapLocation.getCity();
		if (amapLocation != null) {
	        if (amapLocation.getErrorCode() == 0) {
		        //初始定位定位点放大并回到中心点
		        if(isfirstlocation&&amapLocation.getLatitude()!=0&&amapLocation.getLongitude()!=0){
		        	isfirstlocation=false;
		        	CameraUpdate cu = CameraUpdateFactory.changeLatLng(myposition);
		    		aMap.moveCamera(cu);
		    		mko=new MarkerOptions();	        		
		            mko.position(myposition);
					// 可拖动false
					mko.draggable(false);
					mko.setGps(false);
					mk=aMap.addMarker(mko);
					// 设置选择MAPMARK不能点击
					mk.setClickable(false);
					//定位成功停止定位
		    		mlocationClient.stopLocation();
		        }else{
		        	//本不是第一次定位，视角转移marker点更新
		        	mk.remove();
		        	mko=new MarkerOptions();	        		
		            mko.position(myposition);
					mko.setGps(false);
					mk=aMap.addMarker(mko);
					// 设置选择MAPMARK不能点击
					mk.setClickable(false);
					//定位成功停止定位
		    		mlocationClient.stopLocation();
		        }
		        
	        }
		 }
	}
/**
	 * 销毁时要释放资源
	 */
	@Override
	protected void onDestroy() {
		// Releases the map and the location client, then unbinds and stops both services. The try
		// block absorbs the exception unbindService throws when onBackPressed has already unbound
		// the connection.
		super.onDestroy();
		mapView.onDestroy();
		 if(null != mlocationClient){
             mlocationClient.onDestroy();
         }
		try{
			unbindService(conn);//解绑服务
			stopService(intentservice);
			stopService(sessionservice);	
			}catch(Exception e){
				
			}
		unregisterReceiver(mReceiver);
	}

	/**
	 * 路线规划监听
	 */
	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		// Each of the four route callbacks removes every overlay type before drawing, so at most
		// one route is on the map. Only the first path of the result is drawn.
		if (drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
		}
		if (walkRouteOverlay != null) {
			walkRouteOverlay.removeFromMap();
		}
		if(routeOverlay!=null){
			routeOverlay.removeFromMap();
		}
		if (rideRouteOverlay != null) {
			rideRouteOverlay.removeFromMap();
		}
		
		routeOverlay = new BusRouteOverlay(this, aMap, result.getPaths()
				.get(0), null, null);
		routeOverlay.setNodeIconVisibility(true);
		routeOverlay.addToMap();
	}
	/**
	 * Same clearing as the bus route, then draws the first driving path with node icons.
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		if (drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
		}
		if (walkRouteOverlay != null) {
			walkRouteOverlay.removeFromMap();
		}
		if(routeOverlay!=null){
			routeOverlay.removeFromMap();
		}
		if (rideRouteOverlay != null) {
			rideRouteOverlay.removeFromMap();
		}
		drivingRouteOverlay = new DrivingRouteOverlay(this, aMap, result
				.getPaths().get(0), null, null, null);
		drivingRouteOverlay.setNodeIconVisibility(true);
		// 显示路线
		drivingRouteOverlay.addToMap();
	}
	/**
	 * Same clearing, then draws the first riding path.
	 */
	@Override
	public void onRideRouteSearched(RideRouteResult result, int rCode) {
		if (drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
		}
		if (walkRouteOverlay != null) {
			walkRouteOverlay.removeFromMap();
		}
		if(routeOverlay!=null){
			routeOverlay.removeFromMap();
		}
		if (rideRouteOverlay != null) {
			rideRouteOverlay.removeFromMap();
		}
		rideRouteOverlay = new RideRouteOverlay(this, aMap,
				result.getPaths().get(0), null, null);
		rideRouteOverlay.setNodeIconVisibility(true);
		rideRouteOverlay.addToMap();
	}
	/**
	 * 服务回收
	 */
	@Override
	public void onBackPressed() {
		// A non-null binder means the connection was made, so unbinding here cannot fail.
		// onDestroy later repeats the unbind inside its try block.
		super.onBackPressed();
		if(binder!=null){
			unbindService(conn);//解绑服务
			stopService(intentservice);
			stopService(sessionservice);
		}
	}
	
	/**
	 * Same clearing, then draws the first walking path.
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		if (drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
		}
		if (walkRouteOverlay != null) {
			walkRouteOverlay.removeFromMap();
		}
		if(routeOverlay!=null){
			routeOverlay.removeFromMap();
		}
		if (rideRouteOverlay != null) {
			rideRouteOverlay.removeFromMap();
		}
		walkRouteOverlay = new WalkRouteOverlay(this, aMap, result.getPaths()
				.get(0), null, null);
		walkRouteOverlay.setNodeIconVisibility(true);
		walkRouteOverlay.addToMap();
	}
	
	/**
	 * For MYORDERWEB with result 200, the returned order id becomes the chosen order. The shops of
	 * the previous order's category go back to the normal icon, and the shops of the new order's
	 * category get the sp1 icon.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MYORDERWEB:
			// Only a result of 200 from the order page acts. goodsAlist is only made by
			// uninstalledhandler, and stays null until an unarranged-order reply succeeds.
			if(resultCode== 200){
				if(data.getStringExtra("id")!=null&&data.getStringExtra("id").length()>0){
					String id=data.getStringExtra("id");
					int postion=-1;
					// An id with no match in goodsAlist, or no goodsAlist yet, leaves postion at
					// -1 and nothing changes. An empty or missing id shows the data error toast
					// instead.
					for(int i=0;goodsAlist!=null&&i<goodsAlist.size();i++){
						if(id.equals(goodsAlist.get(i).getId())){
							postion=i;
							break;
						}
					}
						if(postion>=0){
							try{
								//安装了之前的,先恢复
								String oaid="";
								if(goodsobj!=null){
									oaid=goodsobj.getAid();
								}
								// An empty or single-space aid skips the restore step. If no shop
								// has that category, getJSONArray throws, the catch skips the new
								// highlighting, and goodsobj is still updated below.
								if(oaid!=null&&!oaid.equals(" ")&&!oaid.equals("")){
									JSONArray shopja = shopFLjo.getJSONArray(oaid);
									for (int i = 0; i < shopja.length(); i++) {
										JSONObject jo = shopja.getJSONObject(i);
											// Each "postion" is the shop's index in markerlist.
											Marker marker = markerlist.get(Integer.parseInt(jo.getString("postion")));
											File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png");
											if(file.exists()){
												marker.setIcon(
														BitmapDescriptorFactory
														.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp.png")));
											}else{
												try {
													marker.setIcon(
															BitmapDescriptorFactory
															.fromBitmap(BitmapFactory.decodeStream(getAssets().open("sp.png"))));
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
									}
								}
								//标记新安装的点
								String aid=(goodsAlist.get(postion)).getAid();
								JSONArray shopja = shopFLjo.getJSONArray(aid);
								for (int i = 0; i < shopja.length(); i++) {
									JSONObject jo = shopja.getJSONObject(i);
										Marker marker = markerlist.get(Integer.parseInt(jo.getString("postion")));
										File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp1.png");
										if(file.exists()){
											marker.setIcon(
													BitmapDescriptorFactory
													.fromBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/sp1.png")));
										}else{
											try {
												marker.setIcon(
														BitmapDescriptorFactory
														.fromBitmap(BitmapFactory.decodeStream(getAssets().open("sp1.png"))));
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
								}
							} catch (JSONException e) {
							e.printStackTrace();
						}
						// Set after the try block, so the chosen order changes even if
						// highlighting fails on a missing category.
						goodsobj=goodsAlist.get(postion);
					}
						}else{
							ToastUtil.show(MapActivity.this, "数据异常");
						}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPoiItemSearched(PoiItem arg0, int arg1) {
		
	}
	/**
	 * Only the first POI's coordinates are used, and the camera moves there without changing zoom.
	 */
	@Override
	public void onPoiSearched(PoiResult poiResult, int rCode) {
		// 1000 is the success code of the AMap search service. A success with no POI is shown as
		// a failed search.
		if(rCode==1000&&poiResult.getPois().size()>0){
			LatLng position = new LatLng(poiResult.getPois().get(0).getLatLonPoint().getLatitude(), 
					poiResult.getPois().get(0).getLatLonPoint().getLongitude());
			CameraUpdate cu = CameraUpdateFactory.changeLatLng(position);
			aMap.moveCamera(cu);
		}else{
			ToastUtil.show(MapActivity.this, "搜索失败");
		}
	}
	/**
	 * jsonobj装进jsonobj方案
	 */
		public void joAddjo(JSONObject oldjao,JSONObject newjo,String key){
			// Appends newjo to the array under key, creating the array first if the key is missing
			// or null. For example, the first call for "7" makes [{"postion":0}], and the next
			// call for "7" gives [{"postion":0},{"postion":1}].
			try {
				if(!oldjao.isNull(key)){
					oldjao.getJSONArray(key).put(newjo);
				}else{
					JSONArray objarray=new JSONArray();
					objarray.put(newjo);
					oldjao.putOpt(key, objarray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
