/*
 * Holds one chat-list entry: the peer's id, display name, login name, portrait, latest message,
 * last chat time, user type and unread count, as plain fields with getters and setters. Entries
 * compare by unread count in descending order, so sorting a list of them puts the conversations
 * with the most unread messages first.
 */
package activity.talk.base;

public class UsersChatLists implements Comparable<UsersChatLists> {
	private static final long serialVersionUID = 1L;
	private String UserId;// 用户ID
	private String Name;// 用户或App的展示昵称
	private String LoginName;// 用户登录昵称
	private String potrait;// 用户或App的展示头像
	private String LastestMsg;// 最新的消息
	private String LastChatDateTime;// 最后一次聊天的时间
	private int utype = 1;// 用户类型，默认1
	/**
	 * No constructor sets this, so it stays 0 until setUnreadCnt is called.
	 */
	private int unreadCnt = 0;// 未读消息数量

	public UsersChatLists() {

	}

	/**
	 * Only the id and message are set; the other strings stay null and utype keeps its default of
	 * 1.
	 */
	public UsersChatLists(String _userId, String _lastestMsg) {
		this.UserId = _userId;
		this.LastestMsg = _lastestMsg;

	}

	public UsersChatLists(String _userId, String _name, String _loginName, String _potrait,
			String _lastestMsg, String _lastChatDateTime,
			int _utype) {

		this.UserId = _userId;
		this.Name = _name;
		this.LoginName = _loginName;
		this.potrait = _potrait;
		this.LastestMsg = _lastestMsg;
		this.LastChatDateTime = _lastChatDateTime;
		this.utype = _utype;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		this.UserId = userId;
	}

	public String getLastestMsg() {
		return LastestMsg;
	}

	public void setLastestMsg(String lastestMsg) {
		this.LastestMsg = lastestMsg;
	}

	public String getLastChatDateTime() {
		return LastChatDateTime;
	}

	public void setLastChatDateTime(String lastChatDateTime) {
		this.LastChatDateTime = lastChatDateTime;
	}

	public String getPotrait() {
		return potrait;
	}

	public void setPotrait(String potrait) {
		this.potrait = potrait;
	}

	public int getUtype() {
		return utype;
	}

	public void setUtype(int utype) {
		this.utype = utype;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getLoginName() {
		return LoginName;
	}

	public void setLoginName(String loginName) {
		this.LoginName = loginName;
	}

	/**
	 * Returns a boxed Integer so compareTo can call Integer.compareTo on it.
	 */
	public Integer getUnreadCnt() {
		return unreadCnt;
	}

	public void setUnreadCnt(int unreadCnt) {
		this.unreadCnt = unreadCnt;
	}

	// 按未读消息数量降序排列
	@Override
	public int compareTo(UsersChatLists arg0) {
		// Negating reverses natural order. For example, with this at 5 and the other at 2,
		// Integer.compareTo gives 1 and this returns -1, so this entry sorts first.
		// Integer.compareTo returns only -1, 0 or 1, so the negation cannot overflow.
		return (this.getUnreadCnt().compareTo(arg0.getUnreadCnt()))*-1;
	}
}
