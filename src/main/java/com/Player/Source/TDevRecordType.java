/*
 * One record type code and name; copy returns a new instance with both values.
 */
package com.Player.Source;

public class TDevRecordType {
	public int type;
	public String name = "";

	public static TDevRecordType copy(TDevRecordType src) {
		TDevRecordType c = new TDevRecordType();
		c.type = src.type;
		c.name = src.name;
		return c;
	}
}
