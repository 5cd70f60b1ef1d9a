/*
 * Abstract JNI wrapper around a native H.264 converter. Loading the class loads the native codec
 * libraries. AVCodecH264 runs the native conversion on one thread and polls its progress once a
 * second on a second thread, posting each value to the stored Handler as what=1 with the percent
 * in arg1. setPicData keeps a copy of a frame buffer with its size, and getPicData returns it.
 * Subclasses supply doOnEncoding.
 */
package talrano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("HandlerLeak") abstract public class ffmpeg
{
	private int w=0;
	private int h=0;
	private byte[] PicData = null;
	private View view = null;
	private Context mcontext = null;
	private Handler mHandler;
	static {
		//加载以下库
		System.loadLibrary("avcodec");
		System.loadLibrary("avdevice");
		System.loadLibrary("avfilter");
		System.loadLibrary("avformat");
		System.loadLibrary("avutil");
		System.loadLibrary("postproc");
		System.loadLibrary("swresample");
		System.loadLibrary("swscale");
		System.loadLibrary("x264");
		System.loadLibrary("h264avcodec");
	}


	public ffmpeg()
	{

	}

	public ffmpeg(Context ctx,Handler mHandler)
	{
		this.mcontext = ctx;
		this.mHandler = mHandler;
	}

	public interface callback {
		public void initial();
	}


	//开始编码
	public void AVCodecH264(final String srcFileName,final String save_path)
	{
		// Shared by both threads: the conversion thread sets it when the native call returns, and
		// the polling thread reads it.
		final AtomicBoolean ended = new AtomicBoolean(false);
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Blocks until the native conversion finishes; its int result is not used here.
				h264avcodec(srcFileName,save_path);
				ended.set(true);
			}}).start();

		new Thread(new Runnable(){
			@Override
			public void run() {
				boolean isrun = true;
				while(isrun){
					try {
						System.out.println("$$$$$$$$$$$$$$$ W=(" + w+") H=("+h+")");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Taken from the message pool; it is sent only when a Handler is set.
					Message Msg=Message.obtain();
					Msg.what=1;
					// 先记下编码线程是否已结束再读进度，结束后的最终进度也会发出
					boolean over=ended.get();
					int percent=ffmpeg.this.GetAVCodecStatus();	//JNI
					Msg.arg1=percent;

					System.out.println("$$$$$$$$$$ AAAAAAAA $$$$$$$$$$$");

					System.out.println("$$$$$$$$$$ BBBBBBBB $$$$$$$$$$$");

					if(mHandler!=null){
						mHandler.sendMessage(Msg);
					}
					// 消息发出后可能已被回收，用本地的进度值判断；编码失败或中途停止时也结束
					if(percent>=100||over) isrun=false;
				}
			}
		}).start();

	}

	public void callbackAVcode()
	{

	}
	//定义数据
	public class AVEncodecStatus implements Serializable
	{
		private static final long serialVersionUID = 1L;

		int DataLen;
		byte[] PicData;

		int w;
		int h;

		int iNum_TotalVFrame = 0;	// 视频总帧数
		int iNum_TotalAFrame = 0;	// 音频总帧数
		int iNum_NowVFrame = 0;		// 当前视频
		int iNum_NowAFrame = 0;		// 当前音频
		int iOnePercent_video = 0;	// *n%-视频
		int iSchedule = 0;			// 完成度 0-100
		int iOnePercent_audio = 0;	// *n%-音频
	}

	public byte[] getPicData()
	{
		return this.PicData;
	}

	public void setPicData(int width,int height,byte[] pData)
	{
		this.w=width;
		this.h=height;
		// Cloned so later changes to the caller's array do not alter the stored frame; a null
		// array throws NullPointerException.
		PicData = pData.clone();
		System.out.println("################# setPicData Java Program = " + width + "------" + height + "  ###############");
	}

	//JNI-FFMPEG--获取目标文件宽高
	public native int GetYUVWidth();
	public native int GetYUVHeight();

	public Handler getmHandler()
	{
		return mHandler;
	}

	public void setmHandler(Handler handler)
	{
		this.mHandler = handler;
	}

	//JNI-FFMPEG--转换编码,保存h264格式
	public native int h264avcodec(String psrcFileName,String yuvDes);
	//JNI-FFMPEG--获取转换进度
	public native int GetAVCodecStatus();

	/**
	 * 子类实现编码时的处理
	 */
	abstract protected void doOnEncoding(View v, byte[] data, int width, int height);
}
