package com.Player.Source;

/**
 * Receives the serial-port data a device sends back through its P2P connection.
 */
public interface OnP2PDataListener {
	void callBackP2PData(int iChNo, int iComNo, byte[] data, int len);
}
