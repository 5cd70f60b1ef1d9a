/*
 * Lets the user bind or change a linked payment account. onCreate loads the stored server public
 * key into an RSA helper, sets up the views and listeners, then creates the Handler. On submit the
 * form is validated, and the account, the MD5 digest of the password and the real name are joined
 * with semicolons. That string is RSA-encrypted, Base64-encoded and posted with an operation name
 * on a background thread. HttpsUtils is given the handler, and the reply's binding_account_state
 * decides whether the screen closes or a failure toast shows.
 */
package activity.updataalipay;

import activity.base.BaseActivity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import othertool.LoadingDialog;
import othertool.MD5Util;
import othertool.RSAUtilEncrypt;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

@SuppressLint("HandlerLeak")
public class updataAlipayActivity extends BaseActivity{
	
	private TextView titleText;
	private EditText et_name;
	private EditText et_name2;
	private EditText et_real_name;
	private EditText et_pw;
	private Button btn_alipaylogin;
	private ImageView alipay_zhifubao_black;
	private String isfirst;
	private UserSharePerference userinfo;
	private LoadingDialog progresDialog;
	
    private String publikey;  //服务器公钥
    private RSAUtilEncrypt rsa;
	private ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay_login);
		userinfo = new UserSharePerference(this);
		publikey=userinfo.getStringInfo("publicKey");
    	// The key size 1024 is passed along with the public key read under "publicKey", so that
    	// key must already be stored in preferences before this screen opens.
    	rsa=new RSAUtilEncrypt(1024,publikey);
		// The isFirst extra picks the title in initView, which calls equals on it, so the extra
		// must be present.
		isfirst = getIntent().getStringExtra("isFirst");
		initView();
		initListener();
		// The handler is created after the listeners are attached, but onCreate finishes before
		// any click can be handled, so it exists by the time a post starts.
		handler();
	}

	
	private Handler handler;
	
	public void handler(){
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what 0 is handled; its Bundle must carry the response JSON under the key
				// "data".
				switch (msg.what) {
				case 0:
					try {
						String res=msg.getData().getString("data");
						JSONObject obj = new JSONObject(res);
						int bind=obj.getInt("binding_account_state");
						System.out.println(bind);
						// State 1 closes the screen and then shows the success toast. State 2
						// means the details did not match. Any other value, or a JSON parse error,
						// shows the data-error toast.
						switch (bind) {
						case 1:
							finish();
							ToastUtil.show(updataAlipayActivity.this, "绑定成功");
							break;
						case 2:
							ToastUtil.show(updataAlipayActivity.this, "绑定失败，请进行核对");
							break;
						default:
							ToastUtil.show(updataAlipayActivity.this, "绑定失败，数据有误");
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.show(updataAlipayActivity.this, "绑定失败，数据有误");
					}
					break;

				}
				
				// Runs for every message and closes the dialog that the submit listener created.
				progresDialog.hide();
				progresDialog.dismiss();
			};
		};
	}
	
	private void initView() {
		   titleText = (TextView) findViewById(R.id.titletext);
		   et_pw = (EditText) findViewById(R.id.et_pw);
		   et_name = (EditText) findViewById(R.id.et_name);
		   et_name2 = (EditText) findViewById(R.id.et_name2);
		   et_real_name = (EditText) findViewById(R.id.et_real_name);
		   btn_alipaylogin = (Button) findViewById(R.id.btn_alipaylogin);
		   alipay_zhifubao_black = (ImageView) findViewById(R.id.alipay_zhifubao_black);
		   // "yes" gives the bind title; any other value gives the change-binding title.
		   if(isfirst.equals("yes")){
			   titleText.setText("绑定支付宝");
		   }else{
			   titleText.setText("修改支付宝绑定");
		   }
	}

	private void initListener() {
		alipay_zhifubao_black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		btn_alipaylogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				System.out.println("..........");
				System.out.println(et_name.getText());
				System.out.println(et_name2.getText());
				System.out.println(et_real_name.getText());
				// The checks run in order and stop at the first failure: empty account, the two
				// account fields not matching, empty real name, then empty password.
				if(et_name.getText().toString().trim().equals("") || et_name.getText().toString().trim()==null){
					ToastUtil.show(updataAlipayActivity.this, "支付宝号为空");
					System.out.println("支付宝号为空");
				}else if(!et_name.getText().toString().trim().equals(et_name2.getText().toString().trim())){
					ToastUtil.show(updataAlipayActivity.this, "支付宝号不一致");
					System.out.println("支付宝号不一致");
				}else if(et_real_name.getText().toString().trim().equals("") || et_real_name.getText().toString().trim()==null){
					ToastUtil.show(updataAlipayActivity.this, "真实姓名不能为空");
				}else if(et_pw.getText().toString().trim().equals("") || et_pw.getText().toString().trim()==null){
					ToastUtil.show(updataAlipayActivity.this, "密码不能为空");
					System.out.println("密码为空");
				}else{
					// Only the MD5 digest of the trimmed password goes into the request, not the
					// typed text.
					String password = MD5Util.getDigest(et_pw.getText().toString().trim());
					String zfbName = et_name.getText().toString().trim();
					String realName = et_real_name.getText().toString().trim();
					// Example: account a and real name b give the plaintext "a;<digest>;b", which
					// is encrypted and sent under the key AccountPwd.
					String[] bangDing = new String[] { "AccountPwd", getCiphertext((zfbName+";"+password+";" + realName).trim()) };
					System.out.println(getCiphertext((zfbName+";"+password+";" + realName)));
					String[] bangDing1 = new String[] { "OPERATION","cemung_binding_account" };
					// This local list hides the field of the same name and is the one the thread
					// posts.
					final ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
					PostKeyValue.add(bangDing1);
					PostKeyValue.add(bangDing);
					progresDialog = new LoadingDialog(updataAlipayActivity.this, updataAlipayActivity.this);
					new Thread(){
						@Override
						public void run(){
							// The network call runs off the UI thread, and its result comes back
							// through handler.
							InputStream crt_in=MengQConfig.getCerIn(null);
							// The session value stored under CEMUNGSESSION in preferences is sent
							// with the request.
							HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_checkincom, crt_in, handler, PostKeyValue, null, null, null, 0,userinfo.getStringInfo("CEMUNGSESSION"));
						}
					}.start();
				}
			}
		});
	}
	
	/**
	 * Encrypts the string's default-charset bytes with the server key and Base64-encodes the
	 * result; returns null if encryption throws.
	 */
	public String getCiphertext(String str_encrode) {
		String m = null;
		try {
			System.out.println("@@@@@@@@@@@@@");
			m = Base64.encodeToString(rsa.RSAEncrypt(str_encrode.getBytes()),
					Base64.DEFAULT);
			System.out.println(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	}
}
