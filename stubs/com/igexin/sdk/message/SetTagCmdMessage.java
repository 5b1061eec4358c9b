// Stand-in for the GeTui push SDK's set-tag command result (action 10009; the SDK is not served).
package com.igexin.sdk.message;

public class SetTagCmdMessage extends GTCmdMessage {

	private final String sn;
	private final String code;

	public SetTagCmdMessage(String appid, String clientId, String sn, String code) {
		super(10009, appid, clientId);
		this.sn = sn;
		this.code = code;
	}

	public String getSn() {
		return sn;
	}

	public String getCode() {
		return code;
	}
}
