package phone;

import android.app.Activity;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTelephonyManager;

/** What the phone's system and hardware do that Robolectric leaves out. */
public class Device {
	/** This phone's device id (IMEI), one for each start. */
	public static final String ID = "86" + String.format("%013d", Math.abs(new Random().nextLong() % 10_000_000_000_000L));
	/** The id that the phone gives now: null for a phone that gives none. */
	public static String id = ID;

	@Implements(TelephonyManager.class)
	public static class Telephony extends ShadowTelephonyManager {
		@Implementation
		@Override
		protected String getDeviceId() {
			return id;
		}
	}

	/** finishAffinity() finishes every activity of the task, not only the calling one. */
	@Implements(Activity.class)
	public static class Task extends ShadowActivity {
		@Implementation
		@Override
		protected void finishAffinity() {
			super.finishAffinity();
			if (Phone.current != null) for (ActivityController<? extends Activity> c : Phone.current.stack) c.get().finish();
		}
	}

	/** The microphone: a recording that stops leaves a clip (an AMR header) in the file that the app named. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try {
				if (getOutputPath() != null) Files.write(Paths.get(getOutputPath()), "#!AMR\n".getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
