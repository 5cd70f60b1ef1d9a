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
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.push_notice_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true);
		manager.notify(NotifyId++, builder.build());
	}
}
