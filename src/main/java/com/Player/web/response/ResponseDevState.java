package com.Player.web.response;

import com.Player.web.websocket.Header;

import java.util.List;

public class ResponseDevState {
	public Header h;
	public Body b;

	public static class Body {
		public List<DevState> devs;
	}

	public static class DevState {
		/** umid or umid@channel as asked */
		public String dev_id;
		/** 1 online, 0 offline */
		public int state;
		/** 1 when alarms are subscribed, only filled when asked for */
		public int arm_state;
	}
}
