package activity.talk.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A grid adapter over the caller's list of expressions: it inflates the cell layout and lets the
 * subclass bind it in initial().
 */
public abstract class myAdapterForGif<T> extends BaseAdapter {

	private Context context;
	private ArrayList<T> lists;
	private int resId;

	public myAdapterForGif(Context mcontext, ArrayList<T> Lists, int resId) {
		this.context = mcontext;
		this.lists = Lists;
		this.resId = resId;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public T getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resId, parent, false);
		}
		initial(position, convertView, parent);
		return convertView;
	}

	protected abstract void initial(int position, View layout, ViewGroup parent);
}
