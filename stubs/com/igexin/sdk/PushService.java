// Stand-in for the GeTui push SDK's PushService (the SDK is not served): the SDK's long-running
// service, which the app declares under its own name. Plain: it keeps running and binds nothing.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
