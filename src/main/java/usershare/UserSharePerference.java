package usershare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户信息存储。The preferences are opened on each call, not in the constructor, because a
 * Service may build one before it has a base context.
 */
public class UserSharePerference {
	private static final String NAME = "userinfo";
	private Context context;

	public UserSharePerference(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** null when the key is absent */
	public String getStringInfo(String key) {
		return prefs().getString(key, null);
	}

	public void setUserInfo(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public void setUserInfo(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public void updateStringInfo(String key, String value) {
		setUserInfo(key, value);
	}

	public void clear() {
		prefs().edit().clear().apply();
	}
}
