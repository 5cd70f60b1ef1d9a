/*
 * Counts incoming system notices for the locally logged-in user, keeps a badge view in step with
 * them, and sends outgoing notices through a qpidsrv instance. MengQSysMessageRecv reads the user
 * id from the first login entry and switches on the message's utype. For types 101 to 118 it
 * writes the message to the notify data file and bumps the matching counter on the first
 * MengQSysMsg in the shared list. For any type from 100 to 119 it raises the total, updates the
 * badge text and saves the counters to XML. MengQNotify picks a destination prefix and type code
 * from ChatType and hands them to qpidsrv.MengQSendMessage.
 */
package activity.talk.base;

import activity.base.BaseActivity;

import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import myservice.ShopMessService;

import qpid.qpidsrv;

public abstract class MengQSysManager extends BaseActivity {
    private InputStream crt_in;
    private HashMap<String, UsersChatLists> MapUsersChatList = new HashMap<String, UsersChatLists>();
    private ArrayList<UsersChatLists> UsersChatList = new ArrayList<UsersChatLists>();
    /**
     * These start null and only the nine-argument constructor assigns them, so with the other
     * constructors MengQSysMessageRecv returns at its guard.
     */
    private ArrayList<ChatMessage> UserChatMessageList;
    private ArrayList<LocalUsersLoginInfo> UserInfoList;  //本地用户登录信息
    private ArrayList<MengQSysMsg> MengQSysMessages; //系统提醒消息

    private myAdapter<UsersChatLists> AdapterMengQChatList;
    private AdapterMessage AdapterMengQMessage;
    private TextView RedPoint_newNotice;
    /**
     * Assigned only by the nine-argument constructor, from the first login entry, and used as the
     * owner id when the counters are saved to XML.
     */
    private String MyUserId;

    /**
     * Every sending branch of MengQNotify goes through this object.
     */
    private qpidsrv qpidManage;

    public qpidsrv getQpidManage() {
        return qpidManage;
    }

    public void setQpidManage(qpidsrv qpidManage) {
        this.qpidManage = qpidManage;
    }

    /**
     * The new qpidsrv receives this activity instance.
     */
    public MengQSysManager(){
        qpidManage = new qpidsrv(this);
    }

    public MengQSysManager(qpidsrv qpidsrv){
        qpidManage = qpidsrv;
    }

    /**
     * userInfoList must be non-null and non-empty, or get(0) throws. qpidManage is not assigned
     * here, so setQpidManage has to be called before MengQNotify. The lists are kept as
     * references, so the caller sees the counter changes made later.
     */
    public MengQSysManager(HashMap<String, UsersChatLists> mapUsersChatList, ArrayList<UsersChatLists> usersChatList, ArrayList<LocalUsersLoginInfo> userInfoList, ArrayList<ChatMessage> userChatMessageList, ArrayList<MengQSysMsg> mengQSysMessages, myAdapter<UsersChatLists> adapterMengQChatList, AdapterMessage adapterMengQMessage, TextView redPoint_newNotice, InputStream crt_in) {
        MapUsersChatList = mapUsersChatList;
        UsersChatList = usersChatList;
        UserChatMessageList = userChatMessageList;
        UserInfoList = userInfoList;
        MengQSysMessages = mengQSysMessages;
        AdapterMengQChatList = adapterMengQChatList;
        AdapterMengQMessage = adapterMengQMessage;
        RedPoint_newNotice = redPoint_newNotice;
        MyUserId = UserInfoList.get(0).getUid();
        this.crt_in = crt_in;
    }

    /**
     * The binder argument is not stored; this behaves like the no-argument constructor.
     */
    public MengQSysManager(ShopMessService.binder binder){
        qpidManage = new qpidsrv(this);
    }

    /**
     * Returns nothing. Its only effects are the notify file writes, the counter changes on
     * MengQSysMessages.get(0), the badge view update and the XML save.
     */
    public void MengQSysMessageRecv(ChatMessage msg){
        String UserId;
        String BuddyName;

        //获取本地登录用户id
        if (UserInfoList != null && msg != null) {
            UserId = UserInfoList.get(0).getUid();
        }else{
            return;
        }

        BuddyName = msg.getSender();
        String ReceiverGroupid = msg.getReceiver();
        switch (msg.getUtype()) {
            case 3: //好友邀请消息,需要对方确认/拒绝
                break;
            case 4: //加群邀请消息，需要对方确认/拒绝
                break;
            case 5: //添加好友消息通知
                break;
            case 6: //添加群组消息通知
                break;
            case 7: //邀请加群通知消息
                break;
            case 8: //确认添加好友消息通知
                break;
            case 9: //群聊消息通知
                break;
            case 50: //更新地址簿消息
                break;
            case 100: //MENGQ 公告
                break;
            case 101: //交易被投诉
                // Each case from 101 to 118 repeats the same two steps with a different counter.
                // Here MengQSysMessages must be non-null and hold at least one element.
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_COMPLAINT(this.MengQSysMessages.get(0).get_CNT_COMPLAINT()+1);
                break;
            case 102: //交易被申诉
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_APPEAL(this.MengQSysMessages.get(0).get_CNT_APPEAL()+1);
                break;
            case 103: //申诉超时
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_APPEAL_EXPIRE(this.MengQSysMessages.get(0).get_CNT_APPEAL_EXPIRE()+1);
                break;
            case 104: //求购信息被回复/留言
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_DEMAND(this.MengQSysMessages.get(0).get_CNT_DEMAND()+1);
                break;
            case 105: //删除文件数据
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_DEL_DATA(this.MengQSysMessages.get(0).get_CNT_DEL_DATA()+1);
                break;
            case 106: //删除交易问题
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_DEL_QUESTION(this.MengQSysMessages.get(0).get_CNT_DEL_QUESTION()+1);
                break;
            case 107: //删除交易回答
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_DEL_ANSWER(this.MengQSysMessages.get(0).get_CNT_DEL_ANSWER()+1);
                break;
            case 108: //用户账号禁用
                MessageUtils.Write2NotifyDataFile(UserId, msg, null,1, false);
                this.MengQSysMessages.get(0).set_CNT_USER_DISABLE(this.MengQSysMessages.get(0).get_CNT_USER_DISABLE()+1);
                break;
            case 109: //用户账号启用
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_USER_ENABLE(this.MengQSysMessages.get(0).get_CNT_USER_ENABLE()+1);
                break;
            case 110: //模块禁用
                MessageUtils.Write2NotifyDataFile(UserId, msg, null,1, false);
                this.MengQSysMessages.get(0).set_CNT_MODULE_DISABLE(this.MengQSysMessages.get(0).get_CNT_MODULE_DISABLE()+1);
                break;
            case 111: //模块启用
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_MODULE_ENABLE(this.MengQSysMessages.get(0).get_CNT_MODULE_ENABLE()+1);
                break;
            case 112: //付款给卖方
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_PAY2SELLER(this.MengQSysMessages.get(0).get_CNT_PAY2SELLER()+1);
                break;
            case 113: //退款
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_REFUND(this.MengQSysMessages.get(0).get_CNT_REFUND()+1);
                break;
            case 114: //提现
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_WITHDRAW(this.MengQSysMessages.get(0).get_CNT_WITHDRAW()+1);
                break;
            case 115: //评论
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_COMMENT(this.MengQSysMessages.get(0).get_CNT_COMMENT()+1);
                break;
            case 116: //添加问题
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_ADD_QUESTION(this.MengQSysMessages.get(0).get_CNT_ADD_QUESTION()+1);
                break;
            case 117: //添加回答
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_ADD_ANSWER(this.MengQSysMessages.get(0).get_CNT_ADD_ANSWER()+1);
                break;
            case 118: //打开网页
                MessageUtils.Write2NotifyDataFile(UserId, msg, null, 1, false);
                this.MengQSysMessages.get(0).set_CNT_OPEN_WEB(this.MengQSysMessages.get(0).get_CNT_OPEN_WEB()+1);
                break;
            // Any type without a case, including 119, only prints a line here. It still reaches
            // the total count below if it falls between 100 and 119.
            default:
                System.out.println("###MengQSysManager:"+"非系统消息 ");
        }

        // Covers 100 to 119 inclusive. Type 100 and type 119 therefore add to the total without a
        // per-type counter or a file write. For example, utype 100 only raises the total from 4 to
        // 5.
        if (msg.getUtype()>=100 && msg.getUtype()<120){
            //只计算消息数量，不解析消息内容
            this.MengQSysMessages.get(0).set_CNT_TOTAL_NOTICE(this.MengQSysMessages.get(0).get_CNT_TOTAL_NOTICE() + 1);
            if (this.RedPoint_newNotice!=null){
                RedPoint_newNotice.setVisibility(View.VISIBLE);
                // The badge shows the number while the total is below 100. A total of 99 shows
                // "99", and 100 or more shows "...".
                if (this.MengQSysMessages.get(0).get_CNT_TOTAL_NOTICE()<100){
                    RedPoint_newNotice.setText(this.MengQSysMessages.get(0).get_CNT_TOTAL_NOTICE()+"");
                }else{
                    RedPoint_newNotice.setText("...");
                }
            }

            //保存配置信息
            System.out.println("保存配置信息MengQSysManager...");
            // Saves after every counted message, keyed by MyUserId. That id is null unless the
            // nine-argument constructor was used.
            new MengQSysMsgObj(this.MengQSysMessages,MyUserId,null).getXmlfetch().domSaveFlushToXmlDataFile(true);
        }
    }

    /**
     * QPID协议发送消息总控制
     * @param senderId   发送者id
     * @param Receiver_groupID   接收者id
     * @param NotifyMessage  消息动作
     * @param ChatType     消息类型
     *
     * */
    public void MengQNotify(String senderId,String Receiver_groupID,String NotifyMessage,int ChatType) {
        // Types 3 and 4 go to "CJ2Q" plus the receiver id, and 5 to 7 go to "CJ2G" plus the
        // receiver id. Only types 3, 6 and 100 carry NotifyMessage, and type 3 prefixes it. For
        // example, ChatType 5 with receiver "42" sends to "CJ2G42".
        switch (ChatType) {
            case 3: //确认添加好友消息通知
                //接收者,发送内容,发送者,接收者,商品id,类型,编码
                qpidManage.MengQSendMessage("CJ2Q"+ Receiver_groupID,
                        "NOTIFY_ACCEPT_REQUEST:" + NotifyMessage,
                        senderId, Receiver_groupID, "-1", "3", "0");
                break;
            case 4: //确认添加群组消息通知
                //接收者,发送内容,发送者,接收者,商品id,类型,编码
                qpidManage.MengQSendMessage("CJ2Q"+ Receiver_groupID,
                        "NOTIFY_SEND_REQUEST",
                        senderId, Receiver_groupID, "-1", "4", "0");
                break;
            case 5: //添加好友消息通知
                //接收者,发送内容,发送者,接收者,商品id,类型,编码
                qpidManage.MengQSendMessage("CJ2G"+ Receiver_groupID,
                        "NOTIFY_INVITE_GROUP", senderId, Receiver_groupID, "-1", "5", "");
                break;
            case 6: //添加群组消息通知
                //接收者,发送内容,发送者,接收者,商品id,类型,编码
                qpidManage.MengQSendMessage("CJ2G"+ Receiver_groupID, NotifyMessage, senderId, Receiver_groupID, "-1", "6", "");
                break;
            case 7: //邀请加群通知消息
                //接收者,发送内容,发送者,接收者,商品id,类型,编码
                qpidManage.MengQSendMessage("CJ2G"+ Receiver_groupID, "NOTIFY_INVITE_GROUP", senderId, Receiver_groupID, "-1", "7", "");
                break;
            // This branch ignores senderId and Receiver_groupID and uses fixed sender and receiver
            // ids instead.
            case 100://MENGQ 公告
                //接收者,发送内容,发送者,接收者,商品id,类型,编码
                qpidManage.MengQSendMessage("MENGQ-SYSTEMMESSAGE", NotifyMessage, "100000000", "100000002", "0", "0", "0");
                break;
            // Any other ChatType sends nothing.
            default:
                break;
        }

    }

    /**
     * Subclasses must supply this; it receives a parsed ChatMessage.
     */
    public abstract void onCompleteSysMessage(ChatMessage msg); //回调函数
}
