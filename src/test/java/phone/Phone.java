package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The phone that the app runs on: it launches activities as they are started, hands results back, and lets a user look, type, tap and grant. */
public class Phone {
	/** The phone that runs now (the one that finishAffinity() reaches). */
	static Phone current;
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Intents for other apps (installer, settings, camera): the phone only notes them. */
	public final List<Intent> outside = new ArrayList<>();
	private int toastsSeen;
	private final List<Notification> noticesSeen = new ArrayList<>();
	private ShadowActivity.PermissionsRequest answered;
	private final Media media = new Media();
	private NetworkInfo network;

	/** The phone's media store as an app of targetSdk 28 has it: it keeps the file path that the app names for a camera (Robolectric's refuses one). */
	static class Media extends ContentProvider {
		final Map<Uri, String> paths = new HashMap<>();
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues v) {
			Uri row = ContentUris.withAppendedId(uri, paths.size() + 1);
			paths.put(row, v.getAsString(MediaStore.MediaColumns.DATA));
			return row;
		}
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	public Phone() {
		current = this;
		PhoneInstrumentation.services.clear();
		PhoneInstrumentation.launches.clear();
		// its media player plays every sound (the message tone, voice clips) as a clip of a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		// it has a camera app, which takes pictures and videos
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		for (String a : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE })
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(a), camera);
	}

	/** Starts the launcher activity of the manifest, as the home screen does. */
	public Phone start() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(i, -1);
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void launch(Intent intent, int requestCode) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (name == null || !name.startsWith("activity.")) {
			outside.add(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int k = stack.size() - 1; k >= 0; k--)
				if (stack.get(k).get().getClass().getName().equals(name)) {
					while (stack.size() > k) close(stack.size() - 1, false);
					break;
				}
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
			stack.add(c);
			requestCodes.add(requestCode);
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void close(int k, boolean deliver) {
		ActivityController<? extends Activity> c = stack.remove(k);
		int code = requestCodes.remove(k);
		Activity a = c.get();
		if (!a.isDestroyed()) c.pause().stop().destroy();
		if (deliver && code >= 0 && k > 0) {
			ShadowActivity s = shadowOf(a);
			shadowOf(stack.get(k - 1).get()).callOnActivityResult(code, s.getResultCode(), s.getResultIntent());
		}
	}

	/** Lets the phone run for ms of real time: the main looper, the started and finished activities, stopped services. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			step();
			if (System.currentTimeMillis() >= end) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs until the condition holds, at most ms; says whether it held. */
	public boolean until(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			run(40);
			if (cond.getAsBoolean()) return true;
		}
		return cond.getAsBoolean();
	}

	private void step() {
		while (!PhoneInstrumentation.launches.isEmpty()) {
			Object[] l = PhoneInstrumentation.launches.remove(0);
			launch((Intent) l[1], (Integer) l[2]);
		}
		PhoneInstrumentation.destroyStopped();
		boolean closed = false;
		for (int k = stack.size() - 1; k >= 0; k--)
			if (stack.get(k).get().isFinishing() || stack.get(k).get().isDestroyed()) {
				close(k, true);
				closed = true;
			}
		if (closed && !stack.isEmpty()) {
			Activity a = top();
			if (!a.isFinishing()) stack.get(stack.size() - 1).restart().start().resume();
		}
	}

	/** The user allows every permission that the app asks for now. */
	public boolean grant() {
		Activity a = top();
		ShadowActivity.PermissionsRequest r = a == null ? null : shadowOf(a).getLastRequestedPermission();
		if (r == null || r == answered) return false;
		answered = r;
		shadowOf(app).grantPermissions(r.requestedPermissions);
		int[] g = new int[r.requestedPermissions.length];
		Arrays.fill(g, PackageManager.PERMISSION_GRANTED);
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", g);
		shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, answer);
		run(100);
		return true;
	}

	/** The windows that the user sees, the top-most first: the top activity's and the dialogs and popups above it. */
	public List<View> windows() {
		List<View> w = new ArrayList<>(), screens = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) screens.add(c.get().getWindow().getDecorView());
		View top = top() == null ? null : top().getWindow().getDecorView();
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String n : g.getViewRootNames()) {
			View v = g.getRootView(n);
			if (v == top) w.clear();
			if (v != null && v.isShown() && (v == top || !screens.contains(v))) w.add(0, v);
		}
		return w;
	}

	/** The shown view whose id name or text is key, in the top-most window that has one; a window that takes every touch (a
	 * dialog) hides the windows beneath it. */
	public View find(String key) {
		for (View w : windows()) {
			View v = find(w, key);
			int flags = ((WindowManager.LayoutParams) w.getLayoutParams()).flags;
			if (v != null || (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) return v;
		}
		return null;
	}

	private View find(View v, String key) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() > 0) {
			try {
				if (key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
			} catch (RuntimeException e) {
				// an id that has no name
			}
		}
		if (v instanceof TextView && key.equals(((TextView) v).getText().toString())) return v;
		if (key.contentEquals(String.valueOf(v.getContentDescription()))) return v; // e.g. a marker of the map
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), key);
				if (f != null) return f;
			}
		return null;
	}

	public View need(String key) {
		View v = find(key);
		if (v == null) throw new AssertionError("not on the screen: " + key + "\n" + screen());
		return v;
	}

	/** Taps the view with this id name, text or description: the touch goes to the nearest clickable view that holds it within
	 * its list row, else to the row (as a row, or by its own listener). */
	public void tap(String key) {
		View v = need(key), row = row(v);
		while (!v.isClickable() && v != row && v.getParent() instanceof View) v = (View) v.getParent();
		if (v == row && !row.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else v.performClick();
		run(100);
	}

	public void longTap(String key) {
		View v = need(key), row = row(v);
		if (row != null) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performLongClick();
		}
		run(100);
	}

	/** The list row that holds v, or null when v is in no list. */
	private static View row(View v) {
		for (View p = v; p.getParent() instanceof View; p = (View) p.getParent())
			if (p.getParent() instanceof AdapterView) return p;
		return null;
	}

	/** Touches the view at a point given as fractions of its size (e.g. a part of a drawn bar). */
	public void touch(String key, float fx, float fy) {
		View v = need(key);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() * fx, v.getHeight() * fy, 0));
		run(200);
	}

	/** Holds the view for ms and lets go (the voice button; the microphone records meanwhile). */
	public void hold(String key, long ms) {
		View v = need(key);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		run(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		run(100);
	}

	/** Answers the latest request to the gallery, the camera or the video camera with this file: the gallery hands it over, a
	 * camera writes it where the app asked (a video of this many seconds). */
	public void answer(String path, int seconds) throws Exception {
		List<String> asks = Arrays.asList(Intent.ACTION_PICK, MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
		Intent ask = null;
		for (Intent i : outside) if (asks.contains(i.getAction())) ask = i;
		if (ask == null) throw new AssertionError("no request to the gallery or a camera");
		outside.remove(ask);
		Intent result = null;
		if (ask.getAction().equals(Intent.ACTION_PICK)) result = new Intent().setData(Uri.fromFile(new File(path)));
		else {
			String out = media.paths.get((Uri) ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
			Files.copy(Paths.get(path), Paths.get(out), StandardCopyOption.REPLACE_EXISTING);
			if (ask.getAction().equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
				ShadowMediaMetadataRetriever.addMetadata(out, MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
				ShadowMediaMetadataRetriever.addFrame(out, 10, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
			}
		}
		shadowOf(top()).receiveResult(ask, Activity.RESULT_OK, result);
		run(100);
	}

	/** Taps a notification in the shade: the button with this id name or text on it, else the notification that shows this
	 * text (its PendingIntent is sent; one that cancels itself goes). */
	public void tapNotice(String key) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] all = shadowOf(nm).getActiveNotifications();
		for (int i = all.length - 1; i >= 0; i--) {
			Notification n = all[i].getNotification();
			View v = n.contentView == null ? null : find(n.contentView.apply(app, null), key);
			if (v == null && !key.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
					&& !key.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) continue;
			while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
			if (v != null) v.performClick();
			else {
				if (n.contentIntent != null) n.contentIntent.send();
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(all[i].getTag(), all[i].getId());
			}
			run(100);
			return;
		}
		throw new AssertionError("no notification: " + key);
	}

	/** Follows a link of the web page on the screen, as a tap on it in the page does. */
	public void link(String url) {
		WebView w = web();
		if (w == null) throw new AssertionError("no web page on the screen");
		WebViewClient c = shadowOf(w).getWebViewClient();
		if (c == null || !c.shouldOverrideUrlLoading(w, url)) w.loadUrl(url);
		run(100);
	}

	/** Closes the app: every screen and service ends, after what the screens had in flight lands (storage and preferences stay). */
	public void close() {
		for (ActivityController<? extends Activity> c : stack) c.get().finish();
		run(500);
		for (ServiceController<?> s : PhoneInstrumentation.services.values()) s.destroy();
		PhoneInstrumentation.services.clear();
	}

	/** Restarts the app: it closes, and the launcher starts it again. */
	public Phone restart() {
		close();
		return start();
	}

	/** The network goes away (false) or comes back (true), and the system tells the app. */
	public void network(boolean on) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		if (!on && cm.getActiveNetworkInfo() != null) network = cm.getActiveNetworkInfo();
		if (!on || network != null) shadowOf(cm).setActiveNetworkInfo(on ? network : null);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	/** Delivers a system broadcast as a phone does: to each receiver registered for it, with the activity that registered it
	 * (Robolectric would hand it the activity's base context). */
	public void broadcast(String action) {
		Intent i = new Intent(action);
		for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers()))
			if (w.intentFilter.hasAction(action)) {
				Context to = w.context;
				for (ActivityController<? extends Activity> c : stack) if (c.get().getBaseContext() == w.context) to = c.get();
				w.broadcastReceiver.onReceive(to, i);
			}
		run(100);
	}

	/** Types the text into the box, in place of what it held, a character at a time as on a keyboard. */
	public void type(String key, String text) {
		EditText e = (EditText) need(key);
		e.setText("");
		for (char c : text.toCharArray()) e.append(String.valueOf(c));
		run(50);
	}

	/** Presses back: it goes to the top-most dialog or popup, else to the top activity. */
	public void back() {
		List<View> shown = windows();
		View w = shown.isEmpty() ? null : shown.get(0);
		if (w == null || w == top().getWindow().getDecorView()) top().onBackPressed();
		else {
			w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		run(100);
	}

	/** The texts that the screen shows, window by window, the address of its web page, the latest toast when one showed
	 * since the last look, and each notification posted since then. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		Activity a = top();
		b.append("[").append(a == null ? "no activity" : a.getClass().getName()).append("]\n");
		for (View w : windows()) texts(w, b);
		WebView web = web();
		if (web != null) b.append("web: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
		List<Toast> t = shadowOf(app).getShownToasts();
		if (t.size() > toastsSeen) b.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toastsSeen = t.size();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (!noticesSeen.contains(n)) {
				noticesSeen.add(n);
				b.append("notice: ").append(notice(n).trim().replace('\n', ' ')).append('\n');
			}
		return b.toString();
	}

	/** A notification's title and text, or the texts of its own layout. */
	private String notice(Notification n) {
		StringBuilder b = new StringBuilder();
		if (n.contentView != null) texts(n.contentView.apply(app, null), b);
		else b.append(n.extras.getCharSequence(Notification.EXTRA_TITLE, "")).append('\n').append(n.extras.getCharSequence(Notification.EXTRA_TEXT, ""));
		return b.toString();
	}

	/** The web view on the screen, or null. */
	private WebView web() {
		for (View w : windows()) {
			List<View> all = new ArrayList<>(List.of(w));
			for (int i = 0; i < all.size(); i++) {
				if (all.get(i) instanceof WebView) return (WebView) all.get(i);
				if (all.get(i) instanceof ViewGroup)
					for (int k = 0; k < ((ViewGroup) all.get(i)).getChildCount(); k++) all.add(((ViewGroup) all.get(i)).getChildAt(k));
			}
		}
		return null;
	}

	private void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence s = ((TextView) v).getText();
			if (s.length() == 0 && v instanceof EditText) s = "(" + ((EditText) v).getHint() + ")";
			if (s != null && s.length() > 0) b.append(v instanceof EditText ? "edit: " : v.isClickable() ? "button: " : "").append(s).append('\n');
		} else if (v.isClickable() && v.getContentDescription() != null) b.append("button: [").append(v.getContentDescription()).append("]\n"); // e.g. a marker
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	/** The latest toast's text, or null. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Draws every window into a PNG. */
	public void shot(File png) throws Exception {
		List<View> w = windows();
		if (w.isEmpty()) return;
		View root = w.get(w.size() - 1);
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (int i = w.size() - 1; i >= 0; i--) {
			int[] at = new int[2];
			w.get(i).getLocationOnScreen(at);
			c.save();
			c.translate(at[0], at[1]);
			w.get(i).draw(c);
			c.restore();
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
