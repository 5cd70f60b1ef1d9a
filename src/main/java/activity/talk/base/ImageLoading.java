/*
 * Shows images and GIFs in views from three sources in turn: in-memory caches, a local or
 * disk-cached file, and finally a queued HTTP download. ishaveimage and ishavegif check the static
 * caches and decode an existing file on the calling thread. Otherwise they hand an ImageObject to
 * addAllQueue, which pushes it on one of two stacks and starts a shared polling timer. The timer
 * callback runs loading(), which sends one download at a time to a single-thread executor.
 * downloading() saves the body and posts the request either to a handler that decodes, scales,
 * caches and sets the image, or on a 404 to a placeholder handler. Caches, stacks, timer and flags
 * are static, so every instance feeds one pipeline, and each view's tag holds the url it currently
 * wants so a stale result can be dropped.
 */
package activity.talk.base;

import activity.talk.CacheUtilsMengQ;
import myview.GIFView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Movie;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.cemung.anmaster.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mytimetask.CustomTimer;

import urltool.MengQConfig;

/**
 * Silences lint's check on the anonymous Handler subclasses below, which hold a reference to this
 * instance, and through it to context, while their messages wait in the queue.
 */
@SuppressLint("HandlerLeak")
public class ImageLoading {
	// 软引用Bitmap缓存
	public static LruCache<String, SoftReference<Bitmap>> mMemoryCache = new LruCache<String, SoftReference<Bitmap>>(
			(int) (Runtime.getRuntime().maxMemory() / 16));
	/**
	 * Strong-reference cache filled only by preloadingImage. ishaveimage checks it before
	 * mMemoryCache under the same keys: the url alone when width and height are both 0, otherwise
	 * url;width;height, such as "a.jpg;270;180".
	 */
	public static LruCache<String, Bitmap> MCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		// The limit is in bytes, so each entry counts its bitmap's bytes.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * GIF movies by url. With no sizeOf override, LruCache counts each entry as 1, so the
	 * maxMemory/8 limit caps the number of entries, not bytes; the same holds for mMemoryCache
	 * above. A soft reference's get() returns null once the collector clears it, so readers check
	 * before use.
	 */
	public static LruCache<String, SoftReference<Movie>> mGifCache = new LruCache<String, SoftReference<Movie>>(
			(int) (Runtime.getRuntime().maxMemory() / 8));
	/**
	 * Shared by all instances: built by the first constructor, started by addAllQueue and stopped
	 * by loading() when both stacks are empty. Its callback only calls loading().
	 */
	public static CustomTimer timer;
	/**
	 * Keeps one entry per url, because addAllQueue drops older ones. It is emptied only when
	 * loading() finds both stacks empty; the stacks are what loading() actually serves.
	 */
	public static Queue<ImageObject> allQueue = new LinkedList<ImageObject>();
	/**
	 * Requests with grade 1 or below. loading() drains this stack before secondStack, and as a
	 * stack it serves the newest request first.
	 */
	public static Stack<ImageObject> firstStack = new Stack<ImageObject>();
	/**
	 * Requests with grade above 1, including every queued GIF, since ishavegif queues with grade
	 * 2.
	 */
	public static Stack<ImageObject> secondStack = new Stack<ImageObject>();

	/**
	 * isloading keeps at most one download in flight: loading() sets it before submitting, and
	 * downloading() clears it once the response is handled or the download fails. istimerstart
	 * keeps the polling timer from being started twice.
	 */
	public static boolean isloading = false;
	public static boolean istimerstart = false;

	/**
	 * Supplies resources and assets for decoding and placeholders, and is passed to each
	 * CustomTimer this instance creates.
	 */
	public Context context;
	// 屏幕宽高
	private int windowwidth,windowheight;
    // 设置图片句柄
    private Handler setimagehandler = new Handler() {
    	// Runs on the looper of the thread that built this object, because the no-argument Handler
    	// constructor binds to it. ishaveimage posts here after decoding a local or disk-cached
    	// file, with the result already in the object's bitmap; a null bitmap clears the view.
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);

    		switch (msg.what) {
    		case 1:
    			ImageObject messageobject = (ImageObject) msg.obj;
    			ImageView imageview = messageobject.imageView;	
    			Bitmap bitmap = messageobject.bitmap;
    			// A view rebound to another url since keeps its new image. A tag that is not a url
    			// (none, or a list position) takes the result, as in downloading().
    			if (!(imageview.getTag() instanceof String) || messageobject.url.equals(imageview.getTag())) {
    				imageview.setImageBitmap(bitmap);
    			}
    			break;
    		default:
    			break;
    		}
    	}
    };
    // 失败情况下显示图片句柄
    private Handler setnoimagehandler = new Handler() {
    	// The failure path for a 404. what 1 builds a placeholder for an ImageView: the portrait
    	// for picType 1, the error icon otherwise. It is scaled by the same three width/height
    	// cases as a real image, but the orientation test uses the placeholder's own shape.
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);

    		switch (msg.what) {
    		case 1:
    			ImageObject messageobject = (ImageObject) msg.obj;
    			ImageView imageview = messageobject.imageView;
    			Bitmap tBitmap;
    			Bitmap bitmap;
    			if(messageobject.picType == 1){
    				tBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.user_potrait);
    			}else{
    				tBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_error);
    			}
    			if (messageobject.width == 0 || messageobject.height == 0) {
    				if (messageobject.width == 0 && messageobject.height == 0) {
    					bitmap = tBitmap;
					}else {
						// One side given: a is the screen's aspect ratio in tenths, minus 3. On a
						// 1080x1920 screen, 1920/1080*10 = 17.7 truncates to 17, so a is 14 and
						// the long side becomes 1.4 times the short one.
						int a = (int) ((double) windowheight / (double) windowwidth * 10)-3;						
						int imagewidth;
						if (messageobject.width>messageobject.height) {
							imagewidth = messageobject.width;
						}else {
							imagewidth = messageobject.height;
						}
						// The given side is capped at a quarter of the screen width. With width 0
						// and height 400 on a 1080-wide screen, imagewidth is 400 > 270, so a
						// taller-than-wide placeholder becomes 270x378.
						if (imagewidth > windowwidth / 4) {
							if (tBitmap.getHeight() > tBitmap.getWidth()) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,windowwidth / 4,
										((windowwidth / 4) * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,((windowwidth / 4) * a) / 10,
										windowwidth / 4, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}else {
							if (tBitmap.getHeight() > tBitmap.getWidth()) {
		    					bitmap = ThumbnailUtils.extractThumbnail(tBitmap,imagewidth,
		    							(imagewidth * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,(imagewidth * a) / 10,
										imagewidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
				}else {
					// Both sides given: a request wider than a quarter screen is scaled to that
					// width, keeping the requested ratio (traced in setnetimagehandler); a
					// narrower one is used at its exact size.
					double a = ((double) (windowwidth / 4) / (double) messageobject.width) * 10;
					if (messageobject.width > windowwidth / 4) {
						bitmap = ThumbnailUtils.extractThumbnail(tBitmap, windowwidth / 4,
								(int) (messageobject.height * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					}else {
						bitmap = ThumbnailUtils.extractThumbnail(tBitmap, messageobject.width, messageobject.height,
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					}
				}
				// The placeholder is cached under the request's key. Later ishaveimage calls for
				// the same url and size then show it from memory instead of queuing again, for as
				// long as the soft reference lives.
				if (bitmap != null) {
					SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
					if (messageobject.width == 0 && messageobject.height == 0) {
						if (mMemoryCache.get(messageobject.url) == null) {
							mMemoryCache.put(messageobject.url, softBitmap);
						}
					}else {
						if (mMemoryCache.get(messageobject.url+";"+messageobject.width+";"+messageobject.height) == null) {
							mMemoryCache.put(messageobject.url+";"+messageobject.width+";"+messageobject.height, softBitmap);
						}
					}
					imageview.setImageBitmap(bitmap);
					imageview.setTag(messageobject.url);
				}
    			break;
    		// A GIF request that got a 404 shows the error icon.
    		case 2:
    			ImageObject messageobjecttype2 = (ImageObject) msg.obj;
    			GIFView gifView = messageobjecttype2.gifView;
    			gifView.setImageResource(R.mipmap.icon_error);
    			gifView.setTag(messageobjecttype2.url);
    			break;
    		default:
    			break;
    		}
    	}
    };
	/**
	 * The success path: downloading() posts here with path set to the saved file, and decoding
	 * happens on this handler's thread. what 1 is an ImageView request, what 2 a GIFView request.
	 */
	private Handler setnetimagehandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				ImageObject messageobject = (ImageObject) msg.obj;
				ImageView imageview = messageobject.imageView;
				// Only a view with a non-null tag is updated. downloading() forwards views that
				// have no tag, and they stop here.
				if (imageview!=null&&imageview.getTag()!=null) {
					String url = messageobject.url;
					String path = messageobject.path;
					int width = messageobject.width;
					int height = messageobject.height;
					int picType = messageobject.picType;
					Options option = new Options();
					option.inPreferredConfig = Config.ARGB_8888;
					option.inSampleSize = 1;
					// The first pass reads only the bounds into outWidth and outHeight, which also
					// drive the orientation tests below.
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, option);
					// Estimated ARGB_8888 size in bytes, at 4 per pixel, compared with half the
					// screen's pixel count.
					int mBitmapSize = (option.outHeight * option.outWidth * 4);
					if (mBitmapSize > windowwidth * windowheight * 0.5) {
						// Integer division happens before the 0.5. A 1000x800 file on a 1080x1920
						// screen gives 3,200,000 / 2,073,600 = 1, times 0.5 = 0, and BitmapFactory
						// treats any value below 1 as 1, so it decodes at full size.
						option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
					}
					option.inJustDecodeBounds = false;
					Bitmap tBitmap = null;
					// picType 3 decodes at full size with no options and is tracked in mybitmap so
					// gcbitmap() can recycle it.
					if (picType == 3) {
						tBitmap = BitmapFactory.decodeFile(path);
						mybitmap.add(tBitmap);
					}else {
						tBitmap = BitmapFactory.decodeFile(path, option);
					}
					Bitmap bitmap;
					if (width != 0 && height != 0) {
						// a is the scale to a quarter screen width, in tenths. On a 1080-wide
						// screen a 540x360 request gives a = 270/540*10 = 5.0 and a height of
						// (int)(360*5.0)/10 = 180, so a 270x180 thumbnail. extractThumbnail
						// centre-crops to that size and recycles its input.
						double a = ((double) (windowwidth / 4) / (double) width) * 10;
						if (width > windowwidth / 4) {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap, windowwidth / 4,
									(int) (height * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap, width, height,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					} else if (width == 0 && height == 0) {
						// Both sides 0: the decoded bitmap is used unscaled.
						bitmap = tBitmap;
					} else {
						int a = (int) ((double) windowheight / (double) windowwidth * 10)-3;						
						int imagewidth;
						if (width>height) {
							imagewidth = width;
						}else {
							imagewidth = height;
						}
						if (imagewidth > windowwidth / 4) {
							// Orientation comes from the source bounds: a portrait file gets a
							// tall box, a landscape or square one a wide box.
							if (option.outHeight>option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,windowwidth / 4,
										((windowwidth / 4) * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,((windowwidth / 4) * a) / 10,
										windowwidth / 4, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}else {
							if (option.outHeight>option.outWidth) {
		    					bitmap = ThumbnailUtils.extractThumbnail(tBitmap,imagewidth,
		    							(imagewidth * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,(imagewidth * a) / 10,
										imagewidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
					// The key matches the lookup in ishaveimage. A picType 3 result is not stored
					// under the bare url, but is stored under a sized key.
					if (bitmap != null) {
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						if (width==0&&height==0) {
							if (mMemoryCache.get(url)==null && picType != 3) {
								mMemoryCache.put(url, softBitmap);
							}
						}else {
							if (mMemoryCache.get(url+";"+width+";"+height)==null) {
								mMemoryCache.put(url+";"+width+";"+height, softBitmap);
							}
						}
						imageview.setImageBitmap(bitmap);
						imageview.setTag(url);
					}
				}
				break;
			// The saved file is decoded into a Movie and cached by url; an undecodable file shows
			// the error icon.
			case 2:
				ImageObject messageobjecttype2 = (ImageObject) msg.obj;
				GIFView gifView = messageobjecttype2.gifView;
				Movie movie = Movie.decodeFile(messageobjecttype2.path);
				if (movie != null) {
					SoftReference<Movie> sm = new SoftReference<Movie>(movie);
					mGifCache.put(messageobjecttype2.url, sm);
					gifView.setGifMovie(movie);
					gifView.setTag(messageobjecttype2.url);
				} else {
					gifView.setImageResource(R.mipmap.icon_error);
					gifView.setTag(messageobjecttype2.url);
				}
				break;
			default:
				break;
			}
		}
	};
	 // 非UI线程用于添加信息
    public static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs preloadingImage's decodes, each task on a pool thread, so several can run at once.
     * Downloads go to singleThreadExecutor above, which runs them one after another.
     */
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
	/**
	 * Reads the screen size that every scaling rule uses, and creates the shared timer only if
	 * none exists yet. That timer calls loading() on the instance that made it, so requests queued
	 * by later instances are delivered through that instance's handlers unless addAllQueue
	 * rebuilds the timer.
	 */
	public  ImageLoading(Context context){
		this.context = context;
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		windowwidth = dm.widthPixels;	
		windowheight = dm.heightPixels;
		if (timer==null) {
			timer = new CustomTimer(context) {
				@Override
				protected void MyUITask(final Context context) {
					loading();
				}
			};
		}
		
	}

	// 加载并显示GIF图片
	public void ishavegif(GIFView gifView, String url) {
		// Lookup order: cached Movie, a local file at url, an asset named url, a disk-cache file
		// named after the url's last path segment, and finally a queued download.
		if (gifView != null) {
			if (url == null || url.equals("null") || url.equals("")) {
				gifView.setTag(url);
				gifView.setImageResource(R.mipmap.icon_error);
				gifView.setTag(url);
				return;
			}
			// A cleared soft reference falls through to reloading from a file.
			if (mGifCache.get(url) != null) {
				gifView.setTag(url);
				Movie movie = mGifCache.get(url).get();
				if (movie != null) {
					gifView.setGifMovie(movie);
					return;
				}
			} 
			gifView.setTag(url);
			File urlfile = new File(url);
			if (urlfile.exists()) {
				Movie movie = Movie.decodeFile(url);
				if (movie != null) {
					gifView.setTag(url);
					SoftReference<Movie> sm = new SoftReference<Movie>(movie);
					mGifCache.put(url, sm);
					gifView.setGifMovie(movie);
				}else {
					gifView.setImageResource(R.mipmap.icon_error);
					gifView.setTag(url);
				}
			}else {
				// A url that is neither a live cache entry nor an existing file is tried as an
				// asset path first. An IOException from open is what moves the lookup on to the
				// disk cache.
				try {
					InputStream is = context.getResources().getAssets().open(url);
					Movie movie = Movie.decodeStream(is);
					if (movie != null) {
						gifView.setTag(url);
						SoftReference<Movie> sm = new SoftReference<Movie>(movie);
						mGifCache.put(url, sm);
						gifView.setGifMovie(movie);
					}
				} catch (IOException e) {
					// Only the part after the last '/' names the cache file, so a url ending in
					// /p/a.gif maps to ImageCache/a.gif, and two urls with the same last segment
					// share one file.
					String path = CacheUtilsMengQ.getCacheDir() + "ImageCache/"
							+ url.substring(url.lastIndexOf("/") + 1, url.length());
					File file = new File(path);
					if (file.exists()) {
						Movie movie = Movie.decodeFile(path);
						if (movie != null) {
							gifView.setTag(url);
							SoftReference<Movie> sm = new SoftReference<Movie>(movie);
							mGifCache.put(url, sm);
							gifView.setGifMovie(movie);
						}
					} else {
						// Grade 2 puts the request on secondStack, so GIFs wait behind every grade
						// 0 or 1 image.
						ImageObject io = new ImageObject(gifView, url, 2);
						addAllQueue(io);
					}
				}
			}
		}
	}
	
	// 设置图片，如果缓存存在图片，直接显示，否则从本地文件加载或加入下载队列
	public void ishaveimage(ImageView imageView, String url, final int width, final int height, final int grade,
			final int picType) {
		// grade picks the download stack in addAllQueue. picType 1 selects the portrait
		// placeholder and 3 a no-cache full-size decode. width and height choose the scaling case.
		if (imageView != null) {
			if (url == null || url.equals("null") || url.equals("")) {
				imageView.setTag(url);
				if (picType == 1) {
					imageView.setImageResource(R.mipmap.user_potrait);
					imageView.setTag(url);
				}else {
					imageView.setImageResource(R.mipmap.icon_error);
					imageView.setTag(url);
				}
				return;
			}
			// The tag is set before any lookup, so a result that arrives for an earlier url of a
			// reused view fails the tag check.
			imageView.setTag(url);
			Bitmap bitmap = null;
			// 提取缓存中的图片
			if (width == 0 && height == 0) {
				// The strong MCache is checked first, then the soft mMemoryCache, whose get() may
				// give null if the bitmap was collected.
				if (MCache.get(url) == null) {
					if(mMemoryCache.get(url) != null){
						bitmap = mMemoryCache.get(url).get();
					}
				} else {
					bitmap = MCache.get(url);
				}
			} else {
				if (MCache.get(url + ";" + width + ";" + height) == null) {
					if (mMemoryCache.get(url + ";" + width + ";" + height) != null) {
						bitmap = mMemoryCache.get(url + ";" + width + ";" + height).get();
					}
				} else {
					bitmap = MCache.get(url + ";" + width + ";" + height);
				}
			}
			if (picType == 3) {
				// 此类型不使用缓存，每次重新解码
				bitmap = null;
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setTag(url);
			} else {
				// 判断本地是否存在原图
				if (new File(url).exists()) {
					final Options option = new Options();
					option.inPreferredConfig = Config.ARGB_8888;
					option.inSampleSize = 1;
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(url, option);
					int mBitmapSize = (option.outHeight * option.outWidth * 4);
					if (mBitmapSize > windowwidth * windowheight * 0.5) {
						option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
					}
					option.inJustDecodeBounds = false;
					
					Bitmap tBitmap = null;
					if (picType == 3) {
						tBitmap = BitmapFactory.decodeFile(url);
						mybitmap.add(tBitmap);
					}else {
						tBitmap = BitmapFactory.decodeFile(url, option);
					}
					if (width != 0 && height != 0) {
						double a = ((double) (windowwidth / 4) / (double) width) * 10;
						if (width > windowwidth / 4) {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap, windowwidth / 4,
									(int) (height * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap, width, height,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					} else if (width == 0 && height == 0) {
						bitmap = tBitmap;
					} else {
						int a = (int) ((double) windowheight / (double) windowwidth * 10)-3;						
						int imagewidth;
						if (width>height) {
							imagewidth = width;
						}else {
							imagewidth = height;
						}
						if (imagewidth > windowwidth / 4) {
							if (option.outHeight>option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,windowwidth / 4,
										((windowwidth / 4) * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,((windowwidth / 4) * a) / 10,
										windowwidth / 4, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}else {
							if (option.outHeight>option.outWidth) {
		    					bitmap = ThumbnailUtils.extractThumbnail(tBitmap,imagewidth,
		    							(imagewidth * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,(imagewidth * a) / 10,
										imagewidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
					if (bitmap != null) {
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						if (width==0&&height==0) {
							if (mMemoryCache.get(url)==null && picType != 3) {
								mMemoryCache.put(url, softBitmap);
							}
						}else {
							if (mMemoryCache.get(url+";"+width+";"+height)==null) {
								mMemoryCache.put(url+";"+width+";"+height, softBitmap);
							}
						}
					}
					// bitmap may be null here if decoding failed; the handler then clears the
					// view.
					ImageObject imageobject = new ImageObject(imageView, url, width, height, grade, picType);
					imageobject.setBitmap(bitmap);
					if (setimagehandler != null) {
						Message message = setimagehandler.obtainMessage(1, imageobject);
						setimagehandler.sendMessage(message);
					}
				} else {
					// Not a local file: look for a previously downloaded copy, named after the
					// url's last path segment.
					String path = CacheUtilsMengQ.getCacheDir() + "ImageCache/"
							+ url.substring(url.lastIndexOf("/") + 1, url.length());
					File file = new File(path);
					if (file.exists()) {
						Options option = new Options();
						option.inPreferredConfig = Config.ARGB_8888;
						option.inSampleSize = 1;
						option.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, option);
						int mBitmapSize = (option.outHeight * option.outWidth * 4);
						if (mBitmapSize > windowwidth * windowheight * 0.5) {
							// The same form as the download path, so a cached image looks as it did
							// when downloaded: a 2000x1500 file on a 1080x1920 screen gives 2.
							option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
						}
						option.inJustDecodeBounds = false;
						Bitmap tBitmap = null;
						try {
							if (picType == 3) {
								tBitmap = BitmapFactory.decodeFile(path);
								mybitmap.add(tBitmap);
							}else {
								tBitmap = BitmapFactory.decodeFile(path, option);
							}
							// An undecodable file gives null rather than an exception.
							if (tBitmap == null) {
								throw new IOException("undecodable " + path);
							}
						} catch (Exception e) {
							// A decode failure is taken as a broken cache file. The file is
							// deleted and downloaded again straight on singleThreadExecutor,
							// outside the stacks and the timer.
							file.delete();
							final ImageObject imageobject = new ImageObject(imageView, url, width, height, grade, picType);
							singleThreadExecutor.submit(new Runnable() {
								@Override
								public void run() {
									downloading(imageobject);
								}
							});
							return;
						}
						if (width != 0 && height != 0) {
							double a = ((double) (windowwidth / 4) / (double) width) * 10;
							if (width > windowwidth / 4) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap, windowwidth / 4,
										(int) (height * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap, width, height,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else if (width == 0 && height == 0) {
							bitmap = tBitmap;
						} else {
							int a = (int) ((double) windowheight / (double) windowwidth * 10)-3;						
							int imagewidth;
							if (width>height) {
								imagewidth = width;
							}else {
								imagewidth = height;
							}
							if (imagewidth > windowwidth / 4) {
								if (option.outHeight>option.outWidth) {
									bitmap = ThumbnailUtils.extractThumbnail(tBitmap,windowwidth / 4,
											((windowwidth / 4) * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}else {
									bitmap = ThumbnailUtils.extractThumbnail(tBitmap,((windowwidth / 4) * a) / 10,
											windowwidth / 4, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							}else {
								if (option.outHeight>option.outWidth) {
			    					bitmap = ThumbnailUtils.extractThumbnail(tBitmap,imagewidth,
			    							(imagewidth * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}else {
									bitmap = ThumbnailUtils.extractThumbnail(tBitmap,(imagewidth * a) / 10,
											imagewidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							}
						}
						if (bitmap != null) {
							SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
							if (width==0&&height==0) {
								if (mMemoryCache.get(url)==null && picType != 3) {
									mMemoryCache.put(url, softBitmap);
								}
							}else {
								if (mMemoryCache.get(url+";"+width+";"+height)==null) {
									mMemoryCache.put(url+";"+width+";"+height, softBitmap);
								}
							}
						}
						ImageObject imageobject = new ImageObject(imageView, url, width, height, grade, picType);
						imageobject.setBitmap(bitmap);
						if (setimagehandler != null) {
							Message message = setimagehandler.obtainMessage(1, imageobject);
							setimagehandler.sendMessage(message);
						}
					} else {
						// No copy anywhere, so a download is queued; the view keeps what it shows
						// until downloading() delivers.
						ImageObject imageobject = new ImageObject(imageView, url, width, height, grade, picType);
						addAllQueue(imageobject);
					}
				}
			} 
		}
	}

	// 预加载本地图片到缓存
	public static void preloadingImage(Context context, final String url, final int width, final int height) {
		// Warms MCache for a url in the background, using the same decode and scaling as
		// ishaveimage. A url with neither a local file nor a disk-cache copy is ignored and
		// nothing is queued.
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		final int windowwidth = dm.widthPixels;
		final int windowheight = dm.heightPixels;
		// The text after the last dot decides. "a.gif" and "a.GIF" are skipped, while any other
		// casing, such as "a.Gif", is decoded as a still image.
		String aftername = url.split("\\.")[url.split("\\.").length - 1];
		if (aftername.equals("gif") || aftername.equals("GIF")) {
			return;
		}
		File urlfile = new File(url);
		if (urlfile.exists()) {
			cachedThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Options option = new Options();
					option.inPreferredConfig = Config.ARGB_8888;
					option.inSampleSize = 1;
					option.inJustDecodeBounds = true;
					Bitmap bitmap = null;
					Bitmap tBitmap = null;
					BitmapFactory.decodeFile(url, option);
					int mBitmapSize = (option.outHeight * option.outWidth * 4);
					if (mBitmapSize > windowwidth * windowheight * 0.5) {
						option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
					}
					option.inJustDecodeBounds = false;
					// A failed decode leaves tBitmap null; with both sides 0 that null bitmap is
					// then not cached.
					try {
						tBitmap = BitmapFactory.decodeFile(url, option);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (width != 0 && height != 0) {
						double a = ((double) (windowwidth / 4) / (double) width) * 10;
						if (width > windowwidth / 4) {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap, windowwidth / 4,
									(int) (height * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap, width, height,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					} else if (width == 0 && height == 0) {
						bitmap = tBitmap;
					} else {
						int a = (int) ((double) windowheight / (double) windowwidth * 10)-3;						
						int imagewidth;
						if (width>height) {
							imagewidth = width;
						}else {
							imagewidth = height;
						}
						if (imagewidth > windowwidth / 4) {
							if (option.outHeight>option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,windowwidth / 4,
										((windowwidth / 4) * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,((windowwidth / 4) * a) / 10,
										windowwidth / 4, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}else {
							if (option.outHeight>option.outWidth) {
		    					bitmap = ThumbnailUtils.extractThumbnail(tBitmap,imagewidth,
		    							(imagewidth * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,(imagewidth * a) / 10,
										imagewidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
					// Entries go into the strong MCache, which ishaveimage checks first, so a
					// preloaded image can be lost only to LRU eviction by byte size, not to the
					// collector.
					if (bitmap != null) {
						if (width==0&&height==0) {
							if (MCache.get(url)==null) {
								MCache.put(url, bitmap);
							}
						}else {
							if (MCache.get(url+";"+width+";"+height)==null) {
								MCache.put(url+";"+width+";"+height, bitmap);
							}
						}
						
					}
				}
			});
		} else {
			final String path = CacheUtilsMengQ.getCacheDir() + "ImageCache/"
					+ url.substring(url.lastIndexOf("/") + 1, url.length());
			File file = new File(path);
			if (file.exists()) {
				cachedThreadPool.submit(new Runnable() {
					@Override
					public void run() {
						Options option = new Options();
						option.inPreferredConfig = Config.ARGB_8888;
						option.inSampleSize = 1;
						option.inJustDecodeBounds = true;
						Bitmap bitmap = null;
						BitmapFactory.decodeFile(path, option);
						int mBitmapSize = (option.outHeight * option.outWidth * 4);
						if (mBitmapSize > windowwidth * windowheight * 0.5) {
							// The same form as the disk-cache path in ishaveimage. A 2000x1500
							// file on a 1080x1920 screen gives 2.
							option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
						}
						option.inJustDecodeBounds = false;
						Bitmap tBitmap = BitmapFactory.decodeFile(path, option);
						if (width != 0 && height != 0) {
							double a = ((double) (windowwidth / 4) / (double) width) * 10;
							if (width > windowwidth / 4) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap, windowwidth / 4,
										(int) (height * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap, width, height,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else if (width == 0 && height == 0) {
							bitmap = tBitmap;
						} else {
							int a = (int) ((double) windowheight / (double) windowwidth * 10)-3;						
							int imagewidth;
							if (width>height) {
								imagewidth = width;
							}else {
								imagewidth = height;
							}
							if (imagewidth > windowwidth / 4) {
								if (option.outHeight>option.outWidth) {
									bitmap = ThumbnailUtils.extractThumbnail(tBitmap,windowwidth / 4,
											((windowwidth / 4) * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}else {
									bitmap = ThumbnailUtils.extractThumbnail(tBitmap,((windowwidth / 4) * a) / 10,
											windowwidth / 4, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							}else {
								if (option.outHeight>option.outWidth) {
			    					bitmap = ThumbnailUtils.extractThumbnail(tBitmap,imagewidth,
			    							(imagewidth * a) / 10, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}else {
									bitmap = ThumbnailUtils.extractThumbnail(tBitmap,(imagewidth * a) / 10,
											imagewidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							}
						}
						if (bitmap != null) {
							if (width==0&&height==0) {
								if (MCache.get(url)==null) {
									MCache.put(url, bitmap);
								}
							}else {
								if (MCache.get(url+";"+width+";"+height)==null) {
									MCache.put(url+";"+width+";"+height, bitmap);
								}
							}
							
						}
					}
				});
			}
		}
	}

	// 队列
	private void addAllQueue(ImageObject imageobject) {
		// Removes any earlier queue entry for the same url so allQueue keeps the newest. The
		// stacks are not searched, so an earlier push for that url stays on its stack.
		for (Iterator<ImageObject> iterator = allQueue.iterator(); iterator.hasNext();) {
			ImageObject image = iterator.next();
			if (image.url.equals(imageobject.url)) {
				iterator.remove();
			}
		}
		allQueue.add(imageobject);
		// Grade 1 or below goes on firstStack.
		if (imageobject.grade <= 1) {
			firstStack.push(imageobject);
		}else {
			secondStack.push(imageobject);
		}
		// The timer is started once per drain, and loading() clears istimerstart when it stops it.
		// If startTask throws, a fresh timer is built and started in its place.
		if (!istimerstart) {
			istimerstart = true;
			try {
				if (timer!=null) {
					timer.startTask(500, 500);
				}else {
					timer = new CustomTimer(context) {
						@Override
						protected void MyUITask(final Context context) {
							loading();
						}
					};
					timer.startTask(500, 500);
				}
				
			} catch (Exception e) {
				timer = new CustomTimer(context) {
					@Override
					protected void MyUITask(final Context context) {
						loading();
					}
				};
				timer.startTask(500, 500);
			}

			
		}
	}
	
	private void loading(){
		// Waits while a download is in flight. Otherwise it submits one, taking from firstStack
		// before secondStack; the pop itself runs on the executor thread when the task starts.
		if (!isloading) {
			if (firstStack.size() > 0) {
				isloading = true;
				singleThreadExecutor.submit(new Runnable() {
					@Override
					public void run() {
						downloading(firstStack.pop());
					}
				});
			}else if(secondStack.size() > 0){
				isloading = true;
				singleThreadExecutor.submit(new Runnable() {
					@Override
					public void run() {
						downloading(secondStack.pop());
					}
				});
			}else {
				// 停止定时
				allQueue.clear();
				firstStack.clear();
				secondStack.clear();
				timer.stopTask();
				istimerstart = false;
			}
		}
	}

	private void downloading(ImageObject imageobject) {
		// Runs on singleThreadExecutor. Every exit path clears isloading so loading() can submit
		// the next request.
		try {
			URL url = new URL(imageobject.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setUseCaches(true);
			String aftername = imageobject.url.split("\\.")[imageobject.url.split("\\.").length - 1];
			// Only 404 takes the placeholder branch. Any other status goes on to read the body; a
			// status for which getInputStream throws ends in the outer catch with no change to the
			// view.
			if (conn.getResponseCode() != 404) {
				// saveName is MengQConfig.CacheImageDir plus the url's last path segment.
				String saveName = MengQConfig.CacheImageDir
						+ imageobject.url.substring(imageobject.url.lastIndexOf("/") + 1, imageobject.url.length());
				// The body goes first to a .tmp name: everything in saveName before its first dot,
				// plus ".tmp". It is renamed only after the copy stops, so the final name never
				// shows a file still being written.
				String reName = saveName.split("\\.")[0] + ".tmp";

				InputStream is = conn.getInputStream();
				// Mode "rwd" writes each change to the file's content through to storage.
				RandomAccessFile raf = new RandomAccessFile(reName, "rwd");
				raf.seek(0);
				// 将流中的数据写入到文件中
				byte[] buffer = new byte[1024 * 10];
				// Copies until the file reaches the advertised Content-Length or the stream ends;
				// without a Content-Length (-1, e.g. chunked), until the stream ends.
				while (conn.getContentLength() < 0 || raf.length() < conn.getContentLength()) {
					int len = is.read(buffer);
					if (len == -1) {
						break;
					}
					raf.write(buffer, 0, len);
				}
				File filerename = new File(reName);
				File file = new File(saveName);
				filerename.renameTo(file);
				is.close();
				raf.close();
				conn.disconnect();
				// Cleared before the result is posted, so the next download may start while this
				// one is still being decoded by the handler.
				isloading = false;
				if (file.exists()) {
					// The queued view decides the branch, whatever the url's extension: a GIFView
					// from ishavegif, or an ImageView from ishaveimage.
					if (imageobject.gifView != null) {

						// Delivery rule: a view with no tag, or a tag that parses as an integer,
						// always gets the result. Otherwise it gets the result only when its tag
						// equals the request url, so a view rebound to another url is left as it
						// is.
						if (imageobject.gifView.getTag() != null) {
						
							try {
								Integer.parseInt(imageobject.gifView.getTag().toString());
								if (setnetimagehandler != null) {
									imageobject.setPath(saveName);
									Message message = setnetimagehandler.obtainMessage(2, imageobject);
									setnetimagehandler.sendMessage(message);
								}
							} catch (Exception e) {
								if(imageobject.url.equals(imageobject.gifView.getTag())){
									if (setnetimagehandler != null) {
										imageobject.setPath(saveName);
										Message message = setnetimagehandler.obtainMessage(2, imageobject);
										setnetimagehandler.sendMessage(message);
									}
								}
							}
						}else {
							if (setnetimagehandler != null) {
								imageobject.setPath(saveName);
								Message message = setnetimagehandler.obtainMessage(2, imageobject);
								setnetimagehandler.sendMessage(message);
							}
						}
					} else {
						if (imageobject.imageView.getTag() != null) {
							
							try {
								Integer.parseInt(imageobject.imageView.getTag().toString());
								if (setnetimagehandler != null) {
									imageobject.setPath(saveName);
									Message message = setnetimagehandler.obtainMessage(1, imageobject);
									setnetimagehandler.sendMessage(message);
								}
							} catch (Exception e) {
								if(imageobject.url.equals(imageobject.imageView.getTag())){
									if (setnetimagehandler != null) {
										imageobject.setPath(saveName);
										Message message = setnetimagehandler.obtainMessage(1, imageobject);
										setnetimagehandler.sendMessage(message);
									}
								}
							}
						}else {
							if (setnetimagehandler != null) {
								imageobject.setPath(saveName);
								Message message = setnetimagehandler.obtainMessage(1, imageobject);
								setnetimagehandler.sendMessage(message);
							}
						}
					}
				} 
				System.gc();
			} else {
				// A 404 uses the same tag rule as the success branch to decide whether the
				// placeholder handler runs.
				isloading = false;
				if (imageobject.gifView != null) {
					if (imageobject.gifView.getTag() != null) {
						
						try {
							Integer.parseInt(imageobject.gifView.getTag().toString());
							if (setnoimagehandler != null) {
								Message message = setnoimagehandler.obtainMessage(2, imageobject);
								setnoimagehandler.sendMessage(message);
							}
						} catch (Exception e) {
							if(imageobject.url.equals(imageobject.gifView.getTag())){
								if (setnoimagehandler != null) {
									Message message = setnoimagehandler.obtainMessage(2, imageobject);
									setnoimagehandler.sendMessage(message);
								}
							}
						}
					}else {
						if (setnoimagehandler != null) {
							Message message = setnoimagehandler.obtainMessage(2, imageobject);
							setnoimagehandler.sendMessage(message);
						}
					}
				} else {
					if (imageobject.imageView.getTag() != null) {
						
						try {
							Integer.parseInt(imageobject.imageView.getTag().toString());
							if (setnoimagehandler != null) {
								Message message = setnoimagehandler.obtainMessage(1, imageobject);
								setnoimagehandler.sendMessage(message);
							}
						} catch (Exception e) {
							if(imageobject.url.equals(imageobject.imageView.getTag())){
								if (setnoimagehandler != null) {
									Message message = setnoimagehandler.obtainMessage(1, imageobject);
									setnoimagehandler.sendMessage(message);
								}
							}
						}
					}else {
						if (setnoimagehandler != null) {
							Message message = setnoimagehandler.obtainMessage(1, imageobject);
							setnoimagehandler.sendMessage(message);
						}
					}
				}
			}
		} catch (Exception e) {
			// Timeouts, bad urls and I/O errors end here; the view keeps whatever it showed and
			// the request is not retried.
			e.printStackTrace();
			isloading = false;
		}
	}

	// 图片加载任务
	class ImageObject {
		/**
		 * url is the request and, with width and height, the memory-cache key. Each constructor
		 * sets only one of imageView and gifView, and downloading() branches on gifView being
		 * non-null.
		 */
		private String url;
		/**
		 * Set by downloading() just before posting to setnetimagehandler.
		 */
		private String path;
		private int width;
		private int height;
		/**
		 * grade picks the stack in addAllQueue; picType is read only for ImageView requests.
		 */
		private int grade;
		private int picType;
		/**
		 * Carries a ready result to setimagehandler.
		 */
		private Bitmap bitmap;
		private ImageView imageView;
		private GIFView gifView;
		ImageObject(ImageView imageView, String url, int width, int height, int grade, int picType) {
			this.imageView = imageView;
			this.url = url;
			this.width = width;
			this.height = height;
			this.grade = grade;
			this.picType = picType;
		}
		/**
		 * A GIF request; the third argument is the grade, and ishavegif passes 2.
		 */
		ImageObject( GIFView gifView,String url ,int grade){
			this.grade = grade;
			this.gifView =gifView;
			this.url = url;
		}

		public GIFView getGifView() {
			return gifView;
		}

		public void setGifView(GIFView gifView) {
			this.gifView = gifView;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}
	
	/**
	 * Holds the full-size decodes of picType 3 requests so gcbitmap() can recycle them later.
	 */
	public ArrayList<Bitmap> mybitmap = new ArrayList<Bitmap>();
	/**
	 * Recycles every tracked bitmap and empties the list. A view still showing one of them needs a
	 * new image before it draws again, because a recycled bitmap cannot be drawn.
	 */
	public void gcbitmap(){
		for (int i = 0; i < mybitmap.size(); i++) {
			// A file that failed to decode left null here.
			if (mybitmap.get(i) != null) {
				mybitmap.get(i).recycle();
			}
		}
		mybitmap.clear();
		System.gc();
	}
	
	public void setcanseeimage(String postion){
	}
	
	public void setVisibilityShow(ImageView imageView){
		imageView.setVisibility(View.VISIBLE);
	}
	public void setVisibilityDisShow(ImageView imageView){
		// GONE also removes the view from layout, unlike INVISIBLE.
		imageView.setVisibility(View.GONE);
	}
}
