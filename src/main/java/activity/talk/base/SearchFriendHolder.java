package activity.talk.base;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one searchFriendAdapter row.
 */
public class SearchFriendHolder {
	TextView friendDatetime;
	TextView friendName;
	TextView friendPhoneNumber;
	ImageView friendPortrait;
}
