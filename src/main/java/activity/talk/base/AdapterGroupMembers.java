package activity.talk.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cemung.anmaster.R;

import java.util.ArrayList;

/**
 * List adapter for the "@" member picker: binds each member's name and portrait, then lets the
 * subclass attach the row's behaviour in initial(View, int).
 */
public abstract class AdapterGroupMembers extends myAdapter<ChatGroupMember> {

	private Context mContext;

	public AdapterGroupMembers(Context context, ArrayList<ChatGroupMember> members) {
		super(context, members, R.layout.groupmembers_item);
		mContext = context;
	}

	@Override
	protected void initial(int position, View convertView, ViewGroup parent) {
		ChatGroupMember member = getItem(position);
		((TextView) convertView.findViewById(R.id.name)).setText(member.getUname());
		String potrait = member.getPotrait();
		String imagepath = "";
		if (potrait != null && !potrait.equals("") && !potrait.equals("null")) {
			imagepath = "http://icons.example/" + potrait;
		}
		new ImageLoading(mContext).ishaveimage((ImageView) convertView.findViewById(R.id.touxiang), imagepath, 200, 200, 1, 1);
		initial(convertView, position);
	}

	protected abstract void initial(View convertview, int position);
}
