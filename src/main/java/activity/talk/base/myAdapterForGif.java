package activity.talk.base;

import android.content.Context;

import java.util.ArrayList;

/**
 * The grid adapter of the expression panels: it inflates the cell layout and lets the subclass bind
 * it in initial(), as myAdapter does for lists.
 */
public abstract class myAdapterForGif<T> extends myAdapter<T> {

	public myAdapterForGif(Context mcontext, ArrayList<T> Lists, int resId) {
		super(mcontext, Lists, resId);
	}
}
