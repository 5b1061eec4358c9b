package com.taltalia.eye.push.entity;

import com.taltalia.eye.push.getui.PushPayload;

import java.io.Serializable;

/**
 * One alarm as both push receivers hand it to AlarmMessageDispatcher.
 */
public class AlarmMessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int alarmEvent;
	public String cameraName;
	public String alarmTime;
	public String alarmTitle;
	public String alarmContent;

	public AlarmMessageInfo() {
	}

	/** From a GeTui payload: aps.alert gives title and content when present. */
	public AlarmMessageInfo(PushPayload payload) {
		alarmEvent = payload.AlarmEvent;
		cameraName = payload.CameraName;
		alarmTime = payload.AlarmTime;
		if (payload.aps != null && payload.aps.alert != null) {
			alarmTitle = payload.aps.alert.title;
			alarmContent = payload.aps.alert.body;
		}
	}
}
