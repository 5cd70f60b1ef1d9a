package myservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Receives the tap on the update notification's download button and tells the service's handler
 * (what 0) to start the download.
 */
public class AppDownload extends BroadcastReceiver {

	private static Handler endHandler;

	public static void setendHandler(Handler handler) {
		endHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (endHandler != null)
			endHandler.sendEmptyMessage(0);
	}
}
