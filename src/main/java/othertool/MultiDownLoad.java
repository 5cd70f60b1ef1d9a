/*
 * Builds a TLS context from a single certificate file and fetches one URL over it. The body is
 * saved through DownLoad.save, and the outcome is passed to the subclass's callback.
 */
package othertool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import urltool.MengQConfig;

/**
 * HTTPS GET of url, trusting the certificate at MengQConfig.LOCAL_CERT (as HttpsUtils does),
 * saved to MengQConfig.CacheDir + fileName; then downCompleteCallBack(full path, 200 or 500).
 * downLoadHttps() blocks: call it on a worker thread. One thread does the download.
 */
public abstract class MultiDownLoad {
	private String url;
	private String fileName;

	public MultiDownLoad(String url, String fileName, int threadCount) {
		this.url = url;
		this.fileName = fileName;
	}

	protected abstract void downCompleteCallBack(String fileName, int retCode);

	public void downLoadHttps() {
		// CacheDir is joined to fileName with no separator, so it must end with one.
		String path = MengQConfig.CacheDir + fileName;
		int ret = 500;
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null gives an empty key store, which must happen before any entry can
			// be added.
			keyStore.load(null, null);
			InputStream crt = new FileInputStream(MengQConfig.LOCAL_CERT);
			try {
				keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(crt));
			} finally {
				crt.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// These trust managers accept only server chains that lead to that one certificate.
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setSSLSocketFactory(context.getSocketFactory());
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			// Any other status leaves ret at 500 and writes nothing. An exception has the same
			// result, and the callback still runs with that path.
			if (conn.getResponseCode() == 200) {
				DownLoad.save(conn.getInputStream(), path);
				ret = 200;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		downCompleteCallBack(path, ret);
	}
}
