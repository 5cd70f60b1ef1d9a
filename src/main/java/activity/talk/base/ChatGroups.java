/*
 * Holds one chat group's fields (id, creator, name, description, portrait, member count and dt)
 * and keeps its members twice: in an ordered list and in a map keyed by string. ChatGroupsObj
 * fills the list and the map in step when it parses a group. When it saves a group, it writes
 * members from the map alone, so a member that is only in the list is not saved. A nested
 * ChatMessage carries the same fields and accessors as the top-level ChatMessage class and has no
 * link to the group data.
 */
package activity.talk.base;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatGroups {
      private String Gid;
      private String Creator;
      private String Gname;
      private String Gdespt;
      private String Potrait; 
      /**
       * Mcount is a stored number, set from the constructor, a setter or the saved file; nothing
       * here keeps it equal to the size of GroupMembers.
       */
      private int Mcount;
      private String dt;
      private ArrayList<ChatGpMember> GroupMembers = new ArrayList<ChatGpMember>();//每个群所有成员
      /**
       * When ChatGroupsObj loads a group, it keys these entries by each member's UserId. Keep this
       * map holding the same members as GroupMembers, because saving reads only the map.
       */
      private HashMap<String,ChatGpMember> mapGpMember = new HashMap<String,ChatGpMember>();
    public ChatGroups() {
    }
    public ChatGroups(String _Gid, String _Creator, String _Gname,String _Gdespt,String _Potrait,int _Mcount,String _dt) {
        this.Gid=_Gid;
        this.Creator=_Creator;
        this.Gname=_Gname;
        this.Gdespt=_Gdespt;
        this.Potrait=_Potrait;
        this.Mcount=_Mcount;
        this.dt=_dt;
     }
    public ArrayList<ChatGpMember> getGroupMembers() { return GroupMembers; }
    /**
     * Replaces the list by reference and leaves the map untouched, so a caller replacing one
     * should also update the other.
     */
    public void setGroupMembers(ArrayList<ChatGpMember> groupMembers) { GroupMembers = groupMembers; }
     public HashMap<String, ChatGpMember> getMapGpMember() { return mapGpMember; }
    public void setMapGpMember(HashMap<String, ChatGpMember> mapGpMember) { this.mapGpMember = mapGpMember; }

    public String getGid() {
        return Gid;
    }

    public void setGid(String gid) {
        Gid = gid;
    }

    public String getCreator() {
        return Creator;
    }

    public void setCreator(String creator) {
        Creator = creator;
    }

    public String getGdespt() {
        return Gdespt;
    }

    public void setGdespt(String gdespt) {
        Gdespt = gdespt;
    }

    public String getGname() {
        return Gname;
    }

    public void setGname(String gname) {
        Gname = gname;
    }

    public String getPotrait() {
        return Potrait;
    }

    public void setPotrait(String potrait) {
        Potrait = potrait;
    }

    public int getMcount() {
        return Mcount;
    }

    public void setMcount(int mcount) {
        Mcount = mcount;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    /**
     * Static nested class, so it can be created without a ChatGroups instance; it is a separate
     * type from the top-level ChatMessage even though its members match.
     */
    public static class ChatMessage {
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
         * Package-private, unlike the other fields, so code in this package can read or set it
         * directly as well as through the accessors.
         */
        int isRead;

        public ChatMessage() { }
        /**
         * This nine-argument form leaves utype at 0; use the ten-argument form or setUtype to set
         * it.
         */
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
         * Arguments run in the same order as the nine-argument form, with utype inserted after
         * MsgType. Because several neighbouring arguments share a type, a swapped pair would
         * compile without error.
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
}
