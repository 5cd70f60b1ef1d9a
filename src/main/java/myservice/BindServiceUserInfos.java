/*
 * Holds one Intent for ShopMessService and one connection, so startService, bind and unbind all
 * refer to the same service. startService keeps the service running apart from the binding.
 */
package myservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts ShopMessService and keeps the given activity bound to it until unbind().
 */
public class BindServiceUserInfos {
	private Context context;
	private Intent intent;
	private boolean bound = false;
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public BindServiceUserInfos(Context context) {
		this.context = context;
		intent = new Intent(context, ShopMessService.class);
	}

	public void startService() {
		context.startService(intent);
	}

	public boolean bind() {
		// The result is kept so that unbind calls unbindService only for a connection bindService
		// accepted; unbinding a connection that was never bound throws.
		bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		return bound;
	}

	/**
	 * Unbinds once; later calls do nothing.
	 */
	public void unbind() {
		if (bound) {
			bound = false;
			context.unbindService(conn);
		}
	}
}
