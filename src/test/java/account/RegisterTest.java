/*
 * Drives the app's registration and password-recovery forms through the phone helper, reading each
 * verification code back with code() and waiting on toasts and screens. A new number registers and
 * then signs in. The taken number MASTER is refused, and so is a code with a wrong first digit.
 * Finally, MASTER's password is reset and the new password signs in.
 */
package account;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import phone.AppTest;

/** Registration and password recovery, from the sign-in form, with the codes that the server texts. */
public class RegisterTest extends AppTest {
	static final String NEW = "13900000007", REGISTER = "activity.Rigister_DetailInfo.Rigister_DetailInfoActivity";

	@Test
	public void registersAndSignsInWithTheNewAccount() throws Exception {
		toRegister(NEW);
		fill(code(NEW));
		phone.tap("lv_aggreement");
		// The agreement link opens the agreement page, and the back icon returns to the form that
		// was already filled in.
		assertTrue(onScreen("activity.agreementinfo.AgreementInfoActivity"));
		assertTrue(phone.screen(), phone.screen().contains("服务协议"));
		phone.tap("img_reflect_intro_black");
		assertTrue(onScreen(REGISTER));
		// The agreement box is ticked before every registration submit.
		phone.tap("ck_aggre");
		phone.tap("btn_rigister_submit");
		toast("注册成功");
		assertTrue(onScreen("activity.login.LoginActivity"));
		typeSignIn(NEW, "abc12345");
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 20000));
	}

	@Test
	public void registerRefusesATakenPhoneAndAWrongCode() throws Exception {
		toRegister(MASTER);
		toast("该手机号已被注册，请更换手机号码");
		phone.type("et_myphoneNumber", NEW);
		phone.tap("btn_phone_vertification");
		String code = code(NEW);
		// Only the first digit changes: 4821 becomes 0821 and 0417 becomes 1417, so the code is
		// always wrong.
		fill(code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1));
		phone.tap("ck_aggre");
		phone.tap("btn_rigister_submit");
		toast("您的输入有误，请重新输入");
		assertTrue(onScreen(REGISTER));
	}

	@Test
	public void findsThePasswordAndSignsInWithTheNewOne() throws Exception {
		startToForm();
		phone.tap("btn_forgetpw");
		phone.type("et_find_phone", MASTER);
		phone.tap("btn_find_vertifi");
		phone.type("et_find_vertificat", code(MASTER));
		phone.type("et_find_newPw", "abc12345");
		phone.type("et_find_secondPW", "abc12345");
		phone.tap("btnt_find_sub");
		toast("修改成功");
		assertTrue(onScreen("activity.login.LoginActivity"));
		typeSignIn(MASTER, "abc12345");
		assertTrue(phone.screen(), phone.until(() -> onScreen("activity.gaodemap.MapActivity"), 20000));
	}

	/** From the sign-in form to the registration form, asking a code for this phone. */
	private void toRegister(String phoneNo) {
		startToForm();
		phone.tap("btn_rigister");
		phone.type("et_myphoneNumber", phoneNo);
		phone.tap("btn_phone_vertification");
	}

	private void fill(String code) {
		phone.type("et_phone_vertificationCode", code);
		phone.type("et_username", "新师傅");
		phone.type("et_password", "abc12345");
		phone.type("et_password_confirm", "abc12345");
	}

	private void toast(String text) {
		// Waits up to 15 s for the toast; if it times out, the screen dump is the failure message.
		assertTrue(phone.screen(), phone.until(() -> ShadowToast.showedToast(text), 15000));
	}
}
