package activity.talk.base;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

import datetime.DateTime;
import http.HttpsUtils;
import urltool.MengQConfig;

/**
 * Fetches the profile of someone not in the chat list (search_friends.php GET_FRIEND_BASEINFO,
 * trusting the given certificate) and hands it on the main thread to onLoadFriendDataComplete:
 * with the message given to the constructor, or with a text for the boolean constructor. Nothing
 * is called back when the server has no such user.
 */
public abstract class LoadAnonymousFriendData {

	private String currentFriendId;
	private String chatFriendId;
	private ChatMessage chatMessage;
	private InputStream crt_in;

	public LoadAnonymousFriendData(String currentFriendId, String chatFriendId, ChatMessage chatMessage, InputStream crt_in) {
		this.currentFriendId = currentFriendId;
		this.chatFriendId = chatFriendId;
		this.chatMessage = chatMessage;
		this.crt_in = crt_in;
	}

	public LoadAnonymousFriendData(String currentFriendId, String chatFriendId, boolean anonymous, InputStream crt_in) {
		this(currentFriendId, chatFriendId, null, crt_in);
	}

	public void LoadData() {
		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				try {
					JSONObject res = new JSONObject(msg.getData().getString("data"));
					if (res.getInt("state") != 200)
						return;
					JSONObject member = res.getJSONObject("members");
					UsersChatLists friend = new UsersChatLists(member.getString("uid"), member.getString("Name"),
							member.getString("LoginName"), member.getString("image"), "", DateTime.getDataTime(), 1);
					if (chatMessage != null)
						onLoadFriendDataComplete(currentFriendId, friend, chatMessage);
					else
						onLoadFriendDataComplete(currentFriendId, friend, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				ArrayList<String[]> PostKeyValue = new ArrayList<String[]>();
				PostKeyValue.add(new String[] { "ACTION", "GET_FRIEND_BASEINFO" });
				PostKeyValue.add(new String[] { "FriendId", chatFriendId });
				HttpsUtils.HttpsPost2ServerWithCrt(MengQConfig.Url_search_friends, crt_in, handler, PostKeyValue, null,
						null, null, 0, null);
			}
		}.start();
	}

	protected abstract void onLoadFriendDataComplete(String chatGroupId, String currentFriendId, ChatGroups chatGroup,
			UsersChatLists usersChatLists, ChatMessage chatMessage);

	protected abstract void onLoadFriendDataComplete(String chatGroupId, String currentFriendId, ChatGpMember chatGpMember,
			UsersChatLists usersChatLists, ChatMessage chatMessage);

	protected abstract void onLoadFriendDataComplete(String currentFriendId, UsersChatLists usersChatLists, ChatMessage chatMessage);

	protected abstract void onLoadFriendDataComplete(String currentFriendId, UsersChatLists usersChatLists, User2Friends user2Friend,
			ChatMessage chatMessage);

	protected abstract void onLoadFriendDataComplete(String currentFriendId, UsersChatLists usersChatLists, String textMessage);
}
