package activity.talk.base;

/**
 * One member of a conversation as the "@" picker lists it: a name and a portrait file name.
 */
public class ChatGroupMember {
	private String Uname;
	private String potrait;

	public ChatGroupMember(String Uname, String potrait) {
		this.Uname = Uname;
		this.potrait = potrait;
	}

	public String getUname() {
		return Uname;
	}

	public String getPotrait() {
		return potrait;
	}
}
