/*
 * JSON model that GTPushMessageService fills with fastjson from a transmitted payload; the public
 * field names must match the payload keys, and aps holds the nested alert.
 */
package com.taltalia.eye.push.getui;

import java.io.Serializable;

public class PushPayload implements Serializable {
    private static final long serialVersionUID = 7911065643097681072L;

    public ApsInfo aps;
    public String AlarmId;
    public String CameraId;
    public int AlarmEvent;
    public String CameraName;
    public String AlarmTime;
    public String AlarmSmallImg;
    public String AlarmBigImg;
    public String DevUmid;
    public int DevChNo;
}
