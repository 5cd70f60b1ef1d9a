/*
 * Hashes a string to 32 lower-case hex characters.
 */
package othertool;

import java.security.MessageDigest;

public class MD5Util {

	/** lower-case hex MD5 of the UTF-8 bytes */
	public static String getDigest(String str) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
