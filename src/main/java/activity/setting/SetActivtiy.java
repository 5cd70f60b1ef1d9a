/*
 * A settings screen that binds to ShopMessService and, once the binder arrives, copies the vibrate
 * and tone flags of the service's first system-message record into two toggles and attaches most
 * click handlers. Toggle changes write back into that record and save it to XML through
 * MengQSysMsgObj. A version check posts to the server on a worker thread, and DownLoadHandler,
 * which is given to that post and fed by the download callback, compares versions on the main
 * thread. It then reuses a cached APK or starts a MultiDownLoad, and opens the installer only for
 * a file whose signatures match the installed app. is_update is shared by the handler and the
 * download callback so that a second download cannot start while one is running.
 */
package activity.setting;

import activity.base.BaseActivity;
import activity.login.LoginActivity;
import activity.talk.base.MengQSysMsgObj;
import activity.updataalipay.updataAlipayActivity;
import activity.updataphone.PhoneNumber_Bind_Show;
import activity.updatapw.updataPw;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import myservice.ShopMessService;

import mytoast.ToastUtil;

import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.LoadingDialog;
import othertool.MultiDownLoad;

import urltool.MengQConfig;

import usershare.UserSharePerference;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class SetActivtiy extends BaseActivity {
	public static final int SELECT_OK=0,INSTALL_APK=1;
    private ToggleButton toggleBtn_zhengdong, toggleBtn_volin;
    private LinearLayout layout_updatepw,layout_phoneNumber,layout_updatepay,layout_charging_rule;
    private ImageView jishi_set_center_black;
    // Null until onServiceConnected runs; the handlers that use it are attached by initListener,
    // which is called only after it is set.
    private ShopMessService.binder binder;
    private ServiceConnection conn;
    private Intent serciveintent;
    private Button btn_jishi_exit;
    private UserSharePerference userInfo;
    private String phoneNumber;
    private TextView tv_center_set_myphone,CheckAppVersion,AppVersion,cleantalkmess;
    private LoadingDialog progresDialog;
    private Handler DownLoadHandler;
    // Set when an update begins and cleared when the cached APK is handed to the installer or the
    // download callback fires; while it is true, a new check only shows a waiting toast.
    public boolean is_update = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		initView();

		serciveintent = new Intent(this,ShopMessService.class);
		conn=new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if(service!=null){
					binder=(ShopMessService.binder)service;
				// Assumes the service's message list has at least one entry; a flag other than 0
				// or 1 leaves the toggle as the layout set it. The states are set before
				// initListener attaches the listeners, so setting them does not write the record
				// back.
				if(binder.getMengQSysMessages().get(0).getEnableVibrate()==0){
					toggleBtn_zhengdong.setChecked(false);
				}else if(binder.getMengQSysMessages().get(0).getEnableVibrate()==1){
					toggleBtn_zhengdong.setChecked(true);
				}
				if(binder.getMengQSysMessages().get(0).getEnableTone()==0){
					toggleBtn_volin.setChecked(false);
				}else if(binder.getMengQSysMessages().get(0).getEnableTone()==1){
					toggleBtn_volin.setChecked(true);
				}
				initListener();
			  }
			}
		};
		// Connection callbacks are delivered on the main thread after onCreate returns, so the two
		// toggles looked up below are assigned by the time onServiceConnected reads them.
		bindService(serciveintent,conn, Context.BIND_AUTO_CREATE);
		
		toggleBtn_zhengdong = (ToggleButton) findViewById(R.id.toggleBtn_zhengdong);
		toggleBtn_volin = (ToggleButton) findViewById(R.id.toggleBtn_volin);	
	}	
	
	private void initView() {
		userInfo = new UserSharePerference(this);
		phoneNumber = userInfo.getStringInfo("PhoneNo");
		btn_jishi_exit = (Button) findViewById(R.id.btn_jishi_exit);
		jishi_set_center_black = (ImageView) findViewById(R.id.jishi_set_center_black);
		layout_updatepw =(LinearLayout)findViewById(R.id.layout_updatepw);
		layout_phoneNumber =(LinearLayout)findViewById(R.id.layout_myphoneNumber);
		layout_updatepay =(LinearLayout)findViewById(R.id.layout_updatepay);
		layout_charging_rule =(LinearLayout)findViewById(R.id.layout_charging_rule);
		tv_center_set_myphone = (TextView)findViewById(R.id.tv_center_set_myphone);
		tv_center_set_myphone.setText(CheckUtil.getPhone(phoneNumber));
		CheckAppVersion = (TextView)findViewById(R.id.CheckAppVersion);
		AppVersion = (TextView)findViewById(R.id.AppVersion);
		cleantalkmess=(TextView)findViewById(R.id.cleantalkmess);
		// Shows the prefixed form, for example versionName "1.2" appears as "V1.2".
		AppVersion.setText(getVersion(false));
		CheckAppVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
		        String[] action = {"ACTION","CHECK_CEMUNG_VERSION"};
		        PostKeyValue.add(action);
		   
		        // The network call runs off the main thread. DownLoadHandler is assigned later in
		        // initView, but a click can only arrive after initView returns, so the handler is
		        // already set.
		        new Thread(new Runnable(){
				@Override
				public void run() {
		     			        
		    	//配置安师傅证书
		    	InputStream crt_in;
				try {
					// The certificate stream from the app's assets is passed with the request; if
					// the asset can't be opened, the check is skipped and only a stack trace is
					// printed.
					crt_in = getAssets().open("cemung.crt");		    	
					HttpsUtils.HttpsPost2ServerWithCrt("https://www.appserver.example:453/userchat/search_friends.php", crt_in, DownLoadHandler, PostKeyValue, null, null, null, 1, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
				}).start();
			}
		});
		
		// Created on the main thread without an explicit Looper, so messages sent from the worker
		// and download threads are handled on the UI thread, where toasts and startActivity are
		// allowed.
		DownLoadHandler = new Handler()
		{
		  public void handleMessage(Message msg) {
		  try{
		  // 200 and 500 arrive as the download callback's retCode; 1 carries the version check
		  // reply under the "data" key.
		  switch(msg.what){	  
		  // 下载成功
		  case 200:
		  {
			  String FileName = msg.getData().getString("fileName");
			  File apkfile = new File(FileName);
			  ToastUtil.show(SetActivtiy.this, "下载完成");	
	          if(!apkfile.exists())
	          {
	            ToastUtil.show(SetActivtiy.this, "文件不存在，可能已经被删除，请重新下载！");
	          }
	          else if(!hasMatchingSignature(FileName))
	          {
	            // A file that fails the signature check is deleted, so the next check downloads it
	            // again instead of offering the same file.
	            apkfile.delete();
	            ToastUtil.show(SetActivtiy.this, "安装包校验失败，请重新下载！");
	          }
	          else
	          {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            //下载完成，启动安装
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // Uses a raw file URI with the APK MIME type so that the system package installer
	            // handles it.
	            i.setDataAndType(Uri.parse("file://" + FileName),
	            "application/vnd.android.package-archive");
	            startActivity(i);				
	          }				
		  }
		  break;
		  
		  // 下载出错
		  case 500:
		  {
			  String _FileName = msg.getData().getString("fileName");
			  File _apkfile = new File(_FileName);
			  // The broken partial file is removed so that the cached-file branch does not find it
			  // later.
			  _apkfile.delete();
			  ToastUtil.show(SetActivtiy.this, "下载出错,请检查网络");
		  }
		  break;
		  
		  // 版本检查结果
		  case 1:
		  {
			  String res = msg.getData().getString("data");
			  if(res!= null && !res.equals(""))
			  {
				JSONObject Jver = new JSONObject(res);
				// Only state 200 is acted on; any other state ends the message without feedback.
				int state = Jver.getInt("state");
				switch(state)
				{
				case 200:
				{
				JSONObject jenviron = new JSONObject(Jver.getString("enironment"));	
				String Version = jenviron.getString("Cemung_APKVersion");
				System.out.println("输出版本号为："+Version+"    "+getVersion(true));
				// An exact string compare with the installed versionName: server "2.1" against
				// installed "2.0" takes the update path, while "2.1" against "2.1" takes the
				// up-to-date path. If the installed version can't be read, getVersion(true)
				// returns "" and any server version counts as different.
				if(!Version.equals(getVersion(true)))
				{
					String FileName1 = MengQConfig.CacheDir+"CJ2.apk";
			    	File apkfile1 = new File(FileName1);
			    	if(!is_update)
			    	{
			    		is_update = true;
			    		if(apkfile1.exists())
			    		{
			    			// The cached APK is reused only if its versionName is non-empty,
			    			// equals the server's, and its signatures match. A cached "2.0" while
			    			// the server reports "2.1" falls to the download, which replaces it.
			    			String pkgvercode = getVersionNameFromApk(SetActivtiy.this,FileName1);
				        	if(!pkgvercode.equals("") && pkgvercode.equals(Version) && hasMatchingSignature(FileName1))
				        	{
				        		if(pkgvercode!= null && pkgvercode.equals(Version))
				        		{
				        			// Nothing is downloading on this path, so the flag is cleared
				        			// straight away and a later check is not blocked.
				        			is_update = false;
				        			Intent i = new Intent(Intent.ACTION_VIEW);
				        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        			i.setDataAndType(Uri.parse("file://" +FileName1),
				        			"application/vnd.android.package-archive");
				        			startActivity(i);	
				        		}
				        		else
				        		{
				        			is_update = false;
				        			ToastUtil.show(SetActivtiy.this, "已经是最新版本"+getVersion(true)+",无需更新");
				        		}
							}
							else
							{
				        		ToastUtil.show(SetActivtiy.this, "正在下载安师傅更新包"+Version+"，请耐心等待...");
				        		//下载安装包，新开启线程防止堵塞			
							    new Thread(new Runnable(){
							    public void run() {					
					            	new MultiDownLoad("https://www.appserver.example/apk/CJ2.apk", "CJ2.apk",3){
									@Override
									protected void downCompleteCallBack(String fileName,int retCode) {
										Message msg = Message.obtain();
										// retCode becomes the message code, so the handler's 200
										// or 500 branch decides between installing and deleting
										// the file.
										msg.what = retCode;
										Bundle data = new Bundle();
										data.putString("fileName", fileName);
										msg.setData(data);
										DownLoadHandler.sendMessage(msg);
										// Cleared only after the result has been posted, so a new
										// check can start once the outcome is queued.
										is_update = false;
									}						            		
					            	}.downLoadHttps();
							    }
							    }).start();
							}
						}
						else
						{
							// No cached file exists, so the download starts directly, with the
							// same callback as above.
							ToastUtil.show(SetActivtiy.this, "正在下载安师傅更新包"+Version+"，请耐心等待...");
							new Thread(new Runnable(){
						    public void run() {					
				            	new MultiDownLoad("https://www.appserver.example/apk/CJ2.apk", "CJ2.apk",3){
								@Override
								protected void downCompleteCallBack(String fileName,int retCode) {
									Message msg = Message.obtain();
									msg.what = retCode;
									Bundle data = new Bundle();
									data.putString("fileName", fileName);
									msg.setData(data);
									DownLoadHandler.sendMessage(msg);
									is_update = false;
								}						            		
				            	}.downLoadHttps();
						    }
						    }).start();
						}
			    	}
			    	else
			    	{
			    		ToastUtil.show(SetActivtiy.this, "正在下载安师傅更新包，请耐心等待...");
			    	}				
				}
				else
				{
		    		ToastUtil.show(SetActivtiy.this, "已经是最新版本"+getVersion(true)+",无需更新");
		    		// When already current, any leftover cached APK is removed so it cannot be
		    		// offered later.
		    		String _DFileName = MengQConfig.CacheDir+"CJ2.apk";
			    	File _Dapkfile = new File(_DFileName);
			    	if(_Dapkfile.exists())
			    	{
			    		_Dapkfile.delete();
			    	}
				}
				}
				break;
				}
			  }
		  }
		  break;
		  
		  }
		  }catch(Exception e)
		  {
			  // JSON parse errors and missing keys land here; the message is dropped after the
			  // trace is printed.
			  e.printStackTrace();
		  }
		  }		  
		};
		}
	
	// Returns the versionName stored in an APK file, or "" on any failure. For an unparsable file
	// getPackageArchiveInfo gives null, the field access throws, and the catch leaves "", so
	// callers never receive null.
	public String getVersionNameFromApk(Context context, String archiveFilePath)
	{
	    String s = "";
	    try
	    {
	        PackageInfo packInfo = context.getPackageManager().getPackageArchiveInfo(
	            archiveFilePath, PackageManager.GET_ACTIVITIES);
	        s = packInfo.versionName;
	    }
	    catch (Exception e)
	    {
	 
	    }
	    return s;
	}
	
	// True only if the archive parses, has at least one signature, declares this app's package
	// name, and its signature array equals the installed app's. Any exception, or a missing part,
	// gives false.
	private boolean hasMatchingSignature(String archiveFilePath)
	{
	    try
	    {
	        PackageManager pm = getPackageManager();
	        PackageInfo archive = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_SIGNATURES);
	        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	        if (archive == null || archive.signatures == null || archive.signatures.length == 0
	                || installed.signatures == null || !getPackageName().equals(archive.packageName))
	        {
	            return false;
	        }
	        // Compares element by element in order, so a different signer, or the same signers in
	        // a different count or order, gives false.
	        return Arrays.equals(archive.signatures, installed.signatures);
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	}
	
	//获取Version
	
	public String getVersion(boolean JUST_VERSION_CODE) {
		// With false the result is formatted for display ("V" plus versionName, or an error text);
		// with true it is the bare versionName, or "" on failure, for comparison with the server's
		// value.
		PackageManager manager;
		PackageInfo info;
		String version = "";	
		try{
		manager = this.getPackageManager();
		info = manager.getPackageInfo(this.getPackageName(), 0);

		version = info.versionName;
		if(!JUST_VERSION_CODE)
		{
		version= "V"+version;
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(!JUST_VERSION_CODE)
			{
			version = "没有正确读取版本号";
			}
			else
			{
			version = "";	
			}
		}
		return version;
    }
				
	// Attached only after the binder is available, because most handlers here read the service's
	// data through it.
	private void initListener() {
		toggleBtn_zhengdong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					// Only the vibrate state is also stored in the user preferences; the tone
					// toggle changes just the service record.
					userInfo.setUserInfo("tlBtn_zhengdong", true);
					binder.getMengQSysMessages().get(0).setEnableVibrate(1);
					
				}else{
					binder.getMengQSysMessages().get(0).setEnableVibrate(0);
					userInfo.setUserInfo("tlBtn_zhengdong", false);
				}
				// A new MengQSysMsgObj wraps the service's current list and the user's uid, and
				// its flush writes the changed flag to the XML data file.
				MengQSysMsgObj MengQSysMsgObj = new MengQSysMsgObj(binder.getMengQSysMessages(),
						binder.getUserInfo().getUid(), null);
				MengQSysMsgObj.getXmlfetch().domSaveFlushToXmlDataFile(true);
			}	
		});
		
		toggleBtn_volin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					binder.getMengQSysMessages().get(0).setEnableTone(1);
				}else{
					binder.getMengQSysMessages().get(0).setEnableTone(0);
				}
				MengQSysMsgObj MengQSysMsgObj = new MengQSysMsgObj(binder.getMengQSysMessages(),
						binder.getUserInfo().getUid(), null);
				MengQSysMsgObj.getXmlfetch().domSaveFlushToXmlDataFile(true);
			}
		});
		layout_phoneNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(SetActivtiy.this, PhoneNumber_Bind_Show.class);
				startActivity(intent);
			}
		});
		btn_jishi_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout clears the stored user data, releases and stops the message service,
				// closes every activity in the task, and then opens the login screen.
				userInfo=new UserSharePerference(SetActivtiy.this);
				userInfo.clear();
				try{
				  unbindService(conn);
				}catch(Exception e){
					e.printStackTrace();
				}
				stopService(serciveintent);
				finishAffinity();
				Intent intent =new Intent(SetActivtiy.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		jishi_set_center_black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
				// The binder is only checked for null; if the unbind fails, the exception is
				// caught and the screen still finishes.
				if(binder!=null){
				unbindService(conn);
				}}catch(Exception e){
					e.printStackTrace();
				}
				finish();
			}
		});

		layout_updatepw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SetActivtiy.this,updataPw.class);
				startActivity(intent);
			}
		});
		
		layout_updatepay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(SetActivtiy.this,updataAlipayActivity.class);
				intent.putExtra("isFirst", "no");
				startActivity(intent);
			}
		});
		
		layout_charging_rule.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
			}
		});
		cleantalkmess.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// The file deletions below run on the main thread between creating and dismissing
				// the dialog.
				progresDialog =new LoadingDialog(SetActivtiy.this, SetActivtiy.this);
				// Each user's chat data lives in a directory named by their uid, so only the
				// current user's data is removed.
				String messpath= MengQConfig.MengQDataDir+"/"+binder.getUserInfo().getUid();
				File messfile=new File(messpath);
				deleteAllFiles(messfile);
				
				String iconcache = MengQConfig.CacheDir+"IconCache"; 
				File iconcachefile=new File(iconcache);
				deleteAllFiles(iconcachefile);
	
				String videocache = MengQConfig.CacheDir+"ViedeoCache"; 
				File videocachefile=new File(videocache);
				deleteAllFiles(videocachefile);
				
				String imagecache = MengQConfig.CacheDir+"ImageCache"; 
				File imagecachefile=new File(imagecache);
				deleteAllFiles(imagecachefile);
				
			    progresDialog.hide();
				progresDialog.dismiss();
				// The service's in-memory chat lists and the notice count are reset so that they
				// match the deleted files.
				binder.getUsersChatList().clear();
				binder.getMapUsersChatList().clear();
				binder.getMengQSysMessages().get(0).set_CNT_TOTAL_NOTICE(0);
				ToastUtil.show(SetActivtiy.this, "清除完成");
			}
		});
		
		
	}	
	 // Removes everything under root but leaves root itself; a missing path or a plain file lists
	 // as null and nothing happens.
	 void deleteAllFiles(File root) {
	        File files[] = root.listFiles();
	        if (files != null)
	            for (File f : files) {
	                if (f.isDirectory()) { // 判断是否为文件夹
	                    // Depth-first, so a directory has already been emptied when its own delete
	                    // runs.
	                    deleteAllFiles(f);
	                    try {
	                        f.delete();
	                    } catch (Exception e) {
	                    }
	                } else {
	                    if (f.exists()) { // 判断是否存在
	                        // For a plain file this call returns at once, because listFiles gives
	                        // null; the file is then deleted by the next step.
	                        deleteAllFiles(f);
	                        try {
	                            f.delete();
	                        } catch (Exception e) {
	                        }
	                    }
	                }
	            }
	    }
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The connection is released here whichever way the screen ends; one that back or exit
		// already unbound throws, and that is caught.
		try{
			unbindService(conn);
			}catch(Exception e){
				e.printStackTrace();
			}
		super.onDestroy();
	}
	
	@Override
	 public void onBackPressed() {
	  try{
	   // Releases the binding before the screen closes; onDestroy tries again, and its failure is
	   // caught there.
	   unbindService(conn);
	   finish();
	   super.onBackPressed();
	  }catch(Exception e){
	   e.printStackTrace();
	  }
	 }
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the phone number when the screen comes back to the front, so a number changed
		// while another screen was on top is shown.
		userInfo = new UserSharePerference(this);
		phoneNumber = userInfo.getStringInfo("PhoneNo");
	    tv_center_set_myphone.setText(CheckUtil.getPhone(phoneNumber));
	}
	
}
