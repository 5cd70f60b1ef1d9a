package phone;

import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import urltool.MengQConfig;

/** A test of the app on the phone, against the replacement server (stubs/start), which each test puts back to its seed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneInstrumentation.class, GifMovie.class, MappedFile.class, Device.Telephony.class, Device.Task.class, Device.Microphone.class})
public abstract class AppTest {
	/** Seed accounts of stubs/server/seed.txt (password 123456): a master with open orders, and a shop owner. */
	public static final String MASTER = "13800000001", OWNER = "13800000002", PASSWORD = "123456";
	protected Phone phone;

	@Before
	public void resetServer() throws Exception {
		admin("reset");
		// a phone that holds no user's chats or notices yet (Robolectric's storage may outlive a test); the certificate stays
		File[] data = new File(MengQConfig.MengQDataDir).listFiles(f -> !f.getName().equals("Cache"));
		if (data != null) for (File f : data) delete(f);
		phone = new Phone();
	}

	/** The user closes the app: what its screens still had in flight lands now, not in the next test, and the picture
	 * loaders stop their timers (the next test's looper would drop a tick, and a loader would never start again). */
	@After
	public void closeApp() {
		phone.close();
		phone.until(() -> !imageloading.ImageLoading.istimerstart && !activity.talk.base.ImageLoading.istimerstart, 10000);
	}

	/** Deletes the file, or the folder with all it holds. */
	protected static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File g : in) delete(g);
		f.delete();
	}

	/** A loopback admin call of the replacement server; null when it answers 404. */
	public static String admin(String call) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/admin/" + call).openConnection();
		if (c.getResponseCode() == 404) return null;
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8).trim();
		}
	}

	/** The verification code that the server's SMS outbox holds for this phone, as the user reads it. */
	protected String code(String phoneNo) throws Exception {
		String[] code = new String[1];
		assertTrue("no code sent to " + phoneNo, phone.until(() -> {
			try {
				return (code[0] = admin("outbox?phone=" + phoneNo)) != null;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		return code[0];
	}

	/** Starts the app as its user does, allowing each permission that it asks for, until the sign-in form shows. */
	protected void startToForm() {
		phone.start();
		assertTrue("no sign-in form\n" + phone.screen(), phone.until(() -> {
			phone.grant();
			View form = phone.find("showlogin");
			return form != null && form.isShown();
		}, 30000));
	}

	/** Types the account and password on the sign-in form and taps 登录. */
	protected void typeSignIn(String user, String password) {
		phone.type("et_myphoneNumber", user);
		phone.type("ed_password", password);
		phone.tap("btn_login");
	}

	/** From the app's start to the map screen, signed in. */
	protected void signIn(String user, String password) {
		startToForm();
		typeSignIn(user, password);
		assertTrue("not on the map\n" + phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 20000));
	}

	protected boolean onScreen(String activity) {
		return phone.top() != null && phone.top().getClass().getName().equals(activity);
	}
}
