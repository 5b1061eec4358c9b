/*
 * Six public int fields for a date and a time; nothing checks their ranges.
 */
package com.Player.Source;

public class Date_Time {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
}
