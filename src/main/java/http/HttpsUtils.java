/*
 * Sends HTTPS requests and reports or logs what the server returns. Two methods open a GET-style
 * connection and log the response body, and one of them validates the server against a certificate
 * read from a stream. The two upload methods each build a TLS context that trusts only the
 * certificate read from crt_in. They write a multipart/form-data body by hand (text fields, then
 * files, then the closing boundary) and hand the reply to a Handler as a Message whose what is
 * MsgWhat and whose Bundle holds the text under "data". They differ in timeouts, streaming mode
 * and how each file's part name and content type are chosen.
 */
package http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import myservice.ShopMessService;

/**
 * Only static helpers; each method builds its own connection and context per call, so calls do not
 * share connection state.
 */
public class HttpsUtils {

    private static String reulstCode = "";
    private static String end = "\r\n";
    private static Context mycontext;

    // 添加证书到本地上
    public static void initSSL(String Url_Address, InputStream crt_in) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // generateCertificate parses one X.509 certificate from the stream, and the stream is
        // closed right after, so callers must pass a fresh stream for every call.
        Certificate ca = cf.generateCertificate(crt_in);
        crt_in.close();

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream and password creates an empty in-memory store; without this,
        // setCertificateEntry throws KeyStoreException because the store is not initialized.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // The trust managers built from this store accept only server chains that lead to the
        // single certificate stored under alias "ca"; the platform's default CAs are not part of
        // this store.
        tmf.init(keyStore);
        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom mean no client certificate is offered and the
        // default randomness source is used.
        context.init(null, tmf.getTrustManagers(), null);

        //GetMessage
        URL url = new URL(Url_Address);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        // The factory must be in place before getInputStream, because that call opens the
        // connection and performs the handshake.
        urlConnection.setSSLSocketFactory(context.getSocketFactory());
        InputStream input = urlConnection.getInputStream();
        // The body is decoded as UTF-8 whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuffer result = new StringBuffer();
        String res;
        // readLine strips line terminators, so the logged text is all lines run together; a body
        // "a\nb" is logged as "ab".
        while ((res = reader.readLine()) != null) {
            result.append(res);
        }
        Log.d("TTTT", result.toString());
    }

    //添加同意所有证书
    public static void initSSLALL(String Url_Address) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        URL url = new URL(Url_Address);

        TrustManager[] trustAllCerts = new TrustManager [1];
        TrustManager tm = new TrustAllManager();
        trustAllCerts[0] = tm;
        //这里采用的是TLS，当然还有SSL等
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, null);
        HttpsURLConnection uc = (HttpsURLConnection) url.openConnection();
        uc.setSSLSocketFactory(sc.getSocketFactory());
        uc.setHostnameVerifier(new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        // doOutput false with method GET means no request body; connect() opens the link before
        // the stream is read.
        uc.setDoInput(true);
        uc.setDoOutput(false);
        uc.setRequestMethod("GET");
        uc.connect();
        InputStream in = uc.getInputStream();
        // This reader uses the platform default charset, unlike initSSL, which decodes as UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer result = new StringBuffer();
        String res;
        while ((res = reader.readLine()) != null) {
            result.append(res);
        }
        Log.i("TTTT",result.toString());
    }

    //实现信任所有服务器证书的TrustManager
    public static class TrustAllManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {

        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {

        }
    }



    //HTTPS向服务器POST数据、FormData方式
    public static void HttpsPost2ServerWithCrt(String serverUrl,
                                               InputStream crt_in,
                                               Handler handler,
                                               ArrayList<String[]> PostKeyValue,
                                               // 多文件上传
                                               ArrayList<String[]> FileList,
                                               //文件上传方式的分类上传
                                               String PostFileName,
                                               String FileType,
                                               int MsgWhat,
                                               String sessionID) {

        // BOUNDARY separates the parts of the body and must equal the boundary sent in the
        // Content-Type header; both hold the same literal, so changing one requires changing the
        // other.
        String BOUNDARY = "AAAMVIIZZZ";//边界标识
        String TWO_HYPHENS = "--";//前缀
        String end = "\r\n";
        // Stays null if an exception occurs before a reply is read; it is then replaced with ""
        // before the Handler is notified, so the receiver always gets a string.
        String ReturnMessage = null;
        DataOutputStream dos = null;
        int responseCode = 0;
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Same trust setup as initSSL: one certificate from crt_in, which is closed here,
            // becomes the only trusted anchor for this connection.
            Certificate crt = cf.generateCertificate(crt_in);
            crt_in.close();

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);

            keyStore.setCertificateEntry("ca", crt);


            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection con = (HttpsURLConnection) new URL(serverUrl).openConnection();
            con.setSSLSocketFactory(context.getSocketFactory());
            // The User-Agent ends with whatever ShopMessService.getVersion(false) returns.
            String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 sample_android_app " + ShopMessService.getVersion(false);
            String Charset = "UTF-8";
            String multiType = "multipart/form-data";
            String boundary = "AAAMVIIZZZ";
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(true);

            // Only the connect timeout is set here (5000 ms = 5 s); no read timeout is set, so a
            // stalled response waits on the connection's default.
            con.setConnectTimeout(5000);
            con.setRequestMethod("POST");
            // With a session ID the request carries it as the CEMUNGSESSION cookie; with null, no
            // Cookie header is sent.
            if (sessionID != null) {
                String ck = "CEMUNGSESSION=" + sessionID;
                con.setRequestProperty("Cookie", ck);
            }
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", Charset);
            con.setRequestProperty("Accept-Charset", Charset);
            con.setRequestProperty("Content-Type", multiType + ";boundary=" + boundary);
            con.setRequestProperty("User-Agent", USER_AGENT);
            // Redirects are not followed, so a 3xx reply is not 200 and yields the diagnostic text
            // instead of a body.
            con.setInstanceFollowRedirects(false);

            // getOutputStream opens the connection, so every request property must be set before
            // this line.
            dos = new DataOutputStream(con.getOutputStream());


            // Each entry is [name, value]; for ("a", "1") the part written is
            // "--AAAMVIIZZZ\r\nContent-Disposition: form-data; name=a\r\n\r\n1\r\n". All text
            // parts are built into one string and written once as UTF-8.
            if (PostKeyValue != null && PostKeyValue.size() > 0) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < PostKeyValue.size(); i++) {
                    String valuepair[] = PostKeyValue.get(i);
                    String key = valuepair[0];
                    String decode_value = valuepair[1];
                    s.append(TWO_HYPHENS + BOUNDARY + end);
                    s.append("Content-Disposition: form-data; " + "name=" + key + end + end);
                    s.append(decode_value + end);
                }

                //POST传递参数
                dos.write(s.toString().getBytes("UTF-8"));
                // Clearing empties the caller's list, so the same list must be refilled before it
                // is passed in again.
                PostKeyValue.clear();
            } else {
                // A null or empty list is only logged; the files and the closing boundary are
                // still sent.
                System.out.println("==>[HttpsPost2ServerWithCrt] Illegle parameters! <====");
            }


            String PostUpLoadedName;
            // PostFileName is used as the part name for every file; null falls back to
            // "uploadedfile[]".
            if (PostFileName != null)
                PostUpLoadedName = PostFileName;
            else
                PostUpLoadedName = "uploadedfile[]";


            // 多文件上传
            if (FileList != null && FileList.size() > 0) {
                String fileName;
                String filePath;

                for (int i = 0; i < FileList.size(); i++) {

                    // Each entry is [file name sent to the server, local path]; the name goes into
                    // the filename attribute and the path is what is read from disk.
                    String valuepair[] = FileList.get(i);
                    fileName = valuepair[0];
                    filePath = valuepair[1];

                    StringBuilder sb = new StringBuilder();
                    sb.append(TWO_HYPHENS + BOUNDARY);//分隔符可以随意，但要保证上下一致
                    sb.append(end);
                    sb.append("Content-Disposition: form-data;");
                    sb.append("name=" + "\"" + PostUpLoadedName + "\"");
                    sb.append(";filename=");
                    sb.append("\"" + fileName + "\"");
                    sb.append(end);
                    sb.append("Content-Type: ");
                    // Every file part is labelled image/jpeg regardless of its name or path.
                    sb.append("image/jpeg");
                    sb.append(end);
                    sb.append(end);
                    //写传递文件
                    dos.write(sb.toString().getBytes("UTF-8"));
                    FileInputStream fis = new FileInputStream(filePath);
                    // Copies the file in 8192-byte (1024 * 8) blocks; a missing path throws
                    // FileNotFoundException, which the IOException handler catches, so the request
                    // is abandoned and "" is reported.
                    int bufferSize = 1024 * 8;
                    byte[] buffer = new byte[bufferSize];
                    int length = 0;
                    while ((length = fis.read(buffer)) != -1) {
                        dos.write(buffer, 0, length);
                    }

                    // The CRLF after the file bytes ends the part before the next boundary line.
                    dos.writeBytes(end);
                    fis.close();
                }
            }
            // The closing delimiter is the boundary with trailing "--", here
            // "--AAAMVIIZZZ--\r\n\r\n"; without it the server cannot tell where the last part
            // ends.
            String endBoundary = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + end + end;
            dos.write(endBoundary.getBytes("UTF-8"));
            dos.flush();
            // With no streaming mode set, the connection buffers the whole body; getResponseCode
            // sends it and waits for the status.
            responseCode = con.getResponseCode();

            // Only 200 counts as success; any other code, including 201 or 204, produces a
            // diagnostic string with MsgWhat, the URL and the code in place of the body.
            if (200 == responseCode) {
                InputStream is = con.getInputStream();
                // All bytes are gathered before decoding, so a multi-byte UTF-8 character split
                // across two reads is still decoded whole; the result is then trimmed.
                int ReadBufferSize = 8192;
                byte[] tmpBuffer = new byte[ReadBufferSize];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int length = 0;
                StringBuffer b = new StringBuffer();
                while ((length = is.read(tmpBuffer, 0, ReadBufferSize)) != -1) {
                    baos.write(tmpBuffer, 0, length);
                }
                b.append(new String(baos.toByteArray(), "UTF-8"));
                is.close();
                ReturnMessage = b.toString().trim();
            } else {
                ReturnMessage = "[HttpsPost2ServerWithCrt] ,HandleWhat=[" + MsgWhat + "]  " + serverUrl + " ,Code=(" + responseCode + ")";
            }

            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        // A reply is logged only if one was built; after any caught exception it is still null and
        // becomes "".
        if (ReturnMessage != null) {
            System.out.println("[HttpsPost2ServerWithCrt]  HandleWhat=[" + MsgWhat + "] ,Code=(" + responseCode + ")\nserverUrl" + serverUrl + "\n\n" + ReturnMessage);
        } else
            ReturnMessage = "";

        // handler must not be null; the receiver tells requests apart by msg.what and reads the
        // text from the "data" key.
        Bundle b = new Bundle();
        b.putString("data", ReturnMessage);
        // Message.obtain takes a message from the global pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = MsgWhat;
        msg.setData(b);
        handler.sendMessage(msg);
    }

    // 用户上传 视频图片和缩略图
    public static void HttpsPost2ServerForBigdata(String serverUrl,
                                                  InputStream crt_in,
                                                  Handler handler,
                                                  ArrayList<String[]> PostKeyValue,
                                                  // 多文件上传
                                                  ArrayList<String[]> FileList,
                                                  //文件上传方式的分类上传
                                                  String PostFileName,
                                                  String FileType,
                                                  int MsgWhat,
                                                  String sessionID) {

        String BOUNDARY = "AAAMVIIZZZ";//边界标识
        String TWO_HYPHENS = "--";//前缀
        String end = "\r\n";
        // Starts as "", so after any caught exception the Handler receives an empty string.
        String ReturnMessage = "";
        DataOutputStream dos = null;
        int responseCode = 0;
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate crt = cf.generateCertificate(crt_in);
            crt_in.close();

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);

            keyStore.setCertificateEntry("ca", crt);


            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection con = (HttpsURLConnection) new URL(serverUrl).openConnection();
            con.setSSLSocketFactory(context.getSocketFactory());
            String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 sample_android_app " + ShopMessService.getVersion(false);
            String Charset = "UTF-8";
            String multiType = "multipart/form-data";
            String boundary = "AAAMVIIZZZ";
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // 30 * 1000 * 60 = 1,800,000 ms, i.e. 30 minutes, for connecting and again for each
            // read.
            con.setConnectTimeout(30 * 1000 * 60);//timeout half-hour
            con.setReadTimeout(30 * 1000 * 60);//timeout half-hour
            // Chunked mode with 122,880-byte (1024 * 120) chunks sends the body as it is written,
            // so no Content-Length header is sent and large files need not fit in memory.
            con.setChunkedStreamingMode(1024 * 120);//Chunked streaming so the body is not buffered in memory

            con.setRequestMethod("POST");
            if (sessionID != null) {
                String ck = "CEMUNGSESSION=" + sessionID;
                con.setRequestProperty("Cookie", ck);
            }
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", Charset);
            con.setRequestProperty("Accept-Charset", Charset);
            con.setRequestProperty("Content-Type", multiType + ";boundary=" + boundary);
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setInstanceFollowRedirects(false);

            dos = new DataOutputStream(con.getOutputStream());


            // Text fields are written exactly as in HttpsPost2ServerWithCrt, and the caller's list
            // is cleared afterwards.
            if (PostKeyValue != null && PostKeyValue.size() > 0) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < PostKeyValue.size(); i++) {
                    String valuepair[] = PostKeyValue.get(i);
                    String key = valuepair[0];
                    String decode_value = valuepair[1];
                    s.append(TWO_HYPHENS + BOUNDARY + end);
                    s.append("Content-Disposition: form-data; " + "name=" + key + end + end);
                    s.append(decode_value + end);
                }

                //POST传递参数
                dos.write(s.toString().getBytes("UTF-8"));
                PostKeyValue.clear();
            } else {
                // Empty or null parameters are only logged; the files are still sent.
                System.out.println("传递的参数为空");
            }


            // 多文件上传
            if (FileList != null && FileList.size() > 0) {
                String fileName;
                String filePath;

                String PostUpLoadedName;

                String isType;

                for (int i = 0; i < FileList.size(); i++) {

                    String valuepair[] = FileList.get(i);
                    fileName = valuepair[0];
                    filePath = valuepair[1];

                    //put different name depending different file format
                    String toType = fileName.substring(fileName.indexOf(".") + 1);
                    System.out.println(toType);
                    // Only when PostFileName is "talrano" do part names vary: mp4 or 3gp files go
                    // as "uploadedfile" with video/mp4, and anything else goes as "cover" with
                    // image/jpeg. For any other PostFileName, including null, each file is
                    // image/jpeg under "uploadedfile[]".
                    if ("talrano".equals(PostFileName)) {
                        if (toType.equals("mp4") || toType.equals("3gp")) {
                            isType = "video/mp4";
                            PostUpLoadedName = "uploadedfile";
                        } else {
                            isType = "image/jpeg";
                            PostUpLoadedName = "cover";
                        }
                    } else {
                        isType = "image/jpeg";
                        PostUpLoadedName = "uploadedfile[]";
                    }
                    System.out.println(isType);


                    System.out.println("-------- path=" + filePath + "-----name=" + fileName + "---------");

                    StringBuilder sb = new StringBuilder();
                    sb.append(TWO_HYPHENS + BOUNDARY);//分隔符可以随意，但要保证上下一致
                    sb.append(end);
                    sb.append("Content-Disposition: form-data;");
                    sb.append("name=" + "\"" + PostUpLoadedName + "\"");
                    sb.append(";filename=");
                    sb.append("\"" + fileName + "\"");
                    sb.append(end);
                    sb.append("Content-Type: ");
                    sb.append(isType);
                    sb.append(end);
                    sb.append(end);
                    //写传递文件
                    dos.write(sb.toString().getBytes("UTF-8"));
                    File file = new File(filePath);
                    FileInputStream fis = new FileInputStream(file);
                    // Reads in 10240-byte (1024 * 10) blocks and logs a running count per read; a
                    // 25,000-byte file usually logs counts 1 to 3 (10240, 10240, 4520 bytes).
                    int bufferSize = 1024 * 10;
                    byte[] buffer = new byte[bufferSize];
                    int length = 0;
                    int sendcnt = 0;
                    while ((length = fis.read(buffer)) != -1) {
                        System.out.println("#####name=" + fileName + "   Packagecnt=" + (++sendcnt));
                        dos.write(buffer, 0, length);
                    }

                    // The trailing CRLF closes this file's part before the next boundary.
                    dos.writeBytes(end);
                    fis.close();
                }
            }
            String endBoundary = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + end + end;
            dos.write(endBoundary.getBytes("UTF-8"));
            dos.flush();
            // With chunked streaming the body is already on the wire, so this only waits for and
            // reads the status line.
            responseCode = con.getResponseCode();

            if (200 == responseCode) {
                InputStream is = con.getInputStream();
                int ReadBufferSize = 8192;
                byte[] tmpBuffer = new byte[ReadBufferSize];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int length = 0;
                StringBuffer b = new StringBuffer();
                while ((length = is.read(tmpBuffer, 0, ReadBufferSize)) != -1) {
                    baos.write(tmpBuffer, 0, length);
                }
                b.append(new String(baos.toByteArray(), "UTF-8"));
                is.close();
                ReturnMessage = b.toString().trim();
            } else {
                // The diagnostic text carries the same tag as the other upload method, and it is
                // sent in place of the body for any code other than 200.
                ReturnMessage = "[HttpsPost2ServerWithCrt] ,HandleWhat=[" + MsgWhat + "]  " + serverUrl + " ,Code=(" + responseCode + ")";
            }

            dos.close();


            // Both branches above assign a non-null string, so the reply or diagnostic is always
            // logged when this point is reached.
            if (ReturnMessage != null) {
                System.out.println("[HttpsPost2ServerWithCrt]  HandleWhat=[" + MsgWhat + "] ,Code=(" + responseCode + ")\nserverUrl" + serverUrl + "\n\n" + ReturnMessage);
            } else
                ReturnMessage = "";

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("网络异常");
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Sent even after an exception, carrying whatever ReturnMessage held, with the same what
        // and "data" contract as the other upload method.
        Bundle b = new Bundle();
        b.putString("data", ReturnMessage);
        Message msg = Message.obtain();
        msg.what = MsgWhat;
        msg.setData(b);
        handler.sendMessage(msg);
    }




}
