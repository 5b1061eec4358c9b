/*
 * Receives the outcome of DeviceManager.modifyDevice during a save. Failure shows a toast and
 * reports -1 to the observer's reply Handler. Success posts what 0 to the activity's handler, with
 * the probed channel count in arg1 and the shown count in arg2.
 */
package com.taltalia.eye.device.view;

import android.os.Message;

import com.taltalia.eye.dev.entity.DeviceProbeResult;
import com.taltalia.eye.publico.listener.impl.LoadListenerImpl;
import com.taltalia.eye.publico.util.HandlerUtil;
import com.tsvms.eye.R;

class SaveLoadListener extends LoadListenerImpl {

	final SaveObserver observer;
	final DeviceProbeResult result;

	SaveLoadListener(SaveObserver observer, DeviceProbeResult deviceProbeResult) {
		this.observer = observer;
		result = deviceProbeResult;
	}

	@Override
	public void onFailed(Object object) {
		super.onFailed(object);
		observer.activity.showToast(observer.activity.getString(R.string.modify_fail));
		HandlerUtil.sendMessage(observer.handler, -1);
	}

	@Override
	public void onSuccess(Object object) {
		super.onSuccess(object);
		String channelCount = observer.activity.getInputText(observer.activity.channelEdit);
		// A null probe result counts as 0 channels, which makes the handler skip the channel sync.
		int maxChannel = result == null ? 0  : result.getChannelCount();
		Message msg = new Message();
		msg.what = 0;
		msg.arg1 = maxChannel;
		msg.arg2 = Integer.parseInt(channelCount);
		msg.obj = observer.handler;
		observer.activity.handler.sendMessage(msg);
	}

}
