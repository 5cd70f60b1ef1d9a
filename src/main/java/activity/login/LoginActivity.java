/*
 * Runs app start-up and sign-in. It asks for five runtime permissions one at a time, checks the
 * server for a newer build, and may download, verify and install it. Then it either logs in again
 * with a stored cookie or fetches a temporary RSA key and shows the login form. Network replies
 * come back to four Handlers on the main thread: getVERSIONHandler for version and download
 * results, mHandler for certificate events and start-up steps, handler for temporary keys and
 * cookie login, and loginhandler for password login. Order matters: handler() must create
 * loginhandler, and rsa must be built, before the login button can send anything.
 */
package activity.login;

import activity.Rigister_DetailInfo.Rigister_DetailInfoActivity;
import activity.base.BaseActivity;
import activity.findpw.FindPwActivity;
import activity.gaodemap.MapActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cemung.anmaster.R;

import http.HttpsUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import mytoast.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import othertool.CheckUtil;
import othertool.LoadingDialog;
import othertool.MD5Util;
import othertool.MultiDownLoad;
import othertool.RSAUtilEncrypt;

import qpid.qpidsrv;

import urltool.Cemung_Url;
import urltool.MengQConfig;

import usershare.UserSharePerference;

@SuppressLint("Override")
public class LoginActivity extends BaseActivity {

    /**
     * Connectivity-change receiver. It is registered with mFilter in onCreate and unregistered in
     * onDestroy, so those two calls must stay paired.
     */
    LoginNetReceiver mReceiver = new LoginNetReceiver();
    IntentFilter mFilter = new IntentFilter();
    private ImageView img_show_pw;//显示密码
    private ImageView imgV_delete; //删除输入的帐号
    private Button btn_login;//登录
    private Button btn_rigister;//用户注册
    private TextView btn_forgetpw;//忘记密码
    private EditText et_phoneNumber;//登录输入号码框
    private EditText ed_password;//密码输入框
    /**
     * Request parameters as key/value pairs, each String[] holding {key, value}. The temporary-key
     * and cookie-login requests reuse this list: the main thread clears and refills it just before
     * starting each worker thread that posts it.
     */
    private ArrayList<String[]> PostKeyValue;
    /**
     * 1024-bit RSA encryptor built from the current public key. It stays null until init() or
     * loginhandler's case 2 builds it, and getCiphertext depends on it.
     */
    private RSAUtilEncrypt rsa;
    /**
     * Public key text, taken from userinfo in init() or from the reply in loginhandler's case 2.
     */
    private String publikey;
    /**
     * Id sent with each password login as TEMPORARY_RSAID, next to the ciphertext made with the
     * key that belongs to it.
     */
    private String RsaId;
    /**
     * Receives temporary-key replies (what 0) and cookie-login replies (what 1). myhandler()
     * creates it in onCreate, before any request that targets it is started.
     */
    private Handler handler;
    /**
     * Receives the password-login reply (what 0) and init()'s key request (what 2). It is created
     * only by handler(), which runs once a temporary key has arrived, so it is null before then.
     */
    private Handler loginhandler;
    private UserSharePerference userinfo;//for save and get data
    /**
     * 0 while the password is masked and 1 while it is shown; img_show_pw's click listener flips
     * it.
     */
    private int show_pw = 0;//显示密码标示符
    /**
     * Container of the login form; made visible in handler's case 0 after a temporary key has been
     * stored.
     */
    private LinearLayout showlogin;
    /**
     * Receives the version-check reply (what 1) and the download results that MultiDownLoad's
     * callback forwards under its retCode.
     */
    private Handler getVERSIONHandler;

    /**
     * A new dialog is made on each valid login click, and loginhandler hides and dismisses it when
     * the reply arrives.
     */
    private LoadingDialog progresDialog; //加载动画
    /**
     * Read from the "nalander" preferences in init2(); mHandler's case 500 checks it before trying
     * cookie login.
     */
    private boolean isFirstUse = false;
    /**
     * Set while an update download runs, so a second tap on the update button shows a wait message
     * instead of starting another download. The download callback or the install branch clears it.
     */
    public boolean is_update = false;

    //处理自动登录、证书加载结果以及首次使用的流程
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches on msg.what. 500 starts cookie login or a key request. 600 and 700 log or
            // toast certificate load results. 800 reloads the certificate and restarts this
            // screen. 1001 runs the first-use key request.
            switch (msg.what) {
                case 500: {
                    //本地保存有登录凭证时使用cookie登录，否则重新获取临时公匙
                    String rsaid = userinfo.getStringInfo("rsaid");
                    String login_encrypt = userinfo.getStringInfo("login_encrypt");
                    // A successful password login in loginhandler writes both values. When either
                    // is missing, the code skips to the temporary-key request below.
                    if (rsaid != null && login_encrypt != null) {
                        // init2 posts 500 only when isFirstUse is false, so this check passes on
                        // that path. If it failed, the break below would end the branch with no
                        // request sent.
                        if (!isFirstUse) {
                            // Cleared so that no pairs from an earlier request stay in the shared
                            // list.
                            PostKeyValue.clear();
                            String[] RSAID = {"RSAID", rsaid};
                            String[] COOKIE = {"COOKIE", login_encrypt};
                            String[] OPERATION = {"OPERATION", "cemung_login_cookie"};
                            String[] IFSEND = {"IFSEND ", "IFSENDEXIT"};
                            PostKeyValue.add(RSAID);
                            PostKeyValue.add(COOKIE);
                            PostKeyValue.add(OPERATION);
                            PostKeyValue.add(IFSEND);
                            // The HTTPS call runs off the main thread. Its reply goes to handler
                            // and is read by that handler's case 1, which pairs with the 1 passed
                            // below.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //使用证书验证服务器
                                    InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                    HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_login_cookie, crt_in, handler, PostKeyValue, null, null, null, 1, null);
                                }
                            }).start();
                        }
                        // This break skips the temporary-key request, so with stored credentials
                        // only the cookie login is tried.
                        break;
                    }
                    // Reached when no stored rsaid or cookie exists. It asks for a fresh temporary
                    // key; handler's case 0 stores that key, builds the form and shows it.
                    PostKeyValue.clear();
                    String[] action = {"OPERATION", "get_temporary_id"};
                    PostKeyValue.add(action);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //使用证书验证服务器
                            InputStream crt_in = MengQConfig.getCerIn(mHandler);
                            HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_create_publickey, crt_in, handler, PostKeyValue, null, null, null, 0, null);
                        }
                    }).start();
                    break;
                }
                case 600:
                    Log.w("cert", "加载更新证书完成");
                    break;
                case 700:
                    // Only a message is shown; nothing here retries loading the certificate or the
                    // start-up flow.
                    ToastUtil.show(LoginActivity.this, "加载证书失败,请检查网络");
                    Log.w("cert", "加载证书失败");
                    break;
                case 800:
                    // Reloads the certificate, then starts LoginActivity again. With
                    // FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing LoginActivity in
                    // the task are closed.
                    MengQConfig.LoadCert(mHandler);
                    Intent ilogin = new Intent(LoginActivity.this, LoginActivity.class);
                    Log.e("login", "重新登陆");
                    ilogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(ilogin);
                    break;
                case 1001:
                    // Used on first use only. goGuide requests a temporary key the same way as the
                    // no-credentials path of case 500, without trying cookie login.
                    goGuide();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls here and in init().
        setContentView(R.layout.login);

        showlogin = (LinearLayout) findViewById(R.id.showlogin);

        // Must exist before any Handler runs, since mHandler, goGuide, myhandler's failure branch
        // and onActivityResult all clear and refill it.
        PostKeyValue = new ArrayList<String[]>();
        userinfo = new UserSharePerference(LoginActivity.this);


        // Must run before any request that replies to handler starts. Otherwise the worker threads
        // would be handed a null field.
        myhandler();
        // Listens for the connectivity-change broadcast; onDestroy removes the receiver again.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);


        //处理版本检查结果以及更新包的下载
        getVERSIONHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // The switch serves two sources. Case 1 is the version-check reply, while 200
                    // and 500 are retCode values forwarded by the download callback below.
                    switch (msg.what) {
                        case 1: {
                            String res = msg.getData().getString("data");
                            // An empty or missing reply, or a state other than 200, ends here
                            // without calling init2, so start-up goes no further.
                            if (res != null && !res.equals("")) {
                                JSONObject Jver = new JSONObject(res);
                                int state = Jver.getInt("state");
                                switch (state) {
                                    case 200: {
                                        // The reply nests a second JSON document as a string under
                                        // "appvs". apkvs is the server's version name, and
                                        // isupdate "1" marks a required update.
                                        JSONObject jenviron = new JSONObject(Jver.getString("appvs"));
                                        final String Version = jenviron.getString("apkvs");
                                        final String isupdate = jenviron.getString("isupdate");
                                        // Plain string inequality, not an ordered comparison.
                                        // Server "2.1" against installed "2.0" shows the dialog,
                                        // and so does server "2.0" against installed "2.1". Equal
                                        // names go straight to init2.
                                        if (!Version.equals(getVersion(true))) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                            builder.setTitle("更新提示");
                                            builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The package is always saved at this one path in
                                                    // MengQConfig.CacheDir, so a file left by an earlier
                                                    // download is checked before downloading again.
                                                    String FileName1 = MengQConfig.CacheDir + "anMaster.apk";
                                                    File apkfile1 = new File(FileName1);
                                                    // While a download runs, the else branch at the
                                                    // bottom only shows a wait message.
                                                    if (!is_update) {
                                                        is_update = true;
                                                        if (!apkfile1.exists()) {
                                                            ToastUtil.show(LoginActivity.this, "正在下载安大师更新包" + Version + "，请耐心等待...");
                                                            // Downloads in three parts on a worker thread. The
                                                            // callback also runs off the main thread, so it
                                                            // forwards fileName and retCode to getVERSIONHandler
                                                            // rather than touching the UI, then clears
                                                            // is_update.
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // 在此设置下载的参数url，文件路径名和线程个数 并下载
                                                                    MultiDownLoad m = new MultiDownLoad("https://www.appvendor.example/apk/anMaster.apk",
                                                                            "anMaster.apk", 3) {
                                                                        @Override
                                                                        protected void downCompleteCallBack(String fileName, int retCode) {
                                                                            Message msg = Message.obtain();
                                                                            msg.what = retCode;
                                                                            Bundle data = new Bundle();
                                                                            data.putString("fileName", fileName);
                                                                            msg.setData(data);
                                                                            getVERSIONHandler.sendMessage(msg);
                                                                            // Cleared after the message is queued, so a tap in
                                                                            // between still sees a download in progress.
                                                                            is_update = false;
                                                                        }

                                                                    };
                                                                    m.downLoadHttps();
                                                                }
                                                            }).start();
                                                        } else {
                                                            String pkgvercode = getVersionNameFromApk(LoginActivity.this, FileName1);
                                                            // An existing file is downloaded again if its
                                                            // version name cannot be read (getVersionNameFromApk
                                                            // returns ""), if it differs from the server
                                                            // version, or if its signatures do not match the
                                                            // installed app's.
                                                            if (pkgvercode.equals("") || !pkgvercode.equals(Version) || !isSignedAsThisApp(FileName1)) {
                                                                ToastUtil.show(LoginActivity.this, "正在下载安大师更新包" + Version + "，请耐心等待...");
                                                                new Thread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // 在此设置下载的参数url，文件路径名和线程个数 并下载
                                                                        MultiDownLoad m = new MultiDownLoad("https://www.appvendor.example/apk/anMaster.apk",
                                                                                "anMaster.apk", 3) {
                                                                            @Override
                                                                            protected void downCompleteCallBack(String fileName, int retCode) {
                                                                                Message msg = Message.obtain();
                                                                                msg.what = retCode;
                                                                                Bundle data = new Bundle();
                                                                                data.putString("fileName", fileName);
                                                                                msg.setData(data);
                                                                                getVERSIONHandler.sendMessage(msg);
                                                                                is_update = false;
                                                                            }
                                                                        };
                                                                        m.downLoadHttps();
                                                                    }
                                                                }).start();
                                                            } else if (pkgvercode != null && pkgvercode.equals(Version)) {
                                                                is_update = false;
                                                                Intent i1 = new Intent(Intent.ACTION_VIEW);
                                                                i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                i1.setDataAndType(Uri.parse("file://" + FileName1), "application/vnd.android.package-archive");
                                                                startActivity(i1);
                                                            } else {
                                                                is_update = false;
                                                                ToastUtil.show(LoginActivity.this, "已经是最新版本" + getVersion(true) + ",无需更新");
                                                            }
                                                        }
                                                    } else {
                                                        ToastUtil.show(LoginActivity.this, "正在下载安大师更新包，请耐心等待...");
                                                    }
                                                }
                                            });
                                            // For a required update, Cancel closes this screen.
                                            // setCancelable(false) below also stops the back key
                                            // or an outside touch from dismissing the dialog.
                                            if (isupdate.equals("1")) {
                                                // 是
                                                builder.setNegativeButton(
                                                        "取消",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                dialog.dismiss();
                                                                ToastUtil.show(LoginActivity.this, "必须更新才能使用");
                                                                finish();
                                                            }
                                                        });
                                            } else {
                                                // 否
                                                builder.setNegativeButton(
                                                        "取消",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                dialog.dismiss();
                                                                // The user declined an optional update, so start-up
                                                                // continues as if the version were current.
                                                                init2();
                                                            }
                                                        });
                                            }
                                            //Builder 用来创建 AlertDialog
                                            AlertDialog dialog = builder.create();
                                            if (isupdate.equals("1")) {
                                                dialog.setCancelable(false);
                                            }else {
                                                dialog.setCancelable(true);
                                            }
                                            dialog.show();
                                        }else {
                                            init2();
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // Download finished. Before the installer opens, the file is checked again
                        // for existence and for this app's package name and signatures. A file
                        // that fails the signature check is deleted, so the next tap downloads
                        // afresh.
                        case 200: {
                            String FileName = msg.getData().getString("fileName");
                            File apkfile = new File(FileName);
                            ToastUtil.show(LoginActivity.this, "下载完成");
                            if (!apkfile.exists()) {
                                ToastUtil.show(LoginActivity.this, "文件不存在，可能已经被删除，请重新下载！");
                                return;
                            }
                            if (!isSignedAsThisApp(FileName)) {
                                apkfile.delete();
                                ToastUtil.show(LoginActivity.this, "更新包校验失败，请重新下载！");
                                return;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setDataAndType(Uri.parse("file://" + FileName), "application/vnd.android.package-archive");
                            startActivity(i);
                            break;
                        }
                        // Download failed. The file is removed so the next update tap cannot find
                        // a stale copy.
                        case 500: {
                            String FileName = msg.getData().getString("fileName");
                            File apkfile = new File(FileName);
                            apkfile.delete();
                            ToastUtil.show(LoginActivity.this, "下载出错,请检查网络");
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or other error in this handler is only printed. No dialog is shown
                    // and init2 is not called.
                    e.printStackTrace();
                }
            }
        };




        //依次检查并申请所需的权限
        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permissions are requested one at a time in a fixed order: storage (10), camera (11),
            // audio (12), coarse location (13), fine location (14). Only the first missing one is
            // requested here; onRequestPermissionsResult carries on from the code that was
            // granted.
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10);
        } else {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA},
                        11);
            } else {
                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                            12);
                } else {
                    if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                13);
                    } else {
                        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    14);
                        } else {
                            //所有权限都已获取
                            if (!getIntent().getBooleanExtra("isback", false)) {

                                //检查版本更新
                                ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                                // If the intent carries isback=true, the version check is skipped
                                // and init2 runs at once. Otherwise this local list, not the
                                // field, carries the request, so it shares no parameters with
                                // other threads.
                                String[] action = {"OPERATION", "CHECK_CEMUNG_VERSION"};
                                PostKeyValue.add(action);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //使用证书验证服务器
                                        InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                        HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getV, crt_in, getVERSIONHandler, PostKeyValue, null, null, null, 1, null);
                                    }
                                }).start();
                            } else {
                                init2();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds loginhandler. It must run before a login click or init()'s key request, since both
     * pass loginhandler to the HTTPS call. handler's case 0 calls it each time a temporary key
     * arrives, replacing the previous instance.
     */
    @SuppressLint("HandlerLeak")
    public void handler() {
        loginhandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2:
                        try {
                            String res = msg.getData().getString("data");
                            // A null reply to init()'s key request closes the activity.
                            if (null == res) {
                                finish();
                                break;
                            } else {
                                JSONObject result = new JSONObject(res);
                                //此代码是获得应该临时的rsa_id以及对应的rsa密匙
                                RsaId = result.getString("TEMPORARY_ID");
                                // The reply names the id under TEMPORARY_ID and keeps the key
                                // under that id. For example, {"TEMPORARY_ID":"t1","t1":"<key>"}
                                // gives RsaId "t1" and the key string.
                                publikey = result.getString(RsaId);
                                userinfo.setUserInfo("publicKey", publikey);
                                rsa = new RSAUtilEncrypt(1024, publikey);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    // Reply to the password login started by btn_login. State 1 is success, states
                    // 2 to 5 each show their own message, and each of these states hides and
                    // dismisses the loading dialog.
                    case 0:
                        // 此处是登陆后返回的信息
                        try {
                            String res = msg.getData().getString("data");
                            // A reply that is not valid JSON, or lacks "state", falls into the
                            // catch below, which reports a failed login and closes the dialog.
                            JSONObject result = new JSONObject(res);
                            int login_state = result.getInt("state");
                            switch (login_state) {
                                case 1:
                                    // Read from the input field before this activity finishes,
                                    // then passed to MapActivity as PHONE.
                                    String phone = et_phoneNumber.getText().toString().trim();
                                    String CEMUNGSESSION = result.getString("CEMUNGSESSION");
                                    // The login_encrypt saved here, together with the rsaid saved
                                    // from user_info below, is what mHandler's case 500 reads on a
                                    // later start to try cookie login.
                                    String login_cookie = result.getString("login_encrypt");
                                    userinfo.setUserInfo("CEMUNGSESSION", CEMUNGSESSION);
                                    userinfo.setUserInfo("login_encrypt", login_cookie);
                                    //用户信息部分 将用户的基本头像信息传回给用户app
                                    JSONObject userdata = result.getJSONObject("user_info");
                                    userinfo.setUserInfo("RsaKeyVersion", userdata.getString("RsaKeyVersion"));
                                    userinfo.setUserInfo("utype", userdata.getString("utype"));
                                    userinfo.setUserInfo("status", userdata.getString("status"));
                                    userinfo.setUserInfo("uid", userdata.getString("uid"));
                                    userinfo.setUserInfo("rsaid", userdata.getString("rsaid"));
                                    // The temporary key saved earlier under publicKey is replaced
                                    // by the account's key from user_info, so init() on a later
                                    // start reuses this key.
                                    userinfo.setUserInfo("publicKey", userdata.getString("RPUK"));
                                    userinfo.setUserInfo("t_data", userdata.getString("t_data"));
                                    userinfo.setUserInfo("image", userdata.getString("image"));
                                    userinfo.setUserInfo("Name", userdata.getString("Name"));
                                    userinfo.setUserInfo("RegDt", userdata.getString("RegDt"));
                                    userinfo.setUserInfo("tid", userdata.getString("tid"));
                                    userinfo.setUserInfo("gid", userdata.getString("gid"));
                                    userinfo.setUserInfo("LoginName", userdata.getString("LoginName"));
                                    userinfo.setUserInfo("real_name", userdata.getString("real_name"));
                                    userinfo.setUserInfo("sex", userdata.getString("sex"));
                                    userinfo.setUserInfo("born", userdata.getString("born"));
                                    userinfo.setUserInfo("workage", userdata.getString("workage"));
                                    userinfo.setUserInfo("sid", userdata.getString("sid"));
                                    userinfo.setUserInfo("introduction", userdata.getString("introduction"));
                                    userinfo.setUserInfo("addrResidt", userdata.getString("addrResidt"));
                                    userinfo.setUserInfo("addrAncest", userdata.getString("addrAncest"));
                                    userinfo.setUserInfo("PhoneNo", userdata.getString("PhoneNo"));
                                    userinfo.setUserInfo("idimage", userdata.getString("idimage"));
                                    //登录成功以后的时间
                                    userinfo.setUserInfo("logintime", result.getString("login_time"));
                                    //记录当前时间戳（秒）
                                    long time = System.currentTimeMillis() / 1000;
                                    // Whole seconds since the epoch, truncated; for example,
                                    // 12345678 ms becomes "12345".
                                    String startTime = String.valueOf(time);
                                    userinfo.setUserInfo("starttime", startTime);
                                    //登录成功以后就与信息服务器建立连接服务
                                    qpidsrv s = new qpidsrv(LoginActivity.this);
                                    // Reads uid back after it was stored from user_info above, so
                                    // buildqueue receives the account just logged in.
                                    s.buildqueue(userinfo.getStringInfo("uid"));
                                    progresDialog.hide();
                                    progresDialog.dismiss();
                                    Intent intent2 = new Intent(LoginActivity.this, MapActivity.class);
                                    // finish() right after startActivity removes this screen, so
                                    // pressing back from MapActivity does not return here.
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent2.putExtra("login_encrypt", login_cookie);
                                    intent2.putExtra("PHONE", phone);
                                    startActivity(intent2);
                                    finish();
                                    break;
                                case 2:
                                    ToastUtil.show(LoginActivity.this, "已封号");
                                    progresDialog.hide();
                                    progresDialog.dismiss();
                                    break;
                                case 3:
                                    ToastUtil.show(LoginActivity.this, "账户或密码不对");
                                    progresDialog.hide();
                                    progresDialog.dismiss();
                                    break;
                                case 4:
                                    ToastUtil.show(LoginActivity.this, "数据异常");
                                    progresDialog.hide();
                                    progresDialog.dismiss();
                                    break;
                                case 5:
                                    ToastUtil.show(LoginActivity.this, "数据有误");
                                    progresDialog.hide();
                                    progresDialog.dismiss();
                                    break;
                                default:
                                    ToastUtil.show(LoginActivity.this, "网络异常");
                                    progresDialog.hide();
                                    progresDialog.dismiss();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.show(LoginActivity.this, "登陆失败，网络异常");
                            progresDialog.hide();
                            progresDialog.dismiss();
                        }
                        break;

                }

            }
        };
    }

    /**
     * Reuses a stored public key if there is one. Otherwise it asks for a temporary key, whose
     * reply lands in loginhandler's case 2. Then it binds the views and their listeners. handler()
     * must have run first so that loginhandler is not null.
     */
    public void init() {
        //在初始化的时候，获取本地存储的公匙，如果没有公匙那么就创建并且将公匙存入本地
        publikey = userinfo.getStringInfo("publicKey");
        if (publikey != null) {
            rsa = new RSAUtilEncrypt(1024, publikey);
            // The id stored with the key becomes TEMPORARY_RSAID at login. When called from
            // handler's case 0, both values were written there just before.
            RsaId = userinfo.getStringInfo("rsaid");
        } else {
            PostKeyValue.clear();
            String[] action = {"OPERATION", "get_temporary_id"};
            PostKeyValue.add(action);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //使用证书验证服务器
                    InputStream crt_in = MengQConfig.getCerIn(mHandler);
                    HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_create_publickey, crt_in, loginhandler, PostKeyValue, null, null, null, 2, null);
                }
            }).start();
        }
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_rigister = (Button) findViewById(R.id.btn_rigister);
        btn_forgetpw = (TextView) findViewById(R.id.btn_forgetpw);
        imgV_delete = (ImageView) findViewById(R.id.imgV_delete);
        img_show_pw = (ImageView) findViewById(R.id.img_show_pw);
        et_phoneNumber = (EditText) findViewById(R.id.et_myphoneNumber);
        ed_password = (EditText) findViewById(R.id.ed_password);
        // The text is underlined through HTML tags that Html.fromHtml turns into a styled span.
        btn_forgetpw.setText(Html.fromHtml("<u>&nbsp;&nbsp;忘记密码？</u>"));

        //设置EditText 自动获取焦点
        et_phoneNumber.setFocusable(true);
        et_phoneNumber.setFocusableInTouchMode(true);
        et_phoneNumber.requestFocus();
        et_phoneNumber.requestFocusFromTouch();

        img_show_pw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Changing the input type resets the cursor, so its position is saved first and
                // restored afterwards. For example, a cursor at 4 in an 8-character password stays
                // at 4.
                if (show_pw == 0) {
                    int p = ed_password.getSelectionStart();
                    img_show_pw.setImageResource(R.mipmap.cemung_eye_true);
                    ed_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ed_password.setSelection(p);
                    show_pw = 1;
                } else {
                    int p = ed_password.getSelectionStart();
                    img_show_pw.setImageResource(R.mipmap.cemung_eye_false);
                    // The masked state needs TYPE_CLASS_TEXT combined with the password variation,
                    // while the visible state sets only the variation flag.
                    ed_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ed_password.setSelection(p);
                    show_pw = 0;
                }
            }
        });

        imgV_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                et_phoneNumber.setText("");
            }
        });

        btn_forgetpw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The register screen uses request code 100 too. onActivityResult reacts when
                // either screen returns result code 200.
                Intent intent = new Intent(LoginActivity.this, FindPwActivity.class);
                startActivityForResult(intent, 100);

            }
        });

        btn_rigister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, Rigister_DetailInfoActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //把输入框的输入信息取出
                String userName = et_phoneNumber.getText().toString().trim();
                // The password is hashed before validation, so CheckUtil.isPw checks the digest,
                // while the empty check uses the raw field length.
                String password = MD5Util.getDigest(ed_password.getText().toString());
                //密码为空或不符合规范时不提交
                if (ed_password.getText().length() != 0 && CheckUtil.isPw(password)) {
                    progresDialog = new LoadingDialog(LoginActivity.this, LoginActivity.this);
                    //每次登录使用自己的参数列表，不与其他请求线程共用
                    final ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                    // Username and digest are joined with ";" and encrypted together; for example,
                    // "user;<digest>" becomes one RSA block sent as Base64. If getCiphertext
                    // fails, null is sent as the value.
                    String[] LoginInfos = {"LoginInfos", getCiphertext(userName + ";" + password)};
                    // RsaId comes from init() or loginhandler's case 2 and must belong to the key
                    // that rsa was built from.
                    String[] TEMPORARY_RSAID = {"TEMPORARY_RSAID", RsaId};
                    String[] OPERATION = {"OPERATION", "cemung_login_submit"};
                    PostKeyValue.add(OPERATION);
                    PostKeyValue.add(TEMPORARY_RSAID);
                    PostKeyValue.add(LoginInfos);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //使用证书验证服务器
                            InputStream crt_in = MengQConfig.getCerIn(mHandler);
                            // The reply is read by loginhandler's case 0, which pairs with the 0
                            // passed here.
                            HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_login, crt_in, loginhandler, PostKeyValue, null, null, null, 0, null);

                        }
                    }).start();
                } else {
                    ToastUtil.show(LoginActivity.this, "密码不能为空或输入的密码不符合规范");
                }
            }
        });

    }

    //根据是否首次使用决定后续流程
    private void init2() {
        // 读取SharedPreferences中需要的数据
        // 使用getSharedPreferences(String name, int mode)获得SharedPreferences对象
        // 其中name参数为：保存SharedPreferences的文件名。mode参数为：操作模式。
        // 其中（0）表示：创建一个新的SharedPreferences文件或打开已存在的文件，并且文件是私有的，只能被应用本身访问。
        SharedPreferences firstUseperPreferences = getSharedPreferences("nalander", 0);
        // A missing key defaults to true, so a fresh install takes the first-use branch once; the
        // flag is then committed as false.
        isFirstUse = firstUseperPreferences.getBoolean("isFirstUse", true);

        // Both branches put off their work by 100 ms through mHandler rather than calling it
        // directly.
        if (!isFirstUse) {

            //当不是第一次登陆的时候
            mHandler.sendEmptyMessageDelayed(500, 100);
        } else {
            //当是第一次登陆的时候
            userinfo.setUserInfo("tlBtn_zhengdong", true);
            // 1001 leads to goGuide, which requests a temporary key without trying cookie login.
            mHandler.sendEmptyMessageDelayed(1001, 100);
            // 使用SharedPreferences的Editor接口来更新SP中的数据
            SharedPreferences.Editor editor = firstUseperPreferences.edit();
            // Saved after the message is posted. The field isFirstUse keeps true in this instance,
            // and only the next start reads false.
            editor.putBoolean("isFirstUse", false);
            editor.commit();
        }
    }


    /**
     * Requests a temporary key with the shared list. The reply goes to handler's case 0, which
     * stores the key, builds loginhandler and the form, and shows it.
     */
    private void goGuide() {
        PostKeyValue.clear();
        String[] OPERATION = {"OPERATION", "get_temporary_id"};
        PostKeyValue.add(OPERATION);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //使用证书验证服务器
                InputStream crt_in = MengQConfig.getCerIn(mHandler);
                HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_create_publickey, crt_in, handler, PostKeyValue, null, null, null, 0, null);
            }
        }).start();
    }


    /**
     * Builds the handler for temporary-key replies (what 0) and cookie-login replies (what 1). Its
     * case 0 is the only place in this class that calls handler() and init().
     */
    public void myhandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        try {
                            String res = msg.getData().getString("data");
                            JSONObject result = new JSONObject(res);
                            // This local RsaId hides the field. init() later fills the field from
                            // the "rsaid" value stored here. The JSON layout is the same as in
                            // loginhandler's case 2.
                            String RsaId = result.getString("TEMPORARY_ID");
                            String publickey = result.getString(RsaId);
                            if (null != RsaId) {
                                userinfo.setUserInfo("publicKey", publickey);
                                userinfo.setUserInfo("rsaid", RsaId);
                                // Order matters: handler() creates loginhandler before init() may
                                // pass it to a key request, and the form is made visible last.
                                handler();
                                init();
                                showlogin.setVisibility(View.VISIBLE);
                            } else {
                                ToastUtil.show(LoginActivity.this, "网络异常!");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    case 1:
                        // 此处是登陆后返回的信息
                        try {
                            String res = msg.getData().getString("data");
                            JSONObject result = new JSONObject(res);
                            int login_state = result.getInt("state");
                            switch (login_state) {
                                case 1:
                                    // uid is written from the top level and again from user_info
                                    // below, so the user_info value is the one kept.
                                    userinfo.setUserInfo("uid", result.getString("uid"));
                                    userinfo.setUserInfo("CEMUNGSESSION", result.getString("CEMUNGSESSION"));
                                    //用户信息部分 将用户的基本头像信息传回给用户app
                                    JSONObject userdata = result.getJSONObject("user_info");
                                    userinfo.setUserInfo("RsaKeyVersion", userdata.getString("RsaKeyVersion"));
                                    userinfo.setUserInfo("utype", userdata.getString("utype"));
                                    userinfo.setUserInfo("status", userdata.getString("status"));
                                    userinfo.setUserInfo("uid", userdata.getString("uid"));
                                    userinfo.setUserInfo("rsaid", userdata.getString("rsaid"));
                                    userinfo.setUserInfo("publicKey", userdata.getString("RPUK"));
                                    userinfo.setUserInfo("t_data", userdata.getString("t_data"));
                                    userinfo.setUserInfo("image", userdata.getString("image"));
                                    userinfo.setUserInfo("Name", userdata.getString("Name"));
                                    userinfo.setUserInfo("RegDt", userdata.getString("RegDt"));
                                    userinfo.setUserInfo("tid", userdata.getString("tid"));
                                    userinfo.setUserInfo("gid", userdata.getString("gid"));
                                    userinfo.setUserInfo("LoginName", userdata.getString("LoginName"));
                                    userinfo.setUserInfo("real_name", userdata.getString("real_name"));
                                    userinfo.setUserInfo("sex", userdata.getString("sex"));
                                    userinfo.setUserInfo("born", userdata.getString("born"));
                                    userinfo.setUserInfo("workage", userdata.getString("workage"));
                                    userinfo.setUserInfo("sid", userdata.getString("sid"));
                                    userinfo.setUserInfo("introduction", userdata.getString("introduction"));
                                    userinfo.setUserInfo("addrResidt", userdata.getString("addrResidt"));
                                    userinfo.setUserInfo("addrAncest", userdata.getString("addrAncest"));
                                    userinfo.setUserInfo("PhoneNo", userdata.getString("PhoneNo"));
                                    userinfo.setUserInfo("idimage", userdata.getString("idimage"));
                                    //登录成功以后的时间
                                    userinfo.setUserInfo("logintime", result.getString("login_time"));
                                    //记录当前时间戳（秒）
                                    long time = System.currentTimeMillis() / 1000;
                                    String startTime = String.valueOf(time);
                                    userinfo.setUserInfo("starttime", startTime);
                                    //登录成功以后就与信息服务器建立连接服务
                                    qpidsrv s = new qpidsrv(LoginActivity.this);
                                    s.buildqueue(userinfo.getStringInfo("uid"));
                                    // Unlike the password path, no extras are passed to
                                    // MapActivity here.
                                    Intent intt = new Intent(LoginActivity.this, MapActivity.class);
                                    intt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intt);
                                    finish();
                                    break;
                                // State 2 only shows a message; no new key is requested and no
                                // form is built.
                                case 2:
                                    ToastUtil.show(LoginActivity.this, "已封号");
                                    break;
                                // Any other state calls userinfo.clear() and requests a new
                                // temporary key. case 0 above then stores it and shows the login
                                // form.
                                default:
                                    ToastUtil.show(LoginActivity.this, "登陆失败");
                                    userinfo.clear();
                                    PostKeyValue.clear();
                                    String[] action = {"OPERATION", "get_temporary_id"};
                                    PostKeyValue.add(action);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //使用证书验证服务器
                                            InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                            HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_create_publickey, crt_in, handler, PostKeyValue, null, null, null, 0, null);
                                        }
                                    }).start();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }


    //获取经过RSA加密之后的密文
    public String getCiphertext(String str_encrode) {
        // Returns null if rsa has not been built yet or encryption throws, since the exception is
        // caught and ciphertext_base64 keeps its starting null.
        byte[] ciphertext = null;
        String ciphertext_base64 = null;
        try {

            // getBytes() uses the platform's default charset.
            ciphertext = rsa.RSAEncrypt(str_encrode.getBytes());

            // Base64.DEFAULT inserts line breaks, so the value may contain newline characters.
            ciphertext_base64 = Base64.encodeToString(ciphertext, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ciphertext_base64;
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(false) moves the task back only when this activity is the task's root;
        // super.onBackPressed() then finishes the activity.
        moveTaskToBack(false);
        super.onBackPressed();
    }


    //以下是第一次进入app，检查并且申请相关权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code resumes the chain after its own permission; for example, granting 11 (camera)
        // checks audio, coarse and fine location next. An empty grantResults, as when the request
        // is interrupted, counts as a refusal and closes the activity.
        switch (requestCode) {
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA},
                                11);
                    } else {
                        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                                    12);
                        } else {
                            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        13);
                            } else {
                                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {

                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            14);
                                } else {
                                    // The same final step as in onCreate, once all five
                                    // permissions are granted.
                                    if (!getIntent().getBooleanExtra("isback", false)) {

                                        ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                                        String[] action = {"OPERATION", "CHECK_CEMUNG_VERSION"};
                                        PostKeyValue.add(action);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //使用证书验证服务器
                                                InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                                HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getV, crt_in, getVERSIONHandler, PostKeyValue, null, null, null, 1, null);
                                            }
                                        }).start();
                                    } else {
                                        init2();
                                    }

                                }
                            }
                        }
                    }

                } else {

                    // Refusing any permission in the chain closes the activity.
                    finish();
                }
                return;
            }
            case 11: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                                12);
                    } else {
                        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    13);
                        } else {
                            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        14);
                            } else {
                                if (!getIntent().getBooleanExtra("isback", false)) {

                                    ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                                    String[] action = {"OPERATION", "CHECK_CEMUNG_VERSION"};
                                    PostKeyValue.add(action);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //使用证书验证服务器
                                            InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                            HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getV, crt_in, getVERSIONHandler, PostKeyValue, null, null, null, 1, null);
                                        }
                                    }).start();
                                } else {
                                    init2();
                                }

                            }
                        }
                    }


                } else {

                    finish();
                }
                return;
            }
            case 12: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                13);
                    } else {
                        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    14);
                        } else {
                            if (!getIntent().getBooleanExtra("isback", false)) {

                                ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                                String[] action = {"OPERATION", "CHECK_CEMUNG_VERSION"};
                                PostKeyValue.add(action);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //使用证书验证服务器
                                        InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                        HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getV, crt_in, getVERSIONHandler, PostKeyValue, null, null, null, 1, null);
                                    }
                                }).start();
                            } else {
                                init2();
                            }

                        }
                    }


                } else {

                    finish();
                }
                return;
            }
            case 13: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                14);
                    } else {
                        if (!getIntent().getBooleanExtra("isback", false)) {

                            ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                            String[] action = {"OPERATION", "CHECK_CEMUNG_VERSION"};
                            PostKeyValue.add(action);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    //使用证书验证服务器
                                    InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                    HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getV, crt_in, getVERSIONHandler, PostKeyValue, null, null, null, 1, null);
                                }
                            }).start();
                        } else {
                            init2();
                        }

                    }
                } else {

                    finish();
                }
                return;
            }
            case 14: {
                // Fine location is last in the chain, so granting it goes straight to the version
                // check or init2.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!getIntent().getBooleanExtra("isback", false)) {
                        ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
                        String[] action = {"OPERATION", "CHECK_CEMUNG_VERSION"};
                        PostKeyValue.add(action);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //使用证书验证服务器
                                InputStream crt_in = MengQConfig.getCerIn(mHandler);
                                HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.getV, crt_in, getVERSIONHandler, PostKeyValue, null, null, null, 1, null);
                            }
                        }).start();
                    } else {
                        init2();
                    }

                } else {

                    finish();
                }
                return;
            }
        }
    }

    /**
     * Returns versionName. With false it is prefixed, so "1.3" becomes "V1.3". If the lookup
     * throws, true gives "" and false gives an error text. getVERSIONHandler passes true so the
     * raw name is compared with apkvs.
     */
    public String getVersion(boolean JUST_VERSION_CODE) {
        // 获取packagemanager的实例
        String version = "";
        try {
            PackageManager packageManager = getPackageManager();
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            if (!JUST_VERSION_CODE) {
                version = "V" + version;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!JUST_VERSION_CODE) {
                version = "没有正确读取版本号";
            }
        }
        return version;
    }

    /**
     * 通过Apk路劲获取版本号
     *
     * @param context         上下文
     * @param archiveFilePath Apk文件路劲
     * @return Apk版本号
     */
    public String getVersionNameFromApk(Context context, String archiveFilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packInfo = null;
        String versionName = "";
        try {
            // getPackageArchiveInfo returns null for a file it cannot parse. The resulting
            // exception is caught and "" is returned, which makes the update branch download
            // again.
            packInfo = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            versionName = "";
        }
        return versionName;

    }

    //检查Apk的包名和签名是否与当前应用一致
    private boolean isSignedAsThisApp(String archiveFilePath) {
        // True only when the archive parses, has at least one signature, carries this app's
        // package name and has a signature set equal to the installed app's; any exception gives
        // false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Sets make the comparison ignore order and duplicates. Archive {A} matches installed
            // {A}, but archive {A,B} does not match installed {A}.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Pairs with registerReceiver in onCreate and runs before super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        // 关闭网络判断
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is used by both the forgot-password and register screens. Result code
        // 200 from either triggers a fresh temporary key, and handler's case 0 then calls
        // handler() and init() again, replacing loginhandler and binding the form's listeners
        // anew.
        if (requestCode == 100 && resultCode == 200) {
            PostKeyValue.clear();
            String[] action = {"OPERATION", "get_temporary_id"};
            PostKeyValue.add(action);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //使用证书验证服务器
                    InputStream crt_in = MengQConfig.getCerIn(mHandler);
                    HttpsUtils.HttpsPost2ServerWithCrt(Cemung_Url.url_create_publickey, crt_in, handler, PostKeyValue, null, null, null, 0, null);
                }
            }).start();
        }
    }
}
