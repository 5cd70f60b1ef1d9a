/*
 * Drives the settings screen end to end against the test server and broker. Each test signs in,
 * opens settings and waits until the screen holds the service binder, then taps and types by view
 * id. It checks the outcome through toasts, stored preferences, the server's admin API, the data
 * files, and PhoneInstrumentation's services map, which it reads by reflection. Some tests reuse
 * PushTest's push and listening helpers to get chat data through the broker.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import activity.talk.base.MengQSysMsg;
import activity.talk.base.MengQSysMsgObj;
import android.widget.CompoundButton;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import myservice.ShopMessService;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import phone.AppTest;
import push.PushTest;
import urltool.MengQConfig;
import usershare.UserSharePerference;

public class SettingsTest extends AppTest {
	/**
	 * NEW_PHONE is the number that the bind-change test moves the account to, and later signs in
	 * with.
	 */
	static final String MASTER_UID = "10001", NEW_PHONE = "13900000009";

	/** Signed in, on the settings screen. */
	private void toSettings() {
		signIn(MASTER, PASSWORD);
		openSettings();
	}

	/** From the map's settings button to the settings screen, once it has the service (its buttons answer only then). */
	private void openSettings() {
		phone.tap("set");
		// The binder field is read by reflection on the top activity; the poll ends only once it
		// is set, within 5 seconds.
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.setting.SetActivtiy") && field(phone.top(), "binder") != null, 5000));
	}

	private void waitToast(String text) {
		// showedToast matches any toast shown so far, not only the latest, so a toast quickly
		// replaced by another still counts.
		assertTrue("no toast " + text + "\n" + phone.screen(), phone.until(() -> ShadowToast.showedToast(text), 15000));
	}

	private void signedOutToForm() {
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.login.LoginActivity") && phone.find("showlogin") != null, 20000));
		// The stored uid must be gone, which shows that signing out cleared the user and not just
		// the screen.
		assertNull(new UserSharePerference(phone.app).getStringInfo("uid"));
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField finds fields of the object's exact class only; a field declared in
			// a superclass fails with IllegalStateException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the phone runs the service (PhoneInstrumentation's running services). */
	static boolean running(Class<?> service) throws Exception {
		// The services map is package-private in the phone package, so it is read by reflection
		// here.
		Field f = Class.forName("phone.PhoneInstrumentation").getDeclaredField("services");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(null)).containsKey(service.getName());
	}

	@Test
	public void switchesAreSavedAndSurviveARestart() {
		toSettings();
		// The current states are read first, so the test holds whatever the defaults are; each tap
		// flips one switch.
		boolean vibrate = ((CompoundButton) phone.need("toggleBtn_zhengdong")).isChecked();
		boolean tone = ((CompoundButton) phone.need("toggleBtn_volin")).isChecked();
		phone.tap("toggleBtn_zhengdong");
		phone.tap("toggleBtn_volin");
		phone.back();
		phone.back();
		// Two backs leave the app, which is shown by no activity remaining.
		assertTrue(phone.until(() -> phone.top() == null, 5000));
		phone.start();
		assertTrue(phone.screen(), phone.until(() -> {
			// Permission prompts are granted on every poll, since they can appear at any point
			// during the 30-second restart.
			phone.grant();
			return onScreen("activity.gaodemap.MapActivity");
		}, 30000));
		openSettings();
		// Both switches must come back inverted after the restart, which shows they were saved.
		assertEquals(!vibrate, ((CompoundButton) phone.need("toggleBtn_zhengdong")).isChecked());
		assertEquals(!tone, ((CompoundButton) phone.need("toggleBtn_volin")).isChecked());
	}

	@Test
	public void versionCheckSaysLatestOrDownloadsAndChecks() throws Exception {
		toSettings();
		phone.tap("CheckAppVersion");
		// The expected toast embeds the installed version name read from the package manager.
		waitToast("已经是最新版本" + phone.app.getPackageManager().getPackageInfo(phone.app.getPackageName(), 0).versionName + ",无需更新");
		File apk = new File(MengQConfig.CacheDir + "CJ2.apk"), notAnApk = File.createTempFile("setjobs", ".apk");
		Files.writeString(notAnApk.toPath(), "not a package");
		// The server offers the text file as version 9.9, so the check downloads it and the
		// package check has to fail.
		admin("apk?version=9.9&path=" + notAnApk);
		notAnApk.delete();
		phone.tap("CheckAppVersion");
		waitToast("正在下载安师傅更新包9.9，请耐心等待...");
		waitToast("下载完成");
		waitToast("安装包校验失败，请重新下载！");
		// The file that failed the check must not be left in the cache.
		assertFalse(apk.exists());
	}

	@Test
	public void clearChatCacheEmptiesFilesAndLists() throws Exception {
		toSettings();
		assertTrue("the service does not listen", phone.until(() -> PushTest.listening(MASTER_UID), 20000));
		// A chat text from the other account gives the service a chat entry and data files to
		// clear.
		PushTest.push(MASTER_UID, "10002", "你好", "1", "1");
		ShopMessService.binder binder = (ShopMessService.binder) field(phone.top(), "binder");
		assertTrue(phone.until(() -> !binder.getUsersChatList().isEmpty(), 10000));
		File data = new File(MengQConfig.MengQDataDir + "/" + MASTER_UID);
		// The user's data directory must hold files before clearing, or the empty check below
		// would prove nothing.
		assertTrue(data.list().length > 0);
		phone.tap("cleantalkmess");
		// The toast is checked right after the tap, without waiting.
		assertEquals("清除完成", phone.toast());
		assertEquals(0, data.list().length);
		// Both the chat list and its map in the service must be emptied, not just the files.
		assertTrue(binder.getUsersChatList().isEmpty() && binder.getMapUsersChatList().isEmpty());
	}

	@Test
	public void signOutClearsUserStopsServiceOpensSignIn() throws Exception {
		toSettings();
		// Reads PhoneInstrumentation's map: signing in started the service, and signing out must
		// remove it.
		assertTrue(running(ShopMessService.class));
		phone.tap("btn_jishi_exit");
		signedOutToForm();
		assertFalse(running(ShopMessService.class));
	}

	/** Signed out and in again as another account in one run: the new map gets a fresh service, which the settings use and the pushes reach. */
	@Test
	public void signOutAndInAgainAsAnotherAccount() throws Exception {
		toSettings();
		phone.tap("btn_jishi_exit");
		signedOutToForm();
		// After signing out, only the sign-in screen may remain.
		assertEquals(1, phone.stack.size());
		typeSignIn(OWNER, PASSWORD);
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 20000));
		openSettings();
		// Taken from the settings screen of the new session, so it is the new service's binder.
		ShopMessService.binder binder = (ShopMessService.binder) field(phone.top(), "binder");
		assertTrue("the service does not listen", phone.until(() -> PushTest.listening("10002"), 20000));
		// A push to the second account's queue must reach the new service's chat list.
		PushTest.push("10002", MASTER_UID, "你好", "1", "1");
		assertTrue(phone.until(() -> !binder.getUsersChatList().isEmpty(), 10000));
	}

	private void changePassword(String old, String next) {
		phone.tap("layout_updatepw");
		phone.type("et_update_oldpw", old);
		phone.type("et_update_newpw", next);
		phone.type("et_update_newpw_confirm", next);
		phone.tap("btn_update_sub");
	}

	@Test
	public void changePasswordSignsOutAndTheNewOneSignsIn() {
		toSettings();
		// The new password must differ from PASSWORD, so that signing in with it proves the
		// change.
		changePassword(PASSWORD, "abc12345");
		waitToast("修改成功");
		signedOutToForm();
		typeSignIn(MASTER, "abc12345");
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 20000));
	}

	@Test
	public void wrongOldPasswordIsRefused() {
		toSettings();
		// The wrong old password must be refused, and the password screen stays open.
		changePassword("654321", "abc12345");
		waitToast("失败");
		assertTrue(onScreen("activity.updatapw.updataPw"));
	}

	private void toPhoneForm(String newPhone) {
		toSettings();
		phone.tap("layout_myphoneNumber");
		phone.tap("layout_change_bind_phoneNumber");
		phone.type("et_update_phone", newPhone);
		// The account password confirms the change; the new number is typed before the code is
		// asked for.
		phone.type("et_user_pwd", PASSWORD);
	}

	@Test
	public void changeBoundPhoneSignsOutAndTheNewPhoneSignsIn() throws Exception {
		toPhoneForm(NEW_PHONE);
		phone.tap("btn_newphone_vertifi_send");
		waitToast("验证码发送成功，请注意接收");
		phone.type("et_new_phone_vertifi", code(NEW_PHONE));
		phone.tap("btn_newphone_submit");
		waitToast("修改成功");
		signedOutToForm();
		typeSignIn(NEW_PHONE, PASSWORD);
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 20000));
	}

	@Test
	public void aPhoneAlreadyBoundIsRefused() throws Exception {
		// OWNER is used as a phone number that is already registered, so sending a code fails.
		toPhoneForm(OWNER);
		phone.tap("btn_newphone_vertifi_send");
		waitToast("验证码发送失败，请检查该手机号已注册\n或检查网络是否正常");
		// Submitting anyway, with a made-up code, must still be refused for the same reason.
		phone.type("et_new_phone_vertifi", "123456");
		phone.tap("btn_newphone_submit");
		waitToast("手机号已经注册，同一个手机号不能绑定多个账号");
	}

	private void bindAlipay(String account, String repeat, String name, String pw) {
		phone.type("et_name", account);
		phone.type("et_name2", repeat);
		phone.type("et_real_name", name);
		phone.type("et_pw", pw);
		phone.tap("btn_alipaylogin");
	}

	@Test
	public void bindAlipayKeepsItOnTheServer() throws Exception {
		toSettings();
		phone.tap("layout_updatepay");
		bindAlipay("pay@example.com", "pay@example.com", "李四", PASSWORD);
		waitToast("绑定成功");
		assertTrue(onScreen("activity.setting.SetActivtiy"));
		JSONObject u = new JSONObject(admin("user?phone=" + MASTER));
		assertEquals("pay@example.com", u.getString("alipay"));
		assertEquals("李四", u.getString("real_name"));
	}

	@Test
	public void alipayFormRefusesMismatchOrEmptyFields() throws Exception {
		toSettings();
		phone.tap("layout_updatepay");
		// Each row holds the two account fields, the real name, the password and the expected
		// toast, and covers one refusal in turn on the same open form.
		for (String[] c : List.of(new String[] { "", "", "李四", PASSWORD, "支付宝号为空" }, new String[] { "a@b.c", "a@b.d", "李四", PASSWORD, "支付宝号不一致" },
				new String[] { "a@b.c", "a@b.c", "", PASSWORD, "真实姓名不能为空" }, new String[] { "a@b.c", "a@b.c", "李四", "", "密码不能为空" })) {
			bindAlipay(c[0], c[1], c[2], c[3]);
			assertEquals(c[4], phone.toast());
		}
		// One second later the form must still be open and the server must hold no payment account
		// for the user.
		phone.run(1000);
		assertTrue(onScreen("activity.updataalipay.updataAlipayActivity"));
		assertFalse(new JSONObject(admin("user?phone=" + MASTER)).has("alipay"));
	}

	@Test
	public void settingsStoreReadsBackEveryFieldOfItsOwnFile() throws Exception {
		// The parent directory is created because the save writes into the per-user directory.
		File own = new File(MengQConfig.MengQDataDir + MASTER_UID + "/OtherSysMsg");
		own.getParentFile().mkdirs();
		ArrayList<MengQSysMsg> l = new ArrayList<>(List.of(new MengQSysMsg()));
		// Both switches off and a notice total of 7, so the read-back below checks all three
		// written values.
		l.get(0).setEnableVibrate(0);
		l.get(0).setEnableTone(0);
		l.get(0).set_CNT_TOTAL_NOTICE(7);
		// The save reports success with true; a false fails here before the read-back.
		assertTrue(new MengQSysMsgObj(l, MASTER_UID, own.getPath()).getXmlfetch().domSaveFlushToXmlDataFile(true));
		ArrayList<MengQSysMsg> back = new ArrayList<>();
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		try (FileInputStream in = new FileInputStream(own)) {
			p.setInput(in, "utf-8");
			// Parses the saved file into a fresh list through the same store, starting at the
			// parser's first event.
			new MengQSysMsgObj(back, MASTER_UID, own.getPath()).getXmlfetch().ReadNode2PullXMLNodeCallBack(p, p.getEventType(), null);
		}
		assertEquals(0, back.get(0).getEnableVibrate());
		assertEquals(0, back.get(0).getEnableTone());
		assertEquals(7, back.get(0).get_CNT_TOTAL_NOTICE());
	}
}
