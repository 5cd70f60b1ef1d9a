/*
 * Lets a logged-in user change the password. It reads the stored public key, RSA id and session
 * value from UserSharePerference and collects the old and new passwords from three fields. On
 * submit, the click listener validates the input, hashes each password with MD5Util, joins the two
 * digests with a semicolon, and RSA-encrypts and Base64-encodes them through getCiphertext. It
 * then posts the parameter list over HTTPS from a background thread. The reply arrives as a
 * Message for the Handler built in handler(), which shows a toast for each state code and, on
 * success, clears stored user data and opens LoginActivity.
 */
package activity.updatapw;

import activity.base.BaseActivity;
import activity.findpw.FindPwActivity;
import activity.login.LoginActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.InputStream;
import java.util.ArrayList;

import mytoast.ToastUtil;

import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.LoadingDialog;
import othertool.MD5Util;
import othertool.RSAUtilEncrypt;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

/*
 * 修改原密码
 */
@SuppressLint("NewApi")
public class updataPw extends BaseActivity {

	private EditText et_update_oldpw;
	private EditText et_update_newpw;
	private EditText et_update_newpw_confirm;
	private ImageView img_show_pw,img_show_pw_confirm;
	private Button btn_update_sub;
	
	public static final int SELECT_OK =0;
	private Handler handler;//修改密码消息句柄
	private UserSharePerference userInfo;//myshare用户信息

	private RSAUtilEncrypt rsa;
	/**
	 * Read once in initView: publikey seeds rsa, while RsaId and sessionID are sent with every
	 * change request.
	 */
	private String publikey,RsaId,sessionID;
	private LoadingDialog loadDialog;
	private UserSharePerference userinfo;
	private ArrayList<String[]> PostKeyValue;
	
	private ImageView img_update_black;
	private TextView MobileResetPwd,tv_pwd_checked;
	
	/**
	 * Visibility flags, where 0 means hidden and 1 visible: show_pw belongs to the two
	 * new-password fields and is flipped by img_show_pw_confirm, and show_pw1 belongs to the
	 * old-password field and is flipped by img_show_pw.
	 */
	private int show_pw=0,show_pw1 = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_pw);
		PostKeyValue = new ArrayList<String[]>();
		MobileResetPwd = (TextView) findViewById(R.id.MobileResetPwd);//通过手机号找回
		MobileResetPwd.setText(Html.fromHtml("<u>忘记密码，通过手机验证码修改</u>"));
		MobileResetPwd.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				Intent mi=new Intent(updataPw.this,FindPwActivity.class);
				startActivity(mi);
				
			}
		});
		// Order matters: initView must fill the views and rsa before initListener wires clicks
		// that use them, and handler is assigned before any submit click can hand it to the
		// network thread.
		initView();
		initListener();
		handler();
	}


	/*
	 * 创建消息句柄
	 */
	@SuppressLint("HandlerLeak")
	private void handler(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only messages with what equal to 1 are handled; any other message is ignored.
				switch(msg.what){
				case 1:
					try {
						String res = msg.getData().getString("data");
						// If the data string is missing or is not JSON, the catch below only
						// prints the stack trace and no toast is shown.
						int state = new JSONObject(res).getInt("state");
						loadDialog.hide();
						loadDialog.dismiss();
						// State 1 is success, states 2 to 4 each show their own failure toast, and
						// any other value shows nothing.
						switch (state) {
						case 1:
							ToastUtil.show(updataPw.this, "修改成功");
							userInfo = new UserSharePerference(updataPw.this);
							userInfo.clear(); // 清除缓存
							finish(); // 销毁登录前的页面
							// finishAffinity closes every activity in this task, so back
							// navigation cannot return to them once LoginActivity starts.
							finishAffinity(); // 销毁登录前的所有页面
							Intent intent = new Intent(updataPw.this,
									LoginActivity.class);
							startActivity(intent);

							break;
						case 2:
							ToastUtil.show(updataPw.this, "失败");
							break;
						case 3:
							ToastUtil.show(updataPw.this, "数据异常");
							break;
						case 4:
							ToastUtil.show(updataPw.this, "输入有误");
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};		
	}
	
	private void initView()
	{
		userinfo = new UserSharePerference(this);
		publikey = userinfo.getStringInfo("publicKey");
		rsa = new RSAUtilEncrypt(1024,publikey);
		RsaId = userinfo.getStringInfo("rsaid");
		sessionID = userinfo.getStringInfo("CEMUNGSESSION");
		tv_pwd_checked=(TextView) findViewById(R.id.tv_pwd_checked);
		et_update_oldpw = (EditText) findViewById(R.id.et_update_oldpw);
		et_update_newpw = (EditText) findViewById(R.id.et_update_newpw);
		et_update_newpw_confirm = (EditText) findViewById(R.id.et_update_newpw_confirm);
		img_show_pw_confirm = (ImageView) findViewById(R.id.img_show_pw_confirm);
		img_show_pw = (ImageView) findViewById(R.id.img_show_pw);
		btn_update_sub = (Button) findViewById(R.id.btn_update_sub);
		img_update_black = (ImageView) findViewById(R.id.img_update_black);
	}
	
	private void initListener()
	{
	
		img_show_pw_confirm.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				if(show_pw == 0)
				{
					// Caret positions are captured before the input type changes because
					// setInputType can reset the selection; restoring them keeps the cursor where
					// the user left it.
					int a=et_update_newpw.getSelectionStart();
					int b=et_update_newpw_confirm.getSelectionStart();
					img_show_pw_confirm.setImageResource(R.mipmap.cemung_eye_true);
					et_update_newpw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_update_newpw_confirm.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_update_newpw.setSelection(a);
			         et_update_newpw_confirm.setSelection(b);
					show_pw = 1;
				}
				else 
				{
					int a=et_update_newpw.getSelectionStart();
					int b=et_update_newpw_confirm.getSelectionStart();
					img_show_pw_confirm.setImageResource(R.mipmap.cemung_eye_false);
					et_update_newpw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_update_newpw_confirm.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					et_update_newpw.setSelection(a);
			         et_update_newpw_confirm.setSelection(b);
					show_pw = 0;
				}
			}
		});
		img_show_pw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(show_pw1 == 0)
				{
					// Same save-and-restore of the caret as above, but applied to the old-password
					// field only.
					int a=et_update_oldpw.getSelectionStart();
					img_show_pw.setImageResource(R.mipmap.cemung_eye_true);
					et_update_oldpw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					et_update_oldpw.setSelection(a);
					show_pw1 = 1;
				}
				else 
				{
					int a=et_update_oldpw.getSelectionStart();
					
					img_show_pw.setImageResource(R.mipmap.cemung_eye_false);
					et_update_oldpw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					
					et_update_oldpw.setSelection(a);
					show_pw1 = 0;
				}
			}
		});
		// 修改密码
		btn_update_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String oldPW = et_update_oldpw.getText().toString();
				String newPW = et_update_newpw.getText().toString();
				String newPWConfirm = et_update_newpw_confirm.getText()
						.toString();
				// Checks run in this order: the two new entries must match, then all three must be
				// non-empty, then strength is tested; a weak password only shows the warning and
				// is still submitted.
				if (newPWConfirm.equals(newPW)) {
					// 提交到后台验证
					if (!oldPW.equals("") && !newPWConfirm.equals("")
							&& !newPW.equals("")) {
						if(!CheckUtil.isPw(newPW)){
							tv_pwd_checked.setVisibility(View.VISIBLE);
							tv_pwd_checked.setText("新密码输入密码强度差，可能会存在安全问题!");
						}else{
							tv_pwd_checked.setVisibility(View.GONE);
						}
						loadDialog = new LoadingDialog(updataPw.this,
								updataPw.this);
						// 发布请求
						String[] action = { "OPERATION",
								"cemung_update_password" };
						String[] rsaid = { "RSAID", RsaId };
						String[] sessionid = { "SESSION_ID", sessionID };
						//修改前老密码
						String CIPHER_OLD_PASSWORD=MD5Util.getDigest(oldPW);
						//修改后已输入的密码
						String CIPHER_NEW_PASSWORD=MD5Util.getDigest(newPW);
						//拼接新老密码
						String[] PwdInfos= {"PwdInfos",getCiphertext(CIPHER_OLD_PASSWORD+";"+CIPHER_NEW_PASSWORD)};
						//每次提交使用新的参数列表
						final ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
						// Parameters go in this order: operation name, RSA id, session id, then
						// the encrypted password pair.
						PostKeyValue.add(action);
						PostKeyValue.add(rsaid);
						PostKeyValue.add(sessionid);
						PostKeyValue.add(PwdInfos);
						// The HTTPS call runs off the UI thread; its reply is delivered to
						// handler, whose handleMessage runs on the UI thread because handler()
						// creates it from onCreate.
						new Thread(new Runnable() {

							@Override
							public void run() {
								// 输入为读取证书文件的“输入流”
								InputStream crt_in = MengQConfig
										.getCerIn(null);

								HttpsUtils // 用于请求https的网络框架
										.HttpsPost2ServerWithCrt(
												Cemung_Url.url_updatePw_vertificat, // 要请求的地址
												crt_in,// 证书输入流
												handler,// 用于控制通信的handlder
												PostKeyValue,// 放参数的，参数名和值
												null, null, null, 1,
												userinfo.getStringInfo("CEMUNGSESSION") // 登录成功后获取到的session
						);

							}
						}).start();
					} else {
						ToastUtil.show(updataPw.this, "密码不能为空！");
					}
				} else {
					ToastUtil.show(updataPw.this, "两次输入的密码不正确，请重新输入！");
				}
			}
		});

		// 返回
		img_update_black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	/**
	 * Encrypts the string's default-charset bytes with the RSA key built from the stored public
	 * key, then Base64-encodes them with DEFAULT flags, which inserts line breaks. For old "a" and
	 * new "b", the input is the digest of "a", a semicolon, then the digest of "b". Returns null
	 * if encryption throws.
	 */
	public String getCiphertext(String str_encrode){
		String return_msg=null;
		try {
			return_msg=Base64.encodeToString(rsa.RSAEncrypt(str_encrode.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
			return return_msg;
		}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
