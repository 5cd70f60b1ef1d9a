/*
 * Fetches a video or voice file from httpUrl into the local path target and reports to a Handler.
 * If target already exists, the completion message is sent at once. Otherwise a new thread streams
 * the body into target+".part" and renames it to target at end of stream. Video downloads also
 * send progress messages with what IS_VIDEO and arg1 as a percentage. I/O errors send
 * LOADING_FAILED, and setCanceled(true) stops the copy loop between chunks.
 */
package activity.talk;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadingMessage {
	/**
	 * IS_VIDEO and IS_VOICE select the download type in the constructor, and IS_VIDEO is also the
	 * what of progress messages.
	 */
	public static final int IS_VIDEO=1;
	public static final int IS_VOICE=2;
	public static final int LOADING_VOICE_COMPLETE=5;
	public static final int LOADING_VIDEO_COMPLETE=6;
	public static final int LOADING_PRODUCT_COMPLETE=7;
	public static final int LOADING_FAILED=8;
	private Handler mHandler = null;
	private String httpUrl=null;
	private String target=null;
	private int progress = 0;
	/**
	 * The lowest percentage that triggers the next progress message, so at most one message goes
	 * out per percentage point.
	 */
	private int lastRate = 0;
	private boolean canceled = false;
	private int MSGDATA_TYPE;//区分音频，视频等等
	
	public LoadingMessage(Handler msgHandler,String httpUrl,String target,int DATA_TYPE)
	{
		this.MSGDATA_TYPE=DATA_TYPE;
		mHandler=msgHandler;
		this.httpUrl=httpUrl;
		this.target=target;
	}
	/**
	 * The lock covers only the existence check and starting the thread; the download itself runs
	 * outside it. A type other than IS_VIDEO or IS_VOICE sends nothing.
	 */
	public synchronized void LoadingData()
	{
		File targetFile=new File(target);
		//文件存在，直接解码
		if(targetFile.exists()){
        	System.out.println("local loading data!+++"+target);
        	Message msg  = mHandler.obtainMessage();
			switch (MSGDATA_TYPE) {
				case IS_VIDEO:
					msg.what=LOADING_VIDEO_COMPLETE;
					mHandler.sendMessage(msg);
					break;
				case IS_VOICE:
					msg.what=LOADING_VOICE_COMPLETE;
					mHandler.sendMessage(msg);
					break;
			}
        }
        else{	
        	
		new Thread(new Runnable() {
			public void run() {
				switch (MSGDATA_TYPE) {
				case IS_VIDEO:
					try {
						URL url 		  = new URL(httpUrl);
						HttpURLConnection conn 	  = (HttpURLConnection) url.openConnection();
						conn.connect();
						int length = conn.getContentLength();
						InputStream is = conn.getInputStream();
						File targetFile = new File(target);
						// The download goes to a ".part" file that becomes the target only once
						// whole, so a broken one is never taken for a loaded file.
						FileOutputStream fos = new FileOutputStream(target + ".part");
						int count = 0;
						byte[] buf = new byte[1024];	
						progress=0;
						do {
							int numread = is.read(buf);
							count += numread;
							// With length 4096, the first 1024 bytes give 25; since lastRate is 0
							// a message is sent and lastRate becomes 26. At 2048 bytes, 50 passes
							// that limit as well.
							progress = (int) (((float) count / length) * 100);
							//更新进度
							Message msg  = mHandler.obtainMessage();
							msg.what = IS_VIDEO;
							msg.arg1 = progress;
							if(progress >= lastRate){
								mHandler.sendMessage(msg);
								lastRate = progress + 1;
							}
							// read returns -1 at end of stream; the rename happens before the
							// completion message, so the handler finds the file under target.
							if (numread <= 0){
								fos.close();
								new File(target + ".part").renameTo(targetFile);
								msg.what=LOADING_VIDEO_COMPLETE;
								mHandler.sendMessage(msg);
								//下载完成
								canceled = true;
								break;							
							}
							//写入文件
							fos.write(buf,0,numread);
						} while (!canceled);//点击取消就停止下载.
						fos.close();
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOADING_FAILED);
					}
					break;					
				case IS_VOICE:
					try {
						URL url 		  = new URL(httpUrl);
						HttpURLConnection conn 	  = (HttpURLConnection) url.openConnection();
						conn.connect();
						// Voice downloads send no progress messages, only completion or failure.
						conn.getContentLength();
						InputStream is = conn.getInputStream();
						File targetFile = new File(target);
						FileOutputStream fos = new FileOutputStream(target + ".part");
						byte[] buf = new byte[1024];	
						do {
							int numread = is.read(buf);
							Message msg  = mHandler.obtainMessage();
							if(numread <= 0){
								fos.close();
								new File(target + ".part").renameTo(targetFile);
								msg.what=LOADING_VOICE_COMPLETE;
								mHandler.sendMessage(msg);
								//下载完成
								canceled = true;
								break;							
							}
							//写入文件
							fos.write(buf,0,numread);
						} while (!canceled);//点击取消就停止下载.
						fos.close();
						is.close();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(LOADING_FAILED);
					}
					break;
				}
			}
		}).start();
        }
	}
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * The download thread checks this flag after each chunk. Stopping it leaves the ".part" file
	 * without renaming it.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
