package com.Player.Source;

import java.util.Arrays;

/**
 * Connection data of a device node and, after a channel query, the channel's capability bytes.
 */
public class TDevNodeInfor {
	public String pDevId = "";
	public String pAddress = "";
	public int devport;
	public String pDevUser = "";
	public String pDevPwd = "";
	public int iChNo;
	public int streamtype;
	public int iConnMode;
	public int dwVendorId;
	public int iChNum;
	public byte[] pData;

	@Override
	public String toString() {
		return "TDevNodeInfor{pDevId=" + pDevId + ", pAddress=" + pAddress + ", devport=" + devport
				+ ", iChNo=" + iChNo + ", iChNum=" + iChNum + ", streamtype=" + streamtype + ", iConnMode="
				+ iConnMode + ", dwVendorId=" + dwVendorId + ", pData=" + Arrays.toString(pData) + "}";
	}
}
