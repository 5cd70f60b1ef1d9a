/*
 * Runs app services for real inside Robolectric tests and records each activity start that passes
 * through execStartActivity. Starting or binding an explicit intent goes through service(), which
 * first destroys any service the app has stopped since the last look. It then reuses the
 * controller stored under the service's class name, or builds and creates a new one, so a start
 * and a later bind reach the same instance. The services map and launches list are static, so they
 * outlive any one instrumentation object and other test classes can read them.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/** Plays the system's part that Robolectric leaves out: services really run, and each started activity is queued with its caller. */
@Implements(Instrumentation.class)
public class PhoneInstrumentation extends ShadowInstrumentation {
	/**
	 * Running service controllers keyed by class name. An entry is added only after a successful
	 * build and is removed only by stop().
	 */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * One entry per activity start: the calling activity, the intent and the request code, in call
	 * order.
	 */
	static final List<Object[]> launches = new ArrayList<>();
	private static int startId;

	/**
	 * Looks the service up by the intent's component class, so the intent must be explicit. An
	 * unknown class name becomes an IllegalStateException.
	 */
	static Service service(Intent intent) {
		// Draining stops first means a service stopped earlier is not found in the map, and a new
		// one is built and created.
		destroyStopped(); // this start or bind gets a fresh service
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, c);
			c.create();
		}
		return c.get();
	}

	/** Destroys each service that the app stopped since the last look. */
	static void destroyStopped() {
		// Robolectric only records stopService calls. Each recorded intent is taken off the
		// application's queue here and its controller destroyed, until the queue returns null.
		for (Intent stopped; (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null;) stop(stopped);
	}

	static void stop(Intent intent) {
		// A class that was never started here, or was already destroyed, leaves the map unchanged
		// and nothing is destroyed.
		ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
		if (c != null) c.destroy();
	}

	@Override
	protected ComponentName startService(Intent intent) {
		// The super call runs first so the shadow still records the start and returns its
		// component name.
		ComponentName name = super.startService(intent);
		// Implicit intents are not delivered. startId is pre-incremented, so the first delivered
		// start gets id 1 and each later start in the process gets the next number.
		if (intent.getComponent() != null) service(intent).onStartCommand(intent, 0, ++startId);
		return name;
	}

	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
		// For an explicit intent, the connection receives the real service's onBind binder instead
		// of the shadow's default.
		if (intent.getComponent() == null) return super.getServiceConnectionDataWrapper(intent);
		IBinder binder = service(intent).onBind(intent);
		return new ServiceConnectionDataWrapper(intent.getComponent(), binder);
	}

	@Override
	protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
			Intent intent, int requestCode, Bundle options) {
		// Recorded before delegating, so the launch is kept even if the super call throws.
		launches.add(new Object[] {target, intent, requestCode});
		return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
	}
}
