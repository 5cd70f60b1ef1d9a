/*
 * Central constants for the chat client: login modes, server and media URLs, regexes for phone
 * numbers and image addresses, message and request codes, cache paths, colours and database names,
 * plus a certificate bootstrap. LoadCert downloads the server certificate on a worker thread into
 * a temporary file and keeps it only if it equals the certificate bundled in the app's assets. It
 * reports the outcome through a Handler, and getCerIn later opens the saved copy. Several static
 * fields call CacheUtilsMengQ while the class is initialised, so the cache and data directories
 * are resolved then.
 */
package urltool;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import activity.base.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

import othertool.DownLoad;

/**
 * 基本属性常量
 */
public class MengQConfig {

    /**
     * 登录方式
     */
    public static final int LOGIN_PASSWORD = 1;
    public static final int LOGIN_VCODE = 2;
    public static final int LOGIN_REGISTER = 3;
    public static final String Url_Security_Server="http://www.chatservice.example/userchat/search_friends.php";
    public static final String Url_search_friends="https://www.chatservice.example:453/userchat/search_friends.php";
    public static final String Url_Send_Message="https://www.chatservice.example:453/userchat/send_message.php";
    public static final String Url_search_friends_https="https://www.chatservice.example:453/userchat/search_friends.php";
    //本地通知消息类型
    /**
     * 接收到服务器端叫号提醒的消息
     */
    public static final int ANMASTER_ORDERING_NOTIFY = 250;
    /**
     * 接收到，订单完成的消息提示
     */
    public static final int ANMASTER_FINISH_JOB_NOTIFY = 251;
    /**
     * 接收到，推送的系统通知消息
     */
    public static final int ANMASTER_LOCAL_SYSTEM_NOTIFY = 252;

    /**
     * 接收到，APP更新的消息提示
     */
    public static final int ANMASTER_APPUPDATE_NOTIFY = 253;

    /**
     * 接收到，用户重新登录的消息提示
     */
    public static final int ANMASTER_RELOGIN_NOTIFY = 240;


    /**
     * 网页访问字符串定义
     */
    /**MENGQ聊天服务器经过证书的HTTPS内容地址*/
    public static final String SERVER_MENGQ_WEBCHAT_HTTPS="https://www.chatservice.example:453/";

    public static final String SERVER_MENGQ_WEBCHAT="http://www.chatservice.example/";

    /**MENGQ服务相关路径*/
    public static final String  SERVER_MENGQ_VOICES="http://mengq-voice.chatservice.example/";

    public static final String  SERVER_MENGQ_VIDEOS="http://mengq-video.chatservice.example/";
    public static final String  SERVER_MENGQ_IMAGES="http://mengq-images.chatservice.example/";
    public static final String  SERVER_MENGQ_ICONS="http://icons.chatservice.example/";
    /**服务相关路径**/
    public static final String  SERVER_CENUNG_COM="https://www.chatservice.example:453/";
    public static final String  SERVER_CENUNG_VIDEOS="http://videos.chatservice.example/";
    public static final String  SERVER_CENUNG_IMAGES="http://image.chatservice.example/";
    public static final String  SERVER_CENUNG_ICONS="http://icons.chatservice.example/";
    public static final String  SERVER_CEMUNG_QA_IMAGE= "http://qa-image.chatservice.example/";

    public static final String  SERVER_CEMUNG_QA_VIDEO= "http://qa-video.chatservice.example/";

    /**正则表达式*/
    public final static String PhoneNumberExp ="^1[0-9]{10}$";

    public final static String  ImageAddrExp_URL = "^http://([^/]*)(/.*/)([^/]*\\.jpg)$";
    /**
     * The greedy groups split at the last "|" and the last "/"; "g1|M00/00/x.jpg" gives "g1",
     * "M00/00/" and "x.jpg".
     */
    public final static String ImageAddrExp_FastDfs = "^(.*)\\|(.*/)([^/]*\\.jpg)$";

    /**
     * Group 1 is the text before a trailing comma, so "a,b," yields "a,b"; input without a
     * trailing comma does not match.
     */
    public final static String  CLEAR_LAST_QUOTE = "^(.*),$";
    public final static String  pregx = "http://((?:(?!http).)*)/([^/]*\\.jpg)";

    /**
     * 证书文件路径
     */
    public static final String CERT = "server.crt";
    public static final String CERT_ADDR = "http://www.chatservice.example/crt/" + MengQConfig.CERT;
    /**
     * The cache directory followed by ".server.crt"; LoadCert downloads to this path plus ".new"
     * and getCerIn reads this exact path.
     */
    public static final String LOCAL_CERT = CacheUtilsMengQ.getCacheDir() + "."+MengQConfig.CERT;
    /**
     * 在后台线程下载证书，结果通过 handler 通知；明文下载的证书与应用自带的证书相同时才保存为本地证书
     *
     * @param handler deal the Message
     */
    public static final void LoadCert(final Handler handler) {
        // The download and its callback run on a new thread, so the method returns at once and
        // callers learn the result only from messages sent to the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing to a ".new" file keeps any existing local certificate in place until a
                // matching replacement is renamed onto LOCAL_CERT; the 2 is passed to DownLoad
                // unchanged.
                new DownLoad(MengQConfig.CERT_ADDR, MengQConfig.LOCAL_CERT + ".new", 2, handler) {
                    @Override
                    protected void downCompleteCallBack(String msg_addr, int retCode, Handler callbackHandler) {
                        Message msg = callbackHandler.obtainMessage();
                        File got = new File(msg_addr);
                        // A 200 download is kept only if it matches the bundled certificate and
                        // the rename succeeds. If it does not match, the short-circuit skips the
                        // rename, the file is deleted and retCode becomes 500. A matching file
                        // that cannot be renamed is treated the same way.
                        if (retCode == 200 && !(isAppCert(got) && got.renameTo(new File(MengQConfig.LOCAL_CERT)))) {
                            got.delete();
                            retCode = 500;
                        }
                        // 200 sends what=600 and 500 sends what=700, so a mismatch looks to the
                        // handler like a server error.
                        switch (retCode) {
                            case 200:
                                msg.what = 600;
                                handler.sendMessage(msg);
                                Log.i("cert", "fetch certification successful" + msg_addr);
                                break;
                            case 500:
                                msg.what = 700;
                                handler.sendMessage(msg);
                                Log.e("cert", "fetch certification fail");
                                break;
                            // Any other code is only logged; the handler gets no message, so
                            // callers waiting on 600 or 700 hear nothing.
                            default:
                                Log.e("cert", "fetch certification fail");
                        }
                    }
                }.downLoad();

            }
        }).start();
    }

    /**
     * 与应用自带的证书(assets/cemung.crt)是否相同
     */
    private static boolean isAppCert(File f) {
        try {
            // Certificate.equals compares encoded forms, so both certificates are parsed as X.509
            // and must match byte for byte after decoding.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // BaseActivity.maincontent supplies the assets. If it is null, or the asset is
            // missing, or either file does not parse, the exception is caught and false makes
            // LoadCert discard the download.
            InputStream app = BaseActivity.maincontent.getAssets().open(Cemung_Url.CERT);
            InputStream in = new FileInputStream(f);
            boolean same = cf.generateCertificate(app).equals(cf.generateCertificate(in));
            app.close();
            in.close();
            return same;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取本地证书，文件不存在时通知 handler
     *
     * @param handler 可为 null
     * @return 证书输入流，不存在时为 null
     */
    public static final InputStream getCerIn(Handler handler) {
        InputStream is = null;
        try {
            Message msg = null;
            // A message is obtained only when there is a handler, which is why the send below
            // repeats the null check.
            if (handler != null) {
                msg = handler.obtainMessage();
            }
            File f = new File(MengQConfig.LOCAL_CERT);
            // If the file vanishes between this check and the open, the FileNotFoundException is
            // caught and null is returned with no message sent.
            if (f.exists()) {
                is = new FileInputStream(new File(MengQConfig.LOCAL_CERT));
            } else {
                if (handler != null) {
                    // 800 is distinct from the 600 and 700 used by LoadCert, so one handler can
                    // tell a missing local file apart from download results.
                    msg.what = 800;
                    handler.sendMessage(msg);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The caller owns the returned stream and must close it; null means no local certificate,
        // whether or not a handler was told.
        return is;
    }

    /**本地数据保存常量定义*/
    public static final String MengQDataDir=CacheUtilsMengQ.getDataDir();


    //会话前缀
    public final static String MESSAGE_SESSION_PREFIX="CJ2Q";
    public final static String MESSAGE_TOPIC_SESSION_PREFIX="CJ2G";

    //消息内容类型
    public final static int MESSAGE_TEXT=1;
    public final static int MESSAGE_PICTURE=2;
    public final static int MESSAGE_VIDEO=3;
    public final static int MESSAGE_RECORD=4;
    public final static int MESSAGE_GIF=5;
    public final static int MESSAGE_LOCALFACES=6;

    /**
     * MENGQ Message 消息类型
     */
    public static final int MENGQ_GET_PICTURE = 0;//获取图片
    /**
     * These request codes and the MENGQ_MSGTYPE_ codes below reuse the values 0 to 2, so a value
     * is meaningful only within its own group.
     */
    public static final int MENGQ_GET_VIDEO = 1;//获取视频
    public static final int MENGQ_GET_VOICE = 2;//获取音频
    public static final int MENGQ_GET_PICTURE_CHAT = 3;//获取正在聊天的图片
    public static final int MENGQ_GET_VIDEO_CHAT = 4;//获取正在聊天的视频
    //talking messageType
    public final static int MENGQ_MSGTYPE_PICTURE = 0;//图片
    public final static int MENGQ_MSGTYPE_VIDEO = 1;//视频
    public final static int MENGQ_MSGTYPE_VOICE = 2;//音频
    public final static int MENGQ_MSGTYPE_TEXT = 3; //文本
    //Mengq message content_type
    public final static int MESSAGE_PRODUCT_ORDER=20;       //产品订单推荐

    /**
     *  有关会话的常量,
     */
    public static final int MENGQ_FOR_USER = 3;//userA 提交给 userB 的Talking 消息
    /**
     * Shares the numeric range of MENGQ_RECEIVED and MENGQ_SEND below, so check which field a code
     * came from before comparing.
     */
    public static final int MENGQ_FOR_GROUP = 4;//user  in group（） 某位用户的消息，包含 userA 的 talking 消息


    public static final int MENGQ_RECEIVED = 1;//接收消息
    public static final int MENGQ_SEND = 2;//发送消息

    public static final String MENGQ_VCODE_SEND = "MENGQ_VCODE_SEND"; // 发送验证码

    public static final String MENGQ_VCODE_LOGIN = "MENGQ_VCODE_LOGIN"; // 验证码登录

    public static final String MENGQ_USER_REGIST = "MENGQ_USER_REGIST"; // 新用户注册

    public static final String MENGQ_USER_LOGIN = "MENGQ_USER_LOGIN";//用户登陆成功,携带相关用户信息

    public static final String MENGQ_USER_LOGOFF = "MENGQ_USER_LOGOFF"; //用户退出登陆

    public static final String MENGQ_MODIFIED_PORTRAIT = "MENGQ_MODIFIED_PORTRAIT"; //修改头像

    public static final String MENGQ_REQUEST_PUBLICKEY = "MENGQ_REQUEST_PUBLICKEY"; //请求公钥

    public static final String MENGQ_SERVER_ERROR = "MENGQ_SERVER_ERROR"; //服务器错误

    public static final String FRIEND_GET_COUNT = "FRIEND_GET_COUNT";//获取个人好友列表

    public static final String FRIEND_SEND_REQUEST = "FRIEND_SEND_REQUEST";//发送添加好友请求

    public static final String FRIEND_ACCEPT_REQUEST = "FRIEND_ACCEPT_REQUEST";//接收添加好友请求

    public static final String FRIEND_DEL = "FRIEND_DEL";//删除某个好友

    public static final String FRIEND_AddToGroup = "AddToGroup";//添加好友到聊天组

    public static final String FRIEND_DelFromGroup = "DelFromGroup";//从聊天组删除

    public static final String SEARCH_GET_MYFRIEND = "SEARCH_GET_MYFRIEND";//搜索我身边的人

    public static final String SEARCH_MYNEW_FRIEND = "SEARCH_MYNEW_FRIEND";//任意搜索，搜索新朋友

    public static final String SEARCH_NEW_FRIEND = "SEARCH_NEW_FRIEND";//搜索新朋友


    public static final String MENGQ_GET_ANONYMOUS_FRIEND = "GET_ANONYMOUS_FRIEND";//获取匿名对象


    public static final String SEND_MENGQ_PICTURE = "SEND_MENGQ_PICTURE";//发送图片
    public static final String SEND_MENGQ_VIDEOS = "SEND_MENGQ_VIDEOS";//发送视频
    public static final String SEND_MENGQ_VOICES = "SEND_MENGQ_VOICES";//发送语音


    /**
     * 当前APK的文件路劲地址
     */
    public static final String URL_APK_UPDATE_ADDRESS = "http://audio.chatservice.example/";
    public static final String URL_APK_UPDATE = "http://audio.chatservice.example/apk/";


    /**
     * 上传服务器地址
     */
    public static String UPLOAD_SERVER="https://data.chatservice.example:453/";
    /**
     * Concatenated once at class initialisation, so reassigning the non-final UPLOAD_SERVER
     * afterwards does not change these URLs.
     */
    public static final String url_exchange_center=UPLOAD_SERVER+"api/exchange_center_api.php";
    public static String url_submit_news_questions=UPLOAD_SERVER+"api/exchange_center_api.php";
    public static String url_update_data=UPLOAD_SERVER+"api/android_upload_api.php";
    public static String url_upload_pic=UPLOAD_SERVER+"api/android_upload_api.php";


    /**
     * 缓存目录
     */
    public static final String CacheDir=CacheUtilsMengQ.getCacheDir();

    /**
     * 经过后台访问产生的缓存文件
     */
    public static final String CacheImageDir=CacheDir+"ImageCache/";
    /**
     * Each cache subfolder is CacheDir with a fixed name appended.
     */
    public static final String CacheVideoDir=CacheDir+"ViedeoCache/";
    public static final String CacheIconDir=CacheDir+"IconCache/";
    public static final String CacheGifDir=CacheDir+"GifCache/";

    /**
     * 颜色常量
     */
    public static final String COLOR_TRANSPARENT="#00000000";
    /**
     * Colours are #AARRGGBB strings; a leading ff is fully opaque, and COLOR_TRANSPARENT above has
     * alpha 00.
     */
    public static final String COLOR_SYSCOLOR="#ffFCCF02";
    public static final String COLOR_DEEPGREEN="#ff009100";
    public static final String COLOR_SYSTEXT="#ff444444";
    public static final String COLOR_BLUELIGHT="#ff3a71fd";
    public static final String COLOR_RED="#ffff0000";
    public static final String COLOR_GREEN="#ff2dc909";
    public static final String COLOR_YELLOW="#fffca000";
    public static final String COLOR_GRAY="#ffc0c0c0";
    public static final String  COLOR_WHITE="#ffffffff";

    /**
     * 常用数据库表格常量定义
     */
    public static final String DBMengQ_CREATE_DB="CREATE_DATABASE";
    public static final String DBMengQ_CREATE_Table="CREATE_TABLE";
    public static final String DBMengQ_INSERT="INSERT";
    public static final String  DBMengQ_UPDATE="UPDATE";
    public static final String DBMengQ_DELETE="DELETE";

    /**
     * 数据库相关常量
     */
    public static final String DBMengQDatabase="mengqtest_db";
    public static final String DBMengQUserLogin="MengQUserLogin";
    public static final String DBMengQChatList="MengQChatList";
    public static final String DBMengQChatRecords="MengQChatRecords";
    public static final String DBMengQUser2MyFriends="MengQUser2MyFriends";
    public static final String DBMengQUser2Friends="MengQUser2Friends";//好友表
    public static final String DBMengQUser2Groups="MengQUser2Groups";

    /**
     * MENGQ系统消息常量
     */
    public final static String  MESSAGE_ANMASTER_SYS_RKEY ="AnMasterSysRkey";
    public static final String DataLocalUserInfo="DataLocalUserInfo";
    public static final String DataUserBookLists="DataUserBookLists";
    public static  final String DataChatGroupsList="DataChatGroupsList";
    public static final String DataUsersChatList="DataUsersChatList";
    public static final String DataUsersChatMessages="UsersChatMessages";
    public static final String DataMengQSysMsg="DataMengQSysMsg";

    String exp = "(?<=http://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv)";

}
