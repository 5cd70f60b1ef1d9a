/*
 * Holds one group member's record: an id, a user id, a name, a portrait string and an in-group
 * flag that starts at 1. The four string fields are set together through the four-argument
 * constructor or FillContent, or one at a time through setters. ChatGroupsObj fills these records
 * when it parses a saved group and writes them back out when it saves one.
 */
package activity.talk.base;

public class ChatGpMember {
   private String id;
   private String UserId;
   private String Uname;
   private int isInGroup=1;//默认成员就在群里
   private String Potrait;
    public ChatGpMember() {
    }

	public ChatGpMember(String _id,String _UserId, String _Uname,String _Potrait) {
       this.UserId=_UserId;
       this.id=_id;
       this.Uname=_Uname;
       this.Potrait=_Potrait;
	}

    public int getIsInGroup() {
        return isInGroup;
    }

    public void setIsInGroup(int isInGroup) {
        this.isInGroup = isInGroup;
    }

    /**
     * Overwrites the same four fields as the four-argument constructor and leaves isInGroup as it
     * is, so an existing instance can be refilled in place.
     */
    public void FillContent(String _id,String _UserId, String _Uname,String _Potrait) {
        this.UserId=_UserId;
        this.id=_id;
        this.Uname=_Uname;
        this.Potrait=_Potrait; 
     } 
     public String getId() {
          return id;
      }

      public void setId(String id) {
          this.id = id;
      }
      public String getUserId() {
          return UserId;
      }

      public void setUserId(String userId) {
          UserId = userId;
      }

    public String getUname() {
        return Uname;
    }
    public void setUname(String uname) { Uname = uname; }

    public String getPotrait() {
        return Potrait;
    }

    public void setPotrait(String potrait) {
        Potrait = potrait;
    }

}
