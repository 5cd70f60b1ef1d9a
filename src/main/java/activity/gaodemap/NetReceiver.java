/*
 * Broadcast receiver that reacts to connectivity changes and to the screen turning off and on.
 * When the network drops, it shows a toast and opens Wi-Fi settings. When the network returns and
 * a stored rsaid and login_encrypt both exist, it posts a cookie login on a background thread, and
 * handler receives the reply. When the screen turns on after a screen-off, it posts a session
 * refresh carrying the stored CEMUNGSESSION. handlerCemungserv reads that reply and starts the
 * same cookie login unless the state is 1. On a successful login, handler copies the user profile
 * into preferences and sends the device id through qpidsrv.
 */
package activity.gaodemap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import http.HttpsUtils;

import java.io.InputStream;
import java.util.ArrayList;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import othertool.NetUtils;

import myservice.ShopMessService;
import qpid.qpidsrv;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

public class NetReceiver extends BroadcastReceiver {

	boolean ishavenet = true;
	/**
	 * Screen-off sets this to false and the screen-on branch sets it back to true, so a refresh is
	 * sent only on a screen-on that follows a screen-off seen by this same instance.
	 */
	boolean isopen = true;
	/**
	 * Context from the latest onReceive, used later by both handlers for toasts, the telephony
	 * service and qpidsrv.
	 */
	Context mcontext;
	private UserSharePerference userinfo;
	private CustomTimer timer2;
	/**
	 * Request body as name/value pairs. The background thread reads this field when it runs, so it
	 * posts whichever list the field holds at that moment, and each login replaces it with a new
	 * list first.
	 */
	ArrayList<String[]> PostKeyValue;

	/**
	 * Builds userinfo again on every broadcast, then branches on the action; actions other than
	 * the three checked here do nothing.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		userinfo = new UserSharePerference(context);
		mcontext=context;
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			boolean isConnected = NetUtils.isNetworkConnected(context);
			if (!isConnected) {
				Toast.makeText(context, "网络不给力，已经断开网络", Toast.LENGTH_LONG)
						.show();
				Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(i);
				ishavenet = false;
			} else {
				// The silent re-login needs both stored credentials; if either one is null, no
				// request is sent.
				String rsaid = userinfo.getStringInfo("rsaid");
				String login_encrypt = userinfo.getStringInfo("login_encrypt");
				PostKeyValue = new ArrayList<>();
				if (rsaid != null && login_encrypt != null) {

					PostKeyValue.clear();

					String[] RSAID = { "RSAID", rsaid };
					String[] COOKIE = { "COOKIE", login_encrypt };
					String[] OPERATION = { "OPERATION", "cemung_login_cookie" };
					String[] IFSEND = { "IFSEND ", "IFSENDEXIT" };

					PostKeyValue.add(RSAID);
					PostKeyValue.add(COOKIE);
					PostKeyValue.add(OPERATION);
					PostKeyValue.add(IFSEND);

					// Network I/O runs off the main thread; the reply comes back through handler
					// on the looper that handler was created with.
					new Thread(new Runnable() {

						@Override
						public void run() {

							InputStream crt_in = MengQConfig.getCerIn(null);
							// This call passes 2, while the same login sent from handlerCemungserv
							// passes 1; handler processes both cases with the same code.
							HttpsUtils
									.HttpsPost2ServerWithCrt(
											Cemung_Url.url_login_cookie,
											crt_in, handler, PostKeyValue,
											null, null, null, 2, null);

						}
					}).start();

				}

			}

		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			// 锁屏状态
			isopen = false;
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// 开线程刷星rsaid
			if (!isopen) {

			// Runs only on a screen-on that follows a screen-off; isopen goes back to true as soon
			// as the thread starts, not when the reply arrives.
			new Thread(new Runnable() {

				@Override
				public void run() {

					// The body carries only the operation; the session travels as the last
					// argument, read from the stored CEMUNGSESSION.
					ArrayList<String[]> PostKeyValue_Session = new ArrayList<String[]>();

					String[] OPERATION = { "OPERATION", "refresh_rsaid_expire" };
					PostKeyValue_Session.add(OPERATION);

					if (userinfo == null) {
						userinfo = new UserSharePerference(mcontext);
					}


					InputStream crt_in = MengQConfig.getCerIn(null);

					HttpsUtils.HttpsPost2ServerWithCrt(
							Cemung_Url.url_create_publickey, crt_in,
							handlerCemungserv, PostKeyValue_Session, null, null,
							null, 2, userinfo.getStringInfo("CEMUNGSESSION"));

				}
			}).start();
			isopen = true;
		}
		}
	}

	/**
	 * Handles the refresh reply: only what 2 with non-null data is read. State 1 leaves everything
	 * as it is. Any other state starts the cookie login again with the stored rsaid and
	 * login_encrypt.
	 */
	public Handler handlerCemungserv = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String res = msg.getData().getString("data");
			if (res != null) {
				try {
					switch (msg.what) {
					case 2:
						if (res != null) {
							JSONObject jsb = new JSONObject(res);
							// A missing or non-numeric state throws JSONException, which is caught
							// below, so no re-login happens.
							int refresh_state = jsb.getInt("state");
							switch (refresh_state) {
							case 1:
								break;
							default:
								// 发起重登陆获得cemungsession
								String rsaid = userinfo
										.getStringInfo("rsaid");
								String login_encrypt = userinfo
										.getStringInfo("login_encrypt");
								PostKeyValue = new ArrayList<>();
								if (rsaid != null && login_encrypt != null) {

									PostKeyValue.clear();

									String[] RSAID = { "RSAID", rsaid };
									String[] COOKIE = { "COOKIE",
											login_encrypt };
									String[] OPERATION = {
											"OPERATION",
											"cemung_login_cookie" };
									String[] IFSEND = { "IFSEND ",
											"IFSENDEXIT" };

									PostKeyValue.add(RSAID);
									PostKeyValue.add(COOKIE);
									PostKeyValue.add(OPERATION);
									PostKeyValue.add(IFSEND);

									new Thread(new Runnable() {

										@Override
										public void run() {

											InputStream crt_in = MengQConfig
													.getCerIn(null);
											HttpsUtils
													.HttpsPost2ServerWithCrt(
															Cemung_Url.url_login_cookie,
															crt_in, handler,
															PostKeyValue,
															null, null, null,
															1, null);

										}
									}).start();

								}
								break;
							}
						}
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Handles cookie-login replies under what 1 and 2 with identical code: state 1 saves the
	 * profile and announces the device id, state 2 shows the ban toast, and anything else shows
	 * the failure toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					String res = msg.getData().getString("data");
					// Any key missing anywhere in the success branch throws JSONException, which
					// is caught and logged. The fields already written stay saved, so preferences
					// can hold a partial update.
					JSONObject result = new JSONObject(res);
					int login_state = result.getInt("state");

					switch (login_state) {
					case 1:// 登陆成功

						// uid is written twice; the value from user_info, written later, is the
						// one that stays.
						userinfo.setUserInfo("uid", result.getString("uid"));
						userinfo.setUserInfo("CEMUNGSESSION",
								result.getString("CEMUNGSESSION"));

						JSONObject userdata = result.getJSONObject("user_info");
						userinfo.setUserInfo("RsaKeyVersion",
								userdata.getString("RsaKeyVersion"));

						userinfo.setUserInfo("utype",
								userdata.getString("utype"));
						userinfo.setUserInfo("status",
								userdata.getString("status"));
						userinfo.setUserInfo("uid", userdata.getString("uid"));
						userinfo.setUserInfo("rsaid",
								userdata.getString("rsaid"));
						// The RPUK field is saved under the key publicKey.
						userinfo.setUserInfo("publicKey",
								userdata.getString("RPUK"));
						userinfo.setUserInfo("t_data",
								userdata.getString("t_data"));
						userinfo.setUserInfo("image",
								userdata.getString("image"));
						userinfo.setUserInfo("Name", userdata.getString("Name"));
						userinfo.setUserInfo("RegDt",
								userdata.getString("RegDt"));
						userinfo.setUserInfo("tid", userdata.getString("tid"));
						userinfo.setUserInfo("gid", userdata.getString("gid"));
						userinfo.setUserInfo("LoginName",
								userdata.getString("LoginName"));
						userinfo.setUserInfo("real_name",
								userdata.getString("real_name"));
						userinfo.setUserInfo("sex", userdata.getString("sex"));
						userinfo.setUserInfo("born", userdata.getString("born"));
						userinfo.setUserInfo("workage",
								userdata.getString("workage"));
						userinfo.setUserInfo("sid", userdata.getString("sid"));
						userinfo.setUserInfo("introduction",
								userdata.getString("introduction"));
						userinfo.setUserInfo("addrResidt",
								userdata.getString("addrResidt"));
						userinfo.setUserInfo("addrAncest",
								userdata.getString("addrAncest"));
						userinfo.setUserInfo("PhoneNo",
								userdata.getString("PhoneNo"));
						userinfo.setUserInfo("idimage",
								userdata.getString("idimage"));

						userinfo.setUserInfo("logintime",
								result.getString("login_time"));

						// Stores whole seconds since the epoch: for example, 1234567890123 ms
						// becomes "1234567890".
						long time = System.currentTimeMillis() / 1000;
						String str = String.valueOf(time);
						userinfo.setUserInfo("starttime", str);

						// 提交离线号
					    TelephonyManager tm = (TelephonyManager) mcontext
								.getSystemService(Activity.TELEPHONY_SERVICE);
						// getDeviceId needs READ_PHONE_STATE and can throw or return null; the
						// id is announced only when there is one.
						String IMEI = ShopMessService.getDeviceId(tm);
						if (IMEI != null) {
							qpidsrv mqpidsrv = new qpidsrv(mcontext);
							mqpidsrv.MengQSendMessage("", IMEI,
									result.getString("uid"),
									result.getString("uid"), "250", "250", "");
						}

						break;

					case 2:// 封号

						ToastUtil.show(mcontext, "已封号");

						break;

					// State 0 and any unknown state share the same failure toast.
					case 0:// 登陆失败
					default:

						ToastUtil.show(mcontext, "登陆失败");

					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			case 2:
				try {
					// Same processing as case 1 above; a change to one should be mirrored in the
					// other.
					String res = msg.getData().getString("data");
					JSONObject result = new JSONObject(res);
					int login_state = result.getInt("state");

					switch (login_state) {
					case 1:// 登陆成功

						userinfo.setUserInfo("uid", result.getString("uid"));
						userinfo.setUserInfo("CEMUNGSESSION",
								result.getString("CEMUNGSESSION"));

						JSONObject userdata = result.getJSONObject("user_info");
						userinfo.setUserInfo("RsaKeyVersion",
								userdata.getString("RsaKeyVersion"));

						userinfo.setUserInfo("utype",
								userdata.getString("utype"));
						userinfo.setUserInfo("status",
								userdata.getString("status"));
						userinfo.setUserInfo("uid", userdata.getString("uid"));
						userinfo.setUserInfo("rsaid",
								userdata.getString("rsaid"));
						userinfo.setUserInfo("publicKey",
								userdata.getString("RPUK"));
						userinfo.setUserInfo("t_data",
								userdata.getString("t_data"));
						userinfo.setUserInfo("image",
								userdata.getString("image"));
						userinfo.setUserInfo("Name", userdata.getString("Name"));
						userinfo.setUserInfo("RegDt",
								userdata.getString("RegDt"));
						userinfo.setUserInfo("tid", userdata.getString("tid"));
						userinfo.setUserInfo("gid", userdata.getString("gid"));
						userinfo.setUserInfo("LoginName",
								userdata.getString("LoginName"));
						userinfo.setUserInfo("real_name",
								userdata.getString("real_name"));
						userinfo.setUserInfo("sex", userdata.getString("sex"));
						userinfo.setUserInfo("born", userdata.getString("born"));
						userinfo.setUserInfo("workage",
								userdata.getString("workage"));
						userinfo.setUserInfo("sid", userdata.getString("sid"));
						userinfo.setUserInfo("introduction",
								userdata.getString("introduction"));
						userinfo.setUserInfo("addrResidt",
								userdata.getString("addrResidt"));
						userinfo.setUserInfo("addrAncest",
								userdata.getString("addrAncest"));
						userinfo.setUserInfo("PhoneNo",
								userdata.getString("PhoneNo"));
						userinfo.setUserInfo("idimage",
								userdata.getString("idimage"));

						userinfo.setUserInfo("logintime",
								result.getString("login_time"));

						long time = System.currentTimeMillis() / 1000;
						String str = String.valueOf(time);
						userinfo.setUserInfo("starttime", str);

						// 提交离线号
					    TelephonyManager tm = (TelephonyManager) mcontext
								.getSystemService(Activity.TELEPHONY_SERVICE);
						String IMEI = ShopMessService.getDeviceId(tm);
						if (IMEI != null) {
							qpidsrv mqpidsrv = new qpidsrv(mcontext);
							mqpidsrv.MengQSendMessage("", IMEI,
									result.getString("uid"),
									result.getString("uid"), "250", "250", "");
						}

						break;

					case 2:// 封号

						ToastUtil.show(mcontext, "已封号");

						break;

					case 0:// 登陆失败
					default:

						ToastUtil.show(mcontext, "登陆失败");

					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				break;

			}

		};

	};

}
