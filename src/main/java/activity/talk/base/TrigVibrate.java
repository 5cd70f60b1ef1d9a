package activity.talk.base;

import android.content.Context;
import android.os.Vibrator;

/**
 * One short vibration, when the user's vibrate setting (1) is on.
 */
public class TrigVibrate {
	private Context context;
	private int enableVibrate;

	public TrigVibrate(Context context, int enableVibrate) {
		this.context = context;
		this.enableVibrate = enableVibrate;
	}

	public void Trig() {
		if (enableVibrate != 1)
			return;
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(300);
	}
}
