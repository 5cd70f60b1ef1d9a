/*
 * Connects the app to a RabbitMQ broker for one-to-one and group chat. Broker settings come from
 * shared preferences or, if any are missing, from an HTTPS request whose reply the handler h
 * stores and applies. openconnection opens the long-lived connection and channel that
 * MengQRecvMessage, cancelConsumer and stoprecvmess use, so it must succeed before those are
 * called. Sending, queue building and group edits each open and close their own short connection
 * on a new thread. Received messages are passed to the caller's Handler as Bundles.
 */
package qpid;

import activity.base.BaseActivity;
import activity.login.LoginActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import datetime.DateUtil;

import http.HttpsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

public class qpidsrv {

	//消息队列公用交换器名
	private String  exchangeName="CJ2EX";

	//消息队列公用系统交换器名
	private String sysExchangeName ="CJ2System";

	//消息队列前缀
	private String _PREFIX = "CJ2Q";
	//群聊消息队列前缀
	private String _GPPREFIX="CJ2G";

	//消息服务器登录参数
	private String Username;
	private String Password;
	private String Host;
	private String VHost;
	private int  Port;
	
	//消息服务器TTL
	private String expiration;
	
	/**
	 * Set by openconnection. The sending and admin methods build their own local factories instead
	 * of using this one.
	 */
	private ConnectionFactory factory;;
	private Connection conn;
	private Channel channel;

	/**
	 * Taken from the latest delivery, so it stays null until the first message arrives;
	 * cancelConsumer needs it.
	 */
	private String ConsumerTag;
	
	//消息服务器状态
	boolean isopen=false;

	//接口
	public	interface OnConnChangedListener {
		void connChanged(boolean isopen);
	}
	
	public qpidsrv() {

	}
	
	//连接状态监控事件
	private OnConnChangedListener onConnChangedListener;
	
	/**
	 * A null or blank exchange name keeps the default above. VHost and expiration are not set by
	 * this constructor, so they keep their field defaults.
	 */
	public qpidsrv(String username, String password, String host, int port, String exchangeName, String sysExchangeName) {

		if (exchangeName != null && !exchangeName.trim().equals(""))
			this.exchangeName = exchangeName;
		if (sysExchangeName != null && !sysExchangeName.trim().equals(""))
			this.sysExchangeName = sysExchangeName;

		this.Username = username;
		this.Password = password;
		this.Host = host;
		this.Port = port;
	}
	
	private Context context;
	private ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
	private UserSharePerference userinfo;
	//优先使用本地保存的消息服务器配置,否则从服务器获取
	public qpidsrv(Context c)
	{
		context=c;
		userinfo=new UserSharePerference(c);
		// All five settings must be present to skip the network request; expiration is read even
		// when absent. The port is stored as text and parsed, so a non-numeric value throws here.
		if(userinfo.getStringInfo("qpid_User")!=null&&userinfo.getStringInfo("qpid_Pwd")!=null&&userinfo.getStringInfo("qpid_Host")!=null&&userinfo.getStringInfo("qpid_Port")!=null&&userinfo.getStringInfo("qpid_VHost")!=null)
		{	
			Log.e("qpid","BBBBBB");
			this.Username=userinfo.getStringInfo("qpid_User");
			this.Password=userinfo.getStringInfo("qpid_Pwd");
			this.Host=userinfo.getStringInfo("qpid_Host");
			this.VHost=userinfo.getStringInfo("qpid_VHost");
			this.Port=Integer.parseInt(userinfo.getStringInfo("qpid_Port"));
			this.expiration=userinfo.getStringInfo("qpid_Expiration");
		}else
		{
			Log.e("qpid","AAAAA");
			//从服务器动态获取消息服务器IP
			PostKeyValue.clear();
			// The only form field posted to the configuration URL.
			String[] action={"OPERATION","get_temporary_id"};
			PostKeyValue.add(action);
			new Thread(new Runnable(){
				@Override
				public void run() {
					InputStream crt_in =	MengQConfig.getCerIn(h);
					// h is passed with the code 2000, which is the case in handleMessage that
					// parses the reply.
					HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_qpid_configuration, crt_in, h, PostKeyValue, null, null, null, 2000, null);
				}		
			}).start();	
		}
	}

	/**
	 * Created with the no-argument Handler constructor while the object is being built, so it is
	 * bound to the looper of the thread that constructs qpidsrv, and its cases run there.
	 */
	private Handler h=new Handler()
	 {
		 @Override
		 public void handleMessage(Message msg) {
		     switch(msg.what)
		     {
		     case 2000:   //获得消息服务器配置
			     Log.e("qpid","加载消息服务器配置");
			     try {
			    	 String res=msg.getData().getString("data");
			    	 JSONObject result = new JSONObject(res);
						// Each getString throws JSONException if its key is missing. Keys written
						// before that point stay saved, and the fields below are then left
						// unchanged.
						userinfo.setUserInfo("qpid_User",result.getString("qpid_user"));
						userinfo.setUserInfo("qpid_Pwd",result.getString("qpid_pwd"));
						userinfo.setUserInfo("qpid_Host",result.getString("qpid_host"));
						userinfo.setUserInfo("qpid_Port",result.getString("qpid_port"));
						userinfo.setUserInfo("qpid_VHost",result.getString("qpid_vhost"));
						userinfo.setUserInfo("qpid_Expiration",result.getString("qpid_expiration"));
						
						Username=result.getString("qpid_user");
						Password=result.getString("qpid_pwd");
						Host=result.getString("qpid_host");
						VHost=result.getString("qpid_vhost");
						Port=Integer.parseInt(result.getString("qpid_port"));
						expiration=result.getString("qpid_expiration");
						// A receiver that tried to connect before the settings arrived connects now.
						if (conn == null && onConnChangedListener != null) openconnection();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			     break;
		     case 4000:
		    	 Log.e("Message","加载消息服务器配置失败，请检查网络!");
			     break;
		     case 800:
		    	 Log.e("cert","qpidsrv,加载消息服务器配置失败，请检查网络!");
		    	 // A code 800 sends the user back to the login screen. FLAG_ACTIVITY_CLEAR_TOP
		    	 // closes activities above an existing LoginActivity in the task.
		    	 Intent i =new Intent(context,LoginActivity.class);
		    	 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		    	 context.startActivity(i);
	    	 break;
		     }
         }  
	};
	
	//打开连接
	public void openconnection()
	{
		new Thread()
		{
			@Override
			public  void run()
			{
				factory = new ConnectionFactory();
				factory.setUsername(Username);
				factory.setPassword(Password);
				factory.setVirtualHost(VHost);
				factory.setHost(Host);
				factory.setPort(Port);
				// All four timeouts are in milliseconds.
				factory.setConnectionTimeout(5000);
				factory.setShutdownTimeout(3000);
				factory.setChannelRpcTimeout(3000);
				factory.setHandshakeTimeout(3000);			
				try {
					// The string is the connection name the client reports to the broker.
					conn = factory.newConnection("executortest");
					channel = conn.createChannel();
					isopen=true;
					
					//等待监听器设置后再通知连接状态
					while(onConnChangedListener==null)
						{}
					// The callback runs on this background thread, not on the UI thread. If the
					// connection fails, the exception is only printed and the listener is never
					// called.
					onConnChangedListener.connChanged(isopen);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}

	
	//发送消息
	public void MengQSendMessage(final String address_session_id,final String Msg,final String sender,final String receiver,final String MsgType,final String Utype,final String potrait)
	{
		new Thread()
		{
			@Override
			public  void run()
			{
				ConnectionFactory factory = new ConnectionFactory();
				factory.setUsername(Username);
				factory.setPassword(Password);
				factory.setVirtualHost(VHost);
				factory.setHost(Host);
				factory.setPort(Port);
				long times=System.currentTimeMillis();
				userinfo=new UserSharePerference(BaseActivity.maincontent);
				String stime=userinfo.getStringInfo("starttime");
				String logintime=userinfo.getStringInfo("logintime");
				//按登录时记录的时间差换算消息时间戳
				long l=times-Long.parseLong(stime)*1000+Long.parseLong(logintime)*1000;
				try {
					Connection connsend = factory.newConnection();
					Channel channelsend = connsend.createChannel();


					//群聊类型(Utype为2/5/6/7)时,交换器名即路由键
					String rkey="";
					String exchangeName="";
					// For example, receiver "42" with Utype "1" publishes to the shared exchange
					// with key "CJ2Q42". With Utype "5" both the exchange and the key are
					// "CJ2G42".
					if(!(Utype.equals("2")||Utype.equals("5")||Utype.equals("6")||Utype.equals("7")))
						{
							rkey=_PREFIX+receiver;
							exchangeName=qpidsrv.this.exchangeName;
						}
					else
						{
							rkey=_GPPREFIX+receiver;
							exchangeName=rkey;
						}
					
					// Declaring a durable topic exchange creates it if it is absent. Redeclaring
					// it with the same arguments has no effect.
					channelsend.exchangeDeclare(exchangeName, "topic", true);

					JSONObject jsob=new JSONObject();
				    jsob.put("sender", sender);
				    jsob.put("receiver", receiver);
				    jsob.put("subject", address_session_id);
				    jsob.put("content", Msg);
				    jsob.put("potrait", potrait);
				    jsob.put("MsgType", MsgType);
				    jsob.put("Utype", Utype);

					// The receiver decodes the body with UTF-8 as well, in handleDelivery.
					byte[] messageBodyBytes = jsob.toString().getBytes("UTF-8");
					channelsend.basicPublish(exchangeName, rkey,
							new AMQP.BasicProperties.Builder().contentType("text/plain")
							.deliveryMode(2)   //持久，1 非持久
							.priority(1)  //消息的优先级
							.expiration(expiration)//设置过期时间，单位为ms
							.timestamp(new Date(l)) //时间戳
							.build(), 
							messageBodyBytes); 
					
					// The channel is closed before its connection. Because both closes sit inside
					// the try, a failed publish leaves them open.
					channelsend.close();
					connsend.close();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	//接收信息
	public void MengQRecvMessage(String session_id,final String subject_fromsomebody,final Handler handler)
	{
		// This uses the shared channel field, so openconnection must already have set it.
		// Otherwise the NullPointerException is caught and only printed.
		new Thread()
		{
			@Override
			public  void run()
			{
				try {
	
					//消息KEY=CJ2Q+接收方ID
					String bindingKey = _PREFIX+subject_fromsomebody;
			
					channel.exchangeDeclare(exchangeName, "topic", true); //declare Master Ex
					channel.exchangeDeclare(sysExchangeName, "topic", true); //declare Sys Ex
					
					//消息队列名 CJ2Q+接收方ID 并绑定交换器
					String queuename=_PREFIX+subject_fromsomebody;
					// The queue is durable, non-exclusive and not auto-deleted, so it keeps
					// messages while the app is not consuming.
					String queueName = channel.queueDeclare(queuename, true, false, false, null).getQueue();
					channel.queueBind(queueName, exchangeName, bindingKey);
					// Every user queue shares this fixed key on the system exchange, so one
					// publish there reaches all users.
					channel.queueBind(queueName, sysExchangeName, "AnMasterSysRkey"); //Master System RoutingKey
						
					Consumer  consumer= new DefaultConsumer(channel)
					{
						@Override
						public void handleRecoverOk(String consumerTag) {
							System.out.print("=====>handleRecoverOk" + consumerTag);
						}

						@Override
						public void handleConsumeOk(String consumerTag) {
							System.out.print("=====>handleConsumeOk" + consumerTag);
						}

						@Override
						public void handleDelivery(String consumerTag,
							Envelope envelope,
							AMQP.BasicProperties properties,
							byte[] body) throws IOException {
								ConsumerTag=consumerTag;
								
								java.util.Date d=properties.getTimestamp();
								System.out.print("=====>handleDelivery"+" D="+DateUtil.date2Str(d));
							
								Message recvMsg = Message.obtain();
								Bundle msgData = new Bundle();
								String Msg = new String(body,"UTF-8");
								msgData.putString("txtMsg", Msg);
								// The message's obj is the publisher's timestamp in epoch
								// milliseconds, as set in MengQSendMessage.
								recvMsg.obj=properties.getTimestamp().getTime();
								recvMsg.setData(msgData);
								handler.sendMessage(recvMsg);
								//手动应答 - 设置不自动应答并且方法中手动应答
								long deliveryTag = envelope.getDeliveryTag();
								// The ack is sent only after the Handler has been given the
								// message. Together with autoAck false at basicConsume, this means
								// an unacked message is redelivered if the channel closes.
								channel.basicAck(deliveryTag, false);
						}
					};
					
					channel.basicQos(0,1,false);  //1=如果有一个消息还没有ack,则不再distribut给该消费者
					channel.basicConsume(queueName, false, consumer);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	//删除群交换器
	public void DeleteGroupChat(final String GpName_Members)
	{
		new Thread()
		{
			@Override
			public  void run()
			{
				ConnectionFactory factory = new ConnectionFactory();
				factory.setUsername(Username);
				factory.setPassword(Password);
				factory.setVirtualHost(VHost);
				factory.setHost(Host);
				factory.setPort(Port);
				try {
					//get Connection
					Connection  conn = factory.newConnection();
					Channel channel=conn.createChannel();
					
					String exchangeName=GpName_Members;
					// The argument is used unchanged as the exchange name. Deleting the exchange
					// also removes all its bindings, so no member receives that group any longer.
					channel.exchangeDelete(exchangeName);
					
					channel.close();
					conn.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}
	
	//cancel queueconsume event
	public void cancelConsumer()
	{
		try {
			// This runs on the caller's thread and does blocking network I/O. It uses the tag
			// recorded at the latest delivery.
			channel.basicCancel(ConsumerTag);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//从群中删除用户
	public void DeleteFromGroupChat(final String GpName_DeletedMember)
	{
		//参数格式: 群ID+成员队列名+成员队列名...
		
		new Thread()
		{
			@Override
			public  void run()
			{
				ConnectionFactory factory = new ConnectionFactory();
				factory.setUsername(Username);
				factory.setPassword(Password);
				factory.setVirtualHost(VHost);
				factory.setHost(Host);
				factory.setPort(Port);
				
				//分离群聊URI
				String usid=GpName_DeletedMember;
				// For example, "G1+CJ2Qa+CJ2Qb" gives the exchange and binding key "G1" and the
				// member queues "CJ2Qa" and "CJ2Qb". An argument with no "+" yields only the group
				// ID, so nothing is unbound.
				String[] allid=usid.split("\\+");
				String gid=allid[0];  //get group_guid

				
				try {
					//get Connection
					Connection  conn = factory.newConnection();
					Channel channel=conn.createChannel();
					
					//群聊交换器名=群ID
					String exchangeName=gid;
					channel.exchangeDeclare(exchangeName, "topic", true);
					
					
					for(int i=1;i<allid.length;i++)
					{
						String bindingKey = gid;
						String queueName = allid[i];			
						// Declaring the queue first makes sure it exists before the unbind is
						// attempted.
						channel.queueDeclare(queueName, true, false, false, null).getQueue();
						channel.queueUnbind(queueName, exchangeName, bindingKey);
					}
					
					channel.close();
					conn.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}
	
	
	//不再接收信息
		public void stoprecvmess()
		{
			new Thread()
			{
				@Override
				public  void run()
				{
					try {
						// The channel is closed before its connection. The fields are not reset
						// afterwards, so a later receive needs openconnection again.
						if(channel!=null)
						{
							channel.close();
							conn.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (TimeoutException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	
	
	//创建用户的接收消息队列并绑定交换器
	public void buildqueue(final String uid)
	{
		// Sets up the same queue and bindings as MengQRecvMessage but attaches no consumer.
		// Messages routed to the user collect in the queue until a receiver starts consuming.
		new Thread()
		{
			@Override
			public  void run()
			{
				ConnectionFactory factory = new ConnectionFactory();
				factory.setUsername(Username);
				factory.setPassword(Password);
				factory.setVirtualHost(VHost);
				factory.setHost(Host);
				factory.setPort(Port);
				
				try {
					//get Connection
					Connection  conn = factory.newConnection();
					Channel channel=conn.createChannel();
					
					//消息KEY=CJ2Q+接收方ID
					String bindingKey = _PREFIX+uid;
			
					channel.exchangeDeclare(exchangeName, "topic", true); //declare Master Ex
					channel.exchangeDeclare(sysExchangeName, "topic", true); //declare Sys Ex
					//消息队列名 CJ2Q+接收方ID 并绑定交换器
					String queuename=_PREFIX+uid;
					String queueName = channel.queueDeclare(queuename, true, false, false, null).getQueue();
					channel.queueBind(queueName, exchangeName, bindingKey);
					channel.queueBind(queueName, sysExchangeName, "AnMasterSysRkey");  //Master System RoutingKey
	
					channel.close();
					conn.close();
					
				} catch (IOException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}

	/**
	 * openconnection's thread waits for this to be set before reporting, and the config handler
	 * checks it before connecting.
	 */
	public void setonConnChangedListener(OnConnChangedListener onConnChangedListener)
	{
		this.onConnChangedListener=onConnChangedListener;
	}
}
