package myservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cemung.anmaster.R;

/**
 * Posts one notification with the given title and text; each notice gets its own id.
 */
public class MyNotification {

	private static final String CHANNEL_ID = "notice";
	private static int NotifyId = 100;

	public MyNotification(Context context, String title, String text, int smallIcon) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context))
				.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		manager.notify(NotifyId++, builder.build());
	}

	/** The channel of the app's notices, made on first use (Android 8 shows no notification without one). */
	static String channel(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_notice_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return CHANNEL_ID;
	}
}
