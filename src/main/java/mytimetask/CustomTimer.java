package mytimetask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 定时器: MyUITask runs on the main thread after delay ms, then every period ms, until stopTask().
 * It may be started again after a stop.
 */
public abstract class CustomTimer {
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean running;
	private long period;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running)
				return;
			MyUITask(context);
			if (running)
				handler.postDelayed(this, period);
		}
	};

	public CustomTimer(Context context) {
		this.context = context;
	}

	protected abstract void MyUITask(Context context);

	public void startTask(long delay, long period) {
		stopTask();
		this.period = period;
		running = true;
		handler.postDelayed(tick, delay);
	}

	public void stopTask() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
