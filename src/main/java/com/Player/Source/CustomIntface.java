/*
 * Single-method callback taking a string key and a TCustomData, usable as a lambda.
 */
package com.Player.Source;

public interface CustomIntface {
	void CallBack(String key, TCustomData data);
}
