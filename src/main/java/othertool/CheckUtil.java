package othertool;

import urltool.MengQConfig;

public class CheckUtil {

	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches(MengQConfig.PhoneNumberExp);
	}

	/** 6-32 printable characters without spaces; a 32-char MD5 hex digest passes too. */
	public static boolean isPw(String pw) {
		return pw != null && pw.matches("^[\\x21-\\x7e]{6,32}$");
	}

	/** 2-20 letters, digits, underscores or Chinese characters */
	public static boolean isUsername(String name) {
		return name != null && name.matches("^[A-Za-z0-9_\\u4e00-\\u9fa5]{2,20}$");
	}

	/** 138****1234 for an 11-digit number, the text itself otherwise, "" for null */
	public static String getPhone(String phone) {
		if (phone == null)
			return "";
		if (phone.length() == 11)
			return phone.substring(0, 3) + "****" + phone.substring(7);
		return phone;
	}
}
