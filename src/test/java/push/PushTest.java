/*
 * Tests the app's push handling end to end against a message broker on localhost and a test server
 * reached through admin(). Each test signs in, waits until the app's service consumes the user's
 * queue, publishes messages the way the server does, then polls the screen, toasts, notifications
 * or saved files with phone.until. push() and listening() each open their own short-lived broker
 * connection; SettingsTest also calls them. groupAddConfirmationSendsOneNotice needs no broker: it
 * replaces the sender with a recording stub.
 */
package push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.talk.base.ChatMessage;
import activity.talk.base.MengQSysManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.cemung.anmaster.R;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import myservice.ShopMessService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import phone.AppTest;
import phone.Device;
import qpid.qpidsrv;
import urltool.MengQConfig;
import usershare.UserSharePerference;

/** The push service as the server and other users drive it through the broker (stubs/start: guest on localhost:5672). */
public class PushTest extends AppTest {
	/**
	 * User ids of the two seed accounts; a user's queue is named "CJ2Q" followed by the uid.
	 */
	static final String MASTER_UID = "10001", OWNER_UID = "10002";

	/** Publishes to uid's queue as qpidsrv.MengQSendMessage does (exchange CJ2EX, key CJ2Q<uid>, seven JSON keys, timestamp). */
	public static void push(String uid, String sender, String content, String msgType, String utype) throws Exception {
		// Try-with-resources closes the channel and then the connection after each publish, so no
		// connection is left open between pushes.
		try (Connection c = mq(); Channel ch = c.createChannel()) {
			JSONObject m = new JSONObject().put("sender", sender).put("receiver", uid).put("subject", "").put("content", content)
					.put("potrait", " ").put("MsgType", msgType).put("Utype", utype);
			// Delivery mode 2 marks the message persistent in AMQP. The body is UTF-8 so Chinese
			// content arrives unchanged.
			ch.basicPublish("CJ2EX", "CJ2Q" + uid, new AMQP.BasicProperties.Builder().contentType("text/plain").deliveryMode(2)
					.priority(1).timestamp(new Date()).build(), m.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public static Connection mq() throws Exception {
		// Apart from the host, the client's defaults apply: port 5672 with the guest account.
		ConnectionFactory f = new ConnectionFactory();
		f.setHost("localhost");
		return f.newConnection();
	}

	/** Whether the app consumes uid's queue. */
	public static boolean listening(String uid) {
		try (Connection c = mq(); Channel ch = c.createChannel()) {
			// A passive declare throws if the queue does not exist. That exception, like an
			// unreachable broker, is caught below and reads as not listening.
			return ch.queueDeclarePassive("CJ2Q" + uid).getConsumerCount() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Gives the service up to 20 seconds after sign-in to start consuming; the tests below push
	 * only after this.
	 */
	private void signInListening(String user, String uid) {
		signIn(user, PASSWORD);
		assertTrue("the service does not listen", phone.until(() -> listening(uid), 20000));
	}

	static String order(String id, String sign) throws Exception {
		// The shown order name is built from the id, so tests can find the row on screen by that
		// text.
		return new JSONObject().put("id", id).put("sign", sign).put("onm", "订单" + id).put("dsp", "上门安装").put("itfee", "150").toString();
	}

	/** The master's "司机下单" for seed order 1 (its sign as the server gives it) reaches the shop owner, who takes it; the same order again is taken already. */
	@Test
	public void orderIsAcceptedOnce() throws Exception {
		signInListening(OWNER, OWNER_UID);
		// Message type "1" with Utype "240" carries an order; the sign is passed exactly as the
		// server gives it for order 1.
		push(OWNER_UID, MASTER_UID, order("1", "1c2cf3e875"), "1", "240");
		assertTrue(phone.screen(), phone.until(() -> phone.find("订单1") != null, 10000));
		phone.tap("placelist");
		assertTrue(phone.screen(), phone.until(() -> "接单成功".equals(phone.toast()), 10000));
		// Pushing the identical order again checks that the server, not the app, refuses the
		// second acceptance.
		push(OWNER_UID, MASTER_UID, order("1", "1c2cf3e875"), "1", "240");
		assertTrue(phone.screen(), phone.until(() -> phone.find("订单1") != null, 10000));
		phone.tap("placelist");
		assertTrue(phone.screen(), phone.until(() -> "接单失败，此单已被接".equals(phone.toast()), 10000));
	}

	@Test
	public void chatTextsCountInTheChatList() throws Exception {
		signInListening(MASTER, MASTER_UID);
		// The chat screen is opened before the pushes, so the list row is built from live
		// messages.
		phone.tap("StartMsgSys");
		push(MASTER_UID, OWNER_UID, "你好，师傅", "1", "1");
		assertTrue("the stranger's profile", phone.until(() -> phone.find("王店长") != null, 10000));
		// After the second text the row's red-point counter must read "2", one for each pushed
		// text.
		push(MASTER_UID, OWNER_UID, "在吗", "1", "1");
		assertTrue(phone.screen(), phone.until(() -> "2".equals(unread("王店长")) && phone.find("在吗") != null, 10000));
	}

	@Test
	public void serviceListensOnceLateBrokerSettingsArrive() throws Exception {
		// Reaches the sign-in form without signing in, so no broker settings are stored yet.
		startToForm();
		UserSharePerference prefs = new UserSharePerference(phone.app);
		assertNull(prefs.getStringInfo("qpid_Host"));
		prefs.setUserInfo("logintime", "0"); // as a sign-in leaves them, for the service's own 250 announcement
		prefs.setUserInfo("starttime", "0");
		// Built directly instead of through PhoneInstrumentation, so it is not in that class's
		// services map and is destroyed explicitly at the end.
		ServiceController<ShopMessService> s = Robolectric.buildService(ShopMessService.class).create();
		ShopMessService.binder b = (ShopMessService.binder) s.get().onBind(null);
		// List.of is immutable; the ArrayList copy gives the service a list it can change.
		b.setMengQSysMessages(new java.util.ArrayList<>(List.of(new activity.talk.base.MengQSysMsg())));
		b.setUserId(MASTER_UID);
		assertTrue(phone.until(() -> listening(MASTER_UID), 10000));
		s.destroy();
	}

	@Test
	public void signInElsewhereAsksToSignInAgain() throws Exception {
		signInListening(MASTER, MASTER_UID);
		// A type 50 message from sender "0" whose content is a sign-in time in seconds, one minute
		// ahead of now.
		push(MASTER_UID, "0", String.valueOf(System.currentTimeMillis() / 1000 + 60), "50", "50");
		assertTrue(phone.screen(), phone.until(() -> phone.find("账户已在其他地方登陆") != null, 10000));
		phone.tap("重新登陆");
		// After tapping the dialog button, the sign-in screen must be the only activity left.
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.login.LoginActivity") && phone.stack.size() == 1, 10000));
		assertTrue("signed in again with the stored cookie\n" + phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 10000));
		assertTrue("the new service does not listen", phone.until(() -> listening(MASTER_UID), 10000));
	}

	/** Each device of a user announces its id on the user's queue (type 250): another device's id stops this one. */
	@Test
	public void anotherDeviceOfTheUserStopsThisOne() throws Exception {
		signInListening(MASTER, MASTER_UID);
		// The phone's own device id as a type 250 announcement must not trigger the dialog; one
		// second of run time gives it the chance to appear wrongly.
		push(MASTER_UID, MASTER_UID, phone.app.getSystemService(android.telephony.TelephonyManager.class).getDeviceId(), "250", "250");
		phone.run(1000);
		assertNull(phone.find("账户已在其他地方登陆"));
		// A different 15-digit id is what stops this phone.
		push(MASTER_UID, MASTER_UID, "860000000000001", "250", "250");
		assertTrue(phone.screen(), phone.until(() -> phone.find("账户已在其他地方登陆") != null, 10000));
	}

	@Test
	public void olderSignInIsIgnoredAndQuitClosesTheApp() throws Exception {
		signInListening(MASTER, MASTER_UID);
		// A sign-in time an hour in the past must be ignored.
		push(MASTER_UID, "0", String.valueOf(System.currentTimeMillis() / 1000 - 3600), "50", "50");
		// The later notice serves as a marker: once it shows, the app has handled the earlier
		// message, so the missing dialog is meaningful.
		admin("notice?type=252&text=" + enc("系统维护通知"));
		assertTrue(phone.until(() -> notices().contains("系统维护通知"), 10000));
		assertNull(phone.find("账户已在其他地方登陆"));
		push(MASTER_UID, "0", String.valueOf(System.currentTimeMillis() / 1000 + 60), "50", "50");
		assertTrue(phone.screen(), phone.until(() -> phone.find("账户已在其他地方登陆") != null, 10000));
		phone.tap("退出");
		// A null top activity means quitting closed every screen.
		assertTrue(phone.screen(), phone.until(() -> phone.top() == null, 10000));
	}

	@Test
	public void updateNoticeDownloadsAndChecksThePackage() throws Exception {
		Properties p = new Properties();
		p.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
		// The file served as the update is the APK path named in the test configuration; the
		// download is compared against it byte for byte.
		Path served = Paths.get(p.getProperty("android_resource_apk"));
		admin("apk?path=" + served);
		File apk = new File(MengQConfig.CacheDir + "anMaster.apk");
		// The previous download is removed, so the final comparison only passes on a fresh file.
		apk.delete();
		signInListening(MASTER, MASTER_UID);
		// A type 253 notice without a version, followed by a 252 marker, checks that no update
		// notification appears for the installed version.
		admin("notice?type=253&text=" + enc("已是此版本"));
		admin("notice?type=252&text=" + enc("系统维护通知"));
		assertTrue(phone.until(() -> notices().contains("系统维护通知"), 10000));
		assertNull("an update to the installed version", update());
		admin("notice?type=253&version=9.9&text=" + enc("新版本9.9"));
		assertTrue(phone.until(() -> update() != null, 10000));
		assertNotNull("Android 8+ shows no notification without a channel", nm().getNotificationChannel(update().getChannelId()));
		// The screen dump must list a notice line containing the new version text.
		assertTrue(phone.screen().matches("(?s).*notice: [^\n]*新版本9\\.9.*"));
		phone.tapNotice("DownLoadApk");
		// The update notification goes away when the download ends; 20 seconds are allowed for
		// that.
		assertTrue("no download", phone.until(() -> update() == null, 20000));
		assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(apk.toPath()));
		// phone.outside must stay empty, meaning nothing was handed on outside the app.
		assertEquals("unsigned: not for the installer", List.of(), phone.outside);
	}

	@Test
	public void systemNoticesAreCountedAndSaved() throws Exception {
		// The per-user counter file that the service writes under the data directory.
		File saved = new File(MengQConfig.MengQDataDir + MASTER_UID + "/DataMengQSysMsg");
		signInListening(MASTER, MASTER_UID);
		// The first notice names the user by phone number, the second by uid; both must reach this
		// user.
		admin("notice?type=101&user=" + MASTER + "&text=" + enc("您的交易被投诉"));
		admin("notice?type=115&user=" + MASTER_UID + "&text=" + enc("新评论"));
		// Two notices give a total of 2 and one each in their own counters.
		assertTrue(phone.until(() -> read(saved).contains("<TotalNotice>2</TotalNotice>"), 10000));
		assertTrue(read(saved).contains("<Complaint>1</Complaint>") && read(saved).contains("<Comment>1</Comment>"));
		// DataNotify keeps both texts, in arrival order.
		assertTrue(read(new File(MengQConfig.MengQDataDir + MASTER_UID + "/DataNotify")).matches("(?s).*您的交易被投诉.*新评论.*"));
	}

	/** A push wakes the screen, and the lock screen comes back afterwards. */
	@Test
	public void pushLeavesTheLockScreenOn() throws Exception {
		signInListening(MASTER, MASTER_UID);
		admin("notice?type=252&text=" + enc("系统维护通知"));
		assertTrue(phone.until(() -> notices().contains("系统维护通知"), 10000));
		// After the push is shown, the keyguard lock must still be enabled.
		assertTrue(shadowOf(phone.app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled());
	}

	/** The system reports low memory, twice: a sign-in elsewhere still asks to sign in again. */
	@Test
	public void lowMemoryKeepsTheSignInElsewhereDialog() throws Exception {
		signInListening(MASTER, MASTER_UID);
		phone.app.onLowMemory();
		// The second low-memory call checks that repeated calls still leave the service able to
		// show the dialog.
		phone.app.onLowMemory();
		push(MASTER_UID, "0", String.valueOf(System.currentTimeMillis() / 1000 + 60), "50", "50");
		assertTrue(phone.screen(), phone.until(() -> phone.find("账户已在其他地方登陆") != null, 10000));
	}

	/** A phone that gives no device id announces none and keeps running; another device's id still stops it. */
	@Test
	public void phoneWithoutDeviceIdIsStoppedByAnotherDevice() throws Exception {
		// A null Device.id makes the phone report no device id. The finally block restores
		// Device.ID so later tests get an id again.
		Device.id = null;
		try {
			signInListening(MASTER, MASTER_UID);
			phone.run(1000);
			assertNull(phone.find("账户已在其他地方登陆"));
			push(MASTER_UID, MASTER_UID, "860000000000001", "250", "250");
			assertTrue(phone.screen(), phone.until(() -> phone.find("账户已在其他地方登陆") != null, 10000));
		} finally {
			Device.id = Device.ID;
		}
	}

	/** Confirming a group add (type 4) sends that one notice, to the member's queue. */
	@Test
	public void groupAddConfirmationSendsOneNotice() {
		// Records "utype receiver" for each send; the anonymous qpidsrv replaces the real sender,
		// so no broker is used.
		List<String> sent = new ArrayList<>();
		new MengQSysManager(new qpidsrv() {
			@Override
			public void MengQSendMessage(String to, String msg, String sender, String receiver, String msgType, String utype, String potrait) {
				sent.add(utype + " " + to);
			}
		}) {
			// Left empty so that completing the message has no side effects here.
			@Override
			public void onCompleteSysMessage(ChatMessage msg) {
			}
		}.MengQNotify(MASTER_UID, OWNER_UID, "", 4);
		// Exactly one entry, with type 4, sent to the member's queue.
		assertEquals(List.of("4 CJ2Q" + OWNER_UID), sent);
	}

	/** The unread count shown in the chat list row with this name. */
	String unread(String name) {
		// Climbs from the name's view to the list row, which is the ancestor whose parent is the
		// AdapterView, and then reads that row's counter.
		View v = phone.need(name);
		while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		return ((TextView) v.findViewById(R.id.RedPoint_ChatList)).getText().toString();
	}

	static String read(File f) {
		try {
			// A missing or unreadable file reads as "", so a poll keeps waiting instead of
			// failing.
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	static String enc(String s) throws Exception {
		// Query values reach admin() URL-encoded as UTF-8, so Chinese text survives.
		return URLEncoder.encode(s, "UTF-8");
	}

	NotificationManager nm() {
		return (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The update notification (ShopMessService's NOTIFY_ID 0), or null. */
	Notification update() {
		// Looks up the notification posted with id 0; it returns null once that notification has
		// been cancelled.
		return shadowOf(nm()).getNotification(0);
	}

	/** The texts of the notifications that the phone shows. */
	String notices() {
		StringBuilder b = new StringBuilder();
		// Each notification's main text is followed by a newline; a notification without text adds
		// the word "null".
		for (Notification n : shadowOf(nm()).getAllNotifications())
			b.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		return b.toString();
	}
}
