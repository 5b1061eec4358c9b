// Stand-in for the GeTui push SDK's command-result message (the SDK is not served). The action
// code tells which subclass it is: 10006 feedback, 10009 set tag.
package com.igexin.sdk.message;

public class GTCmdMessage {

	private final int action;
	private final String appid;
	private final String clientId;

	public GTCmdMessage(int action, String appid, String clientId) {
		this.action = action;
		this.appid = appid;
		this.clientId = clientId;
	}

	public int getAction() {
		return action;
	}

	public String getAppid() {
		return appid;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{action=" + action + ", appid=" + appid + ", clientId=" + clientId + "}";
	}
}
