/*
 * A chat screen for one contact. It binds to ShopMessService and, once connected, either takes the
 * user, contact list and contact map from the binder or pushes its own into it, then builds an
 * AdapterMessage whose initial hook wires taps on picture, video, voice and order rows. Text and
 * stickers go straight to MessageSend, while pictures, voice clips and encoded videos are first
 * posted over HTTPS and sent only when SendHandler gets the server's reply. Voice and video
 * downloads and order lookups report to MsgHandler, which plays the file or fills in and stores
 * the order details. userChatMessageList and MapUsersChatList (keyed "USER" plus id) are shared
 * with the service and the adapter, every upload reuses the PostKeyValue and FileList pair, and
 * the chat becomes usable only after onServiceConnected runs initialChatEnvironment, where the
 * adapter is made.
 */
package activity.talk;

import activity.GifLoader.GifDecomposeOrGifSynthesis;
import activity.base.BaseActivity;
import activity.commonWeb.commonWeb;
import activity.gallery.AnswerGalleryActivity;
import activity.talk.base.AdapterMessage;
import activity.talk.base.ChatGpMember;
import activity.talk.base.ChatGroups;
import activity.talk.base.ChatMessage;
import activity.talk.base.ChatMessagesObj;
import activity.talk.base.ImageLoading;
import activity.talk.base.LoadAnonymousFriendData;
import activity.talk.base.LocalUsersLoginInfo;
import activity.talk.base.MessageUtils;
import activity.talk.base.User2Friends;
import activity.talk.base.UsersChatLists;
import activity.talk.base.UsersChatListsObj;
import activity.talk.base.myAdapterForGif;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cemung.anmaster.R;

import datetime.DateTime;
import datetime.DateUtil;

import http.HttpsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import talrano.ffmpeg;

import myservice.BindServiceUserInfos;
import myservice.ShopMessService;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import myview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import othertool.BitMapHelper;
import othertool.FileUtils;
import othertool.ImageNetWorkHanlder;

import qpid.qpidsrv;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

/**
 * Acts as its own click listener for the input bar and for the more and sticker pages, as its own
 * touch listener for the hold-to-talk button, and as its own pager listener, whose three callbacks
 * do nothing.
 */
@SuppressLint("HandlerLeak")
public class MengQTalk extends BaseActivity implements OnClickListener,OnPageChangeListener, OnTouchListener{
	private final static String AT = "@[\u4e00-\u9fa5\\w]+\\s";
	/**
	 * Rebuilt on every picture tap to hold a single map whose key "picname_hospital_s" carries the
	 * full image URL. It is passed as the "imglist" extra to the gallery screen opened with
	 * request 100.
	 */
	private ArrayList<HashMap<String,Object>> list_ask = new ArrayList<HashMap<String,Object>>();
	/**
	 * Pairs of {file name, local path} for the upload in progress. Picture, video and voice sends
	 * each clear and refill it before starting their post thread.
	 */
	private ArrayList<String[]> FileList = new ArrayList<String[]>();
	/**
	 * Pairs of {form key, value} sent with each upload; the "ACTION" entry tells the endpoint
	 * which kind of file follows. The order lookups build lists of their own instead.
	 */
	private ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
	private ListView ListViewMengQMessageBox = null;
	/**
	 * The adapter and the binder are given this same list object. Appending here and then calling
	 * notifyDataSetChanged is how a sent message appears, and it is also how the service can add
	 * incoming ones.
	 */
	private ArrayList<ChatMessage> userChatMessageList = new ArrayList<ChatMessage>();//聊天消息列表
	private LocalUsersLoginInfo UserInfo = null;//本地用户信息
	/**
	 * Replaced each time initialChatEnvironment builds a new adapter. The binder is handed the
	 * newest one so it can refresh the rows.
	 */
	private AdapterMessage AdapterMengQMessage = null;
	/**
	 * Set to true once an adapter has been attached to the message list.
	 */
	private boolean InitialComplete = false;        //初始化是否完成
	private RelativeLayout MengQChat = null; 		//聊天窗口
	private TextView MengQChatTitle = null; 		//头部标题
	private CircleImageView MengQUserInfoCircleImageView = null;
	/**
	 * Two pages for MengQBarViewPager: index 0 is the more page with the picture, photo and video
	 * buttons, and index 1 is the sticker page. onClick selects them with setCurrentItem.
	 */
	private ArrayList<View> pageviews = null;     //底部翻页视图
	private ImageButton BtnMengQexpress = null; 	//表情
	private ImageButton BtnMengQmore = null; 		//更多
	private ImageButton BtnMengQvoice = null;       //页面底部语音
	private ImageButton BtnMengQKeyBoard = null; 	//输入键盘
	private LinearLayout EditTextLinearLayoutView = null; //输入层
	private LinearLayout Talking_microphone_layout = null; //录音提示层
	private ImageButton Talking_Speaking_Record = null; //按住说话按钮
	private ImageButton BtnmengQpictures = null;     //本地图片
	private ImageButton BtnMengQvideos = null; 	    //拍视频
	private ImageButton BtnMengQphotos =null;    	//拍照片
	private ImageButton BtnMengQSend = null; 		//发送
	private ViewPager MengQBarViewPager = null;
	private PagerAdapter AdapterPageView = null;
	private EditText MengQEditText = null;
	private View EditTextLayoutView = null;
	private  Handler SendHandler = null;
	private ImageButton MengQSetting = null;
	/********************************/
	private View CProductView = null;
	View MyNewFriendsLayout;
   /*************************/
	private View Vmengqexpress = null;  //表情
	private View vmengqmore = null;
	private GridView  GridViewExpressMarioList  = null;
	private String[] FilelistExpressMario = null;
	private AssetsResoucesForImage MarioGifs = null;
	private ArrayList<String> ListMarioExpress = null;
	private myAdapterForGif<String> AdaperMarioExpress = null;
	/***  笑脸表情******/
	private ArrayList<String> ListFaces2Asset = null;
	private GridView GridViewExpressFacesList = null;
	private String[] FilelistExpressFaces = null;
	private AssetsResoucesForImage FacesGifImageAsset = null;
	private myAdapterForGif<String> AdaperFacesExpress = null;
	private ImageButton ShowMarioImageBtn = null;
	private ImageButton ShowFaceImageBtn = null;
    /** 
     * 录音部分
     */
    private ImageView mengQspeakingvolumn = null;      //声量提示
	private MediaRecorder MengQAudioRecorder = null;    //录音对象
	private String MengQAudioOutputFile = null; 	    //语音文件存放路径
	/**
	 * Request code for the camera photo intent; its result reads the file reserved in
	 * tempPicturePath.
	 */
	public static final int MENGQ_CHATING_REQUEST = 3;
	public static final int GET_IMAGE_REQUESTCODE = 12;
	public static final int MODIFIED_PORTRAIT_CUT = 30;
	public static final int MODIFIED_PORTRAIT_TAKE_PICTURE = 31;
	public static final int REQUEST_USER_LOGIN = 20;
	public static final int RESULT_USER_LOGIN = 21;
	/**
	 * Twelve volume-level drawables, indexed 0 to 11 by the amplitude bands in
	 * mengQRecorderHandle.
	 */
	private int[] ListVolumnRes = null;
	/**
	 * Records voice clips into MengQConfig.CacheImageDir. A long press on the talk button starts
	 * it and ACTION_UP in onTouch stops it; its file name, full path and recorded time then feed
	 * the voice upload and the voice message.
	 */
	private  AudioRecorder Recorder = null;
	private AudioRecorder.VolumnHandlerCallback RecorderCallback = null;
	private  Handler mengQRecorderHandle = null;

	/**
	 * The contact entry from MapUsersChatList for this chat. Every send reads its user id, and
	 * MessageSend reassigns it from the map on each call.
	 */
	private UsersChatLists chatFriend =null;
	String AnonyName;
	String Logoicon;
	private String myuserId = null;
	private String mypotrait = null;
	/**
	 * Id of the open conversation, mirrored into the binder by initialChatEnvironment and cleared
	 * to "" by finish().
	 */
	private String ChatFriendId = null; 	//聊天好友的ID
	AudioManager audioManager;
	private int msgType = 1; 				//消息类型
	private MediaPlayer audioPlayer = null;
	private LinearLayout MengQplayerVideoLayout = null;
	private MediaController MengQPlayerControll = null;
	private VideoView MengQplayerVideo = null;
	private boolean is_Encoding = false;

	/**
	 * File Uri reserved by getOutputMediaFile(2) just before the camera opens; the
	 * MENGQ_CHATING_REQUEST result reads its path.
	 */
	private Uri tempPicturePath = null;
	/**
	 * File Uri reserved by getOutputMediaFile(1) before video capture. The request 4 result and
	 * mpegHandler both derive the source and encoded file names from its last path segment.
	 */
	private Uri tempVideoPath = null;
	/**
	 * Full path and bare name of the cover JPEG written from the video's first frame in the
	 * request 4 result. mpegHandler sends this pair as the first file of the video upload.
	 */
	private String tempCoverFullName = null;
	private String tempCoverName = null;							// VEDIO 封面图片名称
	/**
	 * seconds is the captured clip's duration in whole seconds. vsize is the encoded file's size
	 * as FileUtils.getFileOrFilesSize reports it with unit argument 2. SendHandler case 3 writes
	 * both into the video message.
	 */
	private int vsize,seconds;
	/**
	 * Runs AVCodecH264 on a worker thread and reports progress to mpegHandler, whose arg1 is shown
	 * as a percentage; a value of 100 starts the upload.
	 */
	private ffmpeg mpeg = null;
	@SuppressLint("HandlerLeak")
	private Handler mpegHandler = null;
	private ProgressBar Progress = null;
	private TextView ProgressText = null;

	/**
	 * Both come from intent extras. In the "yes" mode the binder's value replaces UserId when the
	 * service connects, and UserId is also passed when the contact list is saved.
	 */
	String UserId,UserName;

	private CustomTimer timer;
	/**
	 * The part after the last "/" of the tapped video's path. The download target and the
	 * LOADING_VIDEO_COMPLETE playback both use CacheVideoDir plus this name, so it must be set
	 * before LoadingData starts.
	 */
	private String LocalVideoName = null;
	UserSharePerference usershare;
	/**
	 * The same for voice clips, set by the voice row taps. The null check in MsgHandler skips
	 * playback when no clip has been chosen.
	 */
	private String LocalVoiceName = null;
	/**
	 * Contacts keyed by "USER" followed by the user id, e.g. "USER42"; every lookup in this class
	 * builds the key the same way. UsersChatList holds the same entries as a list and is passed
	 * along with this map whenever the contact data is saved.
	 */
	private HashMap<String, UsersChatLists> MapUsersChatList;
	private ArrayList<UsersChatLists> UsersChatList;
	/***************************************************************************************************/
	private Handler MsgHandler = new Handler(){
		// Handles results posted by the LoadingMessage downloads and by the order lookups: voice
		// and video completion, order details under LOADING_PRODUCT_COMPLETE, and LOADING_FAILED.
		// It is created in a field initializer, so it runs on the main thread and may touch views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This case plays a downloaded voice file. Any clip still playing is stopped and released
			// first, so only one player exists at a time.
			case LoadingMessage.LOADING_VOICE_COMPLETE:
				if (audioPlayer != null && audioPlayer.isPlaying()) {
					audioPlayer.stop();
					audioPlayer.release();
					audioPlayer = null;
				}
				try {
					if(LocalVoiceName!=null){
						audioPlayer = new MediaPlayer();
						// Voice clips are downloaded into CacheVideoDir too, because the voice row
						// taps pass CacheVideoDir plus LocalVoiceName as the target.
						audioPlayer.setDataSource(MengQConfig.CacheVideoDir + LocalVoiceName);
						// prepare() blocks until the file is ready, so start() can follow at once.
						// An IOException leaves the new player unstarted and is only printed.
						audioPlayer.prepare();
						audioPlayer.start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				// This case plays the downloaded clip named by LocalVideoName, which the video row's
				// click set before the download.
				case LoadingMessage.LOADING_VIDEO_COMPLETE:
					System.out.println("%%%%%%%%%%%%%%%% VIDEO LOADING COMPLETELY %%%%%%%%%%%%%%%%");
					// The tap has already hidden the chat layout, shown the player layout and
					// turned the screen to landscape; the back key in onKeyDown undoes all three.
					MengQplayerVideo.setVideoPath(MengQConfig.CacheVideoDir + LocalVideoName);
					MengQplayerVideo.start();
				break;
				case LoadingMessage.LOADING_PRODUCT_COMPLETE:
					// The reply text sits in the message Bundle under "data", the same key
					// SendHandler reads.
					String response = msg.getData().getString("data");

					System.out.println("MsgHandler LOADING_PRODUCT_COMPLETE ===========>"+response);
					try {
						// A null or empty reply skips parsing. Of the state values only 1 is acted
						// on; any other state leaves everything untouched.
						if(response!=null&&(!response.equals(""))){
							JSONObject MsgObj =new JSONObject(response);
							int state = MsgObj.getInt("state");
							switch(state){
								case 1:
									String pinfo = MsgObj.getString("data");
									System.out.println("MsgHandler LOADING_PRODUCT_COMPLETE+["+pinfo+"]");
									if(pinfo!=null&&!pinfo.trim().equals("")){
										JSONObject jpinfo = new JSONObject(pinfo);
										// getString throws JSONException when a key is absent, so
										// all seventeen keys must be present or the whole reply is
										// dropped in the catch below. Only id, dsp, itfee, onm and
										// imgfile are used afterwards.
										String st = jpinfo.getString("st");
										String spid = jpinfo.getString("spid");
										String score = jpinfo.getString("score");
										String cmt = jpinfo.getString("cmt");
										String dt = jpinfo.getString("dt");
										String  bt = jpinfo.getString("bt");
										String ft = jpinfo.getString("ft");
										String ckt = jpinfo.getString("ckt");
										String onm = jpinfo.getString("onm");
										String mobile  = jpinfo.getString("mobile");
										String itfee = jpinfo.getString("itfee");
										String aid = jpinfo.getString("aid");
										String dsp = jpinfo.getString("dsp");
										String subdt = jpinfo.getString("subdt");
										String imgfile = jpinfo.getString("imgfile");
										String ct = jpinfo.getString("ct");
										String orderid = jpinfo.getString("id");

										// These fields fill the shown row of this order id. The order
										// row bound most recently may be another order's, and with no
										// such row shown nothing is filled.
										CProductView = null;
										// The loop stops at the child count or at the end of the
										// list, whichever comes first, and maps child i to list
										// position first visible + i. With first visible 5 and
										// four children it checks positions 5 to 8; when several
										// rows match, the last one wins.
										for (int i = 0; i < ListViewMengQMessageBox.getChildCount() && ListViewMengQMessageBox.getFirstVisiblePosition() + i < userChatMessageList.size(); i++) {
											ChatMessage shown = userChatMessageList.get(ListViewMengQMessageBox.getFirstVisiblePosition() + i);
											// Order message content begins with "orderid:". The
											// trailing colon keeps id 12 from matching a row for
											// order 123.
											if (shown.getMsgType() == MengQConfig.MESSAGE_PRODUCT_ORDER && shown.getContent().startsWith(orderid + ":"))
												CProductView = ListViewMengQMessageBox.getChildAt(i);
										}
										if (CProductView != null) {
											// These are the same view ids the order row binders
											// use: pdescpt takes dsp, pprice takes the fee text
											// and pname takes onm, whatever the local variable
											// names say.
											ImageView img = (ImageView) CProductView.findViewById(R.id.goodimg);
											TextView doctorname = (TextView) CProductView.findViewById(R.id.pdescpt);
											TextView hospitalname = (TextView) CProductView.findViewById(R.id.pprice);
											TextView position = (TextView) CProductView.findViewById(R.id.pname);

											doctorname.setText(dsp);
											hospitalname.setText("施工费：￥"+itfee);
											position.setText(onm);
											ImageLoading loading = new ImageLoading(MengQTalk.this);
											// imgfile is a name relative to the image host;
											// ImageLoading.ishaveimage loads it into the row
											// image.
											loading.ishaveimage(img, "http://image.app.example/" + imgfile, 0, 0, 0, 1);
										}
										// hmap only holds order messages sent from this screen
										// whose details are still pending. Because the entry is
										// removed here, a repeated reply for the same id writes
										// nothing more.
										if(hmap.get(orderid)!=null){
											ChatMessage msage = hmap.remove(orderid);
											// The stored content grows to six colon fields, e.g.
											// "88:s1:Repair:120:Kit:a.jpg". The row binders split
											// this content and, when there are more than two
											// fields, read indexes 2 to 5.
											String cont = msage.getContent() + ":" + dsp + ":" + itfee + ":"+ onm +":"+imgfile;
											// This is the only place an order message is written
											// to the data file, with isRead 2, because MessageSend
											// holds order messages back until their details
											// arrive.
											MessageUtils.Write2DataFile(UserInfo.getUid(), msage, cont, 2, true);

											// Saves the contact list, whose latest-message summary
											// MessageSend has already set to the order label.
											UsersChatListsObj userchatobj = new UsersChatListsObj(UsersChatList, MapUsersChatList, UserId, null);
											userchatobj.getXmlfetch().domSaveFlushToXmlDataFile(true);
											AdapterMengQMessage.notifyDataSetChanged();
										}
									}
									break;
							}
						}
						if(CProductView!=null) {
							ImageView img = (ImageView) CProductView.findViewById(R.id.goodimg);
							TextView doctorname = (TextView) CProductView.findViewById(R.id.pname);
							TextView hospitalname = (TextView) CProductView.findViewById(R.id.pdescpt);
							TextView position =(TextView) CProductView.findViewById(R.id.pprice);
						}
						else System.out.println("========>CProductView为空");
					} catch (JSONException e) {
						System.out.println("消息数据格式不正确！");
						e.printStackTrace();
					}
					break;
			// A voice or video download that failed.
			case LoadingMessage.LOADING_FAILED:
				// Shown through ToastUtil; the download is not retried.
				ToastUtil.show(MengQTalk.this, "加载失败，请查看网络!");
				break;
		    default:
		    	break;
			}
		}
	};
	/***************************************************************************************************/
	String MengQEmbed = "yes";               //嵌入模式
	/**
	 * Overwritten in onCreate by the "AnonymousTalk" intent extra; getStringExtra gives null when
	 * that extra is absent.
	 */
	String AnonymousTalk = "no";             //匿名聊天
	private ArrayList<LocalUsersLoginInfo> UserInfoList;
	/**
	 * Set in onServiceConnected and null until the service connects. onResume and the end of
	 * initialChatEnvironment check it before use.
	 */
	private ShopMessService.binder binder;
	private BindServiceUserInfos bindservice;
    /**
     * Used by MessageSend to send outgoing messages for contacts of utype 1.
     */
    private qpidsrv qpidSend;
	private ServiceConnection conn;
	private Intent serviceIntent;
	/**
	 * Contact id from the "AnonymousId" extra. It is used to read the stored messages, to look up
	 * the contact in the map and to send order messages.
	 */
	String AnonymousId = null;
	String GroupChat = null;
	/**
	 * Order id and sign from the intent. When the id is not blank, initialChatEnvironment sends
	 * one order message "orderid:sign" as soon as the chat is ready.
	 */
	String orderid = null;
	String sign = null;
	public static final int REQUEST_CODE_MYNEWFRIEND = 5;
	/**
	 * Maps an order id to the order message sent from this screen. The entry is held until
	 * MsgHandler receives the order's details and writes the message out.
	 */
	private HashMap<String, ChatMessage> hmap = new HashMap<String, ChatMessage>();
	public static final int CHATGROUP_CREATE = 100;
	public static final int START_CHATGROUP_CHATING = 200;
	public static final int CHECK_GROUP_MEMBERS_RELEASE = 500;
	/**
	 * Request code whose CHECK_GROUP_MEMBERS_RELEASE result closes this screen in
	 * onActivityResult.
	 */
	public static final int CHECK_GROUP_MEMBERS = 501;
	public static final int CHECK_GROUP_MEMBERS_QUIT = 502;
	public static final int ADDNEW_FRIEND_REQUESTCODE = 0x66;
	public static final int ADDNEW_FRIEND_RESAULTCODE= 0x65;
	/**
	 * One row layout for every message kind, handed to each AdapterMessage built here.
	 */
	private int[] Layouts ={R.layout.messagelayout};
	/**
	 * True while the contact is not yet in MapUsersChatList, so its data must be fetched. In that
	 * case the adapter is built in the fetch callback, and the known-contact adapter at the end of
	 * initialChatEnvironment is skipped.
	 */
	private boolean is_first_anonyChat = false;
	/**
	 * Order matters here. The layout is set and init() looks up the views before any listener is
	 * attached, and the service is bound so the chat can be set up once it connects. After that
	 * the recorder, sticker pages, upload handler and list scrolling are wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mengqchat);
		qpidSend = new qpidsrv(this);
		Intent gi = getIntent();
		AnonymousId = gi.getStringExtra("AnonymousId");//聊天好友ID
		AnonyName = gi.getStringExtra("AnonyName");//聊天好友名称
		Logoicon = gi.getStringExtra("Logoicon");//聊天好友头像
		AnonymousTalk = gi.getStringExtra("AnonymousTalk");
		UserId = gi.getStringExtra("MyUserId");
		UserName = gi.getStringExtra("UserName");
		//获取传递过来的组对象
		GroupChat = gi.getStringExtra("ChatGroup");
		orderid = gi.getStringExtra("orderid");
		sign = gi.getStringExtra("sign");
		usershare = new UserSharePerference(MengQTalk.this);
			// Must run before the listener wiring below, which uses MengQSetting, MengQEditText
			// and the other views that init() finds.
			init();
			// onKeyDown uses this to change the music stream volume.
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		try {
			// Only writes the contents of the "tone" asset folder to the log; an IOException from
			// a missing folder is printed.
			String [] toneList = getAssets().list("tone");
			for(String tone:toneList){
				System.out.println("#####声音文件读取：tone/"+tone);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		conn = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
					binder = (ShopMessService.binder) iBinder;
				if(binder != null&&binder!= null) {
					// MengQEmbed sets the direction of state. With "no", this screen pushes its
					// user, contact list, map, messages and ids into the service. With "yes", it
					// takes them from the service, and only the message list is its own.
					if(MengQEmbed.equals("no")){
						binder.setUserId(UserInfo.getUid());
						binder.setUserInfo(UserInfo);
						binder.setUsersChatList(UsersChatList);
						binder.setMapUsersChatList(MapUsersChatList);
						binder.setUserChatMessageList(userChatMessageList);
						binder.setChatFriendId(ChatFriendId);
						binder.setUserInfoList(UserInfoList);
					}
					else if(MengQEmbed.equals("yes")){
						UserId = binder.getUserId();
						UserInfo = binder.getUserInfo();
						UsersChatList = binder.getUsersChatList();
						MapUsersChatList = binder.getMapUsersChatList();
						// Built over userChatMessageList with UserId and AnonymousId.
						// readPullElementsByRoot runs before the list is handed to the binder, so
						// the service and the screen then work on one list object.
						ChatMessagesObj chatdom = new ChatMessagesObj(userChatMessageList,UserId,AnonymousId,null);
						chatdom.readPullElementsByRoot();
						binder.setUserChatMessageList(userChatMessageList);
						UserInfoList = binder.getUserInfoList();
						ChatFriendId = binder.getChatFriendId();
						// Null for a contact that is not yet in the map; initialChatEnvironment
						// then fetches the contact and sets chatFriend in its callback.
						chatFriend = MapUsersChatList.get("USER"+AnonymousId);
					}
					// Runs only after the binder has delivered the map and the user, which the
					// setup needs. A later reconnection would run it again and build a new
					// adapter.
					initialChatEnvironment(AnonymousId);
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
			}
		};
		serviceIntent = new Intent(MengQTalk.this, ShopMessService.class);
		// BIND_AUTO_CREATE starts the service if needed; onDestroy releases the binding.
		bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		
		// Receives encoder progress: arg1 is a percentage shown in the bar and the label. At 100
		// it hides the label, resets the bar and uploads the cover and the encoded file.
		mpegHandler = new Handler() {
			@Override
			public void handleMessage(Message Msg) {
				super.handleMessage(Msg);
				ProgressText.setVisibility(View.VISIBLE);
				Progress.setVisibility(View.VISIBLE);
				Progress.setProgress(Msg.arg1);
				ProgressText.setText("正在处理 ： "+Msg.arg1 + "%");
				if (Msg.arg1 == 100) {
					// 编码完成，开始发送
					ProgressText.setVisibility(View.GONE);
					Progress.setVisibility(View.VISIBLE);
					Progress.setProgress(0);
					MediaMetadataRetriever media = new MediaMetadataRetriever();
					// The encoded file sits in CacheVideoDir as "cheMeng_" plus the captured
					// file's name; e.g. VID_x.mp4 becomes CacheVideoDir + "cheMeng_VID_x.mp4".
					String path = MengQConfig.CacheVideoDir + "cheMeng_" + tempVideoPath.getPath().substring(tempVideoPath.getPath().lastIndexOf("/") + 1, tempVideoPath.getPath().length());
					// The size is measured on the encoded file, not on the capture.
					vsize =(int)  FileUtils.getFileOrFilesSize(path, 2);
					int[] is ={vsize,0};
					PostKeyValue.clear();
					FileList.clear();
					String[] ACTION = {"ACTION", "SEND_MENGQ_VIDEOS"};
					PostKeyValue.add(ACTION);
					// The cover goes first and the video second. Both are posted under the field
					// "SEND_VIDEO[]" with code 3, so SendHandler case 3 receives the reply.
					String[] SEND_PICTURE = {tempCoverName, tempCoverFullName};
					String tmpVideoFullName = tempVideoPath.getPath();
					String tmpVideoName = tmpVideoFullName.substring(tmpVideoFullName.lastIndexOf("/") + 1, tmpVideoFullName.length());
					String[] SEND_VIDEO = {tmpVideoName, MengQConfig.CacheVideoDir + "cheMeng_" + tmpVideoName};
					FileList.add(SEND_PICTURE);
					FileList.add(SEND_VIDEO);
					// The post runs off the main thread; its result comes back through
					// SendHandler, which then updates the views.
					new Thread(new Runnable() {
						public void run() {
							InputStream crt_in = MengQConfig.getCerIn(null);
							HttpsUtils.HttpsPost2ServerWithCrt("https://www.app.example:453/userchat/send_message.php",crt_in,SendHandler, PostKeyValue, FileList,"SEND_VIDEO[]",null,3,null);
						}
					}).start();
				}
			}
		};
		// This encoder subclass leaves doOnEncoding empty. Progress arrives only through the
		// handler, which is given both in the constructor and by setmHandler.
		mpeg = new ffmpeg(MengQTalk.this, mpegHandler) {
			protected void doOnEncoding(View view, byte[] data, int w, int h) {
			}
		};
		mpeg.setmHandler(mpegHandler);
		// Only contacts of utype 1 open CheckPeople with both ids. For other contacts, or while
		// chatFriend is still unknown, the tap does nothing.
		MengQSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(chatFriend!=null&&chatFriend.getUtype()==1){
					Intent InfoI = new Intent(MengQTalk.this, CheckPeople.class);
					InfoI.putExtra("MyUserId",UserId );
					InfoI.putExtra("FriendId", AnonymousId);
					startActivity(InfoI);
				}
			}
		});
		// When the input gains focus, the soft keyboard is forced up and the bottom pager is
		// hidden so the two never stack. When it loses focus, the keyboard is hidden.
		MengQEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (hasFocus){
					imm.showSoftInput(MengQEditText, InputMethodManager.SHOW_FORCED);
					MengQBarViewPager.setVisibility(View.GONE);
				}
				else imm.hideSoftInputFromWindow(MengQEditText.getWindowToken(),0);
			}
		});
		{
			Recorder = new AudioRecorder(MengQTalk.this,MengQConfig.CacheImageDir);
			// Each amplitude is packed into a Bundle under "Amplitude" and posted to
			// mengQRecorderHandle, created on the main thread below, which swaps the level icon.
			RecorderCallback = new AudioRecorder.
					VolumnHandlerCallback()   {
				@Override
				public void onChangeAmplitude(int Amplitude) {
					Message recordermsg = new Message();
					Bundle recordbundle = new Bundle();
		            recordbundle.putInt("Amplitude", Amplitude);
		            recordermsg.setData(recordbundle);
		            mengQRecorderHandle.sendMessage(recordermsg);
				}
			};
			ListVolumnRes = new int[]{R.mipmap.volumn_l0, R.mipmap.volumn_l1,
					R.mipmap.volumn_l2, R.mipmap.volumn_l3, R.mipmap.volumn_l4,
					R.mipmap.volumn_l5, R.mipmap.volumn_l6, R.mipmap.volumn_l7,
					R.mipmap.volumn_l8, R.mipmap.volumn_l9, R.mipmap.volumn_l10,
					R.mipmap.volumn_l11};
			Recorder.setCallBack(RecorderCallback);
			// Recording starts only on a long press after onCreate has finished, so this handler
			// and mengQspeakingvolumn exist before the first callback can post.
			mengQRecorderHandle = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						int level = msg.getData().getInt("Amplitude");

						// Bands with rising bounds pick one of the twelve icons. For example,
						// amplitude 650 fails every test up to 500, passes < 800 and shows index
						// 5; anything at 11000 or more shows index 11.
						if( level< 10){
							mengQspeakingvolumn.setImageResource(ListVolumnRes[0]);
						}else if (level < 30) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[1]);
						} else if (level < 80) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[2]);
						} else if (level < 200) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[3]);
						} else if (level < 500) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[4]);
						} else if (level < 800) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[5]);
						} else if (level < 1500) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[6]);
						} else if (level < 3000) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[7]);
						} else if (level < 5000) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[8]);
						} else if (level < 7000) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[9]);
						} else if (level < 11000) {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[10]);
						} else {
							mengQspeakingvolumn.setImageResource(ListVolumnRes[11]);
						}
					}
				};
			mengQspeakingvolumn = (ImageView) findViewById(R.id.mengQspeakingvolumn);
		}
		// Returning true consumes the long press. The release that stops recording is handled in
		// onTouch.
		Talking_Speaking_Record.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				Talking_microphone_layout.setVisibility(View.VISIBLE);
				Recorder.startRecording();
				System.out.println( "==============  LONG PRESS ============");
				return true;
			}
		});
		Talking_Speaking_Record.setOnTouchListener(this);

		/** 表情部分Start
		 * */
		//加载表情部分
		LayoutInflater inflater = getLayoutInflater();
		// Both pages are inflated without a parent; the pager's adapter adds them to the pager.
		Vmengqexpress = inflater.inflate(R.layout.mengqexpressmariogrid, null);
		vmengqmore = inflater.inflate(R.layout.mengqmore, null);
		pageviews = new ArrayList<View>();//翻页视图层叠ListArray
		// Index order matters: onClick shows page 0 for more and page 1 for stickers.
		pageviews.add(vmengqmore); // 更多功能页
		pageviews.add(Vmengqexpress);//表情页
		//初始化图标
		BtnmengQpictures = (ImageButton) vmengqmore.findViewById(R.id.mengq_pictures);
		BtnMengQvideos= (ImageButton) vmengqmore.findViewById(R.id.mengq_videos);
		BtnMengQphotos = (ImageButton) vmengqmore.findViewById(R.id.mengq_photos);
		BtnmengQpictures.setOnClickListener(this);
		BtnMengQvideos.setOnClickListener(this);
		BtnMengQphotos.setOnClickListener(this);

		/*表情与更多功能切换*/
		AdapterPageView = new PagerAdapter(){
			@Override
			public int getCount() {return pageviews.size();}
			@Override
			public boolean isViewFromObject(View ViewObject, Object ObjectBool) {
				return ViewObject == ObjectBool;
			}
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageviews.get(position));
			}
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageviews.get(position));
				return pageviews.get(position);
			}
		};

	MengQBarViewPager.addOnPageChangeListener(this);
	MengQBarViewPager.setAdapter(AdapterPageView); // 填充更多listgrid信息
	GridViewExpressFacesList =(GridView) Vmengqexpress.findViewById(R.id.MengQExpressFaceGridView);
	ListFaces2Asset = new ArrayList<String>();

	//Faces-Gifs
	FacesGifImageAsset = new AssetsResoucesForImage(MengQTalk.this,"face-express");//获取资源文件目录
	// Each listed name gets its folder as a prefix, giving the asset path that toBitmap reads and
	// that sticker messages carry.
	FilelistExpressFaces = FacesGifImageAsset.ReadAssestsList();
		for(String filename :FilelistExpressFaces){
		ListFaces2Asset.add("face-express/"+filename);
	}
	AdaperFacesExpress = new myAdapterForGif<String>(
				MengQTalk.this, ListFaces2Asset,R.layout.giffacelayout) {
				@Override
				protected void initial(int position, View layout,ViewGroup parent) {
					ImageView GifView = (ImageView) layout.findViewById(R.id.MengQExpressGifImageView);
					// The asset is decoded again each time a cell is bound.
					AssetsResoucesForImage.setToGifImageView(GifView, FacesGifImageAsset.toBitmap(ListFaces2Asset.get(position)));
				}
			};
	GridViewExpressFacesList.setAdapter(AdaperFacesExpress);
	GridViewExpressFacesList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int adapterpos, long viewPos) {
			System.out.println( "%%%%%%%%%%%%%%%%%%%%%% express  faces$$$$$$$$$$$$$$$$$$$$$$$$");
					// Sticker messages carry "MENGQ_LOCALFACES:<set>:<asset path>", with set 1 for
					// the face-express grid and 2 for the other grid, e.g.
					// "MENGQ_LOCALFACES:1:face-express/smile.gif".
					String MESSAGE_LOCALFACES = "MENGQ_LOCALFACES:1:" + ListFaces2Asset.get(adapterpos);
					// MessageSend appends to userChatMessageList and notifyDataSetChanged shows
					// the new row. Clearing the input resets the send and more buttons through the
					// watcher, and setSelection scrolls to the new last row.
					MessageSend(UserInfo,chatFriend.getUserId(),MESSAGE_LOCALFACES,MengQConfig.MESSAGE_LOCALFACES);
					AdapterMengQMessage.notifyDataSetChanged();
					MengQEditText.setText("");
					ListViewMengQMessageBox.setSelection(userChatMessageList.size() - 1);
				}
			});
	//Mario Gif
	GridViewExpressMarioList = (GridView) Vmengqexpress.findViewById(R.id.MengQExpressMarioGridView);
	MarioGifs = new AssetsResoucesForImage(MengQTalk.this,"mario-express");//获取资源文件目录
	FilelistExpressMario = MarioGifs.ReadAssestsList();
	ListMarioExpress = new ArrayList<String>();
		for(String filename :FilelistExpressMario){
		ListMarioExpress.add("mario-express/"+filename);
	}
	AdaperMarioExpress = new myAdapterForGif<String>(
				MengQTalk.this, ListMarioExpress,R.layout.giflayout) {
		@Override
		protected void initial(int position, View layout,ViewGroup parent) {
					ImageView GifView = (ImageView) layout.findViewById(R.id.MengQExpressGifImageView);
					AssetsResoucesForImage.setToGifImageView(GifView, MarioGifs.toBitmap(ListMarioExpress.get(position)));
				}
			};
	GridViewExpressMarioList.setAdapter(AdaperMarioExpress);
	GridViewExpressMarioList.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int adapterpos, long viewPos) {
					String MESSAGE_LOCALFACES = "MENGQ_LOCALFACES:2:"+ListMarioExpress.get(adapterpos);
					MessageSend(UserInfo, chatFriend.getUserId(),MESSAGE_LOCALFACES,MengQConfig.MESSAGE_LOCALFACES);
					AdapterMengQMessage.notifyDataSetChanged();
					MengQEditText.setText("");
					ListViewMengQMessageBox.setSelection(userChatMessageList.size() - 1);
				}
			});
	// These two buttons switch which sticker grid is visible; onClick handles them.
	ShowMarioImageBtn = (ImageButton) Vmengqexpress.findViewById(R.id.ShowMarioImageBtn);
	ShowFaceImageBtn= (ImageButton) Vmengqexpress.findViewById(R.id.ShowFaceImageBtn);
	ShowMarioImageBtn.setOnClickListener(this);
	ShowFaceImageBtn.setOnClickListener(this);
		// Shows the send button while the input holds text and the more button when it is empty,
		// checking on every change.
		MengQEditText.addTextChangedListener(new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			if(s.toString().length()>0){
				BtnMengQSend.setVisibility(View.VISIBLE);
				BtnMengQmore.setVisibility(View.GONE);
			}else if(s.toString().length()==0){
				BtnMengQSend.setVisibility(View.GONE);
				BtnMengQmore.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	});
	/**
	 * 上传结果处理：1 图片，2 语音，3 小视频
	 */
	SendHandler = new Handler(){
		// Receives upload results by the code given to HttpsPost2ServerWithCrt: 1 for a picture, 2
		// for voice, 3 for video. The reply body is read from "data".
		public void handleMessage(Message msg) {
			final String res = msg.getData().getString("data");
				System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@  "+SendHandler+"@@@@@@@@@@@@@@@@@@@@@@@@");
				switch (msg.what){
					case 1:
					// A picture reply is the stored file name itself. "FAILED_SEND_MENGQ_PICTURE"
					// marks a failed upload, and so does "", a request that got no reply.
					if (res != null && !res.equals("") && (!res.equals("FAILED_SEND_MENGQ_PICTURE"))) {
						// Trimmed so that surrounding whitespace in the reply does not become part
						// of the stored file name.
						String filename = res.trim();
						MessageSend(UserInfo, chatFriend.getUserId(), filename, MengQConfig.MESSAGE_PICTURE);
						AdapterMengQMessage.notifyDataSetChanged();
						MengQEditText.setText("");
						ListViewMengQMessageBox.setSelection(userChatMessageList.size() - 1);
					}
							break;
						case 2:
					// A voice reply is JSON whose "Files" field holds the stored name. A missing
					// key throws JSONException, which is printed, and nothing is sent.
					if (res != null &&  (!res.equals("FAILED_SEND_MENGQ_PICTURE"))) {
						try {
							JSONObject aobj = new JSONObject(res.trim());
							int state = aobj.getInt("state");
							final String Files = aobj.getString("Files");//语音文件名
							// The message content is the stored name and the recorder's time
							// joined by ";", e.g. "v1.amr;5". Row taps split it on ";" and
							// download index 0.
							String AudioInfo = Files + ";" + Recorder.GetRecordTime();
							MessageSend(UserInfo, chatFriend.getUserId(),AudioInfo,MengQConfig.MESSAGE_RECORD);
							// Reset after use so the next clip's time starts over.
							Recorder.resetRecordTime();
							AdapterMengQMessage.notifyDataSetChanged();
							MengQEditText.setText("");
							ListViewMengQMessageBox.setSelection(userChatMessageList.size() - 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 3:
					// A null or empty reply counts as a failed send and shows a toast. Otherwise
					// "Files", vsize and seconds are joined by ";" into the video message.
					if (res != null && (!res.equals(""))) {
						try {
							JSONObject vobj = new JSONObject(res);
							int state = vobj.getInt("state");
							final String Files = vobj.getString("Files");//视频文件名
							String vedioInfo = Files + ";" + vsize + ";" +seconds;
							MessageSend(UserInfo, chatFriend.getUserId(), vedioInfo,MengQConfig.MESSAGE_VIDEO);
							AdapterMengQMessage.notifyDataSetChanged();
							ListViewMengQMessageBox.setSelection(userChatMessageList.size()-1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@  发送小视频成功   @@@@@@@@@@@@@@@@@@@@@@@@@@@@@+");
					} else {
						ToastUtil.show(MengQTalk.this,"发送小视失败，请检查!");
					}
					break;
				case 4:
					break;
				}
			}
	};

	/** 消息列表滑动时暂停图片加载，并预加载前后图片
	 * **/
	ListViewMengQMessageBox.setFriction(ViewConfiguration.getScrollFriction() * 4);
	// Pauses image loading while the list moves. On each scroll step it preloads the picture just
	// beyond either edge and moves one neighbour's bitmap from the strong cache to soft
	// references.
	ListViewMengQMessageBox.setOnScrollListener(new OnScrollListener() {
		// State carried between callbacks: the first visible position and visible count from the
		// last onScroll, and the number of picture or video rows among them.
		int oldfirstVisibleItem;
		int canseeitem;
		int canseepic;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any non-idle state sets the shared ImageLoading.isloading flag; the idle branch
			// clears it after trimming the queues.
			if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
				ImageLoading.isloading = true;
			} else {
				canseepic = 0;
				// Counts the picture and video rows in the range seen by the last onScroll.
				for (int i = oldfirstVisibleItem; i < oldfirstVisibleItem+canseeitem; i++) {
					if (userChatMessageList.get(i).getMsgType()==MengQConfig.MESSAGE_PICTURE||userChatMessageList.get(i).getMsgType()==MengQConfig.MESSAGE_VIDEO) {
						canseepic++;
					}
				}
				// Drops the oldest queued entries until firstStack is no longer than the visible
				// row count and secondStack no longer than the visible picture count, removing
				// each entry from allQueue too. For example, six visible rows, two pictures and a
				// firstStack of nine removes three entries.
				while (ImageLoading.firstStack.size() > canseeitem) {
					ImageLoading.allQueue.remove(ImageLoading.firstStack.get(0));
					ImageLoading.firstStack.remove(0);
				}
				while (ImageLoading.secondStack.size() > canseepic) {
					ImageLoading.allQueue.remove(ImageLoading.secondStack.get(0));
					ImageLoading.secondStack.remove(0);
				}
				ImageLoading.isloading = false;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// direction stays "" when the first visible row has not changed, and that case takes
			// the else branch just like a downward scroll.
			String direction = "";
			canseeitem = visibleItemCount;
			// 和上次的最前一条item比较，才能看出上滑还是下滑
			if (firstVisibleItem > oldfirstVisibleItem) {
				direction = "down";
			} else if (firstVisibleItem < oldfirstVisibleItem) {
				direction = "up";
			}
			oldfirstVisibleItem = firstVisibleItem;
			if (direction.equals("up")) {
				// Scrolling up: if the row just above the top is a picture, it is preloaded at
				// width 420. The top row's bitmap, if cached under url + ";420;0", moves from
				// MCache to mMemoryCache as a SoftReference so the collector may reclaim it.
				if (firstVisibleItem - 1 >= 0&& userChatMessageList.get(firstVisibleItem - 1).getMsgType() == MengQConfig.MESSAGE_PICTURE) {
					String addurl = "http://chat-images.app.example/"+ userChatMessageList.get(firstVisibleItem - 1).getContent();
					ImageLoading.preloadingImage(MengQTalk.this, addurl, 420, 0);
					String removeurl = "";
					try {
						removeurl = "http://chat-images.app.example/"+ userChatMessageList.get(firstVisibleItem).getContent();
					} catch (Exception e) {
						removeurl = "";
					}
					if (ImageLoading.MCache.get(removeurl + ";420;0") != null) {
						Bitmap bitmap = ImageLoading.MCache.remove(removeurl + ";420;0");
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						ImageLoading.mMemoryCache.put(removeurl + ";420;0",softBitmap);
					}
				}
				// The bound firstVisibleItem + visibleItemCount <= totalItemCount - 1 keeps the
				// next hidden row in range. For example, first 10, five visible and 20 in total
				// preloads row 15 and demotes row 16.
				if (firstVisibleItem + visibleItemCount <= totalItemCount - 1&& userChatMessageList.get(firstVisibleItem + visibleItemCount).getMsgType() == MengQConfig.MESSAGE_PICTURE) {
					String addurl = "http://chat-images.app.example/"	+ userChatMessageList.get(firstVisibleItem + visibleItemCount).getContent();
					ImageLoading.preloadingImage(MengQTalk.this, addurl, 420, 0);
					String removeurl = "";
					try {
						// firstVisibleItem + visibleItemCount + 1 can go past the end of the list;
						// the catch then leaves removeurl empty instead of failing the scroll.
						removeurl = "http://chat-images.app.example/"+ userChatMessageList.get(firstVisibleItem + visibleItemCount + 1).getContent();
					} catch (Exception e) {
						removeurl = "";
					}
					if (ImageLoading.MCache.get(removeurl + ";420;0") != null) {
						Bitmap bitmap = ImageLoading.MCache.remove(removeurl + ";420;0");
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						ImageLoading.mMemoryCache.put(removeurl + ";420;0",softBitmap);
					}
				}
			} else {
				// Scrolling down, or not moving: the row above the top is preloaded and the row
				// above that is demoted, e.g. first 10 preloads 9 and demotes 8. With first 1 the
				// demotion reaches index -1, which the catch absorbs.
				if (firstVisibleItem - 1 >= 0&& userChatMessageList.get(firstVisibleItem - 1).getMsgType() == MengQConfig.MESSAGE_PICTURE) {
					String addurl = "http://chat-images.app.example/"	+ userChatMessageList.get(firstVisibleItem - 1).getContent();
					ImageLoading.preloadingImage(MengQTalk.this, addurl, 420, 0);
					String removeurl = "";
					try {
						removeurl = "http://chat-images.app.example/"+ userChatMessageList.get(firstVisibleItem - 2).getContent();
					} catch (Exception e) {
						removeurl = "";
					}
					if (ImageLoading.MCache.get(removeurl + ";420;0") != null) {
						Bitmap bitmap = ImageLoading.MCache.remove(removeurl + ";420;0");
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						ImageLoading.mMemoryCache.put(removeurl + ";420;0",softBitmap);
					}
				}
				// Below the visible rows: the first hidden row is preloaded and the last visible
				// row demoted, e.g. first 10 with five visible preloads 15 and demotes 14.
				if (firstVisibleItem + visibleItemCount <= totalItemCount - 1&& userChatMessageList.get(firstVisibleItem + visibleItemCount).getMsgType() == MengQConfig.MESSAGE_PICTURE) {
					String addurl = "http://chat-images.app.example/"+ userChatMessageList.get(firstVisibleItem + visibleItemCount).getContent();
					ImageLoading.preloadingImage(MengQTalk.this, addurl, 420, 0);
					String removeurl = "";
					try {
						removeurl = "http://chat-images.app.example/"+ userChatMessageList.get(firstVisibleItem+ visibleItemCount - 1).getContent();
					} catch (Exception e) {
						removeurl = "";
					}
					if (ImageLoading.MCache.get(removeurl + ";420;0") != null) {
						Bitmap bitmap = ImageLoading.MCache.remove(removeurl + ";420;0");
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						ImageLoading.mMemoryCache.put(removeurl + ";420;0",softBitmap);
					}
				}
			}
		}
	});
				// A second watcher on the same input, run alongside the send/more watcher above.
				MengQEditText.addTextChangedListener(new TextWatcher()  {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
					// A typed "@" opens the member picker with this conversation's members; the
					// picked name comes back as request 150.
					if (count == 1 && s.charAt(start) == '@') {
						// The picker gets a JSON array holding one object with the contact's
						// "potrait" and "name".
						HashMap<String, String> member = new HashMap<String, String>();
						member.put("potrait", chatFriend.getPotrait());
						member.put("name", chatFriend.getName());
						Intent im = new Intent(MengQTalk.this, MengQEdittextMemberslist.class);
						im.putExtra("members", new JSONArray().put(new JSONObject(member)).toString());
						startActivityForResult(im, 150);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
	}

	/**
	 * Looks up the chat window, message list, video player, progress bar and input bar views in
	 * the layout set by onCreate. It registers this activity as the click listener for the input
	 * bar controls.
	 */
	private void init() {
		MengQChat = (RelativeLayout) findViewById(R.id.mengqChatWindow); 	//聊天窗口
		ListViewMengQMessageBox = (ListView) findViewById(R.id.LVMengQMessageBox);

		urltool.CacheUtilsMengQ.Initial();
		
		MengQplayerVideoLayout = (LinearLayout) findViewById(R.id.MengQplayerVideoLayout);
		MengQplayerVideo = (VideoView) findViewById(R.id.MengQplayerVideo);
		MengQPlayerControll = new MediaController(this);
		// The controller gives the video view its play controls and seek bar.
		MengQplayerVideo.setMediaController(MengQPlayerControll);
		Progress = (ProgressBar) findViewById(R.id.MengChatprogressBar);
		ProgressText = (TextView) findViewById(R.id.progressBar_tv);
		// Matches the 0 to 100 percentage that mpegHandler passes in arg1.
		Progress.setMax(100);
		BtnMengQexpress = (ImageButton) findViewById(R.id.BtnMengQExpress);     	//表情
		BtnMengQmore = (ImageButton) findViewById(R.id.BtnMengQMore); 				//更多
		BtnMengQvoice = (ImageButton) findViewById(R.id.BtnMengQVoice); 			//语音
		BtnMengQKeyBoard = (ImageButton) findViewById(R.id.BtnMengQKeyBoard); 		//键盘
		Talking_Speaking_Record= (ImageButton) findViewById(R.id.Talking_Speaking_Record); 		//按住说话
		EditTextLinearLayoutView = (LinearLayout) findViewById(R.id.EditTextLinearLayoutView); 		//输入文本框层
		Talking_microphone_layout = (LinearLayout) findViewById(R.id.talking_microphone_layout); 		//录音提示层
		BtnMengQSend = (ImageButton) findViewById(R.id.BtnMengQSend); 	     		//发送
		MengQBarViewPager = (ViewPager) findViewById(R.id.mengqbarviewpager);
		MengQEditText = (EditText) findViewById(R.id.MengQEditText);
		EditTextLayoutView = findViewById(R.id.EditTextLayoutView);
		MengQSetting = (ImageButton) findViewById(R.id.MengQSetting);
		BtnMengQexpress.setOnClickListener(this);
		BtnMengQmore.setOnClickListener(this);
		BtnMengQvoice.setOnClickListener(this);
		MengQEditText.setOnClickListener(this);
		BtnMengQKeyBoard.setOnClickListener(this);
		BtnMengQSend.setOnClickListener(this);
		EditTextLayoutView.setOnClickListener(this);
	}

	/**
	 * Dispatches by request code: 0 for a gallery pick, MENGQ_CHATING_REQUEST for a camera photo,
	 * 4 for a camera video, 100 for the gallery viewer, 150 for the mention picker, and
	 * CHECK_GROUP_MEMBERS. Picture results end in an upload whose reply reaches SendHandler case
	 * 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		String[] proj = null;
		String path = null;
		Cursor cameraCursor =  null;
		switch (requestCode) {
			case 0: //获取图片
				if (resultCode == RESULT_OK) {
					uri = data.getData();
					// 通过Uri和selection来获取真实的图片路径
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						// A Uri with an authority is resolved through the MediaStore DATA column
						// to a file path; a Uri without one is taken as a plain file Uri. If the
						// cursor has no row, path stays null and nothing is sent.
						proj = new String[]{ MediaStore.Images.Media.DATA };
						cameraCursor = getContentResolver().query(uri, proj,null, null, null);
						if (cameraCursor.moveToFirst()) {
							int column_index = cameraCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							path = cameraCursor.getString(column_index);
						}
						cameraCursor.close();
					}else{path = uri.getPath();}
					if (path != null) {
						try {
							//decodeGif
							final String filename;
							final String fPaht;
							// When Movie.decodeFile returns non-null, the file is treated as a
							// GIF: it is split into frames in CacheGifDir and rebuilt as a new GIF
							// under the cache name. Any other image is scaled by compressBitmap to
							// 800 by 800 and saved as JPEG at quality 80.
							if (Movie.decodeFile(path) != null) {
								// Cache names are the current time in milliseconds plus the
								// extension, e.g. <millis>.gif.
								filename = System.currentTimeMillis()+".gif";
								fPaht = MengQConfig.CacheImageDir+filename;
							
								ArrayList<String[]> al = new ArrayList<String[]>();
								al.clear();
								al= GifDecomposeOrGifSynthesis.splitGif(path, MengQConfig.CacheGifDir);
								GifDecomposeOrGifSynthesis.jpgToGif(al,fPaht);
							}else{
								filename = System.currentTimeMillis()+".jpg";
								fPaht= MengQConfig.CacheImageDir+filename;
								File fdcache = new File(fPaht);
								FileOutputStream fos = new FileOutputStream(fdcache);
								Bitmap bm = BitMapHelper.compressBitmap(path, 800, 800); 
								bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
							}
							// The upload carries ACTION SEND_MENGQ_PICTURE and one file pair,
							// posted as field "SEND_PICTURE" with code 1.
							PostKeyValue.clear();
							FileList.clear();
							String[] ACTION ={"ACTION","SEND_MENGQ_PICTURE"};
							PostKeyValue.add(ACTION);
							String[] SEND_PICTURE={filename,fPaht};
							FileList.add(SEND_PICTURE);
							new Thread(new Runnable() {
								public void run() {
									InputStream crt_in = MengQConfig.getCerIn(null);
									HttpsUtils.HttpsPost2ServerWithCrt("https://www.app.example:453/userchat/send_message.php",crt_in,SendHandler, PostKeyValue,FileList,"SEND_PICTURE",null,1,null);
								}
							}).start();
							ListViewMengQMessageBox.setSelection(ListViewMengQMessageBox.getBottom());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				break;
			case MENGQ_CHATING_REQUEST: //拍照
				if (resultCode == RESULT_OK) {
					// MENGQ_CHATING_REQUEST is set for photo capture. The file is
					// the one reserved in tempPicturePath before the camera opened.
					path = tempPicturePath.getPath();
					if (path != null) {
						try {
							//解码GIF
							final String filename;
							final String fPaht;
							// A captured GIF is copied byte for byte in 5 KB chunks rather than
							// re-encoded. Other photos are scaled and saved as JPEG, as in the
							// gallery case.
							if (Movie.decodeFile(path) != null) {
								filename = System.currentTimeMillis() + ".gif";
								fPaht = MengQConfig.CacheImageDir + filename;
								FileInputStream input = new FileInputStream(path);
								FileOutputStream output = new FileOutputStream(fPaht);
								byte[] b = new byte[5 * 1024];
								int len;
								while ((len = input.read(b)) != -1) {
									output.write(b, 0, len);
								}
								output.flush();
								output.close();
								input.close();
							} else {
								filename = System.currentTimeMillis() + ".jpg";
								fPaht = MengQConfig.CacheImageDir + filename;
								File fdcache = new File(fPaht);
								FileOutputStream fos = new FileOutputStream(fdcache);
								Bitmap bm = BitMapHelper.compressBitmap(path, 800, 800);
								bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
							}
							PostKeyValue.clear();
							FileList.clear();
							String[] ACTION = {"ACTION", "SEND_MENGQ_PICTURE"};
							PostKeyValue.add(ACTION);
							String[] SEND_PICTURE = {filename, fPaht};
							FileList.add(SEND_PICTURE);
							new Thread(new Runnable() {
								public void run() {
									InputStream crt_in = MengQConfig.getCerIn(null);
									HttpsUtils.HttpsPost2ServerWithCrt("https://www.app.example:453/userchat/send_message.php", crt_in, SendHandler, PostKeyValue, FileList, "SEND_PICTURE", null, 1,null);
								}
							}).start();
							ListViewMengQMessageBox.setSelection(ListViewMengQMessageBox.getBottom());
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				break;
			case 4: //拍摄视频返回
				if (resultCode == RESULT_OK) {
					MediaMetadataRetriever media = new MediaMetadataRetriever();
					// The capture was written to tempVideoPath, whose folder is CacheVideoDir, so
					// the file name alone is enough to rebuild the path.
					path = MengQConfig.CacheVideoDir + tempVideoPath.getPath().substring(tempVideoPath.getPath().lastIndexOf("/") + 1, tempVideoPath.getPath().length());
					media.setDataSource(path);
					// Duration metadata is in milliseconds and integer division truncates: 10900
					// ms gives 10 and passes, while 11000 ms gives 11 and is rejected with a
					// toast.
					seconds = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
					if (seconds <= 10) {
						// getFrameAtTime takes microseconds, so 10 picks the frame at the very
						// start. It is scaled to 400 by 400 and saved as a JPEG at quality 75 for
						// the cover.
						Bitmap converBitmap = media.getFrameAtTime(10);
						converBitmap =BitMapHelper.compressBitmap(converBitmap,400,400);
						try {
							tempCoverFullName = MengQConfig.CacheImageDir + UserInfo.getUid() + "_" + System.currentTimeMillis() + ".jpg";
							tempCoverName = UserInfo.getUid() + "_" + System.currentTimeMillis() + ".jpg";
							FileOutputStream fos = new FileOutputStream(tempCoverFullName);
							converBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// Recycled only after the compressed copy is on disk.
						converBitmap.recycle();
				 		// Encoding runs on its own thread. mpegHandler receives the progress and
				 		// uploads when it reaches 100.
				 		new Thread(new Runnable() {
							public void run() {
								// 开始编码
								mpeg.AVCodecH264(tempVideoPath.getPath(), MengQConfig.CacheVideoDir);
							}
						}).start();
					} else {
						Toast.makeText(MengQTalk.this, "拍摄的小视频时长为" + seconds + "秒，不能大于10秒", Toast.LENGTH_LONG).show();
					}
				} else if (resultCode == RESULT_CANCELED) {
					Toast.makeText(MengQTalk.this, "你取消视频", Toast.LENGTH_LONG).show();
				}
				break;
			case 100:
				// Only logs the returned "members" extra.
				if(data != null){
					String members = data.getStringExtra("members");
						System.out.println("%%%%%%%%%%%%%%%%%%%%%%% (((" + members + ")))");
				}
				break;
				case 150:
					// The picker also answers with result code 150; any other result leaves the
					// typed "@" in place.
					if(resultCode == 150){
						try {
							String name = "@"+data.getStringExtra("name") + " ";
							System.out.println(name);
							Editable editable = MengQEditText.getText();
							int index  = MengQEditText.getSelectionStart();
							// Removes the "@" just typed before the cursor, then inserts "@name "
							// drawn as a single bitmap span. For example, "hi @" with the cursor
							// at 4 becomes "hi ", "@Ann " is inserted at 3, and the cursor ends at
							// 8.
							editable.delete(index-1, index);
							int curIndex= MengQEditText.getSelectionStart();
							SpannableString ss = new SpannableString(name);      
							Bitmap d = getdrawable(name);
							ImageSpan span = new ImageSpan(this,d);
							ss.setSpan(span, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							MengQEditText.getText().insert(curIndex, ss);
							MengQEditText.setSelection(name.length()+curIndex);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case CHECK_GROUP_MEMBERS:
					switch (resultCode) {
				// Only the release result closes the chat; other results are ignored.
				case CHECK_GROUP_MEMBERS_RELEASE:
					finish();
					break;
				}
					break;
		}

	}

	/**
	 * Renders text to a bitmap as wide as measureText and as tall as the text bounds, at the
	 * input's text size plus one. Drawing at rect.height() - rect.bottom places the baseline so
	 * that descenders stay inside the bitmap.
	 */
	public Bitmap getdrawable(String name){
		    String s = ""+name;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(MengQEditText.getTextSize() + 1);
			Rect rect = new Rect();
			paint.getTextBounds(s, 0, s.length(), rect);
			int width = (int)paint.measureText(s);
			Bitmap bmp = Bitmap.createBitmap(width, rect.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawText(s, rect.left, rect.height()-rect.bottom, paint);
		return bmp;
	}

	/**
	 * Returns false so the view's own handling still runs; that handling is what fires the
	 * long-press listener that starts recording. Down shows the microphone layer. Up stops the
	 * recorder, hides the layer and uploads the clip when its recorded time is above zero.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		if(v.getId()==R.id.Talking_Speaking_Record){
		switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					System.out.println( "========== Press DOWN ============");
					Talking_microphone_layout.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
					Recorder.stopRecording();
					Talking_microphone_layout.setVisibility(View.GONE);
					if (Recorder.GetRecordTime() > 0) {
						new Thread(new Runnable() {
							public void run() {
								/*
								 发送录制的音频
								 */
								PostKeyValue.clear();
								// The shared lists are refilled on this worker thread, with the
								// recorder's file name and full path, before the post.
								FileList.clear();
								String[] ACTION = {"ACTION", "SEND_MENGQ_VOICES"};
								PostKeyValue.add(ACTION);
								String[] SEND_VOICE = {Recorder.getAudioFileName(), Recorder.getAudioFullPath()};
								FileList.add(SEND_VOICE);
								// Code 2 sends the reply to SendHandler case 2, which then sends
								// the voice message.
								InputStream crt_in = MengQConfig.getCerIn(null);
								//发送成功后再发一条消息，内容包括语音文件名和录音的时长
								HttpsUtils.HttpsPost2ServerWithCrt("https://www.app.example:453/userchat/send_message.php", crt_in, SendHandler, PostKeyValue, FileList, "SEND_VOICE", null, 2,null);
							}

						}).start();
					} else {
						// A release before any time has been recorded, such as a short tap, sends
						// nothing.
						ToastUtil.show(MengQTalk.this, "录制的声音时间太短！");
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					System.out.println( "========== Press CANCEL ============");
					break;
				case MotionEvent.ACTION_OUTSIDE:
					System.out.println( "========== Press OUTSIDE ============");
					break;
			}
		}
		return false;
	}
	@Override
	public void onPageScrollStateChanged(int index) {}
	@Override
	public void onPageScrolled(int position, float position0ffset, int position0ffsetpixels) {

	}
	@Override
	public void onPageSelected(int index) {

	}
/**
 * Handles clicks for the input bar and for the more and sticker pages. Several cases toggle the
 * pager and the input's focusability so the keyboard and the pager do not show together.
 */
@SuppressWarnings("static-access")
@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.BtnMengQVoice: //语音
		EditTextLinearLayoutView.setVisibility(View.GONE);
		Talking_Speaking_Record.setVisibility(View.VISIBLE);
		BtnMengQvoice.setVisibility(View.GONE);
		BtnMengQKeyBoard.setVisibility(View.VISIBLE);
		MengQBarViewPager.setVisibility(View.GONE);
		// Removing focusability keeps the keyboard from opening while the hold-to-talk button is
		// shown.
		MengQEditText.setFocusable(false); 
		break;
	case R.id.BtnMengQKeyBoard: //键盘
		EditTextLinearLayoutView.setVisibility(View.VISIBLE);
		Talking_Speaking_Record.setVisibility(View.GONE);
		BtnMengQvoice.setVisibility(View.VISIBLE);
		BtnMengQKeyBoard.setVisibility(View.GONE);
		MengQBarViewPager.setVisibility(View.GONE);
		MengQEditText.setFocusable(true);
		MengQEditText.setFocusableInTouchMode(true);
		 break;
		case R.id.MengQEditText: //输入框
			MengQEditText.setFocusable(true);
			MengQEditText.setFocusableInTouchMode(true);
			MengQBarViewPager.setVisibility(View.GONE);
			break;
	case R.id.BtnMengQExpress: //表情
		BtnMengQSend.setVisibility(View.GONE);
		BtnMengQmore.setVisibility(View.VISIBLE);
		// Page 1 is the sticker page. The send button is hidden and the more button shown whatever
		// the input holds.
		MengQBarViewPager.setCurrentItem(1);
		MengQBarViewPager.setVisibility(View.VISIBLE);
		MengQEditText.setFocusable(false);
		MengQEditText.setFocusableInTouchMode(true);
		break;
	case R.id.BtnMengQMore: //更多多功能（图片、视频）
		MengQBarViewPager.setCurrentItem(0);
		MengQBarViewPager.setVisibility(View.VISIBLE);
		MengQEditText.setFocusable(false);
		MengQEditText.setFocusableInTouchMode(true);
		break;
	case R.id.BtnMengQSend: //发送
			String MsgInput = MengQEditText.getText().toString();
			// Empty input shows a toast. After a send, the list scrolls only when at least two
			// messages exist (size - 1 > 0).
			if (MsgInput.length()>0){
				MessageSend(UserInfo, chatFriend.getUserId(), MengQEditText.getText().toString(), MengQConfig.MESSAGE_TEXT);
				AdapterMengQMessage.notifyDataSetChanged();
				MengQEditText.setText("");
				if (userChatMessageList!= null&&((userChatMessageList.size()-1)>0)) {
					ListViewMengQMessageBox.setSelection(userChatMessageList.size()-1);
				}
			} else {
				Toast.makeText(MengQTalk.this, "发送的文本消息不能为空！",Toast.LENGTH_SHORT).show();
			}
		break;
	case R.id.ShowFaceImageBtn: //笑脸
		ShowFaceImageBtn.setImageResource(R.mipmap.mengqfaces_true);
		ShowMarioImageBtn.setImageResource(R.mipmap.mengqmario_false);
		GridViewExpressMarioList.setVisibility(View.GONE);
		GridViewExpressFacesList.setVisibility(View.VISIBLE);
	  break;
	case R.id.ShowMarioImageBtn: //马里奥表情
		ShowFaceImageBtn.setImageResource(R.mipmap.mengqfaces_false);
		ShowMarioImageBtn.setImageResource(R.mipmap.mengqmario_true);
		GridViewExpressFacesList.setVisibility(View.GONE);
		GridViewExpressMarioList.setVisibility(View.VISIBLE);
		break;
	case R.id.mengq_pictures: // 本地图库取照片
		// The result arrives as request 0.
		Intent ip = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ip.setType("image/*");
		startActivityForResult(ip, 0);
	  break;
	case R.id.mengq_photos:// 拍照片
		// Below API 24 a file Uri is passed straight to the camera. From API 24 on, file Uris
		// handed to another app are refused, so a MediaStore row with its DATA column set to the
		// reserved path supplies a content Uri instead. If no camera app resolves the intent,
		// nothing starts.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		tempPicturePath = getOutputMediaFile(2);
		 Intent ivp = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(currentapiVersion < 24){
			ivp.putExtra(MediaStore.EXTRA_OUTPUT, tempPicturePath);
			startActivityForResult(ivp, MENGQ_CHATING_REQUEST);
		}else{

			if (ivp.resolveActivity(getPackageManager()) != null) {
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA, tempPicturePath.getPath());
				Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				ivp.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(ivp, MENGQ_CHATING_REQUEST);
			}
		}
	  break;
	case R.id.mengq_videos:// 拍视频
		Intent iv = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		tempVideoPath = getOutputMediaFile(1);
		if (Build.VERSION.SDK_INT < 24){
				iv.putExtra(MediaStore.EXTRA_OUTPUT, tempVideoPath);
				// The duration and size limits (10 seconds and 1024 * 1024 * 100 = 104857600
				// bytes) are passed only on this branch. On API 24 and above only the 10-second
				// check in the request 4 result applies.
				iv.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10L);
				iv.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 100);
				startActivityForResult(iv, 4);
				}else{
					if (iv.resolveActivity(getPackageManager()) != null) {
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Video.Media.DATA, tempVideoPath.getPath());
				Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
				iv.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(iv, 4);
		  }
		}
	  break;
	}
}


	
	/**
	 * 
	 * @param FileType
	 *            1 video 2 picture
	 * @return Uri
	 */
	public Uri getOutputMediaFile(final int FileType) {
		 // Creates the cache folder for the file type if it is missing, returning null when mkdirs
		 // fails. The file is then named by the second, e.g. VID_<yyyyMMdd_HHmmss>.mp4 or
		 // PIC_<yyyyMMdd_HHmmss>.jpeg, so two captures within one second get the same name.
		 Uri uri = null;
		// 检查SD卡是否存在
		if (Environment.getExternalStorageState() != null) {
			File mediaStorageDir = null;
			File mediaFile = null;
			String timeStamp = null;

			switch (FileType) {
			case 1:
				mediaStorageDir = new File(MengQConfig.CacheVideoDir);
				if (!mediaStorageDir.exists()) {
					if (!mediaStorageDir.mkdirs()) {
						return uri;
					}
				}
				timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.CHINESE).format(new Date());
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
				break;
			case 2:
				mediaStorageDir = new File(MengQConfig.CacheImageDir);
				if (!mediaStorageDir.exists()) {
					if (!mediaStorageDir.mkdirs()) {
						return uri;
					}
				}
				timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.CHINESE).format(new Date());
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "PIC_" + timeStamp + ".jpeg");
				break;
			}
			
			uri = Uri.fromFile(mediaFile);
		}
		return uri;
	}
	/**
	 * Sets up the chat for one contact. An unknown contact is fetched first and its adapter is
	 * built in the fetch callback. A known contact gets an adapter at once, which the
	 * !is_first_anonyChat block at the end then replaces; each path hands the list view and the
	 * adapter to the binder.
	 */
	private void initialChatEnvironment(String chatFriendId){
		ChatFriendId = chatFriendId;
		// Tells the service which chat is open.
		binder.setChatFriendId(chatFriendId);
		String FriendId = chatFriendId;
		System.out.println("###############  组聊天初始化环境      ##########chatMessage################");
		// Contacts of utype 1 get the add-friend icon on the settings button.
		if((MapUsersChatList.get("USER"+FriendId)!=null)&&(MapUsersChatList.get("USER"+FriendId).getUtype()==1)){
			MengQSetting.setImageResource(R.mipmap.addmynewfriend);
		}
		is_first_anonyChat = false;
		if(MapUsersChatList.get("USER"+FriendId)==null){
			// 首次会话，先从服务器加载好友资料
			is_first_anonyChat = true;
			// The certificate from assets is passed to LoadAnonymousFriendData for the HTTPS
			// fetch.
			try {
				InputStream crt_in = this.getAssets().open("cemung.crt");
				new LoadAnonymousFriendData(ChatFriendId,chatFriendId,true,crt_in) {
					@Override
					protected void onLoadFriendDataComplete(String ChatFriendId,UsersChatLists usersChatLists,String textMessage){
						String anonFriendId =usersChatLists.getUserId();
						String FriendId = usersChatLists.getUserId();
						System.out.println("%%%%%%%%%%%%%%%%%%(((((( onLoadFriendDataComplete "+anonFriendId+" ))))))%%%%%%%%%%%%%%");
						// The new contact is given "[新会话]" as its summary, added to both the list
						// and the map, and saved to the XML data file; it then becomes the chat
						// partner.
						usersChatLists.setLastestMsg("[新会话]");
						UsersChatList.add(usersChatLists);
						MapUsersChatList.put("USER"+anonFriendId, usersChatLists);
						System.out.println(" ++++++++++++++++++++++++++ 匿名  FriendId= "+anonFriendId+"++++++++"+MapUsersChatList.get("USER"+FriendId)+"+++++++++++++++++++++++++++++++");
						chatFriend = MapUsersChatList.get("USER"+anonFriendId);
						mypotrait = UserInfo.getPotrait();
						myuserId = UserInfo.getUid();
						System.out.println("+++++++++++++++++++++++++++  "+anonFriendId+"===============USER"+anonFriendId+"+++++++++++++++++++++++++"+mypotrait);
						MengQChatTitle = (TextView) findViewById(R.id.MengQChatTitle);
						MengQChatTitle.setText(MapUsersChatList.get("USER"+anonFriendId).getName());
						MengQUserInfoCircleImageView  =(CircleImageView) findViewById(R.id.MengQUserInfoCircleImageView);
						String portraitUrl = MapUsersChatList.get("USER"+anonFriendId).getPotrait().trim();
						// A portrait that is "" or the text "null" is skipped; otherwise it is
						// loaded from the icon host.
						if((!portraitUrl.equals("null"))&&(!portraitUrl.equals(""))){
							String ImageURL = "http://icons.app.example/"+MapUsersChatList.get("USER"+anonFriendId).getPotrait();
							new ImageNetWorkHanlder(ImageURL, MengQUserInfoCircleImageView).Loading();
						}

						MengQChat.setVisibility(View.VISIBLE);
						UsersChatListsObj userchatobj = new UsersChatListsObj(UsersChatList, MapUsersChatList, UserId,  null);
						userchatobj.getXmlfetch().domSaveFlushToXmlDataFile(true);
						// Binds per-row click handlers by message type. position comes from the
						// bind call, so each handler reads the row it was bound to.
						AdapterMengQMessage = new AdapterMessage(MengQTalk.this, userChatMessageList, MapUsersChatList, Layouts,UserInfo){
							@Override
							protected void initial(int position, View layout,ViewGroup parent,int Layout_RID) {
								ImageView MengQPictureIV;
								switch (userChatMessageList.get(position).getMsgType()) {
									case MengQConfig.MESSAGE_PICTURE://图片消息
									MengQPictureIV = (ImageView) layout.findViewById(R.id.imagerecvMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											list_ask.clear();
											// Picture message content is the stored file name,
											// appended to the picture host.
											String pic = "http://chat-images.app.example/" + userChatMessageList.get(position).getContent();
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("picname_hospital_s", pic);
											list_ask.add(map);
											Intent intent = new Intent(MengQTalk.this, AnswerGalleryActivity.class);
											intent.putExtra("position", "0");
											intent.putExtra("imglist", list_ask);
											startActivityForResult(intent, 100);
										}
									});
									MengQPictureIV =  (ImageView) layout.findViewById(R.id.imagesendMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											list_ask.clear();
											String pic = "http://chat-images.app.example/" + userChatMessageList.get(position).getContent();
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("picname_hospital_s", pic);
											list_ask.add(map);
											Intent intent = new Intent(MengQTalk.this, AnswerGalleryActivity.class);
											intent.putExtra("position", "0");
											intent.putExtra("imglist", list_ask);
											startActivityForResult(intent, 100);
										}
									});
									break;
								case MengQConfig.MESSAGE_VIDEO://小视频消息
									MengQPictureIV = (ImageView) layout.findViewById(R.id.videorecvMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											MengQChat.setVisibility(View.GONE);
											MengQplayerVideoLayout.setVisibility(View.VISIBLE);
											// Video content is split on ";" and index 1 is used as
											// the server path; its last segment becomes
											// LocalVideoName.
											String[] Afilearr = userChatMessageList.get(position).getContent().split(";");
											String videoPath = Afilearr[1];
											LocalVideoName =videoPath.substring(videoPath.lastIndexOf("/")+ 1, videoPath.length());
											if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
												setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
											}
											// The download goes to CacheVideoDir, and its
											// completion reaches MsgHandler, which plays the clip.
											new LoadingMessage(MsgHandler,"http://chat-video.app.example/"+ videoPath,  MengQConfig.CacheVideoDir+ LocalVideoName, LoadingMessage.IS_VIDEO).LoadingData();
										}
									});
									MengQPictureIV = (ImageView) layout.findViewById(R.id.videosendMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											MengQChat.setVisibility(View.GONE);
											MengQplayerVideoLayout.setVisibility(View.VISIBLE);
											String[] Afilearr = userChatMessageList.get(position).getContent().split(";");
											String videoPath = Afilearr[1];
											LocalVideoName =videoPath.substring(videoPath.lastIndexOf("/")+ 1, videoPath.length());
											if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
												setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
											}
											new LoadingMessage(MsgHandler,"http://chat-video.app.example/"+ videoPath,  MengQConfig.CacheVideoDir+ LocalVideoName, LoadingMessage.IS_VIDEO).LoadingData();
										}
									});
									break;
								case MengQConfig.MESSAGE_RECORD://语音消息
									LinearLayout playvoice = (LinearLayout) layout.findViewById(R.id.audiorecvplayVoice);   //接收
									playvoice.setTag(position);
									playvoice.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											// isRead 1 marks a clip that has not been played. The
											// first tap hides the red dot and sets the value to 2.
											if(userChatMessageList.get(position).getIsRead()==1){
												ImageView LatestMessageTip = (ImageView) v.findViewById(R.id.audiorecvisreadPoint);//接收方
												LatestMessageTip.setVisibility(View.GONE);
												userChatMessageList.get(position).setIsRead(2);
											}
											String content = userChatMessageList.get(position).getContent();
											// Index 0 of the ";"-separated content is the file
											// name on the voice host.
											String audioFileName = content.split(";")[0];
											LocalVoiceName = audioFileName.substring(audioFileName.lastIndexOf("/") + 1, audioFileName.length());
											System.out.println("============= Start Player voice1:" + audioFileName+ "======" +LocalVoiceName+"=======");
											new LoadingMessage(MsgHandler,"http://chat-voice.app.example/"+ audioFileName, MengQConfig.CacheVideoDir+ LocalVoiceName, LoadingMessage.IS_VOICE).LoadingData();
										}
									});
											LinearLayout playvoice2 = (LinearLayout) layout.findViewById(R.id.audiosendplayVoice); //发送
											playvoice2.setTag(position);
											playvoice2.setOnClickListener(new OnClickListener(){
												@Override
												public void onClick(View v) {
													if(userChatMessageList.get(position).getIsRead()==1){
														ImageView LatestMessageTip = (ImageView) v.findViewById(R.id.audiosendisreadPoint);//发送方

														LatestMessageTip.setVisibility(View.GONE);
														System.out.println("############### IS NOT READ  redPoint ##########");
														userChatMessageList.get(position).setIsRead(2);
													}
													String content = userChatMessageList.get(position).getContent();
													String audioFileName = content.split(";")[0];
													LocalVoiceName = audioFileName.substring(audioFileName.lastIndexOf("/") + 1, audioFileName.length());
													System.out.println("============= Start Player voice 2: ("+userChatMessageList.get(position).getIsRead()+") =======");
													new LoadingMessage(MsgHandler,"http://chat-voice.app.example/"+ audioFileName, MengQConfig.CacheVideoDir+ LocalVoiceName, LoadingMessage.IS_VOICE).LoadingData();
												}
											});
											break;
										case MengQConfig.MESSAGE_PRODUCT_ORDER://产品订单消息
											// CProductView ends up as the order row bound last.
											CProductView = layout;
											String orderinfo = userChatMessageList.get(position).getContent();
											// Content is "orderid:sign" as first sent, or six
											// fields once MsgHandler has stored the details. More
											// than two fields means the details can be shown
											// without a request.
											String[] arrorderinfo = orderinfo.split(":");
											final String _orderid = arrorderinfo[0];
											final String _sign = arrorderinfo[1];
											LinearLayout ll = (LinearLayout) layout.findViewById(R.id.messageproduct);
											ll.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													Intent intent = new Intent(MengQTalk.this, commonWeb.class);
													String url = Cemung_Url.checkorder+"?id="+Uri.encode(_orderid)+"&sign="+Uri.encode(_sign);
													intent.putExtra("URL",url);
													startActivity(intent);
												}
											});
											if (arrorderinfo.length > 2) {
												ImageView img = (ImageView) CProductView.findViewById(R.id.goodimg);
												TextView doctorname = (TextView) CProductView.findViewById(R.id.pdescpt);
												TextView hospitalname = (TextView) CProductView.findViewById(R.id.pprice);
												TextView pname = (TextView) CProductView.findViewById(R.id.pname);

												String dsp = arrorderinfo[2];
												String itfee = arrorderinfo[3];
												String onm = arrorderinfo[4];
												String imgfile = arrorderinfo[5];

												doctorname.setText(dsp);
												hospitalname.setText("施工费：￥" + itfee);
												pname.setText(onm);
												ImageLoading loading = new ImageLoading(MengQTalk.this);
												loading.ishaveimage(img, "http://image.app.example/" + imgfile, 0, 0, 0, 1);
											} else {
												new Thread(new Runnable() {
													@Override
													public void run() {
														InputStream crt_in = MengQConfig.getCerIn(null);
														// A list of its own: the shared PostKeyValue may be in use by an upload or
														// another order row.
														ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
														PostKeyValue.clear();
														// OPERATION get_order_id is added last, after id and
														// sign. The reply comes to MsgHandler as
														// LOADING_PRODUCT_COMPLETE, and the stored session
														// string is sent with the request.
														String[] action = {"OPERATION", "get_order_id"};
														String[] aorderid = {"id", _orderid};
														String[] asign = {"sign", _sign};
														PostKeyValue.add(aorderid);
														PostKeyValue.add(asign);
														PostKeyValue.add(action);
														HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getorderinfo, crt_in, MsgHandler, PostKeyValue, null, null, null, LoadingMessage.LOADING_PRODUCT_COMPLETE, usershare.getStringInfo("CEMUNGSESSION"));
													}
												}).start();
											}
											break;
									}
								}
							};
							ListViewMengQMessageBox.setAdapter(AdapterMengQMessage);
							// Scrolls to the last message. The binder then gets the list view and
							// the adapter so the service can refresh the open chat.
							ListViewMengQMessageBox.setSelection(userChatMessageList.size()-1);
							binder.setChatMessageWindow(ListViewMengQMessageBox);
							binder.setAdapterMessage(AdapterMengQMessage);
							System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% bind service AdapterMengQMessage="+AdapterMengQMessage);
							InitialComplete = true;
							System.out.println(orderid+"==="+sign+"<======"+UserInfo+"=====>"+AnonymousId+"==="+chatFriend);
							// The order from the intent is sent only after the adapter exists, so
							// notifyDataSetChanged can show it.
							if (orderid != null && !orderid.trim().equals("")) {
									MessageSend(UserInfo, AnonymousId, orderid + ":" + sign,MengQConfig.MESSAGE_PRODUCT_ORDER);
									AdapterMengQMessage.notifyDataSetChanged();
							}
						}
						@Override
						protected void onLoadFriendDataComplete(String ChatFriendId,UsersChatLists usersChatLists, final ChatMessage chatMessage) {	}
						@Override
						protected void onLoadFriendDataComplete(String ChatGroupId,String currentFriendId, ChatGroups chatGroup,UsersChatLists usersChatLists, ChatMessage chatMessage) {}
						@Override
						protected void onLoadFriendDataComplete(String ChatGroupId,String currentFriendId, ChatGpMember chatGpMember,UsersChatLists usersChatLists, ChatMessage chatMessage) {}
						@Override
						protected void onLoadFriendDataComplete(String currentFriendId, UsersChatLists usersChatLists, User2Friends user2Friend,ChatMessage chatMessage) { }
					}.LoadData();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else {
				System.out.println("%%%%%%%%%%%%%%%%% 组聊天 以前有过临时会话记录  NULL 111  MapUsersChatList IS NOT NULL%%%%%%%%%%%%%% "+FriendId+" %%%%%%%%%%%%%");
				// A known contact: chatFriend comes straight from the map.
				chatFriend = MapUsersChatList.get("USER"+FriendId);
				System.out.println(orderid+"==="+sign+"<======"+UserInfo+"=====>"+AnonymousId+"==="+chatFriend);
				// On this path the order is sent before the adapter is built. The message is
				// already in the list when the adapter below is created.
				if (orderid != null && !orderid.trim().equals("")) {
					MessageSend(UserInfo, AnonymousId, orderid + ":" + sign,MengQConfig.MESSAGE_PRODUCT_ORDER);
				}
				MengQChatTitle = (TextView) findViewById(R.id.MengQChatTitle);
				MengQChatTitle.setText(MapUsersChatList.get("USER"+FriendId).getName());
				//设置用户头像
				MengQUserInfoCircleImageView  =(CircleImageView) findViewById(R.id.MengQUserInfoCircleImageView);
				String portraitUrl = MapUsersChatList.get("USER"+FriendId).getPotrait().trim();
				if((!portraitUrl.equals("null"))&&(!portraitUrl.equals(""))){
					System.out.println("########### 设置头像（组）="+MapUsersChatList.get("USER"+FriendId).getPotrait());
					String ImageURL = "http://icons.app.example/"+MapUsersChatList.get("USER"+FriendId).getPotrait();
					new ImageNetWorkHanlder(ImageURL, MengQUserInfoCircleImageView).Loading();
				}

				// Uses the same per-type handlers as the fetch callback, plus an empty case for
				// text rows.
				AdapterMengQMessage = new AdapterMessage(MengQTalk.this, userChatMessageList, MapUsersChatList, Layouts,UserInfo){
					@Override
					protected void initial(int position, View layout,ViewGroup parent,int Layout_RID) {
						ImageView MengQPictureIV;
							switch (userChatMessageList.get(position).getMsgType()) {
								case MengQConfig.MESSAGE_TEXT:    //文本消息
									break;
								case MengQConfig.MESSAGE_PICTURE:
									MengQPictureIV =  (ImageView) layout.findViewById(R.id.imagerecvMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											list_ask.clear();
											String pic =  "http://chat-images.app.example/"+userChatMessageList.get(position).getContent();
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("picname_hospital_s", pic);
											list_ask.add(map);
											Intent intent = new Intent(MengQTalk.this, AnswerGalleryActivity.class);
											intent.putExtra("position", "0");
											intent.putExtra("imglist", list_ask);
											startActivityForResult(intent, 100);
										}
									});
									MengQPictureIV =  (ImageView) layout.findViewById(R.id.imagesendMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View IV3) {
											list_ask.clear();
											String pic =  "http://chat-images.app.example/"+userChatMessageList.get(position).getContent();
											HashMap<String, Object> map = new HashMap<String, Object>();
											map.put("picname_hospital_s", pic);
											list_ask.add(map);
											Intent intent = new Intent(MengQTalk.this, AnswerGalleryActivity.class);
											intent.putExtra("position", "0");
											intent.putExtra("imglist", list_ask);
											startActivityForResult(intent, 100);
										}
									});
									break;
								case MengQConfig.MESSAGE_VIDEO:
									//接收到小视频，
									MengQPictureIV = (ImageView) layout.findViewById(R.id.videorecvMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											MengQChat.setVisibility(View.GONE);
											MengQplayerVideoLayout.setVisibility(View.VISIBLE);
											String[] Afilearr = userChatMessageList.get(position).getContent().split(";");
											String videoPath = Afilearr[1];
											LocalVideoName = videoPath.substring(videoPath.lastIndexOf("/")+1,videoPath.length());
											if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
												setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
											}
											new LoadingMessage(MsgHandler,"http://chat-video.app.example/"+ videoPath,  MengQConfig.CacheVideoDir+ LocalVideoName, LoadingMessage.IS_VIDEO).LoadingData();
										}
									});
									MengQPictureIV = (ImageView) layout.findViewById(R.id.videosendMengQPictureIV);
									MengQPictureIV.setTag(position);
									MengQPictureIV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											MengQChat.setVisibility(View.GONE);
											MengQplayerVideoLayout.setVisibility(View.VISIBLE);
											String[] Afilearr = userChatMessageList.get(position).getContent().split(";");
											String videoPath = Afilearr[1];
											LocalVideoName = videoPath.substring(videoPath.lastIndexOf("/")+1,videoPath.length());
											if(getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
												setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
											}
											new LoadingMessage(MsgHandler,"http://chat-video.app.example/"+ videoPath,  MengQConfig.CacheVideoDir+ LocalVideoName, LoadingMessage.IS_VIDEO).LoadingData();
										}
									});
									break;
								case MengQConfig.MESSAGE_RECORD:
									LinearLayout playvoice = (LinearLayout) layout.findViewById(R.id.audiorecvplayVoice);   //接收
									playvoice.setTag(position);
									playvoice.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											if(userChatMessageList.get(position).getIsRead()==1){
												ImageView LatestMessageTip = (ImageView) v.findViewById(R.id.audiorecvisreadPoint);//接收方
												LatestMessageTip.setVisibility(View.GONE);
												userChatMessageList.get(position).setIsRead(2);
											}
											String content = userChatMessageList.get(position).getContent();
											String audioFileName = content.split(";")[0];
											LocalVoiceName = audioFileName.substring(audioFileName.lastIndexOf("/") + 1, audioFileName.length());
											System.out.println("============= Start Player voice1:" + audioFileName+ "======" +LocalVoiceName+"=======");
											new LoadingMessage(MsgHandler,"http://chat-voice.app.example/"+ audioFileName, MengQConfig.CacheVideoDir+ LocalVoiceName, LoadingMessage.IS_VOICE).LoadingData();
										}
									});

											LinearLayout playvoice2 = (LinearLayout) layout.findViewById(R.id.audiosendplayVoice); //发送
											playvoice2.setTag(position);
											playvoice2.setOnClickListener(new OnClickListener(){
												@Override
												public void onClick(View v) {
													if(userChatMessageList.get(position).getIsRead()==1){
														ImageView LatestMessageTip = (ImageView) v.findViewById(R.id.audiosendisreadPoint);//发送方
														LatestMessageTip.setVisibility(View.GONE);
														System.out.println("############### IS NOT READ  redPoint ##########");
														userChatMessageList.get(position).setIsRead(2);
													}
													String content = userChatMessageList.get(position).getContent();
													String audioFileName = content.split(";")[0];
													LocalVoiceName = audioFileName.substring(audioFileName.lastIndexOf("/") + 1, audioFileName.length());
													System.out.println("============= Start Player voice 2: ("+userChatMessageList.get(position).getIsRead()+") =======");
													new LoadingMessage(MsgHandler,"http://chat-voice.app.example/"+ audioFileName, MengQConfig.CacheVideoDir+ LocalVoiceName, LoadingMessage.IS_VOICE).LoadingData();
												}
											});
											break;
										case MengQConfig.MESSAGE_PRODUCT_ORDER:
											CProductView = layout;
											String orderinfo = userChatMessageList.get(position).getContent();
											final String[] arrorderinfo = orderinfo.split(":");
											final String _orderid = arrorderinfo[0];
											final String _sign = arrorderinfo[1];
											LinearLayout ll = (LinearLayout) layout.findViewById(R.id.messageproduct);
											ll.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													Intent intent = new Intent(MengQTalk.this, commonWeb.class);
													String url = Cemung_Url.checkorder + "?id=" + Uri.encode(_orderid) + "&sign=" + Uri.encode(_sign);
													intent.putExtra("URL", url);
													startActivity(intent);
												}
											});
											if (arrorderinfo.length > 2) {
												ImageView img = (ImageView) CProductView.findViewById(R.id.goodimg);
												TextView doctorname = (TextView) CProductView.findViewById(R.id.pdescpt);
												TextView hospitalname = (TextView) CProductView.findViewById(R.id.pprice);
												TextView pname = (TextView) CProductView.findViewById(R.id.pname);

												String dsp = arrorderinfo[2];
												String itfee = arrorderinfo[3];
												String onm = arrorderinfo[4];
												String imgfile = arrorderinfo[5];

												doctorname.setText(dsp);
												hospitalname.setText("施工费：￥" + itfee);
												pname.setText(onm);
												ImageLoading loading = new ImageLoading(MengQTalk.this);
												loading.ishaveimage(img, "http://image.app.example/" + imgfile, 0, 0, 0, 1);
											} else {
												//从服务器获取订单信息
												new Thread(new Runnable() {
													@Override
													public void run() {
														InputStream crt_in = MengQConfig.getCerIn(null);
														// A list of its own: the shared PostKeyValue may be in use by an upload or
														// another order row.
														ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
														PostKeyValue.clear();
														String[] action = {"OPERATION", "get_order_id"};
														String[] aorderid = {"id", _orderid};
														String[] asign = {"sign", _sign};
														PostKeyValue.add(aorderid);
														PostKeyValue.add(asign);
														PostKeyValue.add(action);
														HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getorderinfo, crt_in, MsgHandler, PostKeyValue, null, null, null, LoadingMessage.LOADING_PRODUCT_COMPLETE, usershare.getStringInfo("CEMUNGSESSION"));
													}
												}).start();
											}
											break;
									}
							}
						};
					ListViewMengQMessageBox.setAdapter(AdapterMengQMessage);
					// Scrolls only when at least two messages exist.
					if (userChatMessageList!= null&&((userChatMessageList.size()-1)>0)) {
						ListViewMengQMessageBox.setSelection(userChatMessageList.size()-1);
					}
					// Without a binder the service cannot refresh this chat, so the user is told
					// to reopen it.
					if(binder!=null){
						System.out.println("########################   设置绑定（InitialEnvironment）     #######################");
						binder.setChatMessageWindow(ListViewMengQMessageBox);
						binder.setAdapterMessage(AdapterMengQMessage);
					}else{
						ToastUtil.show(MengQTalk.this, "服务失效，请关闭重新打开");
					}
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% bind service AdapterMengQMessage="+AdapterMengQMessage);
				InitialComplete = true;
				MengQChat.setVisibility(View.VISIBLE);
			}
		if(!is_first_anonyChat){
			System.out.println("&&&&&&&&&& 非匿名  userChatMessageList:[["+userChatMessageList+"]]&&&&&&&&&& AdapterMengQMessage MapChatGroups=   FriendID = "+FriendId+"  MyUserId="+UserInfo.getUid());
			// Runs for a known contact after the else branch above and replaces the adapter made
			// there. In this adapter an order row with full fields is left as bound by
			// AdapterMessage, while a bare one fetches its info.
			AdapterMengQMessage = new AdapterMessage(MengQTalk.this, userChatMessageList, MapUsersChatList, Layouts, UserInfo) {
				@Override
				protected void initial(int position, View layout, ViewGroup parent, int Layout_RID) {
					ImageView MengQPictureIV;
					switch (userChatMessageList.get(position).getMsgType()) {
						case MengQConfig.MESSAGE_TEXT:    //文本消息
							break;
						case MengQConfig.MESSAGE_PICTURE:
							// This adapter sets no view tags; its handlers use the captured
							// position.
							MengQPictureIV = (ImageView) layout.findViewById(R.id.imagerecvMengQPictureIV);
							MengQPictureIV.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									System.out.println("POSITION1 = " + v.getTag());
									list_ask.clear();
									String pic = "http://chat-images.app.example/" + userChatMessageList.get(position).getContent();
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("picname_hospital_s", pic);
									list_ask.add(map);
									Intent intent = new Intent(MengQTalk.this, AnswerGalleryActivity.class);
									intent.putExtra("position", "0");
									intent.putExtra("imglist", list_ask);
									startActivityForResult(intent, 100);
								}
							});
							MengQPictureIV = (ImageView) layout.findViewById(R.id.imagesendMengQPictureIV);
							MengQPictureIV.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View IV3) {
									list_ask.clear();
									String pic = "http://chat-images.app.example/" + userChatMessageList.get(position).getContent();
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("picname_hospital_s", pic);
									list_ask.add(map);
									Intent intent = new Intent(MengQTalk.this, AnswerGalleryActivity.class);
									intent.putExtra("position", "0");
									intent.putExtra("imglist", list_ask);
									startActivityForResult(intent, 100);
								}
							});
							break;
						case MengQConfig.MESSAGE_VIDEO:
							//接收到小视频，
							MengQPictureIV = (ImageView) layout.findViewById(R.id.videorecvMengQPictureIV);
							MengQPictureIV.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MengQChat.setVisibility(View.GONE);
									MengQplayerVideoLayout.setVisibility(View.VISIBLE);
									String[] Afilearr = userChatMessageList.get(position).getContent().split(";");
									String videoPath = Afilearr[1];
									LocalVideoName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
									if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									}
									new LoadingMessage(MsgHandler, "http://chat-video.app.example/" + videoPath, MengQConfig.CacheVideoDir + LocalVideoName, LoadingMessage.IS_VIDEO).LoadingData();
								}
							});
							MengQPictureIV = (ImageView) layout.findViewById(R.id.videosendMengQPictureIV);
							MengQPictureIV.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									MengQChat.setVisibility(View.GONE);
									MengQplayerVideoLayout.setVisibility(View.VISIBLE);
									System.out.println(userChatMessageList.get(position).getContent());
									String[] Afilearr = userChatMessageList.get(position).getContent().split(";");
									String videoPath = Afilearr[1];
									LocalVideoName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
									if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									}
									new LoadingMessage(MsgHandler, "http://chat-video.app.example/" + videoPath, MengQConfig.CacheVideoDir + LocalVideoName, LoadingMessage.IS_VIDEO).LoadingData();
								}
							});
							break;
						case MengQConfig.MESSAGE_RECORD:
							LinearLayout playvoice = (LinearLayout) layout.findViewById(R.id.audiorecvplayVoice);   //接收
							playvoice.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (userChatMessageList.get(position).getIsRead() == 1) {
										ImageView LatestMessageTip = (ImageView) v.findViewById(R.id.audiorecvisreadPoint);//接收方
										LatestMessageTip.setVisibility(View.GONE);
										userChatMessageList.get(position).setIsRead(2);
									}
									String content = userChatMessageList.get(position).getContent();
									String audioFileName = content.split(";")[0];
									LocalVoiceName = audioFileName.substring(audioFileName.lastIndexOf("/") + 1, audioFileName.length());
									new LoadingMessage(MsgHandler, "http://chat-voice.app.example/" + audioFileName, MengQConfig.CacheVideoDir + LocalVoiceName, LoadingMessage.IS_VOICE).LoadingData();
								}
							});
							LinearLayout playvoice2 = (LinearLayout) layout.findViewById(R.id.audiosendplayVoice); //发送
							playvoice2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (userChatMessageList.get(position).getIsRead() == 1) {
										ImageView LatestMessageTip = (ImageView) v.findViewById(R.id.audiosendisreadPoint);//发送方
										LatestMessageTip.setVisibility(View.GONE);
										userChatMessageList.get(position).setIsRead(2);
									}
									String content = userChatMessageList.get(position).getContent();
									String audioFileName = content.split(";")[0];
									LocalVoiceName = audioFileName.substring(audioFileName.lastIndexOf("/") + 1, audioFileName.length());
									new LoadingMessage(MsgHandler, "http://chat-voice.app.example/" + audioFileName, MengQConfig.CacheVideoDir + LocalVoiceName, LoadingMessage.IS_VOICE).LoadingData();
								}
							});
							break;
						case MengQConfig.MESSAGE_PRODUCT_ORDER:
							CProductView = layout;
							final String orderinfo = userChatMessageList.get(position).getContent();
							final String[] arrorderinfo = orderinfo.split(":");
							final String _orderid = arrorderinfo[0];
							final String _sign = arrorderinfo[1];
							LinearLayout ll = (LinearLayout) layout.findViewById(R.id.messageproduct);
							ll.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(MengQTalk.this, commonWeb.class);
									String url = Cemung_Url.checkorder + "?id=" + Uri.encode(_orderid) + "&sign=" + Uri.encode(_sign);
									intent.putExtra("URL", url);
									startActivity(intent);
								}
							});
							if (arrorderinfo.length > 2) {
							} else {
								//从服务器获取订单信息
								new Thread(new Runnable() {
									@Override
									public void run() {
										InputStream crt_in = MengQConfig.getCerIn(null);
										// A list of its own: the shared PostKeyValue may be in use by an upload or
										// another order row.
										ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
										PostKeyValue.clear();
										String[] action = {"OPERATION", "get_order_id"};
										String[] aorderid = {"id", _orderid};
										String[] asign = {"sign", _sign};
										PostKeyValue.add(aorderid);
										PostKeyValue.add(asign);
										PostKeyValue.add(action);
										HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getorderinfo, crt_in, MsgHandler, PostKeyValue, null, null, null, LoadingMessage.LOADING_PRODUCT_COMPLETE, usershare.getStringInfo("CEMUNGSESSION"));

									}
								}).start();
							}
							break;
					}
				}
			};
			ListViewMengQMessageBox.setAdapter(AdapterMengQMessage);
			if (userChatMessageList!= null){
				ListViewMengQMessageBox.setSelection(userChatMessageList.size() - 1);
			}
			if(binder!=null){
				System.out.println("########################   设置绑定（InitialEnvironment）     #######################");
				binder.setChatMessageWindow(ListViewMengQMessageBox);
				binder.setAdapterMessage(AdapterMengQMessage);
			}else{
				ToastUtil.show(MengQTalk.this, "服务失效，请关闭重新打开");
			}
		}
	}

	/**
	 * 消息翻译，生成会话列表中显示的摘要
	 */
	private String MsgTranslate(String txtMessage,int MsgType){

		// Maps a message type to its summary for the contact list. Text passes through unchanged,
		// other known types get a bracketed label, and an unknown type gives "".
		String tmpMsg ="";
		switch (MsgType) {
		case MengQConfig.MESSAGE_TEXT:
			tmpMsg = txtMessage;
			break;
		case MengQConfig.MESSAGE_PICTURE:
			tmpMsg="[图片]";
			break;
		case MengQConfig.MESSAGE_VIDEO:
			tmpMsg="[视频]";
			break;
		case MengQConfig.MESSAGE_RECORD:
			tmpMsg="[声音]";
			break;
		case MengQConfig.MESSAGE_GIF:
			tmpMsg="[Gif图片]";
			break;
		case MengQConfig.MESSAGE_LOCALFACES:
			tmpMsg="[表情]";
			break;
		case MengQConfig.MESSAGE_PRODUCT_ORDER:
			tmpMsg="[产品消息]";
			break;
		}
		return tmpMsg;
	}

	/**
	 * Sends one message. It builds the summary, sends through qpidSend for utype 1 contacts,
	 * appends a ChatMessage to the shared list and updates the contact's latest message. It then
	 * either stores the message and the contact list at once or, for an order, fetches the order's
	 * details first; callers refresh the adapter afterwards.
	 */
	public  void MessageSend(LocalUsersLoginInfo UserInfo, String chatFriendId, String txtMessage, int  MsgType) {

		String tmpMsg = MsgTranslate(txtMessage,MsgType);
		// Summaries longer than 18 characters are cut to 18 plus "..", so a 25-character text
		// keeps its first 18.
		if(tmpMsg.length()>18){
			tmpMsg = tmpMsg.substring(0,18) +"..";
		}
		String _sendMsg = txtMessage;
		if (MsgType==MengQConfig.MESSAGE_TEXT) {
			// Only text goes through MessageUtils.MsgEntity, for both sending and storage; the
			// in-memory message keeps the raw text.
			_sendMsg = MessageUtils.MsgEntity(txtMessage);
			System.out.println("发送消息：" + _sendMsg );
		}
			System.out.println("%%%%%%%%%%%%%%%%%%%%%发送消息：" + _sendMsg );
		// The contact must be in the map, because its utype is read right away.
		chatFriend = MapUsersChatList.get("USER"+chatFriendId);
		int  chatType = chatFriend.getUtype();
		String utype = chatType + "";
		String sender = UserInfo.getUid();
		String receiver=  chatFriendId;

          if (chatType==1) {
          	try {
		    final String SESSIOIN_PREFIX= "CJ2Q";
			// The queue name is "CJ2Q" plus the contact id. The call also carries the sender,
			// receiver, type and utype as strings, plus the sender's portrait. A failure is
			// printed, and the local copy is still added.
			qpidSend.MengQSendMessage(SESSIOIN_PREFIX+chatFriend.getUserId(), _sendMsg,sender, receiver ,MsgType + "",utype,UserInfo.getPotrait());
          	} catch (Exception e) {
          		e.printStackTrace();
			}
          }

		// Sets the summary to the input's current text. The lookup by chatFriendId below then
		// writes tmpMsg to that contact's entry.
		MapUsersChatList.get("USER"+chatFriend.getUserId()).setLastestMsg(MengQEditText.getText().toString());
	    int isRead = 2;
		// The send time in milliseconds serves as the message id.
		long MsgId = System.currentTimeMillis();
		ChatMessage MysendMsg = new ChatMessage(MsgId, UserInfo.getUid(), txtMessage,UserInfo.getUid(), chatFriendId,
		MsgType,chatType,"", DateUtil.getCurrentDataTime(),isRead);
		userChatMessageList.add(MysendMsg);
        if(MapUsersChatList.get("USER"+chatFriendId)!=null) {
			System.out.println("@@@@@@@@@@@@@@@@@@  22");
			MapUsersChatList.get("USER"+chatFriendId).setLastestMsg(tmpMsg);
		}else{
			System.out.println("@@@@@@@@@@@@@@@@@@  33");
			MapUsersChatList.put("USER"+chatFriendId, new UsersChatLists(ChatFriendId,"","", UserInfo.getPotrait(),tmpMsg,DateTime.getDataTime(),1));
			}
		//订单消息：先获取订单信息，完成后再写入本地记录
		if(MsgType == MengQConfig.MESSAGE_PRODUCT_ORDER){
			// Order content is "orderid:sign"; with fewer than two parts nothing is fetched or
			// stored. Otherwise the message waits in hmap until MsgHandler gets the details under
			// LOADING_PRODUCT_COMPLETE and writes it.
			final String[] cmess=txtMessage.split(":");
			if(cmess.length >= 2) {
				final String _orderid = cmess[0];
				final String _sign = cmess[1];
				hmap.put(_orderid, MysendMsg);
				new Thread(new Runnable() {
					@Override
					public void run() {
						InputStream crt_in = MengQConfig.getCerIn(null);
						ArrayList<String[]> PostKeyValue = new ArrayList<>();
						PostKeyValue.clear();
						String[] action = {"OPERATION", "get_order_id"};
						String[] aorderid = {"id", _orderid};
						String[] asign = {"sign", _sign};
						PostKeyValue.add(aorderid);
						PostKeyValue.add(asign);
						PostKeyValue.add(action);
						HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getorderinfo, crt_in, MsgHandler, PostKeyValue, null, null, null, LoadingMessage.LOADING_PRODUCT_COMPLETE, usershare.getStringInfo("CEMUNGSESSION"));
					}
				}).start();
			}
		} else {
				 // Every type other than an order is written at once with isRead 2, and the
				 // contact list with its new summary is saved.
				 MessageUtils.Write2DataFile(UserInfo.getUid(), MysendMsg, _sendMsg, isRead, true);
				 UsersChatListsObj muserchatlistsobj = new UsersChatListsObj(UsersChatList, MapUsersChatList, UserId,  null);
				 muserchatlistsobj.getXmlfetch().domSaveFlushToXmlDataFile(true);
		}
	}

	
	/************************************************************************************
	 *
	 * @Description:在指定位置插入新内容，原有的后续内容顺延写在新内容之后；
	 * is_start_form_head 为 false 时 write_positon 从文件尾部往前计算
	 ***********************************************************************************/
	protected synchronized boolean WriteData2File(String UserId,String FriendId,int write_positon , String write_content , 
			boolean is_start_form_head){	
		// Inserts write_content into the user's per-contact file at a byte offset and shifts
		// everything after it. A missing file is created as "<root></root>"; the tail from the
		// offset is read, the new bytes are written there, and the tail follows them. With
		// is_start_form_head false the offset counts from the end: in the 13-byte "<root></root>",
		// position 7 gives offset 6 and "<root>MSG</root>". Returns false on an IO error, and
		// synchronized keeps two inserts on this activity from interleaving.
		String  _Message = write_content;
		boolean Is_W_Success = false;
		try {

			File CacheDir = new File(MengQConfig.MengQDataDir+"/"+UserId);
			if(!CacheDir.exists()){CacheDir.mkdirs();}
			File _DataUsersChatMessages = new File(MengQConfig.MengQDataDir+"/"+UserId+"/"+FriendId); 
			if(!_DataUsersChatMessages.exists()){
				String XMLHead = "<root></root>";
				FileWriter fwriteWriter = new FileWriter(MengQConfig.MengQDataDir+"/"+UserId+"/"+FriendId, 
						false); 
				fwriteWriter.write(XMLHead, 0, XMLHead.length());
				fwriteWriter.flush();
				fwriteWriter.close();
			}

			RandomAccessFile raf = new RandomAccessFile(MengQConfig.MengQDataDir+"/"+UserId+"/"+FriendId, 
					"rw");
			int StartByte = write_positon;
			if(!is_start_form_head){StartByte = (int) (raf.length() - StartByte);}
			long _BuffLen = raf.length() - StartByte;
			// Offsets are in bytes and the text is encoded as UTF-8, so each CJK character takes
			// three bytes.
			byte[] _data = _Message.getBytes("UTF-8");
			int _MsgLen = _data.length;
			int buffLen = (int) _BuffLen;
			byte[] _data_old = new byte[buffLen];
			// 先读出插入点之后的原有内容
			raf.seek(StartByte);
			raf.read(_data_old, 0, (int)_BuffLen);
			System.out.println("随机读写文件db1  长度："+_data.length + " 尾部："+StartByte+ "" + new String(_data_old,"UTF-8").toString());
			raf.seek(StartByte);
			raf.write(_data,0,_MsgLen);
			System.out.println("随机读写文件FilePointer:"+raf.getFilePointer());
			raf.write(_data_old, 0, _data_old.length);
			raf.close();
			Is_W_Success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Is_W_Success = false;
		} catch (IOException e) {
			e.printStackTrace();
			Is_W_Success =  false;
		}
		return Is_W_Success;
	}

	/**
	 * Clears the open chat id before closing. Any exception from unbinding bindservice is
	 * swallowed, so super.finish() still runs.
	 */
	@Override
	public void finish() {
		ChatFriendId = "";
		try{
			bindservice.unbind();
		}catch(Exception e){}
		super.finish();
	}
	@Override
	protected void onDestroy() {
		// The binding made in onCreate ends with this screen.
		unbindService(conn);
		super.onDestroy();
	}
	/**
	 * Re-attaches the list view to the binder and asks it for system messages. It then refreshes
	 * the title and the rows from the binder's map, in case the contact's name changed while the
	 * screen was away.
	 */
	@Override
	protected void onResume() {
		if(binder!=null){
			binder.setChatMessageWindow(ListViewMengQMessageBox);
			binder.getMengQSysMessages();
		}
		if(MengQChatTitle!=null&&binder.getMapUsersChatList().get("USER"+chatFriend.getUserId())!=null){
			MengQChatTitle.setText(binder.getMapUsersChatList().get("USER"+chatFriend.getUserId()).getName());
			AdapterMengQMessage.notifyDataSetChanged();
		}
		super.onResume();
	}
   /**
    * Back first closes the video player and returns to portrait. With no player shown, it tells
    * the service no chat is open ("0"), removes the adapter from it and finishes; in both cases
    * playing audio is stopped and released and video playback is stopped. Volume keys change the
    * music stream with UI and sound, the camera key shows a toast and falls through to default
    * handling, and the other listed keys are consumed by returning true.
    */
   @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean  flag =  true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_CALL: //拨号键
			break;
		case KeyEvent.KEYCODE_STAR:
			break;
		case KeyEvent.KEYCODE_SYM:
			break;
		case KeyEvent.KEYCODE_BACK: //退出
			if (MengQplayerVideoLayout.getVisibility() == View.VISIBLE) {//切屏
					MengQChat.setVisibility(View.VISIBLE);
					MengQplayerVideoLayout.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				binder.setChatFriendId("0");
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%  userChatMessageList size=(" + userChatMessageList.size() + ")");
				binder.setAdapterMessage(null);
				finish();
			}
			if (audioPlayer != null && audioPlayer.isPlaying()) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
			}
			if (MengQplayerVideo != null) {
				MengQplayerVideo.pause();
				MengQplayerVideo.stopPlayback();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			ToastUtil.show(MengQTalk.this, "按下摄像头快门键！");
			// 继续交给默认处理
		default:
			flag =super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

}
