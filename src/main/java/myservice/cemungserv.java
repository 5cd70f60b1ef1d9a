/*
 * A Service whose onBind returns null, so no client that binds to it gets a binder.
 */
package myservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 地图页面启动和停止的会话服务（只被启动和停止，不绑定）
 */
public class cemungserv extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
