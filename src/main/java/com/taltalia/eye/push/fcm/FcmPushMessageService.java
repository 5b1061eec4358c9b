/*
 * Receives Firebase Cloud Messaging messages and copies the alarm fields and the JSON-encoded aps
 * alert from the data map into an AlarmMessageInfo. It then hands that object to the shared
 * AlarmMessageDispatcher, and any parse failure drops the message. New tokens are stored in
 * PushTokenManager under 1, while the GT service uses 0.
 */
package com.taltalia.eye.push.fcm;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qing.mvpart.util.l;
import com.taltalia.eye.push.entity.AlarmMessageInfo;
import com.taltalia.eye.push.getui.AlertInfo;
import com.taltalia.eye.push.getui.ApsInfo;
import com.taltalia.eye.pushcenter.AlarmMessageDispatcher;
import com.taltalia.eye.pushcenter.PushTokenManager;

import java.util.Map;

public class FcmPushMessageService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A message without a data map is dropped before any parsing.
        if (null == remoteMessage || null == remoteMessage.getData()) {
            l.n("Push_Fcm", "receive message = null or message.getData() = null");
            return;
        }
        l.k("Push_Fcm", "收到推送 Message ID: " + remoteMessage.getMessageId());

        // 检查消息是否包含数据。
        if (remoteMessage.getData().size() > 0) {
            l.k("Push_Fcm", "收到推送 Message data payload: " + remoteMessage.getData());
        }

        // 检查消息是否有通知。
        if (remoteMessage.getNotification() != null) {
            l.k("Push_Fcm", "收到通知 Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // Created before the try so that the catch can null it; null afterwards means the message
        // is discarded.
        AlarmMessageInfo alarmMessageInfo = new AlarmMessageInfo();
        Map<String, String> data = remoteMessage.getData();
        for (String key :
                data.keySet()) {
            l.n("Push_Fcm", key + " = " + data.get(key));
        }
        try {
            // AlarmEvent is required. For example, "3" parses to 3, but a missing key gives
            // parseInt a null and a non-numeric value also throws, and either exception drops the
            // whole message.
            alarmMessageInfo.alarmEvent = Integer.parseInt(data.get("AlarmEvent"));
            alarmMessageInfo.cameraName = data.get("CameraName");
            alarmMessageInfo.alarmTime = data.get("AlarmTime");
            String apsText =  data.get("aps");
            // aps holds JSON text parsed into ApsInfo; a missing aps or alert leaves alarmTitle
            // and alarmContent unset, and the alarm is still dispatched.
            if (!TextUtils.isEmpty(apsText)){
                ApsInfo apsInfo = JSON.parseObject(apsText, ApsInfo.class);
                if (null != apsInfo) {
                    AlertInfo alertInfo = apsInfo.alert;
                    if (null!= alertInfo) {
                        alarmMessageInfo.alarmTitle = alertInfo.title;
                        alarmMessageInfo.alarmContent = alertInfo.body;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            alarmMessageInfo = null;
        }
        if (alarmMessageInfo == null) return;
        AlarmMessageDispatcher.getInstance().handleAlarmMessage(alarmMessageInfo);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        l.v("Push_Fcm", "onNewToken: " + token);
        // Each refreshed token replaces the one stored under 1.
        PushTokenManager.getInstance().setPushToken(1, token);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
        l.n("Push_Fcm", "onSendError: " + msgId);
        e.printStackTrace();
    }
}
