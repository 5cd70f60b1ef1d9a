/*
 * Runs the registration screen, which is reached with an optional phone number extra. It asks the
 * server for an SMS code for an RSA-encrypted phone number. It then sends one RSA-encrypted,
 * semicolon-joined registration record. Both requests run on worker threads over HTTPS with a
 * bundled certificate. The shared HandlerRegister receives the replies on the main thread and
 * branches on the message code. Code 1 handles the code request and starts a 60-second resend
 * countdown, and code 0 handles registration. A successful registration stores session and user
 * fields in UserSharePerference and closes the screen with result 200.
 */
package activity.Rigister_DetailInfo;

import activity.agreementinfo.AgreementInfoActivity;
import activity.base.BaseActivity;
import activity.login.LoginActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.MD5Util;
import othertool.RSAUtilEncrypt;

import qpid.qpidsrv;

import urltool.Cemung_Url;

import usershare.UserSharePerference;

/**
 * 注册界面：先发送手机验证码，再提交用RSA公钥加密的注册信息。
 */
public class Rigister_DetailInfoActivity extends BaseActivity {

	/**
	 * Created with the no-argument constructor in onCreate, so it is bound to the main thread's
	 * looper and its handleMessage can touch views even though the HTTPS calls run on worker
	 * threads.
	 */
	private Handler HandlerRegister;

	private RSAUtilEncrypt rsa; // 这个类使用RSA的加密

	private ArrayList<String[]> PostKeyValue;// 提交给服务器的数据
	private UserSharePerference userinfo;// 保存长期数据
	private CustomTimer customTimer;// 定时器
	
	/**
	 * Countdown counter for the resend button; set to 60 when a code is sent and lowered by one on
	 * each timer tick.
	 */
	private int seconds = 1;
	
	private String ciphertext_phoneNumber;
	/**
	 * Becomes 1 only when the server answers the code request with state 1, and is never set back
	 * to 0; CheckDate refuses submission while it is 0.
	 */
	private int RESPONSE_VERTIFINUMBER = 0;// 是否已成功发送验证码
	private int identity = 2;// 用户的身份；
	/**
	 * 0 means the password fields are masked and 1 means they are shown; each tap on the eye icon
	 * flips it.
	 */
	private int show_pw = 0;// 是否显示密文；
	/**
	 * Mirrors the agreement checkbox; the submit listener sends nothing while it is false.
	 */
	private boolean xieTong = false;// 用户是否同意协议；
	private boolean isChezhu = true;
	private String publikey;
	private String keyId;
	private EditText et_phoneNumber, et_username, et_password, et_password_confirm, et_vertifiNumber;
	private Button btn_phone_vertification;// 获取验证码
	private Button btn_rigister_submit;
	private ImageView img_number_delete;
	private ImageView img_rigister_black, img_rigister_show_pw;// 回退按钮和显示密文按钮.
	private CheckBox ck_aggre;
	private LinearLayout lv_aggreement;
	private TextView tv_xieyi;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rigister_detail_info);
		PostKeyValue = new ArrayList<>();
		init();
		// init() has already run, so et_phoneNumber exists when the optional phone number extra is
		// copied into it.
		String phone_number = getIntent().getStringExtra("phone_number");
		if (phone_number != null) {
			et_phoneNumber.setText(phone_number);
		}
		// 初始化handler；
		HandlerRegister = new Handler() {
			// Parses the JSON text stored under the bundle key "data" and branches on msg.what. A
			// value of 1 is the code-request reply and 0 is the registration reply, matching the
			// last integer that each worker thread passes to HttpsPost2ServerWithCrt.
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				String res;
				JSONObject result;
				switch (msg.what) {
				// 获取随机验证码；
				case 1:
					// State 1 starts the countdown, and states 2 and 3 re-enable the button. Any
					// other state, or a reply that fails to parse, leaves the button disabled.
					try {
						res = msg.getData().getString("data");
						result = new JSONObject(res);
						int value = result.getInt("state");
						switch (value) {
						case 1:
							ToastUtil.show(Rigister_DetailInfoActivity.this, "发送成功");
							// 倒计时60秒；
							RESPONSE_VERTIFINUMBER = 1;
							btn_phone_vertification.setTextColor(Color.parseColor("#ff0000"));
							seconds = 60;
							// Each tick lowers seconds before showing it, so starting from 60 the
							// first tick shows 59. After the tick that shows 0, the next tick
							// finds seconds at 0, re-enables the button and stops the timer.
							customTimer = new CustomTimer(Rigister_DetailInfoActivity.this) {
								@Override
								protected void MyUITask(final Context mContext) {
									if (seconds > 0) {
										seconds--;
										btn_phone_vertification.setText(seconds + " 秒");
									} else {
										seconds = 0;
										btn_phone_vertification.setEnabled(true);
										btn_phone_vertification.setTextColor(Color.parseColor("#444444"));
										btn_phone_vertification.setText("重新获取");
										customTimer.stopTask();
									}
								}

							};
							customTimer.startTask(0, 1000);
							break;
						case 2:
							ToastUtil.show(Rigister_DetailInfoActivity.this, "发送失败");
							btn_phone_vertification.setEnabled(true);
							break;
						case 3:
							ToastUtil.show(Rigister_DetailInfoActivity.this, "该手机号已被注册，请更换手机号码");
							btn_phone_vertification.setEnabled(true);
							break;
						default:
							break;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				// 提交注册信息
				case 0:
					// State 1 stores the returned session and user fields, while states 2 to 4
					// only show a toast and keep the screen open for another try.
					try {
						res = msg.getData().getString("data");
						result = new JSONObject(res);
						int success = result.getInt("state");
						System.out.print("哈哈哈哈哈哈或" + success);
						switch (success) {
						// 注册成功，返回登录界面
						case 1:
							// getJSONObject and getString throw JSONException when a key is
							// missing. The catch below only prints it, so fields stored before
							// that key stay saved and the screen stays open.
							JSONObject userdata = result.getJSONObject("user_info");
							String CEMUNGSESSION = result.getString("CEMUNGSESSION");
							String rsaId = userdata.getString("rsaid");
							userinfo.setUserInfo("CEMUNGSESSION", CEMUNGSESSION);
							userinfo.setUserInfo("rsaid", rsaId);
							userinfo.setUserInfo("uid", userdata.getString("uid"));
							userinfo.setUserInfo("RsaKeyVersion", userdata.getString("RsaKeyVersion"));
							userinfo.setUserInfo("t_data", userdata.getString("t_data"));
							userinfo.setUserInfo("image", userdata.getString("image"));
							userinfo.setUserInfo("RegDt", userdata.getString("RegDt"));
							userinfo.setUserInfo("LoginName", userdata.getString("LoginName"));
							userinfo.setUserInfo("PhoneNo", userdata.getString("PhoneNo"));
							userinfo.setUserInfo("status", userdata.getString("status"));
							userinfo.setUserInfo("utype", userdata.getString("utype"));
							new qpidsrv(Rigister_DetailInfoActivity.this).buildqueue(userdata.getString("uid"));
							// Dividing milliseconds by 1000 keeps whole seconds, for example
							// 1234567890123 ms becomes "1234567890".
							long time = System.currentTimeMillis() / 1000;// 获取系统时间的10位的时间戳
							String startTime = String.valueOf(time);
							userinfo.setUserInfo("starttime", startTime);// 保存注册成功时的时间戳
							// 存储默认的公钥到本地：
							userinfo.updateStringInfo("publicKey", rsaId);
							userinfo.setUserInfo("publicKey", publikey);
							// The intent is only carried as result data for the caller;
							// setResult(200, ...) followed by finish() returns to the previous
							// activity rather than starting LoginActivity.
							Intent intent_jishi = new Intent(Rigister_DetailInfoActivity.this, LoginActivity.class);
							setResult(200, intent_jishi);
							ToastUtil.show(Rigister_DetailInfoActivity.this, "注册成功");
							finish();
							break;
						// 注册失败
						case 2:
							ToastUtil.show(Rigister_DetailInfoActivity.this, "注册失败，请重新输入");
							break;
						// 输入信息有误
						case 3:
							ToastUtil.show(Rigister_DetailInfoActivity.this, "您的输入有误，请重新输入");
							break;
						// 提交数据有误
						case 4:
							ToastUtil.show(Rigister_DetailInfoActivity.this, "请求数据有误!");
							break;
						default:
							break;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}
		};
	}

	/**
	 * 初始化控件，对象；
	 */
	public void init() {
		// Reads the stored key id and public key before building the encryptor, so both requests
		// encrypt with whatever key was saved earlier. It then finds every view, and initListener
		// comes last because the listeners use those views.
		userinfo = new UserSharePerference(this);
		keyId = userinfo.getStringInfo("rsaid");
		publikey = userinfo.getStringInfo("publicKey");
		rsa = new RSAUtilEncrypt(1024, publikey);
		// 找到注册提交按钮；
		btn_rigister_submit = (Button) this.findViewById(R.id.btn_rigister_submit);
		// 获取手机验证码
		btn_phone_vertification = (Button) this.findViewById(R.id.btn_phone_vertification);
		// 阅读协议
		tv_xieyi = (TextView) this.findViewById(R.id.tv_xieyi);
		tv_xieyi.setText(Html.fromHtml("<u>《用户协议》</u>"));
		// 确定用户是否同意协议
		ck_aggre = (CheckBox) this.findViewById(R.id.ck_aggre);
		// 找手机号码edittext;
		et_phoneNumber = (EditText) this.findViewById(R.id.et_myphoneNumber);
		// 用户名
		et_username = (EditText) this.findViewById(R.id.et_username);
		// 密码
		et_password = (EditText) this.findViewById(R.id.et_password);
		et_password_confirm = (EditText) this.findViewById(R.id.et_password_confirm);
		// 验证码
		et_vertifiNumber = (EditText) this.findViewById(R.id.et_phone_vertificationCode);
		// 回退按钮；
		img_rigister_black = (ImageView) this.findViewById(R.id.img_rigister_black);
		img_number_delete = (ImageView) findViewById(R.id.img_number_delete);
		// 显示密码按钮；
		img_rigister_show_pw = (ImageView) this.findViewById(R.id.img_rigister_show_pw);
		// 用户协议部分；
		lv_aggreement = (LinearLayout) this.findViewById(R.id.lv_aggreement);
		et_phoneNumber.setFocusable(true);
		et_phoneNumber.setFocusableInTouchMode(true);
		et_phoneNumber.requestFocus();
		et_phoneNumber.requestFocusFromTouch();
		initListener();
	}

	/**
	 * init()的拓展方法，初始化监听器；
	 */
	public void initListener() {
		// 阅读用户协议
		lv_aggreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(Rigister_DetailInfoActivity.this, AgreementInfoActivity.class);
				startActivity(intent);
			}
		});

		// 显示密码
		img_rigister_show_pw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (show_pw == 0) {
					// The caret positions are read before the input type changes and set again
					// afterwards, so the caret does not move when the masking is switched.
					int pw_location = et_password.getSelectionStart();
					int pw_confirm_location = et_password_confirm.getSelectionStart();
					img_rigister_show_pw.setImageResource(R.mipmap.cemung_eye_true);
					et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_password_confirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_password.setSelection(pw_location);
					et_password_confirm.setSelection(pw_confirm_location);
					show_pw = 1;
				} else {
					int pw_location = et_password.getSelectionStart();
					int pw_confirm_location = et_password_confirm.getSelectionStart();
					img_rigister_show_pw.setImageResource(R.mipmap.cemung_eye_false);
					et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_password_confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_password.setSelection(pw_location);
					et_password_confirm.setSelection(pw_confirm_location);
					show_pw = 0;
				}
			}
		});

		// 清空手机号码的按钮；
		img_number_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				et_phoneNumber.setText("");
			}
		});

		// 获取验证码
		btn_phone_vertification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The trimmed number must be non-empty and pass CheckUtil.isMobileNO; otherwise a
				// toast asks for a valid number and no request is sent.
				String phoneNumber = et_phoneNumber.getText().toString().trim();
				if (phoneNumber.length() > 0 && CheckUtil.isMobileNO(phoneNumber)) {
					// Disabled here to stop repeat requests; it is enabled again by a state 2 or 3
					// reply or when the countdown ends.
					btn_phone_vertification.setEnabled(false);

					// The request sends three pairs: the operation name, the stored key id as
					// TEMPORARY_RSAID, and the encrypted phone number as MiWEN.
					final ArrayList<String[]> PostKeyValue = new ArrayList<>();// 每个请求使用自己的参数列表
					ciphertext_phoneNumber = getCiphertext(phoneNumber);
					String[] OPERATION = { "OPERATION", "cemung_sendvcode" };
					String[] TEMPORARY_RSAID = { "TEMPORARY_RSAID", keyId };
					String[] MiWEN = { "MiWEN", ciphertext_phoneNumber };
					System.out.println("Encrypt No=" + ciphertext_phoneNumber);
					PostKeyValue.add(OPERATION);
					PostKeyValue.add(TEMPORARY_RSAID);
					PostKeyValue.add(MiWEN);

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The certificate stream is opened on the worker thread and handed
								// to HttpsUtils. An IOException is only printed, so no reply
								// arrives and the button stays disabled.
								InputStream crt_in = getAssets().open("cemung.crt");
								// CEMUNG传递参数给服务器
								HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_vertificat, crt_in, HandlerRegister,
										PostKeyValue, null, null, null, 1, null);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					ToastUtil.show(Rigister_DetailInfoActivity.this, "请输入正确的手机号码");
				}
			}
		});

		// 选择是否同意该协议；
		ck_aggre.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// setSelected keeps the checkbox's selected drawable state in step with its
				// checked state.
				if (isChecked) {
					ck_aggre.setSelected(true);
					xieTong = true;
				} else {
					ck_aggre.setSelected(false);
					xieTong = false;
				}
			}
		});

		// 点击关闭注册摁扭
		img_rigister_black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				finish();
			}
		});

		// 最后确定提交注册
		btn_rigister_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Submission needs CheckDate to pass and the agreement to be accepted; if either
				// fails, only a toast is shown.
				boolean go = CheckDate();
				if (go) {
					if (xieTong) {
						// 确认用户注册的身份
						identity = getIdentity();
						final ArrayList<String[]> PostKeyValue = new ArrayList<>();// 每个请求使用自己的参数列表
						String username = et_username.getText().toString().trim();
						String vertifiNumber = et_vertifiNumber.getText().toString().trim();
						// The value placed in the record is the MD5Util digest of the trimmed
						// password, not the typed text.
						String password = MD5Util.getDigest(et_password.getText().toString().trim());
						String identity_1 = String.valueOf(identity);
						String phoneNumber = et_phoneNumber.getText().toString().trim();
						/*
						 * 加密的注册信息格式：username;phonenumber;vertifycode;password;rsaid;identity
						 */
						String UserRegInfos = username + ";" + phoneNumber + ";" + vertifiNumber + ";" + password + ";"
								+ keyId + ";" + identity_1;
						// The encrypted record has the fields
						// username;phone;code;password-digest;keyId;identity in that order. For
						// example, username "a", phone "b", code "c", digest "d", key id "k" and
						// identity 1 give "a;b;c;d;k;1".
						String[] OPERATION = { "OPERATION", "cemung_submit_registr" };
						String[] RsakeyId = { "CIPHER_KEYID", keyId };
						String[] Cipher_UserRegInfos = { "UserRegInfos", getCiphertext(UserRegInfos) };
						PostKeyValue.add(Cipher_UserRegInfos);
						PostKeyValue.add(RsakeyId);
						PostKeyValue.add(OPERATION);
						// 发送HTTP请求，异步执行；
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									InputStream crt_in = getAssets().open("cemung.crt");
									// CEMUNG传递参数给服务器
									HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_vertificat, crt_in,
											HandlerRegister, PostKeyValue, null, null, null, 0, null);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						ToastUtil.show(Rigister_DetailInfoActivity.this, "请确定用户协议");
					}
				}
			}
		});
	}

	/**
	 * 检查用户注册的信息是否符合格式；
	 *
	 * @return 信息合法时为true
	 */
	private boolean CheckDate() {
		// The checks run in this order: code sent, code entered, phone entered, passwords equal,
		// then username and password format. Only the first failing check shows its toast, and
		// true is returned only when all of them pass.
		boolean result = false;
		if (RESPONSE_VERTIFINUMBER == 0) {
			ToastUtil.show(this, "请单击发送验证码");
		} else if (et_vertifiNumber.getText().toString().length() <= 0) {
			ToastUtil.show(this, "请输入验证码");
		} else if (et_phoneNumber.getText().toString().length() <= 0) {
			ToastUtil.show(this, "请输入手机号码");
		} else if (!et_password_confirm.getText().toString().equals(et_password.getText().toString())) {
			ToastUtil.show(this, "两次输入的密码不一致");
		} else {
			// Equality above compares the raw text, while the format checks use the trimmed text.
			// So "abc " and "abc" count as different passwords even if each is valid after
			// trimming.
			if (et_username.getText().toString().length() > 0
					&& CheckUtil.isUsername(et_username.getText().toString().trim())) {
				if (et_password.getText().toString().length() > 0
						&& CheckUtil.isPw(et_password.getText().toString().trim())) {
					if (RESPONSE_VERTIFINUMBER == 0) {
						ToastUtil.show(this, "没有发送验证码");
					} else {
						result = true;
					}
				} else {
					ToastUtil.show(this, "用户密码输入不合法");
				}
			} else {
				ToastUtil.show(this, "用户名输入密码不合法");
			}
		}
		return result;
	}

	/**
	 * 用RSA公钥加密文本并做Base64编码
	 *
	 * @param plainText 明文
	 * @return 密文，加密失败时为null
	 */
	public String getCiphertext(String plainText) {
		// getBytes() uses the platform default charset, which is UTF-8 on Android. Base64.DEFAULT
		// inserts line breaks in the output. Any exception from encrypting is printed, and the
		// method then returns null.
		String encoded = null;
		try {
			encoded = Base64.encodeToString(rsa.RSAEncrypt(plainText.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encoded;
	}

	/**
	 * 获取身份
	 *
	 * @return 车主为1，否则为2
	 */
	public int getIdentity() {
		// isChezhu starts as true and no shown code changes it, so with the values shown here this
		// returns 1 and also overwrites the identity field.
		if (isChezhu) {
			identity = 1;
		} else {
			identity = 2;
		}
		return identity;
	}

}
