/*
 * Carries one chat message: an id, subject, content, sender, receiver, message type, utype,
 * portrait, datetime and read flag, with a getter and setter for each. The nine-argument
 * constructor leaves utype at 0, while the ten-argument one sets it. The no-argument constructor
 * leaves every field at its default for the setters to fill.
 */
package activity.talk.base;

public class ChatMessage {
    private long MsgId;
    private String subject;
    private String content;
    private String sender;
    private String receiver;
    private int MsgType;
    private int utype;
    private String potrait;
    private String datetime;
    /**
     * Package-private, so classes in this package can change it without going through setIsRead.
     */
    int isRead;

    public ChatMessage() {
    }

    public ChatMessage(long _MsgId, String _subject, String _content, String _sender, String _receiver, int _MsgType, String _potrait, String _datetime, int _isRead) {
        this.MsgId=_MsgId;
        this.subject=_subject;
        this.content = _content;
        this.sender=_sender;
        this.receiver=_receiver;
        this.MsgType=_MsgType;
        this.potrait=_potrait;
        this.datetime=_datetime;
        this.isRead=_isRead;
     }
    /**
     * Takes the same arguments as the nine-argument form, with utype inserted after MsgType.
     * Because several neighbouring arguments share a type, a misordered call would still compile.
     */
    public ChatMessage(long _MsgId, String _subject, String _content, String _sender, String _receiver, int _MsgType,int _utype, String _potrait, String _datetime, int _isRead) {
        this.MsgId=_MsgId;
        this.subject=_subject;
        this.content = _content;
        this.sender=_sender;
        this.receiver=_receiver;
        this.MsgType=_MsgType;
        this.utype=_utype;
        this.potrait=_potrait;
        this.datetime=_datetime;
        this.isRead=_isRead;
    }
    public int getUtype() {
        return utype;
    }

    public void setUtype(int _utype) {
        this.utype=_utype;
    }
    public String getSubject() {
        return subject;
    }

    public void setSubject(String _subject) {
        this.subject=_subject;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String _content) { this.content=_content; }
    public int getMsgType() {
        return MsgType;
    }
    public void setMsgType(int _MsgType ) { this.MsgType=_MsgType; }
    public String getPotrait() {
        return potrait;
    }

    /**
     * Sets the same potrait field that getPotrait returns and that both constructors fill.
     */
    public void setPotrait(String portrait) {
        potrait = portrait;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int _isRead) {
        this.isRead=_isRead;
    }
    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String _datetime) {
        this.datetime=_datetime;
    }
    public long getMsgId() {
        return MsgId;
    }

    public void setMsgId(long msgId) {
        MsgId = msgId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String _from) {
        this.sender=_from;
    }
    public String getReceiver() {
        return receiver;
    }
    public void setReceiver(String _to ) { this.receiver=_to; }

}
