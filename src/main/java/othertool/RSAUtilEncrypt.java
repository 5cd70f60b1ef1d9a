package othertool;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding with a Base64 X.509 public key. A plaintext longer than one block is cut
 * into pieces of keyBits/8-11 bytes; the encrypted blocks (keyBits/8 bytes each) are joined in order.
 */
public class RSAUtilEncrypt {
	private int keyBits;
	private PublicKey publicKey;

	/** A null or bad key is kept as null; RSAEncrypt then throws. */
	public RSAUtilEncrypt(int keyBits, String publicKey) {
		this.keyBits = keyBits;
		try {
			byte[] der = Base64.decode(publicKey, Base64.DEFAULT);
			this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] RSAEncrypt(byte[] plain) throws Exception {
		if (publicKey == null)
			throw new Exception("no RSA public key");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		int block = keyBits / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < plain.length; i += block)
			out.write(cipher.doFinal(plain, i, Math.min(block, plain.length - i)));
		return out.toByteArray();
	}
}
