/*
 * A dialog with no title whose only content is a progress spinner; it is owned by the given
 * activity and shown from the constructor.
 */
package othertool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** 加载中对话框: shown as soon as it is built. */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, Activity activity) {
		super(context);
		setOwnerActivity(activity);
		// This must come before setContentView; called after it, the request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
		show();
	}
}
