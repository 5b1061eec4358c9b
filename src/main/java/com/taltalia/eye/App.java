package com.taltalia.eye;

import android.app.Application;

import com.Player.Core.PlayerClient;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.common.config.AppConfig;

import java.io.File;

/**
 * Starts the camera SDK: ClientCore keeps the device list in a local file under the app's files
 * dir (no account needed), and one PlayerClient serves the probes.
 */
public class App extends Application {
	private static App instance;
	private PlayerClient client;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ClientCore core = ClientCore.getInstance();
		core.setupHost(this, AppConfig.serverHost, AppConfig.serverPort, AppConfig.clientId, AppConfig.langId,
			AppConfig.customFlag, AppConfig.clientVer, "");
		core.setLocalList(true);
		core.localFilePath = new File(getFilesDir(), AppConfig.localListFile).getAbsolutePath();
		client = new PlayerClient();
	}

	public PlayerClient getClient() {
		return client;
	}
}
