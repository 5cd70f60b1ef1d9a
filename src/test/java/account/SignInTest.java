package account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import phone.AppTest;

public class SignInTest extends AppTest {
	@Test
	public void signsInToTheMap() {
		signIn(MASTER, PASSWORD);
	}

	@Test
	public void wrongPasswordIsRefused() {
		startToForm();
		typeSignIn(MASTER, "654321");
		phone.until(() -> "账户或密码不对".equals(phone.toast()), 10000);
		assertEquals("账户或密码不对", phone.toast());
	}
}
