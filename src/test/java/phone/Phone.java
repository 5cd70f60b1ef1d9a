package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The phone that the app runs on: it launches activities as they are started, hands results back, and lets a user look, type, tap and grant. */
public class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/** Intents for other apps (installer, settings, camera): the phone only notes them. */
	public final List<Intent> outside = new ArrayList<>();
	private int toastsSeen;
	private ShadowActivity.PermissionsRequest answered;

	public Phone() {
		PhoneInstrumentation.services.clear();
		PhoneInstrumentation.launches.clear();
		// its media player plays every sound (the message tone, voice clips) as a clip of a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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
		Intent stopped;
		while ((stopped = shadowOf(app).getNextStoppedService()) != null) PhoneInstrumentation.stop(stopped);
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

	/** Every window on the screen, the top-most first. */
	public List<View> windows() {
		List<View> w = new ArrayList<>();
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String n : g.getViewRootNames()) {
			View v = g.getRootView(n);
			if (v != null && v.isShown()) w.add(0, v);
		}
		return w;
	}

	/** The shown view whose id name or text is key, in the top-most window that has one. */
	public View find(String key) {
		for (View w : windows()) {
			View v = find(w, key);
			if (v != null) return v;
		}
		return null;
	}

	private View find(View v, String key) {
		if (!v.isShown()) return null;
		if (v.getId() > 0) {
			try {
				if (key.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
			} catch (RuntimeException e) {
				// an id that has no name
			}
		}
		if (v instanceof TextView && key.equals(((TextView) v).getText().toString())) return v;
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

	/** Taps the view with this id name or text (a list row is tapped as a row). */
	public void tap(String key) {
		View v = need(key), row = v.hasOnClickListeners() ? null : row(v);
		if (row != null) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
			run(100);
			return;
		}
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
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

	public void type(String key, String text) {
		((EditText) need(key)).setText(text);
		run(50);
	}

	public void back() {
		top().onBackPressed();
		run(100);
	}

	/** The texts that the screen shows, window by window, and the latest toast when one showed since the last look. */
	public String screen() {
		StringBuilder b = new StringBuilder();
		Activity a = top();
		b.append("[").append(a == null ? "no activity" : a.getClass().getName()).append("]\n");
		for (View w : windows()) texts(w, b);
		List<Toast> t = shadowOf(app).getShownToasts();
		if (t.size() > toastsSeen) b.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		toastsSeen = t.size();
		return b.toString();
	}

	private void texts(View v, StringBuilder b) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence s = ((TextView) v).getText();
			if (s.length() == 0 && v instanceof EditText) s = "(" + ((EditText) v).getHint() + ")";
			if (s != null && s.length() > 0) b.append(v instanceof EditText ? "edit: " : v.isClickable() ? "button: " : "").append(s).append('\n');
		}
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
