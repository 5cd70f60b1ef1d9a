/*
 * Lets a user reset a password in two requests: send an SMS code to a phone number, then submit
 * the code with a new password. Each click fills the shared key/value list, with sensitive fields
 * RSA-encrypted using the stored public key and then Base64-encoded, and posts it over HTTPS on a
 * new thread. The integer 0 or 1 passed to the post call pairs with the handler case that parses
 * that reply, closes the loading dialog and shows the result. A countdown locks the send button
 * for 30 ticks, and the handler ends it early when a send fails. Submitting is refused until one
 * send has succeeded.
 */
package activity.findpw;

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

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.InputStream;
import java.util.ArrayList;

import mytimetask.CustomTimer;

import mytoast.ToastUtil;

import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.LoadingDialog;
import othertool.MD5Util;
import othertool.MytextUtils;
import othertool.RSAUtilEncrypt;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

public class FindPwActivity extends BaseActivity {

    private ImageView img_findpw_black, img_show_pw;
    private EditText et_find_phone, et_find_vertificat, et_find_newPw, et_find_secondPW;
    private Button btn_find_vertifi, btnt_find_sub;


    /**
     * Set to 1 only when the server answers a send with state 1 and never reset afterwards, so
     * after one successful send the submit checks move on to the form fields.
     */
    private int RESPONSE_VERTIFINUMBER = 0;

    /**
     * Built in handler(), which onCreate calls last; clicks only come after onCreate returns, so
     * the handler exists before any request thread reads it.
     */
    private Handler handler;

    //更改密码是否可见
    private int show_pw = 0;

    /**
     * Replaced by a new dialog on each request; the handler closes whichever one is current.
     */
    private LoadingDialog loadDialog;
    /**
     * Reused by both requests: cleared and refilled on each click, then read by the background
     * thread.
     */
    private ArrayList<String[]> PostKeyValue;

    //定时器
    private CustomTimer myTimer;

    /**
     * Both values are read from shared preferences in onCreate; the id is sent as TEMPORARY_RSAID
     * with every request.
     */
    private String publikey, RsaId;

    private UserSharePerference userinfo;
    private RSAUtilEncrypt rsa;


    /**
     * Set by the handler when a send fails, so the running countdown stops at its next tick and
     * the send button is re-enabled early.
     */
    private boolean IsTimeOver = false;
    /**
     * Countdown length in timer ticks, shown on the button as seconds; TimeCnt holds the remaining
     * ticks and is reset to this value at each send and when the countdown ends.
     */
    int TimeCounter = 30;
    int TimeCnt = TimeCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpw);

        PostKeyValue = new ArrayList<>();
        userinfo = new UserSharePerference(this);
        publikey = userinfo.getStringInfo("publicKey");
        // Built once with the stored key and a size of 1024; getCiphertext uses it for the phone
        // number and for the password bundle.
        rsa = new RSAUtilEncrypt(1024, publikey);
        RsaId = userinfo.getStringInfo("rsaid");
        initView();
        initListener();
        handler();

    }


    private void initView() {
        img_show_pw = (ImageView) findViewById(R.id.img_show_pw);
        et_find_phone = (EditText) findViewById(R.id.et_find_phone);
        et_find_vertificat = (EditText) findViewById(R.id.et_find_vertificat);
        et_find_newPw = (EditText) findViewById(R.id.et_find_newPw);
        et_find_secondPW = (EditText) findViewById(R.id.et_find_secondPW);

        btn_find_vertifi = (Button) findViewById(R.id.btn_find_vertifi);

        btnt_find_sub = (Button) findViewById(R.id.btnt_find_sub);

        img_findpw_black = (ImageView) findViewById(R.id.img_findpw_black);
    }

    @SuppressLint("HandlerLeak")
    public void handler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what selects the request: 0 for sending the code, 1 for changing the password;
                // the JSON reply is in the bundle's "data" string.
                switch (msg.what) {
                    case 0:
                        try {
                            String res = msg.getData().getString("data");
                            JSONObject json = new JSONObject(res);
                            // The state is parsed before the dialog closes; if parsing fails, the
                            // catch block closes it instead.
                            int vertificat = json.getInt("state");
                            loadDialog.hide();
                            loadDialog.dismiss();
                            // State 1 marks the code as sent and lets the countdown run on; states
                            // 2 to 4 show a message and set IsTimeOver so the timer re-enables the
                            // button; any other state only closes the dialog.
                            switch (vertificat) {
                                case 1:
                                    ToastUtil.show(FindPwActivity.this, "成功发送");
                                    RESPONSE_VERTIFINUMBER = 1;
                                    break;
                                case 2:
                                    ToastUtil.show(FindPwActivity.this, "未能发送");
                                    IsTimeOver = true;
                                    break;
                                case 3:
                                    ToastUtil.show(FindPwActivity.this, "账号有误");
                                    IsTimeOver = true;
                                    break;
                                case 4:
                                    ToastUtil.show(FindPwActivity.this, "数据异常");
                                    IsTimeOver = true;
                                    break;
                            }

                        } catch (Exception e) {
                            // A missing or unparseable reply counts as a failed send and ends the
                            // countdown early.
                            e.printStackTrace();
                            loadDialog.dismiss();
                            ToastUtil.show(FindPwActivity.this, "未能发送");
                            IsTimeOver = true;
                        }
                        break;
                    case 1:
                        try {
                            String res = msg.getData().getString("data");
                            JSONObject json = new JSONObject(res);
                            int findPW_state = json.getInt("state");
                            loadDialog.hide();
                            loadDialog.dismiss();
                            // Only state 1 ends the screen, returning result code 200 to the
                            // caller with an intent as data; other states leave the form open for
                            // another try.
                            switch (findPW_state) {
                                case 1:
                                    ToastUtil.show(FindPwActivity.this, "修改成功");
                                    Intent intent = new Intent(FindPwActivity.this, LoginActivity.class);
                                    setResult(200, intent);
                                    finish();
                                    break;
                                case 2:
                                    ToastUtil.show(FindPwActivity.this, "新密码不能和旧密码相同");
                                    break;
                                case 3:
                                    ToastUtil.show(FindPwActivity.this, "输入有误");
                                    break;
                                case 4:
                                    ToastUtil.show(FindPwActivity.this, "数据异常");
                                    break;
                            }
                        } catch (Exception e) {
                            // A bad reply here only shows a message; the form stays as it was.
                            e.printStackTrace();
                            loadDialog.dismiss();
                            ToastUtil.show(FindPwActivity.this, "数据异常");
                        }
                        break;
                }
            }
        };
    }

    private void initListener() {
        img_findpw_black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        img_show_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show_pw switches between 0 (hidden) and 1 (shown), and both password fields
                // change together with the eye icon.
                if (show_pw == 0) {
                    img_show_pw.setImageResource(R.mipmap.cemung_eye_true);
                    et_find_secondPW.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_find_newPw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    show_pw = 1;
                } else {
                    img_show_pw.setImageResource(R.mipmap.cemung_eye_false);
                    et_find_secondPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_find_newPw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    show_pw = 0;
                }
            }
        });

        //获取短信
        btn_find_vertifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phonNumber = et_find_phone.getText().toString().trim();
                // The request starts only if CheckUtil accepts the trimmed number; otherwise only
                // a toast is shown.
                if (CheckUtil.isMobileNO(phonNumber)) {
                    //发送短信
                    loadDialog = new LoadingDialog(FindPwActivity.this, FindPwActivity.this);
                    PostKeyValue.clear();
                    // The phone number is sent only as RSA ciphertext in Base64.
                    String[] CIPHER_PHONENUMBER = {"CIPHER_PHONENUMBER", getCiphertext(phonNumber)};
                    String[] OPERATION = {"OPERATION", "cemung_retrieve_password_sendvcode"};
                    String[] TEMPORARY_RSAID = {"TEMPORARY_RSAID", RsaId};
                    PostKeyValue.add(OPERATION);
                    PostKeyValue.add(TEMPORARY_RSAID);
                    PostKeyValue.add(CIPHER_PHONENUMBER);
                    // The post runs off the main thread with the certificate stream from
                    // MengQConfig; its reply is handled by case 0.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream crt_in = MengQConfig.getCerIn(null);
                            HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_findPw_vertificat, crt_in, handler, PostKeyValue, null, null, null, 0, null);
                        }
                    }).start();
                    //倒计时结束后可以重新发送短信
                    IsTimeOver = false;
                    // IsTimeOver and the count are reset before the new timer starts, so a new
                    // send clears a failure flag left by an earlier one.
                    TimeCnt = TimeCounter;
                    btn_find_vertifi.setEnabled(false);
                    btn_find_vertifi.setTextColor(Color.parseColor("#ff0000"));
                    // Each tick pre-decrements the count: from 30 the first tick shows "29", later
                    // ticks count down to "1", and the 30th tick reaches 0, stops the timer and
                    // re-enables the button. If IsTimeOver is set, the short-circuit skips the
                    // decrement and ends the countdown at once.
                    myTimer = new CustomTimer(FindPwActivity.this) {

                        @Override
                        protected void MyUITask(Context context) {
                            if (IsTimeOver || --TimeCnt <= 0) {
                                myTimer.stopTask();
                                btn_find_vertifi.setEnabled(true);
                                btn_find_vertifi.setText("重新获取");
                                btn_find_vertifi.setTextColor(Color.parseColor("#444444"));
                                TimeCnt = TimeCounter;
                                return;
                            }
                            btn_find_vertifi.setText(TimeCnt + " 秒");
                        }
                    };
                    myTimer.startTask(0, 1000);

                } else {
                    //提示信息
                    ToastUtil.show(FindPwActivity.this, "手机号码输入有误");
                }
            }
        });
        //提交密码更改
        btnt_find_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = et_find_phone.getText().toString().trim();
                String vertificatNumber = et_find_vertificat.getText().toString().trim();
                String newPw = et_find_newPw.getText().toString().trim();
                String secondPw = et_find_secondPW.getText().toString().trim();
                // Checks run in this order and only the first failure is shown: a successful send,
                // then phone format, a non-empty code, the password rule, and a matching
                // confirmation.
                if (RESPONSE_VERTIFINUMBER == 0) {
                    ToastUtil.show(FindPwActivity.this, "请发送验证码");
                } else if (!CheckUtil.isMobileNO(phoneNumber)) {
                    ToastUtil.show(FindPwActivity.this, "手机号码输入有误");
                } else if (vertificatNumber.isEmpty()) {
                    ToastUtil.show(FindPwActivity.this, "验证码输入有误");
                } else if (MytextUtils.isEmpty(newPw) || !CheckUtil.isPw(newPw)) {
                    ToastUtil.show(FindPwActivity.this, "密码输入有误");
                } else if (!newPw.equals(secondPw)) {
                    ToastUtil.show(FindPwActivity.this, "两次密码输入不一致，请重新输入");
                } else {
                    //加密后提交
                    PostKeyValue.clear();
                    String[] OPERATION = {"OPERATION", "cemung_retrieve_password"};
                    String[] TEMPORARY_RSAID = {"TEMPORARY_RSAID", RsaId};
                    // The values are joined with ';' and the password goes only as its MD5 digest.
                    // For example, phone 13800000000 and code 1234 give
                    // "13800000000;1234;<digest>" before encryption.
                    String PwdInfosStr = phoneNumber + ";" + vertificatNumber + ";" + MD5Util.getDigest(newPw);
                    String[] PwdInfos = {"PwdInfos", getCiphertext(PwdInfosStr)};
                    PostKeyValue.add(OPERATION);
                    PostKeyValue.add(TEMPORARY_RSAID);
                    PostKeyValue.add(PwdInfos);
                    // The dialog is created after the list is built and before the thread starts,
                    // so the handler always has it to close.
                    loadDialog = new LoadingDialog(FindPwActivity.this, FindPwActivity.this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            InputStream crt_in = MengQConfig.getCerIn(null);
                            // Posts to the same URL as the code request; the OPERATION value tells
                            // the two apart, and the 1 routes the reply to handler case 1.
                            HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_findPw_vertificat, crt_in, handler, PostKeyValue, null, null, null, 1, null);
                        }
                    }).start();
                }

            }
        });
    }

    /**
     * 获取加密后的字符串
     */
    public String getCiphertext(String str_encrode) {
        // Encrypts the string's bytes in the platform default charset and encodes them with
        // Base64.DEFAULT, which wraps long output across lines. On any exception it prints the
        // trace and returns null.
        String s = null;
        try {
            s = Base64.encodeToString(rsa.RSAEncrypt(str_encrode.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


}
