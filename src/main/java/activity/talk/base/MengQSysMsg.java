/*
 * Holds one user's notification settings and counters. It stores a vibrate flag and a tone flag,
 * tone file names, a tone list, several general counts, and one counter per system notice type
 * plus a running total. MengQSysManager works on the first instance in its list: it reads a
 * counter with the getter and writes back the value plus one. It then saves the whole list through
 * MengQSysMsgObj. Every accessor is a plain get or set with no checks.
 */
package activity.talk.base;

import java.util.ArrayList;

public class MengQSysMsg {
    /**
     * These flags are ints starting at 1, not booleans. The setters accept any value.
     */
    private int EnableVibrate=1;
    private int EnableTone=1;
    private ArrayList<String> ToneList = new ArrayList<String>();

    /**
     * Both tone names start as the same file name and can be changed on their own.
     */
    private String ToneMsg = "msgcome.wav";
    private String ToneSys = "msgcome.wav";

    /**
     * These general counts start at 0, and MengQSysManager never changes them.
     */
    private int FriCnt;
    private int GpCnt;
    private int Income;
    private int AQCnt;
    private int AppealCnt;
    private int Announcement;
    private int QuestionCnt;
    private int AnswerCnt;
    private int IsUpdate;

    //消息总通知
    private int _CNT_TOTAL_NOTICE = 0;
    //投诉
    private int _CNT_COMPLAINT  = 0;
    //申诉
    private int _CNT_APPEAL  = 0;
    //申诉超时
    private int _CNT_APPEAL_EXPIRE  = 0;
    //求购
    private int _CNT_DEMAND = 0;
    //删除文件数据
    private int _CNT_DEL_DATA = 0;
    //删除交易问题
    private int _CNT_DEL_QUESTION = 0;
    //删除交易回答
    private int _CNT_DEL_ANSWER = 0;
    //用户禁用
    private int _CNT_USER_DISABLE = 0;
    //用户启用
    private int _CNT_USER_ENABLE = 0;
    //模块禁用
    private int _CNT_MODULE_DISABLE = 0;
    //模块启用
    private int _CNT_MODULE_ENABLE = 0;
    //买家付款给卖家
    private int _CNT_PAY2SELLER = 0;
    //退款
    private int _CNT_REFUND = 0;
    //提现
    private int _CNT_WITHDRAW = 0;
    //评论
    private int _CNT_COMMENT = 0;
    //添加问题
    private int _CNT_ADD_QUESTION = 0;
    //添加回答
    private int _CNT_ADD_ANSWER = 0;
    //打开网页
    private int _CNT_OPEN_WEB = 0;

    public String getToneMsg() {
        return ToneMsg;
    }

    public void setToneMsg(String toneMsg) {
        ToneMsg = toneMsg;
    }

    public String getToneSys() {
        return ToneSys;
    }

    public void setToneSys(String toneSys) {
        ToneSys = toneSys;
    }

    public int getEnableTone() {
        return EnableTone;
    }

    public void setEnableTone(int enableTone) {
        EnableTone = enableTone;
    }

    public int getEnableVibrate() {
        return EnableVibrate;
    }

    public void setEnableVibrate(int enableVibrate) {
        EnableVibrate = enableVibrate;
    }

    public int getIsUpdate() {
        return IsUpdate;
    }

    public void setIsUpdate(int isUpdate) {
        IsUpdate = isUpdate;
    }

    public int getFriCnt() {
        return FriCnt;
    }

    public void setFriCnt(int friCnt) {
        FriCnt = friCnt;
    }

    public int getGpCnt() {
        return GpCnt;
    }

    public void setGpCnt(int gpCnt) {
        GpCnt = gpCnt;
    }

    public int getIncome() {
        return Income;
    }

    public void setIncome(int income) {
        Income = income;
    }

    public int getAQCnt() {
        return AQCnt;
    }

    public void setAQCnt(int aQCnt) {
        AQCnt = aQCnt;
    }

    public int getAppealCnt() {
        return AppealCnt;
    }

    public void setAppealCnt(int appealCnt) {
        AppealCnt = appealCnt;
    }

    public int getAnnouncement() {
        return Announcement;
    }

    public void setAnnouncement(int announcement) {
        Announcement = announcement;
    }

    public int getQuestionCnt() {
        return QuestionCnt;
    }

    public void setQuestionCnt(int questionCnt) {
        QuestionCnt = questionCnt;
    }

    public int getAnswerCnt() {
        return AnswerCnt;
    }

    public void setAnswerCnt(int answerCnt) {
        AnswerCnt = answerCnt;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this object's state.
     */
    public ArrayList<String> getToneList() {
        return ToneList;
    }

    /**
     * Stores the given reference as is, and null is accepted.
     */
    public void setToneList(ArrayList<String> toneList) {
        ToneList = toneList;
    }

    public int get_CNT_TOTAL_NOTICE() {
        return _CNT_TOTAL_NOTICE;
    }

    /**
     * MengQSysManager calls this with the getter's value plus one. Concurrent callers on one
     * instance could therefore lose an increment.
     */
    public void set_CNT_TOTAL_NOTICE(int _CNT_TOTAL_NOTICE) {
        this._CNT_TOTAL_NOTICE = _CNT_TOTAL_NOTICE;
    }

    /**
     * Each counter has a getter and setter pair in the same order as the fields, and any int,
     * including negatives, can be set.
     */
    public int get_CNT_COMPLAINT() {
        return _CNT_COMPLAINT;
    }

    public void set_CNT_COMPLAINT(int _CNT_COMPLAINT) {
        this._CNT_COMPLAINT = _CNT_COMPLAINT;
    }

    public int get_CNT_APPEAL() {
        return _CNT_APPEAL;
    }

    public void set_CNT_APPEAL(int _CNT_APPEAL) {
        this._CNT_APPEAL = _CNT_APPEAL;
    }

    public int get_CNT_APPEAL_EXPIRE() {
        return _CNT_APPEAL_EXPIRE;
    }

    public void set_CNT_APPEAL_EXPIRE(int _CNT_APPEAL_EXPIRE) {
        this._CNT_APPEAL_EXPIRE = _CNT_APPEAL_EXPIRE;
    }

    public int get_CNT_DEMAND() {
        return _CNT_DEMAND;
    }

    public void set_CNT_DEMAND(int _CNT_DEMAND) {
        this._CNT_DEMAND = _CNT_DEMAND;
    }

    public int get_CNT_DEL_DATA() {
        return _CNT_DEL_DATA;
    }

    public void set_CNT_DEL_DATA(int _CNT_DEL_DATA) {
        this._CNT_DEL_DATA = _CNT_DEL_DATA;
    }

    public int get_CNT_DEL_QUESTION() {
        return _CNT_DEL_QUESTION;
    }

    public void set_CNT_DEL_QUESTION(int _CNT_DEL_QUESTION) {
        this._CNT_DEL_QUESTION = _CNT_DEL_QUESTION;
    }

    public int get_CNT_DEL_ANSWER() {
        return _CNT_DEL_ANSWER;
    }

    public void set_CNT_DEL_ANSWER(int _CNT_DEL_ANSWER) {
        this._CNT_DEL_ANSWER = _CNT_DEL_ANSWER;
    }

    public int get_CNT_USER_DISABLE() {
        return _CNT_USER_DISABLE;
    }

    public void set_CNT_USER_DISABLE(int _CNT_USER_DISABLE) {
        this._CNT_USER_DISABLE = _CNT_USER_DISABLE;
    }

    public int get_CNT_USER_ENABLE() {
        return _CNT_USER_ENABLE;
    }

    public void set_CNT_USER_ENABLE(int _CNT_USER_ENABLE) {
        this._CNT_USER_ENABLE = _CNT_USER_ENABLE;
    }

    public int get_CNT_MODULE_DISABLE() {
        return _CNT_MODULE_DISABLE;
    }

    public void set_CNT_MODULE_DISABLE(int _CNT_MODULE_DISABLE) {
        this._CNT_MODULE_DISABLE = _CNT_MODULE_DISABLE;
    }

    public int get_CNT_MODULE_ENABLE() {
        return _CNT_MODULE_ENABLE;
    }

    public void set_CNT_MODULE_ENABLE(int _CNT_MODULE_ENABLE) {
        this._CNT_MODULE_ENABLE = _CNT_MODULE_ENABLE;
    }

    public int get_CNT_PAY2SELLER() {
        return _CNT_PAY2SELLER;
    }

    public void set_CNT_PAY2SELLER(int _CNT_PAY2SELLER) {
        this._CNT_PAY2SELLER = _CNT_PAY2SELLER;
    }

    public int get_CNT_REFUND() {
        return _CNT_REFUND;
    }

    public void set_CNT_REFUND(int _CNT_REFUND) {
        this._CNT_REFUND = _CNT_REFUND;
    }

    public int get_CNT_WITHDRAW() {
        return _CNT_WITHDRAW;
    }

    public void set_CNT_WITHDRAW(int _CNT_WITHDRAW) {
        this._CNT_WITHDRAW = _CNT_WITHDRAW;
    }

    public int get_CNT_COMMENT() {
        return _CNT_COMMENT;
    }

    public void set_CNT_COMMENT(int _CNT_COMMENT) {
        this._CNT_COMMENT = _CNT_COMMENT;
    }

    public int get_CNT_ADD_QUESTION() {
        return _CNT_ADD_QUESTION;
    }

    public void set_CNT_ADD_QUESTION(int _CNT_ADD_QUESTION) {
        this._CNT_ADD_QUESTION = _CNT_ADD_QUESTION;
    }

    public int get_CNT_ADD_ANSWER() {
        return _CNT_ADD_ANSWER;
    }

    public void set_CNT_ADD_ANSWER(int _CNT_ADD_ANSWER) {
        this._CNT_ADD_ANSWER = _CNT_ADD_ANSWER;
    }

    /**
     * This pair backs the counter for type 118, the last case MengQSysMessageRecv counts
     * individually.
     */
    public int get_CNT_OPEN_WEB() {
        return _CNT_OPEN_WEB;
    }

    public void set_CNT_OPEN_WEB(int _CNT_OPEN_WEB) {
        this._CNT_OPEN_WEB = _CNT_OPEN_WEB;
    }
}
