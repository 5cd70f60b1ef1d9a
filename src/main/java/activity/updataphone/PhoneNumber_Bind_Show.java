/*
 * Lets a logged-in user rebind the account to a new mobile number. It shows the current number,
 * requests a verification code for the new one, then submits the number, the code and the password
 * digest together. Both requests run on background threads that post the server's JSON reply to
 * one main-thread Handler, which tells them apart by message id (3 for the code request, 2 for the
 * rebind) and acts on the reply's state field. The phone number and the rebind payload are
 * RSA-encrypted with the stored public key and Base64-encoded, then sent with the stored RSA id
 * and session id. A per-tick countdown locks the code button until it runs out or the send fails,
 * and a successful rebind clears stored user info and returns to login.
 */
package activity.updataphone;

import activity.base.BaseActivity;
import activity.login.LoginActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.InputStream;
import java.util.ArrayList;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.LoadingDialog;
import othertool.MD5Util;
import othertool.RSAUtilEncrypt;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

/**
 * 换绑手机号界面：输入新手机号、验证码和密码后提交，成功后清除用户信息并返回登录页
 */
public class PhoneNumber_Bind_Show extends BaseActivity {
    private LinearLayout layout_change_bind_phonenumber;//点击后显示换绑手机号界面
    private LinearLayout showBindingPhoneC;//换绑手机号界面总布局
    private RelativeLayout rl;

    private EditText et_update_phone;//手机号
    private EditText et_new_phone_vertifi;//验证码
    private EditText et_user_pwd;//密码

    private Button btn_newphone_cancel;//取消
    private Button btn_newphone_submit;//确定
    private Button btn_newphone_vertifi_send;//发送验证码

    private ImageView jishi_change_bind_black;
    private TextView tv_change_bind_phonenumber;//手机号
    private ImageView img_show_pw;

    /**
     * Holds the new number last entered when a code was requested; the submit handler reads the
     * text field again into its own local instead of using this.
     */
    private String phone;
    /**
     * Set by the handler when the code send fails, so the next timer tick stops the countdown
     * early; reset to false on each new code request.
     */
    private boolean IsTimeOver = false;//时钟溢出标志位
    private int TimeCounter = 30;//倒计时秒数
    /**
     * Remaining count shown on the code button; decremented once per timer tick and put back to
     * TimeCounter when the countdown ends.
     */
    private int TimeCnt = TimeCounter;

    /*文本框相关*/
    private int show_pw = 0;
    private String login_encrypt = null;
    private PopupWindow pw_popupWindow;

    //自定义工具
    private UserSharePerference userinfo;//用户相关信息
    /**
     * Built in onCreate from the stored public key; getCiphertext depends on it for every
     * encrypted parameter.
     */
    private RSAUtilEncrypt rsa;
    private LoadingDialog progresDialog;//让用户等待对话框
    /**
     * A new timer is created on each code request, and its own tick callback stops it.
     */
    private CustomTimer myTimer;//自定义计时器

    private ArrayList<String[]> PostKeyValue;

    //用户相关
    private String publikey;  //  公钥
    private String sessionID; // session_id
    private String myRsaid; //客户端Rsaid；
    private String session_id_updatephone; //绑定手机号的session
    private String phoneNumber;//表示用户的手机号
    /**
     * Created in handler() on the main thread, so replies posted from the worker threads are
     * handled there and may update views.
     */
    private Handler handler_changephone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bind_phonenumber);

        PostKeyValue = new ArrayList<String[]>();

        userinfo = new UserSharePerference(this);
        // Read once here; sessionID goes out as the SESSION_ID parameter, while each request also
        // reads CEMUNGSESSION afresh for its final argument.
        publikey    = userinfo.getStringInfo("publicKey");
        myRsaid     = userinfo.getStringInfo("rsaid");
        sessionID   = userinfo.getStringInfo("CEMUNGSESSION");

        phoneNumber=userinfo.getStringInfo("PhoneNo");
        // Must come after publikey is read; the key size 1024 is passed together with it.
        rsa = new RSAUtilEncrypt(1024, publikey);

        showBindingPhoneC=(LinearLayout)findViewById(R.id.showBindingPhoneC);
        tv_change_bind_phonenumber=(TextView)findViewById(R.id.tv_change_bind_phonenumber);
        jishi_change_bind_black=(ImageView) findViewById(R.id.jishi_change_bind_black);
        tv_change_bind_phonenumber.setText(CheckUtil.getPhone(phoneNumber));
        rl=(RelativeLayout)findViewById(R.id.rl_change_layout);

        // Listeners only fire on user taps after onCreate returns, so building the Handler after
        // them still gives every request a non-null handler.
        initListener();
        handler();
    }

    @SuppressLint("HandlerLeak")
    public void handler(){
        handler_changephone = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Reply text comes from the message bundle under the key data. For ids 2 and 3 an
                // empty reply only toasts here, then fails JSON parsing below and lands in the
                // catch that closes the dialog.
                String res = msg.getData().getString("data");
                if(res!=null &&res.equals("")){
                    res = res.trim();
                    ToastUtil.show(PhoneNumber_Bind_Show.this,"操作失败，返回数据为空，请检查网络通畅性");
                }

                try {
                    JSONObject obj;
                    switch (msg.what){
                        /*换绑手机号，state=1是操作成功，=2是已经绑定，=3是不合法的数据，=4是非法请求参数不完整*/
                        case 2:
                            obj =  new JSONObject(res);
                            int BindMobileState = obj.getInt("state");
                            switch (BindMobileState){
                                // On success the stored user info is cleared, finishAffinity
                                // closes this activity and all below it in the task, and the login
                                // screen is started so the user has to sign in again.
                                case 1:{
                                    ToastUtil.show(PhoneNumber_Bind_Show.this, "修改成功");
                                    userinfo.clear();
                                    PhoneNumber_Bind_Show.this.finish();
                                    finishAffinity();
                                    Intent intent= new Intent(PhoneNumber_Bind_Show.this, LoginActivity.class);
                                    startActivity(intent);
                                    break;
                                }
                                case 2:
                                    ToastUtil.show(PhoneNumber_Bind_Show.this, "手机号已经注册，同一个手机号不能绑定多个账号");
                                    break;
                                case 3:
                                    ToastUtil.show(PhoneNumber_Bind_Show.this, "不合法的数据，请检查输入");
                                    break;
                                case 4:
                                    ToastUtil.show(PhoneNumber_Bind_Show.this, "非法请求，参数不完整");
                                    break;
                                default:
                                    break;
                            }

                            // Reached for every state value, including success after finish was
                            // called.
                            progresDialog.hide();progresDialog.dismiss();
                            break;
                        /*发送短信，=1是发送成功，=else是发送失败*/
                        case 3:
                            obj =  new JSONObject(res);
                            int SendVcodeState = obj.getInt("state");
                            if(SendVcodeState == 1){
                                ToastUtil.show(PhoneNumber_Bind_Show.this, "验证码发送成功，请注意接收");
                            }
                            else{
                                // Ends the countdown on the next tick: the timer's condition fails
                                // and its else branch restores the button.
                                IsTimeOver = true;
                                ToastUtil.show(PhoneNumber_Bind_Show.this,"验证码发送失败，请检查该手机号已注册\n或检查网络是否正常");
                                btn_newphone_vertifi_send.setEnabled(true);//设置可以按
                            }
                            progresDialog.hide();
                            progresDialog.dismiss();
                            break;
                        default:break;
                    }
                } catch (JSONException e) {
                    // Malformed or empty replies end here; the dialog is still closed so the
                    // waiting indicator does not stay up.
                    progresDialog.hide();progresDialog.dismiss();
                    e.printStackTrace();
                }

            }
        };
    }

    private void initListener(){
        jishi_change_bind_black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        /*绑定手机号相关*/
        layout_change_bind_phonenumber=(LinearLayout)findViewById(R.id.layout_change_bind_phoneNumber);//主页按钮-手机号

        img_show_pw=(ImageView)findViewById(R.id.img_show_pw);//明文密码的切换

        et_user_pwd=(EditText)findViewById(R.id.et_user_pwd);//密码
        et_update_phone=(EditText)findViewById(R.id.et_update_phone);//手机号码
        et_new_phone_vertifi=(EditText)findViewById(R.id.et_new_phone_vertifi);//验证码

        btn_newphone_cancel=(Button) findViewById(R.id.btn_newphone_cancel);//取消
        btn_newphone_submit=(Button) findViewById(R.id.btn_newphone_submit);//确定
        btn_newphone_vertifi_send=(Button) findViewById(R.id.btn_newphone_vertifi_send);//获取验证码

        // Shows the rebind panel; the cancel button hides it again with GONE.
        layout_change_bind_phonenumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showBindingPhoneC.setVisibility(View.VISIBLE);
            }
        });

        //设置获取验证码按钮
        btn_newphone_vertifi_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                //先检查手机号是否合法
                phone = et_update_phone.getText().toString().trim();
                // Nothing is sent and no countdown starts when CheckUtil rejects the number.
                if(CheckUtil.isMobileNO(phone))
                {
                    progresDialog = new LoadingDialog(PhoneNumber_Bind_Show.this, PhoneNumber_Bind_Show.this);//让用户等待

                    // Each request gets a list of its own, so parameters of an earlier request are
                    // not sent again and a request still sending keeps its own.
                    final ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                    String [] OPERATION = {"OPERATION","cemung_modify_mobilenum_sendvcode"};
                    String [] RSAID = {"RSAID",myRsaid};
                    String [] SESSION_ID = {"SESSION_ID",sessionID};
                    // getCiphertext returns null when encryption throws, and that null is then the
                    // value sent.
                    final String [] CIPHER_PHONENUMBER = {"CIPHER_PHONENUMBER", getCiphertext(phone)};

                    PostKeyValue.add(OPERATION);
                    PostKeyValue.add(RSAID);
                    PostKeyValue.add(SESSION_ID);
                    PostKeyValue.add(CIPHER_PHONENUMBER);
                    /*开始HTTP请求*/
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream crt_in=  MengQConfig.getCerIn(null);
                            HttpsUtils.HttpsPost2ServerWithCrt(
                                    Cemung_Url.url_newphone_sendvertifi,
                                    crt_in,//crt证书输入流
                                    handler_changephone,//接收器
                                    PostKeyValue,//发送的post参数
                                    null, null, null,
                                    3,//消息id
                                    userinfo.getStringInfo("CEMUNGSESSION"));//session
                        }
                    }).start();

                    /*计时*/
                    IsTimeOver = false;
                    // Restarts the count from TimeCounter and locks the button before the first
                    // tick.
                    TimeCnt =TimeCounter;
                    btn_newphone_vertifi_send.setEnabled(false);//倒计时期间不可按
                    btn_newphone_vertifi_send.setTextColor(Color.parseColor("#ff0000"));

                    myTimer = new CustomTimer(PhoneNumber_Bind_Show.this){
                        @Override
                        protected void MyUITask(Context context) {//设置计时器时间差执行的任务
                            // Worked example: the first tick takes TimeCnt from 30 to 29 and shows
                            // 29 秒; the 30th tick reaches 0 and falls to the else branch. When
                            // IsTimeOver is true the short-circuit skips the decrement and stops
                            // at once.
                            if(IsTimeOver==false&&--TimeCnt>0){
                                btn_newphone_vertifi_send.setText(TimeCnt+" 秒");
                            } else {
                                //把计时器任务停止掉
                                myTimer.stopTask();
                                btn_newphone_vertifi_send.setEnabled(true);
                                btn_newphone_vertifi_send.setText("重新获取");
                                btn_newphone_vertifi_send.setTextColor(Color.parseColor("#444444"));
                                // Reset so the next request starts from the full count.
                                TimeCnt = TimeCounter;
                            }
                        }
                    };
                    // MyUITask above is the work done on each tick of this timer.
                    myTimer.startTask(0, 1000);//再开始计时
                }else
                {
                    ToastUtil.show(PhoneNumber_Bind_Show.this,"手机号码输入有误");
                }
            }
        });



        btn_newphone_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Uses a fresh local, so a number edited after the code request is the one that
                // gets submitted.
                String phone=et_update_phone.getText().toString().trim();
                String vertifi=et_new_phone_vertifi.getText().toString().trim();
                // The password is not trimmed, so leading or trailing spaces are part of the MD5
                // digest.
                String pwd= et_user_pwd.getText().toString();
                if(!CheckUtil.isMobileNO(phone)){
                    ToastUtil.show(PhoneNumber_Bind_Show.this,"手机号码有误");
                }else if(vertifi.length()<=0){
                    ToastUtil.show(PhoneNumber_Bind_Show.this,"验证码有误");
                }else{
                    progresDialog = new LoadingDialog(PhoneNumber_Bind_Show.this, PhoneNumber_Bind_Show.this);//让用户等待
                    final ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                    String [] OPERATION = {"OPERATION","cemung_confirm_modify_mobilenum"};
                    String [] RSAID = {"RSAID",myRsaid};
                    String [] SESSION_ID = {"SESSION_ID",sessionID};
                    // The plain payload is the number, the code and the password digest joined by
                    // semicolons; it is encrypted as one block into the MobileInfo parameter.
                    String BindNewMobileInfo=phone+";"+vertifi+";"+ MD5Util.getDigest(pwd);
                    String[] MobileInfo={"MobileInfo",getCiphertext(BindNewMobileInfo)};
                    PostKeyValue.add(OPERATION);
                    PostKeyValue.add(RSAID);
                    PostKeyValue.add(SESSION_ID);
                    PostKeyValue.add(MobileInfo);

                    /*开始HTTP请求*/
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream crt_in=  MengQConfig.getCerIn(null);
                            HttpsUtils.HttpsPost2ServerWithCrt(
                                    Cemung_Url.url_newphone_sendvertifi,
                                    crt_in,//crt证书输入流
                                    handler_changephone,//接收器
                                    PostKeyValue,//发送的post参数
                                    null, null, null,
                                    2,//消息id
                                    userinfo.getStringInfo("CEMUNGSESSION"));//session
                        }
                    }).start();
                }
            }
        });

        img_show_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show_pw 0 means masked and 1 means visible. Changing the input type moves the
                // cursor, so its position is saved first and restored after.
                if(show_pw==0){
                    int start=et_user_pwd.getSelectionStart();
                    img_show_pw.setImageResource(R.mipmap.cemung_eye_true);
                    et_user_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_user_pwd.setSelection(start);
                    show_pw=1;
                }else{
                    int start=et_user_pwd.getSelectionStart();
                    img_show_pw.setImageResource(R.mipmap.cemung_eye_false);
                    et_user_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_user_pwd.setSelection(start);
                    show_pw=0;
                }
            }
        });


        btn_newphone_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
               showBindingPhoneC.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Encrypts the bytes of plainText (platform default charset) with the RSA helper and returns
     * them as Base64 with Base64.DEFAULT, which wraps lines and ends with a newline. On any
     * exception it prints the trace and returns null.
     */
    public String getCiphertext(String plainText) {
        byte[] plainTextByte = plainText.getBytes();
        byte[] ciphertextByte;

        String ciphertext = null;
        try {
            ciphertextByte = rsa.RSAEncrypt(plainTextByte);
            ciphertext = Base64.encodeToString(ciphertextByte,Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ciphertext;
    }

}
