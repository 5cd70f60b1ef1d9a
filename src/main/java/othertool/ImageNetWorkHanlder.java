/*
 * Loads an image from a URL into a view. Loading() first looks for a cache file under
 * MengQConfig.CacheImageDir named after the URL's last path segment and shows it at once;
 * otherwise it starts a worker thread. The worker downloads the bytes with an HTTP GET, saves a
 * decoded bitmap to that cache path and passes the bytes to the callback. The default callback,
 * built in each constructor, packs the bytes into a Bundle under the key "Bitmap" and posts it to
 * a Handler. That Handler decodes the bytes and sets the image on the looper of the thread that
 * built the instance.
 */
package othertool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import myview.CircleImageView;
import myview.RoundImageView;

import urltool.MengQConfig;

public class ImageNetWorkHanlder {


    /**
     * Gets the downloaded bytes on the worker thread; when this is null the worker neither saves
     * the cache file nor delivers anything.
     */
    private NetWorkImageCallback callback = null;

    private  Handler HandlerForNetWorkImage = null;

    private String ImageURL = null;


    /**
     * There is one Thread per instance and a Thread starts only once. A second start throws
     * IllegalThreadStateException, which Loading() catches and prints but Loading(int,int) lets
     * propagate.
     */
    private LoadingImageNetwork LoadingThead = null;
    private ImageView portrait = null;
    /**
     * Only the ImageView constructor's handler checks this: Loading() sets it so the download is
     * shown, and Loading(int,int) clears it so it is not.
     */
    private boolean toloading;
    private Context context;


    /**
     * 图像像素大小·
     *
     * */
    private int lwidth,lheight;

    @SuppressLint("HandlerLeak")
    public ImageNetWorkHanlder(String ImageURL, ImageView View)
    {
        this.ImageURL = ImageURL;
        this.portrait = View;
        LoadingThead = new LoadingImageNetwork();

		/*处理网络消息的handler*/
        HandlerForNetWorkImage = new Handler(){
            public void handleMessage(Message msg) {

                Bundle B = msg.getData();

                // Decoding happens here on the handler's thread, not in the worker.
                byte[] BitmapByteArray = B.getByteArray("Bitmap");
                if(portrait != null)
                    if(toloading)
                        portrait.setImageBitmap(
                                BitmapFactory.decodeByteArray(BitmapByteArray, 0, BitmapByteArray.length));
            }
        };

        // The default callback hands the bytes from the worker thread to the handler through a
        // Message, because the view must be updated on its own thread.
        callback = new NetWorkImageCallback()
        {
            @Override
            public void onImageComplete(byte[] BitmapByteArray) {

                Message msg = new Message();
                Bundle B = new Bundle();
                B.putByteArray("Bitmap", BitmapByteArray);
                msg.setData(B);

                HandlerForNetWorkImage.sendMessage(msg);
            }

        };

    }

    //为圆形图片添加处理网络返回数据
    @SuppressLint("HandlerLeak")
    public ImageNetWorkHanlder(String ImageURL, CircleImageView View)
    {
        this.ImageURL = ImageURL;
        this.portrait = View;
        LoadingThead = new LoadingImageNetwork();

        /*处理网络消息的handler*/
        HandlerForNetWorkImage = new Handler(){
            public void handleMessage(Message msg) {

                Bundle B = msg.getData();

                byte[] BitmapByteArray = B.getByteArray("Bitmap");
                // Unlike the ImageView constructor, this handler ignores toloading, so the image
                // is still shown after Loading(int,int).
                if(portrait != null)
                        portrait.setImageBitmap(
                                BitmapFactory.decodeByteArray(BitmapByteArray, 0, BitmapByteArray.length));
            }
        };

        callback = new NetWorkImageCallback()
        {
            @Override
            public void onImageComplete(byte[] BitmapByteArray) {

                Message msg = new Message();
                Bundle B = new Bundle();
                B.putByteArray("Bitmap", BitmapByteArray);
                msg.setData(B);

                HandlerForNetWorkImage.sendMessage(msg);
            }

        };

    }

    //为圆形图片添加处理网络返回数据
    @SuppressLint("HandlerLeak")
    public ImageNetWorkHanlder(String ImageURL, RoundImageView View)
    {
        this.ImageURL = ImageURL;
        this.portrait = View;
        LoadingThead = new LoadingImageNetwork();

        /*处理网络消息的handler*/
        HandlerForNetWorkImage = new Handler(){
            public void handleMessage(Message msg) {

                Bundle B = msg.getData();

                byte[] BitmapByteArray = B.getByteArray("Bitmap");
                // This handler also ignores toloading, like the CircleImageView one.
                if(portrait != null)
                    portrait.setImageBitmap(
                            BitmapFactory.decodeByteArray(BitmapByteArray, 0, BitmapByteArray.length));
            }
        };

        callback = new NetWorkImageCallback()
        {
            @Override
            public void onImageComplete(byte[] BitmapByteArray) {

                Message msg = new Message();
                Bundle B = new Bundle();
                B.putByteArray("Bitmap", BitmapByteArray);
                msg.setData(B);

                HandlerForNetWorkImage.sendMessage(msg);
            }

        };

    }

	public void Loading()
    {
        this.toloading = true;
        // The cache name is the text after the last slash: for an ImageURL ending in /a/b.png the
        // file is CacheImageDir followed by b.png. Two URLs with the same last segment share one
        // file.
        String cacheimage = MengQConfig.CacheImageDir
                + ImageURL.substring(ImageURL.lastIndexOf("/") + 1,
                ImageURL.length());

        try {
            File f = new File(cacheimage);
            // A cache hit is shown right away on the calling thread, with no handler, callback or
            // network request.
            if (FileUtils.FileIsExists(cacheimage) && f.isFile()) {
                setImage(FileUtils.readImageByPath(cacheimage));
            } else {
                LoadingThead.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always downloads and skips the cache check; with toloading false the ImageView constructor's
     * handler does not display the result.
     */
    public void Loading(int width,int height)
    {
        this.toloading = false;
        this.lwidth = width;
        this.lheight = height;
        LoadingThead.start();
    }

    private class LoadingImageNetwork extends Thread
    {
        public void run() {
                try{

                    URL url = new URL(ImageURL);
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the read timeout is set here, 30 000 ms; connecting uses the default
                    // connect timeout.
                    conn.setReadTimeout(30*1000);   //超时的时间
                    //禁止使用缓存
                    conn.setUseCaches(false);

                    InputStream inputStream = conn.getInputStream();
                    //把从服务器获取的输入流转成byte数组
                    //读取数据
                    byte[] buffer = new byte[1024*10];
                    //将数据读出来放入到字节数组输出流中
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int len = 0;
                    // Reads in 10 KB chunks until read returns -1 at the end of the stream, so the
                    // whole body is held in memory.
                    while((len = inputStream.read(buffer)) != -1){
                        bos.write(buffer, 0, len);
                    }
                    bos.close();
                    // The cache file is written from the decoded Bitmap, while the callback
                    // receives the original downloaded bytes.
                    byte[] data = bos.toByteArray();
                    //使用消息通知UI线程更新图片
                    if(callback != null) {
                    	
                    	//图片存储缓存目录
                        String saveName = MengQConfig.CacheImageDir +
                                ImageURL.substring(ImageURL.lastIndexOf("/") + 1,
                                ImageURL.length());
                    	//保存到缓存目录中
                    	FileUtils.saveBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), saveName);
                    	//调用接口返回数据
                        callback.onImageComplete(data);

                    }
                    return;
                }
                catch (Exception e) {
                    // Any exception above is printed and nothing is delivered, so the view keeps
                    // its previous image.
                    e.printStackTrace();
                }
        }
    }

    /**
     * Any exception is swallowed, so a cache hit with a null portrait does nothing.
     */
    private void setImage(Bitmap bm) {
        try {
            portrait.setImageBitmap(bm);
        }catch (Exception e){}
    }


    public interface NetWorkImageCallback{
        public void onImageComplete(byte[] BitmapByteArray);
    }

    public NetWorkImageCallback getCallback() {
        return callback;
    }

    /**
     * A replacement callback runs on the worker thread and bypasses the handler, so it must pass
     * work to the UI thread itself before touching views.
     */
    public void setCallback(NetWorkImageCallback callback) {
        this.callback = callback;
    }

}
