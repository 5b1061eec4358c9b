/*
 * Receives a save's probe result on the main thread and starts DeviceManager.modifyDevice on the
 * activity's device, with a SaveLoadListener that carries that result.
 */
package com.taltalia.eye.device.view;

import android.os.Handler;

import com.taltalia.eye.dev.entity.DeviceProbeResult;
import com.taltalia.eye.publico.util.HandlerUtil;
import com.taltalia.eye.sdk.device.manager.DeviceManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

class SaveObserver implements Observer<DeviceProbeResult> {

	final AddDeviceActivity activity;
	final Handler handler;

	SaveObserver(AddDeviceActivity activity, Handler replyHandler) {
		this.activity = activity;
		this.handler = replyHandler;
	}

	@Override
	public void onSubscribe(Disposable d) {

	}

	@Override
	public void onNext(final DeviceProbeResult deviceProbeResult) {
		DeviceManager.getInstance().modifyDevice(activity.device, new SaveLoadListener(this, deviceProbeResult));
	}

	@Override
	public void onError(Throwable e) {
		// An error in the probe ends the save with -1 to the reply Handler.
		HandlerUtil.sendMessage(handler, -1);
	}

	@Override
	public void onComplete() {
	}

}
