/*
 * Builds multipart/form-data POST requests by hand over HttpURLConnection and hands back the
 * server's reply. The body is written in a fixed order: text fields from {key, value} pairs, then
 * each file from {fileName, filePath} pairs streamed from disk, then a closing delimiter. The four
 * Handler-based variants read a 200 reply body as UTF-8 and post it (or an error text, or "" after
 * an IOException) to an Android Handler under the Bundle key "data". They differ only in whether
 * msg.what is set, a session cookie is sent, and an HTTPS connection trusts a supplied
 * certificate. uploadFileOriginal instead returns the reply directly, and every method blocks on
 * network and file I/O until the reply is read.
 */
package http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import myservice.ShopMessService;

import org.apache.http.params.HttpParams;

public class HttpUtils {
	private static HttpParams httpParams;
	private static Context mycontext;

	private static String reulstCode = "";

	/**
	 * CRLF ends every multipart header line and every part; the format requires CRLF, so a plain
	 * "\n" here would break parsing on the server.
	 */
	private static String end = "\r\n";
	private static String twoHyphens = "--";
    /**
     * Sent in the Content-Type header and used to delimit every part. Each part starts with "--" +
     * boundary and the body ends with "--" + boundary + "--", so a field value or file containing
     * "--AAAMVIIZZZ" would be split there by the server.
     */
    private static String boundary = "AAAMVIIZZZ";

	// PostKeyValue holds {key, value} pairs, FileList holds {fileName, filePath} pairs
	public static void HttpPost2Server(String serverUrl, Handler handler,
			ArrayList<String[]> PostKeyValue, ArrayList<String[]> FileList,
			String PostFileName, String FileType) {
		// The reply reaches the handler with msg.what left at the 0 that Message.obtain gives, so
		// a handler cannot tell this call's reply from other what-0 messages.
		System.out.println("===========> " + serverUrl + " <===========");

		String ReturnMessage = null;
		try {

			URL url = new URL(serverUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			// Only the connect phase is bounded to 5000 ms; no read timeout is set, so waiting for
			// the reply can block for as long as the server takes.
			con.setConnectTimeout(5000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Accept-Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			// getOutputStream starts the request, so every setRequestProperty call has to come
			// before it; headers cannot change once the body is being written.
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			// 上传数据============>>>
			if (PostKeyValue != null && PostKeyValue.size() > 0) {
				StringBuilder sb2 = new StringBuilder();

				System.out.println("PostKeyValue.size=[" + PostKeyValue.size()
						+ "] <==========");

				for (int i = 0; i < PostKeyValue.size(); i++) {
					String[] valuepair = PostKeyValue.get(i);
					String key = valuepair[0];
					String value = valuepair[1];

					System.out.println("=====>" + key + "=[" + value
							+ "] <======");

					// Example: key "id", value "7" appends "--AAAMVIIZZZ\r\nContent-Disposition:
					// form-data; name=id\r\n\r\n7\r\n". Unlike the file parts, the name is written
					// without quotes.
					sb2.append(twoHyphens + boundary + end);
					sb2.append("Content-Disposition: form-data; name=" + key
							+ end);
					sb2.append(end);
					sb2.append(value);
					sb2.append(end);
				}

				// The whole text section is encoded once as UTF-8, so a non-ASCII value such as
				// "é" goes out as two bytes.
				dos.write(sb2.toString().getBytes("UTF-8"));

				// Empties the caller's list after writing it, so passing the same list to a second
				// call sends no text fields.
				PostKeyValue.clear();
			} else
				System.out
						.println("========== Illegle parameters! ============");

			// Every file part shares one field name, "uploadedfile[]" unless PostFileName is
			// non-null.
			String PostUpLoadedName = "uploadedfile[]";
			if (PostFileName != null)
				PostUpLoadedName = PostFileName;

			// 上传文件============>>>
			if (FileList != null && FileList.size() > 0) {
				for (int i = 0; i < FileList.size(); i++) {
					String fileName = FileList.get(i)[0];// 文件名
					String filePath = FileList.get(i)[1];// 文件路径

					System.out.println("-------- path=" + filePath
							+ "-----name=" + fileName + "---------");

					// 写入数据准备开传文件
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens + boundary);// 开始
					sb.append(end);
					sb.append("Content-Disposition: form-data;");
					sb.append("name=\"" + PostUpLoadedName + "\"");
					sb.append(";filename=");
					sb.append("\"" + fileName + "\"");
					sb.append(end);
					sb.append("Content-Type: ");
					// Every file part is labelled image/jpeg, whatever the file holds.
					sb.append("image/jpeg");
					sb.append(end);
					sb.append(end);

					dos.write(sb.toString().getBytes("UTF-8"));

					// 写入文件
					FileInputStream fis = new FileInputStream(filePath);

					// The file is copied in 8 KiB chunks, so a large file is never held whole in
					// memory.
					byte[] buffer = new byte[8192]; // 8k
					int count = 0;

					// 读取文件
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}

					// The CRLF after the raw file bytes ends the part, so the next delimiter
					// starts on its own line.
					dos.writeBytes(end);
					fis.close();
				}
			}

			// 上传结束
			String endBoundary = twoHyphens + boundary + twoHyphens + end + end;
			// Closing delimiter "--AAAMVIIZZZ--\r\n\r\n"; the trailing "--" tells the server no
			// parts follow.
			dos.write(endBoundary.getBytes("UTF-8"));
			dos.flush();
			// getResponseCode sends the request and blocks until the status line arrives. Any code
			// but 200, including 201 or a redirect, takes the else branch.
			int responseCode = con.getResponseCode();

			if (HttpURLConnection.HTTP_OK == responseCode)// 200
			{
				InputStream is = con.getInputStream();

				int ReadBufferSize = 8192;

				byte[] tmpBuffer = new byte[ReadBufferSize];
				int byteCount;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StringBuffer b = new StringBuffer();

				do {
					// Bytes are collected until read returns -1 and decoded only once at the end,
					// so a multibyte UTF-8 character split across two 8192-byte reads still
					// decodes whole.
					byteCount = is.read(tmpBuffer, 0, ReadBufferSize);
					if (byteCount == -1)
						break;

					baos.write(tmpBuffer, 0, byteCount);
				} while (true);
				b.append(new String(baos.toByteArray(), "UTF-8"));

				is.close();
				ReturnMessage = b.toString().trim();
			} else {
				// On a non-200 status the handler gets this fixed text, not the status code.
				ReturnMessage = "Can not connect to server,Please check...";
			}
			dos.close();

		} catch (IOException e) {
			// The exception is only printed. ReturnMessage keeps whatever it held when the
			// exception was thrown, which is null if the failure came before the reply was read.
			e.printStackTrace();
		}

		if (ReturnMessage != null) {
			System.out.println(ReturnMessage);
		} else {
			// A null result becomes "", so the handler always finds a non-null "data" string.
			ReturnMessage = "";
		}
		Bundle b = new Bundle();
		b.putString("data", ReturnMessage);
		Message msg = Message.obtain();
		msg.setData(b);
		// The handler must be non-null. The message is queued on the handler's looper, so the
		// result is handled on that thread, not on the caller's.
		handler.sendMessage(msg);
	}

	// PostKeyValue holds {key, value} pairs, FileList holds {fileName, filePath} pairs
	public static void HttpPost2LoginServer(String serverUrl, Handler handler,
			ArrayList<String[]> PostKeyValue, ArrayList<String[]> FileList,
			String PostFileName, String FileType, int MsgWhat) {
		// Same request and reply handling as the first HttpPost2Server, but msg.what is set to
		// MsgWhat so one handler can route replies from several calls.
		System.out.println("===========> " + serverUrl + " <===========");

		String ReturnMessage = null;
		try {

			URL url = new URL(serverUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(5000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Accept-Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			// 上传数据============>>>
			if (PostKeyValue != null && PostKeyValue.size() > 0) {
				StringBuilder sb2 = new StringBuilder();

				System.out.println("PostKeyValue.size=[" + PostKeyValue.size()
						+ "] <==========");

				for (int i = 0; i < PostKeyValue.size(); i++) {
					String[] valuepair = PostKeyValue.get(i);
					String key = valuepair[0];
					String value = valuepair[1];

					System.out.println("=====>" + key + "=[" + value
							+ "] <======");

					sb2.append(twoHyphens + boundary + end);
					sb2.append("Content-Disposition: form-data; name=" + key
							+ end);
					sb2.append(end);
					sb2.append(value);
					sb2.append(end);
				}

				dos.write(sb2.toString().getBytes("UTF-8"));

				PostKeyValue.clear();
			} else
				System.out
						.println("========== Illegle parameters! ============");

			String PostUpLoadedName = "uploadedfile[]";
			if (PostFileName != null)
				PostUpLoadedName = PostFileName;

			// 上传文件============>>>
			if (FileList != null && FileList.size() > 0) {
				for (int i = 0; i < FileList.size(); i++) {
					String fileName = FileList.get(i)[0];// 文件名
					String filePath = FileList.get(i)[1];// 文件路径

					System.out.println("-------- path=" + filePath
							+ "-----name=" + fileName + "---------");

					// 写入数据准备开传文件
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens + boundary);// 开始
					sb.append(end);
					sb.append("Content-Disposition: form-data;");
					sb.append("name=\"" + PostUpLoadedName + "\"");
					sb.append(";filename=");
					sb.append("\"" + fileName + "\"");
					sb.append(end);
					sb.append("Content-Type: ");
					sb.append("image/jpeg");
					sb.append(end);
					sb.append(end);

					dos.write(sb.toString().getBytes("UTF-8"));

					// 写入文件
					FileInputStream fis = new FileInputStream(filePath);

					byte[] buffer = new byte[8192]; // 8k
					int count = 0;

					// 读取文件
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}

					dos.writeBytes(end);
					fis.close();
				}
			}

			// 上传结束
			String endBoundary = twoHyphens + boundary + twoHyphens + end + end;
			dos.write(endBoundary.getBytes("UTF-8"));
			dos.flush();
			int responseCode = con.getResponseCode();

			if (HttpURLConnection.HTTP_OK == responseCode)// 200
			{
				InputStream is = con.getInputStream();

				int ReadBufferSize = 8192;

				byte[] tmpBuffer = new byte[ReadBufferSize];
				int byteCount;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StringBuffer b = new StringBuffer();

				do {
					byteCount = is.read(tmpBuffer, 0, ReadBufferSize);
					if (byteCount == -1)
						break;

					baos.write(tmpBuffer, 0, byteCount);
				} while (true);
				b.append(new String(baos.toByteArray(), "UTF-8"));

				is.close();
				ReturnMessage = b.toString().trim();
			} else {
				ReturnMessage = "Can not connect to server,Please check...";
			}
			dos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (ReturnMessage != null) {
			System.out.println(ReturnMessage);
		} else {
			ReturnMessage = "";
		}
		Bundle b = new Bundle();
		b.putString("data", ReturnMessage);
		Message msg = Message.obtain();
		// MsgWhat lets the receiving handler tell this reply apart from other requests.
		msg.what = MsgWhat;
		msg.setData(b);
		handler.sendMessage(msg);
	}

	// PostKeyValue1 holds {key, value} pairs, FileList holds {fileName, filePath} pairs
	public static void HttpsPost2ServerWithCrt(String serverUrl,
			InputStream crt_in, Handler handler,
			ArrayList<String[]> PostKeyValue1, ArrayList<String[]> FileList,
			String PostFileName, String FileType, int MsgWhat, String sessionID) {
		// HTTPS variant: when crt_in is given and the URL is https, the connection trusts only the
		// certificates in that stream. It also sends a session cookie and User-Agent, and reports
		// non-200 codes in the error text.
		System.out.println("===========> " + serverUrl + " <===========");

		String ReturnMessage = null;
		try {

			URL url = new URL(serverUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// 只信任给定的证书
			if (crt_in != null && con instanceof HttpsURLConnection) {
				// An in-memory keystore holds the supplied certificate; nothing is read from or
				// written to disk.
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null, null) initialises an empty keystore, and setCertificateEntry needs
				// that done first.
				keyStore.load(null, null);
				// Parses one X.509 certificate from the stream and stores it under the alias "ca".
				keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(crt_in));
				// The caller's stream is closed here, so it cannot be reused for a second call.
				crt_in.close();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// The trust managers come from that single-entry keystore, so the server's chain
				// must lead to the supplied certificate. With crt_in null or a plain http URL, the
				// platform's default trust applies.
				tmf.init(keyStore);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, tmf.getTrustManagers(), null);
				((HttpsURLConnection) con).setSSLSocketFactory(context.getSocketFactory());
			}
			// The User-Agent is a fixed browser-style string with the value of
			// ShopMessService.getVersion(false) appended.
			String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 cemung_android_app "
					+ ShopMessService.getVersion(false);
			System.out.println(userAgent);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(true);
			con.setConnectTimeout(5000);
			con.setRequestMethod("POST");
			// The session cookie is added only when sessionID is non-null, so a null sessionID
			// sends no Cookie header at all.
			if (sessionID != null)
				con.setRequestProperty("Cookie", "CEMUNGSESSION=" + sessionID);

			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Accept-Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			con.setRequestProperty("User-Agent", userAgent);
			// Redirects are not followed, so a 3xx reply lands in the non-200 branch with its code
			// in the message.
			con.setInstanceFollowRedirects(false);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			// 上传数据============>>>
			if (PostKeyValue1 != null && PostKeyValue1.size() > 0) {
				StringBuilder sb2 = new StringBuilder();

				System.out.println("PostKeyValue1.size=["
						+ PostKeyValue1.size() + "] <==========");

				for (int i = 0; i < PostKeyValue1.size(); i++) {
					String[] valuepair = PostKeyValue1.get(i);
					String key = valuepair[0];
					String value = valuepair[1];

					System.out.println("=====>" + key + "=[" + value
							+ "] <======");

					sb2.append(twoHyphens + boundary + end);
					sb2.append("Content-Disposition: form-data; name=" + key
							+ end);
					sb2.append(end);
					sb2.append(value);
					sb2.append(end);
				}

				dos.write(sb2.toString().getBytes("UTF-8"));

				PostKeyValue1.clear();
			} else
				System.out
						.println("========== Illegle parameters! ============");

			String PostUpLoadedName = "uploadedfile[]";
			if (PostFileName != null)
				PostUpLoadedName = PostFileName;

			// 上传文件============>>>
			if (FileList != null && FileList.size() > 0) {
				for (int i = 0; i < FileList.size(); i++) {
					String fileName = FileList.get(i)[0];// 文件名
					String filePath = FileList.get(i)[1];// 文件路径

					System.out.println("-------- path=" + filePath
							+ "-----name=" + fileName + "---------");

					// 写入数据准备开传文件
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens + boundary);// 开始
					sb.append(end);
					sb.append("Content-Disposition: form-data;");
					sb.append("name=\"" + PostUpLoadedName + "\"");
					sb.append(";filename=");
					sb.append("\"" + fileName + "\"");
					sb.append(end);
					sb.append("Content-Type: ");
					sb.append("image/jpeg");
					sb.append(end);
					sb.append(end);

					dos.write(sb.toString().getBytes("UTF-8"));

					// 写入文件
					FileInputStream fis = new FileInputStream(filePath);

					byte[] buffer = new byte[8192]; // 8k
					int count = 0;

					// 读取文件
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}

					dos.writeBytes(end);
					fis.close();
				}
			}

			// 上传结束
			String endBoundary = twoHyphens + boundary + twoHyphens + end + end;
			dos.write(endBoundary.getBytes("UTF-8"));
			dos.flush();
			int responseCode = con.getResponseCode();

			if (HttpURLConnection.HTTP_OK == responseCode)// 200
			{
				InputStream is = con.getInputStream();

				int ReadBufferSize = 8192;

				byte[] tmpBuffer = new byte[ReadBufferSize];
				int byteCount;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StringBuffer b = new StringBuffer();

				do {
					byteCount = is.read(tmpBuffer, 0, ReadBufferSize);
					if (byteCount == -1)
						break;

					baos.write(tmpBuffer, 0, byteCount);
				} while (true);
				b.append(new String(baos.toByteArray(), "UTF-8"));

				is.close();
				ReturnMessage = b.toString().trim();
			} else {
				// Example: a 500 reply yields "Can not connect to url:" + serverUrl +
				// ",Code=(500)".
				ReturnMessage = "Can not connect to url:" + serverUrl
						+ ",Code=(" + responseCode + ")";
			}
			dos.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}

		if (ReturnMessage != null) {
			System.out.println("【HandleWhat=" + MsgWhat + "】" + ReturnMessage);
		} else {
			ReturnMessage = "";
		}
		Bundle b = new Bundle();
		b.putString("data", ReturnMessage);
		Message msg = Message.obtain();
		msg.what = MsgWhat;
		msg.setData(b);
		handler.sendMessage(msg);
	}

	// PostKeyValue holds {key, value} pairs, FileList holds {fileName, filePath} pairs
	public static void HttpPost2Server(String serverUrl, Handler handler,
			ArrayList<String[]> PostKeyValue, ArrayList<String[]> FileList,
			String PostFileName, String FileType, int MsgWhat, String sessionID) {
		// Same as HttpsPost2ServerWithCrt without the certificate or User-Agent handling: it sends
		// the optional session cookie and does not follow redirects.
		System.out.println("===========> " + serverUrl + " <===========");

		String ReturnMessage = null;
		try {

			URL url = new URL(serverUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			// Caching is enabled here, unlike the first two methods.
			con.setUseCaches(true);
			con.setConnectTimeout(5000);
			con.setRequestMethod("POST");
			if (sessionID != null)
				con.setRequestProperty("Cookie", "CEMUNGSESSION=" + sessionID);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Accept-Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			con.setInstanceFollowRedirects(false);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			// 上传数据============>>>
			if (PostKeyValue != null && PostKeyValue.size() > 0) {
				StringBuilder sb2 = new StringBuilder();

				System.out.println("PostKeyValue.size=[" + PostKeyValue.size()
						+ "] <==========");

				for (int i = 0; i < PostKeyValue.size(); i++) {
					String[] valuepair = PostKeyValue.get(i);
					String key = valuepair[0];
					String value = valuepair[1];

					System.out.println("=====>" + key + "=[" + value
							+ "] <======");

					sb2.append(twoHyphens + boundary + end);
					sb2.append("Content-Disposition: form-data; name=" + key
							+ end);
					sb2.append(end);
					sb2.append(value);
					sb2.append(end);
				}

				dos.write(sb2.toString().getBytes("UTF-8"));

				PostKeyValue.clear();
			} else
				System.out
						.println("========== Illegle parameters! ============");

			String PostUpLoadedName = "uploadedfile[]";
			if (PostFileName != null)
				PostUpLoadedName = PostFileName;

			// 上传文件============>>>
			if (FileList != null && FileList.size() > 0) {
				for (int i = 0; i < FileList.size(); i++) {
					String fileName = FileList.get(i)[0];// 文件名
					String filePath = FileList.get(i)[1];// 文件路径

					System.out.println("-------- path=" + filePath
							+ "-----name=" + fileName + "---------");

					// 写入数据准备开传文件
					StringBuilder sb = new StringBuilder();
					sb.append(twoHyphens + boundary);// 开始
					sb.append(end);
					sb.append("Content-Disposition: form-data;");
					sb.append("name=\"" + PostUpLoadedName + "\"");
					sb.append(";filename=");
					sb.append("\"" + fileName + "\"");
					sb.append(end);
					sb.append("Content-Type: ");
					sb.append("image/jpeg");
					sb.append(end);
					sb.append(end);

					dos.write(sb.toString().getBytes("UTF-8"));

					// 写入文件
					FileInputStream fis = new FileInputStream(filePath);

					byte[] buffer = new byte[8192]; // 8k
					int count = 0;

					// 读取文件
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}

					dos.writeBytes(end);
					fis.close();
				}
			}

			// 上传结束
			String endBoundary = twoHyphens + boundary + twoHyphens + end + end;
			dos.write(endBoundary.getBytes("UTF-8"));
			dos.flush();
			int responseCode = con.getResponseCode();

			if (HttpURLConnection.HTTP_OK == responseCode)// 200
			{
				InputStream is = con.getInputStream();

				int ReadBufferSize = 8192;

				byte[] tmpBuffer = new byte[ReadBufferSize];
				int byteCount;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StringBuffer b = new StringBuffer();

				do {
					byteCount = is.read(tmpBuffer, 0, ReadBufferSize);
					if (byteCount == -1)
						break;

					baos.write(tmpBuffer, 0, byteCount);
				} while (true);
				b.append(new String(baos.toByteArray(), "UTF-8"));

				is.close();
				ReturnMessage = b.toString().trim();
			} else {
				// The error text carries the URL and status, for example ",Code=(404)" for a
				// missing page.
				ReturnMessage = "Can not connect to url:" + serverUrl
						+ ",Code=(" + responseCode + ")";
			}
			dos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (ReturnMessage != null) {
			System.out.println("【HandleWhat=" + MsgWhat + "】" + ReturnMessage);
		} else {
			ReturnMessage = "";
		}
		Bundle b = new Bundle();
		b.putString("data", ReturnMessage);
		Message msg = Message.obtain();
		msg.what = MsgWhat;
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public static String uploadFileOriginal(Context context, String actionUrl,
			ArrayList<String[]> list, Map<String, String> params) {
		// Returns the reply body directly instead of posting to a handler. This local variable
		// shadows the static reulstCode field, which this method leaves untouched.
		String reulstCode = "";
		try {

			URL url = new URL(actionUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			StringBuilder sb2 = new StringBuilder();
			// A fixed field named testValue is always sent first, before any file.
			String value = "Program tseting by 犯我中华 虽远必诛 alex lee";
			sb2.append(twoHyphens + boundary + end);
			sb2.append("Content-Disposition: form-data; " + "name=\""
					+ "testValue" + "\"" + end);
			sb2.append(end);
			sb2.append(value);
			sb2.append(end);
			// writeBytes keeps only the low eight bits of each char, so here non-ASCII characters
			// in the value are not sent as UTF-8, unlike the UTF-8 encoding in the Handler-based
			// methods.
			dos.writeBytes(sb2.toString());

			// The list must be non-null. A NullPointerException is not caught here, since only
			// IOException is, so it reaches the caller.
			for (int i = 0; i < list.size(); i++) {
				String fileName = list.get(i)[0];
				String filePath = list.get(i)[1];

				System.out.println("-------- path=" + filePath + "-----name="
						+ fileName + "---------");

				// 写入数据准备开传文件
				StringBuilder sb = new StringBuilder();
				sb.append(twoHyphens + boundary);// 开始
				sb.append(end);
				sb.append("Content-Disposition: form-data;");
				// The field name is always "uploadedfile[]"; this method has no parameter to
				// change it.
				sb.append("name=\"" + "uploadedfile[]" + "\"");
				sb.append(";filename=");
				sb.append("\"" + fileName + "\"");
				sb.append(end);
				sb.append("Content-Type: ");
				sb.append("image/jpeg");
				sb.append(end);
				sb.append(end);

				// The filename header also goes through writeBytes, so a non-ASCII fileName loses
				// its high bits.
				dos.writeBytes(sb.toString());

				// 写入文件
				FileInputStream fis = new FileInputStream(filePath);
				byte[] buffer = new byte[8192]; // 8k
				int count = 0;

				// 读取文件
				while ((count = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, count);
				}

				dos.writeBytes(end);
				fis.close();

			}
			String endBoundary = twoHyphens + boundary + twoHyphens + end + end;
			dos.writeBytes(endBoundary);
			dos.flush();
			// The status code is not checked. For error statuses getInputStream throws an
			// IOException, which the catch below prints, leaving the result "".
			InputStream is = con.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The bytes are collected first and decoded as UTF-8 once the whole body is read.
			for (int ch; (ch = is.read()) != -1;) {
				b.write(ch);
			}
			dos.close();
			is.close();
			// reulstCode is local to this call, so an IOException caught before this line
			// returns "".
			reulstCode = b.toString("UTF-8").trim();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(reulstCode);
		// Returns the trimmed body, or "" if any IOException occurred before the body was fully
		// read.
		return reulstCode;
	}
}
