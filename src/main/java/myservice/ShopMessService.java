/*
 * Keeps a message-queue subscription (qpidsrv) open for the logged-in user and turns each incoming
 * JSON message into a ChatMessage that ConsumMsgs dispatches by its user type. Chat messages
 * update the chat lists, adapters and views that bound activities hand in through the binder, and
 * are stored to data files. Product-order messages are first completed over HTTPS through
 * MsgHandler, and messages about a login on another device stop receiving and broadcast a dialog
 * request. Update notices show a notification that leads to an APK download and, after a signature
 * check, an install. onCreate opens the connection and recvmess waits until the binder has set
 * userId and the connection reports open before subscribing, so the binder setters must run before
 * messages arrive.
 */
package myservice;

import activity.base.BaseActivity;
import activity.gaodemap.MapActivity;
import activity.gaodemap.OrderlListAdapter;
import activity.talk.base.AdapterMessage;
import activity.talk.base.ChatGpMember;
import activity.talk.base.ChatGroups;
import activity.talk.base.ChatMessage;
import activity.talk.base.LoadAnonymousFriendData;
import activity.talk.base.LocalUsersLoginInfo;
import activity.talk.base.MengQSysManager;
import activity.talk.base.MengQSysMsg;
import activity.talk.base.MessageUtils;
import activity.talk.base.TrigVibrate;
import activity.talk.base.User2Friends;
import activity.talk.base.UsersChatLists;
import activity.talk.base.UsersChatListsObj;
import activity.talk.base.myAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cemung.anmaster.R;

import datetime.DateTime;

import http.HttpsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import mytimetask.CustomTimer;

import org.json.JSONException;
import org.json.JSONObject;

import qpid.qpidsrv;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

/**
 * The Handler fields are anonymous subclasses built with the no-argument constructor while the
 * service is created, so they bind to that thread's looper and their handleMessage runs there.
 */
@SuppressLint("HandlerLeak")
public class ShopMessService extends Service {


	public interface OnMessageReceived {
		void onMessage(String message);
	}

	public interface CallBack {
		void onChangeData(String data);
	}
	public interface InitialView {
		void Initial(RemoteViews notice);
	}

	private CallBack callback = null;
	private OnMessageReceived MessageCallback = null;
	private InitialView InitView = null;
	/**
	 * Mirrors the open state reported by qpidsrv's connection listener; subscribing waits for it,
	 * and every stop path clears it.
	 */
	private boolean isopen = false ;
	/**
	 * Cleared when another login or device is detected and in onDestroy; MsgRecvThread subscribes
	 * only while it is false.
	 */
	private boolean IsWaitingMsg = true;

	/**
	 * Each bind gets a new binder, but every binder reads and writes the same service fields.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new binder();
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		return true;

	}

	/**
	 * This phone's device id, or null when it gives none: getDeviceId needs READ_PHONE_STATE and
	 * can throw or return null.
	 */
	public static String getDeviceId(TelephonyManager tm) {
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the installed versionName rather than a version code. Example: with versionName
	 * "2.1", true gives "2.1" and false gives "app_v-2.1". If the package lookup throws, false
	 * gives a fixed error text and true gives "".
	 */
	public static String getVersion(boolean JUST_VERSION_CODE) {
		String versionName;
		try {
			PackageManager manager = BaseActivity.maincontent.getPackageManager();
			PackageInfo info = manager.getPackageInfo(BaseActivity.maincontent.getPackageName(), 0);
			versionName = info.versionName;
			if (JUST_VERSION_CODE == false) {
				versionName = "app_v-" + versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (JUST_VERSION_CODE == false) {
				versionName = "没有正确读取版本号";
			}
			else {
				versionName = "";
			}
		}
		return versionName;
	}



	/**
	 * Set once the timer in recvmess has subscribed and cleared by restartrecvmess, so a fresh
	 * timer subscribes again.
	 */
	private boolean istimetalkrun = false ;
	private ExecutorService CacheThreadPool = Executors.newCachedThreadPool();
	public static final int CACHESIZE = 10;
	public static final int MIN_WRITE_COUNT = 20;
	private int unwrite_cnt = 0;
	private LinkedBlockingQueue<String> MessagesCache = new LinkedBlockingQueue<String>();
	private boolean _IsConsumCacheMsg = false;
	private int _Consum_Count = MIN_WRITE_COUNT;
	/**
	 * Plays the tone for other senders, wakes the screen except for type 99, then branches on the
	 * user type. MengQSysMessages must hold at least one entry, since its first element supplies
	 * the tone, vibrate and update settings.
	 */
	protected void ConsumMsgs(ChatMessage CMsg) {

		if (CMsg != null) {
			int utype = CMsg.getUtype();
			System.out.println("==========ShopMessSservice=========" + MengQSysMessages) ;
			if (!CMsg.getSender().equals(userId)) {
				PlayerVoiceAsset(MengQSysMessages.get(0).getEnableTone());
			}
			// Type 99 messages skip the wake-up here and are then ignored by the switch.
			if (utype != 99) {
				// 唤醒屏幕
				wakeAndUnlock2(true);
				// The keyguard is re-enabled and the wake lock released right after they are
				// taken, so this only triggers the wake-up and does not keep the screen on.
				wakeAndUnlock2(false);
			}
			switch (utype) {
				// Types 1 and 7 both go through MessageRecv, which does more than vibrate only for
				// type 1.
				case 1:
				case 7:
					MessageRecv(CMsg);
					if (AdapterMengQChatList != null) {
						AdapterMengQChatList.notifyDataSetChanged();
					}
					if (AdapterMengQMessage != null) {
						AdapterMengQMessage.notifyDataSetChanged();
					}
					break;
				// When the sender is this user, the break inside the if is not reached and control
				// falls into case 5/9, which just breaks, so the user's own type 2 messages are
				// dropped.
				case 2:
					if (!CMsg.getSender().equals(userId)) {
						MessageRecv(CMsg);
						if (AdapterMengQChatList != null) {
							AdapterMengQChatList.notifyDataSetChanged();
						}
						if (AdapterMengQMessage != null) {
							AdapterMengQMessage.notifyDataSetChanged();
						}
						break;
					}
				case 5:
				case 9:
					break;
				// The content is a login timestamp from the other device. If the stored
				// "logintime" is smaller, this device logged in earlier and shuts down; for
				// example stored 1000 against 1005 shuts down, while equal values keep running. A
				// non-numeric value makes parseInt throw NumberFormatException, which this method
				// does not catch.
				case 50: /*一用户多设备登陆发送此消息，客户端做相应处理 */
					if(UserInfos==null){
						UserInfos=new UserSharePerference(this);
					}
					if(UserInfos.getStringInfo("logintime")!=null){
						int timestamp=Integer.parseInt(UserInfos.getStringInfo("logintime"));
						if(timestamp<Integer.parseInt(CMsg.getContent())){
							IsWaitingMsg = false;
							if (qpidrecv != null && isopen) {
								qpidrecv.stoprecvmess();
								isopen = false;

							}
							// The shutdown is posted to showdialog rather than done here, so
							// unbinding and stopping services run from that handler.
							Message msg = new Message();
							msg.what = 50;
							showdialog.sendMessage(msg);
						}
					}
					break;
				case 99:
					break;
				// Order notices share one dialog: if it exists and is showing, the message is
				// appended; if it exists but is hidden, the list restarts with this message and
				// the dialog is shown again. Otherwise the dialog is built with
				// BaseActivity.maincontent as its context, since a dialog needs an activity
				// window.
				case 240:
					if(orderlistDiaolog!=null&&orderlist!=null&&oladapter!=null){
						if(orderlistDiaolog.isShowing()){
							ordermesslist.add(CMsg);
							oladapter.notifyDataSetChanged();
						}else {
							ordermesslist.clear();
							ordermesslist.add(CMsg);
							oladapter.notifyDataSetChanged();
							orderlistDiaolog.show();
						}
					}else {
						AlertDialog.Builder waitelistDialog = new AlertDialog.Builder(BaseActivity.maincontent);
						View view = LayoutInflater.from(BaseActivity.maincontent).inflate(R.layout.waiting_list_dialog, null, false);
						waitelistDialog.setView(view);
						close = (TextView) view.findViewById(R.id.close);
						orderlist = (ListView) view.findViewById(R.id.orderlist);
						ordermesslist = new ArrayList<ChatMessage>();
						ordermesslist.clear();
						ordermesslist.add(CMsg);
						oladapter = new OrderlListAdapter(this, ordermesslist);
						orderlist.setAdapter(oladapter);
						// Close empties the list and dismisses, but keeps the dialog fields so the
						// next type 240 message reuses this dialog.
						close.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ordermesslist.clear();
								oladapter.notifyDataSetChanged();
								// 不能这里置空，只能在activity结束的时候置空
								orderlistDiaolog.dismiss();
							}
						});
						orderlistDiaolog = waitelistDialog.create();
						// Not cancelable, so only the close view dismisses it.
						orderlistDiaolog.setCancelable(false);
						orderlistDiaolog.show();
					}
					break;
				case 250:
					TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
					String IMEI = getDeviceId(tm);
					// A device id other than this one's (a phone without an id announces none)
					// means the same user is active elsewhere. Receiving stops, IsWaitingMsg is
					// cleared and the shutdown dialog is requested, the same as in case 50.
					if(!CMsg.getContent().equals(IMEI)){
						IsWaitingMsg = false;
						if (qpidrecv != null && isopen) {
							qpidrecv.stoprecvmess();
							isopen = false;
						}
						Message msg = new Message();
						msg.what = 50;
						showdialog.sendMessage(msg);
					}
					break;
				// Constructing MyNotification with the message content is all this case does; the
				// instance is not kept.
				case MengQConfig.ANMASTER_LOCAL_SYSTEM_NOTIFY:
					System.out.println("================ msgconsum for 252==================");
					new MyNotification(this, "", CMsg.getContent(), R.mipmap.anlogo);
					break;
				// The receiver field carries the new release's version name. For example,
				// installed "2.1" with receiver "2.2" shows the update notification, vibrates and
				// sets isUpdate to 1 on the first system message; receiver "2.1" does nothing.
				case MengQConfig.ANMASTER_APPUPDATE_NOTIFY:
					if (!getVersion(true).equals(CMsg.getReceiver())) {
						updata_app_mes(CMsg.getContent());
						new TrigVibrate(this, MengQSysMessages.get(0).getEnableVibrate()).Trig();
						MengQSysMessages.get(0).setIsUpdate(1);
					}
						break;
				// Any other type is handed to MengQSysManager together with all shared lists,
				// adapters, the notice badge and the certificate stream from the asset
				// "cemung.crt". If opening the asset fails the message is not handed over, but the
				// adapters are still refreshed.
				default:
					new TrigVibrate(this, MengQSysMessages.get(0).getEnableVibrate()).Trig();
					try {
						InputStream crt_in=getAssets().open("cemung.crt");
						new MengQSysManager(MapUsersChatList, UsersChatList, UserInfoList, userChatMessageList,
								MengQSysMessages, AdapterMengQChatList, AdapterMengQMessage, RedPoint_newNotice,crt_in) {
							@Override
							public void onCompleteSysMessage(ChatMessage chatMessage) {

							}
						}.MengQSysMessageRecv(CMsg);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (AdapterMengQChatList != null) {
						AdapterMengQChatList.notifyDataSetChanged();
					}
					if (AdapterMengQMessage != null) {
						AdapterMengQMessage.notifyDataSetChanged();
					}
					break;
			}
		}
	}

	/**
	 * Handed to binding components. The setters store the caller's own list and view references,
	 * so MessageRecv and the callers mutate the same objects.
	 */
	public class binder extends Binder {
		/**
		 * Stops receiving without checking or clearing isopen.
		 */
		public void stopqpid(){
			qpidrecv.stoprecvmess();
		};

		public ShopMessService getMyservice() {

			return ShopMessService.this;
		}

		public void setChatMessageWindow(ListView chatWindow) {
			ChatMessageWindow = chatWindow;
		}

		public ListView getChatMessageWindow() {

			return ChatMessageWindow;
		}

		public void setUserChatMessageList(ArrayList<ChatMessage> UserChatMessageList) {
			userChatMessageList = UserChatMessageList;
		}

		public ArrayList<ChatMessage> getUserChatMessageList() {

			return userChatMessageList;
		}

		public void setUsersChatList(ArrayList<UsersChatLists> usersChatList) {
			UsersChatList = usersChatList;
		}

		public ArrayList<UsersChatLists> getUsersChatList() {

			return UsersChatList;
		}

		public void setMapUsersChatList(HashMap<String, UsersChatLists> mapUsersChatList) {
			MapUsersChatList = mapUsersChatList;
		}

		public HashMap<String, UsersChatLists> getMapUsersChatList() {

			return MapUsersChatList;
		}

		public qpidsrv getQpidrecv() {
			return qpidrecv;
		}

		public void setUserInfoList(ArrayList<LocalUsersLoginInfo> userInfoList) {
			UserInfoList = userInfoList;
		}

		public ArrayList<LocalUsersLoginInfo> getUserInfoList() {
			return UserInfoList;
		}

		public void setMengQSysMessages(ArrayList<MengQSysMsg> mengQSysMessages) {
			MengQSysMessages = mengQSysMessages;
		}

		public ArrayList<MengQSysMsg> getMengQSysMessages() {

			return MengQSysMessages;
		}

		public void setUserInfo(LocalUsersLoginInfo userInfo) {
			UserInfo = userInfo;
		}

		public LocalUsersLoginInfo getUserInfo() {
			return UserInfo;
		}

		public void setAdapterMessage(AdapterMessage adpM) {
			AdapterMengQMessage = adpM;
		}

		public void setAdapterMengQChatList(myAdapter<UsersChatLists> adpC) {
			AdapterMengQChatList = adpC;
		}

		public void setUserId(String id) {
			userId = id;
		}

		public String getUserId() {
			return userId;
		}

		public void setChatFriendId(String FriendId) {
			chatFriendId = FriendId;
		}

		public String getChatFriendId() {
			return chatFriendId;
		}

		public ShopMessService getMainService() {
			return MainService;
		}

		public void setMainService(ShopMessService cserv) {
			MainService = cserv;
		}

		/**
		 * Opens tone/msgcome.wav from assets into the descriptor that PlayerVoiceAsset reuses, so
		 * later tones skip reopening the asset.
		 */
		public void setToneDescriptor(int toneIndex) {
			try {
				ToneDescriptor = getAssets().openFd("tone/msgcome.wav");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void setRedPoint_JishiIndex(TextView rdpoint_msg) {
			RedPoint_JishiIndex = rdpoint_msg;
		}

		public TextView getRedPoint_JishiIndex() {
			return RedPoint_JishiIndex;
		}

		/**
		 * Stops an open subscription, clears istimetalkrun, reopens the connection and starts a
		 * new timer that will subscribe again once userId and isopen allow. qpidrecv must be
		 * non-null here because openconnection is called without a check.
		 */
		public void restartrecvmess(){
			if (qpidrecv != null && isopen) {
				qpidrecv.stoprecvmess();
				isopen = false;
			}
			istimetalkrun = false ;
			qpidrecv.openconnection();
			recvmess();

		}

		public boolean getIsWaitingMsg() {
			return IsWaitingMsg;
		}

		/**
		 * Whatever value is passed, receiving is stopped whenever the connection object exists.
		 */
		public void setIsWaitingMsg(boolean IsWaitingMsg) {
			ShopMessService.this.IsWaitingMsg = IsWaitingMsg;
			if (qpidrecv != null) {
				qpidrecv.stoprecvmess();
				isopen = false;
			}
		}

		public void setRedPoint_newNotice(TextView rdpoint_newNotice) {
			RedPoint_newNotice = rdpoint_newNotice;

		}

		public TextView getRedPoint_newNotice() {
			return RedPoint_newNotice;
		}

		public void setRedPoint_JishiIndex_MsgCnt(int count) {
			RedPoint_JishiIndex_MsgCnt = count;
		}


		/**
		 * Unlike restartrecvmess, subscribes immediately with the current userId without waiting
		 * for isopen, and does not announce the device id.
		 */
		public void restartMsgServ(){
			if (qpidrecv != null && isopen) {
				qpidrecv.stoprecvmess();
				isopen = false;
			}
			if (qpidrecv != null) {
				qpidrecv.openconnection();
				qpidrecv.MengQRecvMessage("CJ2Q" + userId, userId,_HandlerCacheMessage);
			}
		}
	}

	private TextView RedPoint_JishiIndex;
	/**
	 * Counts messages that lit the chat badge in MessageRecv; the binder can overwrite it.
	 */
	private int RedPoint_JishiIndex_MsgCnt = 0;
	private ShopMessService MainService;
	private ArrayList<ChatMessage> ordermesslist;
	private OrderlListAdapter oladapter;
	private ListView orderlist;
	private TextView close ;
	private AlertDialog orderlistDiaolog;
    private String userId = null;
	private String chatFriendId = null;
	/**
	 * Product-order messages waiting for their order details, keyed by order id; MessageRecv puts
	 * them here and MsgHandler removes them when the HTTPS reply arrives.
	 */
	private HashMap<String, ChatMessage> hmap = new HashMap<String, ChatMessage>();
	/**
	 * Receives the order-detail reply posted with what 7. Only state 1 with a non-blank "data"
	 * object is used; every listed key must be present, or JSONException is thrown and caught
	 * below.
	 */
	private Handler MsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 7: {
					String response = msg.getData().getString("data");
					if (response != null) {
						try {
							if(!response.equals("")) {

								JSONObject MsgObj = new JSONObject(response);
								int state = MsgObj.getInt("state");

								switch (state) {
									case 1: {
										String pinfo = MsgObj.getString("data");
										if (pinfo != null && !pinfo.trim().equals("")) {
											JSONObject jpinfo = new JSONObject(pinfo);
											String st = jpinfo.getString("st");
											String spid = jpinfo.getString("spid");
											String score = jpinfo.getString("score");
											String cmt = jpinfo.getString("cmt");
											String dt = jpinfo.getString("dt");
											String bt = jpinfo.getString("bt");
											String ft = jpinfo.getString("ft");
											String ckt = jpinfo.getString("ckt");
											String onm = jpinfo.getString("onm");
											String mobile = jpinfo.getString("mobile");
											String itfee = jpinfo.getString("itfee");
											String aid = jpinfo.getString("aid");
											String dsp = jpinfo.getString("dsp");
											String subdt = jpinfo.getString("subdt");
											String imgfile = jpinfo.getString("imgfile");
											String ct = jpinfo.getString("ct");
											String orderid = jpinfo.getString("id");
											// The order id from the reply takes the parked message
											// out of hmap, then its content is extended with
											// ':'-separated fields. Example: content "8842:ab12"
											// with dsp "Tea", itfee "5", onm "Shop" and imgfile
											// "a.jpg" becomes "8842:ab12:Tea:5:Shop:a.jpg".
											ChatMessage msage = hmap.remove(orderid);
											String cont = msage.getContent() + ":" + dsp + ":" + itfee + ":" + onm + ":" + imgfile;
											msage.setContent(cont);
											System.out.println("我要保存3");
											// The completed message is written and the chat-list
											// XML flushed only now, which is why MessageRecv skips
											// saving product orders.
											MessageUtils.Write2DataFile(userId, msage, null, 1, false);
											(new UsersChatListsObj(UsersChatList,
												MapUsersChatList, userId, null)).getXmlfetch().domSaveFlushToXmlDataFile(true);
											if (AdapterMengQChatList != null) {
												AdapterMengQChatList.notifyDataSetChanged();
											}
											if (AdapterMengQMessage != null) {
												AdapterMengQMessage.notifyDataSetChanged();
											}
											if (ChatMessageWindow != null) {
												// Scrolls the open chat window to its last message.
												ChatMessageWindow.setSelection(userChatMessageList.size() - 1);
											}
										}
										break;
									}
								}
							}
						} catch (JSONException e) {
							System.out.println("消息数据格式不正确！");
							e.printStackTrace();
						}

					}
				}
			}
		}
	};
	private ArrayList<UsersChatLists> UsersChatList = new ArrayList<UsersChatLists>();
	/**
	 * Holds the same UsersChatLists objects as UsersChatList, keyed by "USER" plus the user id;
	 * MessageRecv adds to both together.
	 */
	private HashMap<String, UsersChatLists> MapUsersChatList = new HashMap<String, UsersChatLists>();
	private ArrayList<MengQSysMsg> MengQSysMessages;
	private ArrayList<LocalUsersLoginInfo> UserInfoList;
	private ArrayList<ChatMessage> userChatMessageList;
	private LocalUsersLoginInfo UserInfo = null;
	private AdapterMessage AdapterMengQMessage;
	private myAdapter<UsersChatLists> AdapterMengQChatList;
	private TextView RedPoint_newNotice;
	private ListView ChatMessageWindow;
	private qpidsrv qpidrecv;
	/**
	 * Preference store that supplies "logintime" for type 50 checks and "CEMUNGSESSION" for order
	 * requests; ConsumMsgs recreates it if it is null.
	 */
	private UserSharePerference UserInfos=new UserSharePerference(this);

	@SuppressLint("HandlerLeak")
	private Handler _HandlerCacheMessage = new Handler() {
		public void handleMessage(Message msg) {
			String response = msg.getData().getString("txtMsg");
			if (response != null && !response.equals("")) {
				if (response != null) {
					try {
						if (!response.equals("")) {

							JSONObject MsgObj = new JSONObject(response);
							String sender = MsgObj.getString("sender");
							String receiver = MsgObj.getString("receiver");
							String subject = MsgObj.getString("subject");
							String content = MsgObj.getString("content");
							String potrait = MsgObj.getString("potrait");
							// msg.obj must carry the message time as a Long in milliseconds; it
							// becomes the formatted datetime of the ChatMessage.
							long MsgTime = (Long) msg.obj;
							int MsgType = MsgObj.getInt("MsgType");
							int Utype = MsgObj.getInt("Utype");
							Date systemTime = new Date(MsgTime);
							// The local id is the receive time in milliseconds, not a value from
							// the message.
							long msgId = System.currentTimeMillis();
							String datetime = DateTime.getDataTime(MsgTime);

							System.out.println("#_HandlerCacheMessage 44内部接收处理消息!!! ################");
							System.out.println("[[Recv Message Handler  (" + MsgTime + ")(" + datetime + ")]] " + response);
							int isRead = 0;
							ChatMessage ChatMsgss = new ChatMessage(msgId, subject, content, sender, receiver, MsgType,
								Utype, potrait, datetime, isRead);

							_Consum_Count++;
							ConsumMsgs(ChatMsgss);
							System.out.println("#ShopMessService内部接收处理消息!!! ################");


						}
					} catch (JSONException e) {
						System.out.println("消息数据格式不正确！");
						e.printStackTrace();
					}
				}

			}
		}
	};

	/**
	 * The same id is used to post, update and finally cancel the update notification, so each
	 * notify replaces the previous one.
	 */
	private static final int NOTIFY_ID = 0;
	// 通知栏
	RemoteViews SystemView;
	Notification sysnotification;
	NotificationManager sysNotificationManager;
	AppDownload appdownload;
	// 电源设置
	KeyguardManager km;
	KeyguardManager.KeyguardLock kl;
	PowerManager pm;
	PowerManager.WakeLock wl;

	/**
	 * Handles the shutdown request from types 50 and 250: unbinds and stops the services
	 * referenced by MapActivity, ignoring any exception such as one for a connection that is not
	 * bound, then broadcasts with extra sendmsg=showdailog so a receiver can show the dialog.
	 */
	private Handler showdialog=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what==50){
				try {
					unbindService(MapActivity.conn);
					stopService(MapActivity.intentservice);
					stopService(MapActivity.sessionservice);
				} catch (Exception e) {

				}
				Intent startMain=new Intent("发送广播");
				startMain.putExtra("sendmsg", "showdailog");
				sendBroadcast(startMain);
			}
		}
	};
	/**
	 * The timer starts before the listener is registered; it keeps polling, and subscribes only
	 * after the listener has set isopen to true.
	 */
	@Override
	public void onCreate() {
		qpidrecv = new qpidsrv(this);
		qpidrecv.openconnection();
		recvmess();
		qpidrecv.setonConnChangedListener(new qpidsrv.OnConnChangedListener() {
			@Override
			public void connChanged(boolean coonchange) {
				isopen = coonchange;
			}
		});
		super.onCreate();
	}
	private CustomTimer ReceiverTimer;
	//消息接收的实现.
	public void recvmess(){
		ReceiverTimer = new CustomTimer(this) {
			@Override
			protected void MyUITask(Context context) {
				if (userId != null && istimetalkrun == false && isopen) {
					istimetalkrun = true;
					qpidrecv.MengQRecvMessage("CJ2Q" + userId, userId, _HandlerCacheMessage);
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String IMEI = getDeviceId(tm);
					// Announces this device's id, when it has one, to the user's own queue as a
					// type 250 message. Every device of the same user receives it. In ConsumMsgs
					// case 250 the sending device sees its own id and keeps running; any other
					// device sees a different id and shuts its receiver down.
					if (IMEI != null)
						qpidrecv.MengQSendMessage("", IMEI, userId, userId, "250", "250", "");
					ReceiverTimer.stopTask();
				}
			}
		};
		ReceiverTimer.startTask(0, 200);
	}

	public CallBack getCallback() {
		return callback;
	}

	public void setCallback(CallBack callback) {
		this.callback = callback;
	}
	public OnMessageReceived getMessageCallback() {
		return MessageCallback;
	}

	public void setMessageCallback(OnMessageReceived messageCallback) {
		this.MessageCallback = messageCallback;
	}

	public InitialView getInitView() {
		return InitView;
	}

	public void setInitView(RemoteViews initView) {
		this.InitView = (InitialView) initView;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}
	/**
	 * Marks the service as not waiting and stops an open subscription before the service is torn
	 * down.
	 */
	public void onDestroy() {
		System.out.println("停止服务。。。");
		IsWaitingMsg = false;
		if (qpidrecv != null && isopen) {
			qpidrecv.stoprecvmess();
			isopen = false;
		}
		super.onDestroy();
	}

	//接收处理客户消息。。。。。
	public void MessageRecv(ChatMessage RecvMsg) {
		int utype = RecvMsg.getUtype();
		int msgtype=RecvMsg.getMsgType();
		String mess=RecvMsg.getContent();
		// Requires MengQSysMessages to hold at least one entry, since its first element supplies
		// the vibrate setting.
		new TrigVibrate(this, MengQSysMessages.get(0).getEnableVibrate()).Trig();
		if (utype == 1) {
			// currentFriendId keeps the friend whose chat is open (the field), while the local
			// chatFriendId shadows that field and holds the sender.
			String currentFriendId = this.chatFriendId;
			String chatFriendId = RecvMsg.getSender();
			String txtMessage = RecvMsg.getContent();
			int MsgType = RecvMsg.getMsgType();
			String tmpMsg = MsgTranslate(txtMessage, MsgType);
			String _lastChatMsg = tmpMsg;
			// Previews longer than 18 characters are cut; for example a 25-character text keeps
			// its first 18 characters plus "..".
			if (tmpMsg.length() > 18) {
				_lastChatMsg = tmpMsg.substring(0, 18) + "..";
			}

			// The badge is lit when there is no chat window, when the window is visible, or when
			// it is hidden and another friend's chat is current. For any positive count, the
			// number written first is replaced by "...".
			if (ChatMessageWindow == null || ChatMessageWindow.getVisibility() == View.VISIBLE || (ChatMessageWindow.getVisibility() != View.VISIBLE && this.chatFriendId != null && !this.chatFriendId.equals(chatFriendId))) {
				RedPoint_JishiIndex_MsgCnt++;
				RedPoint_JishiIndex.setText("" + RedPoint_JishiIndex_MsgCnt);
				if (RedPoint_JishiIndex_MsgCnt > 0 && RedPoint_JishiIndex_MsgCnt < 100) {
					RedPoint_JishiIndex.setText("...");
					RedPoint_JishiIndex.setVisibility(View.VISIBLE);
				} else {
					if (RedPoint_JishiIndex_MsgCnt >= 100) {
						RedPoint_JishiIndex.setText("...");
						RedPoint_JishiIndex.setVisibility(View.VISIBLE);
					} else {
						RedPoint_JishiIndex.setVisibility(View.GONE);
					}
				}
			}

			int isRead = 1;
			System.out.println("MapUserBookLists.get(" + chatFriendId + ") = ");
			// No "USER" plus sender entry means the sender is unknown locally, so the friend data
			// is loaded before the message is stored.
			if (MapUsersChatList.get("USER" + RecvMsg.getSender()) == null ) {
			    try {

					InputStream crt_in=getAssets().open("cemung.crt");
                    (new LoadAnonymousFriendData(currentFriendId, chatFriendId, RecvMsg, crt_in) {

                        @Override
                        protected void onLoadFriendDataComplete(String ChatGroupId, String currentFriendId, ChatGroups chatGroup, UsersChatLists usersChatLists, ChatMessage chatMessage) {
                        }

                        @Override
                        protected void onLoadFriendDataComplete(String ChatGroupId, String currentFriendId, ChatGpMember chatGpMember, UsersChatLists usersChatLists, ChatMessage chatMessage) {
                        }

                        // Adds a chat-list entry if the sender is still missing, builds a read
                        // copy with unescaped content, appends it to the open conversation when
                        // the sender is the current friend, refreshes views, bumps the unread
                        // count, sorts the list and sets the preview.
                        @Override
                        protected void onLoadFriendDataComplete(String currentFriendId, UsersChatLists mUsersChatLists, ChatMessage chatMessage) {
							String textMsg = MsgTranslate(chatMessage.getContent(), chatMessage.getMsgType());
							String _lastChatMsg = textMsg;
							if (textMsg.length() > 18) {
								_lastChatMsg = textMsg.substring(0, 18) + "..";
							}
							if (MapUsersChatList.get("USER" + chatMessage.getSender()) == null) {
								UsersChatLists anonUserChat = new UsersChatLists(mUsersChatLists.getUserId(),
									mUsersChatLists.getName(), mUsersChatLists.getLoginName(), mUsersChatLists.getPotrait(),_lastChatMsg, DateTime.getDataTime(), 1);

								MapUsersChatList.put("USER" + mUsersChatLists.getUserId(), anonUserChat);
								UsersChatList.add(anonUserChat);
							}
							ChatMessage recvMsg = new ChatMessage(System.currentTimeMillis(), chatMessage.getSubject(),
								MessageUtils.MsgUnentity(chatMessage.getContent()), chatMessage.getSender(), chatMessage.getReceiver(), chatMessage
								.getMsgType(), chatMessage.getUtype(), chatMessage.getPotrait(), chatMessage.getDatetime(), 1);
							// 如果是当前聊天人的消息,即添加到userChatMessage
							if (chatMessage.getSender().equals(currentFriendId)) {
								userChatMessageList.add(recvMsg);
							}
							if(AdapterMengQChatList!=null){
								AdapterMengQChatList.notifyDataSetChanged();
							}
							if (AdapterMengQMessage != null) {
								AdapterMengQMessage.notifyDataSetChanged();
							}
							if (ChatMessageWindow != null) {
								ChatMessageWindow.setSelection(userChatMessageList.size() - 1);
							}
							// This condition reduces to: there is no chat window, or the sender is
							// not the friend whose chat is open.
							if (ChatMessageWindow == null || !chatMessage.getSender().equals(currentFriendId)
								|| (chatMessage.getSender().equals(currentFriendId) && ChatMessageWindow == null)) {
								int Cnt = MapUsersChatList.get("USER" + chatMessage.getSender()).getUnreadCnt();
								MapUsersChatList.get("USER" + chatMessage.getSender()).setUnreadCnt(Cnt + 1);
							}

							/* 对聊天列表排序 **/
							Collections.sort(UsersChatList);
							// 更新列表中的最新消息
							MapUsersChatList.get("USER" + chatMessage.getSender()).setLastestMsg(
								MessageUtils.MsgUnentity(_lastChatMsg));

							System.out.println("我要保存啊1");
							// Product-order content starts "orderid:sign", for example "8842:ab12"
							// gives id 8842 and sign ab12. The copy is parked in hmap and a
							// background thread posts id, sign and OPERATION=get_order_id with the
							// stored session; MsgHandler gets the reply as what 7 and saves it.
							// With fewer than two parts, the message is neither requested nor
							// saved.
							if(msgtype==MengQConfig.MESSAGE_PRODUCT_ORDER) {
								System.out.println("我要保存1");
								String[] cmess = mess.split(":");
								if (cmess.length >= 2) {
								final	String _orderid = cmess[0];
								final	String _sign = cmess[1];
								hmap.put(_orderid, recvMsg);
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												InputStream crt_in=getAssets().open("cemung.crt");
												ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
												PostKeyValue.clear();
												String[] action = {"OPERATION", "get_order_id"};
												String[] aorderid = {"id", _orderid};
												String[] asign = {"sign", _sign};
												PostKeyValue.add(aorderid);
												PostKeyValue.add(asign);
												PostKeyValue.add(action);
												HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getorderinfo, crt_in, MsgHandler, PostKeyValue, null, null, null, 7,UserInfos.getStringInfo("CEMUNGSESSION"));
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}).start();
								}
							}else{
								// Other message types are saved at once with read flag 1, and the
								// chat-list XML is flushed.
								MessageUtils.Write2DataFile(userId, chatMessage, null, 1, false);
								(new UsersChatListsObj(UsersChatList,
									MapUsersChatList, userId, null)).getXmlfetch().domSaveFlushToXmlDataFile(true);
								if (ChatMessageWindow != null && chatMessage.getSender().equals(currentFriendId)) {
									ChatMessageWindow.setSelection(userChatMessageList.size() - 1);
								}
							}
						}

						protected void onLoadFriendDataComplete(String currentFriendId, UsersChatLists usersChatLists, User2Friends user2Friend, ChatMessage chatMessage) {
                        }

                        @Override
                        protected void onLoadFriendDataComplete(String currentFriendId, UsersChatLists usersChatLists, String textMessage) {

                        }
                    }).LoadData();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
				// 更新列表中的最新消息
				MapUsersChatList.get("USER" + chatFriendId).setLastestMsg(
					MessageUtils.MsgUnentity(_lastChatMsg));

				// 存储该用户的联络人列表的配置文件
				(new UsersChatListsObj(UsersChatList,MapUsersChatList, userId, null)).getXmlfetch().domSaveFlushToXmlDataFile(true);
				// As in the callback, this reduces to: no chat window, or the sender is not the
				// friend whose chat is open.
				if (ChatMessageWindow == null || !RecvMsg.getSender().equals(this.chatFriendId) || (RecvMsg.getSender().equals(this.chatFriendId) && ChatMessageWindow == null)) {
					int Cnt = MapUsersChatList.get("USER" + chatFriendId).getUnreadCnt();
					MapUsersChatList.get("USER" + chatFriendId).setUnreadCnt(Cnt + 1);
				}

				ChatMessage recvMsg = new ChatMessage(System.currentTimeMillis(), RecvMsg.getSubject(),
					MessageUtils.MsgUnentity(txtMessage), RecvMsg.getSender(), RecvMsg.getReceiver(), MsgType, RecvMsg.getUtype(),
					RecvMsg.getPotrait(), RecvMsg.getDatetime(), isRead);

				// 如果是当前聊天人的消息,即添加到userChatMessage
				if (RecvMsg.getSender().equals(this.chatFriendId)) {
					userChatMessageList.add(recvMsg);
				}

                if(msgtype==MengQConfig.MESSAGE_PRODUCT_ORDER) {
					System.out.println("我要保存2");
					String[] cmess = mess.split(":");
					if (cmess.length >= 2) {
						final	String _orderid = cmess[0];
						final	String _sign = cmess[1];
                        hmap.put(_orderid,recvMsg);
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										InputStream crt_in=getAssets().open("cemung.crt");
										ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
										PostKeyValue.clear();
										String[] action = {"OPERATION", "get_order_id"};
										String[] aorderid = {"id", _orderid};
										String[] asign = {"sign", _sign};
										PostKeyValue.add(aorderid);
										PostKeyValue.add(asign);
										PostKeyValue.add(action);
										HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getorderinfo, crt_in, MsgHandler, PostKeyValue, null, null, null, 7,UserInfos.getStringInfo("CEMUNGSESSION"));
									} catch (IOException e) {
										e.printStackTrace();
									}

								}
							}).start();
					}
				}else{
					// Non-order messages are written at once with read flag 1; product orders wait
					// for MsgHandler as in the callback path.
					MessageUtils.Write2DataFile(userId, RecvMsg, null, isRead, false);

					if (AdapterMengQChatList != null) {
						AdapterMengQChatList.notifyDataSetChanged();
					}
					if (AdapterMengQMessage != null) {
						AdapterMengQMessage.notifyDataSetChanged();
					}
					if (ChatMessageWindow!=null && RecvMsg.getSender().equals(this.chatFriendId)) {
						ChatMessageWindow.setSelection(userChatMessageList.size() - 1);
					}
				}
            }
        }
	}

	/**
	 * Text messages keep their own text; each listed media type becomes a fixed bracketed label
	 * for the preview, and any unlisted type gives "", so its preview is empty.
	 */
	private String MsgTranslate(String txtMessage, int msgType) {
		String tmpMsg = "";
		switch (msgType) {
		case MengQConfig.MESSAGE_TEXT:
			tmpMsg = txtMessage;
			break;
		case MengQConfig.MESSAGE_PICTURE:
			tmpMsg = "[图片]";
			break;
		case MengQConfig.MESSAGE_VIDEO:
			tmpMsg = "[视频]";
			break;
		case MengQConfig.MESSAGE_RECORD:
			tmpMsg = "[声音]";
			break;
		case MengQConfig.MESSAGE_GIF:
			tmpMsg = "[Gif图片]";
			break;
		case MengQConfig.MESSAGE_LOCALFACES:
			tmpMsg = "[表情]";
			break;
		case MengQConfig.MESSAGE_PRODUCT_ORDER:
			tmpMsg = "[产品消息]";
			break;
		}
		return tmpMsg;
	}

	@SuppressLint("NewApi")
	public void updata_app_mes(String NotifiyTxt) {
		AppDownload.setendHandler(mHandler);
		String ns = Context.NOTIFICATION_SERVICE;
		sysNotificationManager = (NotificationManager) getSystemService(ns);
		sysnotification =  new NotificationCompat.Builder(this, MyNotification.channel(this))
				.setSmallIcon(R.mipmap.anlogo)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.anlogo))
				.build();
		System.out.println(">>>getPackageName" + getPackageName() + "    [" + NotifiyTxt + "]]");
		SystemView = new RemoteViews(getPackageName(), R.layout.update_app);

		SystemView.setImageViewResource(R.id.notifyLogo, R.mipmap.anlogo);
		SystemView.setTextViewText(R.id.text, NotifiyTxt);
		sysnotification.contentView = SystemView;

		Intent UpdateIntent = new Intent(this,AppDownload.class);
		PendingIntent intent_prev = PendingIntent.getBroadcast(this, 1, UpdateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		SystemView.setOnClickPendingIntent(R.id.DownLoadApk, intent_prev);
		sysNotificationManager.notify(NOTIFY_ID, sysnotification);
	}

	public void startdrownload(){
		// Swaps the download button for the progress bar and reposts the notification under the
		// same id so the change shows.
		SystemView.setViewVisibility(R.id.DownLoadApk, View.GONE);
		SystemView.setViewVisibility(R.id.progressBar1, View.VISIBLE);
		sysNotificationManager.notify(NOTIFY_ID, sysnotification);
	}

	private static final String saveFileName = MengQConfig.CacheDir + "anMaster.apk";
	int progress;
	private Thread downLoadThread;
	private boolean canceled;
	/**
	 * Case 0 switches the notification to progress mode and starts the download thread; case 1
	 * sets the bar to arg1 out of 100; case 2 marks completion, hides the bar, starts the install
	 * and removes the notification.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 0:
					startdrownload();
					downLoadThread = new Thread(mdownApkRunnable);
					downLoadThread.start();
					break;
				case 1:
					SystemView.setProgressBar(R.id.progressBar1, 100, msg.arg1, false);
					sysNotificationManager.notify(NOTIFY_ID, sysnotification);
					break;
				case 2:
					SystemView.setTextViewText(R.id.textView1, "更新完成");
					SystemView.setViewVisibility(R.id.progressBar1, View.GONE);
					sysNotificationManager.notify(NOTIFY_ID, sysnotification);
					installApk();
					sysNotificationManager.cancel(NOTIFY_ID);
					break;
			}
		};
	};

	/**
	 * Next percentage that triggers a progress message, so at most one update is sent per percent.
	 */
	private int lastRate = 0;

	/**
	 * Streams the APK in 1 KB chunks into saveFileName after deleting any old copy. Progress is
	 * the byte count over the content length, for example 102400 of 204800 bytes gives 50. The
	 * loop ends at end of stream or when canceled is set, and any IOException is printed and ends
	 * the download.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {

				URL url = new URL("http://downloads.example/apk/app.apk");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				if(ApkFile.exists()){
					ApkFile.delete();
				}
				FileOutputStream fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				progress = 0;

				do {

					int numread = is.read(buf);
					count += numread;
					// 更新进度条
					progress = (int) (((float) count / length) * 100);
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = progress;
					// 更新进度
					if (progress >= lastRate) {
						mHandler.sendMessage(msg);
						lastRate = progress + 1;
					}
					// read returns -1 at end of stream; the message is sent again as what 2 to
					// start the install, and canceled is set so the loop condition also ends.
					if (numread <= 0) {

						// 下载完成通知安装
						msg.what = 2;
						mHandler.sendMessage(msg);
						// 下载完了，cancelled也要设置
						canceled = true;
						break;
					}
					fos.write(buf, 0, numread);
				} while (!canceled);
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};


	/**
	 * true turns the screen on with a bright wake lock that causes a wake-up and disables the
	 * keyguard; false re-enables the keyguard and releases the lock taken by the last true call,
	 * so it must follow one.
	 */
	private void wakeAndUnlock2(boolean b) {
		if (b == true) {
			// 获取电源管理器对象
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright"); // 点亮屏幕
			wl.acquire();
			// 得到键盘锁管理器对象
			km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("unLock"); // 解锁
			kl.disableKeyguard();
		} else {
			kl.reenableKeyguard();
			wl.release();
		}
	}


	//安装程序
	private void installApk() {

		if (saveFileName.endsWith(".apk")) {
			String fileName = saveFileName;
			if (!hasOwnSignature(new File(fileName))) {
				return;
			}
			if (Build.VERSION.SDK_INT >= 24) {
				File file = new File(fileName);
				if (file.exists()) {
					Uri apkUri = FileProvider.getUriForFile(this, "com.cemung.anmaster" + ".fileprovider", file);
					System.out.println("======saveFileName:"+apkUri.toString());
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					install.setDataAndType(apkUri, "application/vnd.android.package-archive");
					startActivity(install);
				}
			}else{
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(new File(fileName)),
						"application/vnd.android.package-archive");
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			}
		}
	}


	/**
	 * Accepts the archive only if it exists, parses, carries signatures, has this app's package
	 * name and its signature array equals the installed one element by element; every other case
	 * returns false.
	 */
	private boolean hasOwnSignature(File apk) {
		if (!apk.exists()) {
			return false;
		}
		PackageManager manager = getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * At most one player is kept: each play stops and releases the previous one first.
	 */
	private MediaPlayer TonePlayer = null;
	private AssetFileDescriptor ToneDescriptor=null;
	/**
	 * Plays the tone from a file in the cache directory rather than from assets.
	 */
	public void PlayerVoice() {
		if (TonePlayer != null) {
			if (TonePlayer.isPlaying())
				TonePlayer.stop();
			TonePlayer.release();
			TonePlayer = null;
		}
		try {
			TonePlayer = new MediaPlayer();
			TonePlayer.setDataSource(MengQConfig.CacheDir + "/msgcome.wav");
			TonePlayer.prepare();
			TonePlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays only when OFF_ON is 1. The descriptor's offset and length are passed because an asset
	 * is a region inside the APK file, not a file of its own.
	 */
	public void PlayerVoiceAsset(int OFF_ON) {
		if (OFF_ON == 1) {
			if (TonePlayer != null) {
				if (TonePlayer.isPlaying())
					TonePlayer.stop();
				TonePlayer.release();
				TonePlayer = null;
			}
			try {
				if(ToneDescriptor == null) {
					ToneDescriptor = getAssets().openFd("tone/msgcome.wav");
				}
				TonePlayer = new MediaPlayer();
				TonePlayer.setDataSource(ToneDescriptor.getFileDescriptor(), ToneDescriptor.getStartOffset(), ToneDescriptor.getLength());
				TonePlayer.prepare();
				TonePlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			System.out.println("提示声音已经关闭");
		}
	}

	/**
	 * A thread that subscribes once for the current user and can be paused through mPauseLock.
	 */
	class MsgRecvThread extends Thread {
		public MsgRecvThread() {

		}

		private Object mPauseLock = new Object();
		private boolean mPauseFlag = false;

		public void onPause() {
			synchronized (mPauseLock) {
				this.mPauseFlag = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				this.mPauseFlag = false;
				// notify unblock thread T1
				mPauseLock.notifyAll();
			}
		}

		/**
		 * Blocks the calling thread while the pause flag is set until onResume's notifyAll; an
		 * exception from wait, such as an interruption, is printed and the method returns.
		 */
		private void pauseThread() {
			synchronized (mPauseLock) {
				// another thread T2 calls pause(),
				// T1 will block itself
				if (mPauseFlag) {
					try {
						// T1 is blocked !
						mPauseLock.wait();
					} catch (Exception e) {
						System.out.println("thread fails");
					}
				}
			}
		}

		public boolean isInterrupted() {
			return super.isInterrupted();
		}

		/**
		 * Runs once: it subscribes only when a user is logged in and IsWaitingMsg is false,
		 * setting the flag around the call so a second thread started meanwhile only logs.
		 */
		public void run() {

			/* 判断是否有用户登陆，如果有登陆则可以接收消息 */
			if (userId != null) {
				System.out.println(
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> SERVICE Reaceiving Message >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>CJ2Q"
						+ userId);

				if(!IsWaitingMsg){
					IsWaitingMsg = true;
					if(qpidrecv!=null) {
						System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$ 启动消息后台服务 [[CJ2Q" + userId
								+"]]   $$$$$$$$$$$$$$$$$$$$$$$$$$$$");
						qpidrecv.MengQRecvMessage("CJ2Q" + userId, userId, _HandlerCacheMessage);
						IsWaitingMsg = false;
						System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$ 启动消息后台服务退出 [[CJ2Q" + userId
								+"]]   $$$$$$$$$$$$$$$$$$$$$$$$$$$$");
					}else{
						System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$ 启动消息后台服务对象被回收 [[CJ2Q" + userId
								+"]]   $$$$$$$$$$$$$$$$$$$$$$$$$$$$");
					}

				} else {
					System.out.println("%%%%%%%%%%%%%%%  。。。。等待消息。。。。。  %%%%%%%%%%%%%%%%%");
				}
			} else {
				System.out.println("########### SERVICE Reaceiving Message userID is null,The user is not login. >>>>>>");
			}
			super.run();
		}

		public synchronized void start() {
			super.start();
		}

	};
}
