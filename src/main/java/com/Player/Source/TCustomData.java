package com.Player.Source;

import java.util.List;

/**
 * What getCustomData collects from a device: its channels, record types and alarm types.
 */
public class TCustomData {
	public List<TDevChannelInfo> tDevChannelInfo;
	public List<TDevRecordType> tDevRecordType;
	public List<TDevAlarmEvent> tDevAlarmEvent;
}
