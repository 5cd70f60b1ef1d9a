package activity.talk.base;

/**
 * The signed-in user's profile, as MapActivity builds it from the stored login reply. Only the id
 * and the portrait are read back.
 */
public class LocalUsersLoginInfo {
	private String uid;
	private String potrait;

	public LocalUsersLoginInfo(String _uid, String _name, String _potrait, int _sex, String _loginName, int _utype,
			String _realName, String _born, String _phoneNo, String _publicKey, String _rsaKeyVersion, String _rsaid,
			String _introduction, int _status, String _regDt) {
		uid = _uid;
		potrait = _potrait;
	}

	public String getUid() {
		return uid;
	}

	public String getPotrait() {
		return potrait;
	}
}
