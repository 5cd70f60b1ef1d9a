/*
 * Shows the user's list of chat conversations and keeps it in step with the ShopMessService it
 * starts and binds to. When the MengQEmbed extra is "no", the activity reads the conversation
 * list, its lookup map and system messages from local data and hands them to the service once
 * connected. When it is "yes", it takes those same objects from the service instead. After
 * connecting it builds the list adapter, wires tap-to-open and long-press delete or rename (each
 * saved back to the data file), and passes the adapter to the binder so the service can refresh
 * it. onResume re-sorts the list and redraws it.
 */
package activity.talk;

import activity.base.BaseActivity;
import activity.talk.base.CustomDialog;
import activity.talk.base.ImageLoading;
import activity.talk.base.LoadUserInfoObj;
import activity.talk.base.LocalUsersLoginInfo;
import activity.talk.base.MengQInitial;
import activity.talk.base.MengQSysMsg;
import activity.talk.base.MengQSysMsgObj;
import activity.talk.base.UsersChatLists;
import activity.talk.base.UsersChatListsObj;
import activity.talk.base.myAdapter;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cemung.anmaster.R;

import datetime.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import myservice.BindServiceUserInfos;
import myservice.ShopMessService;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import myview.CircleImageView;

import othertool.ImageNetWorkHanlder;

import qpid.qpidsrv;

import usershare.UserSharePerference;

public class ChatList extends BaseActivity implements OnClickListener
{
	/**
	 * Request and result codes for screens started from here; of these, onActivityResult acts only
	 * on CHATGROUP_CREATE.
	 */
	public static final  int ADDNEW_FRIEND_REQUESTCODE =102;
	public static final int ADDNEW_FRIEND_RESAULTCODE = 101;	
	public static final  int CHATGROUP_CREATE = 100;
	public static final  int START_CHATGROUP_CHATING = 200;
	public static final  int MENGQ_CHATING_REQUEST = 3;
	public static final  int REQUEST_CODE_MYNEWFRIEND = 5;
	/**USER LOGIN*/
	public static final int REQUEST_USER_LOGIN = 20;
	public static final int  RESULT_USER_LOGIN= 21;
	
	// my qpid send  
	private qpidsrv qpidsend;

	/**
	 * Null until onServiceConnected runs, so code outside that callback checks it before use.
	 */
	private ShopMessService.binder binder;
	private Intent sintent;
	private ServiceConnection sconn;
	
	/**
	 * Neither timer nor bindservice is assigned in this class; finish only unbinds bindservice if
	 * it is non-null.
	 */
	private CustomTimer timer;
	private BindServiceUserInfos bindservice;
	ListView ListViewMengQChatList;  
	private   myAdapter<UsersChatLists> AdapterMengQChatList; 
	private LayoutInflater inflater;
	private UsersChatListsObj usersChatListsObj;
	/**
	 * Looks up conversations by key "USER" + userId; it must hold the same entries as
	 * UsersChatList, so delete removes from both.
	 */
	private HashMap<String, UsersChatLists> MapUsersChatList;
	private ArrayList<UsersChatLists> UsersChatList;
	private ArrayList<MengQSysMsg> MengQSysMsgs;
	private ImageLoading imgLoader;
	private CircleImageView MengQUserInfo;
	/**LocalUsersLoginInfo  AND UserInfoList*/
	private  ArrayList<LocalUsersLoginInfo> UserInfoList;
	private UserSharePerference shareUserinfo;
	private TextView mengqMainTitle = null;
	AudioManager audioManager;
	String UserId;
	String UserName;
	private int SwtichPagePos = 0;
	private ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
	/**
	 * Row index saved on long press so the dialog's button handlers, which fire later, know which
	 * entry to change.
	 */
	private int PositionOfChatListLongPress = -1;
	/**
	 * Popup shown on long press; each button handler dismisses it and sets it back to null.
	 */
	private PopupWindow DialogForChatListMenu = null;
	private LocalUsersLoginInfo UserInfo = null;
	private boolean is_search = false;
	private TextView MengQChatTitle = null;
	private ViewPager MengQBarViewPager = null;
	private EditText MengQEditText = null;
	private ImageButton MengQSetting = null;
	private UsersChatLists chatFriend = null;
	private String myuserId = null;
	private String CurrentFriendId = null;
	private LinearLayout MengQplayerVideoLayout = null;
	/**
	 * These defaults are replaced in onCreate by the intent extras of the same meaning.
	 */
	String MengQEmbed = "no";
	String AnonymousTalk = "no";
	String AnonymousId = null;
	String GroupChat = null;
	
	
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, so this call must stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.chatlist);
		Intent gi= getIntent();
		MengQEmbed  = gi.getStringExtra("MengQEmbed");
		AnonymousId = gi.getStringExtra("AnonymousId");
		AnonymousTalk = gi.getStringExtra("AnonymousTalk");
		UserId      = gi.getStringExtra("MyUserId");
		UserName      = gi.getStringExtra("UserName");
		GroupChat   = gi.getStringExtra("ChatGroup");
		shareUserinfo= new UserSharePerference(this);
		qpidsend =new qpidsrv(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		imgLoader = new ImageLoading(this){};
		
		
	
		/***IF MengQEmbed EQUAL TO YES，THEN NEED NOT DOING BELOW ...... */
		if(MengQEmbed.equals("no"))
		{
				    /***************************聊天好友列表 ***************************/
					MapUsersChatList = new HashMap<String, UsersChatLists>();
					UsersChatList = new ArrayList<UsersChatLists>();
				    usersChatListsObj= new UsersChatListsObj(UsersChatList, MapUsersChatList, UserId, null);
					// The map given to the constructor is replaced by the one readElementsByRoot
					// returns; UsersChatList, the same instance passed in, is then sorted in place
					// by the natural order of UsersChatLists.
					MapUsersChatList = usersChatListsObj.getXmlfetch().readElementsByRoot();
					Collections.sort(UsersChatList);
					MengQSysMsgs = new ArrayList<MengQSysMsg>();
					new  MengQSysMsgObj(MengQSysMsgs,UserId,null).readPullElementsByRoot();
		}
		MengQInitial.initialCacheDir();
		
		/***************************用户信息列表 ***************************/
		UserInfoList = new ArrayList<LocalUsersLoginInfo>();
		new  LoadUserInfoObj(UserInfoList, null, UserId).readPullElementsByRoot();
		PostKeyValue.clear();
		MengQUserInfo = (CircleImageView) findViewById(R.id.MengQUserInfo);
		// start service 
		sintent = new Intent(ChatList.this, ShopMessService.class);
		// Starting the service as well as binding keeps it running after this activity unbinds,
		// until it is stopped.
		startService(sintent);
		sconn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder = (ShopMessService.binder) service;
				if (binder != null) {
					
					// In "no" mode this activity owns the loaded data and pushes it into the
					// service so other screens can share it.
					if(MengQEmbed.equals("no"))
					{
						binder.setUserId(UserId);
						binder.setUserInfo(UserInfo);
						binder.setUsersChatList(UsersChatList);
						Collections.sort(UsersChatList);
						binder.setMapUsersChatList(MapUsersChatList);
						binder.setUserInfoList(UserInfoList);
						binder.setChatFriendId(CurrentFriendId);
					}else if(MengQEmbed.equals("yes"))
					{
						// In "yes" mode the activity drops its own data and uses whatever the
						// service already holds, so both work on the same list and map objects
						// from here on.
						UserId= binder.getUserId();
						UserInfo= binder.getUserInfo();
						UsersChatList= binder.getUsersChatList(); 
						// Logs the size and then each entry's name and unread count, to check the
						// sort order.
						System.out.println("排序开始Size=("+UsersChatList.size()+")");
						Collections.sort(UsersChatList);
						for (Iterator<UsersChatLists> iterator = UsersChatList.iterator(); iterator.hasNext();) 
			    		{
			    			UsersChatLists c = iterator.next();
			    			System.out.println("排序 ="+c.getName()+"  --"+c.getUnreadCnt());
			    		}
						
						MapUsersChatList= binder.getMapUsersChatList();
						UserInfoList = binder.getUserInfoList();
						CurrentFriendId= binder.getChatFriendId();
						MengQSysMsgs = binder.getMengQSysMessages();
						// The header avatar is loaded only when the service has user info; the
						// portrait path is appended to a fixed base URL.
						if (UserInfo != null) {
							String Url ="http://icons.chatapp.example/" + UserInfo.getPotrait();
							System.out.println("====================="+Url);
							if(!Url.trim().equals(""))
							{
								new ImageNetWorkHanlder(Url, MengQUserInfo).Loading();
							}
						}
						
					}
					
					System.out.println("*************** @ ###### 初始化聊天用户列表 *****************");
					ListViewMengQChatList = (ListView) findViewById(R.id.ListViewMengQChatList);
					// The adapter reads the UsersChatList field on each draw, so the list must be
					// final before notifyDataSetChanged is called.
					AdapterMengQChatList  = new myAdapter<UsersChatLists>(ChatList.this,UsersChatList, R.layout.mengqmain_chatlistitem) 
					{
						@Override
						protected void initial(int position, View layout,ViewGroup parent) 
						{
									ImageView FriendOrGroupPortrait = (ImageView) layout.findViewById(R.id.FriendOrGroupPortrait);
									TextView  FriendOrGroupName     = (TextView) layout.findViewById(R.id.FriendOrGroupName); 
									TextView   LastChatDateTime     = (TextView) layout.findViewById(R.id.LastChatDateTime);
									TextView   ChatLastMessage      = (TextView) layout.findViewById(R.id.ChatLastMessage);
									
									FriendOrGroupName.setText(UsersChatList.get(position).getName());	
									String dt  = DateTime.FormateDate2ChinaStyle(UsersChatList.get(position).getLastChatDateTime(),false);		
									LastChatDateTime.setText(dt);			
									ChatLastMessage.setText(UsersChatList.get(position).getLastestMsg());		
									// A portrait stored as the text "null" or as blank falls back
									// to the bundled default image; any other value is fetched by
									// the image loader.
									String portraitUrl=UsersChatList.get(position).getPotrait().trim();
									if(portraitUrl.equals("null")||portraitUrl.equals(""))
									{
										FriendOrGroupPortrait.setImageResource(R.mipmap.user_potrait);
										FriendOrGroupPortrait.setTag(portraitUrl);
									}else
									{
										String ImageURL ="http://icons.chatapp.example/"+ UsersChatList.get(position).getPotrait();
										if(UsersChatList.get(position).getUtype()==2)
										{
											ImageURL ="http://icons.chatapp.example/"+ UsersChatList.get(position).getPotrait();
										}
										imgLoader.ishaveimage(FriendOrGroupPortrait, ImageURL, 0, 0, 1, 1);
									}
									/*消息中心红色小点  */
									TextView  unReadCntTV =(TextView)layout.findViewById(R.id.RedPoint_ChatList);
									
									// Unread badge: 5 shows "5", 99 shows "99", 100 or more shows
									// "...", and 0 hides the badge.
									if(UsersChatList.get(position).getUnreadCnt() > 0)
									{
										unReadCntTV.setVisibility(View.VISIBLE);
										int cnt = UsersChatList.get(position).getUnreadCnt();
										if(cnt>0 && cnt <100)
										{
											unReadCntTV.setText(""+UsersChatList.get(position).getUnreadCnt());
										}else if(cnt >= 100)
										{
											unReadCntTV.setText("...");
										}
									}else
									{
										unReadCntTV.setVisibility(View.GONE);
									}
						} 
				    };
					ListViewMengQChatList.setAdapter(AdapterMengQChatList); 
					ListViewMengQChatList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View ItemView, int adapterPos, long listPos) {
							// 1.如果有提醒信息 ，消除红色  ++
							TextView  unReadCntTV =(TextView)ItemView.findViewById(R.id.RedPoint_ChatList);
							// The unread count is cleared and the whole list is written back to
							// the data file before the chat opens, so the badge stays gone on the
							// next load.
							if(UsersChatList.get(adapterPos).getUnreadCnt() > 0)
							{
								unReadCntTV.setVisibility(View.GONE);
								UsersChatList.get(adapterPos).setUnreadCnt(0);
								new  UsersChatListsObj(UsersChatList, MapUsersChatList, UserId, null).getXmlfetch().domSaveFlushToXmlDataFile(true);
							}
							System.out.println("$$$$$$$$$$$$$$$$$$$$$$ 【【【打开聊天界面】】】  %%%%%%%%%%% ");
							if (UsersChatList.get(adapterPos).getUserId() != null) 
							{
								// Opens MengQTalk in embedded anonymous mode with the row's userId
								// as the other party.
								Intent intent = new Intent(ChatList.this, MengQTalk.class);
								intent.putExtra("AnonymousId", UsersChatList.get(adapterPos).getUserId());
								intent.putExtra("MyUserId", UserId);
								intent.putExtra("AnonymousTalk", "yes");
								intent.putExtra("MengQEmbed", "yes");
								startActivity(intent);
							}
						}
					});
					
					ListViewMengQChatList.setOnItemLongClickListener(new OnItemLongClickListener() 
					{
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view,
								int adapterpos, long listpos) 
						{
							PositionOfChatListLongPress = adapterpos;
							// Shows a modal popup anchored to the pressed row; Initialize wires
							// its buttons when it is built.
							CustomDialog myChatListMenu= new CustomDialog(ChatList.this,view,R.layout.dialogchatlist,CustomDialog.DIALOG_MODAL,true) {
								@Override
								public void Initialize(Context context, View view,  PopupWindow Dialog) {
									DialogForChatListMenu = Dialog;
									Button BtnChatlistItemDel=(Button)view.findViewById(R.id.BtnChatlistItemDel);
									BtnChatlistItemDel.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											// The map entry is removed before the list entry,
											// because the key is read from the list item at that
											// index; reversing the order would drop the wrong map
											// entry.
											MapUsersChatList.remove("USER" + UsersChatList.get(PositionOfChatListLongPress).getUserId());
											UsersChatList.remove(PositionOfChatListLongPress);
											AdapterMengQChatList.notifyDataSetChanged();
											//##XML Save Data 
											new  UsersChatListsObj(UsersChatList, MapUsersChatList, UserId, null).getXmlfetch().domSaveFlushToXmlDataFile(true);
											DialogForChatListMenu.dismiss();
											DialogForChatListMenu = null;
										}
									});
									/****   onclick to hide layout_dialogchatlist and show layout_dialogchatlist_comment ****/
									Button BtnlistBookComment = (Button)view.findViewById(R.id.BtnlistBookComment);
									// The tag carries the popup's root view, so the handler can
									// swap the menu panel for the rename panel.
									BtnlistBookComment.setTag(view);
									BtnlistBookComment.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											View ListItem = ( View) view.getTag();
										    ((LinearLayout)ListItem.findViewById(R.id.layout_dialogchatlist)).setVisibility(View.GONE);
										    ((RelativeLayout)ListItem.findViewById(R.id.layout_dialogchatlist_comment)).setVisibility(View.VISIBLE);
										    
										    Button cancelInput = (Button) ListItem.findViewById(R.id.cancelInput);
											Button confirmInput = (Button) ListItem.findViewById(R.id.confirmInput);
											EditText mengQSystemSettingEditText =(EditText) ListItem.findViewById(R.id.mengQSystemSettingEditText);
											// The tag carries the edit box, so the confirm handler
											// can read the new name without another lookup.
											confirmInput.setTag(mengQSystemSettingEditText);
											confirmInput.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {;
													EditText editText=(EditText) view.getTag();
													// rename the chat list entry
													UsersChatList.get(PositionOfChatListLongPress).setName(editText.getText().toString());
													
													new  UsersChatListsObj(UsersChatList, MapUsersChatList, UserId, null).getXmlfetch().domSaveFlushToXmlDataFile(true);
													AdapterMengQChatList.notifyDataSetChanged();
													DialogForChatListMenu.dismiss();
													DialogForChatListMenu = null;
												}
											});
											cancelInput.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View view) {
													DialogForChatListMenu.dismiss();
													DialogForChatListMenu = null;
												}
											});
										}
									});
								}
							};
							myChatListMenu.show();
							return true;
						}
					});
					// Bind callbacks run on the main thread after onCreate returns, so
					// mengqMainTitle, assigned after bindService, is set by now; with 7
					// conversations the title reads "通讯录(7)".
					AdapterMengQChatList.notifyDataSetChanged();
					mengqMainTitle.setText("通讯录("+UsersChatList.size()+")");
					// Gives the service this adapter so it can refresh the list when messages
					// arrive.
					binder.setAdapterMengQChatList(AdapterMengQChatList);
					
				} else {
					System.out.println("service is not binding..");
				}

			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
		};

		// BIND_AUTO_CREATE creates the service if needed; the bind is undone in onDestroy.
		bindService(sintent, sconn, Context.BIND_AUTO_CREATE);
		
		
		mengqMainTitle = (TextView) findViewById(R.id.TitleMainChat);
		CacheUtilsMengQ.Initial();
		MengQBarViewPager = (ViewPager) findViewById(R.id.mengqbarviewpager);
		MengQEditText = (EditText) findViewById(R.id.MengQEditText);
		MengQSetting  = (ImageButton) findViewById(R.id.MengQSetting);
		
	}
	
	

	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) 
	{
		// For CHATGROUP_CREATE the returned "members" extra is only logged; every other request
		// code is ignored.
		switch (requestCode) {
		case CHATGROUP_CREATE:
			if(data!= null)
			{
				String members = data.getStringExtra("members");
				
				System.out.println("%%%%%%%%%%%%%%%%%%%%%%% (((" + members +")))");
			}
			
		break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// binder is null on the first resume, before the connection arrives, so the adapter
		// hand-off then happens in onServiceConnected instead.
		if(binder != null)
		{
			// Handing the adapter over again on every resume makes this screen's adapter the one
			// the service refreshes after returning from another screen.
			binder.setAdapterMengQChatList(AdapterMengQChatList);
			binder.getMengQSysMessages();
			
		}
		// Re-sorting lets updated unread counts or times reorder rows before the redraw below.
		if(UsersChatList != null && UsersChatList.size() > 0)
		{
			Collections.sort(UsersChatList);
		}
		// The chat title takes the name stored in the service's map under "USER" + the friend's
		// userId, so a rename shows up here.
		if(MengQChatTitle != null  && binder.getMapUsersChatList().get("USER"+chatFriend.getUserId()) != null )
		{
				MengQChatTitle.setText(binder.getMapUsersChatList().get("USER"+chatFriend.getUserId()).getName());
		}
		
		if(AdapterMengQChatList != null)
		{
			AdapterMengQChatList.notifyDataSetChanged();
		}
	}


	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.BtnMengQMore://   Btn mengq more  menus...
		{
			// The "more" button shows the bar's first page and stops the edit box from taking
			// focus by key, while still letting it take focus by touch.
			MengQBarViewPager.setCurrentItem(0);
			MengQBarViewPager.setVisibility(View.VISIBLE);
			MengQEditText.setFocusable(false);
			MengQEditText.setFocusableInTouchMode(true);
		}
		break;
		
		default:
			break;
		}
	}
	
	@Override
	public void finish() 
	{
		// Clears the current chat partner before the screen closes.
		CurrentFriendId ="";
		try 
		{
			// The unbind is wrapped so that an exception is only printed and the activity still
			// finishes.
			if(bindservice!=null)
			{
				bindservice.unbind();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.finish();
	}
	@Override
	protected void onDestroy() {
		// The binding made in onCreate ends with this screen.
		unbindService(sconn);
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Home, call, star, volume, sym and back return true, so the system does not handle them;
		// back also closes the screen. Camera and any other key go to the default handling.
		switch (keyCode) 
		{
	    case KeyEvent.KEYCODE_HOME:
	    	break;
	    case KeyEvent.KEYCODE_BACK:
	    	finish();
	    	break;
	    case KeyEvent.KEYCODE_CALL:
	         break;
	    case KeyEvent.KEYCODE_STAR:
	         break;
	    case KeyEvent.KEYCODE_VOLUME_DOWN://25
	    	break;
	    case KeyEvent.KEYCODE_VOLUME_UP://24
	    	break;
	    case KeyEvent.KEYCODE_SYM:
	    	break;
	    case KeyEvent.KEYCODE_CAMERA://27
	    	ToastUtil.show(ChatList.this, "按下摄像头快门键！");
	    	// falls through to the default handling
	    default:
	        return super.onKeyDown(keyCode, event);
	    }
		return true;
	}
}
