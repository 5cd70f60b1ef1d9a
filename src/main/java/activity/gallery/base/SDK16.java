/*
 * Calls View.postOnAnimation, an API 16 method, so the runnable runs on the view's next animation
 * frame.
 */
package activity.gallery.base;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {

	public static void postOnAnimation(View view, Runnable runnable){
		view.postOnAnimation(runnable);
	}
}
