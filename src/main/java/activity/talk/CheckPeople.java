/*
 * Shows the profile of the contact whose id arrives in the intent and sends that contact a friend
 * request. Once ShopMessService binds, onServiceConnected posts a profile lookup over HTTPS on a
 * worker thread. handler receives the reply: msg.what 0 fills the views, opens the request dialog
 * and refreshes the cached chat-list entry, 1 handles the friend-request reply, and 2 removes the
 * contact. The clear-history link deletes the cached media of the service's message list and the
 * stored chat file. PostKeyValue, friendid, myname and binder are shared by these paths.
 */
package activity.talk;

import activity.base.BaseActivity;
import activity.talk.base.ChatMessage;
import activity.talk.base.ImageLoading;
import activity.talk.base.User2Friends;
import activity.talk.base.UsersChatLists;
import activity.talk.base.UsersChatListsObj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import myservice.BindServiceUserInfos;
import myservice.ShopMessService;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.LoadingDialog;

import qpid.qpidsrv;

import urltool.MengQConfig;

public class CheckPeople extends BaseActivity
{
	private ImageView imageview;//头像View
	private TextView nameview;//名字
	private TextView bornview;//生日
	private TextView phoneview;//手机号	
	private TextView introductionview;//个人介绍
	private TextView sexview;//性别
	private TextView cleantalkmess;//清除聊天纪录
	private String myuid;
	/**
	 * Starts as the intent's FriendId and is replaced by the uid in a successful profile reply;
	 * later requests and qpidSrv messages use that value.
	 */
	private String friendid;
	/**
	 * Null until a profile reply succeeds; it fills the notification texts sent over qpidSrv.
	 */
	private String myname;
	private Handler handler;
	private InputStream crt_in;
	private boolean isfriend=false;
	private ServiceConnection conn;
	private ImageView checkpeople_black;
	private TextView LoadingInfo;
	/**
	 * Null until onServiceConnected runs, and both the lookup and the clear-history click check it
	 * first.
	 */
	private ShopMessService.binder binder;//定义绑定服务Bind的对象，通过绑定对象获取需要的数据
	private BindServiceUserInfos bindservice;//定义全局绑定服务类 
	private Intent sintent;//定义绑定服务Intent对象
	private qpidsrv   qpidSrv;
	private ArrayList<User2Friends> UserBookLists;
	private CustomTimer    timer;//计时器
	private ScrollView SVUserInfos;
	/**
	 * Parameters for the next HTTPS post; each request clears this single list and refills it
	 * before starting its thread.
	 */
	private ArrayList<String[]> PostKeyValue;
	private LoadingDialog progresDialog;//加载进度条
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mengq_checkpeople);		
		PostKeyValue=new ArrayList<String[]>();
		imageview=(ImageView) findViewById(R.id.image);
		nameview=(TextView) findViewById(R.id.name);
		bornview=(TextView) findViewById(R.id.born);
		phoneview=(TextView) findViewById(R.id.phonenumber);
		introductionview=(TextView) findViewById(R.id.introduction);		
		sexview=(TextView) findViewById(R.id.sex);
		cleantalkmess=(TextView) findViewById(R.id.cleantalkmess);
		LoadingInfo=(TextView) findViewById(R.id.LoadingInfo);
		SVUserInfos=(ScrollView) findViewById(R.id.SVUserInfos);
		checkpeople_black=(ImageView) findViewById(R.id.checkpeople_black);
		Intent intent=getIntent();
		friendid=intent.getStringExtra("FriendId");
		myuid=intent.getStringExtra("MyUserId");
		qpidSrv=new qpidsrv(this);
		//查询完成，返回处理
		myhandler();		
		//组件监听
		intelisten();
		//获取证书
		crt_in=MengQConfig.getCerIn(null);
		//开启服务，绑定服务Bind获取需要的对象
		bindservice=new BindServiceUserInfos(this);		
		// The binding made by this helper is released in the finish override.
		bindservice.startService();
		bindservice.bind();
		//开启一个绑定服务，获取个人用户信息
		sintent=new Intent(this,ShopMessService.class);
		// The profile request is built only after the service connects, so binder is already set
		// when the reply reaches handler. A reconnection would send it again.
		conn=new ServiceConnection(){
			public void onServiceConnected(ComponentName name, IBinder service){
				binder=(ShopMessService.binder)service;
					if(binder!=null)
					{		
						PostKeyValue.clear();
						String ACTION[]={"ACTION","GET_FRIEND_BASEINFO"};
						String UserId[]={"FriendId",friendid};
						PostKeyValue.add(ACTION);
						PostKeyValue.add(UserId);
						new Thread(){
							@Override
							public void run() {
							InputStream crt_in=MengQConfig.getCerIn(null);
							// The post runs off the main thread and replies through handler; the 0
							// here and the 1 in showdialog line up with the handler's msg.what
							// cases 0 and 1.
							HttpsUtils.HttpsPost2ServerWithCrt("https://www.chatserver.example:453/userchat/search_friends.php", crt_in,handler,PostKeyValue,null,null,null,0,null);}
						}.start();
					}
			}
			public void onServiceDisconnected(ComponentName name) {
				}
			};			
		bindService(sintent,conn,Context.BIND_AUTO_CREATE);	
	} 
	//组建监听
	private void intelisten(){
		//返回
		checkpeople_black.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
		//删除聊天纪录
		cleantalkmess.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// If the service is unbound or has no message list, the click does nothing.
				if(binder!=null)
					if(binder.getUserChatMessageList()!=null)
					{		
						ArrayList<ChatMessage> al= binder.getUserChatMessageList();		
						
						progresDialog = new LoadingDialog(CheckPeople.this, CheckPeople.this);				
						// Only picture, video and record messages own cached files; other types
						// are skipped.
						for(int i=0;i < al.size();i++)	{
							int type=al.get(i).getMsgType();
							switch (type) {
								case  MengQConfig.MESSAGE_PICTURE:
									String path=MengQConfig.CacheImageDir+al.get(i).getContent();
									// Only the file name after the last "/" is kept: content
									// "img/a/p.jpg" becomes CacheImageDir+"p.jpg".
									String imagesaveName=MengQConfig.CacheImageDir+path.substring(path.lastIndexOf("/")+1, path.length());
									File imageFile=new File(imagesaveName);
									if(imageFile.exists()) 
										imageFile.delete();									
									break;
								case  MengQConfig.MESSAGE_VIDEO:
									String UrlFiles=al.get(i).getContent();
									// Video content holds two ";"-separated parts: for
									// "img/t.jpg;vid/v.mp4" this deletes CacheImageDir+"t.jpg" and
									// CacheVideoDir+"v.mp4".
									String filearr[]=UrlFiles.split(";");
									path=MengQConfig.CacheImageDir+filearr[0];
									String videosaveName=MengQConfig.CacheImageDir+path.substring(path.lastIndexOf("/")+1, path.length());
									File videopicFile=new File(videosaveName);
									if(videopicFile.exists()) 
										videopicFile.delete();
									String videoPath=filearr[1];
									String VideoName=MengQConfig.CacheVideoDir+videoPath.substring(videoPath.lastIndexOf("/")+1, videoPath.length());
									File videoFile=new File(VideoName);
									if(videoFile.exists()) 
										videoFile.delete();	
									break;
								case  MengQConfig.MESSAGE_RECORD:
									// Only the part before the first ";" names the audio file,
									// which sits in CacheVideoDir: "rec/a.amr;5" gives
									// CacheVideoDir+"a.amr".
									String audioPath=al.get(i).getContent().split(";")[0];
									String LocalVoiceName=MengQConfig.CacheVideoDir+audioPath.substring(audioPath.lastIndexOf("/")+1, audioPath.length());
									File audioFile=new File(LocalVoiceName);
									if(audioFile.exists()) 
										audioFile.delete();	
									break;
							}
						}
						// The in-memory list is emptied only after its files are gone. Then the
						// stored chat at MengQDataDir/<myuid>/DataChats/<friendid> is deleted.
						al.clear();
						String messPath=MengQConfig.MengQDataDir+"/"+myuid+"/DataChats/"+friendid;
						File messFile=new File(messPath);
						if(messFile.exists())
							messFile.delete();
						// All the deleting runs on the main thread between creating the dialog and
						// this call, so the dialog is closed at once.
						progresDialog.hide();
						progresDialog.dismiss();
						ToastUtil.show(CheckPeople.this, "清除完成");
					}
			}
		});
	}
	//发送好友请求的验证信息对话框
	private void showdialog()
	{
		// Opened after each successful profile load; falsebutton only closes it.
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		View view=LayoutInflater.from(this).inflate(R.layout.checkpeople_test_dialog, null);
		dialog.setView(view);			
		final Dialog showdialog=dialog.show();
		
		//验证信息输入框
		final EditText  edtext=(EditText) view.findViewById(R.id.testmes);
		
		Button falsebutton=(Button) view.findViewById(R.id.falsebutton);
		Button truebutton=(Button) view.findViewById(R.id.truebutton);
		falsebutton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				showdialog.dismiss();
			}
		});	
		truebutton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
	
				// The typed text, which may be empty, goes out as Message. The dialog closes at
				// once, without waiting for the reply.
				PostKeyValue.clear();
				System.out.println("uid = "+myuid+"  Fid="+friendid);
				String textmes=edtext.getText().toString();
				String ACTION[]={"ACTION","FRIEND_SEND_REQUEST"};
				String UserId[]={"UserId",myuid};
				String FriendId[]={"FriendId",friendid};
				String Message[]={"Message",textmes};
				PostKeyValue.add(ACTION);
				PostKeyValue.add(UserId);
				PostKeyValue.add(FriendId);
				PostKeyValue.add(Message);
				new Thread(){
					@Override
					public void run() {
					InputStream crt_in=MengQConfig.getCerIn(null);
					HttpsUtils.HttpsPost2ServerWithCrt("https://www.chatserver.example:453/userchat/search_friends.php", crt_in,handler,PostKeyValue,null,null,null,1,null);
				}}.start();
				
				showdialog.dismiss();
			}
		});
	
	}
	//显示查询结果
	private void myhandler(){
		// Replies carry JSON in the "data" bundle entry, and its "state" is 200 on success. A null
		// or malformed reply, or a missing key, is caught below and taken as a failed lookup or
		// friend request.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// msg.what selects the request: 0 profile lookup, 1 friend request, 2 contact
				// removal.
				Bundle b=msg.getData();
				String data=b.getString("data");					
				try{
					JSONObject res=new JSONObject(data);
					int state=res.getInt("state");
					switch (msg.what) {
					case 0:						
							
							switch (state) {//查找联系人成功					
								case 200:
									// Every field is read with getString, so a missing key throws
									// and is handled by the catch below.
									JSONObject member=res.getJSONObject("members");
									String image=member.getString("image");
									String name=member.getString("Name");
									myname=name;
									String uid=member.getString("uid");
									String sex=member.getString("sex");
									String born=member.getString("born");
									String LoginName=member.getString("LoginName");
									String introduction=member.getString("introduction");
									friendid=uid;
									String imagepath="http://icons.chatserver.example/"+image;
									new ImageLoading(CheckPeople.this).ishaveimage(imageview, imagepath, 200, 200, 1, 1);
									nameview.setText(name);
									// A JSON null read with getString comes back as the text
									// "null", so both checks turn it into a blank.
									if(born==null || born.equals("null")) born="";									
									bornview.setText(born);
									phoneview.setText(CheckUtil.getPhone(LoginName));
									if(introduction==null || introduction.equals("null")) introduction="";									
									introductionview.setText(introduction);
									// Only "1" shows the male sign; any other value, including an
									// empty one, shows the female sign.
									if(sex.equals("1"))					
										sexview.setText("♂");
									else
										sexview.setText("♀");
									SVUserInfos.setVisibility(ScrollView.VISIBLE);
									LoadingInfo.setVisibility(TextView.GONE);
									// The screen opens for a contact to add as a friend, so the
									// request dialog follows the loaded profile.
									showdialog();
									if(binder!=null)
									{
										// Only an entry already stored under "USER"+uid gets the
										// new portrait, login name and name. The chat list is
										// written to XML whether or not an entry matched.
										if(binder.getMapUsersChatList().get("USER"+uid)!=null)
										{
											UsersChatLists _chatUser=binder.getMapUsersChatList().get("USER"+uid);
											_chatUser.setPotrait(image);
											_chatUser.setLoginName(LoginName);
											_chatUser.setName(name);
										}
										UsersChatListsObj ssusers=new UsersChatListsObj(binder.getUsersChatList(),binder.getMapUsersChatList(),myuid,null);
										ssusers.getXmlfetch().domSaveFlushToXmlDataFile(true);
										System.out.println("==================刷新 读取信息====================");
									}
									break;
								default:
									// Any state other than 200 shows the error and closes the
									// screen.
									LoadingInfo.setVisibility(TextView.VISIBLE);
									LoadingInfo.setText("用户信息加载失败，请查看网络!");
									finish();
									break;
							}
							
							break;
						case 1:
							switch (state) {
								case 200:
									// On 200 the other user is notified on the channel
									// "CJ2Q"+friendid and the screen closes. On 201 only a toast
									// appears and the screen stays open.
									qpidSrv.MengQSendMessage("CJ2Q"+friendid,"好友“"+myname+"”请求你加为好友", myuid, friendid, "1","4","");
									ToastUtil.show(CheckPeople.this,"已向好友发送请求");
									finish();
									break;
								case 201:
									ToastUtil.show(CheckPeople.this,"添加请求成功");
									break;							
								default:	
									ToastUtil.show(CheckPeople.this,"添加请求失败");
									break;
							}
							
							break;
						case 2:
							// The contact is removed from both the map and the list so the two
							// stay in step. Then the list is saved and the other user is told over
							// qpidSrv.
							if(binder.getMapUsersChatList().get("USER"+friendid)!=null)
							{
								UsersChatLists removeUser=binder.getMapUsersChatList().remove("USER"+friendid);
								binder.getUsersChatList().remove(removeUser);
							}
							UsersChatListsObj ssusers=new UsersChatListsObj(binder.getUsersChatList(),binder.getMapUsersChatList(),myuid,null);
							ssusers.getXmlfetch().domSaveFlushToXmlDataFile(true);
							qpidSrv.MengQSendMessage("CJ2Q"+friendid, "好友“"+myname+"”将你移出通讯录", myuid, friendid,"1", "8","");//消息服务器转发-- 通知对方改用户
							break;
					}
				}catch(Exception e){
					// An unreadable reply (a network failure gives "") fails as a refused one does;
					// a profile already shown stays.
					if(msg.what==0 && LoadingInfo.getVisibility()==TextView.VISIBLE){
						LoadingInfo.setText("用户信息加载失败，请查看网络!");
						finish();
					}else if(msg.what==1)
						ToastUtil.show(CheckPeople.this,"添加请求失败");
				}
			}
		};
	}
	/**
	 * The back image and the failure branches close the screen through this override, which
	 * unbinds bindservice before finishing.
	 */
	public void finish() {
		bindservice.unbind();
		super.finish();
	}
	@Override
	protected void onDestroy() {
		// The second binding, made with conn in onCreate, ends with this screen.
		unbindService(conn);
		super.onDestroy();
	}
	
}
