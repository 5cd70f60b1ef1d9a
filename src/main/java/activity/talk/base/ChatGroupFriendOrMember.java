package activity.talk.base;

/**
 * A friend or group member offered when members are added to a group.
 */
public class ChatGroupFriendOrMember {
	private String name;
	private String image;
	private boolean ischeckboxtrue;

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public boolean isIscheckboxtrue() {
		return ischeckboxtrue;
	}
}
