// Stand-in for the map SDK's location client: startLocation reports, on the main thread, the
// position that Android's LocationManager last knows (error code 0), or error 12 (no permission)
// / 13 (no position known).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private boolean started;

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void startLocation() {
		started = true;
		handler.post(new Runnable() {
			public void run() {
				if (!started || listener == null)
					return;
				Location best = null;
				int code = 13;
				try {
					LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					for (String p : lm.getAllProviders()) {
						Location l = lm.getLastKnownLocation(p);
						if (l != null && (best == null || l.getTime() > best.getTime()))
							best = l;
					}
				} catch (SecurityException e) {
					code = 12;
				}
				listener.onLocationChanged(new AMapLocation(best, best != null ? 0 : code));
			}
		});
	}

	public void stopLocation() {
		started = false;
	}

	public void onDestroy() {
		started = false;
		listener = null;
	}
}
