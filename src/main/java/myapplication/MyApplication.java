/*
 * Application subclass that, on startup, asks the server for version info on a background thread
 * and gets the reply back on a main-thread Handler. When the reply's state is 200 and its version
 * equals the installed versionName, that handler loads an AndFix patch. It adds the patch file
 * straight away if it is already on external storage, or has the thread pool download it and add
 * it. onCreate also registers a receiver for a fixed action string that can show a forced re-login
 * dialog, and downloads five images on another thread. downloadAndfix uses the mPatchManager that
 * the handler creates before it submits the download.
 */
package myapplication;

import activity.base.BaseActivity;
import activity.login.LoginActivity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alipay.euler.andfix.patch.PatchManager;
import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import myservice.ShopMessService;

import mytimetask.CustomTimer;

import org.json.JSONObject;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

public class MyApplication extends Application {

	public static Context context = null;

	private PatchManager mPatchManager;

	private UserSharePerference userinfo;
	private Handler handler;
	/**
	 * Endpoint for the version check request made in onCreate.
	 */
	private String httppath = Cemung_Url.getV;

	/**
	 * Request parameters as name/value pairs: each entry is a two-element array of key then value.
	 */
	private ArrayList<String[]> postkey;

	/**
	 * Used only to run patch downloads off the main thread.
	 */
	private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();//线程池

	private  CustomTimer timer;
	private ShopMessService.binder binder;



	public MyApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate with no Looper argument, so it is bound to the main looper. Any
		// missing JSON key or parse error is caught and printed, and then no patch is loaded.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				try
				{
					String res = msg.getData().getString("data");
					if (res != null)
					{
						//这里面就是返回的json信息，可以根据后台传给的参数做出更改
						JSONObject Jver = new JSONObject(res);
						int state = Jver.getInt("state");

						JSONObject jenviron = new JSONObject(Jver.getString("appvs"));
						String Version = jenviron.getString("apkvs");
						String isupdate = jenviron.getString("isupdate");
						String downpath = jenviron.getString("hotup");

						// A patch is applied only when the server's apkvs matches the installed
						// versionName exactly. getVersion(true) returns an empty string if the
						// package info can't be read.
						if(Version.equals(getVersion(true)))
						{
							mPatchManager = new PatchManager(MyApplication.this);
							// 检测更新
							switch(state){
								case 200:
									// Last path segment of the download URL, e.g.
									// ".../p/fix1.apatch" gives "fix1.apatch", used as the local
									// file name.
									String loadpath=downpath.substring(downpath.lastIndexOf("/")+1,downpath.length());
									// AndFix's init takes a version key for deciding whether
									// stored patches still apply; here the download URL serves as
									// that key.
									mPatchManager.init(downpath);
									mPatchManager.loadPatch();
									if(downpath!=null&&!downpath.equals("")&&!downpath.equals("null"))
									{
										String patchFileString = Environment.getExternalStorageDirectory().getAbsolutePath()
												+"/cemungshopandfix/"+loadpath;
										File apatchPath = new File(patchFileString);
										// A file left by an earlier download is added directly;
										// otherwise downloadAndfix fetches it and adds it itself.
										if(apatchPath.exists())
										{
											try {
												mPatchManager.addPatch(patchFileString);
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										else
										{
											// Network I/O cannot run on the main looper thread
											// that handleMessage uses, so the download goes to the
											// pool.
											cachedThreadPool.submit(new Runnable() {
												@Override
												public void run() {
													downloadAndfix(downpath);
												}
											});
										}

									}

									break;
							}

						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		userinfo = new UserSharePerference(this);
		// Sends a single OPERATION pair with the certificate stream and the stored session value;
		// the JSON result comes back to handler under the "data" key.
		new Thread()//向服务器检查版本
		{
			public void run()
			{
				postkey = new ArrayList<String[]>();
				postkey.clear();
				String[] action = new String[2];
				action[0] = "OPERATION";
				action[1] = "CHECK_CEMUNG_VERSION";
				postkey.add(action);
				InputStream crt_in = MengQConfig.getCerIn(null);
				HttpsUtils.HttpsPost2ServerWithCrt(httppath, crt_in, handler,postkey, null, null, null, 1, userinfo.getStringInfo("CEMUNGSESSION"));
			};
		}.start();
		registerBoradcastReceiver();
		// The five images download one after another, and a failure of one is caught inside
		// downloadpic without stopping the rest.
		new Thread(){//下载图片
			public void run(){
				downloadpic("http://media.example/apk/sp.png");
				downloadpic("http://media.example/apk/spselected.png");
				downloadpic("http://media.example/apk/sp1.png");
				downloadpic("http://media.example/apk/sp2.png");
				downloadpic("http://media.example/apk/sp3.png");
				super.run();
			}
		}.start();

	}
	//
	private AlertDialog orderlistDiaolog;
	private boolean isserviceopen = false;
	/**
	 * The same action string is used to register bcast and to send broadcasts, so every broadcast
	 * sent with it, including those sent from inside bcast, reaches this receiver.
	 */
	private final String ACTION_NAME = "发送广播";
	/**
	 * Acts only on the "sendmsg" extra; the "showorderlist" branch does nothing. The dialog is
	 * built on BaseActivity.maincontent because an AlertDialog needs an activity context.
	 */
	BroadcastReceiver bcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_NAME)) {
				if ("showdailog".equals(intent.getStringExtra("sendmsg")))//
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.maincontent);
					LayoutInflater inflater = LayoutInflater.from(context);
					View dialogview = inflater.inflate(R.layout.dialog, null,
							false);
					builder.setView(dialogview);

					final AlertDialog dialog = builder.create();

					TextView contenttext = (TextView) dialogview
							.findViewById(R.id.contenttext);
					TextView truebut = (TextView) dialogview
							.findViewById(R.id.truebut);
					TextView falsebut = (TextView) dialogview
							.findViewById(R.id.falsebut);
					contenttext.setText("账户已在其他地方登陆");
					truebut.setText("重新登陆");
					falsebut.setText("退出");
					truebut.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Intent mIntent = new Intent(ACTION_NAME);
							// 发送 一个无序广播
							mIntent.putExtra("sendmsg", "finishapp");
							sendBroadcast(mIntent);
							Intent intent3 = new Intent(
									context,
									LoginActivity.class);
							intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent3);

						}
					});
					falsebut.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Intent mIntent = new Intent(ACTION_NAME);
							// 发送 一个无序广播
							mIntent.putExtra("sendmsg", "finishapp");
							sendBroadcast(mIntent);
						}
					});

					// Not cancelable, so the user must pick one of the two buttons.
					dialog.setCancelable(false);
					dialog.show();
				}
				if ("showorderlist".equals(intent.getStringExtra("sendmsg")))
				{

				}

			}
		}
	};
	//判断服务是否开启
	public boolean isServiceWork(Context mContext, String serviceName) {
		// Compares each running service's class name with serviceName. Integer.MAX_VALUE asks for
		// every service the system reports, and an empty list returns false.
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(Integer.MAX_VALUE);
		if (myList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < myList.size(); i++) {
			String mName = myList.get(i).service.getClassName().toString();
			if (mName.equals(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
	//单点登录广播注册
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(bcast, myIntentFilter);
	}
	//发送广播
	public void Boradcastsend() {

		Intent mIntent = new Intent(ACTION_NAME);
		// 发送 一个无序广播
		mIntent.putExtra("finishapp", "yes");
		sendBroadcast(mIntent);
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(bcast);
	}

	/**
	 * 下载
	 */
	void downloadpic(String path) {
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);//设置读取超时为5秒
			conn.setUseCaches(true);

			// e.g. a URL ending in "/sp1.png" is saved as sp1.png in the image folder on external
			// storage.
			String saveName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp/" + path.substring(path.lastIndexOf("/")+1, path.length());
			File filepath=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungsp");
			if(!filepath.exists())
			{
				// mkdir makes only the last folder level; its parent is the storage root.
				filepath.mkdir();
			}
			File file=new File(saveName);
			// RandomAccessFile does not truncate, so an old file is removed first to keep stale
			// bytes past the new length out.
			if(file.exists())
			{
				file.delete();
			}
			InputStream is = conn.getInputStream();
			RandomAccessFile raf = new RandomAccessFile(saveName, "rwd");
			raf.seek(0);
			byte[] buffer = new byte[1024*10];
			// 没有Content-Length(chunked)时读到流结束
			while (conn.getContentLength() < 0 || raf.length() < conn.getContentLength()) {
				int len = is.read(buffer);
				if (len == -1) {
					break;
				}
				raf.write(buffer, 0, len);
			}
			// 下载不完整的图片删除，地图改用自带的图片
			if (raf.length() < conn.getContentLength())
				file.delete();
			is.close();
			raf.close();
			// 关闭资源
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 下载
	 */
	void downloadAndfix(String path) {
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);//设置读取超时为5秒
			conn.setUseCaches(true);

			String saveName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungshopandfix/"
					+ path.substring(path.lastIndexOf("/")+1, path.length());
			// Everything before the first dot in the whole save path, plus ".tmp", e.g.
			// "/x/fix.apatch" becomes "/x/fix.tmp". The download lands under this name so the
			// final name appears only after the rename.
			String reName=saveName.split("\\.")[0]+".tmp";
			File filepath=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/cemungshopandfix");
			if(!filepath.exists())
			{
				filepath.mkdir();
			}
			InputStream is = conn.getInputStream();
			RandomAccessFile raf = new RandomAccessFile(reName, "rwd");
			raf.seek(0);
			byte[] buffer = new byte[1024*10];
			// 没有Content-Length(chunked)时读到流结束
			while (conn.getContentLength() < 0 || raf.length() < conn.getContentLength()) {
				int len = is.read(buffer);
				if (len == -1) {
					break;
				}
				raf.write(buffer, 0, len);
			}
			File filerename=new File(reName);
			File file=new File(saveName);
			// 下载不完整的补丁不改名，也不加载
			if (conn.getContentLength() < 0 || raf.length() == conn.getContentLength())
				filerename.renameTo(file);
			is.close();
			raf.close();
			// 关闭资源
			conn.disconnect();
			// The file exists either after a complete download was renamed or from an earlier run;
			// addPatch then copies it into AndFix's storage and loads it.
			if(file.exists())
			{
				try {
					System.out.print("保存路径"+saveName);
					mPatchManager.addPatch(saveName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				System.out.println("不存在文件");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the bare versionName when the flag is true, or the name with a prefix when false. On
	 * failure it returns an empty string or a fallback message.
	 */
	public String getVersion(boolean JUST_VERSION_CODE) {
		try {
			PackageManager manager = this.getPackageManager();// 获取包管理器
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);// 通过当前的包名获取包的信息
			String versionName = info.versionName;
			if (!JUST_VERSION_CODE)// 如果不是返回版本号,则添加其他信息
				versionName = "cemung_v-" + versionName;
			return versionName;// 返回版本号
		} catch (Exception e) {
			e.printStackTrace();
			return JUST_VERSION_CODE ? "" : "没有正确读取版本号";// 如果可能出异常,则返回一个相对应的String类型
		}
	}

}
