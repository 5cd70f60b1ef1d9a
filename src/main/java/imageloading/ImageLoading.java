/*
 * Loads still images into ImageViews and GIF movies into GIFViews. Each request looks first in
 * three process-wide LRU caches, then in a local path, the assets (GIFs only) and a download cache
 * folder, and only then queues an HTTP download. Queued requests go onto a priority stack or a
 * background stack. The shared timer's task calls loading(), which hands one request at a time to
 * a single-thread executor running downloading(). Results come back through three Handlers, and
 * both downloading() and the handlers use each view's tag to decide whether a result still belongs
 * to that view; preloadingImage fills the byte-sized cache ahead of time, and gcbitmap recycles
 * the full-size bitmaps kept for picType 3.
 */
package imageloading;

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

import urltool.CacheUtilsMengQ;
import urltool.MengQConfig;

/**
 * The caches, the request queue, the stacks, the two flags and the executors are static, so every
 * instance shares them. Only the handlers, the screen size, the context and the picType 3 list
 * belong to one instance. The handlers are anonymous inner classes, so each one holds a reference
 * to its instance.
 */
@SuppressLint("HandlerLeak")
public class ImageLoading {
	// ========用来缓存已经加载到内存的图片===========
	public static LruCache<String, SoftReference<Bitmap>> mMemoryCache;
	// ============用来缓存已经平铺好的图片=====================
	public static LruCache<String, Bitmap> MCache;
	// ========用来缓存已经加载好的需要的表情信息===========
	public static LruCache<String, SoftReference<Movie>> mGifCache;
	// ========================================================
	// 定时器控件
	public static CustomTimer timer;
	/**
	 * Used only so addAllQueue can find and drop an earlier request for the same url, and cleared
	 * by loading() once both stacks are empty; downloads are taken from the stacks, never from
	 * here.
	 */
	public static Queue<ImageObject> allQueue;
	// 优先堆栈
	public static Stack<ImageObject> firstStack;
	// 次优先堆栈
	public static Stack<ImageObject> secondStack;
	// 是否正在加载
	public static boolean isloading = false;
	// 定时装载是否已经启动了
	public static boolean istimerstart = false;

	/**
	 * Runs downloads strictly one after another. loading() submits work here, and so does the
	 * corrupt-file retry in ishaveimage.
	 */
	public static ExecutorService singleThreadExecutor = Executors
			.newSingleThreadExecutor();
	// ===========预加载用的线程池=================
	public static ExecutorService cachedThreadPool = Executors
			.newCachedThreadPool();
	// =======================================================
	public ArrayList<Bitmap> mybitmap = new ArrayList<Bitmap>();

	public Context context;
	/**
	 * Screen size in pixels, read once in the constructor. Every sample size and thumbnail size in
	 * this class is derived from these two values.
	 */
	private int windowwidth;
	private int windowheight;
	static {
		// =============通过静态块儿来初始化所有的数据============
		// 初始化最大的缓存
		mMemoryCache = new LruCache<String, SoftReference<Bitmap>>(
				(int) (Runtime.getRuntime().maxMemory() / 16));
		// Filled only by preloadingImage and checked first by ishaveimage; unlike the other two
		// caches, it holds strong references.
		MCache = new LruCache<String, Bitmap>(
				(int) (Runtime.getRuntime().maxMemory() / 16)) {
			// The limit is in bytes, so each entry counts its bitmap's bytes.
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		// Neither this cache nor mMemoryCache overrides sizeOf, so each entry counts as 1 and
		// their limits, maxMemory/8 and maxMemory/16, act as entry counts. Soft references let the
		// garbage collector clear a bitmap or movie while its key stays, which is why every reader
		// checks get() for null.
		mGifCache = new LruCache<String, SoftReference<Movie>>(
				(int) (Runtime.getRuntime().maxMemory() / 8));
		// ================================================
		allQueue = new LinkedList<ImageObject>();
		// Pushed by addAllQueue and popped by loading(). Because these are stacks, the most recent
		// request of each grade is downloaded first.
		firstStack = new Stack<ImageObject>();
		secondStack = new Stack<ImageObject>();
	}

	/**
	 * Must run on a thread with a Looper, because the three Handler fields are built with the
	 * no-argument constructor during instance creation. Only the first instance builds the shared
	 * timer, and its task calls loading() on that instance. So while that timer is in use,
	 * downloads queued by any instance are reported through the first instance's handlers, screen
	 * size and bitmap list.
	 */
	public ImageLoading(Context context) {
		this.context = context;
		Resources resources = context.getResources();
		// 获取屏幕信息
		DisplayMetrics dm = resources.getDisplayMetrics();
		windowwidth = dm.widthPixels;
		windowheight = dm.heightPixels;
		// 定时装载下载队列
		if (timer == null) {
			timer = new CustomTimer(context) {
				@Override
				protected void MyUITask(Context context) {
					loading();
				}
			};
		}
	}

	/**
	 * Looks for the GIF in this order: mGifCache, a file at url, an asset named url, the
	 * ImageCache folder keyed by the url's last path segment, and finally the download queue. The
	 * view is tagged with url before any load, so a later download can check that the view still
	 * wants this url. A null, blank or literal "null" url shows the error icon.
	 */
	public void ishavegif(GIFView gifView, String url) {
		System.out.println("我我"+url);
		if (gifView != null) {
			// 判断地址是否有效
			if (url != null && !url.equals("null") && !url.equals("")) {
				// 判断动画是否已经在内存中了
				if (mGifCache.get(url) != null) {
					gifView.setTag(url);
					// The soft reference may already have been cleared; a null movie falls through
					// and is reloaded from disk.
					Movie movie = mGifCache.get(url).get();
					// 如果在内存中，直接拿内存中的
					if (movie != null) {
						gifView.setGifMovie(movie);
						return;
					}
				}
				gifView.setTag(url);
				// 判断是否是本地文件
				File urlfile = new File(url);

				// 本地存在
				if (urlfile.exists()) {
					Movie movie = Movie.decodeFile(url);
					// 加载本地的图片
					if (movie != null) {
						gifView.setTag(url);
						// 加入到缓存中
						SoftReference<Movie> sm = new SoftReference<Movie>(
								movie);
						mGifCache.put(url, sm);
						gifView.setGifMovie(movie);
					} else {
						gifView.setImageResource(R.mipmap.icon_error);
						gifView.setTag(url);
					}
				} else {
					// 判断表情是否是程序本地的静态表情
					try {
						// Reached only when url is not an existing file. open throws IOException
						// when no asset has that name, which sends control to the cache-folder
						// lookup; a movie that fails to decode leaves the view as it was.
						InputStream is = context.getResources().getAssets()
								.open(url);
						Movie movie = Movie.decodeStream(is);
						if (movie != null) {
							gifView.setTag(url);
							// 加入到缓存中
							SoftReference<Movie> sm = new SoftReference<Movie>(
									movie);
							mGifCache.put(url, sm);
							gifView.setGifMovie(movie);
						}
					} catch (IOException e) {
						// 不在assets里面，查找ImageCache，没有就加入下载队列
						String path = CacheUtilsMengQ.getCacheDir()
								+ "ImageCache/"
								+ url.substring(url.lastIndexOf("/") + 1,
										url.length());
						// The file name is the text after the last '/', so a/b/face.gif gives
						// face.gif; a url with no '/' uses the whole url.
						File file = new File(path);
						if (file.exists()) {
							Movie movie = Movie.decodeFile(path);
							// 加载本地的图片
							if (movie != null) {
								gifView.setTag(url);
								// 加入到缓存中
								SoftReference<Movie> sm = new SoftReference<Movie>(
										movie);
								mGifCache.put(url, sm);
								gifView.setGifMovie(movie);
							}
						} else {
							// Grade 2 is above 1, so addAllQueue puts this request on secondStack.
							ImageObject io = new ImageObject(gifView, url, 2);
							addAllQueue(io);
						}
					}
				}
			} else {
				gifView.setTag(url);
				gifView.setImageResource(R.mipmap.icon_error);
				gifView.setTag(url);
			}
		}
	}

	/**
	 * 判断是否有这张图片
	 * 
	 * @param imageView
	 * @param url
	 * @param width
	 * @param height
	 * @param grade
	 *            "0,直接加载;1,优先加载;2,后台加载"
	 * @param picType
	 */
	public void ishaveimage(ImageView imageView, String url, int width,
			int height, int grade, int picType) {
		// Copies are final so the anonymous Runnable in the corrupt-file retry can capture the
		// view.
		final ImageView imageview = imageView;
		final String Iurl = url;
		final int mgrade = grade;
		final int mwidth = width;
		final int mheight = height;
		// 判断该ImageView对象是否存在
		if (imageview != null) {
			// 判断是否有网络图片
			if (Iurl != null && !Iurl.equals("null") && !Iurl.trim().equals("")) {
				imageview.setTag(Iurl);
				Bitmap bitmap = null;
				// 1,判断该图片是否已经被平铺好了，
				if (width == 0 && height == 0) {
					// A sized request uses the key url;width;height, e.g. pic.jpg;200;100, so each
					// size is cached apart from the full image stored under the bare url. MCache,
					// filled by preloading, is checked before the soft-reference cache.
					if (MCache.get(url) == null) {
						if (mMemoryCache.get(url) != null) {
							bitmap = mMemoryCache.get(url).get();
						}
					} else {
						bitmap = MCache.get(url);
					}
				} else {
					if (MCache.get(url + ";" + width + ";" + height) == null) {
						if (mMemoryCache.get(url + ";" + width + ";" + height) != null) {
							bitmap = mMemoryCache.get(
									url + ";" + width + ";" + height).get();
						}
					} else {
						bitmap = MCache.get(url + ";" + width + ";" + height);
					}
				}
				// picType 3 ignores any cached copy and always decodes afresh.
				if (picType == 3)
				{
					bitmap = null;
				}
				// 2,直接加载平铺好的图片
				if (bitmap != null) {
					imageview.setImageBitmap(bitmap);
					imageview.setTag(Iurl);
				} else {
					// 3，判断该图片是否是本地文件
					File urlfile = new File(url);
					// A url that names an existing file is decoded synchronously on the caller's
					// thread.
					if (urlfile.exists()) {
						Options option = new Options();
						option.inPreferredConfig = Config.ARGB_8888;
						option.inSampleSize = 1;
						option.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(url, option);
						// Bytes the full image would take at 4 bytes per ARGB_8888 pixel. If the
						// bounds pass fails, both outs are -1, the size is 4, and no sampling is
						// applied.
						int mBitmapSize = option.outHeight * option.outWidth
								* 4;
						// With a 1080x1920 screen the threshold is 1,036,800. A 2000x3000 image
						// gives 24,000,000, and 24,000,000 / 2,073,600 is 11 by integer division,
						// so inSampleSize becomes 5. A 600x600 image (1,440,000) passes the test
						// but gives 0, which BitmapFactory treats as 1.
						if (mBitmapSize > windowwidth * windowheight * 0.5) {
							option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
						}
						option.inJustDecodeBounds = false;
						Bitmap tBitmap = null;
						// picType 3 decodes at full size without these options, and the bitmap is
						// recorded in mybitmap so gcbitmap can recycle it later.
						if (picType == 3)
						{
							tBitmap = BitmapFactory.decodeFile(url);
							mybitmap.add(tBitmap);
						}else
						{
						 tBitmap = BitmapFactory.decodeFile(url, option);
						}
						// 1,缩图，已经设置了最大值
						if (width != 0 && height != 0) {
							// 最大宽度是屏幕宽度的四分之一
							int MAX_WIDTH = windowwidth / 4;
							// 设置最大的宽度
							if (width > MAX_WIDTH) {
								// radio is MAX_WIDTH/width scaled by 10. With a 1080-pixel screen
								// MAX_WIDTH is 270, and a 400x300 request gives 6.75, so the
								// thumbnail is 270 by (int)(6.75*300)/10 = 202, keeping the
								// requested aspect ratio.
								double radio = (double) MAX_WIDTH / width * 10;
								bitmap = ThumbnailUtils.extractThumbnail(
										tBitmap, MAX_WIDTH, (int) (radio
												* height)
												/ 10,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								// A request no wider than a quarter of the screen gets exactly
								// width by height. ThumbnailUtils scales and centre-crops to that
								// size and, with OPTIONS_RECYCLE_INPUT, recycles the decoded
								// source.
								bitmap = ThumbnailUtils.extractThumbnail(
										tBitmap, width, height,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else if (width == 0 && height == 0) {
							// A 0x0 request keeps the whole decoded image with no thumbnail.
							bitmap = tBitmap;
						} else {
							// Exactly one side is given, so the other side comes from the screen
							// ratio. On a 1080x1920 screen SCALE_HEIGHT is (int)17.77 - 3 = 14. A
							// portrait image asked at height 500 (above 270) becomes 270x378 and a
							// landscape one 378x270; a request of 200 becomes 200x280 or 280x200.
							int MAX_WIDTH = windowwidth / 4;
							// 屏幕高宽比乘以10再减3，用于按比例裁剪
							int SCALE_HEIGHT = (int) ((double) windowheight / windowwidth * 10) - 3;
							int max = width > height ? width : height;
							if (max > MAX_WIDTH) {
								// 判断图片是哪个边长大，根据大的边长来进行裁剪
								if (option.outHeight > option.outWidth) {
									bitmap = ThumbnailUtils.extractThumbnail(
											tBitmap, MAX_WIDTH, MAX_WIDTH
													* SCALE_HEIGHT / 10,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} else {
									bitmap = ThumbnailUtils.extractThumbnail(
											tBitmap, MAX_WIDTH * SCALE_HEIGHT
													/ 10, MAX_WIDTH,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							} else {
								if (option.outHeight > option.outWidth) {
									bitmap = ThumbnailUtils.extractThumbnail(
											tBitmap, max, max * SCALE_HEIGHT
													/ 10,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} else {
									bitmap = ThumbnailUtils.extractThumbnail(
											tBitmap, max * SCALE_HEIGHT / 10,
											max,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							}
						}
						// 2,保存到内存
						if (bitmap != null) {
							SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
									bitmap);
							if (width == 0 && height == 0) {
								// The first bitmap stored under a key is kept, and later ones for
								// that key are dropped. A picType 3 bitmap stays out, as gcbitmap
								// recycles it.
								if (mMemoryCache.get(url) == null && picType != 3) {
									mMemoryCache.put(url, softBitmap);
								}
							} else {
								if (mMemoryCache.get(url + ";" + width + ";"
										+ height) == null) {
									mMemoryCache.put(
											url + ";" + width + ";" + height,
											softBitmap);
								}
							}
						}
						// The result is applied through setimagehandler rather than set on the
						// view here, so it reaches the view on a later turn of the handler's loop.
						// A null bitmap from a failed decode is still sent and, if the tag
						// matches, clears the view.
						ImageObject imageobject = new ImageObject(imageview,
								url, width, height, grade, picType);
						imageobject.setBitmap(bitmap);
						if (setimagehandler != null) {
							Message message = setimagehandler.obtainMessage(1,
									imageobject);
							setimagehandler.sendMessage(message);
						}
					} else {
						// 判断ImageCache里面是否有这张图片，没有的话就加入下载队列，下载到ImageCache下面
						String path = CacheUtilsMengQ.getCacheDir()
								+ "ImageCache/"
								+ url.substring(url.lastIndexOf("/") + 1,
										url.length());
						// Cache-folder lookup, using the url's last path segment as the file name.
						File file = new File(path);
						// A url with no file name (a user without a portrait) names the folder itself.
						if (file.isFile()) {
							Options option = new Options();
							option.inPreferredConfig = Config.ARGB_8888;
							option.inSampleSize = 1;
							option.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(path, option);
							int mBitmapSize = option.outHeight * option.outWidth
									* 4;
							if (mBitmapSize > windowwidth * windowheight * 0.5) {
								// Same sampling formula as the local-file branch above, so a cached
								// image looks as it did when downloaded.
								option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
							}
							option.inJustDecodeBounds = false;
							Bitmap tBitmap = null;
							try {
							if (picType == 3)
							{
								tBitmap = BitmapFactory.decodeFile(path);
								mybitmap.add(tBitmap);
							}else
							{
							 tBitmap = BitmapFactory.decodeFile(path, option);
							}
							// An undecodable file gives null rather than an exception.
							if (tBitmap == null) {
								throw new IOException("undecodable " + path);
							}
							} catch (Exception e) {
								// 缓存文件损坏，删除后重新下载
								file.delete();
								// The retry is submitted straight to singleThreadExecutor,
								// skipping the stacks, the deduplication in addAllQueue and the
								// isloading check. The method returns with the view unchanged
								// until the download reports back.
								final ImageObject imageobject = new ImageObject(
										imageview, url, width, height, grade,
										picType);
								singleThreadExecutor.submit(new Runnable() {
									@Override
									public void run() {
										downloading(imageobject);
									}
								});
								return;
							}
							// 1,缩图，已经设置了最大值
							if (width != 0 && height != 0) {
								// 最大宽度是屏幕宽度的四分之一
								int MAX_WIDTH = windowwidth / 4;
								// 设置最大的宽度
								if (width > MAX_WIDTH) {
									double radio = (double) MAX_WIDTH / width
											* 10;
									// Same sizing rules as the local-file branch, applied to the
									// cached file.
									bitmap = ThumbnailUtils
											.extractThumbnail(
													tBitmap,
													MAX_WIDTH,
													(int) (radio * height)
															/ 10,
													ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} else {
									bitmap = ThumbnailUtils
											.extractThumbnail(
													tBitmap,
													width,
													height,
													ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							} else if (width == 0 && height == 0) {
								bitmap = tBitmap;
							} else {
								int MAX_WIDTH = windowwidth / 4;
								// 屏幕高宽比乘以10再减3，用于按比例裁剪
								int SCALE_HEIGHT = (int) ((double) windowheight / windowwidth * 10) - 3;
								int max = width > height ? width : height;
								if (max > MAX_WIDTH) {
									// 判断图片是哪个边长大，根据大的边长来进行裁剪
									if (option.outHeight > option.outWidth) {
										bitmap = ThumbnailUtils
												.extractThumbnail(
														tBitmap,
														MAX_WIDTH,
														MAX_WIDTH
																* SCALE_HEIGHT
																/ 10,
														ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
									} else {
										bitmap = ThumbnailUtils
												.extractThumbnail(
														tBitmap,
														MAX_WIDTH * SCALE_HEIGHT
																/ 10, MAX_WIDTH,
														ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
									}
								} else {
									if (option.outHeight > option.outWidth) {
										bitmap = ThumbnailUtils.extractThumbnail(
												tBitmap, max, max
														* SCALE_HEIGHT / 10,
												ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
									} else {
										bitmap = ThumbnailUtils.extractThumbnail(
												tBitmap, max * SCALE_HEIGHT
														/ 10, max,
												ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
									}
								}
							}
							// 2,保存到内存
							if (bitmap != null) {
								SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
										bitmap);
								if (width == 0 && height == 0) {
									if (mMemoryCache.get(url) == null && picType != 3) {
										mMemoryCache.put(url, softBitmap);
									}
								} else {
									if (mMemoryCache.get(url + ";" + width
											+ ";" + height) == null) {
										mMemoryCache.put(
												url + ";" + width + ";"
														+ height, softBitmap);
									}
								}
							}
							ImageObject imageobject = new ImageObject(
									imageview, url, width, height, grade,
									picType);
							imageobject.setBitmap(bitmap);
							if (setimagehandler != null) {
								Message message = setimagehandler
										.obtainMessage(1, imageobject);
								setimagehandler.sendMessage(message);
							}
						} else {
							// The image is neither a local file nor a cached one, so it is queued;
							// grade 0 or 1 goes on firstStack and anything higher on secondStack.
							final ImageObject imageobject = new ImageObject(
									imageview, url, width, height, grade,
									picType);
							addAllQueue(imageobject);
						}
					}
				}
			} else {
				imageview.setTag(Iurl);
				// picType 1 gets the portrait placeholder and any other type gets the error icon;
				// no download is attempted.
				if (picType == 1) {
					imageview.setImageResource(R.mipmap.user_potrait);
					imageview.setTag(Iurl);
				} else {
					imageview.setImageResource(R.mipmap.icon_error);
					imageview.setTag(Iurl);
				}
			}
		}
	}

	/**
	 * 图片预加载
	 */
	public static void preloadingImage(final Context context,final String Iurl,final int width,final int height)
	{
		// Runs on the caller's thread only to pick a branch. Decoding happens on cachedThreadPool,
		// and the result goes into MCache under the same keys ishaveimage reads, without touching
		// any view. Iurl must not be null.
		Resources resources = context.getResources();
		// 获取屏幕信息
		DisplayMetrics dm = resources.getDisplayMetrics();
		final int windowwidth = dm.widthPixels;
		final int windowheight = dm.heightPixels;
		// The extension is the text after the last '.'. Only gif and GIF are skipped, so a url
		// with no dot is treated as a still image.
		String aftername = Iurl.split("\\.")[Iurl.split("\\.").length - 1];
		if (!aftername.equals("gif") && !aftername.equals("GIF")) {
			final String url = Iurl;
		// 1,首先判断是否是本地文件
		File urlfile = new File(url);
		if (urlfile.exists()) {
			cachedThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Options option = new Options();
					option.inPreferredConfig = Config.ARGB_8888;
					option.inSampleSize = 1;
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(url, option);
					int mBitmapSize = option.outHeight * option.outWidth
							* 4;
					if (mBitmapSize > windowwidth * windowheight * 0.5) {
						option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
					}
					option.inJustDecodeBounds = false;
					Bitmap tBitmap = null;
					try {
						// A decode exception is only printed. The null bitmap then yields no cache
						// entry, since ThumbnailUtils returns null for a null source.
						tBitmap = BitmapFactory.decodeFile(url, option);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Bitmap bitmap;
					// 1,缩图，已经设置了最大值
					if (width != 0 && height != 0) {
						// 最大宽度是屏幕宽度的四分之一
						int MAX_WIDTH = windowwidth / 4;
						// 设置最大的宽度
						if (width > MAX_WIDTH) {
							double radio = (double) MAX_WIDTH / width
									* 10;
							bitmap = ThumbnailUtils.extractThumbnail(
									tBitmap, MAX_WIDTH, (int) (radio
											* height)
											/ 10,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(
									tBitmap, width, height,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					} else if (width == 0 && height == 0) {
						bitmap = tBitmap;
					} else {
						int MAX_WIDTH = windowwidth / 4;
						// 屏幕高宽比乘以10再减3，用于按比例裁剪
						int SCALE_HEIGHT = (int) ((double) windowheight / windowwidth * 10) - 3;
						int max = width > height ? width : height;
						if (max > MAX_WIDTH) {
							// 判断图片是哪个边长大，根据大的边长来进行裁剪
							if (option.outHeight > option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(
										tBitmap, MAX_WIDTH, MAX_WIDTH
												* SCALE_HEIGHT / 10,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils.extractThumbnail(
										tBitmap, MAX_WIDTH * SCALE_HEIGHT
												/ 10, MAX_WIDTH,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else {
							if (option.outHeight > option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(
										tBitmap, max, max * SCALE_HEIGHT
												/ 10,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils.extractThumbnail(
										tBitmap, max * SCALE_HEIGHT / 10,
										max,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
					// 2,保存到内存
					if (bitmap != null) {
						if (width == 0 && height == 0) {
							// MCache keeps the first bitmap stored under a key; a later preload
							// for the same key is dropped.
							if (MCache.get(url) == null) {
								MCache.put(url, bitmap);
							}
						} else {
							if (MCache.get(url + ";" + width + ";"
									+ height) == null) {
								MCache.put(
										url + ";" + width + ";" + height,
										bitmap);
							}
						}
					}
				}
			});

		}else {
			// 判断本地缓存是否有这张图片
			String path = CacheUtilsMengQ.getCacheDir()
					+ "ImageCache/"
					+ url.substring(url.lastIndexOf("/") + 1,
							url.length());
			final File file = new File(path);
			// Only a file already in the cache folder is preloaded; a url that is neither local
			// nor cached is not downloaded here.
			if (file.exists()) {
				cachedThreadPool.submit(new Runnable() {
					@Override
					public void run() {
						Options option = new Options();
						option.inPreferredConfig = Config.ARGB_8888;
						option.inSampleSize = 1;
						option.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, option);
						int mBitmapSize = option.outHeight * option.outWidth
								* 4;
						if (mBitmapSize > windowwidth * windowheight * 0.5) {
							option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
						}
						option.inJustDecodeBounds = false;
						Bitmap tBitmap = null;
						tBitmap = BitmapFactory.decodeFile(path, option);
						Bitmap bitmap;
						// 1,缩图，已经设置了最大值
						if (width != 0 && height != 0) {
							// 最大宽度是屏幕宽度的四分之一
							int MAX_WIDTH = windowwidth / 4;
							// 设置最大的宽度
							if (width > MAX_WIDTH) {
								double radio = (double) MAX_WIDTH / width
										* 10;
								bitmap = ThumbnailUtils
										.extractThumbnail(
												tBitmap,
												MAX_WIDTH,
												(int) (radio * height)
														/ 10,
												ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils
										.extractThumbnail(
												tBitmap,
												width,
												height,
												ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else if (width == 0 && height == 0) {
							bitmap = tBitmap;
						} else {
							int MAX_WIDTH = windowwidth / 4;
							// 屏幕高宽比乘以10再减3，用于按比例裁剪
							int SCALE_HEIGHT = (int) ((double) windowheight / windowwidth * 10) - 3;
							int max = width > height ? width : height;
							if (max > MAX_WIDTH) {
								// 判断图片是哪个边长大，根据大的边长来进行裁剪
								if (option.outHeight > option.outWidth) {
									bitmap = ThumbnailUtils
											.extractThumbnail(
													tBitmap,
													MAX_WIDTH,
													MAX_WIDTH
															* SCALE_HEIGHT
															/ 10,
													ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} else {
									bitmap = ThumbnailUtils
											.extractThumbnail(
													tBitmap,
													MAX_WIDTH * SCALE_HEIGHT
															/ 10, MAX_WIDTH,
													ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							} else {
								if (option.outHeight > option.outWidth) {
									bitmap = ThumbnailUtils.extractThumbnail(
											tBitmap, max, max
													* SCALE_HEIGHT / 10,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								} else {
									bitmap = ThumbnailUtils.extractThumbnail(
											tBitmap, max * SCALE_HEIGHT
													/ 10, max,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								}
							}
						}
						// 2,保存到内存
						if (bitmap != null) {
								if (width == 0 && height == 0) {
									if (MCache.get(url) == null) {
										MCache.put(url, bitmap);
									}
								} else {
									if (MCache.get(url + ";" + width
											+ ";" + height) == null) {
										MCache.put(
												url + ";" + width + ";"
														+ height, bitmap);
									}
								}
						}
					}
				});
			}
		}
		}
	}
	/**
	 * 添加队列
	 * 
	 * @param imageobject
	 */
	private void addAllQueue(ImageObject imageobject) {
		// 添加队列的时候，先遍历一遍看集合中有没有
		Iterator<ImageObject> iterator = allQueue.iterator();
		// Drops earlier allQueue entries with the same url, as when a view is rebound to it again.
		// The stacks are not searched, so an older request for that url can still be popped and
		// downloaded.
		while (iterator.hasNext()) {
			if (iterator.next().url.equals(imageobject.url)) {
				iterator.remove();
			}
		}
		allQueue.add(imageobject);
		// Grades 0 and 1 both count as priority.
		if (imageobject.grade <= 1) {
			firstStack.push(imageobject);
		} else {
			secondStack.push(imageobject);
		}
		// istimerstart keeps a running timer from being started again; loading() clears the flag
		// when it stops the timer. If starting throws, a new timer, whose task also calls
		// loading(), replaces the shared one and is started.
		if (!istimerstart) {
			istimerstart = true;
			try {
				if (timer != null) {
					timer.startTask(500, 500);
				} else {
					timer = new CustomTimer(context) {
						@Override
						protected void MyUITask(Context context) {
							loading();
						}
					};
					timer.startTask(500, 500);
				}
			} catch (Exception e) {
				timer = new CustomTimer(context) {
					@Override
					protected void MyUITask(Context context) {
						loading();
					}
				};
				timer.startTask(500, 500);
			}
		}
	}

	/**
	 * 装载
	 */
	private void loading() {
		// isloading lets only one download run at a time on the single-thread executor.
		// downloading() clears it once a response code is handled, or when the download fails.
		if (!isloading) {
			// Whenever firstStack holds a request it is taken, so secondStack is reached only
			// after firstStack is empty.
			if (firstStack.size() > 0) {
				isloading = true;
				singleThreadExecutor.submit(new Runnable() {
					@Override
					public void run() {
						downloading(firstStack.pop());
					}
				});

			} else if (secondStack.size() > 0) {
				isloading = true;
				singleThreadExecutor.submit(new Runnable() {
					@Override
					public void run() {
						downloading(secondStack.pop());
					}
				});
			} else {
				// Both stacks are empty, so all request state is reset and the timer is stopped;
				// the next addAllQueue starts it again.
				allQueue.clear();
				firstStack.clear();
				secondStack.clear();
				timer.stopTask();
				istimerstart = false;
			}
		}
	}

	/**
	 * 执行下载
	 */
	private void downloading(ImageObject imageobject) {
		// 1.判断url地址是否存在
		try {
			// A malformed url, a connection failure or a timeout ends in the outer catch, which
			// only clears isloading so the next request can start.
			URL url = new URL(imageobject.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 2.设置请求方式
			conn.setRequestMethod("GET");
			// 3.设置连接超时
			conn.setConnectTimeout(5000);
			// 4.设置读取超时
			conn.setReadTimeout(5000);
			conn.setUseCaches(true);
			String aftername = imageobject.url.split("\\.")[imageobject.url
					.split("\\.").length - 1];
			// 4.开始请求
			if (conn.getResponseCode() != 404) {
				// Only a 404 takes the placeholder path. Any other code goes on to getInputStream,
				// which HttpURLConnection makes throw for error codes, ending in the outer catch.
				// The file is saved under the url's last path segment, in the folder given by
				// CacheImageDir.
				String saveName = MengQConfig.CacheImageDir
						+ imageobject.url.substring(
								imageobject.url.lastIndexOf("/") + 1,
								imageobject.url.length());
				// The download is written under a .tmp name and renamed afterwards, so the final
				// name appears only once the copy loop ends. The name is cut at the first '.' of
				// the whole saveName, so cache/b.c.png becomes cache/b.tmp.
				String reName = saveName.split("\\.")[0] + ".tmp";
				// 5.获取连接输入流
				InputStream is = conn.getInputStream();

				// 下载
				RandomAccessFile raf = new RandomAccessFile(reName, "rwd");
				// rwd mode writes each chunk's content to storage as it goes.
				raf.seek(0);
				byte[] buffer = new byte[1024 * 10];
				// Reads 10 KB chunks until the file reaches Content-Length or the stream ends; without
				// a Content-Length (-1, e.g. chunked), until the stream ends.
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

				// isloading is cleared before the view is notified, so the next timer call can
				// start another download while this result is handled.
				isloading = false;
				if (file.exists()) {
					// The queued view decides the branch, whatever the url's extension: message 2
					// targets gifView (ishavegif), and message 1 targets imageView (ishaveimage).
					if (imageobject.gifView == null) {
						// A view with no tag always takes the result.
						if (imageobject.imageView.getTag() != null) {
							try {
								// A tag that parses as an integer always takes the result.
								// Otherwise the result is delivered only when the tag equals the
								// queued url.
								Integer.parseInt(imageobject.imageView.getTag()
										.toString());
								if (setnetimagehandler != null) {
									imageobject.setPath(saveName);
									Message message = setnetimagehandler
											.obtainMessage(1, imageobject);
									setnetimagehandler.sendMessage(message);
								}
							} catch (Exception e) {
								if (imageobject.url.equals(imageobject.imageView.getTag())) {
									if (setnetimagehandler != null) {
										imageobject.setPath(saveName);
										Message message = setnetimagehandler
												.obtainMessage(1, imageobject);
										setnetimagehandler.sendMessage(message);
									}
								}
							}
						} else {
							if (setnetimagehandler != null) {
								imageobject.setPath(saveName);
								Message message = setnetimagehandler
										.obtainMessage(1, imageobject);
								setnetimagehandler.sendMessage(message);
							}
						}
					} else {
						// Same tag rules for a GIF view, sent as message 2.
						if (imageobject.gifView.getTag() != null) {
							try {
								Integer.parseInt(imageobject.gifView.getTag()
										.toString());
								if (setnetimagehandler != null) {
									imageobject.setPath(saveName);
									Message message = setnetimagehandler
											.obtainMessage(2, imageobject);
									setnetimagehandler.sendMessage(message);
								}
							} catch (Exception e) {
								if (imageobject.url.equals(imageobject.gifView.getTag())) {
									if (setnetimagehandler != null) {
										imageobject.setPath(saveName);
										Message message = setnetimagehandler
												.obtainMessage(2, imageobject);
										setnetimagehandler.sendMessage(message);
									}
								}
							}
						} else {
							if (setnetimagehandler != null) {
								imageobject.setPath(saveName);
								Message message = setnetimagehandler
										.obtainMessage(2, imageobject);
								setnetimagehandler.sendMessage(message);
							}
						}
					}
				}
				System.gc();
			} else {
				// On a 404, the same tag rules decide whether setnoimagehandler shows a
				// placeholder.
				isloading = false;
				if (imageobject.gifView == null) {
					if (imageobject.imageView.getTag() != null) {
						try {
							Integer.parseInt(imageobject.imageView.getTag()
									.toString());
							if (setnoimagehandler != null) {
								Message message = setnoimagehandler
										.obtainMessage(1, imageobject);
								setnoimagehandler.sendMessage(message);
							}
						} catch (Exception e) {
							if (imageobject.url.equals(imageobject.imageView.getTag())) {
								if (setnoimagehandler != null) {
									Message message = setnoimagehandler
											.obtainMessage(1, imageobject);
									setnoimagehandler.sendMessage(message);
								}
							}
						}
					} else {
						if (setnoimagehandler != null) {
							Message message = setnoimagehandler.obtainMessage(
									1, imageobject);
							setnoimagehandler.sendMessage(message);
						}
					}
				} else {
					if (imageobject.gifView.getTag() != null) {
						try {
							Integer.parseInt(imageobject.gifView.getTag()
									.toString());
							if (setnoimagehandler != null) {
								Message message = setnoimagehandler
										.obtainMessage(2, imageobject);
								setnoimagehandler.sendMessage(message);
							}
						} catch (Exception e) {
							if (imageobject.url.equals(imageobject.gifView.getTag())) {
								if (setnoimagehandler != null) {
									Message message = setnoimagehandler
											.obtainMessage(2, imageobject);
									setnoimagehandler.sendMessage(message);
								}
							}
						}
					} else {
						if (setnoimagehandler != null) {
							Message message = setnoimagehandler.obtainMessage(
									2, imageobject);
							setnoimagehandler.sendMessage(message);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isloading = false;
		}
	}

	/**
	 * Recycles every picType 3 bitmap this instance has decoded, then empties the list. Call it
	 * only once no view still shows them, since drawing a recycled bitmap throws.
	 */
	public void gcbitmap() {
		for (int i = 0; i < mybitmap.size(); i++) {
			// A file that failed to decode left null here.
			if (mybitmap.get(i) != null) {
				(mybitmap.get(i)).recycle();
			}
		}
		mybitmap.clear();
		System.gc();
	}

	/**
	 * Runs on the Looper of the thread that built this instance. Message 1 carries a downloaded
	 * still image: it is decoded from path, sized as in ishaveimage, cached, set, and the view is
	 * re-tagged with url. Message 2 carries a GIF, which is decoded into a Movie, cached and
	 * shown, or replaced by the error icon if decoding fails.
	 */
	private Handler setnetimagehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				ImageObject messageobject = (ImageObject) msg.obj;
				ImageView imageview = messageobject.imageView;
				// downloading() matched the tag before sending; here only a non-null tag is
				// required.
				if (imageview != null && imageview.getTag() != null) {
					String url = messageobject.url;
					String path = messageobject.path;
					int width = messageobject.width;
					int height = messageobject.height;
					int picType = messageobject.picType;
					Options option = new Options();
					option.inPreferredConfig = Config.ARGB_8888;
					option.inSampleSize = 1;
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, option);
					int mBitmapSize = option.outHeight * option.outWidth * 4;
					if (mBitmapSize > windowwidth * windowheight * 0.5) {
						option.inSampleSize = (int) ((mBitmapSize / (windowwidth * windowheight)) * 0.5);
					}
					option.inJustDecodeBounds = false;
					Bitmap tBitmap = null;
					// picType 3 again decodes at full size and is kept for gcbitmap.
					if (picType == 3)
					{
					tBitmap = BitmapFactory.decodeFile(path);
					mybitmap.add(tBitmap);
					}else
					{
						tBitmap = BitmapFactory.decodeFile(path, option);
					}
					Bitmap bitmap;
					// 1,缩图，已经设置了最大值
					if (width != 0 && height != 0) {
						// 最大宽度是屏幕宽度的四分之一
						int MAX_WIDTH = windowwidth / 4;
						// 设置最大的宽度
						if (width > MAX_WIDTH) {
							double radio = (double) MAX_WIDTH / width * 10;
							bitmap = ThumbnailUtils
									.extractThumbnail(
											tBitmap,
											MAX_WIDTH,
											(int) (radio * height)
													/ 10,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils
									.extractThumbnail(
											tBitmap,
											width,
											height,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					} else if (width == 0 && height == 0) {
						bitmap = tBitmap;
					} else {
						int MAX_WIDTH = windowwidth / 4;
						// 屏幕高宽比乘以10再减3，用于按比例裁剪
						int SCALE_HEIGHT = (int) ((double) windowheight / windowwidth * 10) - 3;
						int max = width > height ? width : height;
						if (max > MAX_WIDTH) {
							// 判断图片是哪个边长大，根据大的边长来进行裁剪
							if (option.outHeight > option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
										MAX_WIDTH,
										MAX_WIDTH * SCALE_HEIGHT / 10,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
										MAX_WIDTH * SCALE_HEIGHT / 10,
										MAX_WIDTH,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						} else {
							if (option.outHeight > option.outWidth) {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
										max,
										max * SCALE_HEIGHT / 10,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							} else {
								bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
										max * SCALE_HEIGHT / 10, max,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
					// 2,保存到内存并设置
					if (bitmap != null) {
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
								bitmap);
						if (width == 0 && height == 0) {
							if (mMemoryCache.get(url) == null && picType != 3) {
								mMemoryCache.put(url, softBitmap);
							}
						} else {
							if (mMemoryCache.get(url + ";" + width + ";"
									+ height) == null) {
								mMemoryCache.put(
										url + ";" + width + ";" + height,
										softBitmap);
							}
						}
						imageview.setImageBitmap(bitmap);
						imageview.setTag(url);
					}
				}
				break;
			case 2:
				ImageObject moimageobject = (ImageObject) msg.obj;
				GIFView gifView = moimageobject.gifView;
				Movie movie = Movie.decodeFile(moimageobject.path);
				if (movie != null) {
					// 加入到缓存中
					SoftReference<Movie> sm = new SoftReference<Movie>(movie);
					// Cached by url, so the next ishavegif call for it finds the movie in memory.
					mGifCache.put(moimageobject.url, sm);
					gifView.setGifMovie(movie);
					gifView.setTag(moimageobject.url);

				}else {
					gifView.setImageResource(R.mipmap.icon_error);
					gifView.setTag(moimageobject.url);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Receives the bitmaps that ishaveimage decoded itself. It only applies them, because the
	 * sender has already cached them.
	 */
	private Handler setimagehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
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
	/**
	 * Handles 404s. Message 1 builds a placeholder, the portrait for picType 1 and the error icon
	 * otherwise, sizes it by the same rules as the other paths and caches it under the request's
	 * key. While that entry lasts, ishaveimage shows the placeholder for that url instead of
	 * downloading again. Message 2 shows the error icon in the GIF view.
	 */
	private Handler setnoimagehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				ImageObject messageobject = (ImageObject) msg.obj;
				ImageView imageview = messageobject.imageView;
				Bitmap bitmap = null;
				Bitmap tBitmap;
				if (messageobject.picType == 1) {
					tBitmap = BitmapFactory.decodeResource(context.getResources(),
							R.mipmap.user_potrait);
				} else {
					tBitmap = BitmapFactory.decodeResource(context.getResources(),
							R.mipmap.icon_error);
				}
				if (messageobject.width != 0 && messageobject.height != 0) {
					int imgwidth = windowwidth / 4;
					// gesl plays the role of radio in the other paths: with a 1080-pixel screen
					// and a 400x300 request it is 6.75, giving 270x202. It is computed before the
					// width test but used only when width exceeds a quarter of the screen.
					double gesl = ((double) imgwidth / messageobject.width) * 10;
					int imghei = (int) (messageobject.height * gesl) / 10;
					if (messageobject.width > imgwidth) {
						bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
								imgwidth, imghei,
								ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					} else {
						bitmap = ThumbnailUtils
								.extractThumbnail(
										tBitmap,
										messageobject.width,
										messageobject.height,
										ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					}
				} else if (messageobject.width == 0
						&& messageobject.height == 0) {
					bitmap = tBitmap;
				} else {
					int MAX_WIDTH = windowwidth / 4;
					int SCALE_HEIGHT = (int) ((double) windowheight / windowwidth * 10) - 3;
					int max = messageobject.width > messageobject.height ? messageobject.width
							: messageobject.height;
					// Orientation is read from the placeholder bitmap itself, since no bounds pass
					// was run.
					if (max > MAX_WIDTH) {
						// 判断图片是哪个边长大，根据大的边长来进行裁剪
						if (tBitmap.getHeight() > tBitmap.getWidth()) {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
									MAX_WIDTH, MAX_WIDTH * SCALE_HEIGHT / 10,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
									MAX_WIDTH * SCALE_HEIGHT / 10, MAX_WIDTH,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					} else {
						if (tBitmap.getHeight() > tBitmap.getWidth()) {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
									max, max * SCALE_HEIGHT / 10,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						} else {
							bitmap = ThumbnailUtils.extractThumbnail(tBitmap,
									max * SCALE_HEIGHT / 10, max,
									ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						}
					}
				}
				// 保存到内存并设置
				if (bitmap != null) {
					SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(
							bitmap);
					if (messageobject.width == 0 && messageobject.height == 0) {
						if (mMemoryCache.get(messageobject.url) == null) {
							mMemoryCache.put(messageobject.url, softBitmap);
						}
					} else {
						if (mMemoryCache.get(messageobject.url + ";"
								+ messageobject.width + ";"
								+ messageobject.height) == null) {
							mMemoryCache.put(messageobject.url + ";"
									+ messageobject.width + ";"
									+ messageobject.height, softBitmap);
						}
					}
					imageview.setImageBitmap(bitmap);
					imageview.setTag(messageobject.url);
				}
				break;
			case 2:
				ImageObject moimageobject = (ImageObject) msg.obj;
				GIFView gifView = moimageobject.gifView;
				gifView.setImageResource(R.mipmap.icon_error);
				gifView.setTag(moimageobject.url);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Holds one request as it moves through the queue and the handlers. The first constructor
	 * serves ImageView requests. The second, for GIFs, leaves imageView null and width, height and
	 * picType 0, and downloading() tells the two apart by whether gifView is null. bitmap is set
	 * only on the setimagehandler path, and path only after a download; as an inner class, each
	 * instance holds its ImageLoading.
	 */
	class ImageObject {
		private String path;
		private ImageView imageView;
		private String url;
		private Bitmap bitmap;
		private int width;
		private int height;
		private int grade;
		private int picType;
		private GIFView gifView;

		ImageObject(ImageView imageView, String url, int width, int height,
				int grade, int picType) {
			this.imageView = imageView;
			this.url = url;
			this.width = width;
			this.height = height;
			this.grade = grade;
			this.picType = picType;
		}

		/**
		 * Leaving imageView null makes downloading() send message 2 for this request.
		 */
		ImageObject(GIFView gifView, String url, int grade) {
			this.grade = grade;
			this.gifView = gifView;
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

	public void setcanseeimage(String postion) {

	}

	public void setVisibilityShow(ImageView imageView) {
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE also removes the view from layout, unlike INVISIBLE.
	 */
	public void setVisibilityDisShow(ImageView imageView) {
		imageView.setVisibility(View.GONE);
	}

}
