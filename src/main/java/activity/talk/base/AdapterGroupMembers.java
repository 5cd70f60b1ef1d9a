package activity.talk.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cemung.anmaster.R;

import java.util.ArrayList;

/**
 * List adapter for the "@" member picker: binds each member's name and portrait, then lets the
 * subclass attach the row's behaviour in initial.
 */
public abstract class AdapterGroupMembers extends BaseAdapter {

	private Context mContext;
	private ArrayList<ChatGroupMember> members;

	public AdapterGroupMembers(Context context, ArrayList<ChatGroupMember> members) {
		mContext = context;
		this.members = members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.groupmembers_item, parent, false);
		}
		ChatGroupMember member = members.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(member.getUname());
		String potrait = member.getPotrait();
		String imagepath = "";
		if (potrait != null && !potrait.equals("") && !potrait.equals("null")) {
			imagepath = "http://icons.example/" + potrait;
		}
		new ImageLoading(mContext).ishaveimage((ImageView) convertView.findViewById(R.id.touxiang), imagepath, 200, 200, 1, 1);
		initial(convertView, position);
		return convertView;
	}

	protected abstract void initial(View convertview, int position);
}
