/*
 * List adapter over a caller-owned list of User2Friends for search results. add and remove change
 * the list and then call notifyDataSetChanged so the view refreshes. getView inflates the row
 * layout given by resId on first use and caches its four views in a SearchFriendHolder tag.
 * Filling each row is left to the subclass's initial method.
 */
package activity.talk.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cemung.anmaster.R;

import java.util.ArrayList;

public abstract class searchFriendAdapter extends BaseAdapter {

	private int resId;
	private Context context;
	private ArrayList<User2Friends> lists;
	private String MyUserId;

	@SuppressLint("HandlerLeak")
	public searchFriendAdapter(Context mcontext, ArrayList<User2Friends> Lists, int resId, String UserId) {

		this.MyUserId = UserId;
		// The caller's list is used directly, so add and remove change it too.
		lists = Lists;
		this.resId = resId;
		this.context = mcontext;
	};

	public Context getContext() {
		return context;
	};

	public void add(User2Friends item) {
		lists.add(item);
		notifyDataSetChanged();
	};

	public void remove(int position) {
		lists.remove(position);
		notifyDataSetChanged();
	};

	/**
	 * On an empty list the index is -1, and ArrayList.remove throws IndexOutOfBoundsException.
	 */
	public void removeLast() {
		remove(this.getCount() - 1);
	};

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public User2Friends getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Views are built only for new rows; recycled rows keep the holder set as their tag.
		if (convertView == null) {
			SearchFriendHolder searchFriendHolder = new SearchFriendHolder();

			// The layout is inflated without a parent view.
			convertView = LayoutInflater.from(getContext()).inflate(resId, null);
			searchFriendHolder.friendDatetime = (TextView) convertView.findViewById(R.id.friendDatetime);
			searchFriendHolder.friendName = (TextView) convertView.findViewById(R.id.friendName);
			searchFriendHolder.friendPhoneNumber = (TextView) convertView.findViewById(R.id.friendPhoneNumber);
			searchFriendHolder.friendPortrait = (ImageView) convertView.findViewById(R.id.friendPortrait);

			// Storing the holder as the tag lets a subclass reach the cached views through
			// convertView.getTag() without repeating the findViewById lookups.
			convertView.setTag(searchFriendHolder);

		} else {
			SearchFriendHolder friendlHolder = (SearchFriendHolder) convertView.getTag();
		}

		// Runs for both new and recycled rows, so initial must set every view it uses.
		initial(position, convertView, parent);
		return convertView;
	};

	protected abstract void initial(int position, View convertView, ViewGroup parent);

}
