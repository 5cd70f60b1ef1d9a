package othertool;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of url saved to localPath, then downCompleteCallBack(localPath, 200 or 500, handler).
 * downLoad() blocks: call it on a worker thread. threadCount is not used.
 */
public abstract class DownLoad {
	private String url;
	private String localPath;
	private Handler handler;

	public DownLoad(String url, String localPath, int threadCount, Handler handler) {
		this.url = url;
		this.localPath = localPath;
		this.handler = handler;
	}

	protected abstract void downCompleteCallBack(String addr, int retCode, Handler callbackHandler);

	public void downLoad() {
		int ret = 500;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() == 200) {
				save(conn.getInputStream(), localPath);
				ret = 200;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		downCompleteCallBack(localPath, ret, handler);
	}

	/** writes to path.tmp, then renames it to path */
	static void save(InputStream in, String path) throws Exception {
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		tmp.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			out.close();
			in.close();
		}
		file.delete();
		if (!tmp.renameTo(file))
			throw new Exception("rename failed: " + path);
	}
}
