/*
 * Tests start-up and sign-in through the phone helper, with admin calls setting what the stub
 * server replies. The cases cover permission prompts, the certificate fetch, the version check and
 * forced update, the hot patch and marker pictures, update packages with and without a valid
 * signature, sign-in with a saved cookie, and network loss. For the update tests, pack builds a
 * version 2.0 package with aapt and signV2 signs it with the stub server's test key. startToUpdate
 * gives the installed app that key's certificate, so only the signed package reaches the
 * installer.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import phone.AppTest;
import urltool.MengQConfig;

public class SignInTest extends AppTest {
	static final String LOGIN = "activity.login.LoginActivity", MAP = "activity.gaodemap.MapActivity";
	static final File APK = new File(MengQConfig.CacheDir + "anMaster.apk");

	@Test
	public void startsThroughPermissionsCertificateAndVersionCheck() throws Exception {
		// Without the local certificate, start-up has to fetch it again; this is checked once the
		// update dialog appears.
		new File(MengQConfig.LOCAL_CERT).delete();
		admin("version?apkvs=2.0");
		phone.start();
		// A one-element array, since the lambda cannot assign a local; it counts the permission
		// prompts granted while waiting.
		int[] asked = { 0 };
		assertTrue(phone.screen(), phone.until(() -> {
			if (phone.grant()) asked[0]++;
			return phone.find("更新提示") != null;
		}, 30000));
		assertEquals(5, asked[0]);
		assertTrue(new File(MengQConfig.LOCAL_CERT).isFile());
		// Cancelling an update that is not forced leads on to the sign-in form.
		phone.tap("取消");
		assertTrue(phone.screen(), phone.until(() -> phone.find("showlogin") != null, 10000));
	}

	@Test
	public void appStartFetchesHotPatchAndMarkerPictures() throws Exception {
		startToForm();
		File ext = Environment.getExternalStorageDirectory(), patch = new File(ext, "cemungshopandfix/fix1.apatch");
		patch.delete();
		File[] pics = new File[5];
		int i = 0;
		// Deletes the five marker pictures so the test can see them fetched again.
		for (String n : new String[] { "sp", "spselected", "sp1", "sp2", "sp3" }) (pics[i++] = new File(ext, "cemungsp/" + n + ".png")).delete();
		// The stub serves an existing file under the patch name; the test only checks that the
		// file appears.
		admin("put?path=" + new File("stubs/server/server.crt").getAbsolutePath() + "&name=fix1.apatch");
		admin("version?hotup=http://media.example/apk/fix1.apatch");
		phone.app.onCreate(); // the next start of the app's process
		assertTrue(phone.until(() -> patch.isFile() && java.util.Arrays.stream(pics).allMatch(File::isFile), 15000));
	}

	@Test
	public void updateHandsCheckedPackageToInstaller() throws Exception {
		admin("apk?path=" + pack(true) + "&version=2.0");
		startToUpdate();
		assertTrue(phone.screen(), phone.until(() -> !phone.outside.isEmpty(), 20000));
		Intent install = phone.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + APK, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void updatePackageFailingTheCheckIsNotInstalled() throws Exception {
		admin("apk?path=" + pack(false) + "&version=2.0");
		startToUpdate();
		assertTrue(phone.screen(), phone.until(() -> ShadowToast.showedToast("更新包校验失败，请重新下载！"), 20000));
		assertTrue(phone.outside.isEmpty());
		// A package that fails the check is deleted, and no intent leaves the app.
		assertFalse(APK.exists());
	}

	@Test
	public void forcedUpdateCancelledClosesTheApp() throws Exception {
		admin("version?apkvs=2.0&isupdate=1");
		startToDialog();
		phone.tap("取消");
		assertTrue(phone.until(() -> phone.top() == null, 5000));
		assertTrue(ShadowToast.showedToast("必须更新才能使用"));
	}

	@Test
	public void interruptedPermissionRequestClosesTheApp() {
		phone.start();
		Activity login = phone.top();
		// the system's answer to a request that is interrupted: no permissions and no results
		shadowOf(login).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(login).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(phone.until(() -> phone.top() == null, 5000));
	}

	@Test
	public void signsInToTheMap() {
		signIn(MASTER, PASSWORD);
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() {
		startToForm();
		typeSignIn(MASTER, "");
		assertTrue(phone.until(() -> ShadowToast.showedToast("密码不能为空或输入的密码不符合规范"), 5000));
		// A six-character password that is not the account's, refused with a different toast from
		// the empty one.
		typeSignIn(MASTER, "654321");
		assertTrue(phone.until(() -> ShadowToast.showedToast("账户或密码不对"), 10000));
		assertTrue(onScreen(LOGIN));
	}

	@Test
	public void signsInAgainWithTheSavedCookieUntilTheServerForgetsIt() throws Exception {
		signIn(MASTER, PASSWORD);
		phone.restart();
		assertTrue(phone.screen(), phone.until(() -> onScreen(MAP), 20000));
		// After reset, the saved cookie no longer signs in: the next start shows the failure toast
		// and the sign-in form.
		admin("reset");
		phone.restart();
		assertTrue(phone.screen(), phone.until(() -> ShadowToast.showedToast("登陆失败") && phone.find("showlogin") != null, 20000));
		typeSignIn(MASTER, PASSWORD);
		assertTrue(phone.screen(), phone.until(() -> onScreen(MAP), 20000));
	}

	@Test
	public void networkBackAfterALossReopensSignIn() {
		startToForm();
		phone.tap("btn_rigister");
		phone.network(true); // connected without a loss before: nothing to do
		assertTrue(onScreen("activity.Rigister_DetailInfo.Rigister_DetailInfoActivity"));
		phone.network(false);
		assertTrue(phone.until(() -> ShadowToast.showedToast("网络异常，请检查网络"), 5000));
		phone.network(true);
		assertTrue(phone.screen(), phone.until(() -> onScreen(LOGIN) && phone.find("showlogin") != null, 20000));
		// Only the sign-in activity remains, because the registration form was closed.
		assertEquals(1, phone.stack.size());
	}

	private void startToDialog() {
		phone.start();
		assertTrue(phone.screen(), phone.until(() -> {
			// Every permission prompt is granted while waiting for the update dialog.
			phone.grant();
			return phone.find("更新提示") != null;
		}, 30000));
	}

	/** Offered the published version, the user taps 更新 on a phone whose app is signed with the test key. */
	private void startToUpdate() throws Exception {
		// The installed app now carries the test certificate, the same one pack signs with.
		shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName()).signatures = new Signature[] { new Signature(cert().getEncoded()) };
		// Starts with no package, so any file found later was downloaded by this test.
		APK.delete();
		startToDialog();
		phone.tap("更新");
	}

	/** The test key of stubs/server, which signs the app's packages here. */
	static KeyStore keys() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server/server.p12")) {
			ks.load(in, "anmaster".toCharArray());
		}
		return ks;
	}

	static X509Certificate cert() throws Exception {
		return (X509Certificate) keys().getCertificate("server");
	}

	/** A package of this app's name at version 2.0, built by aapt, signed with the test key or not. */
	static File pack(boolean signed) throws Exception {
		File dir = Files.createTempDirectory("apk").toFile(), apk = new File(dir, "anMaster.apk"), mf = new File(dir, "AndroidManifest.xml");
		Files.writeString(mf.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.cemung.anmaster\" android:versionName=\"2.0\"/>");
		// Needs aapt on the PATH and that framework-res.apk; a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", mf.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
				.inheritIO().start().waitFor());
		if (signed) Files.write(apk.toPath(), signV2(Files.readAllBytes(apk.toPath()), (PrivateKey) keys().getKey("server", "anmaster".toCharArray()), cert()));
		return apk;
	}

	/** The zip with an APK Signature Scheme v2 block (RSA PKCS#1 SHA-256) before its central directory. */
	static byte[] signV2(byte[] zip, PrivateKey key, X509Certificate cert) throws Exception {
		// The EOCD is taken as the last 22 bytes, which means a zip without a comment; its bytes
		// 16-19 hold the central directory's start offset.
		int eocd = zip.length - 22, cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16), n = 0;
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
		// Digests three sections (entries, central directory and EOCD) in 1 MiB chunks, each
		// hashed as 0xa5, its little-endian length and its bytes. A 2.5 MiB section gives chunks
		// of 1, 1 and 0.5 MiB.
		for (int[] s : new int[][] { { 0, cd }, { cd, eocd }, { eocd, zip.length } })
			for (int o = s[0]; o < s[1]; o += 1 << 20, n++) {
				int len = Math.min(1 << 20, s[1] - o);
				md.update((byte) 0xa5);
				md.update(le(len));
				md.update(zip, o, len);
				chunks.write(md.digest());
			}
		// The top digest hashes 0x5a, the chunk count and all chunk digests in order. The EOCD was
		// hashed with its original offset cd, which is where the signing block begins in the
		// output.
		md.update((byte) 0x5a);
		md.update(le(n));
		// The signed data holds a list with one digest entry (algorithm id and digest), a list
		// with one certificate and an empty attribute list, with a 4-byte length prefix at each
		// level.
		byte[] signed = cat(lp(lp(cat(le(0x0103), lp(md.digest(chunks.toByteArray()))))), lp(lp(cert.getEncoded())), lp(new byte[0]));
		java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
		rsa.initSign(key);
		rsa.update(signed);
		// The id-value pair: the block id, then a signer list holding one signer. That signer is
		// the signed data, a signature list with one entry under the same algorithm id, and the
		// public key.
		byte[] pair = cat(le(0x7109871a), lp(lp(cat(lp(signed), lp(lp(cat(le(0x0103), lp(rsa.sign())))), lp(cert.getPublicKey().getEncoded())))));
		// Counts everything after the first size field: the pair's length field, the pair, the
		// second size field and the 16-byte magic. A 1000-byte pair gives 1032 here and a
		// 1040-byte block.
		long size = 8 + pair.length + 8 + 16;
		byte[] block = cat(le64(size), le64(pair.length), pair, le64(size), "APK Sig Block 42".getBytes("US-ASCII"));
		byte[] out = cat(Arrays.copyOfRange(zip, 0, cd), block, Arrays.copyOfRange(zip, cd, zip.length));
		// Moves the EOCD's central directory offset on by the block's length; for example, cd 5000
		// with a 1040-byte block becomes 6040.
		ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(out.length - 22 + 16, cd + block.length);
		return out;
	}

	static byte[] le(int v) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
	}

	static byte[] le64(long v) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
	}

	static byte[] lp(byte[] b) {
		return cat(le(b.length), b);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		return o.toByteArray();
	}
}
