/*
 * Records microphone audio as AAC into a file and reports loudness while recording. startRecording
 * builds a fresh MediaRecorder, starts it, stamps the start time and launches a thread that polls
 * the peak amplitude every 50 ms and passes nonzero values to the callback. stopRecording ends
 * that thread, stamps the finish time and releases the recorder. Both lock on this instance, so
 * the recorder is never released during a read. Call startRecording, then stopRecording, before
 * reading GetRecordTime or the path.
 */
package activity.talk;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;

import java.io.IOException;

public class AudioRecorder {
	
	private static final int MIN_INTERVAL_TIME = 2000;
	
	// 录音类
    private MediaRecorder recorder;
    /**
     * Null whenever no amplitude polling is running.
     */
    private ObtainDecibelThread thread;
    private Context mContext = null;
    private VolumnHandlerCallback CallBack = null;
	private long start_timestamp = 0;
	private long finish_timestamp = 0;
	private String audioFullPath = null;
	private String audioFileName = null;
	private String mFileName;

	/**
	 * The file name is appended to fileName with no separator, so fileName is a path prefix:
	 * "/a/b/" with a start time of 123456 ms gives "/a/b/123456".
	 */
	public AudioRecorder(Context context,String fileName) {
		mContext = context;
		mFileName = fileName;
	}
	
	/**
	 * Lets a dialog end the recording when it is dismissed, once this listener is attached to it.
	 */
	private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            stopRecording();
        }
    };

	/**
	 * MediaRecorder requires this order: source, then output format, then encoder and output file,
	 * all before prepare.
	 */
	public void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT); // 设置输出格式
		 // 设置编码格式
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); 
		
		System.out.println("########################  "+ mFileName +"  ###########################");

		// Taken before prepare, so this name's time is slightly earlier than start_timestamp.
		audioFileName = System.currentTimeMillis()+"";
		audioFullPath = mFileName+audioFileName;
		
		recorder.setOutputFile(audioFullPath);

		// A failed prepare is only logged; start then throws, and then no amplitude thread runs, the
		// recorder is released and the record time reads 0, so the caller sends nothing.
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
		    recorder.start();
		    start_timestamp = System.currentTimeMillis();
		    thread = new ObtainDecibelThread();
			thread.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			resetRecordTime();
		}
	}

	/**
	 * Stops the thread first so polling ends, then stops the recorder. stop throws when no audio
	 * was captured, for example right after start; that is swallowed so release still runs.
	 */
	public synchronized void stopRecording() {
		if (thread != null) {
            thread.exit();
            thread = null;
        }
        if (recorder != null) {
        	finish_timestamp = System.currentTimeMillis(); 
            try{recorder.stop();
		   } catch (Exception e) {
		   }
            recorder.release();
            recorder = null;
        }
	}
	
	/**
	 * 麦克风获取声音振幅线程
	 */
	private class ObtainDecibelThread extends Thread {
		
       private volatile boolean running = true;
       
       /**
        * The volatile flag makes a write from the stopping thread visible to this loop.
        */
       public void exit() {
           running = false;
       }
        
       @Override
       public void run() {
           while (running) {
               //每50毫秒返回一次振幅
        	   try {
				  // An interrupt is only logged; the loop keeps polling until running is cleared
				  // or the recorder is gone.
				  Thread.sleep(50L);
			    } catch (InterruptedException e) {
				  e.printStackTrace();
			    } 
		        // Re-checked after the sleep because stopRecording may clear the recorder or the
		        // flag during the 50 ms wait; the lock keeps it from doing so until the read is done.
		        synchronized (AudioRecorder.this) {
			        if ( recorder == null || !running ) {
			             break;
			        }
			        if(CallBack != null){
			        	// The value is the peak since the previous call, so each callback reports
			        	// about a 50 ms window; the first call returns 0, which is skipped.
			        	int x = recorder.getMaxAmplitude();
			          	if(x != 0){
			        		CallBack.onChangeAmplitude(x);
			        	}
			        }
		        }
         }
       }
    }
	
	public String getAudioFullPath() {
		return audioFullPath;
	}

	public void setAudioFullPath(String audioFullPath) {
		this.audioFullPath = audioFullPath;
	}
	
	/* 获取该段的录音时间 */
	public long GetRecordTime(){
		// Integer division truncates whole seconds: 2999 ms gives 2, and any recording under one
		// second gives 0.
		long duration = (this.finish_timestamp - this.start_timestamp)/1000;
		return duration;
	}
	
	/**
	 * Zeroing both timestamps makes GetRecordTime return 0.
	 */
	public void resetRecordTime(){
		this.finish_timestamp = 0;
		this.start_timestamp = 0;
	}

	public VolumnHandlerCallback getCallBack() {
		return CallBack;
	}

	public void setCallBack(VolumnHandlerCallback callBack) {
		CallBack = callBack;
	}
	
	/**
	 * Runs on the polling thread, not the UI thread.
	 */
	public interface VolumnHandlerCallback{
		   public void onChangeAmplitude(int Amplitude); 
	}
	
	public static interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath);
	}
	
	public  String getAudioFileName() {
		return audioFileName;
	}

	public  void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}
	
	
}
